/*
 * Makes each row's first appearance a 300 ms slide in from the left.
 */
package com.lanbetra.xikou.listanimation;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.BaseAdapter;

/**
 * Rows slide in from the left.
 */
public class SwingLeftInAnimationAdapter extends AnimationAdapter {

	public SwingLeftInAnimationAdapter(BaseAdapter decorated) {
		super(decorated);
	}

	@Override
	protected Animation getAnimation(ViewGroup parent, View view) {
		// The start x is minus the parent width, so in a 720 px list a row moves from x -720 to 0.
		Animation animation = new TranslateAnimation(-parent.getWidth(), 0, 0, 0);
		animation.setDuration(300);
		return animation;
	}
}
