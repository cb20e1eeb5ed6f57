/*
 * Shows a paged list of group-buy orders that the orderlist/tuanorder endpoint returns for state
 * 2, five per page, in a pull-to-refresh ListView. onCreateView wires the views and listeners, and
 * it triggers the first load only when online and logged in. getGroupOrderList sends page,
 * pageSize, token, memberid and loadMore, and its callback appends to or replaces mOrderLists and
 * moves curPage. Results reach the screen only through mHandler messages 1, 1001 and 1002. Those
 * messages end the refresh, choose the list, no-data or no-network panel, and refresh the adapter.
 * Tapping a row opens GroupBuyDetailActivity for that row's group_id.
 */
package com.lanbetra.xikou.ui.activity.groupbuy.orderlist;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.groupbuy.GroupBuyDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.GroupOrderListAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.CheckIsLogin;
import com.lanbetra.xikou.utils.ExceptionUtils;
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
 * 失效订单
 */
public class WuxiaoGroupOrderFragment extends Fragment {

	private ListView listView;
	/**
	 * Backing list shared by the adapter, the click handler and the server callback; whether it is
	 * empty decides which panel mHandler shows.
	 */
	private List<Map<String, Object>> mOrderLists = new ArrayList<Map<String, Object>>();
	private PullToRefreshView mPullToRefreshView;
	private ProgressDialog mProgressDialog;
	private LinearLayout linear_showFail;
	private View view;
	private GroupOrderListAdapter adapter;
	private String userId = "";
	private String state = "";
	/**
	 * Last page loaded successfully; only the success path of the callback moves it. Example: with
	 * curPage 2, pull-up requests page 3, and on failure curPage stays 2, so the next pull-up
	 * retries page 3.
	 */
	private int curPage = 1;
	/**
	 * Rows per page, sent as pageSize on every request.
	 */
	private int pageSize = 5;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.activity_wuxiao_group_order, null);
		
		// If anything fails while wiring the views, the exception is handled here and the partly
		// wired view is still returned.
		try {
			((LinearLayout) view.findViewById(R.id.linear_showFail))
					.setVisibility(View.GONE);

			if (!CheckIsLogin.checkIsLogin()) {
				userId = DE.getUserId();
			}
			Log.i("", "--->userId:" + userId);
			// pullToRefresh等相关操作
			mPullToRefreshView = (PullToRefreshView) view
					.findViewById(R.id.group_order_pulltorefreshview);

			linear_showFail = (LinearLayout) view
					.findViewById(R.id.linear_showFail);
			listView = (ListView) view.findViewById(R.id.lv_group_order_list);

			adapter = new GroupOrderListAdapter(getActivity());
			adapter.setList(mOrderLists);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					try {
						// The position indexes mOrderLists, the same list given to the adapter, so
						// the row and its map match.
						Map<String, Object> map = mOrderLists.get(position);
						Intent intent = new Intent(getActivity(),
								GroupBuyDetailActivity.class);
						intent.putExtra("group_id", StringUtil
								.Object2String(map.get("group_id")));
						startActivity(intent);
					} catch (Exception e) {
					}

				}
			});
			// 下拉刷新
			mPullToRefreshView
					.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
						@Override
						public void onHeaderRefresh(PullToRefreshView view) {
							// Empties the visible list before page 1 is requested again; a
							// successful reply replaces the contents because loadMore is false.
							mOrderLists.clear();
							adapter.notifyDataSetChanged();
							getGroupOrderList(1, false, 4);
						}
					});
			// 上拉刷新
			mPullToRefreshView
					.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
						@Override
						public void onFooterRefresh(PullToRefreshView view) {
							// Requests the page after curPage with loadMore true, so the reply is
							// appended.
							getGroupOrderList(curPage + 1, true, 4);
						}
					});

			// Offline, the no-network panel and a toast show at once; a logged-out user is sent to
			// LoginActivity and nothing loads.
			if (NetworkUtil.isOnline(getActivity())) {
				if (DE.isLogin()) {
					getGroupOrderList(1, false, 4);
				} else {
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
			} else {
				cotrolFailWidgetMiss(false, false);
				ToastManager.getInstance(getActivity()).showToast(
						"请检查你的网络连接");
			}

			// 点击刷新图片刷新网络
			ImageView iv_reloadData = (ImageView) view
					.findViewById(R.id.iv_reloadData);
			iv_reloadData.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// Retry does the same reset as pull-down: clear, redraw, then request page 1
					// without loadMore.
					mOrderLists.clear();
					adapter.notifyDataSetChanged();
					getGroupOrderList(1, false, 4);
				}
			});
		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
		return view;
	}

	/**
	 * 获取拼团订单列表
	 */
	private synchronized void getGroupOrderList(final int page, boolean loadMore,
			int state) {
		Map<String, Object> params = new HashMap<String, Object>();

		params.put("page", page);
		params.put("pageSize", pageSize);
		params.put("token", DE.getUserPassword());
		params.put("memberid", DE.getUserId());
		params.put("loadMore", loadMore);
		params.put("state", 2);

		DE.serverCall("orderlist/tuanorder", params, new ServerCallback() {

			@Override
			public boolean serverCallback(String method, Object data,
					boolean success, int statusCode, String statusInfo,
					Map<String, Object> request_params) {
				if (success) {
					// token是用户密码,不写入日志
					Map<String, Object> loggedParams = new HashMap<String, Object>();
					if (request_params != null) {
						// The token is removed from a copy, so request_params keeps it.
						loggedParams.putAll(request_params);
						loggedParams.remove("token");
					}
					Log.i("", "--->request_params:" + loggedParams);
					Log.i("", "--->data:" + data);
					try {
						// The append flag comes back from the echoed request parameters, and a
						// missing value means replace. A null request_params throws here and is
						// reported through message 1001.
						boolean loadMore = request_params.get("loadMore") == null ? false
								: (Boolean) request_params.get("loadMore");
						if (loadMore) {
							// A reply that is not a List throws ClassCastException, which becomes
							// a 1001 parse-failure toast.
							mOrderLists.addAll((List<Map<String, Object>>) data);
							curPage = page;
						} else {
							mOrderLists.clear();
							curPage = 1;
							mOrderLists.addAll((List<Map<String, Object>>) data);
						}
						// Views are updated only by mHandler; this callback just posts message 1.
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						ExceptionUtils.handleException(e);
					}
				} else {
					// statusInfo from the server is the toast text shown for 1002.
					Message msg = Message.obtain(mHandler, 1002, statusInfo);
					mHandler.sendMessage(msg);
				}

				return false;
			}
		});

	}

	/**
	 * Creates the spinner dialog on first use and reuses it. Back cancels it, touches outside do
	 * not, and it is not shown twice.
	 */
	protected void showProgress() {
		try {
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
			// Dismisses only an existing, showing dialog, so calling it without a visible dialog
			// has no effect.
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
	}

	/**
	 * 控制是否加载失败的view
	 * 
	 * @param ifConnetNet
	 *            是否连接上网络
	 * @param ifpostData
	 *            是否获取到数据
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {

		// (true, true) shows the list and hides the fail panel. (true, false) hides the list and
		// shows the no-data image and retry hint. With ifConnetNet false, ifpostData is ignored
		// and the no-network image and hint appear.
		if (ifConnetNet) {

			if (ifpostData) {
				mPullToRefreshView.setVisibility(View.VISIBLE);
				((LinearLayout) view.findViewById(R.id.linear_showFail))
						.setVisibility(View.GONE);
			} else {
				mPullToRefreshView.setVisibility(View.GONE);
				((ImageView) view.findViewById(R.id.iv_reloadData))
						.setImageResource(R.drawable.png_nodata);
				((TextView) view.findViewById(R.id.tv_showhintinfo))
						.setText("没有搜索到数据,点击重试！");
				((LinearLayout) view.findViewById(R.id.linear_showFail))
						.setVisibility(View.VISIBLE);

			}
		} else {
			mPullToRefreshView.setVisibility(View.GONE);
			((TextView) view.findViewById(R.id.tv_showhintinfo))
					.setText("网络连接失败,请设置网络!");
			((ImageView) view.findViewById(R.id.iv_reloadData))
					.setImageResource(R.drawable.png_noconnet);

			((LinearLayout) view.findViewById(R.id.linear_showFail))
					.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 获取数据,显示progressDialog
			case 0:
				showProgress();
				break;
			// 获取数据成功
			case 1:
				closeProgress();
				// Ends the pull animation for pull-down, pull-up, retry and first load alike.
				mPullToRefreshView.onRefreshComplete();
				if (mOrderLists.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}

				adapter.setList(mOrderLists);
				adapter.notifyDataSetChanged();
				break;

			// 1001 falls through into 1002. Both close the dialog, toast msg.obj if it is set, and
			// keep loaded rows visible, showing the no-data panel when the list is empty. The
			// no-network panel is never picked here.
			case 1001:
				// 数据解析失败
			case 1002:
				// 获取数据失败
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(getActivity()).showToast(
							msg.obj.toString());
				}
				if (mOrderLists.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}

				mPullToRefreshView.onRefreshComplete();
				break;

			default:
				break;
			}

		};
	};

}
