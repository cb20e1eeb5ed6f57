/*
 * Loads one page of entries from treat/myfocus_store for the current member when the screen is
 * created and lists them. When offline, empty or failed, it shows a fail panel instead.
 * getMyCareList posts 0 to mHandler. Its callback appends the data to mCareList and posts 1, or
 * posts 1001 on a cast error or 1002 with the callback's message. mHandler shows progress, binds
 * the adapter on success and calls cotrolFailWidgetMiss, whose two flags choose between hiding the
 * panel, a no-data panel and a no-network panel.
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
import com.lanbetra.xikou.ui.adapter.MyCareRestaruantAdapter;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我关注的
 * 
 */
public class MyCareActivity extends BaseActivity {
	ListView restaurantList;
	MyCareRestaruantAdapter myCareRestaurantAdapter;
	/**
	 * Only appended to; one request is made per onCreate.
	 */
	private List<Map<String, Object>> mCareList = new ArrayList<Map<String, Object>>();
	private LinearLayout linear_showFail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_care_treat);
		findView();
		// When online but DE.isLogin() is false, no request runs, so neither progress nor the
		// panel is changed.
		if (NetworkUtil.isOnline(this)) {
			if (DE.isLogin()) {
				getMyCareList();
			}
		} else {
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(MyCareActivity.this).showToast("获取数据失败！请检查您的网络");
		}
	}

	public void findView() {
		restaurantList = (ListView) findViewById(R.id.my_care_list);
		// Created here but attached to the ListView only when a load succeeds.
		myCareRestaurantAdapter = new MyCareRestaruantAdapter(this);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
	}

	private void getMyCareList() {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", 1);
		params.put("member_id", DE.getUserId());
		DE.serverCall("treat/myfocus_store", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String method, Object data, boolean success, int code, String message,
					Map<String, Object> request_params) {
				if (success) {
					try {

						Log.d("yangli", "请求参数=" + request_params);
						Log.d("yangli", "FLAG------myTreatDATA=" + data);
						// Unchecked cast: non-list data throws, and the catch reports it as 1001.
						mCareList.addAll((List<Map<String, Object>>) data);
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				} else {
					Message msg = Message.obtain(mHandler, 1002, message);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:// 正在加载
				showProgress();
				break;
			case 1:// 加载成功
				closeProgress();
				// A non-empty result hides the panel; zero rows show the no-data variant.
				if (mCareList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				myCareRestaurantAdapter.setList(mCareList);
				// The adapter is set on the ListView on each success, after setList hands it
				// mCareList.
				restaurantList.setAdapter(myCareRestaurantAdapter);

				break;
			case 1001:
			case 1002:
				closeProgress();
				// 1001 always carries text. For 1002 the message may be null, and then neither a
				// toast nor a panel change happens.
				if (msg.obj != null) {
					ToastManager.getInstance(MyCareActivity.this).showToast(msg.obj.toString());
					cotrolFailWidgetMiss(true, false);
				}
				break;
			}
		}
	};

	/**
	 * Flag outcomes: ifConnetNet false shows the no-network image and text whatever ifpostData is;
	 * (true, false) shows the no-data image and text; (true, true) hides the panel. The views are
	 * looked up by id on each call.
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
