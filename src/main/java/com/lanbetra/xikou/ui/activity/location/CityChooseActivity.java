/*
 * Lets the user pick a city, either from the located-city label or from a list grouped by letter,
 * then returns the pick according to the caller's tag_activity extra. onCreate flattens the
 * letter-to-cities map from cities() into rows, and CityAdapter draws each row as a header or a
 * city. Both click paths end in choose(), which replies and closes the screen. The map is cached
 * in the shared Constant.cityMap, so the asset is parsed again only while that map is empty.
 */
package com.lanbetra.xikou.ui.activity.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.StringUtil;
import com.torbebex.mobile.de.DE;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * 选择城市：定位城市和按字母排列的城市列表（assets/cities.json）。
 * 选定后按 tag_activity 回复调用者："1" 以 mainAddress 重新打开发布需求页，"2" 写入
 * Constant.updateUserCity，"3" 以 resultCode 5、"5" 以 resultCode 3 带 mainAddress 返回，
 * 其它（首页）设为当前城市。
 */
public class CityChooseActivity extends BaseActivity {
	/** 列表的行：字母标题或城市 */
	private List<String[]> rows = new ArrayList<String[]>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.citychoose_mainlayout);
		((TextView) findViewById(R.id.common_title_tx)).setText("选择城市");

		// The located city is read once here, and both the label and its click listener use this
		// copy. A location that arrives later appears only when the screen is created again.
		final String located = LocationService.locationCity;
		TextView location = (TextView) findViewById(R.id.location);
		location.setText(StringUtil.isBlank(located) ? "正在定位..." : located);
		location.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!StringUtil.isBlank(located)) {
					choose(located);
				}
			}
		});

		// Each letter adds a header row {letter, null} and then one {letter, city} row per city.
		// For example, letter B with cities c1 and c2 gives [B,null], [B,c1], [B,c2]. A null
		// second slot marks a header everywhere below.
		for (Map.Entry<String, List> letter : cities().entrySet()) {
			rows.add(new String[] { letter.getKey(), null });
			for (Object city : letter.getValue()) {
				rows.add(new String[] { letter.getKey(), city.toString() });
			}
		}
		ListView listView = (ListView) findViewById(R.id.listView);
		listView.setAdapter(new CityAdapter());
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The adapter already disables header rows, and this null check also keeps a
				// header position from reaching choose().
				if (rows.get(position)[1] != null) {
					choose(rows.get(position)[1]);
				}
			}
		});
	}

	/** 城市列表，首次使用时从 assets/cities.json 读入 Constant.cityMap */
	@SuppressWarnings("unchecked")
	private LinkedHashMap<String, List> cities() {
		// Only an empty cache starts a load. If reading or parsing throws, the exception is
		// printed, the map stays empty, the list shows no rows, and the next call tries again.
		if (Constant.cityMap.isEmpty()) {
			try {
				InputStream in = getAssets().open("cities.json");
				// The \A delimiter makes next() return the whole stream as a single token.
				String json = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
				in.close();
				Constant.cityMap.putAll((Map<String, List>) DE.fromJson(json, LinkedHashMap.class));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return Constant.cityMap;
	}

	private void choose(String city) {
		// A missing tag gives null, which matches none of the strings and falls through to the
		// home-page branch.
		String tag = getIntent().getStringExtra("tag_activity");
		Intent answer = new Intent();
		answer.putExtra("mainAddress", city);
		if ("1".equals(tag)) {
			answer.setClassName(this, "com.lanbetra.xikou.ui.activity.orderputout.PutOutUserNeedMain");
			// CLEAR_TOP with SINGLE_TOP brings an existing instance of that page forward and
			// clears the activities above it, instead of stacking a new copy.
			answer.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			startActivity(answer);
		} else if ("2".equals(tag)) {
			Constant.updateUserCity = city;
		} else if ("3".equals(tag)) {
			setResult(5, answer);
		} else if ("5".equals(tag)) {
			setResult(3, answer);
		} else {
			SharedPreferencesConfig.saveStringConfig(this, "currentCity", city);
			MainActivity.initCity = city;
		}
		// Every branch closes the picker. For tags 3 and 5, the result set above reaches the
		// caller when this activity finishes.
		finish();
	}

	private class CityAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return rows.size();
		}

		@Override
		public Object getItem(int position) {
			return rows.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * There are two view types, chosen by the null city slot. The list then recycles a
		 * convertView only into a row of the same kind, so the layout found in getView always has
		 * the expected TextView.
		 */
		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			return rows.get(position)[1] == null ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Disabled header rows cannot be clicked or highlighted.
			return rows.get(position)[1] != null;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String[] row = rows.get(position);
			if (row[1] == null) {
				if (convertView == null) {
					convertView = LayoutInflater.from(CityChooseActivity.this).inflate(R.layout.citychoose_index, null);
				}
				((TextView) convertView.findViewById(R.id.indexTv)).setText(row[0]);
			} else {
				if (convertView == null) {
					convertView = LayoutInflater.from(CityChooseActivity.this).inflate(R.layout.citychoose_item, null);
				}
				((TextView) convertView.findViewById(R.id.city)).setText(row[1]);
			}
			return convertView;
		}
	}
}
