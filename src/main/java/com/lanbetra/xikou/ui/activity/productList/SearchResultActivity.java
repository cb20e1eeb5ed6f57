/*
 * Shows a list of search results. onCreate reads the keyword, city and category from the launching
 * Intent, wires up the list, the back button and the address label, starts location updates and,
 * when online, sends one search request. The request callback appends the returned rows to
 * mProList and posts message codes to mHandler. Code 1 closes the progress indicator, toggles the
 * failure panel and refreshes the adapter, while codes 1001 and 1002 show a failure toast.
 * Location updates go to DE.setUserGpsX/Y, whose getters supply lat and lng to the search, and the
 * address is posted as code 2000 for the marquee label.
 */
package com.lanbetra.xikou.ui.activity.productList;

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
import com.lanbetra.xikou.ui.adapter.ProductListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationUtils;
import com.lanbetra.xikou.utils.MapUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/***
 * 搜索结果列表
 */
public class SearchResultActivity extends BaseActivity {
	private ListView listView;
	private TextView marqueeAdress;
	private LocationUtils locationUtils;
	private View emptyLayout;
	/**
	 * The adapter and the item-click handler share this list instance, and the search callback
	 * appends to it, so a row position in the ListView is the same index here.
	 */
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	String distance = "";// 经过计算的距离
	private ProductListAdapter adapter;
	private String searchKey = "";
	private String currentCity = "";
	private int searchType = 1;//分类id
	private LinearLayout linear_showFail;//数据获取失败正在加载隐藏层
	// 无数据,无网络布局点击监听
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.prolist_no_data_page:
				break;
			case R.id.img_prolist_back:
				finish();
				break;
			}
		}
	};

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
				// With rows, the failure panel is hidden; with zero rows, the no-data panel is
				// shown, and the adapter is refreshed either way.
				if (mProList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				adapter.setList(mProList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				cotrolFailWidgetMiss(true, false);
				ToastManager.getInstance(SearchResultActivity.this).showToast(
						(msg.obj == null ? "数据获取失败,请稍候再试" : msg.obj) + "");
				break;
			// 显示当前所在的地址信息
			case 2000:
				// Blank addresses are ignored, so the label keeps the last non-blank address it
				// was given.
				if (!StringUtil.isBlank(msg.obj)) {
					marqueeAdress.setText(msg.obj.toString());
					adapter.notifyDataSetChanged();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search_result);
		((TextView) findViewById(R.id.common_title_tx)).setText("搜索结果");
		Intent intent = getIntent();
		if (intent != null) {
			// getStringExtra returns null for a missing extra; searcheAction sends an empty string
			// for a null key or city, and a missing category defaults to 1.
			searchKey = intent.getStringExtra("key");// 搜索内容
			currentCity = intent.getStringExtra("city");
			searchType = intent.getIntExtra("searchClass", 1);
			Log.i("", "searchType:" + searchType);
		}
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		listView = (ListView) findViewById(R.id.search_result_list);
		adapter = new ProductListAdapter(this, listView);
		// The adapter gets the same list instance that the request callback fills later.
		adapter.setList(mProList);
		listView.setAdapter(adapter);// 适配数据源
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Map<String, Object> map = mProList.get(position);
				Intent intent = new Intent(SearchResultActivity.this, ShopDetailActivity.class);
				intent.putExtra("company_id", StringUtil.Object2String(map.get("company_id")));
				startActivity(intent);
			}
		});
		marqueeAdress = (TextView) findViewById(R.id.tv_searchresult_address);
		// A TextView marquee only scrolls while the view is selected.
		marqueeAdress.setSelected(true);
		getCurrentLocation();
		Log.i("", "lat:" + DE.getUserGpsX() + "lng:" + DE.getUserGpsY());
		emptyLayout = (View) findViewById(R.id.prolist_no_data_page);
		emptyLayout.setOnClickListener(clickListener);// 无数据布局监听
		findViewById(R.id.img_prolist_back).setOnClickListener(clickListener);
		// When offline, no request is sent and the network-failure panel is shown instead.
		if (NetworkUtil.isOnline(this)) {
			searcheAction();
		} else {
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(this).showToast("获取数据失败！请检查您的网络");
		}
	}

	/**
	 * 搜索需要的必要参数
	 */
	private void searcheAction() {
		// Code 0 shows the progress indicator before the request; each outcome path below posts 1,
		// 1001 or 1002, and each of those closes it.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("keyword", (searchKey == null ? "" : searchKey));// 搜索框里的内容
		params.put("city", (currentCity == null ? "" : currentCity));// 定位城市
		params.put("searchClass", searchType);// 分类id
		params.put("lat", DE.getUserGpsX());// 当前位置gps
		params.put("lng", DE.getUserGpsY());
		Log.i("otherinterface/searchlist", params.toString());
		try {
			DE.serverCall("otherinterface/searchlist", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code,
						String desc, Map<String, Object> request_params) {
					Log.i("SearchResultActivity--->", "request_params:" + request_params);
					if (success) {
						try {
							Log.i("SearchResultActivity--->", "data:" + data);
							// This cast is unchecked; if data is not a List, or is null, the
							// exception is caught and code 1001 is posted. Rows are appended to
							// the existing list rather than replacing it.
							mProList.addAll((List<Map<String, Object>>) data);// 获得数据
							mHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							Message msg = Message.obtain(mHandler, 1001,
									"数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						// The server's desc becomes the toast text, or the default text if desc is
						// null.
						Message msg = Message.obtain(mHandler, 1002,
								desc);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			// An exception thrown while issuing the request is reported the same way as a parse
			// failure.
			Message msg = Message
					.obtain(mHandler, 1001, "数据获取/解析失败...");
			mHandler.sendMessage(msg);
			e.printStackTrace();
		}
	}

	public void getCurrentLocation() {
		// Each location fix is stored through DE.setUserGpsX/Y, and the address is forwarded to
		// the handler as code 2000; the instance is kept so onDestroy can call remove().
		locationUtils = new LocationUtils(this, 1,
				new LocationUtils.Loclistener() {
					@Override
					public void onStatusUpdate(int e) {
					}

					@Override
					public void onLocationPonitUpdate(LocationPonit ponit) {
						DE.setUserGpsX(ponit.latitude);
						DE.setUserGpsY(ponit.longitude);
					}

					@Override
					public void onLocationCityUpdate(String city, String address) {
						Message msg = Message.obtain();
						msg.what = 2000;
						msg.obj = address;
						mHandler.sendMessage(msg);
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
		// Closing the progress indicator on pause means it does not stay up while the page is
		// hidden.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
		if (locationUtils != null) {
			locationUtils.remove();
		}
	}

	/** 计算当前位置离店家的距离 */
	private List<Map<String, Object>> getData(Message mess, String distan) {
		Map<String, Object> map = (Map<String, Object>) mess.obj;
		try {
			String slat = StringUtil.Object2String(map.get("ypos"));// 纬度坐标
			String slng = StringUtil.Object2String(map.get("xpos"));// 经度坐标
			double lat = Double.parseDouble(slat);
			double lng = Double.parseDouble(slng);
			distance = MapUtils.getDistance(lat, lng);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (!mProList.isEmpty()) {
			// 对距离进行排序
			Collections.sort(mProList, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> object1, Map<String, Object> object2) {
					return ((String) object1.get(distance))
							.compareTo((String) object2.get(distance));
				}

			});
		}
		return mProList;
	}

	/** 无网络操作的控制 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		if (ifConnetNet) {// 能连接网络
			if (ifpostData) {// 有数据显示列表
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			} else {// 无数据,显示无数据界面
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		} else {// 不能连接网络
			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}
}
