/*
 * Shows a paged, pull-to-refresh list of take-out shops, loaded from the "takeout/storelist"
 * server call and filtered by area, shop category, sort order and an optional shop-name search.
 * Every query goes through getSearchData, whose callback fills mProList and the shared
 * Constant.mTakeOutList cache and then posts a message to mHandler, which rebinds the adapter and
 * switches between list, empty and network-failure views. On creation, a cached list younger than
 * five minutes is shown without a request. Three drop-down popups change the filter fields and
 * then call getSearchData again. Tapping a row or its inner area opens a shop detail or ordering
 * screen, with the row's map as the data.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.TakeOutAdapter;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshBase;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.LocationUtils;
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

/**
 * Holds the filter state (area_id, topclass_id, sortClass, curStoreName) and the paging state
 * (curPage), which every later request reuses, so pull-down, pull-up and popup choices keep the
 * other filters.
 */
public class TakeOutList extends BaseActivity {
	/**
	 * 地址选择PopupWindow
	 */
	PopupWindow areaPopupWindow;
	/**
	 * 地址列表
	 */
	ListView area_listView;
	/**
	 * 地址集合
	 */
	private List<Map<String, Object>> areaList = new ArrayList<Map<String, Object>>();
	/**
	 * 地址子项
	 */
	HashMap<String, Object> area_map;
	/**
	 * 视图
	 */
	View viewArea;
	/**
	 * 餐馆类型PopupWindow
	 */
	PopupWindow menuPopupWindow;
	/**
	 * 餐馆类型列表
	 */
	ListView menu_listView;
	/**
	 * 餐馆类型集合
	 */
	private List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
	/**
	 * 餐馆类型子项
	 */
	HashMap<String, Object> menu_map;
	/**
	 * 餐馆类型视图
	 */
	View viewMenu;
	/**
	 * 排序方式PopupWindow
	 */
	PopupWindow sortPopupWindow;
	/**
	 * 排序方式列表
	 */
	ListView sort_listView;
	/**
	 * 排序方式子项
	 */
	private List<Map<String, Object>> sortList = new ArrayList<Map<String, Object>>();
	View viewSort;
	/**
	 * 透明层
	 */
	View tranBg;
	/**
	 * 类型菜单
	 */
	private LinearLayout linear_menu_type;
	/**
	 * 排序方式
	 */
	private LinearLayout linear_sort_type;
	/**
	 * 全部类别
	 */
	TextView tv_menu_type;
	/**
	 * 距离排序
	 */
	TextView tv_sort_type;
	/**
	 * 全部类别
	 */
	ImageView tv_menu_type_img;
	/**
	 * 距离排序
	 */
	ImageView tv_sort_type_img;
	/**
	 * 背景阴影
	 */
	View layout_bg01;
	/**
	 * 数据失败提示布局
	 */
	private LinearLayout linear_showFail;
	/**
	 * 准确定位地址
	 */
	TextView current_address;
	/**
	 * 外卖总列表
	 */
	PullToRefreshListView mPullListView;
	ListView listview;
	TakeOutAdapter adapter;/**外卖总的适配器*/
	LayoutInflater inflater;

	/**
	 * Rows the adapter shows; row positions from clicks index straight into it, so it must match
	 * what is on screen.
	 */
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	private List<Map<String, Object>> mProListtemp = new ArrayList<Map<String, Object>>();
	/**
	 * 1、月销量2、起送价3、配送费4、距离
	 */
	int sortClass = 4;
	/**
	 * Rows asked for per request; it is also handed to setCurIfPullLoadEnabled with the current
	 * row count after each load.
	 */
	private int pageSize = 30;
	/**
	 * Last page requested; pull-up bumps it before the request, a failed load-more rolls it back
	 * and a first-page result resets it to 1.
	 */
	private int curPage = 1;
	/**
	 * Name filter of the last first-page query, reused by pull-up so later pages keep the same
	 * search.
	 */
	private String curStoreName = "";
	/**
	 * 默认城市ID
	 */
	private String area_id = MainActivity.initCity;
	/**
	 * 大类别ID ""表示全部
	 */
	private String topclass_id = "";
	public static int curOnclickItem = -1;

