/*
 * Builds the home screen for the current city. On every resume it works out that city, refills the
 * category grid from DE, and reloads the business-area grid when the city has changed or the list
 * is empty. Area requests go through DE.serverCall and reach the main thread through mHandler, and
 * areaCity is used to drop replies for a city no longer shown. Tapping a category or an area opens
 * ProductListActivity through openProductList, and each other button starts a fixed screen.
 * CityChooseActivity saves the chosen city to preferences, and the next onResume reads it.
 */
package com.lanbetra.xikou.ui.activity.main;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.shake.ShakeActivity;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.couponclubcard.CouponOrder;
import com.lanbetra.xikou.ui.activity.groupbuy.GroupListActivity;
import com.lanbetra.xikou.ui.activity.jifenexchange.JinfenExchangeOrder;
import com.lanbetra.xikou.ui.activity.location.CityChooseActivity;
import com.lanbetra.xikou.ui.activity.merchant.MerchantsActivity;
import com.lanbetra.xikou.ui.activity.personalcenter.AboutUsQRcode;
import com.lanbetra.xikou.ui.activity.personalcenter.PersonalCenterActivity;
import com.lanbetra.xikou.ui.activity.productList.ProductListActivity;
import com.lanbetra.xikou.ui.activity.treat.TreatListActivity;
import com.lanbetra.xikou.ui.activity.take_out.TakeOutList;
import com.lanbetra.xikou.ui.activity.orderputout.PutOutUserNeedMain;
import com.lanbetra.xikou.ui.activity.roar.RoarMainActivity;
import com.lanbetra.xikou.ui.adapter.MainAreaAdapter;
import com.lanbetra.xikou.ui.adapter.MainGridViewAdapter;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.StringUtil;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 首页：城市、各功能入口、商家分类和商圈
 */
public class MainActivity extends BaseActivity {
	/** 当前城市：用户选定的城市，未选时为定位城市，都没有时为用户所在城市 */
	public static String initCity = "";

