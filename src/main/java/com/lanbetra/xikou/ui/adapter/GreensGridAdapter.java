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
 * 请客选地点：菜系格子，每格一个菜系名称（treat/get_menu_class 的 name）
 */
public class GreensGridAdapter extends Adapter<Map<String, Object>> {
	private LayoutInflater mInflater;

	public GreensGridAdapter(Context mContext) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.item_treat_grid, null);
		}
		((TextView) convertView.findViewById(R.id.tv_grid_name)).setText(StringUtil.Object2String(mList.get(position).get("name")));
		return convertView;
	}
}
