/*
 * Shows each row's "pkgName" value in one text view, reusing the recycled row view when the list
 * passes one in.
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

public class SelectPicAdapter extends Adapter<Map<String,String>> {
	
	public SelectPicAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The cast requires each element to be a HashMap; other Map implementations throw
		// ClassCastException.
		HashMap<String,String> map = (HashMap<String, String>) mList.get(position);
		
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_alert, null);
		}
		
		TextView name = (TextView) convertView.findViewById(R.id.tx_item);
		name.setText(StringUtil.Object2String(map.get("pkgName")));
		
		return convertView;
	}

}
