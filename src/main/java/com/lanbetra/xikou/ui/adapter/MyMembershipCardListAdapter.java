/*
 * Binds membership-card rows from maps holding the store name, address, class name, per-person
 * spend and logo URL, inflating a new view for each call. Logos load through the ImageLoader
 * created in the constructor. A failure while binding is logged with the row position, and the
 * partly filled row is still returned. The private getCoupon sends a coupon_id to the
 * coupon/sendmsg server call and reports the result through mHandler. On message 1 the handler
 * sets Constant.ifHasAccept and shows a success toast; on message 2 it shows a failure toast.
 */
package com.lanbetra.xikou.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class MyMembershipCardListAdapter extends Adapter<Map<String, Object>> {

	private ImageLoader mImageLoader;

	public MyMembershipCardListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	@SuppressLint("ViewHolder")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HashMap<String, Object> map = mList.get(position);
		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_mymembershipcard, null);
		ImageView iv_shoppng = (ImageView) convertView.findViewById(R.id.iv_shoppng);

		TextView tv_CompanyName = (TextView) convertView.findViewById(R.id.tv_CompanyName);

		TextView tv_discount = (TextView) convertView.findViewById(R.id.tv_discount);

		TextView tv_shoperClass = (TextView) convertView.findViewById(R.id.tv_shoperClass);

		TextView tv_adress = (TextView) convertView.findViewById(R.id.tv_adress);

		try {
			tv_CompanyName.setText(StringUtil.Object2String(map.get("store_name")));

			tv_adress.setText(StringUtil.Object2String(map.get("address")));

			tv_shoperClass.setText(StringUtil.Object2String(map.get("class_name")));
			
			// A missing person_consume or logo leaves that field unset without skipping the others.
			tv_discount.setText(StringUtil.Object2String(map.get("person_consume")));

			Object logo = map.get("logo");
			// The logo loads only when the map has one; a null logo leaves the image view as the
			// layout defines it.
			if (logo != null) {
				mImageLoader.DisplayImage(logo.toString(), iv_shoppng, false);
			}

		} catch (Exception e) {
			Log.w("MyMembershipCardListAdapter", "Failed to bind card row " + position, e);
		}
		return convertView;
	}

	/**
	 * A Handler built with no arguments runs handleMessage on the thread that created it, so the
	 * server callback can post here to show toasts. Message 0, sent when the request starts,
	 * matches no case and does nothing.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Constant.ifHasAccept = true;
				ToastManager.getInstance(mContext).showToast("领取成功,已向你手机发送信息，请稍后..");
				break;
			case 2:
				ToastManager.getInstance(mContext).showToast("领取失败");
				break;
			}
		}
	};

	private void getCoupon(String coupon_id) {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("coupon_id", coupon_id);
		DE.serverCall("coupon/sendmsg", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
				Log.i("ProductDetailPages", success + "   " + code + "   " + data);
				// Success needs both the success flag and a server code of 0; any other code
				// counts as a failure, even when success is true.
				if (success && code == 0) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(2);
				}

				return false;
			}
		});
	}

}