	private TextView currentCity;
	private MainGridViewAdapter classAdapter;
	private MainAreaAdapter areaAdapter;
	private List<HashMap<String, String>> classList = new ArrayList<HashMap<String, String>>();
	private List<HashMap<String, String>> areaList = new ArrayList<HashMap<String, String>>();
	/** 商圈列表所属的城市 */
	private String areaCity = "";

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				// The contents of areaList are replaced in place, so it stays the same object that
				// was passed to areaAdapter.setList in onCreate.
				areaList.clear();
				areaList.addAll((List<HashMap<String, String>>) msg.obj);
				areaAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_main);
		currentCity = (TextView) findViewById(R.id.currentCity);

		GridView classGrid = (GridView) findViewById(R.id.gridview_main_content);
		classAdapter = new MainGridViewAdapter(this);
		classAdapter.setList(classList);
		classGrid.setAdapter(classAdapter);

		GridView areaGrid = (GridView) findViewById(R.id.main_grid_area);
		areaAdapter = new MainAreaAdapter(this);
		areaAdapter.setList(areaList);
		areaGrid.setAdapter(areaAdapter);

		classGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				HashMap<String, String> map = classList.get(position);
				// A category tap passes an empty area name along with the category's id and name.
				openProductList(map.get("classId"), map.get("className"), "");
			}
		});
		areaGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The tapped area's name becomes the adapter's selection and is redrawn. The
				// product list then opens with that area and the all-categories label.
				areaAdapter.choosedItem = areaList.get(position).get("area_name");
				areaAdapter.notifyDataSetChanged();
				openProductList("", "全部分类", areaAdapter.choosedItem);
			}
		});
		View.OnClickListener entries = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				// Several ids share a target: both search views open SearchActivity, and both
				// business-area views open MerchantsActivity.
				case R.id.lyt_main_city:
					startActivity(new Intent(MainActivity.this, CityChooseActivity.class));
					break;
				case R.id.img_main_search_et:
				case R.id.iv_search:
					startActivity(new Intent(MainActivity.this, SearchActivity.class));
					break;
				case R.id.iv_Groupon:
					startActivity(new Intent(MainActivity.this, GroupListActivity.class).putExtra("className", "团购"));
					break;
				case R.id.iv_businessArea:
				case R.id.bt_tab_businessArea:
					startActivity(new Intent(MainActivity.this, MerchantsActivity.class));
					break;
				case R.id.iv_treat:
					startActivity(new Intent(MainActivity.this, TreatListActivity.class));
					break;
				case R.id.bt_tab_shake:
					startActivity(new Intent(MainActivity.this, ShakeActivity.class));
					break;
				case R.id.bt_tab_share:
					startActivity(new Intent(MainActivity.this, AboutUsQRcode.class));
					break;
				case R.id.bt_tab_user:
					startActivity(new Intent(MainActivity.this, PersonalCenterActivity.class));
					break;
				case R.id.iv_coupon:
					startActivity(new Intent(MainActivity.this, CouponOrder.class));
					break;
				case R.id.iv_exchange:
					startActivity(new Intent(MainActivity.this, JinfenExchangeOrder.class));
					break;
				case R.id.iv_takeOut:
					startActivity(new Intent(MainActivity.this, TakeOutList.class));
					break;
				case R.id.iv_roar:
					startActivity(new Intent(MainActivity.this, RoarMainActivity.class));
					break;
				case R.id.iv_outputNeed:
					startActivity(new Intent(MainActivity.this, PutOutUserNeedMain.class));
					break;
				default:
					break;
				}
			}
		};
		findViewById(R.id.lyt_main_city).setOnClickListener(entries);
		findViewById(R.id.img_main_search_et).setOnClickListener(entries);
		findViewById(R.id.iv_search).setOnClickListener(entries);
		findViewById(R.id.iv_Groupon).setOnClickListener(entries);
		findViewById(R.id.iv_businessArea).setOnClickListener(entries);
		findViewById(R.id.bt_tab_businessArea).setOnClickListener(entries);
		findViewById(R.id.iv_treat).setOnClickListener(entries);
		findViewById(R.id.bt_tab_shake).setOnClickListener(entries);
		findViewById(R.id.bt_tab_share).setOnClickListener(entries);
		findViewById(R.id.bt_tab_user).setOnClickListener(entries);
		findViewById(R.id.iv_coupon).setOnClickListener(entries);
		findViewById(R.id.iv_exchange).setOnClickListener(entries);
		findViewById(R.id.iv_takeOut).setOnClickListener(entries);
		findViewById(R.id.iv_roar).setOnClickListener(entries);
		findViewById(R.id.iv_outputNeed).setOnClickListener(entries);
	}

	/** 商家列表：所选分类或商圈，带上全部商圈供筛选 */
	private void openProductList(String classId, String className, String areaName) {
		// The area list always starts with a made-up 全区域 entry, followed by the current areas.
		// With three areas, this list holds four maps.
		ArrayList<HashMap<String, String>> areas = new ArrayList<HashMap<String, String>>();
		HashMap<String, String> all = new HashMap<String, String>();
		all.put("area_name", "全区域");
		areas.add(all);
		areas.addAll(areaList);
		// That list is wrapped as the only element of an outer list. So the bundle's "list" entry
		// has size one, and its first element is the area list.
		ArrayList list = new ArrayList();
		list.add(areas);
		Bundle bundle = new Bundle();
		bundle.putParcelableArrayList("list", list);
		Intent intent = new Intent(this, ProductListActivity.class);
		intent.putExtra("classId", classId);
		intent.putExtra("className", className);
		intent.putExtra("areaName", areaName);
		intent.putExtra("bundle", bundle);
		startActivity(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// City priority: first the city saved by the picker, then the located city, then
		// DE.getUserCity(). Each blank check skips an empty value.
		String city = SharedPreferencesConfig.getStringConfig(this, "currentCity");
		if (StringUtil.isBlank(city)) {
			city = StringUtil.isBlank(LocationService.locationCity) ? DE.getUserCity() : LocationService.locationCity;
		}
		initCity = city;
		currentCity.setText(initCity);

		// Categories are rebuilt on every resume from the children of class id "0". A null result
		// leaves the grid empty.
		classList.clear();
		List<Object> classes = DE.getChildrensFromClassId("0");
		if (classes != null) {
			for (Object item : classes) {
				classList.add((HashMap<String, String>) item);
			}
		}
		classAdapter.notifyDataSetChanged();
		// Areas are reloaded when the city differs from the one the current list belongs to, or
		// when the list is still empty. The list can stay empty, for example, after an earlier
		// request failed or returned nothing.
		if (!initCity.equals(areaCity) || areaList.isEmpty()) {
			getAreaList();
		}
	}

	/** 当前城市的商圈 */
	private void getAreaList() {
		// On a city change, the old areas and selection are cleared at once, so the grid never
		// shows another city's areas while the request runs. areaCity is updated first, so the
		// callback check below compares against the new city.
		if (!initCity.equals(areaCity)) {
			areaCity = initCity;
			areaAdapter.choosedItem = "";
			areaList.clear();
			areaAdapter.notifyDataSetChanged();
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("location_c", initCity);
		DE.serverCall("index/arealist", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				// The reply is used only if it succeeded, holds a List, and was requested for the
				// city that areaCity names now. A late reply for a city the user has since left is
				// dropped. The list is posted to mHandler, which applies it on the main thread
				// where it was created.
				if (success && data instanceof List && areaCity.equals(request_params.get("location_c"))) {
					mHandler.obtainMessage(1, data).sendToTarget();
				}
				return false;
			}
		});
	}
}
