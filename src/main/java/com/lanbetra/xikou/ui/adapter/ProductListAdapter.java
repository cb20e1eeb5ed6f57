/*
 * Shows shop records, each a map of named fields, as rows with a logo, name, discount, distance,
 * rating, class name, spend per person and flag icons. The constructor makes the adapter the
 * scroll listener of the given ListView. onScroll records the visible range, and that range is
 * handed to showImage when scrolling stops, or on the first callback that reports visible rows.
 * The name passed to setType decides whether each row shows an extra "name:content" line.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.AppDaoUtil;
import com.lanbetra.xikou.utils.MapUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.Map;

public class ProductListAdapter extends Adapter<Map<String, Object>> implements
		AbsListView.OnScrollListener {
	
	private ImageLoader mImageLoader;
	/**
	 * Written by onScroll and read by onScrollStateChanged when the list goes idle.
	 */
	private int mFirstVisibleItem, mVisibleItemCount;
	/**
	 * Cleared after the first onScroll that sees visible rows, so that call reaches showImage once
	 * even before any scroll state change.
	 */
	private boolean isFirstEnter = true;
	private LayoutInflater inflater;

	private ListView listView;

	public ProductListAdapter(Context context, ListView listView) {
		super(context);
		this.listView = listView;
		mImageLoader = new ImageLoader(context);
		// A ListView holds only one scroll listener, so this replaces any listener set on it
		// earlier.
		listView.setOnScrollListener(this);
		inflater = LayoutInflater.from(context);
	}
	/**
	 * Read on every getView; it takes effect for rows bound after setType is called.
	 */
	private String typename="";
	public void setType(String name){
		typename = name;
	}

	@SuppressWarnings("unchecked")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> map = (Map<String, Object>) mList
				.get(position);

		ViewHolder holder = null;
		if (convertView == null) {

			// Passing parent with false applies the parent's layout params without attaching the
			// row; the list attaches it itself.
			convertView = inflater.inflate(R.layout.item_listview_prolist,
					parent, false);
			holder = new ViewHolder();
			holder.proPic = (ImageView) convertView
					.findViewById(R.id.img_item_prolist);
			holder.isproPic = (ImageView) convertView
					.findViewById(R.id.img_item_isprolist);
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
			holder.recommend = (ImageView) convertView
					.findViewById(R.id.tx_item_prolist_recommend);
			holder.con = (TextView) convertView
					.findViewById(R.id.tx_item_prolist_con);
			holder.prodetail_rating_bar = (RatingBar) convertView.findViewById(R.id.prodetail_rating_bar);
			
			holder.tx_item_prolist_classname = (TextView) convertView.findViewById(R.id.tx_item_prolist_classname);
			holder.tx_item_person_consume = (TextView) convertView.findViewById(R.id.tx_item_person_consume);
			holder.tx_item_Discount = (TextView) convertView.findViewById(R.id.tx_item_Discount);
			
			
			convertView.setTag(holder);
			
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The empty name and these three sort labels hide the line; for any other name, for
		// example setType("X") with empty content, the row shows "X:暂无".
		if (typename.equals("") || typename.equals("距离") || typename.equals("折扣") || typename.equals("默认排序")) {
			holder.con.setVisibility(View.GONE);
		} else {
			holder.con.setVisibility(View.VISIBLE);
			String conn = StringUtil.Object2String(map.get("content"));
			if(conn == null || conn.equals("")){
				conn = "暂无";
			}
			
			holder.con.setText(typename + ":" + conn);
		}

		String is_proPic = StringUtil.Object2String(map.get("trading_area"));
		// Only the exact value "1" shows the marker; a null or any other value hides it, and the
		// recommend badge below follows the same rule.
		if (is_proPic != null && is_proPic.equals("1")) {
			holder.isproPic.setVisibility(View.VISIBLE);
		} else
			holder.isproPic.setVisibility(View.GONE);

		String def = StringUtil.Object2String(map.get("recommend"));
		if (def.equals("1")) {
			holder.recommend.setVisibility(View.VISIBLE);
		} else
			holder.recommend.setVisibility(View.GONE);

		Log.i("shoper_log", StringUtil.Object2String(map.get("name")) + ":" + StringUtil.Object2String(map.get("logo")));

		// AppDaoUtil.dealShoperPicture picks the URL from the "logo" and "pic" values; the field
		// is overwritten on every row bind.
		imageThumbUrl = AppDaoUtil.dealShoperPicture(StringUtil.Object2String(map.get("logo")), StringUtil.Object2String(map
				.get("pic")));
		mImageLoader.DisplayImage(imageThumbUrl, holder.proPic, false);

		holder.name.setText(StringUtil.Object2String(map.get("name")));
		// A discount of "0.0" shows as "10.0", and any other value shows unchanged;
		// tx_item_Discount below shows the raw value with "折".
		holder.discount.setText(StringUtil.Object2String(map.get("silverDiscount")).equals("0.0")?"10.0":StringUtil.Object2String(map.get("silverDiscount")));
		holder.address.setText("地址："
				+ StringUtil.Object2String(map.get("addr")));
		holder.phone.setText("电话：" + StringUtil.Object2String(map.get("telephone")));

		// distance
		try {

			String dis = StringUtil.Object2String(map.get("distance"));
			Log.d("dis",dis);
			// The value is in metres: "850" shows as "850m", while "1500" goes through
			// MapUtils.toDistance and gets "km", with "0" added if the result starts with ".".
			// Text that does not parse shows "未知".
			if(Double.parseDouble(dis) > 1000){
				String d=MapUtils.toDistance(Double.parseDouble(dis));
				if (d.startsWith(".")) {
					holder.distance.setText("0" + d + "km");
				} else {
					holder.distance.setText(d + "km");
				}
			}else{
				holder.distance.setText(dis + "m");
			}



		} catch (Exception e) {
			e.printStackTrace();
			holder.distance.setText("未知");
		}
		
		// A "star" value that does not parse as a float shows as 0.
		try {
			holder.prodetail_rating_bar.setRating(Float.valueOf((StringUtil.Object2String(map.get("star")))));
		} catch (Exception e) {
			holder.prodetail_rating_bar.setRating(0);
		}
		holder.tx_item_prolist_classname.setText(StringUtil.Object2String(map.get("class_name")));
		holder.tx_item_Discount.setText(StringUtil.Object2String(map.get("silverDiscount")) + "折");
		// The spend per person is shown as "¥" plus the raw value, with no formatting.
		holder.tx_item_person_consume.setText("¥" + StringUtil.Object2String(map.get("person_consume")));
		
		return convertView;
	}

	class ViewHolder {
		ImageView proPic, isproPic, recommend;
		TextView name, discount, distance, address, phone, con;
		RatingBar prodetail_rating_bar;
		TextView tx_item_prolist_classname;
		TextView tx_item_person_consume;
		TextView tx_item_Discount;
	}

	private String imageThumbUrl;

	/**
	 * Called from onScrollStateChanged whenever the list leaves the idle state.
	 */
	public void cancelTask() {

	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

		// Idle means scrolling has stopped, so the last range recorded by onScroll is passed on;
		// the touch and fling states go to cancelTask.
		if (scrollState == SCROLL_STATE_IDLE) {
			this.showImage(mFirstVisibleItem, mVisibleItemCount);
		} else {
			cancelTask();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// The range is recorded on every callback so that it is current when the list goes idle.
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// 界面初次显示时调用showImage
		if (isFirstEnter && visibleItemCount > 0) {
			showImage(mFirstVisibleItem, mVisibleItemCount);
			isFirstEnter = false;
		}
	}

	/**
	 * The second argument receives the visible item count, not the index of the last row.
	 */
	private void showImage(int start, int last) {
	}
}
