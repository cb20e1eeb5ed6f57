/*
 * Shows a paged, pull-to-refresh list of points records from the "user/jifenlist" server call,
 * using the same flow as the follow list. onCreate wires up the list, the empty page and the
 * refresh listeners, then loads page 1. getCommentList sends the request, and its callback updates
 * mProList and curPage before posting a code to mHandler for the UI. Unlike the follow list, rows
 * here are not clickable and the server data is the row list itself.
 */
package com.lanbetra.xikou.ui.activity.spentrecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.JifengRecordAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * @title #1：JifengRecordActivity.java
 * @package com.lanbetra.xikou.ui.activity.spentrecord
 * @description 积分记录
 */
public class JifengRecordActivity extends BaseActivity {
	/** 列表试图 */
	private ListView listView;
	/** 列表适配器 */
	private JifengRecordAdapter adapter;
	private PullToRefreshView mPullToRefresLayout;
	private String companyId;
	/** 当前页面 */
	private int curPage = 1;
	private int pageSize = 20;
	/** 数据信息 */
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	/**
	 * Codes: 0 shows progress, 1 means the list was refilled, 1001 is a parse failure, 1002 a
	 * server error, and 1003 a server code 1001, which opens login and finishes this screen.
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
					ToastManager.getInstance(JifengRecordActivity.this).showToast(String.valueOf(msg.obj));
				}
				break;
			case 1003:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(JifengRecordActivity.this).showToast(String.valueOf(msg.obj));
				}
				Intent intent = new Intent(JifengRecordActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			// The empty page appears only when a finished load leaves mProList empty; code 0 hides
			// it at the start of each request, and 1003 hides it before the screen closes.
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
				// The retry from the empty page is a fresh load of page 1.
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
		title.setText("积分记录");

		// Read from the launching intent and passed to getCommentList.
		companyId = getIntent().getStringExtra("company_id");

		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
		adapter = new JifengRecordAdapter(this);
		adapter.setList(mProList);
		listView.setAdapter(adapter);
		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		emptyLayout.setOnClickListener(clickListener);

		// 代理监听事件
		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			public void onHeaderRefresh(PullToRefreshView view) {
				// Clears the rows at once so stale records are not shown while page 1 loads.
				mProList.clear();
				adapter.notifyDataSetChanged();
				Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
				getCommentList(companyId, 1, false);
			}
		});
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			public void onFooterRefresh(PullToRefreshView view) {
				Log.d("", "FLAG---more--=setOnFooterRefreshListener");
				// Increments curPage before sending. With curPage at 1, a footer pull asks for
				// page 2; success keeps it at 2, and a failure in the callback steps it back to 1.
				getCommentList(companyId, ++curPage, true);
			}
		});
		getCommentList(companyId, curPage, false);
	}

	/**
	 * 描述：拉取积分记录列表
	 * 
	 * @param is_more
	 *            是否加载更多
	 */
	private synchronized void getCommentList(String compnay_id, int curPage, final boolean is_more) {
		// Shows progress and hides the empty page before the request goes out.
		mHandler.sendEmptyMessage(0);
		// 指定请求参数
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", curPage);
		// limit
		params.put("pagesize", pageSize);
		// Echoed back in request_params, where it chooses between appending and replacing rows.
		params.put("loadmore", is_more);

		// 发起RPC请求
		DE.serverCall("user/jifenlist", params, new ServerCallback() {
			@Override
			public boolean serverCallback(final String request_name, final Object data, final boolean is_success, final int code, final String desc, final Map<String, Object> request_params) {
				if (is_success) {
					try {
						Log.d("", "请求参数=" + request_params);
						Log.d("", "FLAG------returndata=" + data);
						boolean is_more = false;
						// A missing "loadmore" counts as a fresh load.
						if (request_params.get("loadmore") == null) {
							is_more = false;
						} else
							is_more = (Boolean) request_params.get("loadmore");
						if (is_more) {
							// data is cast straight to a list of row maps; any other shape, or
							// null, throws and ends in the catch.
							mProList.addAll((List<Map<String, Object>>) data);
						} else {
							mProList.clear();
							// A successful fresh load resets the page counter to 1.
							JifengRecordActivity.this.curPage = 1;
							mProList.addAll((List<Map<String, Object>>) data);
						}
						mHandler.sendEmptyMessage(1);

					} catch (Exception e) {
						// This is_more is the method parameter; the one read from request_params
						// exists only inside the try block.
						if (is_more) {
							JifengRecordActivity.this.curPage--;
						}
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				} else {
					if (is_more) {
						JifengRecordActivity.this.curPage--;
					}
					// Server code 1001 becomes message 1003 and sends the user to login; other
					// failures only show desc.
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

}
