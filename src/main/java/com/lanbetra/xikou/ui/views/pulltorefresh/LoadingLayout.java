/*
 * A TextView that shows the state of a PullToRefreshBase header or footer. Pull and release states
 * show their text with the last-updated line below it; REFRESHING and LOADING show the refreshing
 * text; NO_MORE_DATA shows a fixed message; any other state shows nothing. It is hidden in RESET
 * and NONE, and the constructor sets RESET, so it stays hidden until the first pull.
 */
package com.lanbetra.xikou.ui.views.pulltorefresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * The header or footer of a PullToRefreshBase: a line of text that tells the state, hidden while
 * nothing is pulled or loading.
 */
public class LoadingLayout extends TextView implements ILoadingLayout {
	private final String pullText, releaseText, refreshingText;
	private State state = State.NONE;
	/**
	 * Empty until a label is set, so the second line of the pull texts is blank at first.
	 */
	private CharSequence lastUpdated = "";

	public LoadingLayout(Context context, String pullText, String releaseText, String refreshingText) {
		super(context);
		this.pullText = pullText;
		this.releaseText = releaseText;
		this.refreshingText = refreshingText;
		setGravity(Gravity.CENTER);
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		setPadding(0, padding, 0, padding);
		setState(State.RESET);
	}

	@Override
	public State getState() {
		return state;
	}

	@Override
	public void setState(State state) {
		this.state = state;
		switch (state) {
		case PULL_TO_REFRESH:
			setText(pullText + "\n" + lastUpdated);
			break;
		case RELEASE_TO_REFRESH:
			setText(releaseText + "\n" + lastUpdated);
			break;
		case REFRESHING:
		case LOADING:
			setText(refreshingText);
			break;
		case NO_MORE_DATA:
			setText("没有更多数据了");
			break;
		default:
			setText("");
			break;
		}
		// Visibility follows the state, so callers never show or hide it directly.
		setVisibility(state == State.RESET || state == State.NONE ? GONE : VISIBLE);
	}

	@Override
	public void onPull(float offset) {
	}

	@Override
	public int getContentSize() {
		// 60 dp; PullToRefreshBase switches to RELEASE_TO_REFRESH once a drag passes this.
		return (int) (60 * getResources().getDisplayMetrics().density);
	}

	public void setLastUpdatedLabel(CharSequence label) {
		// The text is not redrawn here, so a new label appears only at the next setState to a pull
		// or release state; null clears the line.
		lastUpdated = label == null ? "" : "最后更新：" + label;
	}
}
