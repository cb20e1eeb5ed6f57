/*
 * Confirms a takeout order: the order list and fee strings arrive in the launching Intent, the
 * list is serialized once to a JSON string, and the form is prefilled with the saved mobile
 * number, the total and an address read from a local text file. The user requests a verification
 * code, which disables the button while a background thread counts down through mHandler2, then
 * submits. The submit button runs a chain of input checks before EnterEvent sends the order.
 * Server callbacks post Messages to mHandler, which shows toasts and, on a specific success text,
 * saves the address and closes the earlier order screens. onCreate must read the Intent before
 * findView, because findView parses money and deliveryMoney to build the total.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.MyResource;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**填写确认订单页面*/
public class MakeSureActivity extends BaseActivity {

	EditText editPhone;
	Button btnIdentifyCode;
	EditText editIdentifyCode;
	EditText eidtAddress;
	EditText edit_remark;
	/**
	 * The three amount strings come from Intent extras; money and deliveryMoney are parsed as
	 * doubles in findView.
	 */
	String lowMoney="";  //起送费
	String money="";     //物品总价
	String deliveryMoney="";  //配送费
	/**
	 * The JSON array text built from mProList, sent unchanged as the order content.
	 */
	String jsonData="";  
	private RadioGroup rg_fapiao;
	private RadioButton rb_yes;
	private RadioButton rb_no;
	private EditText edit_fapiaoinfo;
	/**
	 * Mirrors the invoice radio group, 1 for yes and 0 otherwise; it stays 0 until the group's
	 * selection first changes.
	 */
	private int ifNeedFapiao=0;   //是否需要发票
	private ArrayList<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();  //数据list
	private TextView tv_orderTime;
	Button btn_sure;
	TextView total_money;
	int company_id;   //店铺id
	int buy_num;  //购买数量
	TimePickerDialog.OnTimeSetListener timeListener = null;
	Dialog dialog = null;
	/**
	 * Captured once when the activity is built, so the time picker always opens at that moment's
	 * hour and minute, not at click time.
	 */
	Calendar calendar=Calendar.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_make_sure);
		//获取传来的值
		if(getIntent()!=null){
			// If anything here throws, the exception is only printed and the fields keep their
			// initial values.
			Bundle bundle = getIntent().getBundleExtra("bundle");			
			try {
				mProList =  (ArrayList<Map<String, Object>>) bundle.get("orderList");
				// Serialized once here; later edits to mProList would not reach the submitted
				// content.
				jsonData = listmap_to_json_string(mProList).toString();
				Log.i("waimai", "转换成json数据："+jsonData.toString());
				lowMoney = getIntent().getStringExtra("sendingFee");
				deliveryMoney=getIntent().getStringExtra("deliveryFee");
				money=getIntent().getStringExtra("money");
				company_id = Integer.valueOf(getIntent().getStringExtra("company_id"));
				buy_num = Integer.valueOf(getIntent().getStringExtra("buy_num"));
				Log.i("waimai", "money:"+money.toString()+"/deliveryMoney:"+deliveryMoney.toString());
			} catch (Exception e) {				
				e.printStackTrace();
			}			
		}
		findView();
		addListener();
		
		 try {
				// The address is prefilled only when createFile reports "success". readLine drops
				// line breaks, so a file holding "a" and "b" on two lines becomes "ab". Any
				// exception is ignored and the address field keeps its layout text.
				String flag2 = MyResource.createFile("lanbetra/ad.txt");
				if("success".equals(flag2)){
					String phoneRootPath = MyResource.getPhoneRootPath();
					String saveTxtPath=phoneRootPath+"/lanbetra/ad.txt";
					File file = new File(saveTxtPath);
					BufferedReader br = new BufferedReader(new       
				             InputStreamReader(new FileInputStream(file), "utf-8"));
					StringBuilder builder = new StringBuilder();
				    String tmp = "";
				            while ((tmp = br.readLine()) != null ){
				                builder.append(tmp);
				            }
				            br.close();
				            eidtAddress.setText(builder.toString());
					
				}
			} catch (Exception e) {				
			}
		
	
		
	}
	
	//查找控件
		public void findView() {
			editPhone = (EditText) findViewById(R.id.edit_phone);
			// Prefills the phone from the "mobile" preference saved elsewhere in the app.
			String mobile = SharedPreferencesConfig.getStringConfig(MakeSureActivity.this, "mobile");
			editPhone.setText(mobile);
			btnIdentifyCode = (Button) findViewById(R.id.btn_get_identifycode);
			editIdentifyCode = (EditText) findViewById(R.id.verification_code);
			eidtAddress = (EditText) findViewById(R.id.eidt_address);
			edit_remark  = (EditText) findViewById(R.id.edit_remark);
			rg_fapiao = (RadioGroup) findViewById(R.id.rg_fapiao);
			rb_yes = (RadioButton) findViewById(R.id.rb_yes);
			rb_no = (RadioButton) findViewById(R.id.rb_no);
			edit_fapiaoinfo = (EditText) findViewById(R.id.edit_fapiaoinfo);
			tv_orderTime = (TextView) findViewById(R.id.tv_orderTime);
			btn_sure = (Button)findViewById(R.id.btn_sure);
			total_money = (TextView)findViewById(R.id.total_money);
			// Goes through BigDecimal to avoid double rounding in the sum, e.g. money "12.5" plus
			// deliveryMoney "3" gives 12.5 + 3.0 = "15.5". This displayed text is later sent as
			// the order total.
			BigDecimal all_money = BigDecimal.valueOf(Double.valueOf(money)).add(BigDecimal.valueOf(Double.valueOf(deliveryMoney)));
			total_money.setText(all_money.toPlainString());
			
			ImageView btnTime = (ImageView)findViewById(R.id.bt_showTimeDialog);
			btnTime.setOnClickListener(listener);
			
			 // Minutes are zero-padded and hours are not, so 9:05 shows as "9:05" and 14:30 as
			 // "14:30".
			 timeListener = new TimePickerDialog.OnTimeSetListener() {
				//这里获得Picker的时间，并且更新到TextView上
				public void onTimeSet(TimePicker timerPicker, int hourOfDay,
						int minute) {
					TextView tv = (TextView)findViewById(R.id.tv_orderTime);
					tv.setText(hourOfDay + ":"
							+ (minute < 10 ? ("0" + minute) : minute));
				}
			};
			
			// The time text and the clock icon both open the same 24-hour picker.
			tv_orderTime.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					//弹出TimePickerDialog
					dialog = new TimePickerDialog(MakeSureActivity.this, timeListener,
					calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
					dialog.show();
					
				}
			});
		}

	/**
	 * 定义监听
	 */
	private void addListener() {
		btnIdentifyCode.setOnClickListener(listener);
		btn_sure.setOnClickListener(listener);
		rg_fapiao.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Reads the group's checked id rather than checkedId, so any button other than
				// rb_no counts as wanting an invoice.
				if(group.getCheckedRadioButtonId()==R.id.rb_no){
					edit_fapiaoinfo.setVisibility(View.GONE);
					ifNeedFapiao=0;
				}else{
					edit_fapiaoinfo.setVisibility(View.VISIBLE);
					ifNeedFapiao=1;
				}
			}
		});


	}


	/** 匿名类点击操作 */
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		// Runs through OnClickAvoidForceListener, whose filtering of repeated clicks is defined in
		// that class.
		@Override
		public void onClickAvoidForce(View v) {

			int id = v.getId();

			switch (id) {
			case R.id.bt_showTimeDialog:
				//弹出TimePickerDialog
				dialog = new TimePickerDialog(MakeSureActivity.this, timeListener,
				calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				dialog.show();
				
				
				break;
			case R.id.btn_get_identifycode:
				// Without a network the code is not requested and the countdown does not start.
				if (!NetworkUtil.isOnline(MakeSureActivity.this)) {
					ToastManager.getInstance(MakeSureActivity.this)
							.showToast("网络没有连接");
					return;
				}
				// The phone must be exactly 11 characters after trimming. get_yzm is passed the
				// trimmed text.
				if ((editPhone.getText().toString().trim()!=null&&(editPhone.getText().toString().trim().length()==11)&&!"".equals(editPhone.getText().toString().trim()))) {	
					get_yzm(editPhone.getText().toString().trim());
				}else{
					ToastManager.getInstance(getBaseContext())
					.showToast("请输入正确的手机号码");
				}
				break;

			case R.id.btn_sure:				
				// Checks run in order (a 4-character code, an address, a chosen time, then login)
				// and only the first failure is toasted. A user who is not logged in goes to
				// LoginActivity and must press confirm again afterwards.
				if (!ComponentValue.ifInputIsNoNull(editIdentifyCode)||editIdentifyCode.getText().toString().length()!=4) {
					ToastManager.getInstance(MakeSureActivity.this).showToast("请输入正确的验证码！");
				}else{
					if (!ComponentValue.ifInputIsNoNull(eidtAddress)) {
						ToastManager.getInstance(MakeSureActivity.this).showToast("请输入接餐地址！");
					}else{				
						if (tv_orderTime.getText().toString().equals("")) {
							ToastManager.getInstance(MakeSureActivity.this).showToast("请输入接餐时间！");
						}else{
							if (!DE.isLogin()) {
								Intent intent = new Intent(MakeSureActivity.this,LoginActivity.class);
								startActivity(intent);
							}else{
							EnterEvent();
							}
						}
					}
				}
				break;
	
			}

		}
	};
	
	
	
	/**
	 * 子线程callback处理handler
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Message codes: 110 and 111 are the code-request results from get_yzm, 10 is the
			// order result from EnterEvent, and 1001 is an exception while posting that result.
			switch (msg.what) {

			// A successful code request shows the server text followed by ",请稍后!", or a fixed
			// error code when there is no text.
			case 110:
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(getBaseContext()).showToast(
							msg.obj.toString() + ",请稍后!");
				} else {
					ToastManager.getInstance(getBaseContext()).showToast(
							"错误：100003");
				}
				break;
			case 101:
				closeProgress();
				if (StringUtil.Object2String(msg.obj) == null
						&& "".equals(StringUtil.Object2String(msg.obj))) {
					ToastManager.getInstance(getBaseContext()).showToast(
							"错误：100004");
				} else {
					ToastManager.getInstance(getBaseContext()).showToast(
							msg.obj.toString());
				}
				break;
			case 111:
				closeProgress();
				ToastManager.getInstance(getBaseContext()).showToast("发送失败");
				break;
			// The screen leaves only when the server description equals "发布成功！" exactly; any other
			// text, including other success wording, is just toasted and the form stays open.
			case 10:				
				if (msg.obj != null) {
					ToastManager.getInstance(getBaseContext()).showToast(
							msg.obj.toString());
					if(msg.obj.toString().equals("发布成功！")){
						try {
							// Saves the address to the file that onCreate reads, so the next order
							// starts with it. A write failure is ignored and navigation still goes
							// ahead.
							MyResource.writeFileData("lanbetra/ad.txt", eidtAddress.getText().toString(), false);
						} catch (Exception e) {
						}
						
						Intent intent1 = new Intent(MakeSureActivity.this,MyOrderActivity.class);
						startActivity(intent1);
						// Closes the earlier screens of the order flow through their static
						// instance fields, then this one, leaving MyOrderActivity on top.
						TakeOutList.instance.finish();
						MenuDetaiActivity.instance.finish();
						TakeShoperFoodlistActivity.instance.finish();
						finish();
					}
				} else {
					ToastManager.getInstance(getBaseContext()).showToast(
							"错误：100002");
				}
				break;
			case 0:
				showProgress();
				break;
			case 1001:
				closeProgress();
				ToastManager.getInstance(getBaseContext()).showToast("填交订单有误！");
				break;
			
			default:
				break;
				
			}
		}
	};

	
	
	@SuppressLint("NewApi")
	public void EnterEvent() {
		try {
			Map<String, Object> params = new HashMap<String, Object>();

			params.put("store_id", company_id);
			// The phone is trimmed here, just as when the code was requested; the other text
			// fields are sent as typed.
			params.put("menu_orderlist_mobile", editPhone.getText().toString().trim());
			params.put("menu_orderlist_tprice", total_money.getText().toString());  //总价   
			params.put("IdentifyCode", editIdentifyCode.getText());  //验证码
			params.put("menu_orderlist_address", eidtAddress.getText().toString());  //详细地址
			params.put("remark", edit_remark.getText().toString()); //备注
			params.put("content", jsonData);  //订单具体内容
			params.put("deliveryTime", tv_orderTime.getText().toString());  //送达时间
			params.put("ifNeedBill", ifNeedFapiao);	//是否需要发票
			params.put("billContent", edit_fapiaoinfo.getText().toString());
			Log.i("waimai", "store_id:"+company_id+"///menu_orerlist_mobile:"+editPhone.getText().toString()+
					"//menu_orerlist_tprice:"+money+
					"//menu_orerlist_address:"+eidtAddress.getText().toString()+"//remark:"+edit_remark.getText().toString()+
					"//content:"+jsonData+"/////"+tv_orderTime.getText().toString()+"///"+ifNeedFapiao+"///"+edit_fapiaoinfo.getText().toString());
			
			// The callback ignores success and code and always forwards desc as a code-10 message,
			// so mHandler decides the outcome from the text alone.
			DE.serverCall("takeout/add_outorder", params,
					new ServerCallback() {

						@Override
						public boolean serverCallback(String name, Object data,
								boolean success, int code, String desc,
								Map<String, Object> request_params) {

							
							 try {
									// Message delivery through mHandler moves the result onto the
									// thread that created the activity, which is the only place
									// views may be touched.
									Message msg = Message.obtain();
								     Log.i("waimai", "提交:"+msg);
									msg.what = 10;
									msg.obj = desc;
									mHandler.sendMessage(msg);
								} catch (Exception e) {
									mHandler.sendEmptyMessage(1001);
								}
							 
							
							return false;
						}
					});
		} catch (Exception e) {
			ToastManager.getInstance(this).showToast("错误:100001");
		}
	}
	
	
	
	
	private void get_yzm(final String phoneNo) {
		// The button stays disabled until the countdown reaches its last tick, whatever the server
		// answers.
		btnIdentifyCode.setEnabled(false);
		runTimer();
		Map<String, Object> params = new HashMap<String, Object>();
	    params.put("mobile", phoneNo);
		DE.serverCall("demand/sendmsg", params, new ServerCallback() {
					public boolean serverCallback(String name, Object data,
							boolean success, int code, String desc,
							Map<String, Object> request_params) {
						Log.i("PutOutUserNeedMain_log1", success+"");
						Log.i("PutOutUserNeedMain_log1", code+"");
						Log.i("PutOutUserNeedMain_log1", desc+"");
						System.out.println(success);
						// On failure the server description is attached but mHandler shows the
						// fixed "发送失败" text instead.
						if (success) {
							Message msg = Message.obtain();
							msg.obj = "" + desc;
							msg.what = 110;
							mHandler.sendMessage(msg);
							
						} else {
							Message msg = Message.obtain();
							msg.obj = "" + desc;
							msg.what = 111;
							mHandler.sendMessage(msg);
						}
						return false;
					}
				});
	}
	
	/**
	 * Counts down from i = 61: each pass decrements first, so messages carry 60, 59, … down to 1,
	 * one per second, and the loop stops after sending 1. That is 60 messages over about a minute.
	 */
	private void runTimer(){
		new Thread(){
			@Override
			public void run() {
				int i=61;				
				Message msg;
				do{	
					msg = Message.obtain();
					msg.arg1 = --i;				    
					mHandler2.sendMessage(msg);
					try {
						sleep(1000);
					} catch (InterruptedException e) {					
						e.printStackTrace();
					}
				}while(i>1);		
			};
		}.start();
    }
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler2 = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			btnIdentifyCode.setText("剩"+msg.arg1 + "秒");
			// Only the final tick (arg1 = 1) enters this branch, restoring the label to "发送" and
			// enabling the button again.
			if(msg.arg1<2){
				closeProgress();
				btnIdentifyCode.setEnabled(true);
				btnIdentifyCode.setText("发送");
			}
		}
	};
	
	
	
	/**
	 * Each map becomes one JSONObject in list order, with keys in the map's iteration order. A
	 * value that JSONObject.put rejects is printed and skipped while the other keys are kept. An
	 * empty list gives "[]".
	 */
	public String listmap_to_json_string(List<Map<String, Object>> list) {

        // 最外层JSONArray对应的是List<Map<String, Object>>
        JSONArray json_arr = new JSONArray();

        for (Map<String, Object> map : list) {

            // 中间层JSONObject对应的是Map<String, Object>
            JSONObject json_obj = new JSONObject();
            Iterator<Entry<String, Object>> it = map.entrySet().iterator();
            while (it.hasNext()) {

                // 最里层对应的是Map的key-value
                Entry<String, Object> entry = it.next();
                String key = entry.getKey();
                Object value = entry.getValue();

                try {
                    json_obj.put(key, value);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            json_arr.put(json_obj);

        }

        return json_arr.toString();

    }

}
