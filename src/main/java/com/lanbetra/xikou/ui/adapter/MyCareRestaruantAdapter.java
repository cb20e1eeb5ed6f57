/*
 * Lists the stores the user follows, binding each map's picture, name, discount, address and phone
 * into a row. The inflater is created once in the constructor, and getView fills a ViewHolder with
 * the row's views before setting the values.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 我关注的店铺列表的controller
 */
public class MyCareRestaruantAdapter extends Adapter<Map<String, Object>>{
	/**
	 * Taken from the constructor's context once, so getView does not look it up for each row.
	 */
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	public MyCareRestaruantAdapter(Context mContext) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> map = mList.get(position);
		if (convertView == null) {
			// Inflation happens only when no view is offered for reuse; on a reused row, each
			// field shown below is set again, so old values are replaced.
			convertView = mInflater.inflate(R.layout.item_care_restaurant_list, null);
		}
		ViewHolder holder = null;
		if (holder == null) {
			holder = new ViewHolder();
			holder.proPic = (ImageView)convertView.findViewById(R.id.img_item_prolist);
			holder.name = (TextView)convertView.findViewById(R.id.tx_item_prolist_name);
			holder.discount = (TextView)convertView.findViewById(R.id.tx_item_prolist_discount);
			holder.distance = (TextView)convertView.findViewById(R.id.tx_item_prolist_distant);
			holder.phone = (TextView)convertView.findViewById(R.id.tx_item_prolist_phone);
			holder.address = (TextView)convertView.findViewById(R.id.tx_item_prolist_address);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		// "pic" and the other fields go through
		// Object2String.
		mImageLoader.DisplayImage(StringUtil.Object2String(map.get("pic")), holder.proPic, false);
		holder.name.setText(StringUtil.Object2String(map.get("store_name")));
		holder.discount.setText(StringUtil.Object2String(map.get("count_zk")));
		holder.address.setText(StringUtil.Object2String(map.get("address")));
		holder.phone.setText(StringUtil.Object2String(map.get("mobile")));

		return convertView;
	}

	/**
	 * Holds the views of one row, found by id in getView.
	 */
	public final class ViewHolder{
		ImageView proPic;
		TextView name;
		TextView discount;
		TextView distance;
		TextView phone;
		TextView address;
	}
}
