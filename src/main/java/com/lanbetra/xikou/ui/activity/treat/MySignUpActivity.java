/*
 * Loads the signed-in member's sign-up list and shows it, or a failure panel, in one screen.
 * onCreate checks connectivity and then calls getMySignUpList, which requests
 * "treat/treat_userlist" with flag 3. The server callback appends rows to mTreatList and posts
 * messages to mHandler. mHandler toggles the progress dialog, binds the list to the adapter and
 * decides which panel to show. A tapped row's fields are copied into extras for
 * TreatDetailActivity. Offline, no request is made and cotrolFailWidgetMiss shows the no-network
 * panel.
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
import com.lanbetra.xikou.ui.activity.main.MainActivity;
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

public class MySignUpActivity extends BaseActivity {
	private LinearLayout linear_showFail;  //失败 
	private ListView listView;
	//报名的聚送数据集合
	private List<Map<String,Object>> mTreatList=new ArrayList<Map<String,Object>>();
	/**
	 * Created empty in findView and given mTreatList only when message 1 arrives, so the list
	 * stays blank until the request succeeds.
	 */
	private TreatListAdapter adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置没有标题 窗口
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_sign_up);
		// Must follow setContentView, because findView looks up views in the inflated layout.
		findView();
		 // 判断网络情况是否正常
        if (NetworkUtil.isOnline(this)) {	
        	getMySignUpList();
		}else {
			// 隐藏数据显示,显示错误提示界面
			cotrolFailWidgetMiss(false, false);
			ToastManager.getInstance(MySignUpActivity.this).showToast("获取数据失败！请检查您的网络");
		}
	}
	
	public  void findView(){
		adapter=new TreatListAdapter(this);
		listView=(ListView) findViewById(R.id.my_signUp_list);
		linear_showFail=(LinearLayout) findViewById(R.id.linear_showFail);
	}
	
	/**
	 * Message 0 shows progress, 1 shows the loaded list, and 1001 and 1002 toast the text in obj;
	 * any other what is ignored.
	 */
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
					// A non-empty list hides the failure panel; an empty one shows the no-data
					// panel, e.g. 0 rows gives cotrolFailWidgetMiss(true, false).
					if (mTreatList.size()>0) { //有数据
						cotrolFailWidgetMiss(true, true);
					}else {
						cotrolFailWidgetMiss(true, false);
					}
					adapter.setList(mTreatList);
					listView.setAdapter(adapter);
					// The listener is set again each time message 1 is handled, replacing the
					// previous one.
					listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent, View view,
								int position, long id) {
							// position indexes mTreatList directly, which is the same list the
							// adapter displays, so row and data stay aligned.
							Map<String, Object> data_item = mTreatList.get(position);
							// id, store_id, gender, hits_num, comment_num and sign_num must arrive
							// as numeric strings, since each is cast to String and parsed to int.
							int treatId=Integer.parseInt((String) data_item.get("id"));// id
							int store_id = Integer.parseInt((String) data_item.get("store_id"));// 商户ID
							String avatar= StringUtil.Object2String(data_item.get("avatar"));// 头像
							String member_name=StringUtil.Object2String(data_item.get("member_name"));// 昵称
							String store_name=StringUtil.Object2String(data_item.get("store_name"));// 商户名称
							String pic=StringUtil.Object2String(data_item.get("pic"));// 聚送图片
							String address=StringUtil.Object2String(data_item.get("address"));// 聚送地点	
							String treat_time=StringUtil.Object2String(data_item.get("treat_time"));// 聚送时间
							String treat_object=StringUtil.Object2String(data_item.get("treat_object"));// 适合对象 对象
							String title=StringUtil.Object2String(data_item.get("title"));// 聚送标题
							String treat_type=StringUtil.Object2String(data_item.get("treat_type"));//  标注
							String distance=StringUtil.Object2String(data_item.get("distance"));//  距离
							int gender = Integer.parseInt((String) data_item.get("gender"));// 0 未知 1 男 2女
							// Read from the "hits_num" key but sent as the "hit_num" extra below.
							int hit_num = Integer.parseInt((String) data_item.get("hits_num"));// 点击量
							int comment_num = Integer.parseInt((String) data_item.get("comment_num"));// 评论数
							int sign_num = Integer.parseInt((String) data_item.get("sign_num"));// 参与人数
							String userPhone = (String) data_item.get("contact_me");// 聚送详情中联系方式
							String readme = StringUtil.Object2String(data_item.get("readme"));
							
							Intent intent=new Intent(MySignUpActivity.this, TreatDetailActivity.class);
							
							// These three extras are optional as a group: a missing key makes
							// toString throw, and a non-numeric value makes valueOf throw. The
							// exception is only logged, and the values parsed before it stay on
							// the intent; e.g. if takeOutState3 is missing, only takeOutState2 is
							// added.
							try {
								int takeOutState2= Integer.valueOf(data_item.get("takeOutState2").toString());
								int takeOutState3= Integer.valueOf(data_item.get("takeOutState3").toString());
								int takeOutState4 = Integer.valueOf(data_item.get("takeOutState4").toString());
								intent.putExtra("takeOutState2", takeOutState2);
								intent.putExtra("takeOutState3", takeOutState3);
								intent.putExtra("takeOutState4", takeOutState4);
							} catch (Exception e) {
								Log.i("treat/treat_userlist", e.toString());
							}
							
							intent.putExtra("readme", readme);
							intent.putExtra("userPhone", userPhone);
							intent.putExtra("sign_num", sign_num);	
							intent.putExtra("treatId", treatId);
							intent.putExtra("store_id", store_id);
							intent.putExtra("avatar", avatar);
							intent.putExtra("member_name", member_name);
							intent.putExtra("store_name", store_name);
							intent.putExtra("pic", pic);
							intent.putExtra("address", address);
							intent.putExtra("treat_time",treat_time );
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
				// Both failure paths close the progress dialog; a toast appears only when obj
				// carries text, so a null desc fails silently.
				case 1001:
				case 1002:
					closeProgress();
					if (msg.obj!= null) {
						ToastManager.getInstance(MySignUpActivity.this).showToast(
								msg.obj.toString());
					}
					break;

				default:
					break;
			}
		}


	};
	
	
    private  void  getMySignUpList(){
    	
    	// Message 0 is queued before the request so progress shows while the call is pending.
    	mHandler.sendEmptyMessage(0);
    	
    	Map<String,Object> params=new HashMap<String, Object>();		
    	// Only the first page is ever requested; no further pages are fetched.
    	params.put("page", 1);	
    	params.put("city_name", MainActivity.initCity);
    	// Longitude comes from the Y coordinate and latitude from the X coordinate.
    	params.put("member_lng", DE.getUserGpsY());
		params.put("member_lat", DE.getUserGpsX());
    	params.put("member_id", DE.getUserId());     //用户id
		params.put("flag", 3); //flag 为3：我的报名列表
		
		DE.serverCall("treat/treat_userlist",params, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String name, Object data, boolean success,
					int code, String desc, Map<String, Object> request_params) {
					Log.i("", "request_params:"+request_params);
				if (success) {
					try {
						Log.i("treat/treat_userlist", "data:"+data);
						
						// Rows are appended, not replaced, so a second successful call would
						// duplicate them. A null or non-list data throws here and is reported as
						// message 1001.
						mTreatList.addAll((List<Map<String,Object>>) data);
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg=Message.obtain(mHandler, 1001,"数据获取/解析失败...");
						mHandler.sendMessage(msg);
						e.printStackTrace();
					}
				
				}else {
					Message msg=Message.obtain(mHandler, 1002,desc);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
    }

	/**
	 * <p>
	 * 错误界面和数据界面显示的转换
	 * </p>
	 * 
	 * @param ifConnetNet
	 *            true 连接网络或者失败 false 没连接网络
	 * @param ifpostData
	 *            连接网络 true 有数据 false 没数据
	 */
	public  void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		// ifpostData only matters when ifConnetNet is true; the three outcomes are hidden panel,
		// no-data panel and no-network panel.
		if (ifConnetNet) {
			// 如果有网络
			if (ifpostData) {
				// 如果有数据
				findViewById(R.id.linear_showFail).setVisibility(View.GONE);
			} else {
				// 出现提示||错误界面
				((ImageView) findViewById(R.id.iv_reloadData))
						.setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo))
						.setText("没有搜索到数据,点击重试！");
				findViewById(R.id.linear_showFail).setVisibility(View.VISIBLE);
			}

		} else {
			// 如果 没有连网
			((TextView) findViewById(R.id.tv_showhintinfo))
					.setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData))
					.setImageResource(R.drawable.png_noconnet);
			findViewById(R.id.linear_showFail).setVisibility(View.VISIBLE);
		}

	}
	
}
