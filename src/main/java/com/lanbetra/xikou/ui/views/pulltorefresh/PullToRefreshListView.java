/*
 * Wraps a ListView for pull-to-refresh. The base asks the two readiness checks whether the list
 * sits at its top or bottom edge. This class is also the list's own scroll listener, and it starts
 * a load when scrolling stops at the bottom with scroll load on.
 */
package com.lanbetra.xikou.ui.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.ListView;

/**
 * PullToRefreshBase around a ListView. With scroll load on, reaching the last row loads more.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> implements AbsListView.OnScrollListener {

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		ListView listView = new ListView(context);
		// Registering here is what makes onScrollStateChanged fire for this list.
		listView.setOnScrollListener(this);
		return listView;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView list = getRefreshableView();
		Adapter adapter = list.getAdapter();
		// An empty list, or one not yet laid out, counts as being at its top, so a pull always
		// works on it.
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		// A top at or below zero means row 0 is shown whole rather than scrolled partly off.
		return list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0;
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView list = getRefreshableView();
		Adapter adapter = list.getAdapter();
		if (adapter == null || adapter.isEmpty() || list.getChildCount() == 0) {
			return true;
		}
		View last = list.getChildAt(list.getChildCount() - 1);
		// Ready only when the adapter's final row is the last visible one and its bottom fits
		// inside the list's height.
		return list.getLastVisiblePosition() == adapter.getCount() - 1 && last.getBottom() <= list.getHeight();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		if (isScrollLoadEnabled() && scrollState == SCROLL_STATE_IDLE && isReadyForPullUp()) {
			startLoading();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
