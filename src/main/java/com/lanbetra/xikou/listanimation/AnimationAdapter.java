/*
 * Decorates another BaseAdapter and takes its counts, items, ids and views from it. After a list
 * view is set, each position is animated on its first getView only, using the animation a subclass
 * supplies. An observer on the wrapped adapter forwards its changes. A plain change keeps the
 * record of animated positions, while an invalidation clears it so every row animates again.
 */
package com.lanbetra.xikou.listanimation;

import android.database.DataSetObserver;
import android.util.SparseBooleanArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Wraps an adapter and animates each row the first time it is shown. Changes to the wrapped
 * adapter's data reach the list through this one.
 */
public abstract class AnimationAdapter extends BaseAdapter {
	private final BaseAdapter decorated;
	private AbsListView listView;
	/**
	 * Positions already animated. A missing key reads as false.
	 */
	private final SparseBooleanArray animated = new SparseBooleanArray();

	public AnimationAdapter(BaseAdapter decorated) {
		this.decorated = decorated;
		decorated.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				notifyDataSetChanged();
			}

			@Override
			public void onInvalidated() {
				animated.clear();
				notifyDataSetInvalidated();
			}
		});
	}

	public void setAbsListView(AbsListView listView) {
		this.listView = listView;
	}

	protected abstract Animation getAnimation(ViewGroup parent, View view);

	@Override
	public int getCount() {
		return decorated.getCount();
	}

	@Override
	public Object getItem(int position) {
		return decorated.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return decorated.getItemId(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = decorated.getView(position, convertView, parent);
		// Before setAbsListView nothing is animated or recorded, so rows shown earlier still
		// animate once on a later getView.
		if (listView != null && !animated.get(position)) {
			animated.put(position, true);
			view.startAnimation(getAnimation(parent, view));
		}
		return view;
	}
}
