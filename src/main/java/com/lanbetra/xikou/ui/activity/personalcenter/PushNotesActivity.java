/*
 * Shows the current user's server message list, with pull-down reload, pull-up load-more, and
 * panels for no network or no data. onCreate reuses the shared list in Constant.mPushNotesList
 * while it is younger than Constant.dataSavaTime, and otherwise fetches page 1. getCommentList
 * calls "user/getmsglist" and changes mCouponList in the callback. Every outcome is posted to
 * mHandler as a message code, and the handler updates progress, the adapter, the failure panel
 * through cotrolFailWidgetMiss, and the empty layout. mCouponList is the same object as the shared
 * constant, so loaded data outlives this activity.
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

public class PushNotesActivity extends BaseActivity implements View.OnClickListener {
	private PullToRefreshView mPullToRefresLayout;
	private ListView listView;
	private View emptyLayout;
	/**
	 * Last page loaded. A successful load-more sets it to the requested page, and a full reload
	 * resets it to 1.
	 */
	private int curPage = 1;
	private int pageSize = 20;
	private String paramCity = "长沙";
	private ArrayList<Map<String, Object>> mCouponList = new ArrayList<Map<String, Object>>();
	private PushListAdapter adapter;
	private LinearLayout linear_showFail;
	private Button bt_selectRecord;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_push);
		// Aliases the shared list, so clearing or filling mCouponList also changes
		// Constant.mPushNotesList, which a later instance of this screen reads.
		mCouponList = Constant.mPushNotesList;
		// The cache timestamp is in milliseconds and is set only after a successful full reload.
		// Anything older than dataSavaTime is dropped here.
		if ((new Date().getTime() - Constant.mPushNotesList_T) > Constant.dataSavaTime) {
			mCouponList.clear();
		}
		((TextView) findViewById(R.id.common_title_tx)).setText("消息列表");
		bt_selectRecord = (Button) findViewById(R.id.bt_selectRecord);
		bt_selectRecord.setOnClickListener(this);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		adapter = new PushListAdapter(PushNotesActivity.this);
		adapter.setList(mCouponList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
			}
		});
		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		emptyLayout.setOnClickListener(clickListener);
		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				// The list is emptied before the request. If the request then fails, the handler
				// sees size 0 and shows the no-data panel instead of old rows.
				mCouponList.clear();
				Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
				getCommentList(1, false);
			}
		});
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				Log.d("", "FLAG---more--=setOnFooterRefreshListener");
				// curPage moves forward once the next page has arrived. A later full reload sets it
				// back to 1.
				getCommentList(curPage + 1, true);
			}
		});
		// When offline, the network-failure panel is shown and nothing is requested. With a
		// non-empty list that is still fresh, message 1 renders the cache without a network call.
		if (NetworkUtil.isOnline(PushNotesActivity.this)) {
			if (mCouponList.size() == 0) {
				getCommentList(curPage, false);
			} else {
				if ((new Date().getTime() - Constant.mPushNotesList_T) > Constant.dataSavaTime) {
					getCommentList(curPage, false);
				} else {
					mHandler.sendEmptyMessage(1);
				}
			}
		} else {
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(PushNotesActivity.this).showToast("网络连接异常！");
		}
		((ImageView) findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getCommentList(1, false);
			}
		});
	}

	/**
	 * Sends page, pagesize, loadmore and userid to the server. UI changes from the callback go
	 * only through mHandler message codes: 0 at start, 1 on success, 1001 on a parse error, 1002
	 * on a server error, and 1003 when the server returns code 1001.
	 */
	private synchronized void getCommentList(final int page, final boolean loadMore) {
		if (NetworkUtil.isOnline(PushNotesActivity.this)) {
			try {
				mHandler.sendEmptyMessage(0);
				Map<String, Object> params = new HashMap<>();
				params.put("page", page);
				params.put("pagesize", pageSize);
				params.put("loadmore", loadMore);
				params.put("userid", DE.getUserId());
				DE.serverCall("user/getmsglist", params, new ServerCallback() {

					@Override
					public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
							Map<String, Object> request_params) {
						Log.i("user/getmsglist", code + "/" + data);
						if (success) {
							try {
								Map<String, Object> map = (Map<String, Object>) data;
								if (loadMore) {
									// Load-more appends the new page, and curPage advances only
									// here on success. For example, with curPage 2 the footer
									// requests 3, and curPage becomes 3 only when it arrives, so a
									// failed request is retried as page 3.
									mCouponList.addAll((List<Map<String, Object>>) map.get("list"));
									curPage = page;
								} else {
									// removeAll with the list itself empties it. The page is reset
									// to 1 and the cache timestamp renewed, so a new screen within
									// dataSavaTime reuses these rows.
									mCouponList.removeAll(mCouponList);
									curPage = 1;
									mCouponList.addAll((List<Map<String, Object>>) map.get("list"));
									Constant.mPushNotesList_T = new Date().getTime();
								}
								mHandler.sendEmptyMessage(1);
							} catch (Exception e) {
								// A wrong type or a missing "list" entry lands here. It is
								// reported as 1001, which the handler treats the same as a server
								// error.
								Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
								mHandler.sendMessage(msg);
								e.printStackTrace();
							}
						} else if (code == 1001) {
							// user session no longer valid
							Message msg = Message.obtain(mHandler, 1003, desc);
							mHandler.sendMessage(msg);
						} else {
							Message msg = Message.obtain(mHandler, 1002, desc);
							mHandler.sendMessage(msg);
						}
						return false;
					}
				});
			} catch (Exception e) {
			}
		} else {
			// When offline, the failure panel appears only if there is nothing to show. The
			// refresh indicator is stopped either way.
			if (mCouponList.size() == 0)
				cotrolFailWidgetMiss(false, false);
			mPullToRefresLayout.onRefreshComplete();
			ToastManager.getInstance(PushNotesActivity.this).showToast("网络连接失败！");
		}
	}

	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	/** 界面暂停 */
	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		// Dismisses any progress indicator started by message 0 when the screen leaves the
		// foreground.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			if (v.getId() == R.id.morecomment_no_data_page) {
				Log.d("", "FLAG---prolist_no_data_page");
				getCommentList(1, false);
			}
		}
	};

	/**
	 * Rows come from the list given to setList. getView inflates item_listview_push anew on every
	 * call and ignores convertView.
	 */
	class PushListAdapter extends Adapter<Map<String, Object>> {
		String imageThumbUrl;
		private ImageLoader mImageLoader;

		public ImageLoader getImageLoader() {
			return mImageLoader;
		}

		public PushListAdapter(Context mContext) {
			super(mContext);
			mImageLoader = new ImageLoader(mContext);
		}

		@SuppressLint("ViewHolder")
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			HashMap<String, Object> map = this.mList.get(position);
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_push,
					null);
			return convertView;
		}

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// A non-empty list makes the list view visible and hides the failure panel. An
				// empty result shows the no-data panel instead.
				if (mCouponList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mCouponList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(PushNotesActivity.this).showToast(msg.obj.toString());
				}
				// A failed request keeps rows already shown. The no-data panel appears only when
				// the list is empty.
				if (mCouponList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				}
				break;
			case 1003:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(PushNotesActivity.this).showToast(msg.obj.toString());
				}
				// An invalid session sends the user to the login screen and closes this one, so
				// this screen is not left behind on the back stack.
				cotrolFailWidgetMiss(true, false);
				Intent intent = new Intent(PushNotesActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			default:
				break;
			}
			// The empty layout is visible only after a render or a failure that leaves the list
			// empty. It is hidden for codes 0 and 1003, so it never shows while loading.
			if (msg.what == 1 || msg.what == 1001 || msg.what == 1002) {
				if (mCouponList.size() == 0) {
					emptyLayout.setVisibility(View.VISIBLE);
				} else {
					emptyLayout.setVisibility(View.GONE);
				}
			} else {
				emptyLayout.setVisibility(View.GONE);
			}

		}

	};

	@Override
	public void leftbuttonclick(View view) {// 标题栏左侧返回按钮
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.bt_selectRecord:
			// This reads "jifen" from the first message in the list. When no message is loaded an
			// empty value is passed.
			Object str1 = mCouponList.isEmpty() ? "" : mCouponList.get(0).get("jifen");
			Intent i = new Intent(PushNotesActivity.this, JifengRecordActivity.class);
			i.putExtra("jifen", StringUtil.Object2String(str1));
			startActivity(i);
			break;
		default:
			break;
		}
	}

	/**
	 * ifConnetNet false shows the network-failure panel whatever ifpostData is. With true and
	 * ifpostData true, the list is shown. With true and false, the no-data image and retry hint
	 * are shown. Tapping the panel's image reloads page 1.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		if (ifConnetNet) {
			if (ifpostData) {
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			} else {
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		} else {
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}
}
