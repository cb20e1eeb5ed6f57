/*
 * Shows a paged list of group-buy orders fetched from the server endpoint "orderlist/tuanorder"
 * through DE.serverCall. Pulling down reloads page 1 and replaces the list, pulling up requests
 * the next page and appends it, and tapping the empty layout reloads page 1. The server callback
 * mutates the shared mOrderLists and curPage, then posts a message to mHandler. On the handler's
 * thread, the handler closes the progress dialog, ends the refresh animation, refreshes the
 * adapter and decides whether the empty layout shows. If the device is offline or DE reports no
 * login when the view is created, no request is made and the empty layout is shown instead.
 */
package com.lanbetra.xikou.ui.activity.groupbuy.orderlist;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.adapter.GroupOrderListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.CheckIsLogin;
import com.lanbetra.xikou.utils.ExceptionUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class YifukuanGroupOrderFragment extends Fragment {

	private ListView listView;
	private GroupOrderListAdapter adapter;
	private ProgressDialog mProgressDialog;
	private PullToRefreshView mPullToRefreshView;
	private LinearLayout emptyLayout;
	//订单数据列表
	private List<Map<String, Object>> mOrderLists = new ArrayList<Map<String, Object>>();
	private String userId = "";
	private String state = "";
	//当前第几页
	private int curPage = 1;
	//每次加载的数据个数
	private int pageSize = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_yifukuan_group_order, null);
		try {
			// userId is only taken from DE when checkIsLogin() returns false; otherwise it stays
			// the empty string, and here it is only logged.
			if (!CheckIsLogin.checkIsLogin()) {
				userId = DE.getUserId();
			}
			Log.i("", "--->userId:" + userId);
			emptyLayout = (LinearLayout) view.findViewById(R.id.layout_yifukuan_no_data_page);
			emptyLayout.setOnClickListener(listener);
			mPullToRefreshView = (PullToRefreshView) view.findViewById(R.id.group_order_pulltorefreshview);
			listView = (ListView) view.findViewById(R.id.lv_group_order_list);
			adapter = new GroupOrderListAdapter(getActivity());
			adapter.setList(mOrderLists);
			listView.setAdapter(adapter);
			mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
				
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
					// Clearing first empties the visible list while the request runs; the
					// replacing load clears the list again when its data arrives.
					mOrderLists.clear();
					adapter.notifyDataSetChanged();
					getGroupOrderList(1, false, 2);
				}
			});
			mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
				
				@Override
				public void onFooterRefresh(PullToRefreshView view) {
					// curPage moves to the next page only once it has loaded, and goes back to 1
					// after a successful replacing load.
					getGroupOrderList(curPage + 1, true, 2);
				}
			});
			
			// Page 1 is requested only when online and logged in; in every other case the list
			// view is hidden and the empty layout is shown, and tapping that layout retries.
			if(NetworkUtil.isOnline(getActivity())){
				if(DE.isLogin()){
					getGroupOrderList(1, false, 2);	
				}else{
					mPullToRefreshView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				}
			}else{
				mPullToRefreshView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			}
		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
		return view;
	}

	/**
	 * 获取购物列表数据
	 */
	private synchronized void getGroupOrderList(final int page, boolean loadMore, int state) {
		// The loadMore flag travels in the request params and is read back from request_params in
		// the callback, which decides from it whether to append or replace.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("pageSize", pageSize);
		params.put("loadMore", loadMore);
		params.put("state", 3);
		DE.serverCall("orderlist/tuanorder", params, new ServerCallback() {

			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				if (success) {
					Log.i("", "--->request_params:"+request_params);
					Log.i("", "--->data:"+data);
					try {
						boolean loadMore = false;
						// A missing "loadMore" value is treated as a replacing load. Example:
						// curPage 2, footer pull requests page 3 with loadMore true; on success
						// its rows are appended and curPage becomes 3.
						if (request_params.get("loadMore") != null) {
							loadMore = (Boolean) request_params.get("loadMore");
						}
						if (loadMore) {
							// data is cast to a list of maps; if it has another shape, the cast
							// throws and the catch below reports message 1001 instead.
							mOrderLists.addAll((List<Map<String, Object>>) data);
							curPage = page;
						} else {
							mOrderLists.clear();
							curPage = 1;
							mOrderLists.addAll((List<Map<String, Object>>) data);
						}
						// The UI is updated through mHandler, so the view and adapter are touched
						// on the thread that created the fragment rather than on the thread
						// running the callback.
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = Message.obtain(mHandler, 1001,"数据获取/解析失败...");
						mHandler.sendMessage(msg);
						ExceptionUtils.handleException(e);
					}
				} else {
					// desc from the server becomes the toast text; if it is null, the handler
					// falls back to its default failure text.
					Message msg = Message.obtain(mHandler, 1002, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}

		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				mPullToRefreshView.onRefreshComplete();
				adapter.setList(mOrderLists);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				mPullToRefreshView.onRefreshComplete();
				ToastManager.getInstance(getActivity()).showToast(msg.obj == null ? "获取数据失败！":msg.obj
						.toString(), Toast.LENGTH_SHORT);
				break;
			}
			// After any result, the empty layout follows the list size; the pull view is made
			// visible again only when there are orders, so an empty result leaves it as it was.
			if (msg.what == 1 || msg.what == 1001 || msg.what == 1002) {
				if (mOrderLists.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
					mPullToRefreshView.setVisibility(View.VISIBLE);
				}
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		};
	};

	/**
	 * The click listener reloads page 1 when the empty layout is tapped and ignores every other
	 * view id.
	 */
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.layout_yifukuan_no_data_page:
				getGroupOrderList(1, false, 2);
				break;

			default:
				break;
			}

		}
	};

	protected void showProgress() {
		try {
			// The dialog is created once and then reused; the isShowing check keeps a second call
			// from showing it again.
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("数据正在加载中...");
				mProgressDialog.setCancelable(true);
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			if (!mProgressDialog.isShowing()) {
				mProgressDialog.show();
			}
		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
	}

	protected void closeProgress() {
		try {
			// This does nothing when the dialog was never created or is already hidden.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
	}

}
