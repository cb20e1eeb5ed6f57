/*
 * Shows a paged, pull-to-refresh list of treat entries fetched with the "treat/gettreat_list"
 * server call and opens a detail screen for a tapped entry. onCreate reuses the list cached in
 * Constant.TreatList unless it is older than Constant.treatSavaTime, and otherwise asks
 * getTreatList for page 1. getTreatList's callback either appends to or replaces the shared static
 * list and posts a result code to mHandler. mHandler refreshes the adapter and uses
 * cotrolFailWidgetMiss to choose between the list, a no-data panel and a no-network panel. A
 * sign-up dialog sends "treat/pub_treatsign" and reports back through the same handler with code
 * 3.
 */
package com.lanbetra.xikou.ui.activity.treat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.TreatListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshBase;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.lanbetra.xikou.utils.AndroidUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreatListActivity extends BaseActivity {

	/**
	 * Static, so the list, page number and selected item outlive any single instance of this
	 * activity and are shared by every instance. The adapter is released when the instance that
	 * created it is destroyed.
	 */
	private static TreatListAdapter adapter;
	/**
	 * The adapter created by this instance, kept so onResume can make it the shared one again and
	 * onDestroy can tell whether the shared one is still its own.
	 */
	private TreatListAdapter ownAdapter;
	/**
	 * Replaced in onCreate by the list object held in Constant.TreatList, so the cache there and
	 * this list are the same object from then on.
	 */
	public static List<Map<String, Object>> mTreatList = new ArrayList<Map<String, Object>>();
	private PullToRefreshListView mPullListView;
	/**
	 * The last page requested. Page size is fixed, so page 3 covers items 61 to 90.
	 */
	public static int curPage = 1;
	private ListView listView;
	private int pagesize = 30;
	TextView top_title, top_tv_name, top_tv_sex, top_txtPeoples,
			top_txtPosition, top_txtDateTime, top_txtDistance, top_view_num,
			top_comment_num;
	ImageView top_img_avator, top_img_treat_type;
	/**
	 * Set on each item click to the tapped row's map, together with is_sign, and kept in static
	 * fields beyond the click handler.
	 */
	public static Map<String, Object> data_item;
	String greetings, contact_method;
	public static String is_sign = "false";
	int top_treatId;
	HashMap<String, Object> top_one;
	Dialog dialog_signUp;
	AndroidUtil.DownLoadAsyncTask asyncTask;

	Button btnSignUp;

	/**
	 * Pull-down refresh stays enabled by default, while loading more happens when the list is
	 * scrolled to its end rather than by pulling up.
	 */
	public void findView() {
		mPullListView = (PullToRefreshListView) findViewById(R.id.pulllist);
		mPullListView.setPullLoadEnabled(false);
		mPullListView.setScrollLoadEnabled(true);
	}

	/**
	 * Uses the static adapter, which is only assigned in onCreate, so a message that arrives while
	 * no instance holds an adapter is ignored.
	 */
	public static Handler stHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			if (adapter != null)
				adapter.notifyDataSetChanged();
		};
	};

	/**
	 * Whether a request is sent depends on network state and cache age. Listeners are wired
	 * afterwards, so a pull or a reload tap always requests page 1 or the next page.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.treat_list);
		Log.i("", "Constant.TreatList" + Constant.TreatList.size());
		findView();
		listView = mPullListView.getRefreshableView();
		adapter = new TreatListAdapter(this);
		ownAdapter = adapter;
		adapter.setContext(getApplicationContext());
		// The adapter receives the static list as it is before the reassignment below; message 1
		// in mHandler passes it the current list again.
		adapter.setList(mTreatList);

		listView.setAdapter(adapter);

		mTreatList = Constant.TreatList;
		// The cache timestamp is set only by a successful full reload. An entry older than
		// treatSavaTime is dropped here, so the size check below then triggers a fresh load.
		if (new Date().getTime() - Constant.mTreatList_T > Constant.treatSavaTime) {
			mTreatList.clear();
		}

		if (NetworkUtil.isOnline(this)) {
			if (mTreatList.size() == 0) {
				showLoading();
				getTreatList(1, MainActivity.initCity, false);
			} else if (new Date().getTime() - Constant.mTreatList_T > Constant.treatSavaTime) {
				showLoading();
				getTreatList(1, MainActivity.initCity, false);
			}
		} else {
			// Offline: the false first argument selects the network-failure panel and hides the
			// list.
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(TreatListActivity.this).showToast(
					"获取数据失败！请检查您的网络");
		}
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Emptying the list first means a failed refresh leaves the no-data panel
						// showing instead of stale entries.
						mTreatList.clear();
						curPage = 1;
						getTreatList(1, MainActivity.initCity, false);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// curPage is advanced before the request is sent and steps back if that
						// load-more fails. It returns to 1 only on a pull-down or a successful
						// full reload.
						getTreatList(++curPage, MainActivity.initCity, true);
					}
				});
		listOnItemClick();
		((ImageView) findViewById(R.id.iv_reloadData))
				.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// The reload icon belongs to the failure panel. It always restarts from
						// page 1 with a full replace.
						showLoading();
						getTreatList(1, MainActivity.initCity, false);
					}
				});
	}

	/**
	 * Sends one page request. The loadmore flag decides whether the reply is appended or replaces
	 * the list, and every outcome ends in exactly one mHandler message: 1 on success, 1001 if the
	 * reply can't be used, 1002 on a server failure and 1005 if the call itself throws.
	 */
	private synchronized void getTreatList(int page, String city,
			final boolean loadmore) {
		// If the stored mobile number can't be read, the request goes out with an empty account.
		String account = "";
		try {
			account = SharedPreferencesConfig.getStringConfig(
					TreatListActivity.this, "mobile");
		} catch (Exception e) {

		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("pagesize", pagesize);
		params.put("account", account);
		params.put("city_name", city);
		// Longitude is taken from getUserGpsY and latitude from getUserGpsX.
		params.put("member_lng", DE.getUserGpsY());
		params.put("member_lat", DE.getUserGpsX());
		params.put("member_id", DE.getUserId());
		// The flag travels inside the request parameters so the callback reads it back from
		// request_params. A missing value there counts as a full reload.
		params.put("loadMore", loadmore);

		try {
			DE.serverCall("treat/gettreat_list", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					if (success) {
						try {
							Log.i("treat/gettreat_list", "data:" + data);
							// A full reload (more false) empties the list, resets curPage to 1 and
							// stamps the cache time that onCreate compares against treatSavaTime.
							boolean more = request_params.get("loadMore") == null ? false
									: (Boolean) request_params.get("loadMore");
							if (more) {
								// The data must be a List of maps. Anything else throws a
								// ClassCastException and falls into the catch below.
								mTreatList.addAll((List<Map<String, Object>>) data);
							} else {
								mTreatList.clear();
								curPage = 1;
								mTreatList.addAll((List<Map<String, Object>>) data);
								Constant.mTreatList_T = new Date().getTime();
							}
							mHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							if (loadmore)
								curPage--;
							Message msg = Message.obtain(mHandler, 1001,
									"数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						if (loadmore)
							curPage--;
						Message msg = Message.obtain(mHandler, 1002, desc);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			// Reached when serverCall throws before any reply. The page counter is rolled back as
			// in the callback.
			if (loadmore)
				curPage--;
			Message msg = Message.obtain(mHandler, 1005, "");
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Runs UI updates on the main thread for replies from server calls. Once onDestroy has cleared
	 * the shared adapter, every message is dropped.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (adapter == null)
				return;
			switch (msg.what) {

			case 0:

				showProgress();
				break;
			// Success: closes progress, re-binds the current list and shows either the list or the
			// no-data panel, depending on whether any rows arrived.
			case 1:
				closeProgress();
				adapter.notifyDataSetChanged();
			
				adapter.setList(mTreatList);
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				// Passes the fixed page size and the current list size so the list view can
				// configure itself for the next page.
				setCurIfPullLoadEnabled(mPullListView, pagesize,
						mTreatList.size(), pagesize);
				break;
			case 2:
				closeProgress();
				adapter.notifyDataSetChanged();
				adapter.notifyDataSetChanged();
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				setCurIfPullLoadEnabled(mPullListView, pagesize,
						mTreatList.size(), pagesize);
				break;
			// Result of a sign-up. dialog_signUp is always set here because only signUpEvent sends
			// code 3, and it is reached only from that dialog's OK button.
			case 3:
				closeProgress();
				adapter.notifyDataSetChanged();
				ToastManager.getInstance(TreatListActivity.this).showToast(
						StringUtil.Object2String(msg.obj));
				dialog_signUp.dismiss();
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				setCurIfPullLoadEnabled(mPullListView, pagesize,
						mTreatList.size(), pagesize);
				break;
			// Unusable reply: shows the list only if earlier pages are still present, then a
			// no-data toast.
			case 1001:
				closeProgress();
				cotrolFailWidgetMiss(true, false);
				adapter.notifyDataSetChanged();
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				setCurIfPullLoadEnabled(mPullListView, pagesize,
						mTreatList.size(), pagesize);
				ToastManager.getInstance(TreatListActivity.this).showToast(
						StringUtil.Object2String("暂时没有相关数据"));
				break;
			// Server failure: the adapter is reattached to the list view before it is notified.
			case 1002:
				closeProgress();
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				setCurIfPullLoadEnabled(mPullListView, pagesize,
						mTreatList.size(), pagesize);
				adapter.setList(mTreatList);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (msg.obj != null)
					ToastManager.getInstance(TreatListActivity.this).showToast(
							StringUtil.Object2String("暂时没有相关数据"));
				break;
			// Shows a toast chosen by whether msg.obj is blank, then rebuilds the list state like
			// code 1002.
			case 1003:
				closeProgress();
				if (!StringUtil.isBlank(msg.obj)) {
					ToastManager.getInstance(TreatListActivity.this).showToast(
							StringUtil.Object2String("获取数据异常"));
				} else {
					ToastManager.getInstance(TreatListActivity.this).showToast(
							StringUtil.Object2String(msg.obj));
				}

				adapter.setList(mTreatList);
				listView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				setCurIfPullLoadEnabled(mPullListView, pagesize,
						mTreatList.size(), pagesize);
				break;
			// Request threw before sending: updates the visible state with no toast.
			case 1005:
				closeProgress();
				adapter.notifyDataSetChanged();
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				setCurIfPullLoadEnabled(mPullListView, pagesize,
						mTreatList.size(), pagesize);
				break;
			}
		}
	};

	/**
	 * Reloads page 1 when the view with id morecomment_no_data_page is clicked.
	 */
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {

			case R.id.morecomment_no_data_page:
				getTreatList(1, MainActivity.initCity, false);
				break;

			}
		}
	};

	// 开始活动
	public void publishOnclik(View view) {
		
		// Without a login the user goes to the login screen, and no result comes back here.
		if (!DE.isLogin()) {
			
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);

		} else {
			
			// Started for a result so that onActivityResult can reload page 1 after a publish
			// returns RESULT_OK.
			Intent intent = new Intent(this, PublishActivity.class);
			
			startActivityForResult(intent, REQUEST_CODE);
		}
	}

	/**
	 * Request code compared in onActivityResult.
	 */
	int REQUEST_CODE = 0;

	// 点击报名
	public void showSignUpDialog() {
		// The mobile field is prefilled from stored settings and can be edited. Only the greeting
		// is required before the request is sent.
		final String mobile = SharedPreferencesConfig.getStringConfig(this,
				"mobile");
		dialog_signUp = new Dialog(this, R.style.MyDialog);
		dialog_signUp.setContentView(R.layout.sign_up_dialog);
		TextView tvSure = (TextView) dialog_signUp
				.findViewById(R.id.dialog_button_ok);
		final EditText editGreetings = (EditText) dialog_signUp
				.findViewById(R.id.edit_greetings);
		final EditText editMobile = (EditText) dialog_signUp
				.findViewById(R.id.edit_mobile);
		editMobile.setText(mobile);

		tvSure.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				greetings = editGreetings.getText().toString();
				contact_method = editMobile.getText().toString();
				// An empty greeting keeps the dialog open with a prompt. Otherwise both fields are
				// stored on the activity for signUpEvent to read.
				if (greetings.equals("") || greetings == null) {
					ToastManager.getInstance(TreatListActivity.this).showToast(
							"请输入问候语");
				} else {
					signUpEvent();
				}
			}
		});

		TextView tvCancel = (TextView) dialog_signUp
				.findViewById(R.id.dialog_button_cancel);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog_signUp.dismiss();
			}
		});

		dialog_signUp.show();

	}

	/**
	 * Sends greeting, contact method and top_treatId with the user id. The dialog stays open until
	 * mHandler handles code 3.
	 */
	private void signUpEvent() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("member_id", DE.getUserId());
		params.put("greetings", greetings);
		params.put("treat_id", top_treatId);
		params.put("contact_method", contact_method);

		Log.d("devlog:", "member_id:" + DE.getUserId() + "/greetings:"
				+ greetings + "/treat_id:" + top_treatId + "/contact_method:"
				+ contact_method);

		DE.serverCall("treat/pub_treatsign", params, new ServerCallback() {

			@Override
			public boolean serverCallback(String method, Object event,
					boolean ok, int code, String desc,
					Map<String, Object> request_params) {
				// Code 3 is sent whether or not ok is true, with the server's desc as the toast
				// text.
				Message msg = Message.obtain();
				msg.what = 3;
				msg.obj = desc;
				Log.d("devlog", String.valueOf(code));
				Log.d("devlog", msg.obj.toString());
				mHandler.sendMessage(msg);
				return false;
			}
		});
	}


	/**
	 * Copies the tapped row's fields into extras for TreatDetailActivity, along with its list
	 * position.
	 */
	public void listOnItemClick() {

		listView.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int position, long arg3) {
				// position is used directly as an index into mTreatList, which the adapter also
				// displays.
				data_item = mTreatList.get(position);
				Log.i("", "data_item:" + data_item);
				is_sign = StringUtil.Object2String(data_item.get("is_sign"));

				// id, store_id, gender, hits_num, comment_num and sign_num must each be a numeric
				// String. Integer.parseInt throws NumberFormatException on a non-numeric value,
				// and a missing key fails before the detail screen opens.
				int treatId = Integer.parseInt((String) data_item.get("id"));
				int store_id = Integer.parseInt((String) data_item
						.get("store_id"));
				String avatar = StringUtil.Object2String(data_item
						.get("avatar"));
				String member_name = StringUtil.Object2String(data_item
						.get("member_name"));
				String store_name = StringUtil.Object2String(data_item
						.get("store_name"));
				String pic = StringUtil.Object2String(data_item.get("pic"));
				String address = StringUtil.Object2String(data_item
						.get("address"));
				String treat_time = StringUtil.Object2String(data_item
						.get("treat_time"));
				String treat_object = StringUtil.Object2String(data_item
						.get("treat_object"));
				String title = StringUtil.Object2String(data_item.get("title"));
				String treat_type = StringUtil.Object2String(data_item
						.get("treat_type"));
				String distance = StringUtil.Object2String(data_item
						.get("distance"));
				String readme = StringUtil.Object2String(data_item
						.get("readme"));

				int gender = Integer
						.parseInt((String) data_item.get("gender"));

				int hit_num = Integer.parseInt((String) data_item
						.get("hits_num"));
				int comment_num = Integer.parseInt((String) data_item
						.get("comment_num"));
				int sign_num = Integer.parseInt((String) data_item
						.get("sign_num"));

				Constant.treatDetailClass = 1;
				Intent intent = new Intent(TreatListActivity.this,
						TreatDetailActivity.class);
				intent.putExtra("can_next", true);
				intent.putExtra("sign_num", sign_num);
				intent.putExtra("readme", readme);
				intent.putExtra("treatId", treatId);
				intent.putExtra("store_id", store_id);
				intent.putExtra("avatar", avatar);
				intent.putExtra("member_name", member_name);
				intent.putExtra("store_name", store_name);
				intent.putExtra("pic", pic);
				intent.putExtra("address", address);
				intent.putExtra("treat_time", treat_time);
				intent.putExtra("treat_object", treat_object);
				intent.putExtra("title", title);
				intent.putExtra("treat_type", treat_type);
				intent.putExtra("gender", gender);
				intent.putExtra("distance", distance);
				intent.putExtra("hit_num", hit_num);
				intent.putExtra("comment_num", comment_num);
				intent.putExtra("position", position);

				TreatListActivity.this.startActivity(intent);

			}

		});
	}

	/**
	 * 显示正在加载数据界面
	 */
	public void showLoading() {
		// Hides both the list and the failure panel's icon and hint while a first load or a reload
		// is pending.
		mPullListView.setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.linear_loading))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.iv_reloadData))
				.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_showhintinfo))
				.setVisibility(View.GONE);
	}

	/**
	 * Sets the screen to one of three states: the list (true, true), a no-data image with a retry
	 * hint (true, false), or a network-failure image (false, either). The loading panel is always
	 * hidden first.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		((LinearLayout) findViewById(R.id.linear_loading))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.iv_reloadData))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tv_showhintinfo))
				.setVisibility(View.VISIBLE);
		if (ifConnetNet) {
			if (ifpostData) {
				mPullListView.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.GONE);
			} else {
				// The no-data image and text are set each time because the same icon and hint
				// views are shared with the network-failure state.
				mPullListView.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData))
						.setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo))
						.setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.VISIBLE);
			}
		} else {
			mPullListView.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo))
					.setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData))
					.setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail))
					.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Delegates to BaseActivity; mHandler calls it for message code 0.
	 */
	@Override
	public void showProgress() {
		super.showProgress();
	}

	/**
	 * Another instance's onCreate may have pointed the shared adapter at its own. Taking it back
	 * makes both handlers notify the adapter bound to this screen's list view.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adapter = ownAdapter;
		adapter.notifyDataSetChanged();
		// getIntent() returns the launching intent on every resume. The extra is removed once a
		// reload has been sent, so page 1 is reloaded only once.
		if ("publi_list".equals(getIntent().getStringExtra("publi_list"))) {
			if (NetworkUtil.isOnline(this)) {
				getIntent().removeExtra("publi_list");
				mTreatList.clear();
				getTreatList(1, MainActivity.initCity, false);
			} else {
				cotrolFailWidgetMiss(false, false);
				ToastManager.getInstance(TreatListActivity.this).showToast(
						"获取数据失败！请检查您的网络");
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a publish started with REQUEST_CODE that returns RESULT_OK triggers a fresh page 1.
		// Other results leave the list unchanged.
		if (requestCode == REQUEST_CODE && resultCode == RESULT_OK) {
			if (NetworkUtil.isOnline(this)) {
				mTreatList.clear();
				getTreatList(1, MainActivity.initCity, false);
			} else {
				cotrolFailWidgetMiss(false, false);
				ToastManager.getInstance(TreatListActivity.this).showToast(
						"获取数据失败！请检查您的网络");
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Closes any progress shown for a request still pending while the activity goes to the
		// background.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared only if no newer instance has replaced it, so destroying an older screen doesn't
		// stop updates to the live one.
		if (adapter == ownAdapter) {
			adapter = null;
		}
	}

}
