/*
 * Lets the user publish a consumption request: name, party size, amount, date and time, parent and
 * child category, city, area, free-text description, and an SMS code. onCreate fetches the area
 * list and the category list on background threads. Each server callback fills list fields and
 * posts a numbered message to mHandler, which builds the spinner adapters on the UI thread.
 * Submission checks every input, then sends the spinner positions mapped back to server ids. A
 * response code of 1001 triggers a login through LoginUtil and an automatic resubmit. Typed input
 * is saved into Constant.userInput when leaving the screen and restored on the next onCreate.
 */
package com.lanbetra.xikou.ui.activity.orderputout;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.app.TimePickerDialog.OnTimeSetListener;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.location.CityChooseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.ProListFilterAdapter;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.LoginUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PutOutUserNeedMain extends BaseActivity implements OnClickListener{

	/******自定义按钮(发送验证码、提交)******/
	private Button bt_selectRecord,bt_sendYZM,bt_submit;
	
	/******用户输入字段******/
	private EditText et_phoneNo,
					 et_username,
					 et_userNum,
					 et_money,
					 et_code,
					 et_need_desc;
	/******城市******/
	private TextView cityTextView;
	
	/******选择时间******/
	private Button IB_selectLocalCity;
	private TextView et_showSelectDate,
					 et_showSelectTime;
	
	/**
	 * Ids handed to showDialog; onCreateDialog switches on them to build the date or time picker.
	 */
	private final int DATE_DIALOG = 1;
	private final int TIME_DIALOG = 2;
	
	/******用户手机号******/
	private String userPhoneFlag = "";
	/******主页地址******/
	private String mainAddress = "";
	
	private Spinner spinner_showArea,
					spinner_funClass,
					spinner_funSubClass;
	
	
	/******区域适配*******/
	private ProListFilterAdapter filterAreaAdapter = null;
	/******区域列表*******/
	private List<String> city_areaList = new ArrayList<String>();

	/**
	 * Only a starting value: getAreaDate overwrites it with MainActivity.initCity before each area
	 * request.
	 */
	private String paramCity = "长沙市";

	private Map<String, Object> funClassMap = null;
	private List<HashMap<String, String>> filterAreaList;
	private ArrayAdapter<String> funAdapter = null;
    /**
     * list1 holds top-level category names and classID holds their ids at the same indexes, so a
     * position in spinner_funClass indexes both.
     */
    private List<String> list1 = new ArrayList<String>();
    private List<Integer> classID = new ArrayList<Integer>();
    private List<String> list3 = new ArrayList<String>();
    /**
     * Every non-top-level category map, still keyed by parent_class_id, class_name and class_id;
     * getNowselectSubClass filters it per parent.
     */
    private List<Map<String,String>> list2 = new ArrayList<Map<String,String>>();
    /**
     * Child ids at the same indexes as the entries currently in spinner_funSubClass; replaced each
     * time a parent category is selected.
     */
    private List<Integer> subClassid = new ArrayList<Integer>();
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Reads the "mainAddress" extra, falling back to "" when either the intent or its extras
		// are null.
		mainAddress=intent!=null?(intent.getExtras()!=null?intent.getExtras().getString("mainAddress"):""):"";
		if(mainAddress!=null&&!"".equals(mainAddress)){
			SharedPreferencesConfig.saveStringConfig(this, "currentCity", mainAddress);
			cityTextView.setText(mainAddress);
		}
		// Area data is fetched again after a city pick, but the request itself reads
		// MainActivity.initCity, not mainAddress.
		city_areaList.clear();
		getAreaDate();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 隐藏标题栏
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_putoutuserneed);
		((TextView) this.findViewById(R.id.common_title_tx)).setText("发布需求");
		// Both requests start only when NetworkUtil reports a connection; results reach the views
		// only through mHandler messages 2 and 100/101.
		if(NetworkUtil.isOnline(this)){
			new Thread() {
				public void run() {
					getAreaDate();
				};
			}.start();

			new Thread() {
				public void run() {
					getFunClass();
				};
			}.start();
		}else{
			ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
		}
		
		IB_selectLocalCity=(Button)findViewById(R.id.IB_selectLocalCity);
		cityTextView=(TextView)findViewById(R.id.cityTextView);
		
		/******选择日期******/
		et_showSelectDate = (TextView)findViewById(R.id.et_showSelectDate);
		et_showSelectTime = (TextView)findViewById(R.id.et_showSelectTime);

		/*****点击显示日期，时间对话框******/
		View.OnClickListener btnDateListener=new BtnOnClickListener(DATE_DIALOG);
		Button btnDate=(Button)findViewById(R.id.bt_showDateDialog);
		btnDate.setOnClickListener(btnDateListener);
		et_showSelectDate.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showDialog(DATE_DIALOG);
			}
		});
		
		View.OnClickListener btnTimeListener=new BtnOnClickListener(TIME_DIALOG);
		Button btnTime=(Button)findViewById(R.id.bt_showTimeDialog);
		btnTime.setOnClickListener(btnTimeListener);
		et_showSelectTime.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				showDialog(TIME_DIALOG);
			}
		});
		
        /*******选择城市******/
		String currentCity=SharedPreferencesConfig.getStringConfig(this, "currentCity");
		// Shows the city last stored under "currentCity", which onNewIntent also writes.
		if(!"".equals(currentCity)){
			cityTextView.setText(currentCity);
		}
		IB_selectLocalCity.setOnClickListener(this);
		
		spinner_showArea 		= (Spinner)this.findViewById(R.id.spinner_showArea);
		spinner_funClass 		= (Spinner)this.findViewById(R.id.spinner_funClass);
		spinner_funSubClass 	= (Spinner)this.findViewById(R.id.spinner_funSubClass);
		filterAreaAdapter = new ProListFilterAdapter(this);
		
		// Picking a parent category rebuilds the child spinner, so subClassid always matches the
		// child entries on screen.
		spinner_funClass.setOnItemSelectedListener(new OnItemSelectedListener() {
										
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				funAdapter = getNowselectSubClass(position);
				spinner_funSubClass.setAdapter(funAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});
		
		/*******发送验证码按钮******/
		bt_sendYZM = (Button)this.findViewById(R.id.bt_sendYZM);
		bt_sendYZM.setOnClickListener(this);
		
		/*******提交按钮******/
		bt_submit= (Button)this.findViewById(R.id.bt_submit);
		bt_submit.setOnClickListener(this);
		
		/*******跳转到需求历史订单******/
		bt_selectRecord= (Button)this.findViewById(R.id.bt_selectRecord);
		bt_selectRecord.setOnClickListener(this);
		
		/*******获取用户输入字段控件信息******/
		
		/********手机号**********/
		et_phoneNo=(EditText)this.findViewById(R.id.et_phoneNo);
		et_username=(EditText)this.findViewById(R.id.et_username);
		et_userNum=(EditText)this.findViewById(R.id.et_userNum);
		et_money=(EditText)this.findViewById(R.id.et_money);
		et_need_desc = (EditText)this.findViewById(R.id.et_need_desc);
		et_code=(EditText)this.findViewById(R.id.et_code);

		// Prefills the phone field with the string read by
		// SharedPreferencesConfig.readStringConfig.
		String username = SharedPreferencesConfig.readStringConfig(this);
		et_phoneNo.setText(username);
		
		/****显示上一次的用户输入字段****/
		try{
			// Restores the "#"-joined text written by savaUserInput: name, party size, amount,
			// date, then description at index 5. The time at index 4 is not restored. String.split
			// drops trailing empty strings, so an empty description shortens the array. The index
			// exception that follows is swallowed after the earlier fields are set.
			String[] values = Constant.userInput.trim().split("#");
			et_username.setText(values[0]);
			et_userNum.setText(values[1]);
			et_money.setText(values[2]);
			et_showSelectDate.setText(values[3]);
			et_need_desc.setText(values[5]);
		}catch(Exception e){}
	
		
		cityTextView.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View arg0) {

				Intent intent=new Intent(PutOutUserNeedMain.this,CityChooseActivity.class);
				// Same flag and extra as the IB_selectLocalCity branch in onClick; the chooser
				// comes back through onNewIntent with "mainAddress".
				Constant.ifSendNeed=1;
				intent.putExtra("tag_activity", "1");
				startActivity(intent);
				
			}});
	}
	
	
	
	/**
	 * Finds the children of the parent at spinner position selectID. It compares each list2
	 * entry's parent_class_id string with classID.get(selectID). For example, position 1 with
	 * classID.get(1) = 7 keeps every list2 map whose parent_class_id is "7", adding its class_name
	 * to the adapter and its class_id to subClassid.
	 */
	private ArrayAdapter<String> getNowselectSubClass(int selectID) {
		//获取所选父类下的子类
		ArrayAdapter<String> mAdapter = new ArrayAdapter<String>(this, R.layout.custom_simple_spinner_item,new String[]{});
		
		List<String> list = new ArrayList<String>();
		// A fresh list on each call, so ids from the previous parent never remain.
		subClassid = new ArrayList<Integer>();
		try{
			for (int i = 0; i < list2.size(); i++) {
				if (list2.get(i).get("parent_class_id").equals(String.valueOf(classID.get(selectID)))) {
					list.add(list2.get(i).get("class_name"));
					this.subClassid.add(Integer.valueOf(list2.get(i).get("class_id")));
				}
			}
			// If the loop throws, the empty adapter created above is returned instead.
			mAdapter = new ArrayAdapter<String>(this, R.layout.custom_simple_spinner_item,list);
		}catch(Exception e){
			
		}
		
		return mAdapter;
	}

	/****获取分类信息****/
	private void getFunClass(){
		// Requests the full category list. Entries with parent_class_id "0" go to list1/classID,
		// and all others go to list2. The callback then posts 100 on success or 101 on failure.
		// Each call appends to the lists without clearing them.
		DE.serverCall("index/classlist", null, new ServerCallback() {
			
			
			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				try{
					Message msg = Message.obtain();
					if(success){
						msg.what = 100;
						List<Map<String,String>> map = (List<Map<String, String>>) data;
						for (int i = 0; i < map.size(); i++) {
							Map<String,String> maps = map.get(i);
							if(maps.get("parent_class_id").equals("0")){
								list1.add(maps.get("class_name"));
								classID.add(Integer.valueOf(maps.get("class_id")));
							}else
							{
								list2.add(maps);
							}
						}
					}else{
						msg.what = 101;
					}
					mHandler.sendMessage(msg);
				}catch(Exception e){}
				return false;
			}
		});
	}
	
	/******获取区域数据*******/
	private void getAreaDate() {
		
		// Requests the areas of MainActivity.initCity. On success, failure or exception, it
		// rebuilds city_areaList with the placeholder at index 0 and posts message 2 so the UI
		// thread rebinds the area spinner.
		paramCity=MainActivity.initCity;
		
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("location_c", paramCity);
		
		Log.i("PutOutUserNeedMain_log",paramCity+"---");
		
		DE.serverCall("index/arealist", params, new ServerCallback() {
			
			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String name, Object data, boolean success,
					int code, String desc, Map<String, Object> request_params) {
				
				Log.i("PutOutUserNeedMain_log", data.toString());
				
				try {
					if (success) {
						filterAreaList = (List<HashMap<String, String>>) data;
						city_areaList=new ArrayList<String>();
						// Position 0 is the "all areas" placeholder, so spinner position p maps to
						// filterAreaList index p - 1 in submitNeed.
						city_areaList.add("全区域");
						for (int i = 0; i < filterAreaList.size(); i++) {
							city_areaList.add(filterAreaList.get(i).get("area_name"));
						}
						mHandler.sendEmptyMessage(2);
						return false;
					}else{
						// On failure only the placeholder remains, so the spinner still has one
						// entry and the submit check on its count passes.
						filterAreaList = new ArrayList<HashMap<String, String>>();
						city_areaList=new ArrayList<String>();
						city_areaList.add("全区域");
						mHandler.sendEmptyMessage(2);
					}
				} catch (Exception e) {
					filterAreaList = new ArrayList<HashMap<String, String>>();
					city_areaList=new ArrayList<String>();
					city_areaList.add("全区域");
					mHandler.sendEmptyMessage(2);
				}
				return false;
			}
		});
	}

	
	/*****验证码倒计时*****/
	private void runTimer() {
				// Counts down on a background thread. time starts at 61 and is decremented before
				// each send, so it posts 60, 59 … 1, one second apart, sixty messages in all.
				new Thread() {
					public void run() {
						int time = 61;
						while(time>1){

							Message msg = Message.obtain();
							time--;
							msg.arg1 = time;
							mHandler2.sendMessage(msg);
							
							try {
								Thread.sleep(1000);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
					}
					
					};
				}.start();
	}
	
	/******异步通信*******/
	@SuppressLint("HandlerLeak")
	private Handler mHandler2=new Handler(){
		// Shows the remaining seconds on the send button. The last message carries 1, which passes
		// the < 2 test and re-enables the button with its original label.
		public void handleMessage(android.os.Message msg) {
			bt_sendYZM.setText("剩"+msg.arg1+"秒");
			if(msg.arg1<2){
				closeProgress();
				bt_sendYZM.setEnabled(true);
				bt_sendYZM.setText("发送");
			}
		}
		
	};
	
	
	/**
	 * Runs on the UI thread and applies every server result posted by the callbacks. The switch
	 * cases are 0 progress, 2 areas, 3 to 5 login and resubmit, 100/101 categories, 110/111 SMS,
	 * 120/300 submit.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// Posted first by every submit callback; progress is shown only after a submit was
			// confirmed, which sets ifSubmit.
			case 0:
				if(ifSubmit){
					showProgress();
				}
				break;

			case 2:// 通知区域列表数据改变
			try {
				filterAreaAdapter.setList(filterAreaList);
				
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(PutOutUserNeedMain.this, R.layout.custom_simple_spinner_item, city_areaList);

				spinner_showArea.setAdapter(adapter);
			} catch (Exception e) {

			}
			break;
			/**** 用户登录信息过期则重新登陆获取用户信息，然后重新提交，否则需要用户重新登陆 ****/
			case 3://重新请求登陆
				// Message 4 is sent on login success and 5 on failure, which drives the two cases
				// below.
				LoginUtil.login(PutOutUserNeedMain.this, mHandler, 4, 5);
				break;
			case 4://重新提交
				// Resubmits from the current views with the need_desc captured on the first
				// submit, so editing the description in between is not picked up.
				submitNeed("11",
						  ComponentValue.getEditTextData(et_username),
						  ComponentValue.getEditTextData(et_phoneNo),
						  (int)spinner_funClass.getSelectedItemId(),
						  (int)spinner_funSubClass.getSelectedItemId(),
						  ComponentValue.getEditTextData(et_userNum),
						  ComponentValue.getEditTextData(et_money),
						  ComponentValue.getEditTextData(et_showSelectDate)+" "+ ComponentValue.getEditTextData(et_showSelectTime),
						  ComponentValue.getEditTextData(cityTextView),
						  (int)spinner_showArea.getSelectedItemId(),
						  need_desc,
						  ComponentValue.getEditTextData(et_code));
				break;
			case 5:
				closeProgress();
				ToastManager.getInstance(getBaseContext()).showToast("登录信息无法获取，请重新登陆");
				break;
				
			case 100:
				closeProgress();
				try{
					// list1 now holds the top-level names; setting the adapter fires
					// onItemSelected, which fills the child spinner.
					funAdapter = new ArrayAdapter<String>(PutOutUserNeedMain.this,R.layout.custom_simple_spinner_item,
					            list1);
				    funAdapter.setDropDownViewResource(R.layout.custom_simple_spinner_item);
				    spinner_funClass.setAdapter(funAdapter);
				}catch(Exception e){
					
				}
			    break;
				
			case 101:
				closeProgress();
				ToastManager.getInstance(PutOutUserNeedMain.this).showToast("加载数据失败，你需要退出重试");
				break;

			case 110:
				closeProgress();
				ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString()
						+ ",请稍后!");
				break;
			case 111:// 111表示发送失败
				closeProgress();
				ToastManager.getInstance(getBaseContext()).showToast("发送失败");
				break;
			case 300:
				closeProgress();
				ToastManager.getInstance(getBaseContext()).showToast("发送需求失败了[" +errorInfo+"]请重试！");
				break;
			case 120:

				closeProgress();

				et_code.setText("");
				
				String flag = msg.obj.toString();
				// obj is "0" only when the server code was 0, as set in submitNeed's callback; any
				// other successful code shows the failure toast.
				if (flag.equals("0")) {
					ToastManager.getInstance(getBaseContext()).showToast("发送需求成功");
					
					try{//本地插入发布接单历史
					// A local history entry is added only when Constant.avatar is non-empty, and
					// it is inserted at index 0 so it lists first.
					if(!Constant.avatar.equals(""))
					{
						Map<String,Object> map = new HashMap<String,Object>();
						map.put("createtime", DateUtil.getCurrentDateTime());
						map.put("number", et_userNum.getText().toString());
						map.put("consumption_money", et_money.getText().toString()+".00");
						// Date and time are joined and padded with seconds: date text plus "9:05"
						// gives "… 9:05:00"; the amount gets ".00", so "120" becomes "120.00".
						map.put("consumption_time", et_showSelectDate.getText().toString()+" "+et_showSelectTime.getText().toString()+":00");
						
						map.put("member_name", et_username.getText().toString());
						map.put("count", 0);
						map.put("avatar", Constant.avatar);
						map.put("status", "1");
						Constant.outputNeed.add(0,map);
					}
					}catch(Exception e){
						
					}
					
					
					Intent i = new Intent();
					i.setClass(PutOutUserNeedMain.this, PutOutUserOrder.class);
					
					startActivity(i);
					finish();
				} else{
					
					ToastManager.getInstance(getBaseContext()).showToast("发送需求失败["+errorInfo+"]请重试！");
				}
				break;
			}
		};
	};

	/*****定义一个静态时间日期对话框******/
	protected Dialog onCreateDialog(int id) {
		// Both pickers open at the current date and time. Accepted values are written to the text
		// views; rejected ones only raise a toast.
		Calendar c=Calendar.getInstance();
		Dialog dialog=null;
		switch (id) {
		case DATE_DIALOG:
			
			// DatePicker months are zero-based, so month + 1 is both checked and displayed; the
			// text is "y-m-d" without zero padding, the format ifiSok2 parses back.
			DatePickerDialog.OnDateSetListener dateListener=new DatePickerDialog.OnDateSetListener() {
				public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
					// 实现对话框事件的处理
					if(ifiSok1(year, month+1, dayOfMonth)){
						et_showSelectDate.setText(year+"-"+(month+1)+"-"+dayOfMonth);
					}else{
						ToastManager.getInstance(PutOutUserNeedMain.this).showToast("请输入今天时间之后的时间");
					}
				}
			};
			dialog = new DatePickerDialog(this,dateListener,c.get(Calendar.YEAR),c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
			break;
		case TIME_DIALOG:
			OnTimeSetListener timeListener = new TimePickerDialog.OnTimeSetListener() {
	              public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
	            	  if(ComponentValue.ifInputIsNoNull(et_showSelectDate,"选择日期")){
	            		  if(ifiSok2(hourOfDay,minute)){
	            			  // Minutes are zero-padded but hours are not: 9 and 5 give "9:05", 14
	            			  // and 30 give "14:30".
	            			  et_showSelectTime.setText(hourOfDay+":"+(minute<10 ? "0"+minute : minute));
	            		  }else{
	            			  ToastManager.getInstance(PutOutUserNeedMain.this).showToast("预约时间至少是1分钟之后");
	            		  }
	            	  }else{
	            		  ToastManager.getInstance(PutOutUserNeedMain.this).showToast("请输入合法的消费日期！");
	            	  }
				}
			};
			dialog=new TimePickerDialog(this,timeListener,c.get(Calendar.HOUR_OF_DAY),c.get(Calendar.MINUTE), true);
			break;
		}
		return dialog;
	}
	
	/**
	 * Returns true when the given date, with a 1-based month, is today or later. It compares year,
	 * then month, then day: a later year or a later month in the same year passes at once. The day
	 * is compared only when year and month match. Any exception leaves the result false.
	 */
	private boolean ifiSok1(int year,int month,int day){
		boolean flag=false;
		try{
		Calendar c=Calendar.getInstance();
			if(c.get(Calendar.YEAR)<=year){
				if(c.get(Calendar.YEAR)==year){
					if(c.get(Calendar.MONTH)+1<=month){
						if(c.get(Calendar.MONTH)+1==month){
							if(c.get(Calendar.DAY_OF_MONTH)<=day){
								flag=true;
							}
						}else{
							flag=true;
						}
					}
				}else{
					flag=true;
				}
					
			}
		}catch(Exception e){
		}
		return flag;
	}
	
	/**
	 * Validates a time against the date already chosen. The date text must parse as three
	 * "-"-separated integers and pass ifiSok1. A later date accepts any time.
	 */
	private boolean ifiSok2(int hour,int min){
		boolean flag=false;
		try{
			Calendar c=Calendar.getInstance();
			String[] tempTime = et_showSelectDate.getText().toString().trim().split("-");
			int y = Integer.valueOf(tempTime[0]);
			int m = Integer.valueOf(tempTime[1]);
			int d = Integer.valueOf(tempTime[2]);
			if(ifiSok1(y, m, d)){
				// Once ifiSok1 has passed, all three fields being no greater than today's means
				// the chosen date is today.
				if(y<=c.get(Calendar.YEAR)&&((m-1)<=c.get(Calendar.MONTH))&&(d<=c.get(Calendar.DAY_OF_MONTH))){
					// For today the time must be strictly later, in minutes since midnight: now
					// 14:30 is 870, 14:31 gives 871 - 870 = 1 and passes, 14:30 gives 0 and fails.
					if(hour*60+min-(c.get(Calendar.HOUR_OF_DAY)*60+c.get(Calendar.MINUTE))>0){
						flag=true;
					}
				}else{
					flag=true;
				}
			}
		}catch(Exception e){
		}
		return  flag;
	}
	
	/*******定义一个内部类继承OnClickListener专门处理显示对话框事件********/
	private class BtnOnClickListener implements OnClickListener {
        /**
         * One listener per picker button, each carrying the dialog id it opens.
         */
        private int dialogId = 0;
		public BtnOnClickListener(int dialogId) {
			super();
			this.dialogId = dialogId;
		}

		public void onClick( View v ) {
            PutOutUserNeedMain.this.showDialog( this.dialogId );
		}
	}

	/**
	 * The title bar's left button saves the typed input, then opens the order history and closes
	 * this screen.
	 */
	@Override
	public void leftbuttonclick(View v){
		savaUserInput();
		Intent i = new Intent();
		i.setClass(PutOutUserNeedMain.this, PutOutUserOrder.class);
		startActivity(i);
		finish();
	}

	@Override
	public void onClick(View v) {
		
		switch(v.getId()){
		/**跳转到需求历史订单**/
		case R.id.bt_selectRecord:{
				savaUserInput();
				Intent intent=new Intent();
				intent.setClass(this,PutOutUserOrder.class);
				startActivity(intent);
				finish();
				break;
		}
		/***选择城市***/
		case R.id.IB_selectLocalCity:{

			Intent intent=new Intent(this,CityChooseActivity.class);
			Constant.ifSendNeed=1;
			intent.putExtra("tag_activity", "1");
			startActivity(intent);
				break;
		}
		/*****发送短信验证码******/
		case R.id.bt_sendYZM:{
			
			// The button handler requires exactly 11 characters and PhoneUtils.isPhoneNum before
			// requesting a code.
			if(et_phoneNo.getText().length() != 11 ||  !PhoneUtils.isPhoneNum(et_phoneNo.getText().toString())){
				ToastManager.getInstance(PutOutUserNeedMain.this).showToast("请输入正确的11位手机号码!" );
			}else{
				userPhoneFlag = et_phoneNo.getText().toString().trim();
				
				get_yzm(userPhoneFlag);
			}
			break;
		}
		/*****提交需求信息******/
		case R.id.bt_submit:
		{
			// Checks run in order and stop at the first failure with its own toast. The checks are
			// name, party size within 0 to 10000, amount within 0 to 10000000, a date and time
			// without their placeholder words, non-empty spinners and city, and then the code.
			if(ComponentValue.ifInputIsNoNull(et_username)){
				if(ComponentValue.ifInputGoalValueNum(et_userNum,0,10000)){
					if(ComponentValue.ifInputGoalValueNum(et_money,0,10000000)){
						if(ComponentValue.ifInputIsNoNull(et_showSelectDate)&&(!ComponentValue.getEditTextData(et_showSelectDate).contains("选择"))){
							if(ComponentValue.ifInputIsNoNull(et_showSelectTime)&&(!ComponentValue.getEditTextData(et_showSelectTime).contains("几时"))){
								if(spinner_funClass.getAdapter()!=null&&spinner_funClass.getAdapter().getCount()>0&&
								   spinner_funSubClass.getAdapter()!=null&&spinner_funSubClass.getAdapter().getCount()>0&&
								   spinner_showArea.getAdapter()!=null&&spinner_showArea.getAdapter().getCount()>0&&
								   ComponentValue.ifInputIsNoNull(cityTextView)//初始化控件数据list存储完成
								   ){
									
									// The code must be exactly 4 characters long.
									if(ComponentValue.ifInputIsNoNull(et_code)&&(ComponentValue.getEditTextData(et_code).length()==4)){
										ifSubmit = true;
										need_desc = ComponentValue.getEditTextData(et_need_desc);
										// "input is null" is the value
										// ComponentValue.getEditTextData gives for an empty field
										// here; it is sent as an empty description.
										if("input is null".equals(need_desc)){
											need_desc = "";
										}
										
										// Nothing is sent until the user confirms; only the
										// positive button saves input and calls submitNeed.
										new AlertDialog.Builder(this).setMessage("你将要发送需求？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

											@Override
											public void onClick(DialogInterface dialog,int which) {
												savaUserInput();
												submitNeed("11",
														   ComponentValue.getEditTextData(et_username),
														   ComponentValue.getEditTextData(et_phoneNo),
														   (int)spinner_funClass.getSelectedItemId(),
														   (int)spinner_funSubClass.getSelectedItemId(),
														   ComponentValue.getEditTextData(et_userNum),
														   ComponentValue.getEditTextData(et_money),
														   ComponentValue.getEditTextData(et_showSelectDate)+" "+ ComponentValue.getEditTextData(et_showSelectTime),
														   ComponentValue.getEditTextData(cityTextView),
														   (int)spinner_showArea.getSelectedItemId(),
														   need_desc,
														   ComponentValue.getEditTextData(et_code));
											}
										}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
											
											@Override
											public void onClick(DialogInterface dialog, int which) {
												
											}
											
										}).create().show();
									}else{
										ToastManager.getInstance(this).showToast("验证码输入有误！");
									}
								}else{
									ToastManager.getInstance(this).showToast("初始化失败，输入数据已保存,请退出重试！");
								}
							}else{
								ToastManager.getInstance(this).showToast("请输入合法的消费时间！");
							}
						}else{
							ToastManager.getInstance(this).showToast("请输入合法的消费日期！");
						}
					}else{
						ToastManager.getInstance(this).showToast("请输入合法的消费金额！");
					}
				}else{
					ToastManager.getInstance(this).showToast("请输入合法的人数！");
				}
			}else{
				ToastManager.getInstance(this).showToast("请输入您的姓名！");
			}
			break;
		}
		default:
			break;
		}
	}

	
	/**
	 * 提交需求
	 * member_id 用户id
	 * member_name 用户名
	 * mobile 用户联系电话
	 * select_class_id 父类在列表中的位置
	 * s_class_name 子类在列表中的位置
	 * number 接单人数
	 * consumption_money 消费金额
	 * consumption_time 消费时间
	 * area_name 地点
	 * mall_id 区域在列表中的位置（0为全区域）
	 * need_desc 需求描述
	 * code 验证码
	 */
	private void submitNeed(String member_id,String member_name, String mobile,
							int select_class_id,int s_class_name,String number,String consumption_money,String consumption_time,String area_name,int mall_id,String need_desc,String code){
		// Converts spinner positions into server ids before sending. getSelectedItemId on an
		// ArrayAdapter spinner is the position, so select_class_id indexes classID and
		// s_class_name indexes subClassid. For mall_id, position 0 sends 0. Position 3 sends the
		// area_id of filterAreaList.get(2). If the lookup throws, city_id stays 0.
		int city_id = 0;
		//参数意义： 地点真实id= 需求地点id - 1（两个子类map）
		try{
			if(mall_id!=0){
				if(filterAreaList.size()>0)
					city_id = Integer.valueOf(""+filterAreaList.get(mall_id-1).get("area_id"));
			}
		}catch(Exception e){}
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("member_name", member_name);
		params.put("mobile", 		mobile);
		// Relies on classID and subClassid still lining up with what the spinners show.
		params.put("class_id", 		classID.get(select_class_id));
		params.put("s_class_id", 	subClassid.get(s_class_name));
		params.put("number", 		number);
		params.put("consumption_money", 		consumption_money);
		params.put("consumption_time", 			consumption_time);
		params.put("area_name", 	area_name);
		params.put("mall_id", 		city_id);
		params.put("need_desc", 	need_desc);
		/***********验证码**************/
		params.put("code", 			code);
		DE.serverCall("demand/adddamand", params, new ServerCallback() {
			
			@Override
			public boolean serverCallback(String name, Object data, boolean success,
					int code, String desc, Map<String, Object> request_params) {
				Log.i("PutOutAcceptShoperList", success+"  "+code);
				
				// Message 0 reaches the handler before the result message, so progress may appear
				// briefly before the result case closes it.
				mHandler.sendEmptyMessage(0);
				// Code 1001 is handled before success, so it always goes through the login and
				// resubmit path.
				if(code==1001){
					mHandler.sendEmptyMessage(3);
				}else if(success){
					Message msg=Message.obtain();
					msg.what=120;
					// errorInfo is cleared here and set from desc on failure; the 120 and 300
					// cases display it.
					msg.obj=code==0?"0":"";
					errorInfo="";
					Log.i("PutOutUserNeedMain_log1", success+" 1:"+name+"} 2:"+code+"} 3:"+desc+"}");
					mHandler.sendMessage(msg);
				}else{
					errorInfo=desc;
					mHandler.sendEmptyMessage(300);
				}
				return false;
			}
		});
		}
	/**
	 * errorInfo is written by submit callbacks, need_desc is captured at submit for a resubmit,
	 * and ifSubmit gates the progress shown on message 0.
	 */
	String errorInfo="";
	String need_desc="";
	private boolean ifSubmit=false;
	
	/**
	 * Disables the send button and starts the 60-second countdown before the request is made, so a
	 * failed send still waits out the timer.
	 */
	private void get_yzm(String mobile){
		bt_sendYZM.setEnabled(false);
		//开始计时
		this.runTimer();
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);

		DE.serverCall("demand/sendmsg", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success,
					int code, String desc, Map<String, Object> request_params) {

				Log.i("PutOutUserNeedMain_log1", success+"");
				Log.i("PutOutUserNeedMain_log1", code+"");
				Log.i("PutOutUserNeedMain_log1", desc+"");
				
				System.out.println(success);
				// Both outcomes forward desc as obj: 110 shows it with an extra wait notice, and
				// 111 shows a fixed failure text.
				if (success) {
					Message msg = Message.obtain();
					msg.obj = desc + "";
					msg.what = 110;
					mHandler.sendMessage(msg);
				}else{
					Message msg = Message.obtain();
					msg.obj = desc + "";
					msg.what = 111;
					mHandler.sendMessage(msg);
				}
				
				return false;
			}
		});
	}
	
	
	/**
	 * 保存用户输入字段信息（姓名#人数#金额#日期#时间#需求描述）
	 */
	public void savaUserInput(){
        // Builds name#size#amount#date#time#description in Constant.userInput, turning the "input
        // is null" value from an empty field into "".
        String nullFlag = "input is null";
        
		String v1 = "";
		if(ComponentValue.getEditTextData(et_username).equals(nullFlag))
			v1="";
		else
			v1=ComponentValue.getEditTextData(et_username);
		
		String v2 = "";
		if(ComponentValue.getEditTextData(et_userNum).equals(nullFlag))
			v2="";
		else
			v2=ComponentValue.getEditTextData(et_userNum);

		String v3 = "";
		if(ComponentValue.getEditTextData(et_money).equals(nullFlag))
			v3="";
		else
			v3=ComponentValue.getEditTextData(et_money);
		
		String v4 = "";
		if(ComponentValue.getEditTextData(et_showSelectDate).equals(nullFlag))
			v4="";
		else
			v4=ComponentValue.getEditTextData(et_showSelectDate);
		
		String v5 = "";
		if(ComponentValue.getEditTextData(et_showSelectTime).equals(nullFlag))
			v5="";
		else
			v5=ComponentValue.getEditTextData(et_showSelectTime);

		String v6 = "";
		if(ComponentValue.getEditTextData(et_need_desc).equals(nullFlag))
			v6="";
		else
			v6=ComponentValue.getEditTextData(et_need_desc);
		
		// Field text containing "#" would shift the positions that onCreate reads back by index.
		Constant.userInput = v1+"#"+v2+"#"+v3+"#"+v4+"#"+v5+"#"+v6;
	}


	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Saves input on Back before the default handling finishes the screen.
		if(keyCode == KeyEvent.KEYCODE_BACK)
			savaUserInput();
		
		return super.onKeyDown(keyCode, event);
	}
}
