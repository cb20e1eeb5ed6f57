/*
 * Renders the food-kind list, reusing convertView, and highlights the row whose position equals
 * choosedItem with a background, a red name and a white count. Other rows get a transparent
 * background and a black name.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class OrderFoodKindAdapter extends Adapter<Map<String, String>> {
	/**
	 * The value -1 matches no position, so no row is highlighted. It is read only in getView, so a
	 * change shows once rows are rebound.
	 */
	public int choosedItem = -1;

	public OrderFoodKindAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, String> map = mList.get(position);
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_orderfood_type, null);
		// Every path sets the background and both colors, so a recycled row never keeps the
		// previous row's highlight.
		if (choosedItem == position) {
			convertView
					.setBackgroundResource(R.drawable.order_class_bg);
		} else {
			convertView.setBackgroundResource(R.drawable.transparency);
		}

		TextView name = (TextView) convertView
				.findViewById(R.id.itme_orderfood_type_name);
		name.setTextColor(mContext.getResources().getColor(
				choosedItem != position ? android.R.color.black : R.color.red));
		TextView count = (TextView) convertView
				.findViewById(R.id.itme_orderfood_number);
		name.setText(StringUtil.Object2String(map.get("name")));
		count.setTextColor(mContext.getResources().getColor(
				choosedItem != position ? R.color.order_food_choosed_bg
						: android.R.color.white));
		// INVISIBLE keeps the badge's space. The badge shows the kind's chosen "count".
		if ("0".equals(map.get("count"))) {
			count.setVisibility(View.INVISIBLE);
		} else {
			count.setVisibility(View.VISIBLE);
			count.setText(StringUtil.Object2String(map.get("count")));
		}
		return convertView;
	}
}
