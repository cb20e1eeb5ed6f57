/*
 * Lists coupons with name, view and download counts, end time, distance and logo, and lets the
 * user claim one with a button. A claim needs a network connection. If DE.isLogin() returns false,
 * LoginActivity opens instead; otherwise a confirmation dialog leads to getCoupon. getCoupon sends
 * the coupon id through DE.serverCall, and its callback hands the result to mHandler, which shows
 * a toast and sets Constant.ifHasAccept on success.
 */
package com.lanbetra.xikou.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class CouponListAdapter extends Adapter<Map<String, Object>> {
	/**
	 * Shared by all rows and overwritten on each getView call.
	 */
	String imageThumbUrl;
	private ImageDownLoader mImageDownLoader;

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	private ImageLoader mImageLoader;

	public CouponListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final Map<String, Object> map = (Map<String, Object>) mList.get(position);
		// A new row is inflated on every call and convertView is ignored, so rows never share
		// views or click listeners.
		View view = LayoutInflater.from(mContext).inflate(R.layout.item_listview_coupon, null);
		ImageView iv_shoppng = (ImageView) view.findViewById(R.id.iv_shoppng);
		TextView tv_CompanyName = (TextView) view.findViewById(R.id.tv_CompanyName);
		TextView tv_browseNum = (TextView) view.findViewById(R.id.tv_browseNum);
		TextView tv_uploadNum = (TextView) view.findViewById(R.id.tv_uploadNum);
		TextView tv_usertime = (TextView) view.findViewById(R.id.tv_usertime);
		TextView distance = (TextView) view.findViewById(R.id.distance);
		Button bt_coupon = (Button) view.findViewById(R.id.bt_coupon);
		// All text fields share one try block. If distance is missing or is not an integer, the
		// exception is swallowed after the earlier fields are set, and the distance view keeps its
		// inflated text.
		try {
			tv_CompanyName.setText(StringUtil.Object2String(map.get("coupon_name")));
			tv_browseNum.setText(StringUtil.Object2String(map.get("view_count")));
			tv_uploadNum.setText(StringUtil.Object2String(map.get("download_count")));
			tv_usertime.setText(StringUtil.Object2String(map.get("coupon_end_time")));
			String strDistance = StringUtil.Object2String(map.get("distance"));
			int rr = Integer.parseInt(strDistance);
			// Divides by 1000 and keeps one decimal: 1234 gives round(12.34) = 12, then 1.2, and
			// 1250 gives 13, then 1.3.
			double dis = Math.round(rr / 100.0) / 10.0;
			distance.setText(dis+"km");
		} catch (Exception e) {
		}
		imageThumbUrl = StringUtil.Object2String(map.get("logo"));
		mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);
		bt_coupon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (NetworkUtil.isOnline(mContext)) {
					//登录
					if (!DE.isLogin()) { 
						Intent intent = new Intent(mContext, LoginActivity.class);
						mContext.startActivity(intent);
					} else {
						new AlertDialog.Builder(mContext).setTitle("您确定领取此优惠券？").setMessage("【确定后你将收到短信，请联系商家领取】")
								.setPositiveButton("确定", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
										getCoupon(StringUtil.Object2String(map.get("coupon_id")), position);
									}
								}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface arg0, int arg1) {
									}
								}).setCancelable(false).show();
					}
				} else {
					ToastManager.getInstance(mContext).showToast("网络连接失败！");
				}

			}
		});
		return view;
	}

	private void getCoupon(String coupon_id, final int position) {
		// mHandler has no case for message 0, so it falls to default and nothing is shown when the
		// request starts.
		mHandler.sendEmptyMessage(0);
		// 请求参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("coupon_id", coupon_id);
		// 发送请求
		DE.serverCall("coupon/sendmsg", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Log.i("ProductDetailPages", success + "   " + code + "   " + data);
				// 成功等于0，失败不等于0
				if (success && code == 0) {
					mHandler.sendEmptyMessage(1);
				} else {
					// 失败提示desc中的错误信息
					Message msg=new Message();
					msg.what = 2;
					msg.obj=desc;
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}
	/**
	 * Created during construction without a looper argument, so it binds to the constructing
	 * thread's looper. Message 1 means the coupon was claimed; message 2 means the claim failed,
	 * with an optional text in obj.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Constant.ifHasAccept=true;
				ToastManager.getInstance(mContext).showToast("领取成功,已向你手机发送信息，请稍后..");
				break;
			case 2:
				try {
					if (msg.obj!=null ) {
					ToastManager.getInstance(mContext).showToast(msg.obj.toString()+"");
					}else{
						ToastManager.getInstance(mContext).showToast("领取失败");
					}
					
				} catch (Exception e) {
					ToastManager.getInstance(mContext).showToast("领取失败");
				}
				break;
			default:
				break;
			}
		}
	};
	// 裁剪为正方形并绘制圆角图片
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
		// Portrait or square input keeps its top square, so a 100x200 bitmap copies rows 0 to 100.
		// Landscape input keeps the centred square, so a 200x100 bitmap copies columns 50 to 150.
		if (width <= height) {
			roundPx = width / 2;
			top = 0;
			bottom = width;
			left = 0;
			right = width;
			height = width;
			dst_left = 0;
			dst_top = 0;
			dst_right = width;
			dst_bottom = width;
		} else {
			roundPx = height / 2;
			// Integer division drops an odd pixel: 201x100 gives a clip of 50 and a source 101
			// pixels wide, which is scaled into the 100-pixel square.
			float clip = (width - height) / 2;
			left = clip;
			right = width - clip;
			top = 0;
			bottom = height;
			width = height;
			dst_left = 0;
			dst_top = 0;
			dst_right = height;
			dst_bottom = height;
		}
		Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		final int color = 0xff424242;
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The corners use a fixed 20-pixel radius whatever the bitmap's size.
		canvas.drawRoundRect(rectF, 20, 20, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was painted, so the
		// corners stay transparent from drawARGB.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}

}
