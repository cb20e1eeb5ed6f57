/*
 * Loads page 1 of treat entries from treat/treat_userlist, sending flag 1, a fixed city name, the
 * member id and the member's GPS values, and lists them. Tapping a row opens TreatDetailActivity
 * with that row's fields as extras. getMyTreatList posts 0 to mHandler. Its callback appends to
 * mTreatList and posts 1, or posts 1001 on a cast error or 1002 on failure. On each result
 * mHandler picks the fail-panel state from whether mTreatList has rows, and on success it also
 * binds the adapter and the click listener.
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
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.TreatListAdapter;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 我邀请的
 * 
 */
public class MyIntroducedActivity extends BaseActivity {

	private ListView listView;
	private List<Map<String, Object>> mTreatList = new ArrayList<Map<String, Object>>();
	private TreatListAdapter adapter;
	private LinearLayout linear_showFail;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_introduced);
		findView();

		// Unlike the other list screens, no login check is made before requesting.
		if (NetworkUtil.isOnline(this)) {
			getMyTreatList();
		} else {
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(MyIntroducedActivity.this).showToast("获取数据失败！请检查您的");
		}
	}

	public void findView() {
		adapter = new TreatListAdapter(this);
		listView = (ListView) findViewById(R.id.myIntroduced_list);
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:// 正在加载
				showProgress();
				break;
			case 1:// 加载成功
				closeProgress();
				// Rows present hide the panel; none show the no-data variant.
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				adapter.setList(mTreatList);
				listView.setAdapter(adapter);
				// Installed again on each success, replacing any earlier listener.
				listView.setOnItemClickListener(new OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {

						// position indexes mTreatList directly, the same list the adapter was
						// given.
						Map<String, Object> data_item = mTreatList.get(position);

						// These numeric fields (id, store_id, gender, hits_num, comment_num,
						// sign_num) must be String values holding integers, such as "12". A
						// missing key makes parseInt throw NumberFormatException, a non-String
						// value throws ClassCastException, and this handler catches neither.
						int treatId = Integer.parseInt((String) data_item.get("id"));
						int store_id = Integer.parseInt((String) data_item.get("store_id"));

						String avatar = StringUtil.Object2String(data_item.get("avatar"));
						String member_name = StringUtil.Object2String(data_item.get("member_name"));
						String store_name = StringUtil.Object2String(data_item.get("store_name"));
						String pic = StringUtil.Object2String(data_item.get("pic"));
						String address = StringUtil.Object2String(data_item.get("address"));

						String treat_time = StringUtil.Object2String(data_item.get("treat_time"));
						String treat_object = StringUtil.Object2String(data_item.get("treat_object"));
						String title = StringUtil.Object2String(data_item.get("title"));
						String treat_type = StringUtil.Object2String(data_item.get("treat_type"));
						String distance = StringUtil.Object2String(data_item.get("distance"));
						int gender = Integer.parseInt((String) data_item.get("gender"));
						// Read from "hits_num" but passed on under the extra name "hit_num".
						int hit_num = Integer.parseInt((String) data_item.get("hits_num"));
						int comment_num = Integer.parseInt((String) data_item.get("comment_num"));
						int sign_num = Integer.parseInt((String) data_item.get("sign_num"));

						String readme = StringUtil.Object2String(data_item.get("readme"));

						Intent intent = new Intent(MyIntroducedActivity.this, TreatDetailActivity.class);
						// These two states are optional. A missing key throws NullPointerException
						// on toString, which is caught and logged, so the intent simply lacks both
						// extras, or only the second if the first was already put.
						try {
							int takeOutState1 = Integer.valueOf(data_item.get("takeOutState1").toString());
							int takeOutState2 = Integer.valueOf(data_item.get("takeOutState2").toString());
							intent.putExtra("takeOutState1", takeOutState1);
							intent.putExtra("takeOutState2", takeOutState2);

						} catch (Exception e) {
							Log.i("treat/treat_userlist", e.toString());

						}
						intent.putExtra("readme", readme);
						intent.putExtra("sign_num", sign_num);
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
						startActivity(intent);
					}

				});
				adapter.notifyDataSetChanged();
				break;
			case 1001:// 加载数据错误
				closeProgress();
				// The panel still follows list size, and the toast shows fixed text rather than
				// msg.obj.
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				ToastManager.getInstance(MyIntroducedActivity.this).showToast(
						StringUtil.Object2String("暂时没有相关数据"));
				break;
			case 1002:// 请求失败
				closeProgress();
				// A toast appears only when a message came back, yet it shows the same fixed text,
				// not that message.
				if (msg.obj != null) {
					ToastManager.getInstance(MyIntroducedActivity.this).showToast(
							StringUtil.Object2String("暂时没有相关数据"));
				}
				if (mTreatList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				break;
			}
		}
	};

	private void getMyTreatList() {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", 1);
		// The city is a fixed string, not derived from the member's location.
		params.put("city_name", "长沙市");
		params.put("member_lng", DE.getUserGpsY());
		params.put("member_lat", DE.getUserGpsX());
		params.put("member_id", DE.getUserId());
		params.put("flag", 1);
		DE.serverCall("treat/treat_userlist", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String method, Object data, boolean success, int code, String message,
					Map<String, Object> request_params) {
				Log.i("treat/treat_userlist", "request_params:" + request_params);
				if (success) {
					try {
						Log.i("treat/treat_userlist", "data:" + data);

						// Unchecked cast: non-list data throws, and the catch reports it as 1001.
						mTreatList.addAll((List<Map<String, Object>>) data);
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				} else {
					Message msg = Message.obtain(mHandler, 1002, message);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	/**
	 * Same three outcomes as in MyCareActivity: no-network when ifConnetNet is false, no-data for
	 * (true, false), and hidden for (true, true).
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {

		if (ifConnetNet) {
			if (ifpostData) {
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			} else {
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		} else {
			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}
}
