/*
 * Shows an area grid and a menu-category grid for the current city, each filled by its own server
 * request, and opens RestaurantActivity for a tapped item. onCreate binds views, shows the city
 * from MainActivity.initCity or the launching intent, and starts both requests when online.
 * Callbacks only fill areaList or greenList and post a message; mHandler binds the adapters and
 * shows errors on the handler's thread. Tapping the current-address row opens CityChooseActivity
 * for a result, and a returned city is saved to preferences and reloads only the area grid.
 */
package com.lanbetra.xikou.ui.activity.treat;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.location.CityChooseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.GreensGridAdapter;
import com.lanbetra.xikou.ui.adapter.ShopGridAdapter;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RendezvousActivity extends BaseActivity {
	
	/**
	 * Assigned the newest instance in each onCreate.
	 */
	public static RendezvousActivity instance = null;

	/**
	 * Area rows from treat/get_circle; shopGridView click positions index straight into this list.
	 */
	private List<Map<String, Object>> areaList = new ArrayList<Map<String, Object>>();
	/**
	 * Menu-category rows from treat/get_menu_class; greensGridView click positions index straight
	 * into this list.
	 */
	private List<Map<String, Object>> greenList = new ArrayList<Map<String, Object>>();
	private GridView shopGridView;
	ShopGridAdapter adapter;
	
	private GridView greensGridView;
	GreensGridAdapter greensAdapter;

	/**
	 * Holds the city label text: first MainActivity.initCity, then the intent's mainAddress unless
	 * that resolves to an empty string.
	 */
	private String Address = "";

	TextView txt_address;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);// 去掉标题栏
		setContentView(R.layout.select_place);
		instance = this;
		findView();
		showCurrentCity();
		findViewById(R.id.layout_currentAddress).setOnClickListener(listener2);
		if (NetworkUtil.isOnline(RendezvousActivity.this)) {
			// Both requests start together; only getAreaData raises the progress indicator, while
			// a 1001 or 1002 error from either request closes it.
			getAreaData(MainActivity.initCity);
			getGreenData();
		} else {
			
			ToastManager.getInstance(RendezvousActivity.this).showToast("获取数据失败！请检查您的网络");
		}
		shopGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long i) {
				Map<String, Object> map = areaList.get(position);
				Intent intent = new Intent(RendezvousActivity.this, RestaurantActivity.class);
				Object str = map.get("area_id");
				// tag 1 marks an area pick and carries area_id as a String; tag 2 below marks a
				// menu-category pick.
				intent.putExtra("tag", 1);
				intent.putExtra("area_id", StringUtil.Object2String(str));
				startActivity(intent);
			}
		});
		greensGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int position, long i) {
				Map<String, Object> map = greenList.get(position);
				Intent intent = new Intent(RendezvousActivity.this, RestaurantActivity.class);
				intent.putExtra("tag", 2);
				// The row's id is read as a String and passed as an int extra, together with the
				// current city.
				intent.putExtra("id", Integer.parseInt((String) map.get("id")));
				intent.putExtra("city_name", MainActivity.initCity);
				Log.i("devuser", "id:"+Integer.parseInt((String) map.get("id")));
				startActivity(intent);
			}
		});

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onStop() {
		super.onStop();

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void leftbuttonclick(View v) {
		finish();
	}

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(RendezvousActivity.this, CityChooseActivity.class);
			intent.putExtra("tag_activity", "3");
			startActivity(intent);
		}
	};

	public void findView() {
		txt_address = (TextView) findViewById(R.id.current_address);
		Address = MainActivity.initCity;
		txt_address.setText(Address);

		shopGridView = (GridView) findViewById(R.id.hot_shop_grid);
		adapter = new ShopGridAdapter(RendezvousActivity.this);
		
		greensGridView = (GridView) findViewById(R.id.greens_type);
		greensAdapter = new GreensGridAdapter(RendezvousActivity.this);
	}

	public void showCurrentCity() {
		Intent intent = getIntent();
		// Falls back to an empty string when there is no intent or no extras, in which case the
		// label set in findView stays.
		Address = intent != null ? (intent.getExtras() != null ? intent.getExtras().getString("mainAddress") : "") : "";
		if (!"".equals(Address)) {
			txt_address.setText(Address);
		}
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				// Only the area request shows progress. Case 2 and the error cases close it.
				showProgress();
				break;
			case 1001:
			case 1002:
				closeProgress();
				ToastManager.getInstance(RendezvousActivity.this).showToast(msg.obj == null ? "数据列表获取失败" : msg.obj.toString());
				break;
			// Posted only when serverCall itself throws in getAreaData, before any callback runs.
			case 1003:
				closeProgress();
				ToastManager.getInstance(RendezvousActivity.this).showToast("区域列表获取失败");
				break;
			// The matching failure for getGreenData; it does not close progress, which that
			// request never opens.
			case 1004:
				ToastManager.getInstance(RendezvousActivity.this).showToast("菜系列表获取失败");
				break;
			case 2:
				closeProgress();
				// The adapter is rebound on every success, so a reload after a city change shows
				// the new areas.
				adapter.setList(areaList);
				shopGridView.setAdapter(adapter);
				adapter.notifyDataSetChanged();
				break;
			case 3:
				greensAdapter.setList(greenList);
				greensGridView.setAdapter(greensAdapter);
				greensAdapter.notifyDataSetChanged();
				break;
			default:
				break;
			}
		}
	};

	public void getAreaData(String city) {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("city_name", city);
		try {
			DE.serverCall("treat/get_circle", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
					if (success) {
						try {
							// Clearing first makes a repeated call, such as after picking a new
							// city, replace the areas instead of appending to them.
							areaList.clear();
							areaList.addAll((List<Map<String, Object>>) data);
							mHandler.sendEmptyMessage(2);
						} catch (Exception e) {
							Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						Message msg = Message.obtain(mHandler, 1002, desc);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(1003);
		}
	}
	
	public void getGreenData() {
		try {
			// This request carries no parameters, and onActivityResult does not repeat it when the
			// city changes.
			DE.serverCall("treat/get_menu_class", null, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
					if (success) {
						try {
							greenList.clear();
							greenList.addAll((List<Map<String, Object>>) data);
							mHandler.sendEmptyMessage(3);
						} catch (Exception e) {
							Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						Message msg = Message.obtain(mHandler, 1002, desc);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(1004);
		}
	}
	
	private View.OnClickListener listener2 = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			Intent intent = new Intent(RendezvousActivity.this, CityChooseActivity.class);
			intent.putExtra("tag_activity", "3");
			// Request code 1 is the one onActivityResult checks for.
			startActivityForResult(intent, 1);
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only request 1 with result code 5 is handled; any other result leaves the screen
		// unchanged.
		if ((requestCode == 1) && (resultCode == 5)) {
			String currentCity = "";
			try {
				// A missing data intent or extras throws and is logged, which skips the save, the
				// label update and the reload.
				currentCity = data.getExtras().getString("mainAddress");
				Log.i("devuser", "返回过来的currentCity：" + currentCity);
				SharedPreferencesConfig.saveStringConfig(RendezvousActivity.this, "currentCity", currentCity);
				txt_address.setText(currentCity);
				getAreaData(currentCity);
			} catch (Exception e) {
				Log.d("devuser", "set logo:" + e.getMessage());
			}
		}
	}

}
