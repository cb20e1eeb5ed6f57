/*
 * Shows three counts for the signed-in member: published, signed-up and received sign-ups, fetched
 * from "treat/center_count". Clicking a count or the row around it opens the matching list
 * activity. The published and signed-up lists first set the shared Constant.treatDetailClass.
 * onCreate fetches only when online and logged in; when not logged in it opens LoginActivity
 * instead. The server callback posts to mHandler, which fills the counts on success and toasts on
 * failure.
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
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class MyTreatActivity extends BaseActivity {
	/**
	 * Assigned in setupView, which must run before addListener because addListener registers on
	 * these views.
	 */
	TextView mypub_num,mysign_num,mygetsign_num;
	private View.OnClickListener  listener=new View.OnClickListener() {  
		// One Intent field is reused and overwritten on every click.
		Intent intent; 
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.layout_mypublic:
			case R.id.my_treat_num:
				// The static value is set before the activity starts, 2 for published and 3 for
				// signed-up; the received-list branch leaves whatever value was set last.
				Constant.treatDetailClass=2;
				intent=new Intent(MyTreatActivity.this, MyIntroducedActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_sinUp:
			case R.id.signUp_num:
				Constant.treatDetailClass=3;
				intent=new Intent(MyTreatActivity.this, MySignUpActivity.class);
				startActivity(intent);
				break;
			case R.id.layout_rece_signUp_list:
			case R.id.signUp2_list_num:
				intent=new Intent(MyTreatActivity.this, ReceiveSignUpListActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}
	};
	
	private void setupView(){
		mypub_num=(TextView) findViewById(R.id.my_treat_num);
		mysign_num=(TextView) findViewById(R.id.signUp_num);
		mygetsign_num=(TextView) findViewById(R.id.signUp2_list_num);
	}
	
	private void addListener(){
		// A click on a count view opens the same list as the row around it.
		mypub_num.setOnClickListener(listener);
		mysign_num.setOnClickListener(listener);
		mygetsign_num.setOnClickListener(listener);
		findViewById(R.id.layout_mypublic).setOnClickListener(listener);
		findViewById(R.id.layout_sinUp).setOnClickListener(listener);
		findViewById(R.id.layout_rece_signUp_list).setOnClickListener(listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//设置没有标题 窗口
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_treat_info);
		//初始化
		setupView();
		//添加监听
		addListener();
		// 判断手机是否连接网络
        if (NetworkUtil.isOnline(this)) { 
        	//判断是否已登录
    		if (DE.isLogin()) {
    			getMyData();	
    		}else{
    			// No fetch happens in this case, and onCreate is the only caller of getMyData, so
    			// the counts stay as laid out after returning from login.
    			Intent intent = new Intent(MyTreatActivity.this,LoginActivity.class);
				startActivity(intent);
    		}
		}else {
			ToastManager.getInstance(this).showToast("获取数据失败！请检查您的网络");
		}
	}
	
	//处理数据
	@SuppressLint("HandlerLeak")
	private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				try {
					// A null or non-HashMap obj throws here and is caught, leaving the counts
					// untouched after progress has closed.
					HashMap<String, Object> datamap = (HashMap<String, Object>) msg.obj;
					mypub_num.setText(StringUtil.Object2String(datamap.get("mypub_num")));
					mysign_num.setText(StringUtil.Object2String(datamap.get("mysign_num")));
					mygetsign_num.setText(StringUtil.Object2String(datamap.get("mygetsign_num")));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case 2:
			case 1003:
				closeProgress();
				// Falls back to a generic message when the server gave no desc.
				ToastManager.getInstance(MyTreatActivity.this).showToast(msg.obj == null ? "获取数据失败！" : msg.obj.toString());
				break;

			default:
				break;
			}
			
		}
		
	};
	
	private void getMyData(){
		
		mHandler.sendEmptyMessage(0);
		
		Map<String,Object> params=new HashMap<String, Object>();
		
		params.put("member_id", DE.getUserId());
		
		DE.serverCall("treat/center_count", params, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				if (success) {
					
					Log.d("devlog","请求参数="+request_params);
					Log.d("devlog","FLAG------myTreatDATA="+data);
					
					Message message=Message.obtain();
					message.what=1;
					message.obj=data;
					mHandler.sendMessage(message);		
				}else {         
					// Code 1001 maps to message 1003 and every other failure to message 2, but the
					// handler treats both the same way.
					if (code==1001) {
						Message message=Message.obtain();
						message.obj=desc;
						message.what=1003;
						mHandler.sendMessage(message);	
					}else {
						Message message=Message.obtain();
						message.obj=desc;
						message.what=2;
						mHandler.sendMessage(message);
					}
					
				}
				return false;
			}
		});
	}
	
}
