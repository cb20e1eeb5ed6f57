/*
 * Shows the details of a shop that accepted an order. onCreate reads a shoperInfo map from the
 * Intent's "bundle" extra, fills in the name, shows the shop picture from the image cache or
 * downloads it, and puts the call button behind a confirmation dialog. If the map's lat and lng
 * parse, a map view centres on a marker at that point, and the MapView then follows the activity's
 * onResume, onPause and onDestroy. The cancel button opens a confirm dialog whose OK calls
 * cancel_audio_order; its result posts code 1 or 101 to mHandler, which either finishes with a
 * success toast or shows a failure toast.
 */
package com.lanbetra.xikou.ui.activity.roar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.views.CustomProgressDialog;
import com.lanbetra.xikou.utils.AppDaoUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.OverlayItem;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/** 已接单店家详情页面 */
public class AcceptShopDetailActivity extends BaseActivity {
	private Dialog myDialog;
	private ImageView iv_shoperPic, iv_call;
	private TextView tv_shoperName;
	private double longitude = 0.0;// 经度
	private double latitude = 0.0;// 纬度
	MapView mMapView;
	private ImageDownLoader mImageDownLoader;
	private CustomProgressDialog myProgressDialog;
	int waitTime = 0;
	/**
	 * If this stays null, the coordinate parse below throws, the exception is caught, and the map
	 * setup is skipped.
	 */
	private Map<String, Object> shoperInfo = null;
	String imageThumbUrl = "";
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgressDialog("正在执行...");
				break;
			case 1:
				closeProgress();
				finish();
				ToastManager.getInstance(AcceptShopDetailActivity.this).showToast("取消成功!");
				break;
			case 101:
				closeProgress();
				ToastManager.getInstance(AcceptShopDetailActivity.this).showToast("取消订单失败!");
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
		setContentView(R.layout.activity_accept_shops);
		mImageDownLoader = new ImageDownLoader(getApplicationContext());
		iv_call = (ImageView) findViewById(R.id.iv_call);
		iv_shoperPic = (ImageView) findViewById(R.id.iv_shoperPic);
		tv_shoperName = (TextView) findViewById(R.id.tv_shoperName);
		if (getIntent() != null) {
			// The Intent must carry a "bundle" extra holding a map under "shoperInfo" that has a
			// "store_name" entry; none of these reads is guarded.
			shoperInfo = (Map<String, Object>) getIntent().getBundleExtra("bundle").get(
					"shoperInfo");
			tv_shoperName.setText(shoperInfo.get("store_name").toString());
			// Any exception while reading roarid or loading the picture is swallowed, and the
			// image view keeps whatever the layout gave it.
			try {
				roarid = StringUtil.Object2String(shoperInfo.get("roarid"));
				imageThumbUrl = AppDaoUtil.dealShoperPicture(StringUtil.Object2String(shoperInfo
						.get("logo")), StringUtil.Object2String(shoperInfo.get("pic")));
				// The cache key is the URL's last path segment, so "x/y/a.png" looks up "a.png". A
				// cache hit is shown at once; otherwise the download listener sets the rounded
				// image once a non-null bitmap arrives.
				Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageThumbUrl.substring(
						imageThumbUrl.lastIndexOf("/") + 1, imageThumbUrl.length()));
				if (bitmap != null) {
					iv_shoperPic.setImageBitmap(toRoundBitmap(bitmap));
				} else {
					mImageDownLoader.downloadImage(imageThumbUrl,
							new ImageDownLoader.onImageLoaderListener() {
								@Override
								public void onImageLoader(Bitmap bitmap, String url) {
									if (iv_shoperPic != null && bitmap != null)
										iv_shoperPic.setImageBitmap(toRoundBitmap(bitmap));
								}
							});
				}
			} catch (Exception e) {
			}
			iv_call.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					try {
						// The dialog appears only for a non-empty mobile value; a missing mobile
						// throws on toString, and the catch then ignores the click.
						if (!shoperInfo.get("mobile").toString().equals("")) {
							new AlertDialog.Builder(AcceptShopDetailActivity.this)
									.setMessage("Tel:" + shoperInfo.get("mobile"))
									.setTitle("你将拨打商家电话？")
									.setNegativeButton("取消",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
												}
											})
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog,
														int which) {
													Intent intent = new Intent();
													// ACTION_CALL places the call directly instead of
													// opening the dialer, which on Android needs the
													// CALL_PHONE permission.
													intent.setAction(Intent.ACTION_CALL);
													intent.setData(Uri
															.parse("tel:"
																	+ StringUtil.Object2String(shoperInfo
																			.get("mobile"))));
													startActivity(intent);
												}
											}).setCancelable(false).show();
						}
					} catch (Exception e) {
					}
				}
			});
		}
		Log.i("roar", "sta");
		// Only a successful parse of both lat and lng leaves this true.
		boolean hasLocation = true;
		try {
			// Missing or unparsable coordinates skip only the map setup.
			latitude = Double.valueOf(shoperInfo.get("lat").toString());
			longitude = Double.valueOf(shoperInfo.get("lng").toString());
		} catch (Exception e) {
			hasLocation = false;
		}
		if (hasLocation) {
			mMapView = (MapView) findViewById(R.id.mapviewOverlay);
			mMapView.onCreate(savedInstanceState);
			mMapView.getController().setZoom(9);
			Drawable bmpMarker = getResources().getDrawable(R.drawable.mark_location);
			// GeoPoint takes integer microdegrees, so a latitude of 30.5 becomes 30500000; the
			// cast truncates toward zero.
			GeoPoint geoSimulateLocation = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
			OverlayItem oiDrag = new OverlayItem(geoSimulateLocation, "", "", bmpMarker);
			mMapView.add(oiDrag);
			mMapView.getController().animateTo(geoSimulateLocation);
			mMapView.getController().setZoom(14);
		}
		LinearLayout linear_content_bg = (LinearLayout) findViewById(R.id.linear_content_bg);
		// Drawable alpha runs from 0 to 255, so 210 makes the content background slightly
		// translucent.
		linear_content_bg.getBackground().setAlpha(210);
		myProgressDialog = new CustomProgressDialog(this);
		findViewById(R.id.tv_undoFavorable).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A new dialog is built on every click and kept in the field so that the OK and
				// Cancel listeners can dismiss it.
				dialog_undoFavorable = new Dialog(AcceptShopDetailActivity.this, R.style.MyDialog);
				dialog_undoFavorable.setContentView(R.layout.undofavorable_dialog);
				Log.i("roar", "15451");
				TextView tvSure = (TextView) dialog_undoFavorable
						.findViewById(R.id.dialog_button_ok);
				TextView tvCancel = (TextView) dialog_undoFavorable
						.findViewById(R.id.dialog_button_cancel);
				tvSure.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_undoFavorable.dismiss();
						// The dialog is dismissed first, then the cancel request starts with the
						// roarid read in onCreate, which is empty if that read never happened.
						cancel_audio_order(roarid);
					}
				});
				tvCancel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog_undoFavorable.dismiss();
					}
				});
				dialog_undoFavorable.show();
			}
		});
	}

	public static int toRoarSelectShopsActivity = 0;
	Dialog dialog_undoFavorable;
	/**
	 * This is empty until onCreate reads it from shoperInfo.
	 */
	String roarid = "";

	public void undoFavorable(View view) {
	}

	/** 取消语音订单 */
	private synchronized void cancel_audio_order(String roarid) {
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", DE.getUserId());
			params.put("roarid", roarid);
			params.put("rora_type", 1);
			Log.i("rora/cancel_audio_order", DE.getUserId() + "/" + roarid);
			DE.serverCall("rora/cancel_audio_order", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code,
						String desc, Map<String, Object> request_params) {
					// Only code 0 counts as success; the success flag is not consulted.
					if (code == 0)
						mHandler.sendEmptyMessage(1);
					else {
						mHandler.sendEmptyMessage(101);
					}
					return false;
				}
			});
		} else {
			ToastManager.getInstance(getApplicationContext()).showToast("网络连接异常！");
		}
	}

	// 语音界面
	public void getPrivilegeClick(View view) {
		startActivity(new Intent(this, SendAudioActivity.class));
	}

	/**
	 * The dialog is built once, so msg sets its text only on the first call; later calls reuse
	 * that text and just show the dialog again if it is hidden.
	 */
	public void showProgressDialog(String msg) {
		if (myDialog == null) {
			myDialog = new Dialog(this, R.style.MyDialog1);
			myDialog.setContentView(R.layout.activity_customprogress);
			TextView text_msg = (TextView) myDialog.findViewById(R.id.id_tv_loadingmsg);
			LinearLayout linear_showDialog = (LinearLayout) myDialog
					.findViewById(R.id.linear_showDialog);
			linear_showDialog.getBackground().setAlpha(160);
			text_msg.setText(msg);
			myDialog.setCancelable(true);
			myDialog.setCanceledOnTouchOutside(false);
		}
		if (!myDialog.isShowing()) {
			myDialog.show();
		}
	}

	@Override
	public void closeProgress() {
		try {
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// mMapView is set only when the coordinates parsed, hence the null check in each lifecycle
		// hook.
		if (mMapView != null)
			mMapView.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		if (mMapView != null)
			mMapView.onPause();
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		if (mMapView != null)
			mMapView.onDestroy();
		super.onDestroy();
	}

	@Override
	public void leftbuttonclick(View view) {
		finish();
	}

	/**
	 * Takes a square from the bitmap and draws it inside a rectangle with corners of radius 20.
	 * For 300x200, clip is 50, so the source spans x 50..250, and the output is 200x200. A
	 * portrait bitmap keeps its top square, so 200x300 uses rows 0..200.
	 */
	public Bitmap toRoundBitmap(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		float roundPx;
		float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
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
			// This is integer division, so for 301x200 the clip is 50 and the 201-pixel-wide
			// source span is scaled into the 200-pixel output.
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
		final Paint paint = new Paint();
		final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
		final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
		final RectF rectF = new RectF(dst);
		paint.setAntiAlias(true);
		// The canvas starts fully transparent, so anything outside the rounded rectangle stays
		// clear.
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xff424242);
		canvas.drawRoundRect(rectF, 20, 20, paint);
		// SRC_IN keeps the bitmap's pixels only where the rounded rectangle was painted, so the
		// corners stay transparent.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, src, dst, paint);
		return output;
	}
}
