package com.lanbetra.xikou.ui.views.slideMenu.pack;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

/**
 * A menu behind the content: toggle() slides the content aside to show the menu, which takes the
 * width less the behind offset, and back. A shadow strip marks the content's edge, and the
 * content fades by the fade degree while the menu shows.
 */
public class SlidingMenu extends RelativeLayout {
	private final View shadow;
	private View behind;
	private View above;
	private int behindOffset = 0;
	private float fadeDegree = 0;
	private boolean menuShowing = false;

	public SlidingMenu(Context context) {
		super(context);
		shadow = new View(context);
		shadow.setLayoutParams(new LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public void setMenu(View view) {
		if (behind != null) {
			removeView(behind);
		}
		behind = view;
		addView(behind, 0, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		update();
	}

	public void setContent(View view) {
		if (above != null) {
			removeView(above);
			removeView(shadow);
		}
		above = view;
		addView(above, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		addView(shadow);
		update();
	}

	public boolean isMenuShowing() {
		return menuShowing;
	}

	public void showMenu() {
		menuShowing = true;
		update();
	}

	public void showContent() {
		menuShowing = false;
		update();
	}

	public void toggle() {
		menuShowing = !menuShowing;
		update();
	}

	private void update() {
		int width = getWidth() > 0 ? getWidth() : getResources().getDisplayMetrics().widthPixels;
		float shift = menuShowing ? Math.max(0, width - behindOffset) : 0;
		if (behind != null) {
			behind.setVisibility(menuShowing ? VISIBLE : GONE);
		}
		if (above != null) {
			above.setTranslationX(shift);
			above.setAlpha(menuShowing ? 1 - fadeDegree : 1);
		}
		shadow.setTranslationX(shift - shadow.getLayoutParams().width);
	}

	public void setShadowWidth(int width) {
		shadow.getLayoutParams().width = width;
		shadow.requestLayout();
		update();
	}

	public void setShadowDrawable(int resId) {
		shadow.setBackgroundResource(resId);
	}

	public void setBehindOffset(int offset) {
		behindOffset = offset;
		update();
	}

	public void setFadeDegree(float degree) {
		fadeDegree = degree;
		update();
	}

	/**
	 * The menu opens by toggle() alone, so every touch mode acts alike.
	 */
	public void setTouchModeAbove(int mode) {
	}
}
