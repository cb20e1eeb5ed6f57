/*
 * Lists area names for the home-page area picker and highlights the row whose area_name equals
 * choosedItem.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;

import java.util.HashMap;

/**
 * 首页的区域选择controller
 */
public class MainAreaAdapter extends Adapter<HashMap<String, String>> {
	/** 选中的类型内容 */
	public String choosedItem = "";

	public MainAreaAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Rows are reused, so both branches below set the background; without the else branch, a
		// recycled row would keep its highlight.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.popup_main_area_item, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.tx_item_prolist_filter_name);
		HashMap<String, String> itemMap = mList.get(position);
		name.setText(itemMap.get("area_name"));
		Log.d("", "FLAG --- name=" + itemMap);
		
		// choosedItem.equals(null) is false, so a row with no area_name is never highlighted.
		if (choosedItem.equals(itemMap.get("area_name"))) {
			name.setBackgroundResource(R.drawable.shoptype_child_item_choosed_bg);
		} else {
			name.setBackgroundResource(R.drawable.shoptype_child_item_white_bg);
		}
		return convertView;
	}

}
