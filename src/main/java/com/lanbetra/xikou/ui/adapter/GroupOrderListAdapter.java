/*
 * Builds one group-buy order row per position from a freshly inflated layout, showing the order
 * number, time, store, price and picture. The picture comes from the ImageDownLoader cache keyed
 * by the file name after the last slash, or is downloaded and set from the callback. The state
 * code picks a payment label and whether the comment button is visible, and comment_status decides
 * between a finished "commented" button and one that opens GroupCommentActivity with the order's
 * state and ids.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.groupbuy.GroupCommentActivity;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;

import java.util.HashMap;
import java.util.Map;

public class GroupOrderListAdapter extends Adapter<Map<String, Object>>{
	private ImageDownLoader mImageDownLoader; 
	/**
	 * Rewritten on every bind and only read within that same call.
	 */
	String imageThumbUrl;
	
	public GroupOrderListAdapter(Context mContext) {
		super(mContext);
		mImageDownLoader = new ImageDownLoader(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = mList.get(position);
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_group_order, null);
		TextView tvOrderNum = (TextView) view.findViewById(R.id.tv_group_order_number);
		TextView tvOrderTime = (TextView) view.findViewById(R.id.tv_group_order_time);
		TextView tvOrderName = (TextView) view.findViewById(R.id.tv_group_order_name);
		TextView tvOrderPrice = (TextView) view.findViewById(R.id.tv_group_order_price);
		TextView tvOrderState = (TextView) view.findViewById(R.id.tv_group_order_zhifu);
		final ImageView ivOrderImg = (ImageView) view.findViewById(R.id.img_group_order_pic);
		Button btnComment = (Button) view.findViewById(R.id.btn_group_order_comment);
		tvOrderNum.setText("订单号:"+StringUtil.Object2String(map.get("order_sn")));
		String time = StringUtil.Object2String(map.get("add_time"));
		// add_time is in seconds; Long.parseLong makes the product a long, so scaling by 1000
		// cannot overflow.
		long now = Long.parseLong(time)*1000;
		tvOrderTime.setText(DateUtil.format(now));
		tvOrderName.setText("商家:"+StringUtil.Object2String(map.get("store_name")));
		tvOrderPrice.setText("价格:"+StringUtil.Object2String(map.get("price")));
		
		imageThumbUrl = StringUtil.Object2String(map.get("group_pic"));
		// Same cache key rule as the group list: the file name after the last slash, or the whole
		// string when there is no slash.
		Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageThumbUrl.substring(imageThumbUrl.lastIndexOf("/") + 1));
		if(bitmap != null){
			ivOrderImg.setImageBitmap(bitmap);
		}else{
			//缓存中没有时下载图片，完成后通过回调显示
			mImageDownLoader.downloadImage(imageThumbUrl, new ImageDownLoader.onImageLoaderListener() {
            	@Override
            	public void onImageLoader(Bitmap bitmap, String url) {
            		if(ivOrderImg != null && bitmap != null){
            			ivOrderImg.setImageBitmap(bitmap);
            		}
            	}
            });
		}
		
		// Final because the click listener below captures it and forwards it to the comment
		// screen.
		final String state = StringUtil.Object2String(map.get("state"));
		if("1".equals(state)){
			tvOrderState.setText("未支付");
			// INVISIBLE keeps the button's space so unpaid rows stay aligned with paid ones;
			// states other than 1, 2 and 3 leave the label and button as the layout defines them.
			btnComment.setVisibility(View.INVISIBLE);
		}else if("2".equals(state)){
			tvOrderState.setText("已支付");
			btnComment.setVisibility(View.VISIBLE);
		}else if("3".equals(state)){
			tvOrderState.setText("已消费");
			btnComment.setVisibility(View.VISIBLE);
		}
		Log.i("", "--->status:"+map.get("comment_status"));
		// With comment_status "1" no listener is attached, so the disabled-looking button does
		// nothing; since every view is freshly inflated, no listener carries over from another
		// row.
		if("1".equals(StringUtil.Object2String(map.get("comment_status")))){
			btnComment.setBackgroundResource(R.drawable.register_bg);
			btnComment.setText("已评论");
			btnComment.setClickable(false);
		}else{
			btnComment.setClickable(true);
			btnComment.setOnClickListener(new View.OnClickListener() {
			@Override
				public void onClick(View v) {
					// The comment screen receives the order state plus order, group and store ids
					// and the store name, all read from this row's map when the button is tapped.
					Intent intent = new Intent(mContext, GroupCommentActivity.class);
					intent.putExtra("state", state);
					intent.putExtra("order_id", StringUtil.Object2String(map.get("order_id")));
					intent.putExtra("group_id", StringUtil.Object2String(map.get("group_id")));
					intent.putExtra("store_id", StringUtil.Object2String(map.get("store_id")));
					intent.putExtra("store_name", StringUtil.Object2String(map.get("store_name")));
					mContext.startActivity(intent);
				}
			});
		}
		return view;
	}

}
