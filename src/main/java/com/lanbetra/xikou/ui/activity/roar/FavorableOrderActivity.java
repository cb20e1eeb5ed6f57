/*
 * Shows the user's order list in two tabs, order type 1 and order type 2, and each tab keeps its
 * own cached rows and last-loaded page. getRoarOrderlist sends a page request, and its server
 * callback fills the list named by the order type it sent, then posts message 1 or 101 to
 * mHandler. mHandler ends the refresh, points the adapter at the current tab's list and sets the
 * fail widget. The static onclick_type names the visible tab and is read by tab clicks, pulls, row
 * clicks and OrderManageActivity. On resume, a cancel reported through OrderManageActivity's
 * static fields is applied to the current list.
 */
package com.lanbetra.xikou.ui.activity.roar;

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
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.adapter.FavorableOrderAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FavorableOrderActivity extends BaseActivity {
	/**
	 * Static, so the value outlives this instance and OrderManageActivity can read it; 1 selects
	 * the first tab and 2 the second.
	 */
	public static int onclick_type=1;
	private ListView listView;
	private TextView tv_order1, tv_order2;
	private FavorableOrderAdapter adapter;
	/**
	 * Rows of tab 1, each a map taken from the server reply. The list is cleared on a reply that
	 * is not loadmore and appended to on loadmore; mFavoraableOrder2 does the same for tab 2.
	 */
	private ArrayList<Map<String, Object>> mFavoraableOrder1 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> mFavoraableOrder2 = new ArrayList<Map<String, Object>>();
	private PullToRefreshView mPullToRefresLayout;
	private LinearLayout linear_showFail;
	/**
	 * page is the first page requested on create. page1 and page2 hold the last page loaded for
	 * each tab and advance only when a reply succeeds.
	 */
	private int pagesize = 30, page = 1;
	private int page1 = 1, page2 = 1;

	/**
	 * Built with the default constructor while the activity is being created, so handleMessage
	 * runs on the main thread. The server callback changes the lists but leaves all view work to
	 * this handler.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 显示加载动画
				showProgress();
				break;

			// Success closes the progress, ends any pull refresh, rebinds the current tab's list
			// and redraws it.
			case 1:// 隐藏加载动画
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				loadData();
				adapter.notifyDataSetChanged();

				break;
			// Failure does the same rebinding but does not call notifyDataSetChanged, and it adds
			// a toast. The lists keep whatever they held before the request.
			case 101:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				loadData();
				ToastManager.getInstance(FavorableOrderActivity.this).showToast("获取数据失败!");

				break;
			default:

				break;
			}
		};

		// Binds the adapter to the list of the tab named by onclick_type, where any value other
		// than 1 uses list 2. It passes false as the third argument of cotrolFailWidgetMiss when
		// that list is empty and true otherwise.
		public void loadData() {

			if (onclick_type == 1) {
				adapter.setList(mFavoraableOrder1);
				if (mFavoraableOrder1.size() == 0) {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, false);
				} else {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
				}
			} else {
				adapter.setList(mFavoraableOrder2);
				if (mFavoraableOrder2.size() == 0) {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, false);
				} else {
					cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
				}
			}
		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_favorable_order);
		listView = (ListView) findViewById(R.id.morecomment_listview);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		adapter = new FavorableOrderAdapter(this);
		// Tab 1's list is bound first; when onclick_type ends up as 2, loadData rebinds to list 2
		// after the first reply.
		adapter.setList(mFavoraableOrder1);
		listView.setAdapter(adapter);
		Intent intent = getIntent();
		// An isOrder extra of true opens tab 2. When the extra is absent or false, onclick_type
		// keeps whatever value the static field already holds.
		if (intent != null) {
			Boolean isOrder = intent.getBooleanExtra("isOrder", false);
			if (isOrder) {
				onclick_type = 2;
			}
		}
		tv_order1 = (TextView) findViewById(R.id.tv_order1);
		tv_order2 = (TextView) findViewById(R.id.tv_order2);

		// The selected tab's text takes roar_title_color and its _bg view the white drawable,
		// while the other tab gets black text and the red drawable. Both click listeners repeat
		// this pairing.
		if (onclick_type == 1) {
			tv_order1.setTextColor(getResources().getColor(R.color.roar_title_color));
			tv_order2.setTextColor(getResources().getColor(R.color.black));
			((TextView) findViewById(R.id.tv_order1_bg)).setBackgroundResource(R.drawable.white);
			((TextView) findViewById(R.id.tv_order2_bg)).setBackgroundResource(R.drawable.red);

		} else {
			tv_order2.setTextColor(getResources().getColor(R.color.roar_title_color));
			tv_order1.setTextColor(getResources().getColor(R.color.black));
			((TextView) findViewById(R.id.tv_order1_bg)).setBackgroundResource(R.drawable.red);
			((TextView) findViewById(R.id.tv_order2_bg)).setBackgroundResource(R.drawable.white);

		}
		// The first load asks for page 1 of whichever tab is selected.
		getRoarOrderlist(page, pagesize, onclick_type, false);
		tv_order1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				Log.d("onclick_type", onclick_type + "");
				// Stops any running pull refresh before the tab changes.
				mPullToRefresLayout.onRefreshComplete();
				tv_order1.setTextColor(getResources().getColor(R.color.roar_title_color));
				tv_order2.setTextColor(getResources().getColor(R.color.black));
				((TextView) findViewById(R.id.tv_order1_bg)).setBackgroundResource(R.drawable.white);
				((TextView) findViewById(R.id.tv_order2_bg)).setBackgroundResource(R.drawable.red);
				// Clicking the tab that is already selected only restyles it. Otherwise an empty
				// list triggers a page-1 load, and a filled list is shown from cache without a
				// request.
				if (onclick_type != 1) {

					if (mFavoraableOrder1.size() == 0) {
						getRoarOrderlist(1, pagesize, 1, false);
					} else {
						cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
						adapter.setList(mFavoraableOrder1);
						adapter.notifyDataSetChanged();
					}
					// The request carries this tab's order type, so the reply is filed under it.
					onclick_type = 1;
				}

			}
		});
		tv_order2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Log.d("onclick_type", onclick_type + "");
				mPullToRefresLayout.onRefreshComplete();
				tv_order2.setTextColor(getResources().getColor(R.color.roar_title_color));
				tv_order1.setTextColor(getResources().getColor(R.color.black));
				((TextView) findViewById(R.id.tv_order1_bg)).setBackgroundResource(R.drawable.red);
				((TextView) findViewById(R.id.tv_order2_bg)).setBackgroundResource(R.drawable.white);
				// Same switch as tab 1: cached rows are reused, and an empty list is fetched from
				// page 1.
				if (onclick_type != 2) {
					if (mFavoraableOrder2.size() == 0) {
						getRoarOrderlist(1, pagesize, 2, false);
					} else {
						cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
						adapter.setList(mFavoraableOrder2);
						adapter.notifyDataSetChanged();
					}
					onclick_type = 2;
				}

			}
		});
		// Opens the shop for the tapped row; tab 1 rows carry the id under store_id and tab 2 rows
		// under storeid. Any exception, such as a missing key, is swallowed and no screen opens.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				try {
					Intent intent = new Intent(FavorableOrderActivity.this, ShopDetailActivity.class);
					String company_id = "";
					if (onclick_type == 1) {
						company_id = mFavoraableOrder1.get(position).get("store_id").toString();
					} else if (onclick_type == 2) {
						company_id = mFavoraableOrder2.get(position).get("storeid").toString();
					}
					intent.putExtra("company_id", company_id);
					startActivity(intent);
				} catch (Exception e) {
				}
			}
		});
		// Pulling down reloads page 1 of the current tab, and the reply replaces that tab's list.
		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				getRoarOrderlist(1, pagesize, onclick_type, false);

			}
		});
		// Example: once pages 1 and 2 of tab 1 have loaded, page1 is 2, so a pull up asks for page
		// 3 with loadmore true and its rows are appended.
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
			@Override
			public void onFooterRefresh(PullToRefreshView view) {
				// Asks for the page after the last one loaded for the current tab; the counter
				// advances only when the reply succeeds.
				getRoarOrderlist((onclick_type == 1 ? page1 : page2) + 1, pagesize, onclick_type, true);

			}
		});
		((ImageView) findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {

			// The reload button on the fail view repeats a page-1 load of the current tab.
			@Override
			public void onClick(View v) {
				getRoarOrderlist(1, pagesize, onclick_type, false);
			}
		});
	}

	/**
	 * Sends one page request. The lock covers only the sending, because the reply arrives later
	 * through the callback. When offline there is no request and no progress; cotrolFailWidgetMiss
	 * gets false, false and a toast is shown instead.
	 */
	@SuppressWarnings("unchecked")
	private synchronized void getRoarOrderlist(final int pageindex, int pageSize, final int order_type, final boolean loadmore) {
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", pageindex);
			params.put("pagesize", pageSize);
			params.put("userid", DE.getUserId());
			params.put("order_type", order_type);
			// now_time is the current time in milliseconds, sent as a string.
			params.put("now_time", "" + (new Date()).getTime());
			Log.i("rora/roar_user_list", params.toString());
			DE.serverCall("rora/roar_user_list", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
					// A reply counts as success when code is 0 and data is not null; the success
					// flag is not read. The data is cast to a list of maps and added as it is.
					if (code == 0 && data != null) {
						Log.i("rora/roar_user_list", code + "/" + loadmore + "/" + data);
						// The target list follows the order_type that was sent.
						if (order_type == 1) {
							// A reply that is not loadmore (first load, tab switch, pull down or
							// reload) replaces the list, and a loadmore reply appends to it.
							if (loadmore == false) {
								mFavoraableOrder1.clear();
							}
							page1 = pageindex;
							mFavoraableOrder1.addAll((ArrayList<Map<String, Object>>) data);
						} else {
							if (loadmore == false) {
								mFavoraableOrder2.clear();
							}
							page2 = pageindex;
							mFavoraableOrder2.addAll((ArrayList<Map<String, Object>>) data);
						}
						mHandler.sendEmptyMessage(1);
					} else {
						mHandler.sendEmptyMessage(101);
					}
					return false;
				}
			});
		} else {
			cotrolFailWidgetMiss(mPullToRefresLayout, false, false);
			ToastManager.getInstance(this).showToast("网络连接失败！");

		}
	}

	@Override
	protected void onResume() {
		try {
			// Set by OrderManageActivity after a successful cancel. The row at that index in the
			// current tab's list is marked "states" = "0" locally, without reloading. Both flags
			// are cleared here once read, so the row is marked only once. An out-of-range index
			// is swallowed.
			if (OrderManageActivity.cancelSuccess && OrderManageActivity.position != -1) {
				int cancelPos = OrderManageActivity.position;
				OrderManageActivity.cancelSuccess = false;
				OrderManageActivity.position = -1;

				if (onclick_type == 1) {
					mFavoraableOrder1.get(cancelPos).put("states", "0");
					adapter.setList(mFavoraableOrder1);
					adapter.notifyDataSetChanged();
				} else if (onclick_type == 2) {
					mFavoraableOrder2.get(cancelPos).put("states", "0");
					adapter.setList(mFavoraableOrder2);
					adapter.notifyDataSetChanged();
				}
			}
		} catch (Exception e) {
		}

		// super.onResume runs after the local update, and it also runs when that update throws.
		super.onResume();
	}

}
