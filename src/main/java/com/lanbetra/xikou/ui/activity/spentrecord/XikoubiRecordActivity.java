/*
 * Shows the logged-in user's records from the "user/kblist" server call in a pull-to-refresh list,
 * 20 rows a page, filtered by a time range picked with four radio buttons. getCommentList sends
 * the page, page size, loadmore flag and search_type. Its callback fills mProList and posts a
 * result code to mHandler, which updates progress, the list and the failure widget, and opens
 * LoginActivity on code 1003. The footer listener bumps curPage before requesting, and the
 * callback steps it back on failure. A refresh response resets it to 1.
 */
package com.lanbetra.xikou.ui.activity.spentrecord;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.XikoubiRecordAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.ui.views.PullToRefreshView.OnFooterRefreshListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView.OnHeaderRefreshListener;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XikoubiRecordActivity extends BaseActivity {
	/** 下拉刷新布局控件 */
	private PullToRefreshView mPullToRefresLayout;
	/** 记录列表 */
	private ListView listView;
	/** 当前页数,从第一页开始 */
	private int curPage = 1;
	/** 分页时每页容量 */
	private int pageSize = 20;
	/** 记录集合 */
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();

	private XikoubiRecordAdapter adapter;
	private String companyId;
    /**
     * Time range sent as search_type. The four radio buttons set week, month, three_month or all;
     * it starts as week, the value btn1 sets.
     */
    private String search_type = "week";
    public  RadioButton btn1,btn2,btn3,btn4;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_comment);
		companyId = getIntent().getStringExtra("company_id");
		findViews();
		adapter = new XikoubiRecordAdapter(this);
		adapter.setList(mProList);
		listView.setAdapter(adapter);

		mPullToRefresLayout
				.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
						// Unlike a tab change in the list screen, nothing is cleared here: current
						// rows stay visible until the response replaces them.
						getCommentList(companyId, 1, false);

					}
				});

		mPullToRefresLayout
				.setOnFooterRefreshListener(new OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// Pre-increment: with curPage 1 this requests page 2, and curPage is
						// already 2. If the request fails, the callback sets curPage back to 1, so
						// the next load-more asks for page 2 again.
						getCommentList(companyId, ++curPage, true);
					}
				});

		// Online, the first page loads at once. Offline, only the failure widget state is set and
		// no request is made.
		if (NetworkUtil.isOnline(XikoubiRecordActivity.this)) {

			getCommentList(companyId, curPage, false);

		} else {
			cotrolFailWidgetMiss(mPullToRefresLayout, false, false);
		}
		findViewById(R.id.tv_showDisc).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(XikoubiRecordActivity.this,SpentRecordDiscActivity.class));
				
			}
		});
		radoi_init();
	}

	/**
	 * 无数据缺省界面点击监听
	 */
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.morecomment_no_data_page:
				Log.d("", "FLAG---prolist_no_data_page");
				// 重新获取第一页,此处没有刷新加载动画
				getCommentList(companyId, 1, false);
				break;
			}

		}
	};
	/**
	 * Relabels the four buttons with time ranges. Each click sets search_type and reloads page 1,
	 * whose refresh branch replaces the list and resets curPage.
	 */
	private void radoi_init(){
		btn1 = (RadioButton) findViewById(R.id.my_jilu1);
		btn2 = (RadioButton) findViewById(R.id.my_jilu2);
		btn3 = (RadioButton) findViewById(R.id.my_jilu3);
		btn4 = (RadioButton) findViewById(R.id.my_jilu4);
		// The layout is shared with the comments screen, whose labels are satisfaction levels.
		btn1.setText(R.string.xikoubi_range_week);
		btn2.setText(R.string.xikoubi_range_month);
		btn3.setText(R.string.xikoubi_range_three_month);
		btn4.setText(R.string.xikoubi_range_all);
		btn1.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_type = "week";
				getCommentList(companyId, 1, false);
			}
		});
		btn2.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_type = "month";
				getCommentList(companyId, 1, false);
			}
		});
		btn3.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_type = "three_month";
				getCommentList(companyId, 1, false);
			}
		});
		btn4.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				search_type = "all";
				getCommentList(companyId, 1, false);
			}
		});
	};

	/**
	 * 
	 * UI控件绑定
	 */
	private void findViews() {

		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
	}

	/**
	 * Case 0 shows progress, 1 shows the list, 1001 and 1002 share one error path, and 1003 sends
	 * the user to log in. Each non-progress case closes the dialog and ends the refresh animation.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1: // 获取成功
				closeProgress();
				// The same check runs after success and after each error: the last argument is
				// true when rows exist and false when the list is empty.
				if (mProList.size() != 0) {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
				} else {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, false);
				}
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mProList);
				adapter.notifyDataSetChanged();
				break;

			case 1001: // 获取数据异常
			case 1002: // 服务器业务逻辑失败
				closeProgress();
				if (mProList.size() != 0) {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
				} else {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, false);
				}
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(XikoubiRecordActivity.this)
							.showToast(msg.obj.toString());
				}
				break;

			case 1003: // 用户登录失去效应

				closeProgress();
				if (mProList.size() != 0) {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
				} else {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, false);
				}
				mPullToRefresLayout.onRefreshComplete();

				if (msg.obj != null) {
					ToastManager.getInstance(XikoubiRecordActivity.this)
							.showToast(msg.obj.toString());
				}

				// The login is no longer accepted: after the toast, the user goes to LoginActivity
				// and this screen closes.
				final Intent intent = new Intent(
						XikoubiRecordActivity.this,
						LoginActivity.class);
				startActivity(intent);
				XikoubiRecordActivity.this.finish();
				break;
			}
		}
	};

	/**
	 * 分页获取记录列表
	 * 
	 * @param CompanyId
	 * @param page
	 * @param loadmore
	 */
	private synchronized void getCommentList(String CompanyId, int page,
			final boolean loadmore) {
		// Posts 0 to show progress, then requests one page. loadmore is echoed back through
		// request_params and picks append or replace.
		mHandler.sendEmptyMessage(0); // 打开进度
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("pagesize", pageSize);
		params.put("loadmore", loadmore);
		params.put("search_type", search_type);
		params.put("user_id", DE.getUserId());
		DE.serverCall("user/kblist", params, new ServerCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {

				if (success) {
					try {
						Log.d("", "请求参数=" + request_params);
						Log.d("",
								"FLAG------returndata=" + data);
						boolean more = request_params.get("loadmore") == null ? false
								: (Boolean) request_params.get("loadmore");

						if (more) {// 加载更多
							// Here the response data is the row list itself, not a map holding a
							// list. Any other shape throws and is reported as 1001.
							mProList.addAll((List<Map<String, Object>>) data);
						} else { // 刷新
							mProList.clear();
							curPage = 1;
							mProList.addAll((List<Map<String, Object>>) data);
						}
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						// Undoes the footer listener's pre-increment, so a failed load-more asks
						// for the same page next time.
						if (loadmore) {
							curPage--;
						}
						Message msg = Message.obtain(mHandler, 1001,
								"数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				} else {
					if (loadmore) {
						curPage--;
					}
					// Server code 1001 becomes handler case 1003, an expired login. Every other
					// failure becomes 1002 with the server's description.
					if (code == 1001) {
						Message msg_ = Message.obtain(mHandler,
								1003, desc);
						mHandler.sendMessage(msg_);
					} else {
						Message msg_ = Message.obtain(mHandler,
								1002, desc);
						mHandler.sendMessage(msg_);
					}
				}
				return false;
			}

		});

	}
}
