/*
 * Fills each comment row from a map of server fields: the reviewer name, with phone numbers partly
 * masked, four sub-scores as labelled text, an overall rating bar, the comment text, its time and
 * a strip of photo thumbnails. Rows are reused, so getView sets every field again, the photo strip
 * included, each time it runs.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论列表适配器
 * 
 */
public class CommentListAdapter extends Adapter<Map<String, Object>> {

	private ImageLoader mImageLoader;

	public CommentListAdapter(Context context) {
		super(context);
		mImageLoader = new ImageLoader(context);

	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Items must be HashMap instances; any other Map type fails this cast.
		final HashMap<String, Object> map = (HashMap<String, Object>) mList
				.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_comment, null);
		}
		TextView name = (TextView) convertView
				.findViewById(R.id.tx_item_comment_comment_name);
		RatingBar totalRatingbar = (RatingBar) convertView
				.findViewById(R.id.comment_rating_bar);
		TextView ratio = (TextView) convertView.findViewById(R.id.comment_resave_tx);
		TextView service = (TextView) convertView.findViewById(R.id.comment_service_tx);
		TextView taste = (TextView) convertView.findViewById(R.id.comment_taste_tx);
		TextView envirment = (TextView) convertView
				.findViewById(R.id.comment_envirment_tx);
		LinearLayout layout = (LinearLayout) convertView.findViewById(R.id.linear_photo);
		TextView conent = (TextView) convertView
				.findViewById(R.id.tx_item_comment_content);
		TextView date = (TextView) convertView
				.findViewById(R.id.tx_item_comment_time);

		String username=StringUtil.Object2String(map.get("username"));//用户名作星号处理
		// When the name is a phone number, characters 3 to 6 are replaced, e.g. "13812345678"
		// shows as "138****5678".
		if(PhoneUtils.isPhoneNum(username)){
			username=username.substring(0, 3)+"****"+username.substring(7,username.length());
			name.setText(username);
		}else{
			name.setText(username);
		}

		ratio.setText("性价比："+ StringUtil.Object2String(map.get("comment_price_performance_ratio")));
		service.setText("服务："+StringUtil.Object2String(map.get("comment_service")));
		taste.setText("口味："+StringUtil.Object2String(map.get("comment_taste")));
		envirment.setText("环境："+StringUtil.Object2String(map.get("comment_environment")));

		conent.setText(StringUtil.Object2String(map.get("comment_content")));
		date.setText(StringUtil.Object2String(map.get("createtime")));
		try {
			// The value must already be a String; a missing value or any other type throws, and
			// the bar shows 0.
			totalRatingbar.setRating(Float.parseFloat(((String) map
					.get("comment_overal"))));
		} catch (Exception e) {
			totalRatingbar.setRating(0);
		}
		
		try {
			// A reused row still holds the previous item's thumbnails, so they are removed before
			// new ones are added.
			layout.removeAllViews();
			comment_photo=StringUtil.Object2String(map.get("comment_photo"));
			if(!TextUtils.isEmpty(comment_photo)){
				// Photo URLs are comma-separated, e.g. "a.jpg,b.jpg" adds two image views; an
				// empty value adds none, and an error part-way keeps the images added so far.
				String [] photoL=comment_photo.split(",");
				for(int i=0;i<photoL.length;i++){
					ImageView imageview=new ImageView(mContext);
					ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
					imageview.setLayoutParams(params);
					mImageLoader.DisplayImage(photoL[i], imageview, false);
					layout.addView(imageview);
				}
			}
		} catch (Exception e) {
		}
		
		return convertView;
	}

	/**
	 * Scratch value overwritten on every getView call; it holds nothing between rows.
	 */
	String comment_photo="";
}
