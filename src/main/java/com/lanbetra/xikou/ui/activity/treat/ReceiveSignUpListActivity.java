/*
 * Loads the sign-up list for one treat and shows it in a list view, with a fallback panel for
 * offline or empty results. onCreate reads treat_id from the launching intent, then either starts
 * a single server request or shows the offline panel. The server callback only posts messages, and
 * mHandler does every view update, pairing showProgress on what 0 with closeProgress on the
 * success and error codes. The adapter's confirm listener flags a row in dataList and redraws, so
 * dataList is the state shared by the request, the handler and the adapter.
 */
package com.lanbetra.xikou.ui.activity.treat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.ReceiveSignUpAdapter;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ReceiveSignUpListActivity extends BaseActivity {
	
	private ListView listView;
	private LinearLayout linear_showFail;
	private ReceiveSignUpAdapter adapter;
	/**
	 * Filled once by the server callback and handed to the adapter in the success message; its row
	 * maps are also edited in place when an appointment is confirmed.
	 */
	private List<Map<String, Object>> dataList = new ArrayList<Map<String, Object>>();
	
	private int treat_id;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.treat_signup_list);
		findView();
		try {
			// A missing extras bundle throws and is swallowed, and a missing key reads as 0, so
			// treat_id falls back to 0 in both cases.
			treat_id = getIntent().getExtras().getInt("treat_id");
		} catch (Exception e) {
		}
		if (NetworkUtil.isOnline(ReceiveSignUpListActivity.this)) {
			getSignUpList();
		} else {
			// With ifConnetNet false the no-network branch is taken and the second flag is not
			// consulted.
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(ReceiveSignUpListActivity.this).showToast("获取数据失败！请检查您的网络");
		}
	}
	
	public void findView() {
		adapter = new ReceiveSignUpAdapter(this);
		listView = (ListView) findViewById(R.id.listview_signup);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		adapter.setOnConfirmAppointmentListener(new ReceiveSignUpAdapter.OnConfirmAppointmentListener() {

			@Override
			public void selectAppointmentUser(int userPosition) {
				try {
					// Marks the chosen row so the adapter can draw it as confirmed; an
					// out-of-range position throws and is swallowed, leaving the list unchanged.
					dataList.get(userPosition).put("appointmentSuccess", true);
					adapter.notifyDataSetChanged();
				} catch (Exception e) {
				}
				
			}
		});
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				showProgress();
				break;

			case 1: {
				// Non-empty data hides the failure panel; empty data shows the no-data hint.
				if (dataList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				closeProgress();
				// The adapter is attached only here, so the list view stays empty until the first
				// successful response.
				adapter.setList(dataList);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
			}
				break;

			case 1001:
			case 1002:
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(ReceiveSignUpListActivity.this).showToast(msg.obj.toString());
				}
				break;

			default:
				break;
			}
		}

	};
	
	private void getSignUpList(){
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		// Only page 1 is requested; no further pages are fetched.
		params.put("page", 1);
		params.put("city_name", MainActivity.initCity);
		// Longitude is taken from getUserGpsY and latitude from getUserGpsX.
		params.put("member_lng", DE.getUserGpsY());
		params.put("member_lat", DE.getUserGpsX());
		params.put("member_id", DE.getUserId());
		params.put("flag", 4);
		params.put("treat_id", treat_id);		
		Log.i("treat/treat_userlist", "request_params:"+DE.getUserId()+"  "+treat_id);
		DE.serverCall("treat/treat_userlist", params, new ServerCallback() {

			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
				Log.i("", "request_params:"+request_params);
				// Code 0 is the success case; any other code shows the server's desc text through
				// message 1002.
				if (code == 0) {					
					try {
						Log.d("devuser", "data" + data);
						// Appends rather than replaces; a payload that is null or not a List
						// throws here and is reported as 1001.
						dataList.addAll((List<Map<String, Object>>) data);
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				} else {
					Message msg = Message.obtain(mHandler, 1002, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});

	}
	
	/**
	 * ifConnetNet false shows the no-network image and hint; true with ifpostData hides the panel;
	 * true without it shows the no-data image and retry hint.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {

		if (ifConnetNet) {
			if (ifpostData) {
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		} else {

			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);

		}
	}

}
