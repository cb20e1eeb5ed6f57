/*
 * Shows a pull-to-refresh list of user comments for the store passed in the intent, 20 comments
 * per page. A header pull or a tap on the empty view reloads page 1; a footer pull asks for the
 * next page. Each server reply either appends to or replaces mCommList, and then a numbered
 * message on mHandler refreshes the adapter, ends the refresh animation and shows the empty view
 * when no comments are loaded.
 */
package com.lanbetra.xikou.ui.activity.groupbuy;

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
import com.lanbetra.xikou.ui.adapter.GroupCommentListAdapter;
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
 * @类描述 <更多的用户评论>
 */
public class GroupMoreCommentActivity extends BaseActivity {
	private PullToRefreshView mPullToRefresLayout;
	private ListView listView;
	
	private String store_id;
	private String group_id;
	/**
	 * Moved forward before a footer request and moved back when that request fails, so it always
	 * names the last page loaded.
	 */
	private int curPage = 1;
	private int pageSize = 20;

	/**
	 * Shared with the adapter; callbacks change it and the handler then tells the adapter to
	 * redraw.
	 */
	private List<Map<String, Object>> mCommList = new ArrayList<Map<String, Object>>();
	private View emptyLayout;
	private GroupCommentListAdapter adapter;

    /**
	 * @see BaseActivity#onCreate(Bundle savedInstanceState)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_more_comment);
		
		store_id = getIntent().getStringExtra("store_id");
		group_id = getIntent().getStringExtra("group_id");
		Log.i("","-->store_id:"+store_id+"-->group_id:"+group_id);

		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
        adapter = new GroupCommentListAdapter(this);
        adapter.setList(mCommList);
        listView.setAdapter(adapter);
        
        emptyLayout = (View) findViewById(R.id.group_morecomment_no_data_page);
        emptyLayout.setOnClickListener(clickListener);
		
		mPullToRefresLayout
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Requests use store_id as the id; group_id is read from the intent but
						// only logged.
						getGroupCommentList(store_id, 1, false);
					}
				});
		
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
			    curPage++;
				getGroupCommentList(store_id, curPage, true);
			}
		});

		getGroupCommentList(store_id, curPage, false);
	}
	/**
	 * 获取当前商家更多的用户评论
	 * 
	 * @param company
	 * @param page
	 * @param loadMore
	 */
	private synchronized void getGroupCommentList(String company,
			int page, final boolean loadMore) {
		// The lock covers only building and sending the request; the reply arrives later in the
		// callback, outside it.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", company);// 接口参数
		params.put("page", page);// 页码 默认第一页
		params.put("pagesize", pageSize);// 每页的数据数量
		params.put("loadmore", loadMore);// 是否是加载更多

		DE.serverCall("index/commentlist", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {

				if (!success) {
					// Only a load-more request moved curPage forward, so only that kind of request
					// is rolled back.
					if (loadMore) {
						curPage--;
					}
					Message msg = Message.obtain(mHandler,
							1002, desc);
					mHandler.sendMessage(msg);
				} else {
					try {
						Log.d("", "请求参数="+ request_params);
						Log.d("", "FLAG------returndata=" + data);
						// The append-or-replace choice is read from the echoed request parameters;
						// a missing "loadmore" counts as a fresh load.
						boolean more = (request_params.get("loadmore") == null) ? false : (Boolean) request_params.get("loadmore");
						if (more) {
							mCommList.addAll((List<Map<String, Object>>) data);

						} else {
							// A fresh load replaces the whole list and resets paging, so the next
							// footer pull asks for page 2.
							mCommList.clear();
							curPage = 1;
							mCommList.addAll((List<Map<String, Object>>) data);
						}
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						if (loadMore) {
							curPage--;
						}
						Message msg = Message.obtain(mHandler,
								1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				}
				return false;
			}
		});
	}
	
	/**
	 * Message 1 refreshes the list; 1001 (parse failure) and 1002 (request failure) show msg.obj
	 * as a toast. Every message except 0 also updates the empty view.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mCommList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				ToastManager.getInstance(GroupMoreCommentActivity.this).showToast(msg.obj + "");
			}
			// The empty view is shown only after a reply leaves the list empty; message 0 hides
			// it.
			if (msg.what != 0 && mCommList.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
				
			} else
				emptyLayout.setVisibility(View.GONE);
		}
	};
	
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.group_morecomment_no_data_page:
				// Tapping the empty view reloads page 1 as a fresh load.
				getGroupCommentList(store_id, 1, false);
				break;
			}
		}
	};
}
