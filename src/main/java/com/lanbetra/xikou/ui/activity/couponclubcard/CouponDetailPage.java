/*
 * Shows one coupon row from Constant.mCouponList, chosen by the static position: name, content,
 * end date, counts, shop, rating, distance and logo. Tapping the shop row opens ShopDetailActivity
 * with the row's store_id. Tapping the get button checks the network and then the login, asks for
 * confirmation and posts coupon/sendmsg. The server reply comes back through mHandler, which shows
 * the outcome as a toast.
 */
package com.lanbetra.xikou.ui.activity.couponclubcard;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 优惠券详情：优惠券列表（Constant.mCouponList）中被点的那一行，它的商家，以及领取（短信发送）
 */
public class CouponDetailPage extends BaseActivity implements View.OnClickListener {
	/** 被点的行，由 CouponOrder 在打开本页前写入 */
	public static int position;

	/**
	 * Read from the coupon_id extra, not from the row map. getCoupon sends this value.
	 */
	private String couponId;
	/**
	 * The shared row map itself. It is read for display and for store_id on click.
	 */
	private Map<String, Object> coupon;
	private ImageLoader mImageLoader;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// 1 is success and 2 is failure. Any other what value is ignored.
			switch (msg.what) {
			case 1:
				// Set true here and never reset by this page.
				Constant.ifHasAccept = true;
				ToastManager.getInstance(CouponDetailPage.this).showToast("领取成功,已向你手机发送信息，请稍后..");
				break;
			case 2:
				// A failed reply may carry a null desc, so the fixed failure text is shown
				// instead.
				if (msg.obj != null) {
					ToastManager.getInstance(CouponDetailPage.this).showToast(msg.obj.toString());
				} else {
					ToastManager.getInstance(CouponDetailPage.this).showToast("领取失败");
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coupon_detail);
		((TextView) findViewById(R.id.common_title_tx)).setText("优惠券详情");
		mImageLoader = new ImageLoader(this);
		couponId = getIntent().getStringExtra("coupon_id");
		// position must be set before this activity starts. An index outside the list throws here
		// and the page fails to open.
		coupon = Constant.mCouponList.get(position);

		((TextView) findViewById(R.id.tv_CompanyName)).setText(StringUtil.Object2String(coupon.get("coupon_name")));
		((TextView) findViewById(R.id.tv_CompanyDescribe)).setText(StringUtil.Object2String(coupon.get("coupon_content")));
		((TextView) findViewById(R.id.tv_usertime)).setText("有效期至：" + StringUtil.Object2String(coupon.get("coupon_end_time")));
		((TextView) findViewById(R.id.tv_browseNum)).setText("浏览：" + StringUtil.Object2String(coupon.get("view_count")));
		((TextView) findViewById(R.id.tv_uploadNum)).setText("已领取：" + StringUtil.Object2String(coupon.get("download_count")));
		((TextView) findViewById(R.id.tv_shopname)).setText(StringUtil.Object2String(coupon.get("store_name")));
		((TextView) findViewById(R.id.tv_CompanyAdress)).setText(StringUtil.Object2String(coupon.get("address")));
		// A missing or non-numeric star leaves the rating bar at its layout value.
		try {
			((RatingBar) findViewById(R.id.prodetail_rating_bar)).setRating(Float.parseFloat(StringUtil.Object2String(coupon.get("star"))));
		} catch (Exception e) {
		}
		try {
			// distance is in metres. Dividing by 100, rounding and dividing by 10 gives km with
			// one decimal: 1234 becomes 12.34, then 12, then 1.2km. A parse failure leaves the
			// text unset.
			double metres = Double.parseDouble(StringUtil.Object2String(coupon.get("distance")));
			((TextView) findViewById(R.id.distance)).setText(Math.round(metres / 100.0) / 10.0 + "km");
		} catch (Exception e) {
		}
		mImageLoader.DisplayImage(StringUtil.Object2String(coupon.get("logo")), (ImageView) findViewById(R.id.iv_shoppng), false);

		findViewById(R.id.linear_show_seller_detail).setOnClickListener(this);
		findViewById(R.id.bt_getCouponInfo).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.linear_show_seller_detail:
			Intent intent = new Intent(this, ShopDetailActivity.class);
			intent.putExtra("company_id", StringUtil.Object2String(coupon.get("store_id")));
			startActivity(intent);
			break;
		case R.id.bt_getCouponInfo:
			// 与列表的领取按钮相同：需联网、登录，确认后领取
			if (!NetworkUtil.isOnline(this)) {
				ToastManager.getInstance(this).showToast("网络连接失败！");
			} else if (!DE.isLogin()) {
				startActivity(new Intent(this, LoginActivity.class));
			} else {
				// setCancelable(false) means only the two buttons close the dialog.
				new AlertDialog.Builder(this).setTitle("您确定领取此优惠券？").setMessage("【确定后你将收到短信，请联系商家领取】")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								getCoupon();
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setCancelable(false).show();
			}
			break;
		default:
			break;
		}
	}

	private void getCoupon() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("coupon_id", couponId);
		// The callback only posts messages, so the toasts run on the thread that created mHandler.
		DE.serverCall("coupon/sendmsg", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				// Success needs both the success flag and code 0. Any other reply goes to case 2
				// with desc.
				if (success && code == 0) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, 2, desc));
				}
				return false;
			}
		});
	}

	@Override
	public void leftbuttonclick(View view) {
		// Closes the page, the same as BaseActivity's version.
		finish();
	}
}
