/*
 * Shows the user's position on a map and counts down once per second while waiting on a sent
 * request. A Timer thread decrements waitTime, which starts from the number shown in tv_waitTime,
 * and posts it to the recordTime handler, which updates the text on the main thread. When the
 * count reaches 175, the screen opens RoarSelectShopsActivity with the incoming roarid; when it
 * drops below zero, a no-shops dialog appears instead.
 */
package com.lanbetra.xikou.ui.activity.roar;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.views.CustomProgressDialog;
import com.lanbetra.xikou.utils.LocationService;
import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.OverlayItem;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 等待商家
 * 
 * @describe com.lanbetra.xikou.ui.activity.roar
 * @file WaitShopsActivity.java
 */
public class WaitShopsActivity extends BaseActivity {
	TextView tv_waitTime;
	int waitTime = 00;
	private CustomProgressDialog myProgressDialog;
	private Dialog myDialog;
	Timer timer;
	/**
	 * Set to 1 just before moving to the shop selection screen.
	 */
	public static int toRoarSelectShopsActivity = 0;
	private double latitude;
	private double longitude;

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// timer is null when onCreate returned early on a bad location. Cancelling the timer and
		// clearing queued messages stops late ticks from navigating after the screen is gone.
		if (timer != null) {
			timer.cancel();
		}
		recordTime.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@SuppressLint("HandlerLeak")
	private Handler recordTime = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what > -1) {
				tv_waitTime.setText(msg.what + "");

				// With a start of 180, the first tick runs at once and shows 179, and the fifth
				// shows 175, so the switch comes about four seconds in. A start of 175 or lower
				// never matches and counts on to -1, which ends in the no-shops dialog.
				if (msg.what == 175) {
					timer.cancel();
					toRoarSelectShopsActivity = 1;
					startActivity(new Intent(WaitShopsActivity.this, RoarSelectShopsActivity.class).putExtra("roarid",
							getIntent().getStringExtra("roarid")));
					finish();
				}
			} else {
				timer.cancel();
				showDialogInfo();
			}
		}
	};
	MapView mMapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_waitshops);
		tv_waitTime = (TextView) findViewById(R.id.tv_waitTime);
		waitTime = Integer.valueOf(tv_waitTime.getText().toString());

		Log.i("roar", "sta");
		try {
			// If parsing the LocationService values fails, onCreate returns before the map and
			// timer are set up, so no countdown runs.
			latitude = Double.valueOf(LocationService.latitude);
			longitude = Double.valueOf(LocationService.longitude);
		} catch (Exception e) {
			return;
		}
		mMapView = (MapView) findViewById(R.id.mapviewOverlay);

		mMapView.onCreate(savedInstanceState);
		mMapView.getController().setZoom(9);

		Drawable bmpMarker = getResources().getDrawable(R.drawable.mark_location);

		// GeoPoint takes microdegrees, so a latitude of 31.5 becomes 31500000; the int cast drops
		// any fraction left over.
		GeoPoint geoSimulateLocation = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
		OverlayItem oiDrag = new OverlayItem(geoSimulateLocation, "", "", bmpMarker);
		mMapView.add(oiDrag);

		/* 动画的方式定位到某一经纬度 */
		mMapView.getController().animateTo(geoSimulateLocation);

		// The zoom is set to 9 before the marker and the animation, then to 14 for the final view.
		mMapView.getController().setZoom(14);
		LinearLayout linear_content_bg = (LinearLayout) findViewById(R.id.linear_content_bg);
		linear_content_bg.getBackground().setAlpha(180);
		myProgressDialog = new CustomProgressDialog(this);
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				waitTime--;
				recordTime.sendEmptyMessage(waitTime);
			}
		}, 0, 1000);
	}

	public void showDialogInfo() {
		new AlertDialog.Builder(this).setTitle("信息提示").setMessage("当前没有商家接单!").setPositiveButton("确定", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(WaitShopsActivity.this, RoarMainActivity.class));
				finish();
			}
		}).create().show();
	}

	private synchronized void sendAudioToShops(int audioTime, int consumeClass) {
		// Only posts message 0, so the sending dialog is shown on the handler's thread.
		mHandler.sendEmptyMessage(0);
	}

	/**
	 * 获取优惠券
	 * 
	 * @param view
	 */
	public void getPrivilegeClick(View view) {
		startActivity(new Intent(this, SendAudioActivity.class));
	}

	/**
	 * 显示等待对话框
	 * 
	 * @param msg
	 */
	public void showProgressDialog(String msg) {
		// The dialog and its text are built on the first call only; later calls reshow the same
		// dialog without changing its message. Unlike the one in SendAudioActivity, this dialog
		// can be cancelled with back.
		if (myDialog == null) {
			myDialog = new Dialog(this, R.style.MyDialog1);
			myDialog.setContentView(R.layout.activity_customprogress);
			TextView text_msg = (TextView) myDialog.findViewById(R.id.id_tv_loadingmsg);
			LinearLayout linear_showDialog = (LinearLayout) myDialog.findViewById(R.id.linear_showDialog);// 屏幕中间显示的一条
			linear_showDialog.getBackground().setAlpha(160);
			text_msg.setText(msg);
			myDialog.setCancelable(true);
			myDialog.setCanceledOnTouchOutside(false);
		}
		if (!myDialog.isShowing()) {
			myDialog.show();
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgressDialog("优惠订单发送中...");
				break;
			default:
				break;
			}
		}
	};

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
}
