/*
 * Declares what an activity hosting a SlidingMenu offers: setting the view behind its content from
 * a layout resource or view, reaching the menu, and showing or toggling content and menus.
 */
package com.lanbetra.xikou.ui.views.slideMenu;

import android.view.View;
import android.view.ViewGroup;

import com.lanbetra.xikou.ui.views.slideMenu.pack.SlidingMenu;

public interface SlidingActivityBase {
	public void setBehindContentView(int resId);

	public void setBehindContentView(View view);

	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams);

	public SlidingMenu getSlidingMenu();

	public void showContent();

	public void showMenu();

	public void showSecondaryMenu();

	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled);

	public void toggle();
}
