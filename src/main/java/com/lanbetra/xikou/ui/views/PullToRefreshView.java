/*
 * After inflation the children are the header indicator, the single XML child at index 1, and the
 * footer. onInterceptTouchEvent takes a vertical drag only when the content cannot scroll further
 * that way. onTouchEvent then moves the header or footer between PULLING and RELEASE by drag
 * distance, and on lift it calls the listener and marks that side REFRESHING. While either side is
 * REFRESHING no new drag is intercepted, until the owner calls onRefreshComplete.
 */
package com.lanbetra.xikou.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Wraps one scrollable child between a header and a footer: pulling down at its top and letting
 * go asks the header listener to refresh, pulling up at its end asks the footer listener for more.
 * The owner ends either with onRefreshComplete().
 */
public class PullToRefreshView extends LinearLayout {

	public interface OnHeaderRefreshListener {
		void onHeaderRefresh(PullToRefreshView view);
	}

	public interface OnFooterRefreshListener {
		void onFooterRefresh(PullToRefreshView view);
	}

	/**
	 * REFRESHING lasts from the listener call until onRefreshComplete; RELEASE means the drag has
	 * passed threshold.
	 */
	private static final int IDLE = 0, PULLING = 1, RELEASE = 2, REFRESHING = 3;
	private final TextView header;
	private final TextView footer;
	private final int touchSlop;
	private final int threshold;
	private OnHeaderRefreshListener headerListener;
	private OnFooterRefreshListener footerListener;
	private boolean footerEnabled = true;
	private boolean loadMoreEnabled = true;
	private int headerState = IDLE;
	private int footerState = IDLE;
	/**
	 * Set on ACTION_DOWN in onInterceptTouchEvent; both handlers measure the drag from it.
	 */
	private float downY;

	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		// 60 dp in pixels; at density 2 a pull must pass 120 px to reach RELEASE.
		threshold = (int) (60 * context.getResources().getDisplayMetrics().density);
		header = indicator(context);
		footer = indicator(context);
	}

	private static TextView indicator(Context context) {
		TextView view = new TextView(context);
		view.setGravity(Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		view.setPadding(0, padding, 0, padding);
		view.setVisibility(GONE);
		return view;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// The header goes in at index 0 so the inflated child becomes index 1, which content()
		// relies on; this has to run after inflation so that the XML child already exists.
		addView(header, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener) {
		headerListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener) {
		footerListener = listener;
	}

	/** Whether pulling up loads more at all. */
	public void setIfAddFootView(boolean add) {
		footerEnabled = add;
	}

	/** Whether there is more to load; false shows that the list is complete. */
	public void setEnablePullLoadMoreDataStatus(boolean enable) {
		loadMoreEnabled = enable;
	}

	/**
	 * Called by the owner when a refresh or load ends, and also on a lift that started nothing; it
	 * puts both sides back to IDLE and hides them.
	 */
	public void onRefreshComplete() {
		headerState = footerState = IDLE;
		header.setVisibility(GONE);
		footer.setVisibility(GONE);
	}

	private View content() {
		// Index 1 is the inflated child once onFinishInflate has added the header in front of it.
		return getChildAt(1);
	}

	private boolean atTop() {
		View child = content();
		if (child instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) child;
			// An empty list counts as being at the top; otherwise the first item has to be showing
			// with its top not cut off.
			return list.getChildCount() == 0
					|| (list.getFirstVisiblePosition() == 0 && list.getChildAt(0).getTop() >= 0);
		}
		return child == null || child.getScrollY() <= 0;
	}

	private boolean atBottom() {
		View child = content();
		if (child instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) child;
			return list.getChildCount() == 0
					|| (list.getLastVisiblePosition() == list.getCount() - 1
							&& list.getChildAt(list.getChildCount() - 1).getBottom() <= list.getHeight());
		}
		// Other views are at the end when they cannot scroll further down.
		return child == null || !child.canScrollVertically(1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// DOWN is never intercepted, so the child still gets the gesture; only the start point is
		// kept.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && headerState != REFRESHING && footerState != REFRESHING) {
			float dy = event.getY() - downY;
			// A drag is taken only past the touch slop and only toward the edge the content has
			// reached; an upward drag also needs footerEnabled.
			return (dy > touchSlop && atTop()) || (dy < -touchSlop && footerEnabled && atBottom());
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float dy = event.getY() - downY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// Once the header leaves IDLE the drag stays with the header even if it turns upward;
			// the header then hides while dy is at or below zero. Example with threshold 120: dy
			// 80 shows 下拉刷新, and dy 150 shows 松开立即刷新.
			if (headerState != IDLE || (footerState == IDLE && dy > 0)) {
				headerState = dy > threshold ? RELEASE : PULLING;
				header.setText(headerState == RELEASE ? "松开立即刷新" : "下拉刷新");
				header.setVisibility(dy > 0 ? VISIBLE : GONE);
			} else if (footerEnabled && (footerState != IDLE || dy < 0)) {
				footerState = -dy > threshold ? RELEASE : PULLING;
				// When there is no more to load, the footer still appears but shows 没有更多数据了, and
				// the check on lift keeps the listener from being called.
				footer.setText(!loadMoreEnabled ? "没有更多数据了" : footerState == RELEASE ? "松开加载更多" : "上拉加载更多");
				footer.setVisibility(dy < 0 ? VISIBLE : GONE);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Lifting in RELEASE starts a refresh; the header stays visible as 正在刷新... until
			// onRefreshComplete.
			if (headerState == RELEASE && headerListener != null) {
				headerState = REFRESHING;
				header.setText("正在刷新...");
				headerListener.onHeaderRefresh(this);
			} else if (footerState == RELEASE && loadMoreEnabled && footerListener != null) {
				footerState = REFRESHING;
				footer.setText("正在加载...");
				footerListener.onFooterRefresh(this);
			} else {
				// A short pull, or a release with no listener, resets both sides.
				onRefreshComplete();
			}
			return true;
		default:
			return true;
		}
	}
}
