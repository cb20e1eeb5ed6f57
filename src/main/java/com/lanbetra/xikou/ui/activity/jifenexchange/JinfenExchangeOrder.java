/*
 * Lists items that can be exchanged for points, loaded page by page from "duihuan/exchangelist"
 * for MainActivity.initCity. mProList is the shared list Constant.mProList_jifenduihuan: if it
 * already holds items, they are shown without a request; otherwise page 1 is loaded. Pulling down
 * replaces the list, and pulling up appends the next page. The server callback mutates mProList
 * and curPage, then posts to mHandler. mHandler refreshes the adapter, switches between the list
 * and the fail/empty panel through cotrolFailWidgetMiss, and passes paging state to
 * setCurIfPullLoadEnabled. When the server reports code 1001, the user is sent to LoginActivity
 * and this activity finishes. Tapping an item opens ProductDetailPage; the record button opens
 * JifengRecordActivity.
 */
package com.lanbetra.xikou.ui.activity.jifenexchange;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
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
import com.lanbetra.xikou.ui.adapter.JinfengExchangeListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshBase;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我的积分兑换
 * 
 */
public class JinfenExchangeOrder extends BaseActivity implements View.OnClickListener {

	private LinearLayout linear_showFail;
	private int curPage = 1; // 当前第几页
	private int pageSize = 30; // 每次加载的数据
	private PullToRefreshListView mPullListView;
	private ListView listView;
	private JinfengExchangeListAdapter adapter;
	/**
	 * This initial list is replaced in onCreate by a reference to Constant.mProList_jifenduihuan,
	 * so every later clear or addAll changes that shared list.
	 */
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	private View emptyLayout;
	private Button bt_selectRecord;//查看交易记录

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_jifengexchange);
		// Because this is the same list object and not a copy, items loaded here are still there
		// on the next launch and are shown without a request.
		mProList = Constant.mProList_jifenduihuan;
		((TextView)findViewById(R.id.common_title_tx)).setText("个人积分兑换");
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		bt_selectRecord = (Button) findViewById(R.id.bt_selectRecord);
		bt_selectRecord.setOnClickListener(this);
		adapter = new JinfengExchangeListAdapter(this);
		mPullListView = (PullToRefreshListView) findViewById(R.id.pulllist);
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
		listView = mPullListView.getRefreshableView();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The click position is used directly as the index into mProList.
				Map<String, Object> map = mProList.get(position);
				Object goodsId =map.get("goods_id");
				Object jifen =map.get("jifen");
				Intent intent = new Intent(JinfenExchangeOrder.this, ProductDetailPage.class);
				intent.putExtra("goods_id", StringUtil.Object2String(goodsId));
				intent.putExtra("jifen", StringUtil.Object2String(jifen));
				startActivity(intent);
			}
		});
		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		emptyLayout.setOnClickListener(clickListener);

		// Set a listener to be invoked when the list should be refreshed.
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {

					@Override
					public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
						mProList.clear();
						adapter.notifyDataSetChanged();
						Log.i("scrolllog", "onPullDownToRefresh...........");
						getCommentList(1, false);
					}

					@Override
					public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
						// curPage is advanced only after a successful load and goes back to 1 after a
						// successful replacing load.
						getCommentList(curPage + 1, true);
					}
				});

		if (mProList.size() > 0) {
			// curPage is restored by rounding up. Example: 65 cached items with pageSize 30 gives
			// (65 + 29) / 30 = 3, so the next pull-up asks for page 4.
			curPage = (mProList.size() + pageSize - 1) / pageSize;
			cotrolFailWidgetMiss(true, true);
			adapter.notifyDataSetChanged();
			// With cached data, both refresh states are ended and more data is marked available,
			// just as after a completed load.
			mPullListView.onPullDownRefreshComplete();
			mPullListView.onPullUpRefreshComplete();
			mPullListView.setHasMoreData(true);
			mPullListView.setLastUpdatedLabel(DateUtil
					.formatDateTime(System.currentTimeMillis()));
			adapter.setList(mProList);
			adapter.notifyDataSetChanged();
		} else {
			if (NetworkUtil.isOnline(JinfenExchangeOrder.this)) {
				showLoading();
				// curPage is still 1 here, so this is a replacing load of the first page.
				getCommentList(curPage, false);
			} else {
				cotrolFailWidgetMiss(false, false);
				ToastManager.getInstance(JinfenExchangeOrder.this).showToast(
						"网络连接失败！");

			}
		}

		((ImageView) findViewById(R.id.iv_reloadData))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						getCommentList(1, false);
					}
				});
	}

	/**
	 * The network check is repeated here, so every caller, including the reload image and the
	 * empty layout, gets the offline panel and toast instead of a request. Parameter keys here are
	 * lowercase ("pagesize", "loadmore").
	 */
	private synchronized void getCommentList(int page, boolean loadMore) {
		if (NetworkUtil.isOnline(JinfenExchangeOrder.this)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", page);
			params.put("pagesize", pageSize);
			params.put("loadmore", loadMore);
			params.put("city", MainActivity.initCity);
			DE.serverCall("duihuan/exchangelist", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					if (success) {
						Log.i("JinfenExchangeOrder",data.toString());
						try {
							boolean loadmore = false;
							// A missing "loadmore" value is treated as a replacing load.
							if (request_params.get("loadmore") != null) {
								loadmore = (Boolean) request_params
										.get("loadmore");
							}
							if (loadmore) {
								// data is expected to be a map whose "list" entry holds the rows;
								// any other shape throws, and the catch reports handler message
								// 1001.
								Map<String, Object> map = (Map<String, Object>) data;
								mProList.addAll((List<Map<String, Object>>) map
										.get("list"));
								// curPage is read back from the request's "page", which was boxed
								// to an Integer. Example: curPage 3, pull-up requests page 4; on
								// success curPage becomes 4.
								curPage = (Integer) request_params.get("page");
							} else {
								mProList.clear();
								curPage = 1;
								Map<String, Object> map = (Map<String, Object>) data;
								mProList.addAll((List<Map<String, Object>>) map
										.get("list"));
							}
							mHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							Message msg = Message.obtain(mHandler, 1001,
									"数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						// Server code 1001 means the user is not logged in and is mapped to
						// handler message 1003. Handler message 1001 is a separate case, used for
						// a parse failure.
						if(code==1001){//没有登录

							Message msg = Message.obtain(mHandler, 1003, desc);
							mHandler.sendMessage(msg);
						}else{
							
							Message msg = Message.obtain(mHandler, 1002, desc);
							mHandler.sendMessage(msg);
						}
						
					}
					return false;
				}

			});
		} else {
			// 网络连接失败处理
			cotrolFailWidgetMiss(false, false);
			// This offline path runs directly on the calling thread; nothing is posted to
			// mHandler.
			closeProgress();
			ToastManager.getInstance(JinfenExchangeOrder.this).showToast(
					"网络连接失败！");
		}
	}

	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.morecomment_no_data_page:
				Log.d("", "FLAG---prolist_no_data_page");
				getCommentList(1, false);
				break;

			default:
				break;
			}

		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			// All three outcomes end with the same panel choice and setCurIfPullLoadEnabled call;
			// only 1003 then leaves for the login screen.
			switch (msg.what) {
			case 1:
				closeProgress();
				// A non-empty list shows the list view; an empty one shows the no-data panel,
				// whose image can be tapped to retry.
				if (mProList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				adapter.notifyDataSetChanged();
				adapter.setList(mProList);
				setCurIfPullLoadEnabled(mPullListView,curPage, mProList.size(), pageSize);
				break;
			case 1001:
			case 1002:
				closeProgress();
				adapter.notifyDataSetChanged();
				if (msg.obj != null) {
					ToastManager.getInstance(JinfenExchangeOrder.this).showToast(
							msg.obj.toString());
				}
				if (mProList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}

				setCurIfPullLoadEnabled( mPullListView, curPage, mProList.size(), pageSize);
				break;
			// Same handling as a failure, then LoginActivity is opened and finish() removes this
			// screen.
			case 1003:
				closeProgress();
				adapter.notifyDataSetChanged();
				if (msg.obj != null) {
					ToastManager.getInstance(JinfenExchangeOrder.this).showToast(
							msg.obj.toString());
				}
				if (mProList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				setCurIfPullLoadEnabled( mPullListView, curPage, mProList.size(), pageSize);
				Intent intent=new Intent(JinfenExchangeOrder.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			}
		};
	};

	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
	}

	@Override
	public void leftbuttonclick(View view) {
		
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_selectRecord://查看交易记录
			// jifen is read from the first loaded item, or left null when mProList is empty.
			Object jifen = mProList.isEmpty() ? null : mProList.get(0).get("jifen");
			Intent intent=new Intent(JinfenExchangeOrder.this, JifengRecordActivity.class);
			intent.putExtra("jifen", StringUtil.Object2String(jifen));
			startActivity(intent);
			break;

		default:
			break;
		}
	}

	// =======显示加载页面
	public void showLoading() {
		// Hides the list and shows only the loading layout, with the reload image and hint text
		// hidden until cotrolFailWidgetMiss runs.
		mPullListView.setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.linear_loading))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.iv_reloadData))
				.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_showhintinfo))
				.setVisibility(View.GONE);
	}

	// =====根据网络和数据情况切换列表与提示页面
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		((LinearLayout) findViewById(R.id.linear_loading))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.iv_reloadData))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tv_showhintinfo))
				.setVisibility(View.VISIBLE);

		// (true, true) shows the list and hides the fail panel; (true, false) shows the no-data
		// image and retry text; when ifConnetNet is false, the no-connection image and text are
		// shown whatever ifpostData is. The reload image and hint text are made visible in all
		// three cases.
		if (ifConnetNet) {
			if (ifpostData) {
				mPullListView.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.GONE);
			} else {
				mPullListView.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData))
						.setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo))
						.setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.VISIBLE);
			}
		} else {
			mPullListView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo))
					.setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData))
					.setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail))
					.setVisibility(View.VISIBLE);
		}
	}
}
