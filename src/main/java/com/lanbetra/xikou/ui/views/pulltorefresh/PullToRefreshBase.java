/*
 * Stacks a header, the subclass's view from createRefreshableView taking all spare height, and a
 * footer. The two LoadingLayout states carry the gesture. onInterceptTouchEvent takes a drag past
 * touch slop when the subclass reports the top, or the end with pull load on. onTouchEvent sets
 * pull or release against getContentSize, and a lift starts a refresh or a load. Every load goes
 * through startLoading, which refuses while either side is REFRESHING or after
 * setHasMoreData(false).
 */
package com.lanbetra.xikou.ui.views.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

/**
 * A refreshable view T between a header and a footer. Pulling down at the top and letting go
 * refreshes; pulling up at the end (pull load), or reaching the end while scrolling (scroll load),
 * loads more. The listener is told, and the owner ends each with onPull...RefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

		void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
	}

	private final LoadingLayout header;
	private final LoadingLayout footer;
	private final T refreshableView;
	private final int touchSlop;
	private OnRefreshListener<T> refreshListener;
	private boolean pullLoadEnabled = false;
	private boolean scrollLoadEnabled = false;
	private float downY;

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		header = new LoadingLayout(context, "下拉刷新", "松开立即刷新", "正在刷新...");
		footer = new LoadingLayout(context, "上拉加载更多", "松开加载更多", "正在加载...");
		// Called from the base constructor, before the subclass's own field initializers have run,
		// so createRefreshableView must not depend on them.
		refreshableView = createRefreshableView(context, attrs);
		addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Height 0 with weight 1 gives the view all the height the header and footer leave.
		addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		addView(footer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	public T getRefreshableView() {
		return refreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		refreshListener = listener;
	}

	public void setPullLoadEnabled(boolean enabled) {
		pullLoadEnabled = enabled;
	}

	public void setScrollLoadEnabled(boolean enabled) {
		scrollLoadEnabled = enabled;
	}

	/**
	 * Lets subclasses check whether to call startLoading when scrolling reaches the end.
	 */
	protected boolean isScrollLoadEnabled() {
		return scrollLoadEnabled;
	}

	public void onPullDownRefreshComplete() {
		header.setState(ILoadingLayout.State.RESET);
	}

	public void onPullUpRefreshComplete() {
		// Keeps NO_MORE_DATA, so setHasMoreData(false) called during a load is not undone when the
		// load completes.
		if (footer.getState() != ILoadingLayout.State.NO_MORE_DATA) {
			footer.setState(ILoadingLayout.State.RESET);
		}
	}

	public void setHasMoreData(boolean hasMoreData) {
		// Passing true clears an earlier NO_MORE_DATA and lets loading resume.
		footer.setState(hasMoreData ? ILoadingLayout.State.RESET : ILoadingLayout.State.NO_MORE_DATA);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		header.setLastUpdatedLabel(label);
	}

	/**
	 * Only REFRESHING counts as busy, and it lasts until the matching ...RefreshComplete or
	 * setHasMoreData call.
	 */
	private boolean isBusy() {
		return header.getState() == ILoadingLayout.State.REFRESHING
				|| footer.getState() == ILoadingLayout.State.REFRESHING;
	}

	/** Starts loading the next page, unless a load runs or there is no more data. */
	protected void startLoading() {
		// startLoading marks the footer REFRESHING before calling the listener, so a second call
		// during the load is refused.
		if (!isBusy() && footer.getState() != ILoadingLayout.State.NO_MORE_DATA) {
			footer.setState(ILoadingLayout.State.REFRESHING);
			if (refreshListener != null) {
				refreshListener.onPullUpToRefresh(this);
			}
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		// DOWN is left to the child; only the start point is kept for the later moves.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downY = event.getY();
			return false;
		}
		if (event.getAction() == MotionEvent.ACTION_MOVE && !isBusy()) {
			float dy = event.getY() - downY;
			// An upward drag is taken only when pull load is on, the view is at its end and more
			// data remains.
			return (dy > touchSlop && isReadyForPullDown())
					|| (dy < -touchSlop && pullLoadEnabled && isReadyForPullUp()
							&& footer.getState() != ILoadingLayout.State.NO_MORE_DATA);
		}
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// dy is measured from the DOWN point, so it is negative for an upward drag.
		float dy = event.getY() - downY;
		switch (event.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// A pull stays with the side it started on, so moving back past the start cancels it.
			boolean headerPull = header.getState() == ILoadingLayout.State.PULL_TO_REFRESH
					|| header.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH;
			boolean footerPull = footer.getState() == ILoadingLayout.State.PULL_TO_REFRESH
					|| footer.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH;
			if (headerPull || (dy > 0 && !footerPull)) {
				header.onPull(dy);
				// Example at density 2: getContentSize is 120 px, so dy 100 gives PULL_TO_REFRESH
				// and dy 130 gives RELEASE_TO_REFRESH.
				header.setState(dy > header.getContentSize() ? ILoadingLayout.State.RELEASE_TO_REFRESH
						: ILoadingLayout.State.PULL_TO_REFRESH);
			} else if (pullLoadEnabled && footer.getState() != ILoadingLayout.State.NO_MORE_DATA) {
				// The footer gets the distance as a positive number; with pull load off, an upward
				// drag changes nothing.
				footer.onPull(-dy);
				footer.setState(-dy > footer.getContentSize() ? ILoadingLayout.State.RELEASE_TO_REFRESH
						: ILoadingLayout.State.PULL_TO_REFRESH);
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A release past the threshold starts the refresh; a shorter pull just resets the
			// header.
			if (header.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				header.setState(ILoadingLayout.State.REFRESHING);
				if (refreshListener != null) {
					refreshListener.onPullDownToRefresh(this);
				}
			} else if (header.getState() == ILoadingLayout.State.PULL_TO_REFRESH) {
				header.setState(ILoadingLayout.State.RESET);
			}
			if (footer.getState() == ILoadingLayout.State.RELEASE_TO_REFRESH) {
				// The footer is reset first so that, if startLoading refuses because a refresh is
				// running, it is not left showing the release text.
				footer.setState(ILoadingLayout.State.RESET);
				startLoading();
			} else if (footer.getState() == ILoadingLayout.State.PULL_TO_REFRESH) {
				footer.setState(ILoadingLayout.State.RESET);
			}
			return true;
		default:
			return true;
		}
	}
}
