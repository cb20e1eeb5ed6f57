/*
 * Finds a takeout shop by name and jumps straight to its menu. While the screen is open,
 * LocationUtils writes each new position into DE. getSearchData sends those coordinates, or
 * LocationService's if DE has none, with the typed name to the takeout/storelist service. The
 * callback keeps only the first store returned and reports through mHandler. The handler then
 * opens TakeShoperFoodlistActivity with that store's fields if it is open for business, or shows a
 * toast.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationService;
import com.lanbetra.xikou.utils.LocationUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 快速下单页面
 */

public class QuickPlaceOrderActivity extends BaseActivity implements View.OnClickListener {

	private EditText et_searchEt;
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();

	/**
	 * Sent as the pagesize and page parameters of each search request.
	 */
	private int pageSize = 20;
	private int curPage = 1;
	private LocationUtils locationUtils;

	/**
	 * Created on the main thread, so server callbacks post here to touch views and start
	 * activities.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1001:
			case 1003:
				ToastManager.getInstance(QuickPlaceOrderActivity.this).showToast("没有搜到对应商家");
				break;
			case 1:
				closeProgress();
				try {
					// Only the first search result is considered; any later matches have already
					// been dropped.
					if (mProList.get(0).get("flag_inbusy").toString().equals("true")) {
						Intent intent = new Intent(QuickPlaceOrderActivity.this, TakeShoperFoodlistActivity.class);
						// store_id must arrive as a numeric String. A failed cast, a failed parse
						// or any missing key shows a toast, and no screen opens.
						int store_id = Integer.parseInt((String) mProList.get(0).get("store_id"));
						String out_price = StringUtil.Object2String(mProList.get(0).get("out_price"));
						String send_out_price = StringUtil.Object2String(mProList.get(0).get("send_out_price"));
						intent.putExtra("sendingFee", out_price);
						intent.putExtra("deliveryFee", send_out_price);
						intent.putExtra("company_id", "" + store_id);
						// Each field is read with toString, so a missing key throws and ends in
						// the parse-failure toast, with no screen opened.
						intent.putExtra("stars", "" + mProList.get(0).get("stars").toString());
						intent.putExtra("send_out_time", mProList.get(0).get("send_out_time").toString());
						intent.putExtra("store_month_sale", mProList.get(0).get("store_month_sale").toString());

						intent.putExtra("store_name", mProList.get(0).get("store_name").toString());
						intent.putExtra("mobile", mProList.get(0).get("mobile").toString());
						intent.putExtra("address", mProList.get(0).get("address").toString());
						intent.putExtra("out_area", mProList.get(0).get("out_area").toString());

						startActivity(intent);

					} else {
						ToastManager.getInstance(QuickPlaceOrderActivity.this).showToast("当前店铺未营业！");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ToastManager.getInstance(QuickPlaceOrderActivity.this).showToast("数据获取/解析失败...");
				}

				break;

			default:
				break;
			}
		}
	};

	/**
	 * Location tracking starts before the views exist, so coordinates may be ready by the time the
	 * user searches.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_quickorder);
		getCurrentLocation();
		initView();
	}

	private void initView() {
		et_searchEt = ((EditText) this.findViewById(R.id.et_searchEt));
		this.findViewById(R.id.img_searcher).setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.img_searcher:

			searcheAction(et_searchEt.getText().toString());
			break;

		default:
			break;
		}
	}

	/**
	 * 搜索详情入口
	 */
	private void searcheAction(String searchValue) {
		// 隐藏软键盘
		InputMethodManager imm = (InputMethodManager) et_searchEt.getContext()
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

		// searchValue is the same EditText text, so both checks reject only an empty field.
		if (searchValue.equals("") && et_searchEt.getText().length() == 0) {
			ToastManager.getInstance(QuickPlaceOrderActivity.this).showToast("请输入商家名称！", Toast.LENGTH_SHORT);
			return;
		}
		// MainActivity.initCity is used as both mall_id and city_name in the request.
		getSearchData(pageSize, false, MainActivity.initCity, "", 0, curPage, searchValue);
	}

	public void returnBefore(View view) {
		finish();
	}

	public void getSearchData(int pageSize, boolean loadMore, String area_id, String topclass_id, int sortClass,
			int page, String store_name) {
		// What 0 matches only the default case of mHandler, so it has no effect here.
		mHandler.sendEmptyMessage(0);
		Map<String,Object> params = new HashMap<String,Object>();
		params.put("page", page);
		params.put("pagesize", pageSize);
		params.put("loadmore", loadMore);
		params.put("sortClass", sortClass);
		params.put("mall_id", area_id);
		params.put("city_name", area_id);
		params.put("topclass_id", topclass_id);
		params.put("store_name", store_name);
		// DE's stored GPS takes precedence, with LocationService as a fallback; if both are empty
		// the request still goes out without member coordinates.
		if (!DE.getUserGpsX().equals("")) {
			params.put("member_lat", DE.getUserGpsX());
			params.put("member_lng", DE.getUserGpsY());
		} else if (!LocationService.latitude.equals("")) {
			params.put("member_lat", LocationService.latitude);
			params.put("member_lng", LocationService.longitude);
		} else {
			ToastManager.getInstance(this).showToast("当前网络环境不稳定，请退出重试!");
		}
		Log.i("waimai", "区域ID：" + area_id + "类别ID" + topclass_id);
		DE.serverCall("takeout/storelist", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
										  Map<String, Object> request_params) {

				Log.d("devtag", "请求参数=" + request_params);
				Log.d("devtag", "FLAG------returndata=" + data);
				// A null payload posts 1003 with the server's description; both failure codes show
				// the same no-shop toast.
				if (data != null) {
					try {
						List<Map<String, Object>> list = (List<Map<String, Object>>) data;
						// 只保留本次搜索的结果
						mProList.clear();
						// An empty result list throws here and is reported as 1001, so no matching
						// shop shows a toast.
						mProList.add(list.get(0));
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				} else {
					Message msg = Message.obtain(mHandler, 1003, desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	/**
	 * 获取当前位置
	 */
	public void getCurrentLocation() {
		locationUtils = new LocationUtils(this, 1, new LocationUtils.Loclistener() {

			@Override
			public void onStatusUpdate(int zeroPonitType) {

			}

			@Override
			public void onLocationPonitUpdate(LocationPonit ponit) {
				// These values feed the member_lat and member_lng parameters of later searches.
				DE.setUserGpsX(ponit.latitude);
				DE.setUserGpsY(ponit.longitude);
			}

			@Override
			public void onLocationCityUpdate(String city, String descrip) {
			}
		});
	}

	protected void onDestroy() {
		super.onDestroy();
		// Releases the location listener; locationUtils stays null only if onCreate never reached
		// getCurrentLocation.
		if (locationUtils != null) {
			locationUtils.remove();
		}
	}
}
