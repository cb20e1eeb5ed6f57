/*
 * Shows each entry's "region_name" in a filter-list row and gives the row whose name equals
 * choosedItem the selected background. All other rows get the white background.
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

public class ProListFilterSortAdapter extends Adapter<HashMap<String, String>> {
	/**
	 * Set by the caller and compared with "region_name" on every getView; the default ""
	 * highlights only a row whose name is also empty.
	 */
	public String choosedItem = "";
	
	public ProListFilterSortAdapter(Context mContext) {
		super(mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// No holder is kept, so the TextView is looked up again on every call, including for
		// recycled views.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_prolist_filter, null);
		}
		
		TextView name = (TextView) convertView.findViewById(R.id.tx_item_prolist_filter_name);
		// This adapter labels rows by "region_name", not by "area_name".
		name.setText((String) mList.get(position).get("region_name"));
		
		Log.d("", "FLAG --- name="+mList.get(position));
		
		//选中项使用选中背景，其余使用白色背景.
		
		if(choosedItem.equals(mList.get(position).get("region_name"))){
			name.setBackgroundResource(R.drawable.shoptype_child_item_choosed_bg);
		}else{
			name.setBackgroundResource(R.drawable.shoptype_child_item_white_bg);
		}

		return convertView;
	}
}
