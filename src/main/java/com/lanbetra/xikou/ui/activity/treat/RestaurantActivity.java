/*
 * Shows a list of food-city stores fetched from the server, in one of two modes picked by the
 * launching intent's "tag" extra: tag 1 loads stores for an area_id, and any other value loads
 * stores for a menu class id in the current city. onCreate reads the extras, fetches if online or
 * else shows the offline panel, and wires the reload image to the same fetch. Each fetch posts
 * message 0 to mHandler, refills the shared mProList in the server callback, then posts 1, 1001,
 * 1002 or 1004. handleMessage closes the progress, toggles the fail panel and binds the list, and
 * tapping a row opens ShopDetailActivity for that row's store_id.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.RestaurantListAdapter;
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
 * 美食城界面
 */
public class RestaurantActivity extends BaseActivity {
	/**
	 * Set to the newest instance in onCreate; nothing in this class clears it.
	 */
	public static RestaurantActivity instance;
	RestaurantListAdapter restaurantAdapter;
	ListView restaurantList;
	String area_id;
	int top_menu_class;//分类  --仅在tag不为1时使用
	String city_name;
	/**
	 * Stays 0 unless the intent supplies "tag", and any value other than 1 takes the category
	 * path.
	 */
	int tag =0;
	/**
	 * Shared by both fetch callbacks, the handler and the item click listener; it is cleared and
	 * refilled on every successful response.
	 */
	private List<Map<String, Object>> mProList;//列表数据
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.restaurant_list);
		instance = this;
		findView();
		Intent intent = this.getIntent();
		if(intent !=null){
			// getInt yields 0 when "tag" is absent, which routes to the category branch.
			tag = intent.getExtras().getInt("tag");
			if(tag==1){
				area_id = intent.getExtras().getString("area_id");
				if(NetworkUtil.isOnline(this)){
					getRestaurantListData();//获取区域数据
				}else{
					// With the first argument false the second is ignored and the no-network image
					// and text are shown.
					cotrolFailWidgetMiss(false, false);
					ToastManager.getInstance(RestaurantActivity.this).showToast("获取数据失败！请检查您的网络");
				}
				//重新加载
				ImageView iv_reload = (ImageView) findViewById(R.id.iv_reloadData);
				// Retries skip the isOnline check and rely on the fetch's own failure messages to
				// update the panel.
				iv_reload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getRestaurantListData();//获取区域数据
					}
				});
			}else{
				city_name = intent.getExtras().getString("city_name");
				// The "id" extra is the menu class sent as top_menu_class.
				top_menu_class = intent.getExtras().getInt("id");
				if(NetworkUtil.isOnline(RestaurantActivity.this)){
					getRestaurantListData2();//获取上一个页面点击的分类数据
				}else{
					cotrolFailWidgetMiss(false, false);
					ToastManager.getInstance(RestaurantActivity.this).showToast("获取数据失败！请检查您的网络");
				}
				//重新加载
				ImageView iv_reload = (ImageView) findViewById(R.id.iv_reloadData);
				iv_reload.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getRestaurantListData2();//获取上一个页面点击的分类数据
					}
				});
			}
			
		}
		// Attached in both modes, even before any data has arrived.
		OnItemClick();
	}

	/**
	 * 寻找控件
	 */
	@SuppressWarnings("deprecation")
	public void findView() {
		restaurantList = (ListView) findViewById(R.id.listview_restaurant);
		// The adapter is built here but only attached to the ListView when message 1 arrives.
		restaurantAdapter = new RestaurantListAdapter(this);
		
		mProList = new ArrayList<Map<String,Object>>();
		
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	
	
	public void OnItemClick(){
		restaurantList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The position indexes mProList directly, which matches the rows because case 1
				// hands this same list to the adapter.
				Map<String, Object> map = mProList.get(position);
				Intent in = new Intent(RestaurantActivity.this,ShopDetailActivity.class);
				// The row's store_id is turned into a string and passed on as company_id.
				in.putExtra("company_id", StringUtil.Object2String(map.get("store_id")));
				startActivity(in);
			}
		});
	}
	
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				//数据获取成功
				closeProgress();
				
				// An empty result still counts as connected but shows the no-data panel instead of
				// hiding it.
				if(mProList.size()>0){
					//数据获取不为空
					cotrolFailWidgetMiss(true, true);
				}else{
					cotrolFailWidgetMiss(true, false);
				}
				restaurantAdapter.setList(mProList);
				// Rebinds the adapter on every success, so repeated reloads reuse the same adapter
				// and list.
				restaurantList.setAdapter(restaurantAdapter);
				restaurantAdapter.notifyDataSetChanged();
				break;
			case 0:
				//数据正在获取
				showProgress();
				break;
			case 1001:
				//数据获取/解析失败
				closeProgress();
				cotrolFailWidgetMiss(true, false);
				break;

			case 1002:
				//访问失败
				closeProgress();
				cotrolFailWidgetMiss(true, false);
				break;
			// Only this case shows a toast; it is sent when serverCall itself throws.
			case 1004:
				closeProgress();
				cotrolFailWidgetMiss(true, false);
				ToastManager.getInstance(RestaurantActivity.this).showToast("数据获取失败,请稍候再试");
			default:
				break;
			}
		}
	};
	
	/**
	 * 获取区域的美食城列表数据
	 */
	public void getRestaurantListData() {
		//显示正在加载
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("area_id", area_id);// 小区区域id
		params.put("member_id", DE.getUserId());// 用户id
		// If reading the GPS throws, lat and lng are sent as empty strings so the request still
		// goes out; lat comes from the X value and lng from the Y value.
		try {
			Log.i("treat/areagetstore_list",DE.getUserGpsX()+"/"+DE.getUserGpsY());
			params.put("lat", DE.getUserGpsX());
			params.put("lng",DE.getUserGpsY());
		} catch (Exception e) {
			params.put("lat", "");// 用户所在位置纬度
			params.put("lng", "");// 用户所在位置经度
			e.printStackTrace();
		}
		// The city comes from the static MainActivity.initCity as it stands at call time.
		params.put("usercity", MainActivity.initCity);
		Log.i("treat/treat_userlist",MainActivity.initCity+":");
		try {
			DE.serverCall("treat/areagetstore_list", params,
					new ServerCallback() {
						@SuppressWarnings("unchecked")
						@Override
						public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
							if(success){
								Log.i("treat/areagetstore_list", data+"");
								try {
									// clear runs before the cast, so a response that is null or
									// not a List leaves mProList empty and sends 1001.
									mProList.clear();
									mProList.addAll((List<Map<String, Object>>) data);
									mHandler.sendEmptyMessage(1);//使用空消息代码做值传递
								} catch (Exception e) {
									//数据解析发生错误
									Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
									mHandler.sendMessage(msg);
									e.printStackTrace();
								}
							}else{
								//访问错误
								Message msg = Message.obtain(mHandler, 1002, desc);
								mHandler.sendMessage(msg);
							}
							return false;
						}
					});
		}catch (Exception e){
			e.printStackTrace();
			// Reached only when serverCall throws synchronously; failures reported through the
			// callback arrive as 1002 instead.
			mHandler.sendEmptyMessage(1004);
		}
	}
	
	/**
	 * Fetches the stores of the chosen menu class, sending top_menu_class and city_name to
	 * treat/menuget_store rather than area_id and usercity, with the same message flow as
	 * getRestaurantListData.
	 */
	public void getRestaurantListData2() {
		//显示正在加载
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("top_menu_class", top_menu_class);// 分类id
		params.put("member_id", DE.getUserId());// 用户id
		params.put("city_name", MainActivity.initCity);
		try {
			Log.i("treat/areagetstore_list",DE.getUserGpsX()+"/"+DE.getUserGpsY());
			params.put("lat", DE.getUserGpsX());
			params.put("lng",DE.getUserGpsY());
		} catch (Exception e) {
			params.put("lat", "");// 用户所在位置纬度
			params.put("lng", "");// 用户所在位置经度
			e.printStackTrace();
		}

		try {
			DE.serverCall("treat/menuget_store", params,
					new ServerCallback() {
						@SuppressWarnings("unchecked")
						@Override
						public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
							if(success){
								try {
									//把临时数据取出来
									mProList.clear();
									mProList.addAll((List<Map<String, Object>>) data);
									//表示数据解析完成
									mHandler.sendEmptyMessage(1);//使用空消息代码做值传递
								} catch (Exception e) {
									//数据解析发生错误
									Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
									mHandler.sendMessage(msg);
									e.printStackTrace();
								}
							}else{
								//访问错误
								Message msg = Message.obtain(mHandler, 1002, desc);
								mHandler.sendMessage(msg);
							}
							return false;
						}
					});
		}catch (Exception e){
			e.printStackTrace();
			mHandler.sendEmptyMessage(1004);
		}
	}
	/**
	 * Assigned in findView, though cotrolFailWidgetMiss looks the panel up by id again each time.
	 */
	private LinearLayout linear_showFail;
	/**
	 * 根据网络状况来控制网络连接失败显示的内容
	 * 参数1： 网络是否连接
	 * 参数2： 数据解析是否不为空  网络正常连接情况下有用
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){
		// Three outcomes: (false, any) shows the no-connection image and network text, (true,
		// true) hides the panel, and (true, false) shows the no-data image with a retry hint.
		if(ifConnetNet){
			//网络是否连接
			if(ifpostData){
				//解析的数据不为空
				((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			}else{
				((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView)findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		}else{
			((TextView)findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}
}
