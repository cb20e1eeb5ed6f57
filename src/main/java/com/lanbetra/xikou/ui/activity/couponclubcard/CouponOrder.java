/*
 * Shows a paged coupon list from the "coupon/couponlist" server call, with pull-down refresh,
 * load-more on scroll, and a fallback panel for empty results or no network. The list object is
 * Constant.mCouponList, shared across activity instances and reused while its timestamp is younger
 * than Constant.dataSavaTime. getCommentList builds the request, and its callback merges the items
 * and posts message codes to mHandler, which switches the visible widgets. The widgets are
 * switched by showLoading and cotrolFailWidgetMiss, which toggle between the loading view, the
 * list and the failure panel.
 */
package com.lanbetra.xikou.ui.activity.couponclubcard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.JifengRecordActivity;
import com.lanbetra.xikou.ui.adapter.CouponListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshBase;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshBase.OnRefreshListener;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CouponOrder extends BaseActivity implements OnClickListener {
	/**
	 * Page number of the last page merged into the list: reset to 1 by a fresh load, and set to
	 * the requested page only after a load-more response has been merged.
	 */
	private int curPage = 1;
	/**
	 * Sent with every request, and passed with curPage and the list size to
	 * setCurIfPullLoadEnabled after every response.
	 */
	private int pageSize = 30;
	/**
	 * This empty list is replaced in onCreate by Constant.mCouponList, so the adapter, the
	 * callbacks and the shared constant all refer to one list object.
	 */
	private ArrayList<Map<String, Object>> mCouponList = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView mPullListView;
	private ListView listView;
	private CouponListAdapter adapter;
	private Button bt_selectRecord;
	private LinearLayout linear_showFail;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Both error codes fall through to the same handling: the empty-data panel is shown
			// only when nothing is cached.
			case 1001:
			case 1002:
				closeProgress();
				setCurIfPullLoadEnabled(mPullListView, curPage, mCouponList.size(), pageSize);
				if (mCouponList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				}
				if (msg.obj != null) {
					ToastManager.getInstance(CouponOrder.this).showToast(msg.obj.toString());
				}
				break;
			case 1003:
				closeProgress();
				setCurIfPullLoadEnabled(mPullListView, curPage, mCouponList.size(), pageSize);
				if (msg.obj != null) {
					ToastManager.getInstance(CouponOrder.this).showToast(msg.obj.toString());
				}
				if (mCouponList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				}
				Intent intent = new Intent(CouponOrder.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case 1:
				closeProgress();
				Log.i("coupon/couponlistss", mCouponList.size() + "...");
				// A non-empty list shows the list view; an empty one shows the no-data image with
				// a retry hint.
				if (mCouponList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				adapter.notifyDataSetChanged();
				adapter.setList(mCouponList);
				Log.i("coupon/couponlist", curPage + "/" + curPage + "/" + mCouponList.size() + "/" + pageSize);
				setCurIfPullLoadEnabled(mPullListView, curPage, mCouponList.size(), pageSize);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_coupon);
		// This is an assignment, not a copy, so clearing or filling mCouponList also changes
		// Constant.mCouponList.
		mCouponList = Constant.mCouponList;
		// Both values are in milliseconds. Cached items older than dataSavaTime, counted from the
		// last fresh load, are dropped, so the empty-list path below fetches again.
		if (new Date().getTime() - Constant.mCouponList_T > Constant.dataSavaTime) {
			mCouponList.clear();
		}
		TextView tx_title = (TextView) findViewById(R.id.common_title_tx);
		tx_title.setText("优惠券列表");
		bt_selectRecord = (Button) findViewById(R.id.bt_selectRecord);
		bt_selectRecord.setOnClickListener(this);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		adapter = new CouponListAdapter(this);
		adapter.setList(mCouponList);

		// 上拉刷新
		mPullListView = (PullToRefreshListView) findViewById(R.id.pulllist);
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true); // 底部自动上拉加载
		listView = mPullListView.getRefreshableView();
		listView.setAdapter(adapter);
		mPullListView.setOnRefreshListener(new OnRefreshListener<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Clearing first empties the view at once; the fresh load with loadMore false then
				// refills the list from page 1.
				mCouponList.clear();
				adapter.notifyDataSetChanged();
				Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
				getCommentList(1, false);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				// The next page number is sent; the page counter advances only once that page
				// has arrived.
				getCommentList(curPage + 1, true);
			}
		});

		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
				// position is used directly as an index into mCouponList. It is also stored in the
				// static CouponDetailPage.position for the detail screen.
				Object couponId = mCouponList.get(position).get("coupon_id");
				Intent i = new Intent(CouponOrder.this, CouponDetailPage.class);
				i.putExtra("coupon_id", StringUtil.Object2String(couponId));
				CouponDetailPage.position = position;
				startActivity(i);
			}
		});
		// An empty list shows the spinner and fetches page 1; a cached list still within its
		// lifetime is rendered through message 1 with no request.
		if (NetworkUtil.isOnline(this)) {
			if (mCouponList.size() == 0) {
				showLoading();
				getCommentList(curPage, false);
			} else if (new Date().getTime() - Constant.mCouponList_T > Constant.dataSavaTime) {
				getCommentList(curPage, false);
			} else {
				mHandler.sendEmptyMessage(1);
			}
		} else {
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(this).showToast("网络连接异常！");
		}
		ImageView iv_reloadData = (ImageView) findViewById(R.id.iv_reloadData);
		// The retry icon always restarts with a fresh load of page 1.
		iv_reloadData.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				showLoading();
				getCommentList(1, false);
			}
		});
	}

	/**
	 * When loadMore is true the page's items are appended and curPage becomes page. When it is
	 * false the list is replaced, curPage resets to 1 and the cache timestamp is renewed.
	 */
	private synchronized void getCommentList(final int page, final boolean loadMore) {
		if (NetworkUtil.isOnline(this)) {
			try {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("page", page);
				params.put("pageSize", pageSize);
				params.put("loadmore", loadMore);
				params.put("location_c", MainActivity.initCity);
				// If the GPS coordinates cannot be read, empty strings are sent for lat and lng so
				// that the request still goes out.
				try {
					params.put("lat", DE.getUserGpsX());
					params.put("lng", DE.getUserGpsY());
				} catch (Exception e) {
					params.put("lat", "");
					params.put("lng", "");
				}
				Log.i("CouponOrder1", params.toString());
				DE.serverCall("coupon/couponlist", params, new ServerCallback() {
					public boolean serverCallback(final String url, Object object, final boolean result,
							final int errorCode, final String error, final Map<String, Object> request_args) {
						Log.i("coupon/couponlist", result + "/" + errorCode + "/" + error + "/" + object);
						// errorCode 0 is success, and the response must be a map whose "list"
						// entry is a List. A failed cast or a missing list throws inside the try
						// and becomes message 1001.
						if (errorCode == 0) {
							Map<String, Object> map;// 数据解析
							try {
								map = (Map<String, Object>) object;
								if (loadMore) {
									mCouponList.addAll((List) map.get("list"));
									curPage = page;
								} else {
									// Removing the list from itself empties it before the first
									// page is added.
									mCouponList.removeAll(mCouponList);
									curPage = 1;
									mCouponList.addAll((List) map.get("list"));
									// Only a fresh load renews the timestamp, so load-more pages
									// do not extend the cache lifetime.
									Constant.mCouponList_T = new Date().getTime();
								}
								mHandler.sendEmptyMessage(1);
							} catch (Exception e) {
								Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
								mHandler.sendMessage(msg);
								e.printStackTrace();
							}
						} else if (errorCode == 1001) {
							Message msg = Message.obtain(mHandler, 1003, error);
							mHandler.sendMessage(msg);
						} else {
							Message msg = Message.obtain(mHandler, 1002, error);
							mHandler.sendMessage(msg);
						}
						return false;
					}
				});
			} catch (Exception e) {
			}
		} else {
			// When offline, the no-network panel replaces the list only if there is nothing cached
			// to show.
			if (mCouponList.size() == 0) {
				cotrolFailWidgetMiss(false, false);
			}
			closeProgress();
			ToastManager.getInstance(this).showToast("网络连接失败！");
		}
	}

	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		// The progress indicator is closed whenever the screen is paused, so it does not outlive
		// the visible activity.
		closeProgress();
	}

	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
	}

	public void leftbuttonclick(View view) {
		finish();
	}

	/**
	 * A click on the no-data page view reloads page 1 as a fresh load.
	 */
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		public void onClickAvoidForce(View v) {
			if (v.getId() == R.id.morecomment_no_data_page) {
				Log.d("", "FLAG---prolist_no_data_page");
				getCommentList(1, false);
			}
		}
	};

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_selectRecord:
			// The points value comes from the first coupon entry's "jifen". With an empty list,
			// null is passed to StringUtil.Object2String.
			Object jifen = mCouponList.isEmpty() ? null : mCouponList.get(0).get("jifen");
			Intent jifenIntent = new Intent(this, JifengRecordActivity.class);
			jifenIntent.putExtra("jifen", StringUtil.Object2String(jifen));
			startActivity(jifenIntent);
			break;
		}
	}

	// 显示正在加载的动画和文字信息
	public void showLoading() {
		// The list, the retry icon and the hint text are hidden, leaving only the loading view.
		mPullListView.setVisibility(View.GONE);
		LinearLayout linear_loading = (LinearLayout) findViewById(R.id.linear_loading);
		linear_loading.setVisibility(View.VISIBLE);
		ImageView iv_reloadData = (ImageView) findViewById(R.id.iv_reloadData);
		iv_reloadData.setVisibility(View.GONE);
		TextView tv_showhintinfo = (TextView) findViewById(R.id.tv_showhintinfo);
		tv_showhintinfo.setVisibility(View.GONE);
	}

	// 控制加载时显示的动画、文字,网络加载成功显示列表数据，网络加载失败显示失败信息
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		// ifConnetNet false shows the no-network image and text. True with ifpostData shows the
		// list and hides the failure panel. True without data shows the no-data image and retry
		// text. The retry icon and hint text are set visible in every case.
		LinearLayout linear_loading = (LinearLayout) findViewById(R.id.linear_loading);
		linear_loading.setVisibility(View.GONE);
		ImageView iv_reloadData = (ImageView) findViewById(R.id.iv_reloadData);
		iv_reloadData.setVisibility(View.VISIBLE);
		TextView tv_showhintinfo = (TextView) findViewById(R.id.tv_showhintinfo);
		tv_showhintinfo.setVisibility(View.VISIBLE);
		if (ifConnetNet) {// 网络连接成功
			if (ifpostData) {
				mPullListView.setVisibility(View.VISIBLE);
				LinearLayout linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
				linear_showFail.setVisibility(View.GONE);
			} else {
				mPullListView.setVisibility(View.GONE);// 数据为空
				ImageView imager = (ImageView) findViewById(R.id.iv_reloadData);
				imager.setImageResource(R.drawable.png_nodata);
				tv_showhintinfo.setText("没有搜索到数据,点击重试！");
				LinearLayout linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
				linear_showFail.setVisibility(View.VISIBLE);
			}
		} else {
			mPullListView.setVisibility(View.GONE);
			tv_showhintinfo.setText("网络连接失败,请设置网络!");
			ImageView imager = (ImageView) findViewById(R.id.iv_reloadData);
			imager.setImageResource(R.drawable.png_noconnet);
			LinearLayout linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
			linear_showFail.setVisibility(View.VISIBLE);
		}
	}

}
