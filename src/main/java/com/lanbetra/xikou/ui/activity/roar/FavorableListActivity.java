/*
 * Shows a paged list of discount offers near the user's location, filtered by one of four classes
 * chosen with the top buttons. Each class keeps its own cached list. getRoarDiscountlist fetches a
 * page from the server for the current class, and mHandler copies that class's cache into
 * mFavoraableList, the only list the adapter shows. Pull-down reloads page 1, pull-up appends the
 * next page, and switching class reuses the cache unless it is empty. A network or location
 * failure switches the screen to a failure panel or a retry dialog.
 */
package com.lanbetra.xikou.ui.activity.roar;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.RoarCouponListAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class FavorableListActivity extends BaseActivity implements
		RoarCouponListAdapter.CustomClick {

	/**
	 * This is the list the adapter displays; mHandler rebuilds it from whichever of the four class
	 * caches below matches RoarClass.
	 */
	private ArrayList<Map<String, Object>> mFavoraableList = new ArrayList<Map<String, Object>>();
	/**
	 * These are the caches for classes 1 to 4 in order; each keeps its rows across class switches,
	 * so switching back can redisplay them without a request.
	 */
	private ArrayList<Map<String, Object>> mFavoraableList1 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> mFavoraableList2 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> mFavoraableList3 = new ArrayList<Map<String, Object>>();
	private ArrayList<Map<String, Object>> mFavoraableList4 = new ArrayList<Map<String, Object>>();

	private ListView listview;
	private RoarCouponListAdapter adapter;
	private PullToRefreshView mPullToRefresLayout;

	private TextView tx_main_address;// 当前城市
	private String now_city = MainActivity.initCity;
	private Button bt_roarClass1, bt_roarClass2, bt_roarClass3, bt_roarClass4;

	/**
	 * This stays true until the first setRoarClassBg call, which loads class 1 without comparing
	 * against RoarClass.
	 */
	boolean firstOpen = true;
	/**
	 * This is the page last requested by pull-up; a successful replacing load resets it to 1.
	 */
	private int curpage = 1;
	private int pagesize = 20;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 绑定布局文件
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_favorablelist);

		tx_main_address = (TextView) findViewById(R.id.tx_main_address);
		tx_main_address.setText(now_city);

		bt_roarClass1 = (Button) findViewById(R.id.bt_roarClass1);
		bt_roarClass2 = (Button) findViewById(R.id.bt_roarClass2);
		bt_roarClass3 = (Button) findViewById(R.id.bt_roarClass3);
		bt_roarClass4 = (Button) findViewById(R.id.bt_roarClass4);
		bt_roarClass1.setOnClickListener(clickListener);
		bt_roarClass2.setOnClickListener(clickListener);
		bt_roarClass3.setOnClickListener(clickListener);
		bt_roarClass4.setOnClickListener(clickListener);

		// 通过ID找到listview控件
		listview = (ListView) findViewById(R.id.morecomment_listview);
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		// This starts the first load, so listview and mPullToRefresLayout must be assigned above
		// it. Creating the adapter below is still early enough, because the load reaches the
		// adapter only through mHandler messages, handled on the main thread after onCreate
		// returns.
		setRoarClassBg(1);

		// 创建一个RoarCouponListAdapter的实例
		adapter = new RoarCouponListAdapter(this);
		adapter.setList(mFavoraableList); // 将集合数据传递Adapter

		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new ItemClickEvent());

		mPullToRefresLayout
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Pull-down always replaces the current class's cache with page 1.
						getRoarDiscountlist(1, false);
					}
				});

		mPullToRefresLayout
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						// curpage is shared by all four classes. The next page follows from the
						// rows the selected class has cached.
						int cached = RoarClass == 1 ? mFavoraableList1.size()
								: RoarClass == 2 ? mFavoraableList2.size()
								: RoarClass == 3 ? mFavoraableList3.size()
								: mFavoraableList4.size();
						// The next page is the cached row count divided by pagesize and rounded
						// up, plus one: 40 cached rows give (40 + 19) / 20 + 1 = 3, and an empty
						// cache gives page 1.
						curpage = (cached + pagesize - 1) / pagesize + 1;
						getRoarDiscountlist(curpage, true);
					}
				});

		ImageView iv_reloadData = (ImageView) this
				.findViewById(R.id.iv_reloadData);
		iv_reloadData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getRoarDiscountlist(1, false);
			}
		});

		adapter.setOnItemClick(this);
	}

	/**
	 * A request is sent only when the device is online and a location is known; otherwise the
	 * refresh animation ends and the failure panel or the location dialog appears. loadmore true
	 * appends rows to the class cache, and false replaces it.
	 */
	private synchronized void getRoarDiscountlist(int page, final boolean loadmore) {
		if (NetworkUtil.isOnline(this)) {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", page);
			params.put("pagesize", pagesize);
			Log.i("hintselectposition_dialog", LocationService.latitude + "/"
					+ LocationService.longitude);

			// A coordinate equal to the text 0.0 is treated as no location and leads to
			// locationFail.
			if (!LocationService.latitude.equals("0.0")
					&& !LocationService.longitude.equals("0.0")) {
				// Message 0 shows the progress indicator; message 1 or 101 closes it.
				mHandler.sendEmptyMessage(0);
				params.put("lat", LocationService.latitude);
				params.put("lng", LocationService.longitude);
				params.put("userid", DE.getUserId());
				params.put("nowTime", new Date().getTime());

				// Each class is sent as a list of server categories; a RoarClass outside 1 to 4
				// sends an empty string.
				String sortclass = "";
				if (RoarClass == 1) {
					sortclass = "1";
				} else if (RoarClass == 2) {
					sortclass = "3,5";
				} else if (RoarClass == 3) {
					sortclass = "4,92,8";
				} else if (RoarClass == 4) {
					sortclass = "9";
				}
				params.put("roarclass", sortclass);
				// The class is captured here because RoarClass can change while the request is
				// pending.
				final int requestClass = RoarClass;

				Log.i("rora/discount_list", RoarClass + "/" + "/"
						+ LocationService.latitude + "/"
						+ LocationService.longitude);

				DE.serverCall("rora/discount_list", params,
						new ServerCallback() {
							@Override
							public boolean serverCallback(String name,
									Object data, boolean success, int code,
									String desc,
									Map<String, Object> request_params) {
								Log.i("rora/discount_list", code + "/" + data);
								try {
									// Any other code, null data or a failed cast ends in message
									// 101, which redisplays whatever the cache already holds.
									if (code == 0 && data != null) {
										// The rows go to the class that was selected when the
										// request was sent.
										if (loadmore) {
											if (requestClass == 1) {
												mFavoraableList1
														.addAll((ArrayList<Map<String, Object>>) data);
											} else if (requestClass == 2) {
												mFavoraableList2
														.addAll((ArrayList<Map<String, Object>>) data);
											} else if (requestClass == 3) {
												mFavoraableList3
														.addAll((ArrayList<Map<String, Object>>) data);
											} else if (requestClass == 4) {
												mFavoraableList4
														.addAll((ArrayList<Map<String, Object>>) data);
											}

										} else {
											curpage = 1;
											if (requestClass == 1) {
												// Removing a list from itself empties it, so the
												// cache ends up holding exactly this response's
												// rows.
												mFavoraableList1
														.removeAll(mFavoraableList1);
												mFavoraableList1
														.addAll((ArrayList<Map<String, Object>>) data);
											} else if (requestClass == 2) {
												mFavoraableList2
														.removeAll(mFavoraableList2);
												mFavoraableList2
														.addAll((ArrayList<Map<String, Object>>) data);
											} else if (requestClass == 3) {
												mFavoraableList3
														.removeAll(mFavoraableList3);
												mFavoraableList3
														.addAll((ArrayList<Map<String, Object>>) data);
											} else if (requestClass == 4) {
												mFavoraableList4
														.removeAll(mFavoraableList4);
												mFavoraableList4
														.addAll((ArrayList<Map<String, Object>>) data);
											}
										}
										// The callback changes only the caches; all view changes
										// go through mHandler.
										mHandler.sendEmptyMessage(1);
									} else {
										mHandler.sendEmptyMessage(101);
									}
								} catch (Exception e) {
									Log.i("rora/discount_list", e.toString());
									mHandler.sendEmptyMessage(101);
								}
								return false;
							}
						});
			} else {
				// The spinner is stopped here because no callback will arrive to stop it.
				mPullToRefresLayout.onRefreshComplete();
				locationFail();
			}
		} else {
			mPullToRefresLayout.onRefreshComplete();
			this.cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(this).showToast("网络连接失败！");
		}
	}

	/**
	 * Shown when no location is available; Back cannot dismiss it. OK retries page 1 for the
	 * current class, which can open this dialog again if the location is still missing.
	 */
	private void locationFail() {
		final Dialog dialog_sendAudio = new Dialog(this, R.style.MyDialog1);
		dialog_sendAudio.setContentView(R.layout.hintselectposition_dialog);
		dialog_sendAudio.setCancelable(false);
		TextView tvSure = (TextView) dialog_sendAudio
				.findViewById(R.id.dialog_button_ok);
		TextView tvCancel = (TextView) dialog_sendAudio
				.findViewById(R.id.dialog_button_cancel);
		tvSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getRoarDiscountlist(1, false);
				dialog_sendAudio.dismiss();
			}
		});
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog_sendAudio.dismiss();
			}
		});
		dialog_sendAudio.show();
	}

	/**
	 * The parameter shadows the field, so this.RoarClass is the selection the activity holds.
	 * After the first call, tapping the class already selected does nothing. A new class resets
	 * all four buttons and highlights the chosen one. It then fetches page 1 if that class's cache
	 * is empty, or redisplays the cache through message 1.
	 */
	public void setRoarClassBg(int RoarClass) {
		// The first call ignores its argument and highlights class 1, which matches the field's
		// starting value.
		if (firstOpen) {
			Log.i("share_log", "sde");
			bt_roarClass1.setBackgroundResource(R.drawable.shape_linear_bg15);
			bt_roarClass1.setTextColor(getResources().getColor(
					R.color.roar_title_color));

			this.getRoarDiscountlist(1, false);
			firstOpen = false;

		} else {
			Log.i("share_log", "sdse");
			if (RoarClass != this.RoarClass) {
				this.RoarClass = RoarClass;
				bt_roarClass1.setBackgroundResource(R.drawable.transparency);
				bt_roarClass2.setBackgroundResource(R.drawable.transparency);
				bt_roarClass3.setBackgroundResource(R.drawable.transparency);
				bt_roarClass4.setBackgroundResource(R.drawable.transparency);
				bt_roarClass1.setTextColor(getResources().getColor(
						R.color.white));
				bt_roarClass2.setTextColor(getResources().getColor(
						R.color.white));
				bt_roarClass3.setTextColor(getResources().getColor(
						R.color.white));
				bt_roarClass4.setTextColor(getResources().getColor(
						R.color.white));

				if (RoarClass == 1) {
					bt_roarClass1
							.setBackgroundResource(R.drawable.shape_linear_bg15);
					bt_roarClass1.setTextColor(getResources().getColor(
							R.color.roar_title_color));

					Log.i("share_log", mFavoraableList1.size() + "");
					if (mFavoraableList1.size() == 0) {
						getRoarDiscountlist(1, false);
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} else if (RoarClass == 2) {
					bt_roarClass2.setBackgroundColor(getResources().getColor(
							R.color.white));
					bt_roarClass2.setTextColor(getResources().getColor(
							R.color.roar_title_color));

					if (mFavoraableList2.size() == 0) {
						getRoarDiscountlist(1, false);
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} else if (RoarClass == 3) {
					bt_roarClass3.setBackgroundColor(getResources().getColor(
							R.color.white));
					bt_roarClass3.setTextColor(getResources().getColor(
							R.color.roar_title_color));

					if (mFavoraableList3.size() == 0) {
						getRoarDiscountlist(1, false);
					} else {
						mHandler.sendEmptyMessage(1);
					}
				} else if (RoarClass == 4) {
					bt_roarClass4
							.setBackgroundResource(R.drawable.shape_linear_bg16);
					bt_roarClass4.setTextColor(getResources().getColor(
							R.color.roar_title_color));

					if (mFavoraableList4.size() == 0) {
						getRoarDiscountlist(1, false);
					} else {
						mHandler.sendEmptyMessage(1);
					}
				}

			}
		}
	}

	/**
	 * The handler is created on the main thread, so handleMessage runs there and may touch views.
	 * Message 1 follows a successful load or a cache switch, 101 follows a failed load, and 0
	 * marks the start of a request.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The panel state is set again below from the copied list's size, so an empty
				// result ends on the no-data panel.
				cotrolFailWidgetMiss(true, true);
				mPullToRefresLayout.onRefreshComplete();

				if (RoarClass == 1) {
					setCopyValue(mFavoraableList1);
				} else if (RoarClass == 2) {
					setCopyValue(mFavoraableList2);
				} else if (RoarClass == 3) {
					setCopyValue(mFavoraableList3);
				} else if (RoarClass == 4) {
					setCopyValue(mFavoraableList4);
				}

				if (mFavoraableList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				} else {
					cotrolFailWidgetMiss(true, true);
				}

				
				Log.i("share_log", mFavoraableList.size() + "");
				adapter.setList(mFavoraableList); // 将集合数据传递Adapter
				adapter.notifyDataSetChanged();
				closeProgress();
				break;
			case 101:
				mPullToRefresLayout.onRefreshComplete();

				if (RoarClass == 1) {
					setCopyValue(mFavoraableList1);
				} else if (RoarClass == 2) {
					setCopyValue(mFavoraableList2);
				} else if (RoarClass == 3) {
					setCopyValue(mFavoraableList3);
				} else if (RoarClass == 4) {
					setCopyValue(mFavoraableList4);
				}

				if (mFavoraableList.size() == 0) {
					cotrolFailWidgetMiss(true, false);
				} else {
					cotrolFailWidgetMiss(true, true);
				}
				adapter.setList(mFavoraableList);
				adapter.notifyDataSetChanged();
				closeProgress();
				break;
			case 0:
				showProgress();
				break;
			default:
				break;
			}
		}

		// This copies row references, so the displayed list and the class cache are separate lists
		// that share the same map objects.
		public void setCopyValue(ArrayList<Map<String, Object>> maplist) {
			mFavoraableList.clear();
			for (int i = 0; i < maplist.size(); i++) {
				mFavoraableList.add((Map<String, Object>) maplist.get(i));
			}
		}
	};

	// ListView 中某项被选中后的逻辑
	class ItemClickEvent implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// A row without store_id throws on toString and the exception is swallowed, so the tap
			// does nothing.
			try {
				Intent intent = new Intent(FavorableListActivity.this,
						ShopDetailActivity.class);
				intent.putExtra(
						"company_id",
						mFavoraableList.get(arg2).get("store_id")
								.toString());
				startActivity(intent);
			} catch (Exception e) {
			}
		}
	}

	// 加载显示失败
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		// There are three states. Online with rows shows the list and hides the failure panel.
		// Online without rows hides the refresh layout and shows the no-data image and text.
		// Offline hides the list and shows the network failure image and text.
		if (ifConnetNet) {
			if (ifpostData) {
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				listview.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.GONE);
			} else {
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData))
						.setImageResource(R.drawable.png_nodatato);
				((TextView) findViewById(R.id.tv_showhintinfo))
						.setText("暂时没有商家发布需求！");
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.VISIBLE);
			}
		} else {
			listview.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData))
					.setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail))
					.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	public void getPrivilegeClick(View view) {
		Intent intent = new Intent();
		intent.setClass(FavorableListActivity.this, SendAudioActivity.class);
		// The current class, 1 to 4, is passed on under the key roarClass.
		intent.putExtra("roarClass", RoarClass);
		startActivity(intent);
	}

	public void seePrivilegeListClick(View view) {
		Intent intent;
		// Logged-out users go to LoginActivity instead; onclickRoarOrder below does the same.
		if (!DE.isLogin()) {
			intent = new Intent(FavorableListActivity.this, LoginActivity.class);
		} else {
			intent = new Intent(FavorableListActivity.this,
					FavorableOrderActivity.class);
		}
		startActivity(intent);
	}

	public void onclickRoarOrder(View view) {
		Intent intent;
		if (!DE.isLogin()) {
			intent = new Intent(FavorableListActivity.this, LoginActivity.class);
		} else {
			intent = new Intent(FavorableListActivity.this,
					FavorableOrderActivity.class);
		}
		startActivity(intent);
	}

	@Override
	public void selectItem(int position) {
		// Only the displayed list loses the row; the class cache keeps it, so the next redisplay
		// of that class from the cache shows the row again.
		mFavoraableList.remove(position);
		adapter.setList(mFavoraableList);
		adapter.notifyDataSetChanged();

		Intent intent = new Intent(this, FavorableOrderActivity.class);
		intent.putExtra("isOrder", true);
		startActivity(intent);
	}

	View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Each of the four buttons maps to its class number; setRoarClassBg decides whether
			// anything changes.
			switch (v.getId()) {
			case R.id.bt_roarClass1:
				setRoarClassBg(1);
				break;
			case R.id.bt_roarClass2:
				setRoarClassBg(2);
				break;
			case R.id.bt_roarClass3:
				setRoarClassBg(3);
				break;
			case R.id.bt_roarClass4:
				setRoarClassBg(4);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * This is the selected class, 1 to 4, starting at 1; the fetch, the footer refresh and
	 * mHandler read it to choose a cache.
	 */
	int RoarClass = 1;
	
}
