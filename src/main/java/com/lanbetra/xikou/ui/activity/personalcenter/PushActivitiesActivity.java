/*
 * Shows a paged list of messages from the "user/getmsglist" server call, kept in the list shared
 * through Constant.mPushActivitiesList so that a recent list can be shown again without a request
 * while Constant.dataSavaTime has not passed. getCommentList posts message 0 to show progress and
 * sends the request. Its callback replaces the rows on a refresh or appends them on load-more,
 * then posts 1; failures post 1001 or 1002, and server code 1001 posts 1003, which opens
 * LoginActivity. mHandler then updates progress, pull-to-refresh state, the adapter and which of
 * the list, failure panel and empty view is visible. Tapping a row opens PushActivityDetail.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lanbetra.xikou.ui.activity.spentrecord.JifengRecordActivity;
import com.lanbetra.xikou.ui.adapter.Adapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能：推送相关
 * 
 */
public class PushActivitiesActivity extends BaseActivity implements
		View.OnClickListener {
	private ListView listView;

	private LinearLayout linear_showFail;
	/**
	 * Last page loaded successfully: set to 1 by a replacing load and to the requested page by a
	 * load-more that succeeds.
	 */
	private int curPage = 1;
	/**
	 * Sent as "pagesize" with every request.
	 */
	private int pageSize = 20;
	private String paramCity = "长沙";

    private PullToRefreshView mPullToRefresLayout;
    private ArrayList<Map<String, Object>> mCouponList = new ArrayList<Map<String, Object>>();
	private PushListAdapter adapter;

	 private Button bt_selectRecord;

	/**
	 * The server callback makes its UI changes through this handler, so they run on the thread
	 * that created the activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			// Codes: 0 shows progress, 1 is success, 1001 is unreadable data, 1002 is a server
			// failure and 1003 is a failure with server code 1001.
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// After success, rows show the list; no rows shows the "no data" panel instead.
				if(mCouponList.size()>0){
					cotrolFailWidgetMiss(true,true);
				}else{
					cotrolFailWidgetMiss(true,false);
				}
				mPullToRefresLayout.onRefreshComplete();
                adapter.setList(mCouponList);
                adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				// Rows already on screen are kept on failure; the failure panel appears only when
				// there are none.
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if(msg.obj!=null)ToastManager.getInstance(PushActivitiesActivity.this).showToast(msg.obj.toString());
				if (mCouponList.size() == 0) {
					cotrolFailWidgetMiss(true,false);
				}
				break;
				case 1003:
					// 关闭滚动条
					closeProgress();
					mPullToRefresLayout.onRefreshComplete();
					if(msg.obj!=null)ToastManager.getInstance(PushActivitiesActivity.this).showToast(msg.obj.toString());
					cotrolFailWidgetMiss(true,false);
					// Code 1003 sends the user to the login screen and closes this one.
					Intent intent = new Intent(PushActivitiesActivity.this,LoginActivity.class);
					startActivity(intent);
					PushActivitiesActivity.this.finish();
					break;
			default:
				break;
			}
			// The empty view appears only after outcomes 1, 1001 or 1002 with no rows; any other
			// code hides it, so it is hidden while message 0 shows progress.
			if (msg.what == 1 || msg.what == 1001 || msg.what == 1002) {
				if (mCouponList.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		};
	};
	private View emptyLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_aclist);
		// The list is the shared Constant.mPushActivitiesList, not a copy, so every clear, add or remove
		// below also changes the cached list that later instances of this screen start from.
		mCouponList = Constant.mPushActivitiesList;
		// Cached rows older than Constant.dataSavaTime, counted from the last replacing load, are
		// dropped before anything is shown.
		if(((new Date().getTime() - Constant.mPushActivitiesList_T) > Constant.dataSavaTime)){
			mCouponList.clear();
		}
		((TextView)findViewById(R.id.common_title_tx)).setText("活动列表");
		bt_selectRecord = (Button)findViewById(R.id.bt_selectRecord);
		bt_selectRecord.setOnClickListener(this);
		// 下拉刷新

		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
		linear_showFail=((LinearLayout)findViewById(R.id.linear_showFail));
		adapter = new PushListAdapter(this);
		// The adapter is given the same list object, so later changes to mCouponList reach it once
		// notifyDataSetChanged runs.
		adapter.setList(mCouponList);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position,
                                    long arg3) {
                try {
                    Intent intent = new Intent(PushActivitiesActivity.this, PushActivityDetail.class);
                    // A row without id, title or shareinfo throws here, and the catch means the
                    // tap opens nothing.
                    intent.putExtra("id", mCouponList.get(position).get("id").toString());
                    intent.putExtra("title", mCouponList.get(position).get("title").toString());
                    intent.putExtra("shareinfo", mCouponList.get(position).get("shareinfo").toString());
                    startActivity(intent);
                } catch (Exception e) {
                }
            }
        });
		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		// Tapping the empty view reloads page 1.
		emptyLayout.setOnClickListener(clickListener);
		mPullToRefresLayout
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {

						// Rows are cleared before the replacing request for page 1; if it fails
						// the list stays empty and the failure panel shows.
						mCouponList.clear();
						Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
						getCommentList(1, false);
					}
				});
		mPullToRefresLayout
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {

						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// The next page is requested; the page number advances only when it loads.
						getCommentList(curPage + 1, true);
					}
				});
		// Online with no cached rows, page 1 is requested; with fresh cached rows, message 1
		// redraws them without a request.
		if(NetworkUtil.isOnline(PushActivitiesActivity.this)){
			if (mCouponList.size() == 0) {
				getCommentList(curPage, false);
			}else if((new Date().getTime() - Constant.mPushActivitiesList_T) > Constant.dataSavaTime){
				getCommentList(curPage, false);
				
			}else{
				mHandler.sendEmptyMessage(1);;
			}
		}else{
			cotrolFailWidgetMiss(false,false);
			ToastManager.getInstance(PushActivitiesActivity.this).showToast("网络连接异常！");
		}
		
		 ((ImageView)findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// The reload icon in the failure panel requests page 1 as a replacing load.
					getCommentList(1,false);

				}
			});
	}

	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.morecomment_no_data_page:
				Log.d("", "FLAG---prolist_no_data_page");
				getCommentList(1, false);
				break;
			}
		}
	};

	// 获取推送消息列表
	private synchronized void getCommentList(final int curPage, final boolean bLoadMore) {
		if (NetworkUtil.isOnline(PushActivitiesActivity.this)) {
			try {

				mHandler.sendEmptyMessage(0);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("page", curPage);
				params.put("pagesize", pageSize);
				params.put("loadmore", bLoadMore);
				params.put("userid", (DE.getUserId()));
				// Current time in milliseconds, sent as a string.
				params.put("de_time", new StringBuilder().append(new Date().getTime()).toString());

				DE.serverCall("user/getmsglist", params, new ServerCallback() {
					
					@Override
					public boolean serverCallback(String name, Object data, boolean success,
								int code, String desc, Map<String, Object> request_params) {
					Log.i("user/getmsglist",data+"");
					if (success) {
						try {
							// Example: with curPage 2, the footer requests page 3; success appends
							// its rows and sets curPage to 3, while a failure leaves 2, so the
							// next pull asks for page 3 again.
							if (bLoadMore) {
								mCouponList.addAll((List) data);
								PushActivitiesActivity.this.curPage = curPage;
							} else {
								// A replacing load empties the shared list, resets the page to 1
								// and stamps the time that onCreate's expiry check reads;
								// load-more does not change the stamp.
								mCouponList.removeAll(mCouponList);
								PushActivitiesActivity.this.curPage = 1;
								mCouponList.addAll((List) data);
								Constant.mPushActivitiesList_T = new Date().getTime();
								
							}
							mHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						// Server code 1001 is treated as needing a new login.
						if(code == 1001){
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
			} catch (Exception e) {
			}
		} else {
			if (mCouponList.size() == 0) {
				cotrolFailWidgetMiss(false,false);
			}

			mPullToRefresLayout.onRefreshComplete();
			ToastManager.getInstance(PushActivitiesActivity.this).showToast("网络连接失败！");
		}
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
		// Closes any progress shown by message 0 when the screen leaves the foreground.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}

	@Override
	public void leftbuttonclick(View view) {
		finish();
	}
	// 监听事件
	@Override
	public  void onClick(View view){
		switch (view.getId())
		{
		case R.id.bt_selectRecord:
			// Passes the first row's "jifen" value, or null when there are no rows, through
			// StringUtil.Object2String to the record screen.
			Object str1 = mCouponList.isEmpty() ? null : mCouponList.get(0).get("jifen");
			Intent i = new Intent(PushActivitiesActivity.this, JifengRecordActivity.class);
			i.putExtra("jifen",StringUtil.Object2String(str1));
			startActivity(i);
			break;
		}
	}

    /**
     * Renders each row from the list given through setList, inflating a new view on every call
     * instead of reusing convertView.
     */
    class PushListAdapter extends Adapter<Map<String, Object>> {
		private ImageLoader mImageLoader;
		String imageThumbUrl ;
		public ImageLoader getImageLoader() {
			return mImageLoader;
		}

		public PushListAdapter(Context mContext) {
			super(mContext);
			mImageLoader = new ImageLoader(mContext);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Each row must be a HashMap for this cast to succeed.
			final HashMap<String, Object> map = (HashMap<String, Object>) mList.get(position);
			LayoutInflater inflater = LayoutInflater.from(mContext);
			convertView = inflater.inflate(R.layout.item_listview_push, null);
			ImageView iv_shoppng = (ImageView) convertView.findViewById(R.id.iv_shoppng);
			ImageView iv_ifread = (ImageView) convertView.findViewById(R.id.iv_ifread);
			TextView tv_CompanyName = (TextView) convertView.findViewById(R.id.tv_CompanyName);
			TextView tv_activityinfo = (TextView) convertView.findViewById(R.id.tv_activityinfo);
			TextView tv_usertime = (TextView) convertView.findViewById(R.id.tv_usertime);
			try {
				tv_CompanyName.setText(StringUtil.Object2String(map.get("store_name")));
				// If expire_time does not parse as a long, the time is left blank and the rest of
				// the row is still filled in.
				try {
					// expire_time is read as a number and shown through DateUtil.getDateToString.
					long expire_time=Long.parseLong(StringUtil.Object2String(map.get("expire_time")));
					tv_usertime.setText(DateUtil.getDateToString(expire_time));
				} catch (NumberFormatException e) {
					tv_usertime.setText("");
					Log.w("PushListAdapter", "invalid expire_time", e);
				}
				tv_activityinfo.setText(StringUtil.Object2String(map.get("summary")));
				imageThumbUrl = StringUtil.Object2String(map.get("logo"));
				// The logo URL is loaded into the row's image through the adapter's ImageLoader.
				mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);

				// is_read equal to "1" hides the unread marker; any other value shows it.
				if(StringUtil.Object2String(map.get("is_read")).equals("1")){
					iv_ifread.setVisibility(View.GONE);
				}else{
					iv_ifread.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
			}

			return convertView;
		}
	}
    /**
     * With ifConnetNet false the network-failure panel shows and ifpostData is ignored; with true,
     * ifpostData true shows the list and false shows the "no data" panel.
     */
    public void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){
		if(ifConnetNet){
			if(ifpostData){
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			}else{
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView)findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		}else{
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView)findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}
}
