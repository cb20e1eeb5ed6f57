package com.lanbetra.xikou.ui.listener;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that lets one click through and drops those that follow within a second, so
 * a double tap sends a request only once.
 */
public abstract class OnClickAvoidForceListener implements View.OnClickListener {
	private static final long MIN_INTERVAL = 1000;
	private long lastClick = -MIN_INTERVAL;

	public abstract void onClickAvoidForce(View v);

	@Override
	public void onClick(View v) {
		long now = SystemClock.elapsedRealtime();
		if (now - lastClick >= MIN_INTERVAL) {
			lastClick = now;
			onClickAvoidForce(v);
		}
	}
}
