/*
 * Serves a fixed list of fragments to a pager by position; the list is held by reference, so
 * outside changes to it change what getItem and getCount return.
 */
package com.lanbetra.xikou.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;

public class MainFragmentPagerAdapter extends FragmentPagerAdapter {
	private ArrayList<Fragment> mFragLists;

	public MainFragmentPagerAdapter(FragmentManager fm, ArrayList<Fragment> lists) {
		super(fm);
		mFragLists = lists;
	}

	@Override
	public Fragment getItem(int position) {
		// Returns the same instance each time; position must be below the list size.
		return mFragLists.get(position);
	}

	@Override
	public int getCount() {
		return mFragLists.size();
	}

}
