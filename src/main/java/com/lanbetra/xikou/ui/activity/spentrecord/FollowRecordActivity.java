/*
 * Shows a paged, pull-to-refresh list of followed records from the "user/focus" server call, and
 * opens a shop detail screen when a row is tapped. onCreate wires up the list, the empty page and
 * the header and footer refresh listeners, then asks for page 1. getCommentList sends the request,
 * and its callback refills mProList and adjusts curPage before posting a result code to mHandler.
 * mHandler is built on the thread that creates the activity and turns each code into progress, a
 * list refresh, a toast or a login redirect. mProList is shared by the adapter, the callback and
 * the row click handler.
 */
package com.lanbetra.xikou.ui.activity.spentrecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.FollowRecordAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @title #1：FollowRecordActivity.java
 * @package com.lanbetra.xikou.ui.activity.spentrecord
 * @description 我的关注
 */
public class FollowRecordActivity extends BaseActivity {
	/** 列表试图 */
	private ListView listView;
	/** 列表适配器 */
	private FollowRecordAdapter adapter;
	/**
	 * Each result message from the server callback ends this view's refresh animation with
	 * onRefreshComplete.
	 */
	private PullToRefreshView mPullToRefresLayout;
	private String companyId;
	/** 当前页面 */
	private int curPage = 1;
	/**
	 * Sent as "pagesize" with every request and never changed.
	 */
	private int pageSize = 20;
	/** 数据信息 */
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	/**
	 * Message codes: 0 shows progress, 1 means mProList was refilled, 1001 is a parse failure,
	 * 1002 a server error, and 1003 a server code 1001, which sends the user to login and closes
	 * this screen.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mProList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(FollowRecordActivity.this).showToast(String.valueOf(msg.obj));
				}
				break;
			case 1003:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(FollowRecordActivity.this).showToast(String.valueOf(msg.obj));
				}
				Intent intent = new Intent(FollowRecordActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			// The empty page shows only when a finished load (1, 1001 or 1002) leaves the list
			// empty. For example, a fresh load that returns no rows posts 1 with size 0 and shows
			// it, while code 0 at the start of each request hides it.
			if (((msg.what == 1) || (msg.what == 1001) || (msg.what == 1002)) && mProList.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		}
	};

	/** 空布局 */
	private View emptyLayout;

	// 框架的全局点击事件监听
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			// 无数据页
			if (v.getId() == R.id.morecomment_no_data_page) {
				Log.d("", "FLAG---prolist_no_data_page");
				// A tap on the empty page retries as a fresh load of page 1, which resets curPage
				// to 1 on success.
				getCommentList(companyId, 1, false);
			}
		}

	};

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_comment);
		TextView title = (TextView) findViewById(R.id.common_title_tx);
		title.setText("关注记录");

		// The company_id extra from the launching intent, passed on to every getCommentList call.
		companyId = getIntent().getStringExtra("company_id");

		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
		adapter = new FollowRecordAdapter(this);
		adapter.setList(mProList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View args1, int position, long id) {
				// The row position is used directly as an index into mProList, the same list the
				// adapter was given.
				Map<String, Object> map = mProList.get(position);
				Intent atIntent = new Intent(FollowRecordActivity.this, ShopDetailActivity.class);
				Object object = map.get("company_id");
				Log.d("", "-----="+object);
				// Forwards the row's "company_id" value as a string to ShopDetailActivity.
				atIntent.putExtra("company_id", StringUtil.Object2String(object));
				startActivity(atIntent);
			}
		});
		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		emptyLayout.setOnClickListener(clickListener);

		// 代理监听事件
		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			public void onHeaderRefresh(PullToRefreshView view) {
				// Clears the rows at once so the old list is not shown while page 1 is fetched.
				mProList.clear();
				adapter.notifyDataSetChanged();
				Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
				getCommentList(companyId, 1, false);
			}
		});
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			public void onFooterRefresh(PullToRefreshView view) {
				Log.d("", "FLAG---more--=setOnFooterRefreshListener");
				// The field advances before the request is sent. A successful fresh load sets it
				// back to 1, and a failed load-more steps it back one page.
				getCommentList(companyId, ++curPage, true);
			}
		});
		// The first load uses curPage, which is still 1 here.
		getCommentList(companyId, curPage, false);
	}

	/**
	 * 描述：拉取关注列表
	 * 
	 * @param is_more
	 *            是否加载更多
	 */
	private synchronized void getCommentList(String compnay_id, int curPage, final boolean is_more) {
		// Posted before the request so the progress indicator appears and the empty page hides.
		mHandler.sendEmptyMessage(0);
		// 指定请求参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", curPage);
		// limit
		params.put("pagesize", pageSize);
		// "loadmore" comes back in request_params and decides in the callback whether rows are
		// appended or replaced.
		params.put("loadmore", is_more);

		// 发起RPC请求
		DE.serverCall("user/focus", params, new ServerCallback() {
			@Override
			public boolean serverCallback(final String request_name, final Object data, final boolean is_success, final int code, final String desc, final Map<String, Object> request_params) {
				if (is_success) {
					try {
						Log.d("", "请求参数=" + request_params);
						Log.d("", "FLAG------returndata=" + data);
						boolean is_more = false;
						// A missing "loadmore" is treated as a fresh load.
						if (request_params.get("loadmore") == null) {
							is_more = false;
						} else
							is_more = (Boolean) request_params.get("loadmore");
						if (is_more) {
							// Here data is a map whose "list" entry holds the rows; a missing or
							// wrongly typed entry throws and ends in the catch.
							Map<String, Object> map = (Map<String, Object>) data;
							mProList.addAll((List<Map<String, Object>>) map.get("list"));
						} else {
							mProList.clear();
							// A fresh load resets the counter, so the next footer pull asks for
							// page 2.
							FollowRecordActivity.this.curPage = 1;
							Map<String, Object> map = (Map<String, Object>) data;
							mProList.addAll((List<Map<String, Object>>) map.get("list"));
						}
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						// In the catch, is_more is the method parameter, because the local read
						// from request_params exists only inside the try block.
						if (is_more) {
							FollowRecordActivity.this.curPage--;
						}
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				} else {
					if (is_more) {
						FollowRecordActivity.this.curPage--;
					}
					// Server code 1001 maps to message 1003, the login redirect; any other failure
					// only shows desc as a toast.
					if (code == 1001) {
						Message msg = Message.obtain(mHandler, 1003, desc);
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(mHandler, 1002, desc);
						mHandler.sendMessage(msg);
					}
				}
				return false;
			}
		});

	}

	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		// Closes any progress indicator still showing when the screen leaves the foreground.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
	}
}
