package com.lanbetra.xikou.ui.activity.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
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

	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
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
	}

	@Override
	protected void onResume() {
		super.onResume();
		String city = SharedPreferencesConfig.getStringConfig(this, "currentCity");
		if (StringUtil.isBlank(city)) {
			city = StringUtil.isBlank(LocationService.locationCity) ? DE.getUserCity() : LocationService.locationCity;
		}
		String shown = initCity;
		initCity = city;
		currentCity.setText(initCity);

		classList.clear();
		List<Object> classes = DE.getChildrensFromClassId("0");
		if (classes != null) {
			for (Object item : classes) {
				classList.add((HashMap<String, String>) item);
			}
		}
		classAdapter.notifyDataSetChanged();
		if (!initCity.equals(shown) || areaList.isEmpty()) {
			getAreaList();
		}
	}

	/** 当前城市的商圈 */
	private void getAreaList() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("location_c", initCity);
		DE.serverCall("index/arealist", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				if (success && data instanceof List) {
					mHandler.obtainMessage(1, data).sendToTarget();
				}
				return false;
			}
		});
	}
}
