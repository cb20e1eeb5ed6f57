/*
 * Shows shop records, each a map of named fields, as rows of the shop-list layout, and can hand
 * back that list sorted by its "d" field. getView inflates a row only when no recycled view is
 * passed in, and caches its child views in a ViewHolder kept as the view's tag. getData sorts the
 * adapter's own list in place, so the order the rows show in changes as well.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.MapUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PorductListAdapter extends Adapter<Map<String, Object>> {
	
	/**
	 * One loader per adapter; getView passes each row's "icon" value to it.
	 */
	private ImageLoader mImageLoader;
	
	
	@SuppressWarnings("unchecked")
	public PorductListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = (Map<String, Object>) mList.get(position);
		ViewHolder holder = null;
		// Rows come back recycled from the list, so the holder tag lets each later call skip the
		// findViewById lookups.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_prolist, null);
			holder = new ViewHolder();
			holder.proPic = (ImageView) convertView
					.findViewById(R.id.img_item_prolist);
			holder.name = (TextView) convertView
					.findViewById(R.id.tx_item_prolist_name);
			holder.discount = (TextView) convertView
					.findViewById(R.id.tx_item_prolist_discount);
			holder.distance = (TextView) convertView
					.findViewById(R.id.tx_item_prolist_distant);
			holder.phone = (TextView) convertView
					.findViewById(R.id.tx_item_prolist_phone);
			holder.address = (TextView) convertView
					.findViewById(R.id.tx_item_prolist_address);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The icon is read with toString directly, unlike the other fields, which go through
		// StringUtil.Object2String.
		mImageLoader.DisplayImage(map.get("icon").toString(), holder.proPic, false);
		holder.name.setText(StringUtil.Object2String(map.get("name")));
		holder.discount.setText(StringUtil.Object2String(map.get("silverDiscount")) + "折");
		holder.address.setText("地址：" + StringUtil.Object2String(map.get("addr")));
		holder.phone.setText("电话：" + StringUtil.Object2String(map.get("telephone")));
		
		//distance
		try {
			// "ypos" goes in as the latitude and "xpos" as the longitude; a value that does not
			// parse as a number falls into the catch and shows "未知".
			String slat = StringUtil.Object2String(map.get("ypos"));
			String slng = StringUtil.Object2String(map.get("xpos"));
			
			double lat = Double.parseDouble(slat);
			double lng = Double.parseDouble(slng);
			String d = MapUtils.getDistance(lat, lng);
			
			// A result such as ".5" is shown as "0.5km".
			if(d.startsWith(".")){
				holder.distance.setText("0" + d + "km");
			}else{
				holder.distance.setText(d + "km");
			}
			
			
			Log.d("", "FLAG distant="+lat+"   "+lng+"    d="+d);
			
		} catch (Exception e) {
			e.printStackTrace();
			holder.distance.setText("未知");
		}
		return convertView;
	}
	
	/**
	 * Compares the "d" values as strings, so "10" sorts before "9"; every map must hold a String
	 * under "d". An empty list is returned without sorting.
	 */
	public List<Map<String, Object>> getData() {
		if (!mList.isEmpty()) {
			Collections.sort((List<Map<String, Object>>) (List<?>) mList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> object1, Map<String, Object> object2) {
					return ((String) object1.get("d")).compareTo((String) object2.get("d"));
				}
			});
		}
		return (List<Map<String, Object>>) (List<?>) mList;
	}
	
	static class ViewHolder {
		ImageView proPic;
		TextView name, discount, distance, address, phone;
	}
}
