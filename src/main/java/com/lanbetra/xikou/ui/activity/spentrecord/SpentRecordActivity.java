/*
 * Shows the logged-in user's consumption records in a pull-to-refresh list, fetched 20 rows a page
 * from the "user/xiaofei" server call and filtered by a status chosen with three tabs. Every fetch
 * goes through getCommentList. Its callback fills mSpentRecordList and posts a result code to
 * mHandler, which drives the progress dialog, the list, the empty page, re-login and the jump to
 * LoginActivity. Header refresh and tab changes load page 1, and footer refresh asks for curPage +
 * 1. Server code 9999 starts a LoginUtil login, after which the same kind of request is sent
 * again.
 */
package com.lanbetra.xikou.ui.activity.spentrecord;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.SpentRecordAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.ui.views.PullToRefreshView.OnFooterRefreshListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView.OnHeaderRefreshListener;
import com.lanbetra.xikou.utils.LoginUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.annotation.ViewInject;
import com.lanbetra.xikou.utils.annotation.ViewInjectUtils;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SpentRecordActivity extends BaseActivity {
	public static String order_id = "";
	public static String company_id = "";
	public static String store_name = "";
	
	/** 下拉刷新布局控件 */
	private PullToRefreshView mPullToRefresLayout;
	/** 消费记录列表 */
	private ListView listView;
	/** 当前页数,从第一页开始 */
	private int curPage = 1;
	/** 分页时每页容量 */
	private int pageSize = 20;
	/** Whether the request that led to the re-login was a load-more. */
	private boolean reloginLoadMore = false;
	/** 消费记录集合 */
	private List<Map<String, Object>> mSpentRecordList = new ArrayList<Map<String, Object>>();
	/** 无数据缺省界面 */
	private LinearLayout emptyLayout;
	private SpentRecordAdapter adapter;
	private String companyId;
	Context con;
	@ViewInject(values = R.id.tv_01)
	private TextView tv_01;
	@ViewInject(values = R.id.tv_02)
	private TextView tv_02;
	@ViewInject(values = R.id.tv_03)
	private TextView tv_03;
	/**
	 * Status sent with every request: tab 1 sets it to 1, tab 2 to 0 and tab 3 to 2. It starts at
	 * 1, the tab onCreate selects, so that first changeSelectBg(1) call sends no request.
	 */
	private int cost_class = 1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_spent_record);
		ViewInjectUtils.inject(this);
		con = this;
		((TextView)findViewById(R.id.common_title_tx)).setText("消费记录");
		companyId = getIntent().getStringExtra("company_id");
		findViews();
		adapter = new SpentRecordAdapter(this);
		adapter.setList(mSpentRecordList);
		listView.setAdapter(adapter);
		findViewById(R.id.tv_showDisc).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				startActivity(new Intent(SpentRecordActivity.this,SpentRecordDiscActivity.class));
			}
		});
		emptyLayout = (LinearLayout) findViewById(R.id.spentrecord_no_data_page);
		emptyLayout.setOnClickListener(clickListener);
		mPullToRefresLayout
				.setOnHeaderRefreshListener(new OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Clearing first empties the visible list while page 1 loads. The
						// callback's refresh branch clears it again and resets curPage to 1.
						mSpentRecordList.clear();
						adapter.notifyDataSetChanged();
						Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
						getCommentList(companyId, 1, false);

					}
				});

		mPullToRefresLayout
				.setOnFooterRefreshListener(new OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// The page counter advances when a load-more response succeeds. Any
						// refresh response sets it back to 1.
						getCommentList(companyId, curPage + 1, true);
					}
				});
		// Only shows the first tab's indicator: cost_class already equals 1, so changeSelectBg
		// returns before fetching, and the first load is the call below.
		changeSelectBg(1);
		// The first page is fetched only when the device is online and the user is logged in.
		// Offline, the list is hidden and the empty page shown. Online but logged out, neither
		// happens.
		if (NetworkUtil.isOnline(SpentRecordActivity.this)) {
			if(DE.isLogin()){
				getCommentList(companyId, curPage, false);
			}
		} else {
			mPullToRefresLayout.setVisibility(View.GONE);
			emptyLayout.setVisibility(View.VISIBLE);
		}
	}
	/**
	 * Maps each tab layout's id to a position for changeSelectBg; any other id does nothing.
	 */
	public void OnclickchangeSelectBg(View view){
		switch(view.getId()){
		case R.id.linear_has_purchase:
			changeSelectBg(1);
			break;
		case R.id.linear_non_purchase:
			changeSelectBg(2);
			break;
		case R.id.linear_close_purchase:
			changeSelectBg(3);
			break;
		}
	}
	/**
	 * Shows only the chosen tab's indicator, maps the position to cost_class and reloads page 1
	 * with it. Choosing the tab already in effect returns early with no request. Example: tapping
	 * tab 2 while cost_class is 1 sets it to 0 and fetches page 1 with status 0. A position
	 * outside 1 to 3 hides every indicator and still refetches page 1.
	 */
	private void changeSelectBg(int postion){
 		tv_01.setVisibility(View.INVISIBLE);
 		tv_02.setVisibility(View.INVISIBLE);
 		tv_03.setVisibility(View.INVISIBLE);
 	 	if(postion == 1){
 			tv_01.setVisibility(View.VISIBLE);
			if(cost_class == 1){
				return;
			}else{
				cost_class = 1;
			}
 		} else if(postion == 2){
 			tv_02.setVisibility(View.VISIBLE);
			if(cost_class == 0){
				return;
			}else{
				cost_class = 0;
			}
 		} else if(postion == 3){
 			tv_03.setVisibility(View.VISIBLE);
			if(cost_class == 2){
				return;
			}else{
				cost_class = 2;
			}
 		}
	 		getCommentList(companyId, 1, false);
	}
	/**
	 * 无数据缺省界面点击监听
	 */
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.morecomment_no_data_page:
				Log.d("", "FLAG---prolist_no_data_page");
				break;
			}

		}
	};
	/**
	 * 
	 * UI控件绑定
	 */
	private void findViews() {

		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.spentrecord_refresh_layout);
		listView = (ListView) findViewById(R.id.spentrecord_listview);
	}
	/**
	 * Case 0 shows progress, 1 shows the filled list, 2 to 4 handle re-login, and 1001 to 1003
	 * report errors. The callback changes the list itself and posts only these codes.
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
				mPullToRefresLayout.onRefreshComplete();
				// Re-binds the same list object the callback already filled, then redraws the
				// rows.
				adapter.setList(mSpentRecordList);
				adapter.notifyDataSetChanged();
				break;

			case 2:
				// arg1 comes from the callback: 1 when the rejected request was a load-more, 0 for
				// a refresh. Case 3 reads the stored flag to repeat the request.
				reloginLoadMore = msg.arg1 == 1;
				// 3 and 4 are the handler cases below, which re-send the request or report a
				// failed login.
				LoginUtil.login(con, mHandler, 3, 4);
				break;
			case 3:
				// Sent as the same kind of request that met code 9999.
				getCommentList(companyId, reloginLoadMore ? curPage + 1 : 1, reloginLoadMore);
				break;
			case 4:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				ToastManager.getInstance(con).showToast(
						"获取信息失败，请重新登陆");
				break;
			case 1001: // 获取数据异常
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(SpentRecordActivity.this)
							.showToast(msg.obj.toString(), 0);
				}
				break;

			case 1002: // 服务器业务逻辑失败
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(SpentRecordActivity.this)
							.showToast(msg.obj.toString(), 0);
				}
				break;
			case 1003: // 用户登录失去效应
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();

				if (msg.obj != null) {
					ToastManager.getInstance(SpentRecordActivity.this).showToast(msg.obj.toString(),0);
				}

				// The login is no longer accepted: a toast shows the server's text, the user goes
				// to LoginActivity and this screen closes.
				final Intent intent = new Intent(SpentRecordActivity.this,
						LoginActivity.class);
				startActivity(intent);
				SpentRecordActivity.this.finish();
				break;
			}

			// 获取结束(成功或失败)且集合为空时显示缺省页面,否则隐藏缺省页面
			if (msg.what == 1 || msg.what == 1001 || msg.what == 1002) {
				if (mSpentRecordList.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		}
	};
	
	/**
	 * 分页获取消费记录
	 * 
	 * @param CompanyId
	 * @param page
	 * @param loadmore
	 */
	private synchronized void getCommentList(String CompanyId, int page,
			final boolean loadmore) {
		mHandler.sendEmptyMessage(0); // 打开进度
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("pagesize", pageSize);
		params.put("loadmore", loadmore);
		params.put("status", cost_class);
		params.put("user_id", DE.getUserId());
		DE.serverCall("user/xiaofei", params, new ServerCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				// 9999 is checked before success, so it leads to re-login whatever the success
				// flag says.
				if(code == 9999){
					mHandler.sendMessage(Message.obtain(mHandler, 2, loadmore ? 1 : 0, 0));
				}else if (success) {
					try {
						Log.d("", "请求参数=" + request_params);
						Log.i("Content", "data="+data);
						// A missing loadmore entry counts as a refresh.
						boolean more = request_params.get("loadmore") == null ? false
								: (Boolean) request_params.get("loadmore");

						// curPage advances only here. Example: with curPage 2, a load-more asks
						// for page 3, and curPage becomes 3 on success. If that request fails,
						// curPage stays 2, so the next load-more asks for page 3 again.
						if (more) {// 加载更多
							Map<String, Object> datas = (Map<String, Object>) data;
							mSpentRecordList.addAll((List<Map<String, Object>>) datas
									.get("list"));
							curPage++;
						} else { // 刷新
							mSpentRecordList.clear();
							curPage = 1;
							Map<String, Object> datas = (Map<String, Object>) data;
							mSpentRecordList.addAll((List<Map<String, Object>>) datas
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
					// Server code 1001 becomes handler case 1003, an expired login. Any other
					// failure becomes 1002 and carries the server's description.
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