	/**
	 * Set to the live activity in onCreate so other code can reach it statically.
	 */
	public static TakeOutList instance = null;

	private com.lanbetra.xikou.utils.LocationUtils locationUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.tack_out_main);
		instance = this;
		// Seeds the visible list from the shared cache so a recent list reappears without a
		// network round trip.
		for (int i = 0; i < Constant.mTakeOutList.size(); i++) {
			mProList.add(Constant.mTakeOutList.get(i));
		}

		inflater = LayoutInflater.from(this);
		/**
		 * 初始化控件
		 */
		findView();
		/**
		 * 判断是否有网络 正常调判断是否加载了缓存数据
		 */
		if (NetworkUtil.isOnline(TakeOutList.this)) {
			getCurrentLocation();/**获取当前定位*/
			try {
				Log.i("waimai", "--------:" + mProList.size());
				if (mProList.size() == 0) {
					Log.i("waimai", "--------:" + 1);
					showLoading();
					Log.i("waimai", "--------:" + 1);
					getSearchData(pageSize, false, area_id, topclass_id,
							sortClass, 1, "");
				} else {
					Log.i("waimai", "--------:" + 3);
					// Cache expiry is 5 * 60 * 1000 = 300000 ms: a list stamped 6 minutes ago
					// (360000 ms) is dropped and refetched, one stamped 4 minutes ago is shown as
					// is.
					if (new Date().getTime() - Constant.mTakeOutList_T > 5 * 60 * 1000) {
						Constant.mTakeOutList.clear();
						showLoading();
						getSearchData(pageSize, false, area_id, topclass_id,
								sortClass, 1, "");
                    } else {
						// Fresh cache path: only binds the copied rows; no store request is made
						// here.
						adapter.setList(mProList);
                        listview.setAdapter(adapter);
					}
				}
			} catch (Exception e) {
				Log.i("waimai", "--------:" + e.toString());
			}
			// Category list for the menu popup is fetched on every online start, whichever branch
			// above ran.
			get_menu_class();
		} else {
			// Offline start: (false, false) hides the list and shows the "network failed" icon and
			// text with the retry image.
			cotrolFailWidgetMiss(false, false);
		}

		/**
		 * 初始化弹出层
		 */
		initControls();
		((ImageView) findViewById(R.id.iv_reloadData))
				.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View arg0) {
						// Retry image: always re-locates and reloads page 1 with the current
						// filters, or only toasts when still offline.
						if (NetworkUtil.isOnline(TakeOutList.this)) {
							getCurrentLocation();/**获取当前定位*/
							try {
								showLoading();
								getSearchData(pageSize, false, area_id,
										topclass_id, sortClass, 1, "");
							} catch (Exception e) {
							}
							get_menu_class();
						} else {
							ToastManager.getInstance(TakeOutList.this)
									.showToast("获取数据失败！请检查您的网络");
						}
					}
				});
		/**
		 * 设置刷新 more
		 */
		mPullListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Online, the list is emptied before the request is sent. A first-page
						// result clears it again on arrival.
						if (NetworkUtil.isOnline(TakeOutList.this)) {
							mProList.clear();
							adapter.notifyDataSetChanged();
						}
						Log.d("yangli", "FLAG---ref--=setOnHeaderRefreshListener");
						getSearchData(pageSize, false, area_id, topclass_id,
								sortClass, 1, "");
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						Log.d("yangli", "FLAG---more--=setOnFooterRefreshListener");
						// Pre-increment means the request carries the next page number: from
						// curPage 2 it asks for page 3 with the stored name filter.
						getSearchData(pageSize, true, area_id, topclass_id,
								sortClass, ++curPage, curStoreName);
					}
				});

		/**
		 * 控件监听器设置
		 */

		linear_menu_type.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// Toggle: a second tap dismisses, and the dismiss listener set in initControls
				// fades the overlay out and restores the label colour and icon.
				if (menuPopupWindow.isShowing()) {
					menuPopupWindow.dismiss();
				} else {
					menuPopupWindow.showAsDropDown(layout_bg01);
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,
							1.0f);
					alphaAnimation.setDuration(500);
					tranBg.setAnimation(alphaAnimation);
					tranBg.setVisibility(View.VISIBLE);
					tv_menu_type.setTextColor(0xffd70007);
					tv_menu_type_img
							.setImageResource(R.drawable.prolist_food_pressed);
				}
			}
		});

		// 排序方式
		linear_sort_type.setOnClickListener(new View.OnClickListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onClick(View arg0) {
				// Same toggle as the category menu, but anchored under the sort label; its own
				// dismiss listener resets the sort label.
				if (sortPopupWindow.isShowing()) {
					sortPopupWindow.dismiss();
				} else {
					sortPopupWindow.showAsDropDown(tv_sort_type);
					AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f,
							1.0f);
					alphaAnimation.setDuration(500);
					tranBg.setAnimation(alphaAnimation);
					tranBg.setVisibility(View.VISIBLE);
					tv_sort_type.setTextColor(0xffd70007);
					tv_sort_type_img
							.setImageResource(R.drawable.prolist_food_pressed);
				}
			}
		});

	}

	/**
	 * 初始化弹出层
	 */
	@SuppressWarnings("deprecation")
	private void initControls() {

		inflater = LayoutInflater.from(this);

		// Menu and sort popups inflate the same layout separately, so each gets its own ListView
		// and adapter.
		viewArea = inflater.inflate(R.layout.popup_area, null);
		area_listView = (ListView) viewArea.findViewById(R.id.area_list);

		viewMenu = inflater.inflate(R.layout.popup_menu_type, null);
		menu_listView = (ListView) viewMenu.findViewById(R.id.menu_type_list);

		menu_listView.setDivider(null);

		viewSort = inflater.inflate(R.layout.popup_menu_type, null);
		sort_listView = (ListView) viewSort.findViewById(R.id.menu_type_list);

		sort_listView.setDivider(null);

		// 设置城市的Adapter
		SimpleAdapter simp = new SimpleAdapter(TakeOutList.this, areaList,
				R.layout.popup_area_item, new String[]{"area_name"},
				new int[]{R.id.area_item_name});
		area_listView.setAdapter(simp);
		area_listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int postion, long arg3) {
				Log.i("waimai", "area_listView____postion:" + postion);
				// Picking an area only changes area_id; the category and sort filters stay, and
				// page 1 is reloaded.
				HashMap<String, Object> map = (HashMap<String, Object>) areaList.get(postion);
				String area_name = StringUtil.Object2String(map.get("area_name"));
				area_id = StringUtil.Object2String(map.get("area_id"));

				Log.i("waimai", "area_name:" + area_name + "///area_id:" + area_id);
				areaPopupWindow.dismiss();
				// Unlike the category picker, the list is not cleared first, so old rows stay
				// visible until the reply replaces them.
				getSearchData(pageSize, false, area_id,
						topclass_id, sortClass, 1, "");
			}
		});

		areaPopupWindow = new PopupWindow(viewArea, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		areaPopupWindow.setOutsideTouchable(true);
		areaPopupWindow.setTouchable(true);
		areaPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		areaPopupWindow.setFocusable(true);

		// 设置餐馆类别的Adapter
		SimpleAdapter simp2 = new SimpleAdapter(TakeOutList.this, menuList,
				R.layout.popup_area_item2, new String[]{"class_name"},
				new int[]{R.id.area_item_name});
		menu_listView.setAdapter(simp2);
		menu_listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
											int postion, long arg3) {

						HashMap<String, Object> map = (HashMap<String, Object>) menuList
								.get(postion);
						String class_name = StringUtil.Object2String(map
								.get("class_name"));
						topclass_id = StringUtil.Object2String(map
								.get("topclass_id"));

						Log.i("waimai", "topclass_id:" + topclass_id
								+ "///class_name:" + class_name);
						tv_menu_type.setText(class_name);

						menuPopupWindow.dismiss();
						// Clears rows before the request so shops of the previous category don't
						// remain while the new page loads.
						mProList.clear();
						adapter.notifyDataSetChanged();
						getSearchData(pageSize, false, area_id,
								topclass_id, sortClass, 1, "");
					}
				});

		menuPopupWindow = new PopupWindow(viewMenu,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuPopupWindow.setOutsideTouchable(true);
		menuPopupWindow.setTouchable(true);
		// ARGB colour: alpha 0xB0 (176 of 255) over black, a dark translucent backdrop for the
		// category popup.
		ColorDrawable dw = new ColorDrawable(0xB0000000);
		menuPopupWindow.setBackgroundDrawable(dw);
		menuPopupWindow.setFocusable(true);
		menuPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimation.setDuration(500);
				tranBg.setAnimation(alphaAnimation);
				tranBg.setVisibility(View.GONE);
				tv_menu_type.setTextColor(Color.BLACK);
				tv_menu_type_img
						.setImageResource(R.drawable.prolist_food_normal);
			}
		});

		// 设置排序方式的Adapter
		// sortClass: 1、月销量2、起送价3、配送费4、距离
		Map<String, Object> map1 = new HashMap<String, Object>();
		// Row order must match the sortClass codes: position 0..3 becomes sortClass 1..4 in the
		// click handler below.
		map1.put("class_name", "月销量");
		sortList.add(map1);

		Map<String, Object> map2 = new HashMap<String, Object>();
		map2.put("class_name", "起送价");
		sortList.add(map2);

		Map<String, Object> map3 = new HashMap<String, Object>();
		map3.put("class_name", "配送费");
		sortList.add(map3);

		Map<String, Object> map4 = new HashMap<String, Object>();
		map4.put("class_name", "距离");
		sortList.add(map4);

		SimpleAdapter simp3 = new SimpleAdapter(TakeOutList.this, sortList,
				R.layout.popup_area_item2, new String[]{"class_name"},
				new int[]{R.id.area_item_name});
		sort_listView.setAdapter(simp3);
		sort_listView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1,
											int postion, long arg3) {

						HashMap<String, Object> map = (HashMap<String, Object>) sortList
								.get(postion);
						String class_name = StringUtil.Object2String(map
								.get("class_name"));
						tv_sort_type.setText(class_name);

						sortPopupWindow.dismiss();

						// Position plus one gives the code, e.g. tapping "起送价" at position 1 gives
						// sortClass 2; re-tapping the current choice (the default 4 is "距离") sends
						// no request.
						if (sortClass != postion + 1) {
							sortClass = postion + 1;
							getSearchData(pageSize, false, area_id,
									topclass_id, sortClass, 1, "");
						}

					}
				});

		sortPopupWindow = new PopupWindow(viewSort,
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		sortPopupWindow.setOutsideTouchable(true);
		sortPopupWindow.setTouchable(true);
		sortPopupWindow.setBackgroundDrawable(new BitmapDrawable());
		sortPopupWindow.setFocusable(true);
		sortPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
				alphaAnimation.setDuration(500);
				tranBg.setAnimation(alphaAnimation);
				tranBg.setVisibility(View.GONE);
				tv_sort_type.setTextColor(Color.BLACK);
				tv_sort_type_img
						.setImageResource(R.drawable.prolist_food_normal);
			}
		});

	}

	/**
	 * Must run before any request result arrives, since the handler uses adapter, listview and
	 * mPullListView created here.
	 */
	public void findView() {

		/**
		 * 透明层
		 */
		tranBg = findViewById(R.id.layout_tranbg);
		layout_bg01 = findViewById(R.id.layout_bg01);
		/**
		 * 左右功能事件
		 */
		tv_menu_type_img = (ImageView) findViewById(R.id.tv_menu_type_img);
		tv_sort_type_img = (ImageView) findViewById(R.id.tv_sort_type_img);
		linear_menu_type = (LinearLayout) findViewById(R.id.linear_menu_type);
		linear_sort_type = (LinearLayout) findViewById(R.id.linear_sort_type);
		current_address = (TextView) findViewById(R.id.textview_current_address);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);

		/**
		 * 菜品/排序
		 */
		tv_menu_type = (TextView) findViewById(R.id.tv_menu_type);
		tv_sort_type = (TextView) findViewById(R.id.tv_sort_type);
		tv_menu_type.setText("全部类别");

		/**
		 * mPullListView
		 */
		mPullListView = (PullToRefreshListView) findViewById(R.id.pulllist);

		/**
		 * 配置：禁止上拉加载，启用滚动加载
		 */
		mPullListView.setPullLoadEnabled(false);
		// More pages are loaded by scrolling to the end, which fires onPullUpToRefresh, instead of
		// by pulling up.
		mPullListView.setScrollLoadEnabled(true);

		listview = mPullListView.getRefreshableView();

		adapter = new TakeOutAdapter(TakeOutList.this);

		// Inner-area tap on a row: opens the ordering screen for that shop, but only when it is
		// taking orders.
		adapter.setlinearClickListener(new TakeOutAdapter.linearClick() {
			@Override
			public void onlinearClick(int position) {
				try {
					Map<String, Object> data_item = null;
					data_item = mProList.get(position);
					// Stored as the selected shop before the open check, so a closed shop is also
					// recorded.
					Constant.selectTakeoutShoper = data_item;
					// A missing "flag_inbusy" key throws, and the catch below turns that into the
					// "data failed" toast.
					if (data_item.get("flag_inbusy").toString().equals("true")) {

						// store_id must be a numeric String; any other value throws and ends in
						// the same toast, so no screen opens.
						int store_id = Integer.parseInt((String) data_item.get(
								"store_id"));
						String out_price = StringUtil.Object2String(data_item.get("out_price"));
						String send_out_price = StringUtil.Object2String(data_item.get("send_out_price"));
						Intent intent = new Intent(TakeOutList.this, TakeShoperFoodlistActivity.class);
						intent.putExtra("sendingFee", out_price);
						intent.putExtra("deliveryFee", send_out_price);
						intent.putExtra("company_id", "" + store_id);
						intent.putExtra("stars", "" + data_item.get("stars").toString());
						intent.putExtra("send_out_time", data_item.get("send_out_time").toString());
						intent.putExtra("store_month_sale", data_item.get("store_month_sale").toString());
						intent.putExtra("store_name", data_item.get("store_name").toString());
						intent.putExtra("mobile", data_item.get("mobile").toString());
						intent.putExtra("address", data_item.get("address").toString());
						intent.putExtra("out_area", data_item.get("out_area").toString());
						Log.i("address", "" + data_item.get("address"));

						startActivity(intent);
					} else {
						ToastManager.getInstance(TakeOutList.this)
								.showToast("当前店铺暂未营业!");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastManager.getInstance(TakeOutList.this).showToast("数据获取/解析失败...");
				}
			}
		});
		// Tapping the rest of a row opens the shop detail with canOrder false, whatever the shop's
		// open state.
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			// 到餐馆详情
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
									long arg3) {

				Intent intent = new Intent(TakeOutList.this, ShopDetailActivity.class);
				intent.putExtra("canOrder", false);
				intent.putExtra("company_id", ((Map<String, Object>) mProList.get(arg2)).get("store_id").toString());
				startActivity(intent);
			}
		});
		/**
		 * 快速下单控件
		 */
		TextView tv_kuaisuBuy = (TextView) findViewById(R.id.tv_kuaisuBuy);
		tv_kuaisuBuy.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent();
				intent.setClass(TakeOutList.this,
						QuickPlaceOrderActivity.class);
				startActivity(intent);
			}
		});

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
		// 取消进度框
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
		// Releases the last LocationUtils created by getCurrentLocation.
		if (locationUtils != null) {
			locationUtils.remove();
		}
	}

	// 菜单类别
	public void get_menu_class() {
		// Sent without parameters; the reply is reported through mHandler codes 5, 1001 or 1002.
		DE.serverCall("takeout/get_menu_class", null, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data,
										  boolean success, int code, String desc,
										  Map<String, Object> request_params) {
				Log.d("waimai", "请求参数=" + data);
				if (success) {
					try {

						Log.d("waimai", "请求参数=" + request_params);
						Log.d("waimai ", "FLAG------takeout/get_menu_class=" + data);
						menuList.clear();
						// The reply must be a list of maps; anything else throws and is reported
						// as code 1001.
						menuList.addAll((List<Map<String, Object>>) data);
						HashMap<String, Object> map2 = new HashMap<String, Object>();
						map2.put("topclass_id", "");
						map2.put("class_name", "全部类别");
						// The "all" entry goes last, with topclass_id "" so picking it clears the
						// category filter.
						menuList.add(map2);
						mHandler.sendEmptyMessage(5);
					} catch (Exception e) {
						Message msg = Message.obtain(mHandler,
								1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				} else {
					// Code 1002 has no case in mHandler, so a failed category call changes nothing
					// on screen.
					Message msg = Message.obtain(mHandler,
							1002, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	/**
	 * 获取当前地理位置
	 */
	public void getCurrentLocation() {
		// Each call builds a new locator; only coordinate updates are used, city and status
		// updates are ignored.
		locationUtils = new LocationUtils(this, 1,
				new LocationUtils.Loclistener() {
					@Override
					public void onStatusUpdate(int i) {
					}

					@Override
					public void onLocationPonitUpdate(LocationPonit ponit) {
						// Latitude goes into the X slot and longitude into Y, which getSearchData
						// sends as member_lat and member_lng.
						DE.setUserGpsX(ponit.latitude);
						DE.setUserGpsY(ponit.longitude);
					}

					@Override
					public void onLocationCityUpdate(String cityName, String detail) {
					}
				});
	}

	/**
	 * 根据指定参数来刷新列表
	 */
	public void getSearchData(final int pagesize, final boolean appendData,
							  String mall_id, String topclass_id, int sortClass, final int curPage,
							  String store_name) {

		Map<String, Object> params = new HashMap<String, Object>();
		// "loadmore" is echoed back in request_params, and the callback uses it to choose between
		// append and replace.
		params.put("page", curPage);
		params.put("pagesize", pagesize);
		params.put("loadmore", appendData);
		params.put("sortClass", sortClass);
		params.put("mall_id", mall_id);
		// The same area value is sent under both keys.
		params.put("city_name", mall_id);
		params.put("topclass_id", topclass_id);
		params.put("store_name", store_name);
		// Only first-page queries set the name filter; load-more keeps the one already stored.
		if (!appendData) {
			curStoreName = store_name;
		}
		// Coordinates come from DE first, then LocationService; with neither the toast shows but
		// the request is still sent without them.
		if (!DE.getUserGpsX().equals("")) {
			params.put("member_lat", DE.getUserGpsX());
			params.put("member_lng", DE.getUserGpsY());
		} else if (!LocationService.latitude.equals("")) {
			params.put("member_lat", LocationService.latitude);
			params.put("member_lng", LocationService.longitude);
		} else {
			ToastManager.getInstance(this).showToast("当前网络环境不稳定，请退出重试!");
		}

		Log.i("waimai", "区域ID：" + mall_id + "类别ID" + topclass_id);
		DE.serverCall("takeout/storelist", params,
				new ServerCallback() {
					@Override
					public boolean serverCallback(String name, Object data,
												  boolean success, int code, String desc,
												  Map<String, Object> request_params) {

						Log.d("yangli2", "请求参数=" + request_params);
						Log.d("yangli2", "FLAG------returndata=" + data);
						if (data != null) {
							try {
								boolean load;
								// 正常数据加载解析
								if (request_params.get("loadmore") == null) {
									load = false;
								} else {
									load = (boolean) request_params
											.get("loadmore");
								}
								// Load-more pages are appended to both lists; curPage already
								// holds the new page.
								if (load) {
									List<Map<String, Object>> list = ((List<Map<String, Object>>) data);
									mProList.addAll(list);
									Constant.mTakeOutList.addAll(list);
								} else {
									mProList.clear();
									// Any first-page result, whatever started it, resets paging so
									// the next pull-up asks for page 2.
									TakeOutList.this.curPage = 1;// 刷新
                                    List<Map<String, Object>> list = ((List<Map<String, Object>>) data);
                                    mProList.addAll(list);
                                    Constant.mTakeOutList_T = new Date().getTime();
                                    // Every first-page load restamps the cache time and replaces
                                    // the shared list's contents. Load-more pages are appended to
                                    // it as well.
                                    Constant.mTakeOutList.clear();
                                    Constant.mTakeOutList.addAll(list);
								}
								mHandler.sendEmptyMessage(4);
							} catch (Exception e) {
								Message msg = Message
										.obtain(mHandler,
												1001,
												"数据获取/解析失败...");
								mHandler.sendMessage(msg);
								e.printStackTrace();
							}

						} else {
							// Null data after load-more undoes the increment: a failed page 3 sets
							// curPage back to 2, so the next scroll retries page 3.
							if (appendData) {
								TakeOutList.this.curPage = curPage - 1;
							}
							Message msg = Message.obtain(mHandler, 1003, desc);
							mHandler.sendMessage(msg);
						}
						return false;
					}
				});
	}

	/**
	 * Runs on the main thread, so server callbacks post here instead of touching views themselves.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
				case 0:
					showProgress();
					break;
				case 1:
					// 动态刷新
					closeProgress();
					adapter.notifyDataSetChanged();
					adapter.setList(mProList);
					listview.setAdapter(adapter);
					if (mProList.size() > 0) {
						cotrolFailWidgetMiss(true, true);
					} else {
						cotrolFailWidgetMiss(true, false);
					}
					setCurIfPullLoadEnabled(mPullListView, curPage,
							mProList.size(), pageSize);
					break;
				// Success: rebinds the current rows, shows the list or the "no data" view, and
				// passes the counts to setCurIfPullLoadEnabled.
				case 4:
					closeProgress();
					try {
						Log.i("waimai", "///mProList.size:" + mProList.size());
						adapter.setList(mProList);
						listview.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						if (mProList.size() > 0) {
							cotrolFailWidgetMiss(true, true);
						} else {
							cotrolFailWidgetMiss(true, false);
						}
						setCurIfPullLoadEnabled(mPullListView, curPage,
								mProList.size(), pageSize);
					} catch (Exception ec) {
						Log.i("waimai", "ec+" + ec.toString());
					}

					break;

				case 2:
					closeProgress();
					break;
				// No data from the store call: same rebind as code 4, so an empty list shows the
				// "no data, tap to retry" view.
				case 1003:
					closeProgress();
					// The toast appears only when the server's desc is non-blank, but it always
					// shows the fixed "no shops found" text.
					if (!StringUtil.isBlank(msg.obj)) {
						ToastManager
								.getInstance(TakeOutList.this)
								.showToast(StringUtil.Object2String("没有搜到相关商家！"));
					}

					adapter.setList(mProList);
					listview.setAdapter(adapter);
					adapter.notifyDataSetChanged();
					if (mProList.size() > 0) {
						cotrolFailWidgetMiss(true, true);
					} else {
						cotrolFailWidgetMiss(true, false);
					}
					setCurIfPullLoadEnabled(mPullListView, curPage,
							mProList.size(), pageSize);
					break;
				// Parse failure keeps whatever rows are already bound and only updates the
				// visibility and load-more state.
				case 1001:// 解析失败
					closeProgress();
					if (!StringUtil.isBlank(msg.obj)) {
						ToastManager
								.getInstance(TakeOutList.this)
								.showToast(StringUtil.Object2String("没有搜到相关商家！"));
					}
					if (mProList.size() > 0) {
						cotrolFailWidgetMiss(true, true);
					} else {
						cotrolFailWidgetMiss(true, false);
					}
					setCurIfPullLoadEnabled(mPullListView, curPage,
							mProList.size(), pageSize);
					break;
				default:
					break;
			}
		}
	};

	/**
	 * Hides the list and retry controls and shows the loading layout until a handler message calls
	 * cotrolFailWidgetMiss.
	 */
	public void showLoading() {
		mPullListView.setVisibility(View.GONE);
		((LinearLayout) findViewById(R.id.linear_loading))
				.setVisibility(View.VISIBLE);
		((ImageView) findViewById(R.id.iv_reloadData))
				.setVisibility(View.GONE);
		((TextView) findViewById(R.id.tv_showhintinfo))
				.setVisibility(View.GONE);
	}

	/*
	 * 控制加载失败提示控件的显示
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		((LinearLayout) findViewById(R.id.linear_loading))
				.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.iv_reloadData))
				.setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tv_showhintinfo))
				.setVisibility(View.VISIBLE);
		// Three outcomes: list visible (data), "no data" image and text (online but empty), or
		// "network failed" image and text (offline).
		if (ifConnetNet) {
			if (ifpostData) {
				mPullListView.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.GONE);
			} else {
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
	 * 左侧按钮
	 */
	@Override
	public void leftbuttonclick(View view) {
		// The title bar's left button closes the screen.
		finish();
	}

	/**
	 * 切换到搜索模式
	 *
	 * @param view
	 */
	public void switchSearch(View view) {
		((RelativeLayout) findViewById(R.id.prodetail_title_bar_layout12))
				.setVisibility(View.VISIBLE);

	}

	public void returnBefore(View view) {
		try {
			((RelativeLayout) findViewById(R.id.prodetail_title_bar_layout12))
					.setVisibility(View.GONE);
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			// getCurrentFocus() returns null when no view has focus; the resulting exception is
			// swallowed, so the search bar still closes.
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}

	/**
	 * 店铺查找
	 *
	 * @param view
	 */
	public void searchShoper(View view) {
		try {
			EditText et_shoperName = (EditText) findViewById(R.id.et_shoperName);
			Log.i("takeoutlist", "-----------1");
			// Empty input only closes the search bar; no request is made.
			if (!ComponentValue.ifInputIsNoNull(et_shoperName)) {
				((RelativeLayout) findViewById(R.id.prodetail_title_bar_layout12))
						.setVisibility(View.GONE);
			} else {
				Log.i("takeoutlist", "-----------2");
				// Page-1 search by name; getSearchData stores the name so scroll-loaded pages keep
				// matching it.
				getSearchData(pageSize, false, area_id, topclass_id, sortClass,
						1, ComponentValue.getEditTextData(et_shoperName));
			}
			// The field is cleared after each search, so the filter is held only in curStoreName.
			et_shoperName.setText("");
			InputMethodManager manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
	}
}
