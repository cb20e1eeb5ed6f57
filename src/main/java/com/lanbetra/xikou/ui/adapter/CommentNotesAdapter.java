/*
 * Binds each row of a comment list from a map: store name, four star ratings, comment text, a logo
 * fetched through ImageLoader and a timestamp formatted by DateUtil. Row views are recycled
 * through a ViewHolder kept in the view tag, so findViewById runs only when a row is first
 * inflated.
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
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.Map;

public class CommentNotesAdapter extends Adapter<Map<String, Object>> {
	/**
	 * Overwritten on every getView call, so it holds only the URL of the row bound last.
	 */
	String imageThumbUrl;
	private ImageLoader mImageLoader;
	public CommentNotesAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}
	/**
	 * Caches a row's child views so that a recycled row can skip the layout lookups.
	 */
	class ViewHolder{
		TextView item_title;
		TextView item_time;
		TextView item_comment;
		TextView item_tab1;
		TextView item_tab2;
		TextView item_tab3;
		TextView item_tab4;
		ImageView image;
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Map<String, Object> map = (Map<String, Object>) mList.get(position);
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_comment_notes, null);
			holder = new ViewHolder();
			holder.item_title=(TextView) convertView.findViewById(R.id.comment_notes_storename);
			holder.item_time=(TextView) convertView.findViewById(R.id.comment_notes_time);
			holder.item_comment=(TextView) convertView.findViewById(R.id.comment_notes_comment);
			holder.item_tab1=(TextView) convertView.findViewById(R.id.comment_notes_tab1);
			holder.item_tab2=(TextView) convertView.findViewById(R.id.comment_notes_tab2);
			holder.item_tab3=(TextView) convertView.findViewById(R.id.comment_notes_tab3);
			holder.item_tab4=(TextView) convertView.findViewById(R.id.comment_notes_tab4);
			holder.image=(ImageView) convertView.findViewById(R.id.comment_notes_img);
			convertView.setTag(holder);
		}else{
			holder =  (ViewHolder)convertView.getTag();
		} 
		Log.d("map", map.toString());
		// The map's logo value is appended to a fixed host prefix to build the image URL.
		imageThumbUrl = "http://www.shop.example" + StringUtil.Object2String(map.get("logo"));
		if (imageThumbUrl != null && !imageThumbUrl.equals("null") && !imageThumbUrl.equals("")) {
			mImageLoader.DisplayImage(imageThumbUrl, holder.image, false);
		}
		// Values are cast straight to String, so a non-String value throws ClassCastException,
		// while a missing key shows the text null after the label.
		holder.item_title.setText("店铺："+(String)map.get("store_name"));
		// Each label is followed by a line break and then the score with a star suffix, so a value
		// of 4 shows as two lines, the second being 4星.
		holder.item_tab1.setText("服务\n"+(String)map.get("comment_service")+"星");
		holder.item_tab2.setText("口味\n"+(String)map.get("comment_taste")+"星");
		holder.item_tab3.setText("环境\n"+(String)map.get("comment_environment")+"星");
		holder.item_tab4.setText("性价比\n"+(String)map.get("comment_price_performance_ratio")+"星");
		holder.item_comment.setText((String)map.get("comment"));
		// add_time is read as seconds and scaled to milliseconds, so 90 becomes 90000. A missing
		// or non-numeric value makes parseLong throw NumberFormatException out of getView.
		holder.item_time.setText(DateUtil.getDateToString(Long.parseLong((String)map.get("add_time")) * 1000L));
		return convertView;
	}

}
