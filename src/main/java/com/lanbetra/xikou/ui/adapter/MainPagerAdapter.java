/*
 * Pages a list of views that the caller builds. Each page view is its own key object:
 * instantiateItem adds it to the pager's container and returns it, and destroyItem removes it
 * again. getCount returns the count passed in, not pages.size(), so count must not exceed the
 * list's size. The page-change callbacks do nothing, and setTypeFlag only stores the value.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetra.xikou.ui.views.CustomViewPager;

import java.util.ArrayList;

/**
 * Pages a fixed list of full-screen views.
 */
public class MainPagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {
	private ArrayList<View> pages;
	private int count;
	/** The kind of pages: 1 for the guide pages. */
	private int typeFlag = 0;

	public MainPagerAdapter(Context context, ArrayList<View> pages, int count, CustomViewPager pager) {
		this.pages = pages;
		this.count = count;
	}

	public void setTypeFlag(int typeFlag) {
		this.typeFlag = typeFlag;
	}

	@Override
	public int getCount() {
		return count;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// Matches because instantiateItem returns the page view itself as the key.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View page = pages.get(position);
		// A view can have only one parent, so a page must have been removed by destroyItem before
		// the pager adds it again.
		container.addView(page);
		return page;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public void onPageScrolled(int position, float offset, int offsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
