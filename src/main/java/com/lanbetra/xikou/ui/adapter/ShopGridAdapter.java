/*
 * A grid adapter whose cells each show one string field of their row map, with the key fixed when
 * the adapter is built. The public constructor uses "area_name", and subclasses pass another key
 * through the protected one, as GreensGridAdapter does with "name".
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.Map;

/**
 * 请客选地点：商圈格子，每格一个商圈名称（treat/get_circle 的 area_name）
 */
public class ShopGridAdapter extends Adapter<Map<String, Object>> {
	private LayoutInflater mInflater;
	/** 格子显示的字段 */
	private final String nameKey;

	public ShopGridAdapter(Context mContext) {
		this(mContext, "area_name");
	}

	/**
	 * The key cannot change after construction, so every cell of one adapter reads the same field.
	 */
	protected ShopGridAdapter(Context mContext, String nameKey) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
		this.nameKey = nameKey;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Only an empty convertView is inflated; a reused cell just gets its text replaced.
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_treat_grid, null);
		}
		((TextView) convertView.findViewById(R.id.tv_grid_name)).setText(StringUtil.Object2String(mList.get(position).get(nameKey)));
		return convertView;
	}
}
