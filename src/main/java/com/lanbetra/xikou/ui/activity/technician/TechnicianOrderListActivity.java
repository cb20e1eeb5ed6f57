/*
 * Shows a paged list of technician orders with pull-to-refresh on the header and footer. A header
 * pull clears the shared list and asks for page 1. A footer pull increments curPage and asks for
 * that page with loadMore set. getTechnicianOrderList posts message 0 to mHandler. Its callback
 * then either replaces or appends to mTecOrderLists and posts 1, or posts 1001/1002, and it rolls
 * curPage back when a load-more fails. Only mHandler touches progress, the pull view, toasts and
 * the empty layout.
 */
package com.lanbetra.xikou.ui.activity.technician;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.TechnicianOrderListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.ui.views.PullToRefreshView.OnFooterRefreshListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView.OnHeaderRefreshListener;
import com.lanbetra.xikou.utils.ExceptionUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 技师工单列表
 * 
 */
public class TechnicianOrderListActivity extends BaseActivity {

	private PullToRefreshView mPullToRefreshView;
	private ListView listView;
	private View emptyLayout;
	private TechnicianOrderListAdapter adapter;
	/**
	 * One list instance shared by the adapter and the callback, so changing it and calling
	 * notifyDataSetChanged is enough to refresh the rows.
	 */
	private List<Map<String, Object>> mTecOrderLists = new ArrayList<Map<String, Object>>();
	/**
	 * One-based page last requested. The footer pre-increments it, a successful full reload resets
	 * it to 1, and a failed load-more decrements it.
	 */
	private int curPage = 1;
	private int pageSize = 5;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_technician_orderlist);

		emptyLayout = findViewById(R.id.layout_tecorder_no_data_page);
		// Tapping the empty layout retries page 1 through the listener below.
		emptyLayout.setOnClickListener(listener);
		findViewById(R.id.common_back_btn).setOnClickListener(listener);
		mPullToRefreshView = (PullToRefreshView) findViewById(R.id.technician_order_pulltorefreshview);
		listView = (ListView) findViewById(R.id.lv_technician_order_list);
		adapter = new TechnicianOrderListAdapter(this);
		adapter.setList(mTecOrderLists);
		listView.setAdapter(adapter);

		mPullToRefreshView.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				Log.i("", "下拉 刷新当前");
				// Cleared before the request so old rows vanish at once; the success path clears
				// again because loadMore is false.
				mTecOrderLists.clear();
				adapter.notifyDataSetChanged();
				getTechnicianOrderList(1, false);
			}
		});

		mPullToRefreshView.setOnFooterRefreshListener(new OnFooterRefreshListener() {

			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				Log.i("", "上滑");
				// Pre-increment: from curPage 1 the first footer pull asks for page 2, and if that
				// call fails the callback puts curPage back to 1.
				getTechnicianOrderList(++curPage, true);
			}
		});

		// When online but DE.isLogin() is false, nothing is requested and the empty layout keeps
		// its layout-defined visibility.
		if (NetworkUtil.isOnline(this)) {
			if (DE.isLogin()) {
				getTechnicianOrderList(curPage, false);
			}
		} else {
			mPullToRefreshView.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}

	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.common_back_btn:
				finish();
				break;
			case R.id.layout_tecorder_no_data_page:
				getTechnicianOrderList(1, false);
				break;
			default:
				break;
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:// 正在加载
				showProgress();
				break;
			case 1:// 加载成功

				closeProgress();
				mPullToRefreshView.onRefreshComplete();
				// Shown again here because onCreate hides the pull view when offline.
				mPullToRefreshView.setVisibility(View.VISIBLE);
				adapter.setList(mTecOrderLists);
				adapter.notifyDataSetChanged();
				break;

			case 1001:
			case 1002:
				closeProgress();
				mPullToRefreshView.onRefreshComplete();
				ToastManager.getInstance(TechnicianOrderListActivity.this).showToast(
						msg.obj == null ? "获取数据失败！" : msg.obj.toString());
				break;
			}
			// After any result, visibility follows list size; for example, a page-1 success with
			// zero rows shows the empty layout. While loading (code 0) it is hidden.
			if (msg.what == 1 || msg.what == 1001 || msg.what == 1002) {
				if (mTecOrderLists.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			} else {
				emptyLayout.setVisibility(View.GONE);
			}

		}
	};

	private synchronized void getTechnicianOrderList(int page, final boolean loadMore) {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("pageSize", pageSize);
		params.put("loadMore", loadMore);
		DE.serverCall("orderlist/technicanorder", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String method, Object data, boolean success, int code, String message,
					Map<String, Object> request_params) {
				if (success) {
					Log.i("", "--->request_params:" + request_params);
					Log.i("", "--->data:" + data);
					try {
						// loadMore is read back from request_params and defaults to false when the
						// key is absent.
						boolean loadMore = request_params.get("loadMore") == null ? false : (Boolean) request_params
								.get("loadMore");
						if (loadMore) {
							// Unchecked cast: data that is not a List throws ClassCastException,
							// which the catch below reports as 1001.
							mTecOrderLists.addAll((List<Map<String, Object>>) data);
						} else {
							mTecOrderLists.clear();
							// A full reload resets paging so the next footer pull asks for page 2.
							curPage = 1;
							mTecOrderLists.addAll((List<Map<String, Object>>) data);
						}
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						if (loadMore) {
							// Undoes the footer's pre-increment so the same page is asked for
							// again next time.
							curPage--;
						}
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						ExceptionUtils.handleException(e);
					}
				} else {
					if (loadMore) {
						curPage--;
					}
					Message msg = Message.obtain(mHandler, 1002, message);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Guarded because onResume runs after onCreate, yet the adapter field is still checked
		// before refreshing rows.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
}
