/*
 * Binds each appointment record (a map of values) from the inherited list into a recycled row,
 * turning second-based timestamps into dates and loading the head picture through ImageLoader. The
 * comment button has two looks: when comment_status is "1" it shows a fixed "已评论" state and cannot
 * be clicked. Otherwise it gets back the original background and label kept in its tag, and a
 * click opens TechnicianCommentActivity with this row's technician and appointment ids.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.technician.TechnicianCommentActivity;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class TechnicianOrderListAdapter extends Adapter<Map<String, Object>> {
	private ImageLoader mImageLoader;

	public TechnicianOrderListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The row map is fetched before any view work so the click listener further down can
		// capture it.
		HashMap<String, Object> map = mList.get(position);
		// Rows are recycled: a view is inflated only when there is none to reuse, so every widget
		// below must be set on each call or values from another row would remain.
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_technician_order, null);

		TextView tvOrderStoreName = (TextView) convertView
				.findViewById(R.id.tv_technician_order_storename);
		TextView tvOrderCreaTime = (TextView) convertView
				.findViewById(R.id.tv_technician_order_createtime);
		ImageView ivOrderImg = (ImageView) convertView
				.findViewById(R.id.img_technician_order_pic);
		TextView tvOrderName = (TextView) convertView
				.findViewById(R.id.tv_technician_order_name);
		TextView tvOrderNum = (TextView) convertView
				.findViewById(R.id.tv_technician_order_num);
		TextView tvOrderTime = (TextView) convertView
				.findViewById(R.id.tv_technician_order_time);
		TextView tvOrderSer = (TextView) convertView
				.findViewById(R.id.tv_technician_order_serv);// 预约商家

		tvOrderStoreName.setText("商家:"
				+ StringUtil.Object2String(map.get("store_name")));
		String time = StringUtil.Object2String(map.get("createtime"));
		// createtime is in seconds and DateUtil.format takes milliseconds, e.g. "1600000000"
		// becomes 1600000000000; a value that is not a whole number makes Long.parseLong throw
		// NumberFormatException.
		long now = Long.parseLong(time) * 1000;
		tvOrderCreaTime.setText(DateUtil.format(now));
		
		String time2=StringUtil.Object2String(map.get("yuyuetime"));
		// The appointment time goes through the same seconds-to-milliseconds step as createtime
		// above.
		long now2=Long.parseLong(time2) * 1000;//预约时间
		tvOrderTime.setText("预约时间:"+DateUtil.format(now2));
		tvOrderSer.setText("预约项目:---->"
				+ StringUtil.Object2String(map.get("store_name")));
		tvOrderName.setText("技师名称:"
				+ StringUtil.Object2String(map.get("technican_name")));// 技师名称
		tvOrderNum.setText("预约人数:"
				+ StringUtil.Object2String(map.get("yuyuenumber")));
		// head_pic must be present in the map, since toString is called on it directly.
		mImageLoader.DisplayImage(map.get("head_pic").toString(), ivOrderImg,
				false);
		
		Button btnComment=(Button)convertView.findViewById(R.id.btn_technician_order_comment);		
		// The button's first background and label are stored in its tag only once, so a recycled
		// button that a commented row has changed can still be put back to its defaults.
		if (btnComment.getTag() == null)
			btnComment.setTag(new Object[] { btnComment.getBackground(), btnComment.getText() });
		
		Log.i("", "--->status:"+map.get("status"));
		if("1".equals(StringUtil.Object2String(map.get("comment_status")))){
			btnComment.setBackgroundResource(R.drawable.register_bg);
			btnComment.setText("已评论");
			btnComment.setClickable(false);
		}else
		{
			// Index 0 of the tag holds the Drawable and index 1 the text, in the order they were
			// stored above.
			Object[] defaults = (Object[]) btnComment.getTag();
			btnComment.setBackgroundDrawable((Drawable) defaults[0]);
			btnComment.setText((CharSequence) defaults[1]);
			btnComment.setClickable(true);
			// The listener is replaced on every bind and reads the map captured from this call, so
			// each click sends the ids of the row currently shown.
			btnComment.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent intent = new Intent(mContext, TechnicianCommentActivity.class);
					intent.putExtra("technician_id",
							StringUtil.Object2String(map.get("technican_id")));
					intent.putExtra("yuyue_id",
							StringUtil.Object2String(map.get("yuyue_id")));
					mContext.startActivity(intent);
					// Called right after the activity starts, this asks the list to rebind its
					// rows.
					TechnicianOrderListAdapter.this.notifyDataSetChanged();
					}
				});
		}
		return convertView;
	}

}
