/*
 * Shows a paged list of activities for one fixed city, fetched from circle/activitylist. Pulling
 * down reloads page 1, pulling up asks for the next page, and tapping an item opens
 * MerchantDetailActivity with that item's ID. Server callbacks only change mMerchantList and
 * curPage, then post a code to mHandler, whose handler closes the progress, ends the refresh and
 * shows or hides the fail panel. A second request, circle/is_ruzhu, fills is_ruzhu_code and
 * descInfo, which merchantOnclick reads with the stored login flags to choose the next screen.
 */
package com.lanbetra.xikou.ui.activity.merchant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.MerchantListAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MerchantsActivity extends BaseActivity {

	private List<Map<String, Object>> mMerchantList = new ArrayList<Map<String, Object>>();
	private ListView listView;
	private PullToRefreshView mPullToRefresLayout;
	MerchantListAdapter adapter;
	private LinearLayout linear_showFail;
	private int curPage = 1; // 默认开始页面
	int is_ruzhu_code = -1;// 入驻状态码
	String descInfo = "";

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				// The fail panel doubles as the empty state: a successful load with no rows shows
				// it, and any rows hide it.
				if (mMerchantList.size() > 0) {
					cotrolFailWidgetMiss(false);
				} else {
					cotrolFailWidgetMiss(true);
				}
				adapter.setList(mMerchantList);
				// The adapter is attached only once, on the first successful load; later loads
				// reuse it and only notify.
				if (listView.getAdapter() == null) {
					listView.setAdapter(adapter);
				}
				adapter.notifyDataSetChanged();

				break;
			// Sent for a response that could not be read as a list, and by getIsEnter when its
			// code is -1 or -2 and no merchants are loaded.
			case 1001:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				cotrolFailWidgetMiss(true);
				break;
			case 1002:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				// The toast text is fixed; the server description carried in msg.obj is not shown
				// here.
				ToastManager.getInstance(MerchantsActivity.this).showToast(
						StringUtil.Object2String("没有获取到数据"));
				cotrolFailWidgetMiss(true);

				break;
			// Sent when DE.serverCall itself throws before any callback.
			case 1005:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				cotrolFailWidgetMiss(true);
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchants_list);
		findView();
		// This request runs alongside the list load. Until its callback sets them, is_ruzhu_code
		// stays -1 and descInfo stays empty, so merchantOnclick falls back to the stored flags.
		getIsEnter();
		closeProgress();
		if (NetworkUtil.isOnline(this)) {
			getMerchantList(1);
		} else {
			cotrolFailWidgetMiss(true);
			ToastManager.getInstance(this).showToast("获取数据失败！请检查您的网络");
		}

		mPullToRefresLayout
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {

						// Clearing first makes the old rows vanish at once; page 1 then refills
						// the list through message 1.
						mMerchantList.clear();
						adapter.notifyDataSetChanged();
						Log.d("yangli", "FLAG---ref--="
								+ "setOnHeaderRefreshListener");
						getMerchantList(1);

					}

				});
		mPullToRefresLayout
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("yangli", "FLAG---more--="
								+ "setOnFooterRefreshListener");
						// curPage moves forward only when the next page returns data. Only a page-1
						// response resets it to 1.
						getMerchantList(curPage + 1);

					}
				});

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view,
					int position, long l) {
				// The row's ID value must be a String holding an integer; it reaches the detail
				// screen as the int extra act_id.
				int act_id = Integer.parseInt((String) mMerchantList.get(position).get(
						"ID"));
				Intent intent = new Intent(MerchantsActivity.this,
						MerchantDetailActivity.class);
				intent.putExtra("act_id", act_id);
				startActivity(intent);
			}
		});
		
		// The reload button asks for page 1 again, which replaces the list when it succeeds.
		ImageView ivreloadData = (ImageView) findViewById(R.id.iv_reloadData);
		ivreloadData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getMerchantList(1);
				  
			}
		});

	}

	/**
	 * Must run before any request, since mHandler uses adapter, listView, linear_showFail and
	 * mPullToRefresLayout.
	 */
	public void findView() {
		adapter = new MerchantListAdapter(this);
		listView = (ListView) findViewById(R.id.listview_merchant);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.more_merchant_list_layout);
	};

	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		closeProgress();
	}

	/**
	 * A status of 0 shows descInfo and opens MerchantPublishActivity, and 1 only shows descInfo.
	 * Any other status, including the initial -1, decides by the stored is_store and is_member
	 * flags.
	 */
	public void merchantOnclick(View view) {
		int is_store = SharedPreferencesConfig.getIntConfig(this, "is_store");// 是否入驻过
		int is_member = SharedPreferencesConfig.getIntConfig(this, "is_member");
		SharedPreferencesConfig.getStringConfig(this, "store_info");
		if (is_ruzhu_code == 0) {
			ToastManager.getInstance(this).showToast(descInfo);
			Intent intent = new Intent(MerchantsActivity.this, MerchantPublishActivity.class);
			startActivity(intent);
		} else if (is_ruzhu_code == 1) {
			ToastManager.getInstance(this).showToast(descInfo);
		} else {
			Intent intent = null;
			// A member with no store goes to MerchantEnterActivity, and a store, member or not,
			// goes to MerchantPublishActivity. Every other pair, for example 0 and 0, goes to
			// LoginActivity.
			if (is_store == 0 && is_member == 1) {
				intent = new Intent(MerchantsActivity.this, MerchantEnterActivity.class);
			} else if (is_store == 1 && is_member == 1) {
				intent = new Intent(MerchantsActivity.this, MerchantPublishActivity.class);
			} else if (is_store == 1 && is_member == 0) {
				intent = new Intent(MerchantsActivity.this, MerchantPublishActivity.class);
			} else {
				intent = new Intent(MerchantsActivity.this, LoginActivity.class);
			}
			startActivity(intent);
		 
		}
	}

	/**
	 * 加载商家列表
	 */
	private void getMerchantList(final int page) {
		// Message 0 shows progress; each outcome below posts 1, 1001, 1002 or 1005, all of which
		// close it.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		// 填充操作参数
		params.put("page", page);
		params.put("city_name", "长沙市");
		try {
			// 请求服务器
			DE.serverCall("circle/activitylist", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					if (success) {
						try {
							Log.i("yangli", "data:" + data
									+ "/desc:" + desc.toString());
							List<Map<String, Object>> list = (List<Map<String, Object>>) data;
							Message.obtain();
							// Pages after 1 append. Example: with curPage 2, a pull-up asks for
							// page 3; if it returns no rows, the list is unchanged and curPage
							// stays 2, so the next pull-up asks for page 3 again.
							if (page != 1) {
								Log.i("yangli_treat", "load_page" + page);
								mMerchantList.addAll(list);
								if (list.size() > 0) {
									curPage = page;
								}
							} else {
								curPage = 1;
								Log.d("yangli", "FLAG------returndata=" + list);
								// Page 1 replaces the list, so a reload never duplicates rows.
								mMerchantList.clear();
								mMerchantList.addAll(list);
							}
							mHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							Log.i("yangli", "1001:数据获取/解析失败...");
							Message msg = Message.obtain(mHandler,
									1001, "数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}

					} else {
						Log.i("yangli", "1002:数据获取/解析失败...");
						Message msg = Message.obtain(mHandler, 1002, desc);
						mHandler.sendMessage(msg);
						
					}
					return false;
				}
			});
		} catch (Exception e) {
			Message msg = Message.obtain(mHandler, 1005, "");
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * true shows the fail panel; false makes it INVISIBLE, so it keeps its space in the layout.
	 */
	public void cotrolFailWidgetMiss(boolean flag) {
		if (flag) {
			linear_showFail.setVisibility(View.VISIBLE);
		} else {
			linear_showFail.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Asks circle/is_ruzhu about the mobile number saved in preferences. A successful result only
	 * sets fields and posts no message.
	 */
	public void getIsEnter() {
		String mobile = SharedPreferencesConfig
				.getStringConfig(this, "mobile");
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		DE.serverCall("circle/is_ruzhu", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Log.d("yangli", "FLAG----/////--is_ruzhu:code" + code + "desc:"
						+ desc);
				// Codes -1 and -2 keep the earlier status and description. While no merchants are
				// loaded, their 1001 also ends any refresh and shows the fail panel.
				if (code == -1 || code == -2) {
					if (mMerchantList.isEmpty()) {
						mHandler.sendEmptyMessage(1001);
					}
				} else {
					// Any other code is stored with its description. merchantOnclick acts on 0 and
					// 1 and treats other stored codes like the initial -1.
					try {
						is_ruzhu_code = code;
						descInfo = desc;
					} catch (Exception e) {
						mHandler.sendEmptyMessage(1002);
					}
				}
				return false;
			}
		});
	}

}
