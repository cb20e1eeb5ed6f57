package com.lanbetra.xikou.ui.listener;

import android.os.SystemClock;
import android.view.View;
import android.widget.AdapterView;

/**
 * An item click listener that lets one click through and drops those that follow within a
 * second.
 */
public abstract class OnItemClickAvoidForceListener implements AdapterView.OnItemClickListener {
	private static final long MIN_INTERVAL = 1000;
	private long lastClick = -MIN_INTERVAL;

	public abstract void onItemClickAvoidForce(AdapterView<?> parent, View view, int position, long id);

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClick >= MIN_INTERVAL) {
			lastClick = now;
			onItemClickAvoidForce(parent, view, position, id);
		}
	}
}
