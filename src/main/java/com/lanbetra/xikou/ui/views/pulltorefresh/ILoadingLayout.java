package com.lanbetra.xikou.ui.views.pulltorefresh;

/**
 * Define an interface of the refreshing layout, not necessary, to make the
 * custom layout more elegant.
 */
public interface ILoadingLayout {
	/**
	 * The state.
	 */
	static enum State {
		/**
		 * LOADING is deprecated, so implementations should use REFRESHING for an active load.
		 * NO_MORE_DATA is a separate state from RESET and NONE.
		 */
		NONE, RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, @Deprecated LOADING, NO_MORE_DATA
	}

	/**
	 * Get the state.
	 * 
	 * @return The {@link State} of the layout.
	 */
	public abstract State getState();

	/**
	 * Set the state.
	 * 
	 * @param state
	 *            The state of this layout.
	 */
	public abstract void setState(State state);

	/**
	 * Callback when the pull offset changing, this can be implement by
	 * children.
	 * 
	 * @param offset
	 *            Current offset.
	 */
	public abstract void onPull(float offset);

	/**
	 * Get the content size of this layout.
	 *
	 * @return The content size.
	 */
	public abstract int getContentSize();
}
