/*
 * Runs the takeout order confirmation screen: the launching intent's bundle supplies the ordered
 * items, fees, store id and store contact. onCreate reads those extras before findView, which
 * needs the money strings to compute the total. It then lists every item plus a delivery-fee row
 * and prefills the address from a file. The submit button validates the form and calls EnterEvent.
 * Its server callback posts codes to mHandler, which drives the progress display, a login retry
 * and the switch to the finished panel. Overlay panels slide in and out through setView and
 * backView, and touches are dropped while an animation plays.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.LoginUtil;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 订单填单界面
 */

public class MakeSureActivity_new extends BaseActivity {
	EditText add_address_name,eidtAddress, editPhone,edit_remark;
	Button btnIdentifyCode,btn_sure;
	EditText editIdentifyCode;
	int company_id,buy_num;
	Context con;
	TextView total_money;
	private EditText edit_fapiaoinfo;
	TextView text_address;
	private LinearLayout item_frame;
	private FrameLayout bt_AddressChoose;
	private RadioGroup rg_fapiao;
	private RadioButton rb_yes;
	private RadioButton rb_no;
	private LinearLayout lin;
	private TextView tv_orderTime;
	private ImageView add_address_back_btn;

	/**
	 * Raw strings from the intent extras; findView parses money and deliveryMoney with
	 * Double.valueOf, so both must hold numeric text by then.
	 */
	String lowMoney = "";
	String money = "";
	String deliveryMoney = "";
	/**
	 * JSON array text built from mProList in onCreate and sent unchanged as the "content"
	 * parameter.
	 */
	String jsonData = "";
	/**
	 * Either 0 or 1, set by the rg_fapiao listener and sent as "ifNeedBill".
	 */
	private int ifNeedFapiao=0;
	private ArrayList<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	/**
	 * Id of the overlay panel currently shown, or 0 after backView; setView does nothing when
	 * asked for the id already stored here.
	 */
	private int view_resource;
	private final int ok_resource = R.id.make_ok_view;
	private final int over_resource = R.id.make_over_view;
	private final int wodeaddress_resource = R.id.add_address_id;
	/**
	 * Cleared by anlistener when any of the three slide animations starts and set again when it
	 * ends; dispatchTouchEvent reads it.
	 */
	private boolean cantouch=true;
	private Animation leftout,leftin,rightout;
	/**
	 * One listener shared by leftin, leftout and rightout, attached at the end of findView.
	 */
	private Animation.AnimationListener anlistener=new AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
				cantouch=false;
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				cantouch=true;
			}
	};
	/**
	 * Shows a panel on top of the current screen without hiding anything; the address chooser and
	 * address text use it to open the address panel.
	 */
	private void setView(int new_resource){
		if(new_resource!= view_resource){
			View newview=findViewById(new_resource);
			newview.setVisibility(View.VISIBLE);
			newview.startAnimation(leftin);
			view_resource=new_resource;
		}
	}
	/**
	 * Hides old_resource and slides in new_resource; okthis uses it to replace the confirm panel
	 * with the finished panel.
	 */
	private void setView(int old_resource,int new_resource){
		if(new_resource!= view_resource){
			View newview=findViewById(new_resource);
			View oldview=findViewById(old_resource);
			oldview.setVisibility(View.GONE);
			oldview.startAnimation(leftout);
			newview.setVisibility(View.VISIBLE);
			newview.startAnimation(leftin);
			view_resource=new_resource;
		}
	}
	/**
	 * Resetting view_resource to 0 is what lets the same panel be opened again later, since
	 * setView skips an id equal to view_resource.
	 */
	private void backView(){
		View oldview=findViewById(view_resource);
		oldview.setVisibility(View.GONE);
		oldview.startAnimation(rightout);
		view_resource=0;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.order_make_sure_main);
		con = this;
		// Any failure here, such as a non-numeric "company_id" or "buy_num", is only printed, and
		// the fields read after the failing one keep their initial values.
		try {

			if (getIntent() != null) {
				Bundle bundleExtra = getIntent().getBundleExtra("bundle");
				mProList = (ArrayList<Map<String, Object>>) bundleExtra
						.get("orderList");
				// listmap_to_json_string already returns text, so jsonData is ready to be sent as
				// the order content in EnterEvent.
				jsonData = listmap_to_json_string(mProList).toString();
				Log.i("waimai", "转换成json数据：" + jsonData.toString());
				lowMoney = getIntent().getStringExtra("sendingFee"); // 起送费
				deliveryMoney = getIntent().getStringExtra("deliveryFee");// 配送费
				money = getIntent().getStringExtra("money");
				company_id = Integer.valueOf(getIntent().getStringExtra(
						"company_id"));
				buy_num = Integer.valueOf(getIntent().getStringExtra("buy_num"));
				Log.i("waimai", "money:" + money.toString() + "/deliveryMoney:"
						+ deliveryMoney.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// findView must run before addListener, because addListener uses the buttons and radio
		// group that findView looks up.
		findView();
		addListener();
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each item is rendered twice, once into lin and once into item_frame. The line total is
		// unit price × buyNum as a float: for example, a price of "12.5" with a buyNum of "2"
		// shows "￥25.0".
		for (Map<String, Object> temp : mProList) {
			View layout = inflater.inflate(R.layout.order_make_sure_item, lin,
					false);
			int num = Integer.valueOf(temp.get("buyNum").toString());
			float price = Float.valueOf(temp.get("menu_products_price")
					.toString()) * num;
			((TextView) layout.findViewById(R.id.item_name)).setText(temp
					.get("menu_products_name") + "x" + num);
			((TextView) layout.findViewById(R.id.item_money)).setText("￥"
					+ price);
			lin.addView(layout);



			View layout2 = inflater.inflate(R.layout.order_make_sure_item,
					item_frame, false);
			((TextView) layout2.findViewById(R.id.item_name)).setText(temp
					.get("menu_products_name")
					+ "x" + num);
			((TextView) layout2.findViewById(R.id.item_money)).setText("￥"
					+ price);
			item_frame.addView(layout2);

		}

		// The delivery-fee row is appended after the items in both lists and shows the
		// deliveryMoney text as received.
		View layout = inflater.inflate(R.layout.order_make_sure_item, lin,
				false);
		((TextView) layout.findViewById(R.id.item_name)).setText("配送费");
		((TextView) layout.findViewById(R.id.item_money)).setText("￥"
				+ deliveryMoney);
		lin.addView(layout);


		View layout1 = inflater.inflate(R.layout.order_make_sure_item,
				item_frame, false);
		((TextView) layout1.findViewById(R.id.item_name)).setText("配送费");
		((TextView) layout1.findViewById(R.id.item_money)).setText("￥"
				+ deliveryMoney);
		item_frame.addView(layout1);

		// The address file is read only when MyResource.createFile reports "success". Lines are
		// joined with no separator, and the result fills both the editable address and its
		// display. Any exception is swallowed, leaving the address blank.
		try {
			if ("success".equals(MyResource
					.createFile("lanbetra/ad.txt"))) {
				File file = new File(MyResource.getPhoneRootPath() + "/" + "lanbetra/ad.txt");
				BufferedReader bufferedReader = new BufferedReader(
						new InputStreamReader(new FileInputStream(file), "utf-8"));
				StringBuilder strBuilder = new StringBuilder();
				String str;
				while ((str = bufferedReader.readLine()) != null) {
					strBuilder.append(str);
				}
				bufferedReader.close();
				eidtAddress.setText(strBuilder.toString());
				text_address.setText(strBuilder.toString());
			}
		} catch (Exception e) {

		}

	}

	/**
	 * 实例化页面控件
	 */
	public void findView() {
		lin = (LinearLayout) this.findViewById(R.id.item_linear);
		item_frame = (LinearLayout) this.findViewById(R.id.item_frame);
		bt_AddressChoose = (FrameLayout) this.findViewById(R.id.bt_AddressChoose);
		text_address = (TextView) this.findViewById(R.id.text_address);
		// Tapping either the chooser frame or the address text opens the address-editing panel.
		bt_AddressChoose.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				setView(wodeaddress_resource);
			}
		});
		add_address_back_btn = (ImageView) this.findViewById(R.id.add_address_back_btn);
		// The back arrow and the confirm button on the address panel both close it, and both copy
		// the edited address into text_address.
		add_address_back_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				backView();
				text_address.setText("" + eidtAddress.getText().toString());
			}
		});
		text_address.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				setView(wodeaddress_resource);
			}
		});
		((TextView)findViewById(R.id.common_address_ok)).setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				backView();
				text_address.setText("" + eidtAddress.getText().toString());
			}
		});
		add_address_name = (EditText) this.findViewById(R.id.add_address_name);
		// The name is prefilled from the "send_name" preference, which mHandler saves again after
		// a successful order. The phone is prefilled from "mobile".
		add_address_name.setText(SharedPreferencesConfig.getStringConfig(this, "send_name"));
		editPhone = (EditText) this.findViewById(R.id.edit_phone);
		String mobile = SharedPreferencesConfig.getStringConfig(this, "mobile");
		editPhone.setText(mobile);
		btnIdentifyCode = (Button) this.findViewById(R.id.btn_get_identifycode);
		editIdentifyCode = (EditText) this.findViewById(R.id.verification_code);
		eidtAddress = (EditText) this.findViewById(R.id.eidt_address);
		edit_remark = (EditText) this.findViewById(R.id.edit_remark);

		rg_fapiao = (RadioGroup) this.findViewById(R.id.rg_fapiao);
		rb_yes = (RadioButton) this.findViewById(R.id.rb_yes);
		rb_no = (RadioButton) this.findViewById(R.id.rb_no);
		edit_fapiaoinfo = (EditText) this.findViewById(R.id.edit_fapiaoinfo);

		tv_orderTime = (TextView) this.findViewById(R.id.tv_orderTime);
		btn_sure = (Button) this.findViewById(R.id.btn_sure);
		total_money = (TextView) this.findViewById(R.id.tv_total_price);
		// Summing through BigDecimal.valueOf keeps the decimal digits of each part: for example,
		// "20.1" plus "3.2" displays 23.3. This text is later sent as menu_orderlist_tprice.
		BigDecimal value = BigDecimal.valueOf(Double.valueOf(money)).add(BigDecimal.valueOf(Double.valueOf(deliveryMoney)));
		total_money.setText(value.toPlainString());
		
		// 设置时间点击弹出对话框
		ImageView btnTime=(ImageView) findViewById(R.id.bt_showTimeDialog);
		btnTime.setOnClickListener(listener);
		// The minute is padded to two digits but the hour is not, so 9:05 is written as "9:05";
		// the submit check appends this text to today's date.
		timeListener = new TimePickerDialog.OnTimeSetListener() {
			
			@Override
			public void onTimeSet(TimePicker timerPicker, int hourOfDay, int minute) {
				((TextView)findViewById(R.id.tv_orderTime)).setText(hourOfDay +":"+(minute<10?"0"+minute:minute));
			}
		};
		tv_orderTime.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// calendar is created once when the activity is built, so the picker always opens
				// at that moment's time, not the current time.
				dialog = new TimePickerDialog(MakeSureActivity_new.this,  timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				dialog.show();
			}
		});
		leftout=AnimationUtils.loadAnimation(this, R.anim.disappear_to_left);
		leftin=AnimationUtils.loadAnimation(this, R.anim.appear_to_left);
		rightout=AnimationUtils.loadAnimation(this, R.anim.disappear_to_right);
		leftin.setAnimationListener(anlistener);
		rightout.setAnimationListener(anlistener);
		leftout.setAnimationListener(anlistener);

	}
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// While an animation runs, every touch is reported as unhandled and never reaches the
		// window. Otherwise the window gets the event first, and onTouchEvent gets it only if the
		// window did not consume it.
		if(cantouch){
			return (getWindow().superDispatchTouchEvent(ev)) ?true :onTouchEvent(ev);
		}else{
			return cantouch;
		}
	}
	TimePickerDialog.OnTimeSetListener timeListener = null;
	Dialog dialog = null;
	Calendar calendar = Calendar.getInstance();
	/**
	 * 添加按钮点击事件
	 * */
	private void addListener() {
		btnIdentifyCode.setOnClickListener(listener);
		btn_sure.setOnClickListener(listener);
		

		// Only rb_no hides the extra info field and sets the flag to 0; any other checked id shows
		// the field and sets it to 1.
		rg_fapiao.setOnCheckedChangeListener(new OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(RadioGroup radiogroup, int checkedId) {
				if(radiogroup.getCheckedRadioButtonId() == R.id.rb_no){
					edit_fapiaoinfo.setVisibility(View.GONE);
					ifNeedFapiao = 0;
				}else{
					edit_fapiaoinfo.setVisibility(View.VISIBLE);
					ifNeedFapiao = 1;
				}
			}
		});
	}

	/**
	 * A single click handler serves the time button, the submit button and the code button,
	 * choosing by view id.
	 */
	private OnClickAvoidForceListener listener=new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.bt_showTimeDialog:
				dialog = new TimePickerDialog(MakeSureActivity_new.this,  timeListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
				dialog.show();
				break;
			case R.id.btn_sure:
		        // Checks run in a fixed order: the code must be exactly 4 characters, then the
		        // address must be filled in, then a pick-up time chosen, then the time must be far
		        // enough ahead. Only the first failing check shows its toast.
		        if (ComponentValue.ifInputIsNoNull(editIdentifyCode)
		        		&& editIdentifyCode.getText().toString().length()==4) {
					if(ComponentValue.ifInputIsNoNull(eidtAddress)){
						if(!tv_orderTime.getText().toString().equals("")){
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
							try {
								String nowdate = sdf.format(new Date());
								// The picked time is joined to the date part of nowdate. For
								// example, if the formatted now is "<date> 14:00" and the picked
								// time is 14:03, the comparison is between "<date> 14:00" and
								// "<date> 14:03", always on the current day.
								long dif = DateUtil.getDiff(nowdate, nowdate.split(" ")[0] + " " + tv_orderTime.getText().toString());
								if(dif < 300){
									ToastManager.getInstance(MakeSureActivity_new.this).showToast("正确的订餐时间,至少在5分钟后。",1);
									return ;
								}
								try {
									// When DE.isLogin() is true, message 0 shows the progress
									// display before EnterEvent submits. Otherwise LoginActivity
									// is opened and nothing is submitted.
									if (DE.isLogin()) {
										// 判断登陆状态
										mHandler.sendEmptyMessage(0);
										EnterEvent();
									} else {
										 Intent intent=new Intent(MakeSureActivity_new.this,LoginActivity.class);
										 startActivity(intent);
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
							} catch (Exception e) {
								e.printStackTrace();
							}

						}else{
							ToastManager.getInstance(MakeSureActivity_new.this).showToast("请输入接餐时间！");
						}

					}else{
						ToastManager.getInstance(MakeSureActivity_new.this).showToast("请输入接餐地址！");
					}
		        }else{
		        	ToastManager.getInstance(MakeSureActivity_new.this).showToast("请输入正确的验证码！");
		        }
				break;
				case R.id.btn_get_identifycode:
					// 判断网络连接状态
			        if (!NetworkUtil.isOnline(MakeSureActivity_new.this)) {
			        	ToastManager.getInstance(MakeSureActivity_new.this).showToast("网络没有连接");
			            break;
			        }
					if(editPhone.getText().toString().trim()!=null && editPhone.getText().toString().trim().length()==11
							&& !"".equals(editPhone.getText().toString().trim())){
						//获取验证码
						get_yzm(editPhone.getText().toString().trim());
							
						
					}else{
						ToastManager.getInstance(getBaseContext()).showToast("请输入正确的手机号码");
					}
					break;
			default:
				break;
			}
		}
	};
	@SuppressLint("HandlerLeak")
	private Handler mHandler2 = new Handler() {
		public void handleMessage(Message msg) {

			btnIdentifyCode.setText("剩" + msg.arg1 + "秒");
			if (msg.arg1 < 2) {
				closeProgress();
				btnIdentifyCode.setEnabled(true);
				btnIdentifyCode.setText("发送");
			}
			
		}
	};
	/**
	 * 提交信息
	 */
	public void EnterEvent() {
		// Builds the order parameters from the form. The price comes from the displayed total, and
		// IdentifyCode is put as the EditText's text object rather than a String. Reply code 102
		// posts message 1, which runs LoginUtil.login and, through message 2, calls this method
		// again. Any other code posts message 10 carrying desc. An exception inside the callback
		// posts 1001, while one while building the request hides the progress and shows an error
		// toast.
		try {
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("store_id", company_id);
			params.put("menu_orderlist_mobile", editPhone.getText().toString().trim());
			params.put("menu_orderlist_tprice", total_money.getText().toString());
			params.put("IdentifyCode", editIdentifyCode.getText());
			params.put("menu_orderlist_address", eidtAddress.getText().toString());
			params.put("remark", edit_remark.getText().toString());
			params.put("content", jsonData);
			params.put("deliveryTime", tv_orderTime.getText().toString());
			params.put("ifNeedBill", ifNeedFapiao);
			params.put("billContent", edit_fapiaoinfo.getText().toString());
			Log.i("waimai", "store_id:" + company_id + "///menu_orerlist_mobile:"
					+ editPhone.getText().toString() + "//menu_orerlist_tprice:" + money
					+ "//menu_orerlist_address:" + eidtAddress.getText().toString() + "//remark:"
					+ edit_remark.getText().toString() + "//content:" + jsonData + "/////" + tv_orderTime.getText().toString()
					+ "///" + ifNeedFapiao + "///" + edit_fapiaoinfo.getText().toString());
			DE.serverCall("takeout/add_outorder", params,
					new ServerCallback() {
						@Override
						public boolean serverCallback(String name, Object data,
								boolean success, int code, String desc,
								Map<String, Object> request_params) {
							try {
								if (code == 102) {
									mHandler.sendEmptyMessage(1);
								} else {
									Message msg = Message.obtain();
									Log.i("waimai", "提交:"+msg);
									msg.what = 10;
									msg.obj = desc;
									mHandler.sendMessage(msg);
								}
							} catch (Exception e) {
								mHandler.sendEmptyMessage(1001);
							}
							return false;
						}
					});
		} catch (Exception e1) {
			closeProgress();
			ToastManager.getInstance(this).showToast("错误:100001");
		}
	}

	/**
	 * 获取验证码
	 * 
	 * @param phoneNo
	 */
	private void get_yzm(String phoneNo) {
		// The button is disabled and the 60-second countdown started before the request is sent,
		// so the button stays locked for the full countdown whatever the reply. A successful reply
		// posts 110 with desc, and a failed one posts 111.
		btnIdentifyCode.setEnabled(false);
		runTimer();
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", phoneNo);
		DE.serverCall("demand/sendmsg", params, new ServerCallback() {

			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Log.i("PutOutUserNeedMain_log1", new StringBuilder(String.valueOf(success)).toString());
				Log.i("PutOutUserNeedMain_log1", new StringBuilder(String.valueOf(code)).toString());
				Log.i("PutOutUserNeedMain_log1", new StringBuilder(String.valueOf(desc)).toString());
				System.out.println(success);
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

	private void runTimer() {
		Thread t = new Thread() {
			public void run() {
				// i runs from 61 down to 2, so 60 messages go out one second apart, with arg1
				// counting from 60 down to 1.
				for (int i = 61; i > 1; i--) {
					Message msg = Message.obtain();
					msg.arg1 = i - 1;
					mHandler2.sendMessage(msg);
					try {
						sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		};
		t.start();
	}

	/**
	 * 消息控制
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		// Runs on the main thread and handles codes posted by the click handler and the two server
		// callbacks: 0 shows progress, 1 starts login, 2 retries EnterEvent, 3 reports a login
		// failure, 10 is the order reply, 110 and 111 are code-request replies, and 1001 is a
		// callback error.
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			// 1:登陆
			case 1:
				LoginUtil.login(con, mHandler, 2, 3);
				break;
			// 2:重新进入
			case 2:
				EnterEvent();
				break;
			// 3:登陆信息获取失败
			case 3:
				ToastManager.getInstance(getBaseContext()).showToast("登陆信息获取失败");
				closeProgress();// 销毁进度条
				break;
			// 10：业务访问完成
			case 10:
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
					// Only a reply desc exactly equal to this text counts as success. Only then
					// are the address written to the same file onCreate reads, the name saved, and
					// the finished panel shown.
					if(msg.obj.toString().equals("发布成功！")){
						try {
							MyResource.writeFileData("lanbetra/ad.txt", eidtAddress.getText().toString(), false);
						} catch (Exception e) {
							
						}
						SharedPreferencesConfig.saveStringConfig(con, "send_name", add_address_name.getText().toString());
						okthis();
					}
				} else {
					ToastManager.getInstance(getBaseContext()).showToast("错误：100002");
				}
				break;
			// 101：后台报错
			case 101:
				closeProgress();
				if (StringUtil.Object2String(msg.obj) == null
						|| "".equals(StringUtil.Object2String(msg.obj))) {
					ToastManager.getInstance(getBaseContext()).showToast("错误：100004");
				} else {
					ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
				}
				break;
			// 110：获取验证码
			case 110:
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString() + ",请稍后!");

				} else {
					ToastManager.getInstance(getBaseContext()).showToast("错误：100003");
				}
				break;
			// 111:获取验证码
			case 111:
				closeProgress();
				ToastManager.getInstance(getBaseContext()).showToast("发送失败");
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
	/**
	 * 关闭该预约、订餐
	 */
	private void overthis(){
		// Opens MyOrderActivity and finishes the two listing activities through their static
		// instance fields, so both must be set when this runs.
		Intent intent = new Intent(this, MyOrderActivity.class);
		startActivity(intent);
		TakeOutList.instance.finish();
		TakeShoperFoodlistActivity.instance.finish();
		finish();
	}

	/**
	 * An empty number or the "暂无" placeholder shows nothing. Otherwise a confirmation dialog
	 * offers to call the number, and because it is not cancelable, only its buttons close it.
	 */
	public void showMenuList(final String phone_num) {
		try {
			if(phone_num.equals("") || phone_num.equals("暂无")){
				
			}else{
				AlertDialog.Builder alert =
						new AlertDialog.Builder(con)
								.setMessage("Tel:"+ phone_num + "\n注:提醒商家您已下单请及时关注")
								.setTitle("你将拨打商家电话？")
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int which) {
											}
										})
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											@Override
											public void onClick(DialogInterface dialogInterface, int which) {
												Intent intent = new Intent();
				                                intent.setAction("android.intent.action.CALL");
				                                intent.setData(Uri.parse("tel:" + phone_num));
				                                con.startActivity(intent);
											}
										}).setCancelable(false);
				alert.show();
				
			}
			
		} catch (Exception e) {
			
		}
	}
	/**
	 * 提交完成
	 */
	private void okthis(){
		// Swaps the confirm panel for the finished panel, hides the back arrow and fills in the
		// store name and phone from the intent extras. An empty phone extra is shown as "暂无", and
		// tapping it passes the empty extra to showMenuList, which then does nothing.
		setView(ok_resource, over_resource);
		((ImageView) this.findViewById(R.id.common_back_btn)).setVisibility(View.GONE);
		((TextView) this.findViewById(R.id.shop_name)).setText(getIntent().getStringExtra("store_name").toString());
		TextView phone_btn = ((TextView) this.findViewById(R.id.shop_phone));
		phone_btn.setText((getIntent().getStringExtra("mobile").toString().equals(""))?"暂无":getIntent().getStringExtra("mobile").toString());
		phone_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// 显示对话框
				showMenuList(getIntent().getStringExtra("mobile").toString());
			}
		});
		TextView ok_btn = (TextView) this.findViewById(R.id.common_title_ok);
		ok_btn.setVisibility(View.VISIBLE);
		ok_btn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				overthis();
			}
		});
	}

	/**
	 * Each map becomes one JSON object, and a pair that JSONObject rejects is printed and skipped.
	 * For example, a list holding one map {buyNum=2} gives [{"buyNum":2}], and an empty list gives
	 * [].
	 */
	public String listmap_to_json_string(List<Map<String, Object>> list) {
		JSONArray json_arr = new JSONArray();
		for (Map<String, Object> map : list) {
			JSONObject json_obj = new JSONObject();
			for (Map.Entry<String, Object> entry : map.entrySet()) {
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
