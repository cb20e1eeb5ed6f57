/*
 * Centres a Tencent map on the user's position, then either uploads a recorded voice request to
 * nearby shops or, when a roar id is passed in, asks the server which shop accepted that request.
 * Server callbacks do not touch the UI; they post numbered messages to mHandler, which shows or
 * closes the progress dialog, opens the accepted shop's details, offers a resend dialog, or
 * finishes the activity. The audio file and its length are read from static fields on
 * SendAudioActivity, and the position from LocationService. Four category buttons share one
 * listener that highlights exactly one of them.
 */
package com.lanbetra.xikou.ui.activity.roar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.views.CustomDialog;
import com.lanbetra.xikou.ui.views.CustomProgressDialog;
import com.lanbetra.xikou.utils.AndroidUtil;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.torbebex.mobile.de.ServerEngine;
import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapActivity;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.OverlayItem;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RoarSelectShopsActivity extends MapActivity {

	/** 用于作图的view */
	MapView mMapView;
	// 弹出关闭Dialog
	protected CustomDialog baseDialog;
	/**
	 * Label inside the progress dialog; it is rewritten on every showProgressDialog call.
	 */
	TextView text_msg;
	/**
	 * Progress dialog built lazily by showProgressDialog and reused for every later message.
	 */
	private Dialog myDialog;

	private CustomProgressDialog myProgressDialog;
	private double latitude;
	private double longitude;
	private int detailShoperAcceptTime = 5000;
	/**
	 * Request category as text, "-1" when the intent carries no category, which sendAudioToShops
	 * treats as a failed request.
	 */
	private String roar_calss = "-1";
	/**
	 * Sent to the server as "tip"; null when the intent has no "et_tip" extra.
	 */
	private String et_tip = "";
	private Button bt_roarClass1, bt_roarClass2, bt_roarClass3, bt_roarClass4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_roarmain);
		// Resets the static flag shared with WaitShopsActivity each time this screen is created.
		WaitShopsActivity.toRoarSelectShopsActivity = 0;

		Log.i("roar", "sta");
		Intent intent = getIntent();
		if (intent != null) {
			// getIntExtra falls back to -1, so a missing extra becomes the string "-1".
			roar_calss = intent.getIntExtra("roar_calss", -1) + "";
			et_tip = intent.getStringExtra("et_tip");
			// A null roarid (extra absent) selects the upload path below; any other value selects
			// the accepted-shop lookup.
			roarid = intent.getStringExtra("roarid");
		}
		// Any exception from reading or converting the position ends onCreate early, before the
		// map, request and buttons are set up.
		try {
			double[] doubles = AndroidUtil.Convert_BD09_To_GCJ02(Double.valueOf(LocationService.latitude),
					Double.valueOf(LocationService.longitude));
			// The converter returns longitude at index 0 and latitude at index 1.
			latitude = doubles[1];
			longitude = doubles[0];
		} catch (Exception e) {
			return;
		}
		mMapView = (MapView) findViewById(R.id.mapviewOverlay);

		mMapView.getController().setZoom(9);
		Drawable bmpMarker = getResources().getDrawable(R.drawable.mark_location);

		// GeoPoint takes microdegrees, so a latitude of 31.23 becomes 31230000.
		GeoPoint geoSimulateLocation = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		OverlayItem oiDrag = new OverlayItem(geoSimulateLocation, "", "", bmpMarker);
		// 添加OverlayItem，显示bmpMarker图标
		mMapView.add(oiDrag);
		mMapView.getController().animateTo(geoSimulateLocation);
		// Zoom 14 replaces the zoom 9 set before the marker was added.
		mMapView.getController().setZoom(14);

		((LinearLayout) findViewById(R.id.layout_bottom)).setVisibility(View.GONE);
		findViewById(R.id.view01).setVisibility(View.GONE);

		myProgressDialog = new CustomProgressDialog(this);

		if (roarid != null) {
			getSuccessShopsInfo(roarid);
		} else {
			sendAudioToShops(SendAudioActivity.recordTime, roar_calss);
		}
		bt_roarClass1 = (Button) findViewById(R.id.bt_roarClass1);
		bt_roarClass2 = (Button) findViewById(R.id.bt_roarClass2);
		bt_roarClass3 = (Button) findViewById(R.id.bt_roarClass3);
		bt_roarClass4 = (Button) findViewById(R.id.bt_roarClass4);

		bt_roarClass1.setOnClickListener(clickListener);
		bt_roarClass2.setOnClickListener(clickListener);
		bt_roarClass3.setOnClickListener(clickListener);
		bt_roarClass4.setOnClickListener(clickListener);

		// The first category button starts highlighted.
		setRoarClassBg(1);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mMapView.onResume();

	}

	View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.bt_roarClass1:
				setRoarClassBg(1);
				break;
			case R.id.bt_roarClass2:
				setRoarClassBg(2);
				break;
			case R.id.bt_roarClass3:
				setRoarClassBg(3);
				break;
			case R.id.bt_roarClass4:
				setRoarClassBg(4);
				break;

			default:
				break;
			}
		}
	};
	/**
	 * Last category chosen through setRoarClassBg, 1 to 4, starting at 1.
	 */
	int RoarNeedClass = 1;

	/**
	 * Clears all four buttons to a transparent background with white text, then gives only the
	 * chosen one a white background and title-coloured text; a value outside 1 to 4 leaves all
	 * cleared and RoarNeedClass unchanged.
	 */
	public void setRoarClassBg(int RoarClass) {
		bt_roarClass1.setBackgroundResource(R.drawable.transparency);
		bt_roarClass2.setBackgroundResource(R.drawable.transparency);
		bt_roarClass3.setBackgroundResource(R.drawable.transparency);
		bt_roarClass4.setBackgroundResource(R.drawable.transparency);
		bt_roarClass1.setTextColor(getResources().getColor(R.color.white));
		bt_roarClass2.setTextColor(getResources().getColor(R.color.white));
		bt_roarClass3.setTextColor(getResources().getColor(R.color.white));
		bt_roarClass4.setTextColor(getResources().getColor(R.color.white));
		switch (RoarClass) {
		case 1:
			RoarNeedClass = 1;
			bt_roarClass1.setBackgroundColor(getResources().getColor(R.color.white));
			bt_roarClass1.setTextColor(getResources().getColor(R.color.roar_title_color));
			break;
		case 2:
			RoarNeedClass = 2;
			bt_roarClass2.setBackgroundColor(getResources().getColor(R.color.white));
			bt_roarClass2.setTextColor(getResources().getColor(R.color.roar_title_color));
			break;
		case 3:
			RoarNeedClass = 3;
			bt_roarClass3.setBackgroundColor(getResources().getColor(R.color.white));
			bt_roarClass3.setTextColor(getResources().getColor(R.color.roar_title_color));
			break;
		case 4:
			RoarNeedClass = 4;
			bt_roarClass4.setBackgroundColor(getResources().getColor(R.color.white));
			bt_roarClass4.setTextColor(getResources().getColor(R.color.roar_title_color));
			break;

		default:
			break;
		}
	}
	private String roarid="";
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				showProgressDialog("需求发送中...");
				break;
			case 2:
				closeProgress();
				showInfoDialog();
				break;
			case 3:
				Bundle bundle = new Bundle();
				// The lookup result is expected to be a HashMap so it can go into the bundle as a
				// Serializable.
				bundle.putSerializable("shoperInfo", (HashMap<?, ?>) msg.obj);
				startActivity(new Intent(RoarSelectShopsActivity.this, AcceptShopDetailActivity.class).putExtra("bundle", bundle));
				finish();
				break;
			case 4:
				Sex_dialog();
				break;
			case 101:
				ToastManager.getInstance(RoarSelectShopsActivity.this).showToast("需求发布失败了，再试一次！");
				closeProgress();
				finish();
				break;
			case 103:
				closeProgress();
				finish();
				ToastManager.getInstance(RoarSelectShopsActivity.this).showToast("暂时没有商家抢单!");
				break;
			default:
				break;
			}
		}

		// Not cancelable, so the OK button is the only way out and it also finishes the activity.
		private void showInfoDialog() {
			final Dialog dialog_sendAudio = new Dialog(RoarSelectShopsActivity.this, R.style.MyDialog1);
			dialog_sendAudio.setContentView(R.layout.dialog_roar_sendroarinfo);
			dialog_sendAudio.setCancelable(false);
			TextView tvSure = (TextView) dialog_sendAudio.findViewById(R.id.dialog_button_ok);
			tvSure.setOnClickListener(new View.OnClickListener() {
				public void onClick(View arg0) {
					dialog_sendAudio.dismiss();
					finish();
				}
			});
			dialog_sendAudio.show();
		}
	};

	/**
	 * 用户录制音频并发送给商家
	 */
	private synchronized void sendAudioToShops(final int audioTime, final String consumeClass) {
		// Uploads the recorded file with city, user, raw LocationService coordinates, duration,
		// tip and shop categories; the outcome arrives as message 2 or 101.
		if (NetworkUtil.isOnline(this)) {
			// Queued before the file check so the progress shows while the upload runs.
			mHandler.sendEmptyMessage(1);
			final File file = SendAudioActivity.recordAudioFile;
			if (file == null) {
				// With no recorded file, a still-pending message 1 is dropped so the progress
				// dialog does not appear after being closed.
				mHandler.removeMessages(1);
				closeProgress();
			} else {
				final Map<String, Object> params = new HashMap<>();
				params.put("cityname", MainActivity.initCity);
				params.put("userid", DE.getUserId());
				params.put("lat", LocationService.latitude);
				params.put("lng", LocationService.longitude);
				params.put("audiotime", audioTime);
				params.put("tip", et_tip);
				String sortclass = "";
				// A missing category fails immediately; message 1 is already queued ahead, so the
				// progress shows and is then closed by 101.
				if (consumeClass.equals("-1")) {
					mHandler.sendEmptyMessage(101);
				} else {
					// 将需求类别映射为商家分类
					if (consumeClass.equals("1"))
						sortclass = "1";
					else if (consumeClass.equals("2"))
						sortclass = "3,5";
					else if (consumeClass.equals("3"))
						sortclass = "4,92,8";
					else if (consumeClass.equals("4"))
						sortclass = "9";
					// Example: category "2" is sent as "3,5"; a category other than 1 to 4 sends
					// an empty string.
					params.put("consumeclass", sortclass);
					Log.i("roar/sendAudioToShops", params.toString());
					ServerEngine.sendAudioToShops("rora/send_audioTo_shops", params, file, new ServerCallback() {

						@Override
						public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
								Map<String, Object> request_params) {
							Log.i("roar/sendAudioToShops", data + "/" + code + "/" + desc);
							Message msg = new Message();
							// Code 0 means the request was accepted by the server; the data is
							// attached but case 2 does not read it.
							if (code == 0) {
								msg.what = 2;
								msg.obj = data;

								mHandler.sendMessage(msg);
							} else {
								msg.what = 101;
								// The server description is attached, but case 101 shows its own
								// fixed text.
								msg.obj = desc;
								mHandler.sendMessage(msg);
							}
							return false;
						}
					});
				}
			}
		} else {
			ToastManager.getInstance(getApplicationContext()).showToast("未检测到网络！");
		}

	}

	/**
	 * 查询抢单商家信息
	 * 
	 * @param obj
	 */
	private synchronized void getSuccessShopsInfo(String obj) {
		// Asks which shop took request obj; success carries the shop data to message 3, any other
		// code opens the resend dialog through message 4.
		if (NetworkUtil.isOnline(this)) {
			final Map<String, Object> params = new HashMap<>();
			params.put("userid", DE.getUserId());
			params.put("roarid", obj);
			Log.i("rora/get_success_shops_info", DE.getUserId() + "/" + obj);
			DE.serverCall("rora/get_success_shops_info", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("rora/get_success_shops_info", code + "/" + desc + "/" + data);
					Message msg = new Message();
					if (code == 0) {
						msg.what = 3;
						msg.obj = data;
						mHandler.sendMessage(msg);

					} else {
						mHandler.sendEmptyMessage(4);
					}
					return false;
				}
			});
		} else {
			closeProgress();
			ToastManager.getInstance(getApplicationContext()).showToast("网络连接失败！");
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		int toRoarSelectShopsActivity = WaitShopsActivity.toRoarSelectShopsActivity;
	}

	/**
	 * Opens the recording screen on top of this one without finishing it; the View parameter fits
	 * an android:onClick handler.
	 */
	public void getPrivilegeClick(View v) {
		startActivity(new Intent(RoarSelectShopsActivity.this, SendAudioActivity.class));
	}

	public void startRecordTime() {

	}

	private void Sex_dialog() {
		// The resend dialog and its listeners are built only once and reused on later calls.
		if (baseDialog == null) {
			baseDialog = new CustomDialog(this);
			View view = LayoutInflater.from(this).inflate(R.layout.dialog_resendradio, null);
			baseDialog.setDialogView(view);
			/* 设置dialog的宽高 */
			baseDialog.setDialogPostion(Gravity.CENTER, 0, 0, AndroidUtil.getDisplayMetricsWith(this) - 30,
					AndroidUtil.getDisplayMetricsHeight(this));
			// Tapping outside or pressing back just dismisses the dialog without sending 103, so
			// the activity stays open.
			baseDialog.setDialgCancelOutSide(true);
			baseDialog.setCancelable(true);
			TextView tvSure = (TextView) view.findViewById(R.id.btn_send_up);
			TextView tvExit = (TextView) view.findViewById(R.id.btn_exit);
			tvExit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Declining finishes the activity with a no-shop toast.
					mHandler.sendEmptyMessage(103);
					baseDialog.dismiss();
				}
			});
			tvSure.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					showProgressDialog("已经通知了附近的商家，请稍后...");
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("roarid", roarid);
					Message msg = new Message();
					// Resending reuses message 2, which closes the progress just shown and
					// displays the confirmation dialog; the roarid map is not read there.
					msg.what = 2;
					msg.obj = map;
					mHandler.sendMessage(msg);

					baseDialog.dismiss();
				}
			});
		}
		baseDialog.show();
	}

	/**
	 * Creates the dialog on first use, and later only updates its text; show is skipped when it is
	 * already visible so it is never shown twice.
	 */
	public void showProgressDialog(String msg) {
		if (myDialog == null) {
			myDialog = new Dialog(RoarSelectShopsActivity.this, R.style.MyDialog1);
			myDialog.setContentView(R.layout.activity_customprogress);
			text_msg = (TextView) myDialog.findViewById(R.id.id_tv_loadingmsg);
			LinearLayout linear_showDialog = (LinearLayout) myDialog.findViewById(R.id.linear_showDialog);
			// Alpha 180 of 255 leaves the background partly see-through.
			linear_showDialog.getBackground().setAlpha(180);
			text_msg.setText(msg);
			myDialog.setCancelable(false);
			myDialog.setCanceledOnTouchOutside(false);
		}
		text_msg.setText(msg);
		if (!myDialog.isShowing()) {
			myDialog.show();
		}
	}

	/**
	 * Safe to call when no dialog exists or it is hidden; exceptions from dismiss are printed
	 * rather than thrown.
	 */
	public void closeProgress() {
		try {
			if (myDialog != null && myDialog.isShowing()) {
				myDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
