/*
 * Hosts the screen inside a SlidingMenu made in onCreate. Each setContentView puts the view into
 * the menu's content slot and makes the menu the window's content, setBehindContentView fills the
 * menu slot, and the show and toggle calls pass straight to the menu. Content can only be set
 * after this onCreate has run, since the menu does not exist before.
 */
package com.lanbetra.xikou.ui.views.slideMenu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.views.slideMenu.pack.SlidingMenu;

/**
 * A screen whose content lies above a SlidingMenu; setBehindContentView sets the menu.
 */
public class SlidingActivity extends BaseActivity implements SlidingActivityBase {
	private SlidingMenu slidingMenu;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		slidingMenu = new SlidingMenu(this);
	}

	@Override
	public void setContentView(int layoutResID) {
		// Inflated with no parent, so the layout root's own layout_ attributes are not applied.
		setContentView(LayoutInflater.from(this).inflate(layoutResID, null));
	}

	@Override
	public void setContentView(View view) {
		slidingMenu.setContent(view);
		// The window's content is the menu, which now holds the view.
		super.setContentView(slidingMenu);
	}

	@Override
	public void setBehindContentView(int resId) {
		setBehindContentView(LayoutInflater.from(this).inflate(resId, null));
	}

	@Override
	public void setBehindContentView(View view) {
		slidingMenu.setMenu(view);
	}

	@Override
	public void setBehindContentView(View view, ViewGroup.LayoutParams layoutParams) {
		view.setLayoutParams(layoutParams);
		slidingMenu.setMenu(view);
	}

	@Override
	public SlidingMenu getSlidingMenu() {
		return slidingMenu;
	}

	@Override
	public void showContent() {
		slidingMenu.showContent();
	}

	@Override
	public void showMenu() {
		slidingMenu.showMenu();
	}

	@Override
	public void showSecondaryMenu() {
		// There is only one menu, so this opens the same menu as showMenu.
		slidingMenu.showMenu();
	}

	/**
	 * There is no action bar here, so this changes nothing.
	 */
	@Override
	public void setSlidingActionBarEnabled(boolean slidingActionBarEnabled) {
	}

	@Override
	public void toggle() {
		slidingMenu.toggle();
	}
}
