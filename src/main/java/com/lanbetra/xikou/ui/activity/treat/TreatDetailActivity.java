/*
 * Shows the details of one treat from Intent extras and lets the user sign up, comment, or step to
 * the neighbouring item in TreatListActivity.mTreatList. The global Constant.treatDetailClass
 * picks the mode: 1 offers sign-up, 2 manages sign-ups, and 3 is read-only and may show a phone
 * number. onCreate binds the extras to views and fetches the comment list from treat/treat_detail.
 * Every server callback posts a Message to mHandler, which does all the view updates. Paging
 * reloads this same activity with new extras and finishes the current one.
 */
package com.lanbetra.xikou.ui.activity.treat;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.CommentAdapter;
import com.lanbetra.xikou.ui.views.CustomDialog;
import com.lanbetra.xikou.utils.AndroidUtil;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 约会详情活动 
 */
public class TreatDetailActivity extends BaseActivity {
	LinearLayout btnSendComment;
	TextView txtdescription,treatTitle, tv_name, tv_age, txtDateTime, txtPeoples, txtPosition,txtDistance, txtRestaurant, txtComment,tv_sign_num,tv_type;
	ListView listView;
	ImageView img_avator,imageAvator,imgRestaurant,iv_sex;
	Button btn_signUp;
	Dialog dialog_comment,dialog_signUp;
	/**
	 * Counters read from the extras; comment_num is also incremented locally after a successful
	 * comment (message 2).
	 */
	int hit_num, comment_num,sign_num;
	AndroidUtil.DownLoadAsyncTask asyncTask;
	/**
	 * Comment rows from treat/treat_detail. The callback in getDetailData appends to it and
	 * message 4 hands it to commentAdapter, so it must be cleared before a refetch or rows repeat.
	 */
	private List<Map<String,Object>> mCommenttList = new ArrayList<Map<String,Object>>();
	CommentAdapter commentAdapter;
	String readme;
	/**
	 * Treat fields copied from the extras in onCreate; greetings and contact_method are filled
	 * from the sign-up dialog instead.
	 */
	String avatar, member_name, address, greetings, store_name,
			contact_method, pic,treat_time,treat_object,title,treat_type,distance;
	int gender,store_id;
	/**
	 * Distance in kilometres with one decimal, derived from the distance extra; it stays 0.0 when
	 * there is no intent.
	 */
	double dis = 0.0;
	TextView tv_userPhone;
	private LinearLayout linear_phone;
	/**
	 * Server id of this treat, sent with every request this screen makes.
	 */
	int treatId;
	private ImageDownLoader imageDownLoader;
	/*
	 * treatId 活动的ID
	 * 
	 */
	
	
	//约会确认后展示的用户手机号
	String userPhone = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.treat_details);
		// findView must run first: setSignUpState and BindBasicData below write into the view
		// fields it fills.
		findView();
		// mImageLoader shows the restaurant picture, while imageDownLoader serves the avatar from
		// its cache or downloads it.
		imageDownLoader = new ImageDownLoader(this);
		mImageLoader = new ImageLoader(this);
		Intent intent = getIntent();
		if (intent != null) {
			try {
				// Modes 2 and 3 read only the flags they use, and Bundle.getInt gives 0 for a
				// missing key. Any exception, such as a missing extras bundle, is swallowed and
				// leaves the flags at 0.
				if(Constant.treatDetailClass == 2){
					takeOutState1 = intent.getExtras().getInt(
							"takeOutState1");
					takeOutState2 = intent.getExtras().getInt(
							"takeOutState2");
				}
				if(Constant.treatDetailClass == 3){
					takeOutState2 = intent.getExtras().getInt(
							"takeOutState2");
					takeOutState3 = intent.getExtras().getInt(
							"takeOutState3");
					takeOutState4 = intent.getExtras().getInt(
							"takeOutState4");
				}
			}catch(Exception e){
				
			}
			
			// The phone row starts hidden, and setSignUpState shows it only in mode 3 with
			// takeOutState4 == 1. That is why setSignUpState runs after the flags above are read.
			linear_phone.setVisibility(View.GONE);
			try{
				setSignUpState();
			}catch(Exception e){
				
				linear_phone.setVisibility(View.GONE);
			}
			
			
			readme = intent.getExtras().getString("readme");
			sign_num = intent.getExtras().getInt("sign_num");
			treatId = intent.getExtras().getInt("treatId");			
			store_id = intent.getExtras().getInt("store_id");
			avatar = intent.getExtras().getString("avatar");
			member_name = intent.getExtras().getString("member_name");
			store_name = intent.getExtras().getString("store_name");
			pic = intent.getExtras().getString("pic");
			address =  intent.getExtras().getString("address");
			treat_time = intent.getExtras().getString("treat_time");
			treat_object = intent.getExtras().getString("treat_object");
			title = intent.getExtras().getString("title");
			treat_type = intent.getExtras().getString("treat_type");			
			gender = intent.getExtras().getInt("gender");			
			comment_num = intent.getExtras().getInt("comment_num");
			hit_num = intent.getExtras().getInt("hit_num");
			
			distance = intent.getExtras().getString("distance");
			//当前约会在列表中的位置
			position = intent.getIntExtra("position", 0);
			// When can_next is false both arrows are hidden, so the next and previous handlers are
			// only reachable when the caller sets it.
			boolean can_next = intent.getBooleanExtra("can_next", false);
			if(!can_next){
				findViewById(R.id.btn_pre_path).setVisibility(View.GONE);
				findViewById(R.id.btn_next_path).setVisibility(View.GONE);
			}
			int rr = Integer.parseInt(distance);
			// Metres become kilometres rounded to one decimal: "2345" gives 2345 / 100.0 = 23.45,
			// which rounds to 23 and divides to 2.3.
			dis = (Math.round(rr/100.0))/10.0;
		}
		// Offline, neither the comment fetch nor the data binding runs, so the views keep their
		// layout defaults.
		if (NetworkUtil.isOnline(this)) {
			getDetailData();
			BindBasicData();// 绑定基本数据
		} else {
			ToastManager.getInstance(this).showToast("数据获取失败,请检查您的网络");
		}
		
		// Tapping the restaurant image opens ShopDetailActivity with store_id passed as a string
		// under company_id.
		imgRestaurant.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(TreatDetailActivity.this,ShopDetailActivity.class);
				Log.i("treat_debug","store_id:"+store_id);
				intent.putExtra("company_id", String.valueOf(store_id));
				startActivity(intent);
			}
		});
	}
	
	/**
	 * 方法：根据详情的类型设置不同的按钮
	 */
	private void setSignUpState() {
		// Mode 1 offers sign-up, and mode 2 opens the sign-up management list (see signUpOnClick).
		// Mode 3 disables the button. Messages 3, 4 and 5 call this again to reset the button
		// before applying their own overrides.
		if(Constant.treatDetailClass==1){//设置报名状态
			btn_signUp.setText("报    名");
			btn_signUp.setClickable(true);			
			btn_signUp.setBackgroundResource(R.drawable.shape_linear_bg04);
		}else if(Constant.treatDetailClass==2){
			btn_signUp.setText("报名管理");
			btn_signUp.setClickable(true);			
			btn_signUp.setBackgroundResource(R.drawable.shape_linear_bg04);
		}else if(Constant.treatDetailClass==3){//设置约会状态
			if(takeOutState4==1){//约会确认后：展现用户手机号，无按钮可点击
				//展示手机号
				linear_phone.setVisibility(View.VISIBLE);	
				// The phone number comes from the extras, not from the server.
				userPhone = getIntent().getExtras().getString(
						"userPhone");
				tv_userPhone.setText(userPhone);
				btn_signUp.setText("约会已确认");
				btn_signUp.setClickable(false);			
				btn_signUp.setBackgroundResource(R.drawable.shape_linear_bg06);
			}else{
				btn_signUp.setText("已经报名");
				btn_signUp.setClickable(false);			
				btn_signUp.setBackgroundResource(R.drawable.shape_linear_bg04);
			}
		}
	}

	
	/**访问控件 */
	public void findView(){
		// Looks up every view and builds commentAdapter. The two pre-draw listeners below resize
		// buttons once their width is measured.
		txtdescription = (TextView)findViewById(R.id.txtdescription);
		linear_phone = (LinearLayout)findViewById(R.id.linear_phone);
		tv_userPhone = (TextView)findViewById(R.id.userPhone);
		tv_sign_num = (TextView)findViewById(R.id.tv_sign_num);
		tv_type = (TextView)findViewById(R.id.tv_type);
		listView = (ListView)findViewById(R.id.listview_comment);
		commentAdapter = new CommentAdapter(this);
		treatTitle = (TextView)findViewById(R.id.treat_title);
		img_avator = (ImageView)findViewById(R.id.img_avator);
		tv_name = (TextView)findViewById(R.id.tv_name);
		iv_sex = (ImageView)findViewById(R.id.iv_sex);
		tv_age = (TextView)findViewById(R.id.tv_age);
		txtDateTime = (TextView)findViewById(R.id.txtDateTime);
		txtPeoples = (TextView)findViewById(R.id.txtPeoples);
		txtPosition = (TextView)findViewById(R.id.txtPosition);
		txtDistance = (TextView)findViewById(R.id.user_distance);
		imgRestaurant = (ImageView)findViewById(R.id.imgRestaurant);
		txtRestaurant = (TextView)findViewById(R.id.txtRestaurant);
		txtComment = (TextView)findViewById(R.id.edit_comment);
		btnSendComment = (LinearLayout)findViewById(R.id.imgBtn_send_comment);
		
		tvViewNum = (TextView) findViewById(R.id.view_num);
		tvCommentNum = (TextView) findViewById(R.id.comment_num);
		btn_signUp = (Button) findViewById(R.id.btn_signUp);
		// By the first draw the width is measured, so the height is set to width * 41 / 126; a
		// width of 252 gives 82. hasMeasured1 limits this to once, since setLayoutParams causes
		// another layout and draw.
		ViewTreeObserver vto1 = btn_signUp.getViewTreeObserver();
		vto1.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (!hasMeasured1) {
					int height = btn_signUp.getMeasuredHeight();
					int width = btn_signUp.getMeasuredWidth();
					Log.i("keys","" + width + "/" + height + "/." + (width * 126 / 41));
						LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) btn_signUp
								.getLayoutParams();
						linearParams.height = width * 41 / 126;
						Log.i("keys","" + width + "/" + height + "/"+ (width * 41 / 126));
						btn_signUp.setLayoutParams(linearParams);
						hasMeasured1 = true;
				}
				// Returning true lets the current draw pass go ahead.
				return true;
			}
		});
		// The same one-time resize for the send-comment bar, guarded by hasMeasured2.
		ViewTreeObserver vto2 = btnSendComment.getViewTreeObserver();
		vto2.addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {

			@Override
			public boolean onPreDraw() {
				if (!hasMeasured2) {
					int height = btnSendComment.getMeasuredHeight();
					int width = btnSendComment.getMeasuredWidth();
					Log.i("keys","" + width + "/" + height + "/." + (width * 126 / 41));
						LinearLayout.LayoutParams linearParams = (LinearLayout.LayoutParams) btnSendComment
								.getLayoutParams();
						linearParams.height = width * 41 / 126;
						Log.i("keys","" + width + "/" + height + "/" + (width * 41 / 126));
						btnSendComment.setLayoutParams(linearParams);
						hasMeasured2 = true;
				}
				return true;
			}
		});
	}
	
	/**绑定数据 */
	public void BindBasicData(){
		// Copies the extras into the views. Only member_name sits inside a try block, which falls
		// back to the anonymous label on any exception.
		treatTitle.setText(title);
		try{
			// An empty name, the literal "null", or a phone number all show the placeholder label
			// instead of the name.
			if(!member_name.equals("") && !member_name.equals("null")){
				tv_name.setText(member_name);
				if(PhoneUtils.isPhoneNum(member_name)){
					tv_name.setText("神秘人");
				}	
			}else{
				tv_name.setText("神秘人");
			}
		}catch(Exception e){
			tv_name.setText("匿名");
		}
		if(!readme.equals("")){
			txtdescription.setText(readme);
		}else{
			txtdescription.setText("无");
		}
		tv_sign_num.setText(sign_num+"");
		txtDateTime.setText(treat_time);
		// This value shows only briefly: the treat_object branch below overwrites txtPeoples.
		txtPeoples.setText(gender+"");
		txtPosition.setText(store_name + "(" + address + ")");
		txtDistance.setText("距离" + dis + "km");
		txtRestaurant.setText(store_name);
		tvViewNum.setText(String.valueOf(hit_num));
		tvCommentNum.setText(String.valueOf(comment_num));
		// Gender 1 and 2 pick an icon; any other value hides it.
		if(gender == 1){
			iv_sex.setVisibility(View.VISIBLE);
			iv_sex.setImageResource(R.drawable.icon_treat_male);

		}else if(gender == 2){
			iv_sex.setVisibility(View.VISIBLE);
			iv_sex.setImageResource(R.drawable.icon_treat_male1);

		} else {
			iv_sex.setVisibility(View.GONE);
		}
		// Any value other than 不限 is wrapped in a one-person label; for example 男 gives 1位男性.
		if(treat_object.equals("不限")){
			txtPeoples.setText("不限");
		}else{
			txtPeoples.setText("1位" + treat_object + "性");
		}		
		Log.i("treat_debug","treat_type:"+treat_type);
		// Only AA and 你请客 are shown as given; any other value, including an empty one, shows 我请客.
		if(treat_type.equals("AA")){
			tv_type.setText("AA");
		}else if(treat_type.equals("你请客")){
			tv_type.setText("你请客");
		}else{
			tv_type.setText("我请客");
		}

		//通过图片的url设置一个默认的本地缓存名称
		mImageLoader.DisplayImage(pic.substring(pic.lastIndexOf("/")+1), imgRestaurant,false);
	
		//展示头像，按照本地头像名称获取本地缓存头像
		Bitmap bitmap3 = imageDownLoader.showCacheBitmap(avatar.substring(avatar.lastIndexOf("/")+1));
		// A cache hit is shown at once. Otherwise downloadImage fetches the full avatar URL, and
		// the listener sets the image only when a bitmap arrives.
		if(bitmap3 !=null){
			img_avator.setImageBitmap(bitmap3);
		}else{
			imageDownLoader.downloadImage(avatar, new ImageDownLoader.onImageLoaderListener() {
	
				@Override
				public void onImageLoader(Bitmap bitmap, String url) {
					if(bitmap != null){
						img_avator.setImageBitmap(bitmap);
					}
				}
			});
		}
	}
	
	/**获取详情数据*/
	public void getDetailData(){
		// Shows the progress bar (message 0), then posts member_id and treat_id. The callback
		// sends message 4 when there is data and 5 when there is none. desc rides in obj and code
		// in arg1, so the handler can show the text and test the code.
		mHandler.sendEmptyMessage(0);
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("member_id",DE.getUserId());
		params.put("treat_id",treatId);
		Log.i("treat/treat_detail",DE.getUserId()+"   "+treatId);
		try {
			DE.serverCall("treat/treat_detail", params,new ServerCallback() {
				
				@SuppressWarnings("unchecked")
				@Override
				public boolean serverCallback(String name, Object data,boolean success, int code, String desc, Map<String, Object> request_params) {
					Log.i("treat/treat_detail", "request_params:" + request_params);
					Log.i("treat/treat_detail","data:"+data);
					Message msg = Message.obtain();
					if(data==null){
						msg.what = 5;
					}else{
						// The cast assumes data is a list of row maps; rows are appended to what
						// is already there, not replaced.
						mCommenttList.addAll((List<Map<String, Object>>)data);
						msg.what = 4;
					}
					msg.obj = desc;
					msg.arg1 = code;
					mHandler.sendMessage(msg);
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/***按钮事件***/	
	//约会报名按钮事件
	public void signUpOnClick(View view){
		// Without a login, opens LoginActivity instead. Mode 1 opens the sign-up dialog and mode 2
		// opens ReceiveSignUpListActivity for this treat_id; mode 3 does nothing here.
		if(!DE.isLogin()){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		}else{
			if(Constant.treatDetailClass==1){
				showSignUpDialog();
			}else if(Constant.treatDetailClass==2){//发出的请客活动				
				Intent intent = new Intent(this, ReceiveSignUpListActivity.class);
				intent.putExtra("treat_id", treatId);
				Log.i("treat/treat_userlist",treatId+"");
				startActivity(intent);
			}
		}
		
	}
	//控制动画效果
	private int oldview_ani, newview_ani;
	
	//获取当前约会列表的第几条约会
	private int position = 0;
	/**
	 * Next slides to the left and previous to the right; both reload this screen for the
	 * neighbouring index.
	 */
	public void btn_next_path(View sv) {
		oldview_ani = R.anim.disappear_to_left;
		newview_ani = R.anim.appear_to_left;
		nextTreat(position + 1);
	}

	public void btn_pre_path(View sv) {
		oldview_ani = R.anim.disappear_to_right;
		newview_ani = R.anim.appear_to_right;
		nextTreat(position - 1);
	}
	
	/**评论按钮事件*/	
	public void commentOnClick(View view){
		// takeOutState2 == 1 blocks commenting. It is read from extras only in modes 2 and 3, so
		// in mode 1 a logged-in user always gets the dialog.
		if(!DE.isLogin()){
			Intent intent = new Intent(this, LoginActivity.class);
			startActivity(intent);
		} else if(takeOutState2 != 1){
			commentDialog();
		}else if(takeOutState2 == 1){
			ToastManager.getInstance(this).showToast("请客已过期，无法评论!");
		}
		
	}
	
	/**
	 * Below zero shows a no-more-data toast. Past the end it loads the next page, after which
	 * message 6 calls this again with position + 1. Otherwise it turns that row into extras and
	 * restarts this activity.
	 */
	private void nextTreat(int num) {
		if (num < 0) {
			ToastManager.getInstance(this).showToast("暂无更多数据!");
		} else if (num >= TreatListActivity.mTreatList.size()) {
			// The pre-increment advances the shared curPage before the request, so the list screen
			// sees the new page number too.
			getTreatList(++ TreatListActivity.curPage,
					MainActivity.initCity, true);
		} else {
			Map<String, Object> data_item = TreatListActivity.mTreatList
					.get(num);			
			Log.i("", "data_item:" + data_item);
			// Numeric fields are held as strings in the row and parsed here; the text fields go
			// through StringUtil.Object2String.
			int treatId = Integer.parseInt(((String) data_item.get("id")));
			int store_id = Integer.parseInt(((String) data_item.get("store_id")));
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
			
			String readme = StringUtil.Object2String(data_item.get("readme"));
			
			int gender = Integer.parseInt(((String) data_item.get("gender")));
			
			int hit_num = Integer.parseInt(((String) data_item.get("hits_num")));
			int comment_num = Integer.parseInt(((String) data_item.get("comment_num")));
			int sign_num = Integer.parseInt(((String) data_item.get("sign_num")));
			
			// Items reached by paging always open in sign-up mode, whatever mode this screen had.
			Constant.treatDetailClass = 1;
			Intent intent = new Intent(this,
					TreatDetailActivity.class);
			intent.putExtra("can_next", true);
			intent.putExtra("sign_num", sign_num);
			intent.putExtra("readme", readme);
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
			// num becomes the next screen's position, so repeated steps walk the list one row at a
			// time.
			intent.putExtra("position", num);
			startActivity(intent);
			// overridePendingTransition must follow startActivity to apply to this switch. finish
			// removes this screen so the stack does not grow with each step.
			overridePendingTransition(newview_ani, oldview_ani);
			this.finish();
		}
	}
	private synchronized void getTreatList(final int pager, String city_name,
			final boolean loadMore) {
		
		// Fetches one page and appends it to the shared TreatListActivity.mTreatList, notifying
		// stHandler when it exists. account stays empty if reading the mobile preference throws.
		// Success sends message 6, a cast failure sends 1001, and a failed call sends 1003
		// carrying desc.
		String account = "";
		try {
			account = SharedPreferencesConfig.getStringConfig(this,"mobile");
		}catch(Exception e){
			
		}
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", pager);	
		params.put("account", account);
		
		params.put("city_name", city_name);
		params.put("member_lng", DE.getUserGpsY());
		params.put("member_lat", DE.getUserGpsX());
		params.put("member_id", DE.getUserId());
		params.put("loadMore", loadMore);
		try {
			DE.serverCall("treat/gettreat_list", params,
					new ServerCallback() {
						@SuppressWarnings("unchecked")
						@Override
						public boolean serverCallback(String name, Object data,
								boolean success, int code, String desc,
								Map<String, Object> request_params) {
							if (success) {
								try {
									Log.i("treat/gettreat_list", "data:" + data);
									TreatListActivity.mTreatList.addAll((List<Map<String, Object>>) data);
									if(TreatListActivity.stHandler!=null){
										TreatListActivity.stHandler.sendEmptyMessage(0);
									}
									mHandler.sendEmptyMessage(6);
								} catch (Exception e) {
									Message msg = Message
											.obtain(mHandler, 1001,"数据获取/解析失败...");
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
		} catch (Exception e) {
		}
	}

	/**
	 * Status flags from the extras, all 0 by default. takeOutState2 == 1 blocks comments, and
	 * takeOutState4 == 1 marks a confirmed treat in mode 3.
	 */
	private int takeOutState1 = 0;
	private int takeOutState2 = 0;
	private int takeOutState3 = 0;
	private int takeOutState4 = 0;
	
	/** 启用Handler机制 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		// The Handler is built with no looper argument while the activity is constructed, so it
		// runs on the main thread; server callbacks post here to touch views. Codes 0 and 1 show
		// and hide progress, and 2 to 7 handle results. 30 and 1001 to 1003 report refusals and
		// failures.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0://显示滚动条
				showProgress();
				break;
			case 1://关闭滚动条
				closeProgress();
				break;
			case 2://评论成功
				ToastManager.getInstance(TreatDetailActivity.this).showToast(StringUtil.Object2String("评论成功"));
				// Clearing first keeps the refetch from appending the same comments twice.
				mCommenttList.clear();
				getDetailData();
				txtComment.setText("");
				// Increments comment_num, shows it and writes it into TreatListActivity.data_item so the list
				// shows the new count. The refetch started above may replace the label again in
				// message 4.
				tvCommentNum.setText(String.valueOf(++comment_num));
				if(TreatListActivity.data_item!=null){
					TreatListActivity.data_item.put("comment_num",String.valueOf(comment_num));
				}
				break;
			case 3://报名成功
				closeProgress();
				if (msg.obj!=null) {
					ToastManager.getInstance(TreatDetailActivity.this).showToast(StringUtil.Object2String(msg.obj));
				}
				// setSignUpState resets the button for the mode, then the next lines replace it
				// with the signed-up label. The shared list row is marked is_sign, so the list
				// matches when the user returns.
				setSignUpState();
				btn_signUp.setText("您已报名完成");
				btn_signUp.setClickable(false);
				if(TreatListActivity.data_item!=null){
					TreatListActivity.data_item.put("is_sign","true");
				}
				break;
			case 4:
				//加载请客的评论数据
				closeProgress();
				commentAdapter.setList(mCommenttList);
				listView.setAdapter(commentAdapter);
				commentAdapter.notifyDataSetChanged();
				try{
					// The count is read from the first comment row; with no rows get(0) throws and
					// the label keeps its value.
					tvCommentNum.setText(StringUtil.Object2String(mCommenttList.get(0).get("comment_num")));
				}catch(Exception e){
					
				}
		
				setSignUpState();
				// In mode 1, response code 1111 switches the button to the finished sign-up label
				// and disables it; message 5 applies the same rule.
				if(msg.arg1==1111 && Constant.treatDetailClass==1){
					btn_signUp.setText("您已报名完成");
					btn_signUp.setClickable(false);
				}
				break;
			case 5:
				closeProgress();
				if (msg.obj!=null) {
					ToastManager.getInstance(TreatDetailActivity.this).showToast(StringUtil.Object2String(msg.obj));
				}
				setSignUpState();
				if(msg.arg1==1111 && Constant.treatDetailClass==1){
					btn_signUp.setText("您已报名完成");
					btn_signUp.setClickable(false);
				}
				break;
			case 6:
				closeProgress();
				// Sent only after getTreatList appended rows, so the index past the old end may
				// now fall inside the list.
				nextTreat(position + 1);
				break;
			// Code 108 from treat/pub_treatsign lands here and asks for a gender before the
			// sign-up is resent.
			case 7://需要选择性别 108
				closeProgress();	
				Sex_dialog();
				break;
			case 30://报名未成功，显示返回的消息
				closeProgress();
				if (msg.obj!=null) {
					ToastManager.getInstance(TreatDetailActivity.this).showToast(StringUtil.Object2String(msg.obj));
				}
				// Message 30 only follows a sign-up request, and every sign-up path starts from
				// showSignUpDialog, so dialog_signUp is already set.
				if(dialog_signUp.isShowing()){
					dialog_signUp.dismiss();
				}
				break;
			case 1001://评论失败
				closeProgress();
				ToastManager.getInstance(TreatDetailActivity.this).showToast("评论失败,请稍候再试");
				break;
			case 1002://报名失败
				closeProgress();
				ToastManager.getInstance(TreatDetailActivity.this).showToast("报名失败,请稍候再试");
				break;
			case 1003://没有更多数据了
				closeProgress();
				ToastManager.getInstance(TreatDetailActivity.this).showToast("没有更多数据了！");
				break;			
			}
		}
		
	};

	@Override
	protected void onResume() {
		super.onResume();
	}
	@Override
	protected void onPause() {
		super.onPause();
	}
	private ArrayList<Map<String,Object>> mProList = new ArrayList<Map<String,Object>>();
	/**
	 * View宽
	 */
	boolean hasMeasured1 = false;
	/**
	 * Set by the pre-draw listeners in findView once their resize is done.
	 */
	boolean hasMeasured2 = false;
	
	/**
	 * Last text sent from the comment dialog.
	 */
	String content = "";
	TextView tvViewNum, tvCommentNum;
	
	
	
	private ImageLoader mImageLoader;
	
  protected CustomDialog baseDialog;
	
	/**
	 * Gender code from the dialog: 1 for rb_man, 2 for any other button, and null until a choice
	 * is made.
	 */
	private String sex;
	
	private void Sex_dialog() {
		
		// The dialog and its listeners are built once and reused, so sex keeps the last choice
		// across openings.
		if (baseDialog == null) {
			baseDialog = new CustomDialog(this);
			WindowManager windowManager = getWindowManager();
			Display display = windowManager.getDefaultDisplay();
			View view = LayoutInflater.from(this).inflate(
					R.layout.dialog_choosesex_box, null);
			baseDialog.setDialogView(view);
			// Centred, with a width of the screen width minus 30 pixels.
			baseDialog.setDialogPostion(Gravity.CENTER, 0, 0,
					display.getWidth() - 30, display.getHeight());
			baseDialog.setDialgCancelOutSide(true);
			baseDialog.setCancelable(true);
	
			TextView tvSure = (TextView) view.findViewById(R.id.btn_sex_up);
			TextView tvExit = (TextView) view.findViewById(R.id.btn_exit);
		
			RadioGroup group = (RadioGroup)view.findViewById(R.id.rg_choose_sex);
			group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					int selectId = group.getCheckedRadioButtonId();
					if( selectId == R.id.rb_man ){
						sex = "1";
					}else{
						sex = "2";
					}
				}
			});
			
			
			tvExit.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					baseDialog.dismiss();
				}
			});
			tvSure.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Resends the sign-up with the greeting and contact kept from the first try,
					// plus the chosen gender. With no choice, sex is null and no gender is sent.
					signUpEvent(sex);
					baseDialog.dismiss();
				}
			});
		}
		baseDialog.show();
	}
	
	
	/** 报名按钮事件 */
	public void showSignUpDialog(){			
		// Builds a new dialog on each call, prefilled with the stored mobile number. OK checks in
		// order: greeting not empty, contact not empty, contact is a phone number, device online.
		// The first failed check shows its toast and leaves the dialog open.
		String mobile = SharedPreferencesConfig.getStringConfig(this, "mobile");
		dialog_signUp = new Dialog(this,R.style.MyDialog);
		dialog_signUp.setContentView(R.layout.sign_up_dialog);
		TextView tvSure = (TextView)dialog_signUp.findViewById(R.id.dialog_button_ok);
		final EditText editGreetings = (EditText)dialog_signUp.findViewById(R.id.edit_greetings);
		final EditText editMobile = (EditText)dialog_signUp.findViewById(R.id.edit_mobile);
		
		editMobile.setText(mobile);
		
		tvSure.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {				
				// Kept in fields rather than passed, so signUpEvent and a later gender retry both
				// reuse them.
				greetings =  editGreetings.getText().toString();
				contact_method = editMobile.getText().toString();
				if (ComponentValue.ifInputIsNoNull(editGreetings)) {
					if (ComponentValue.ifInputIsNoNull(editMobile)) {
						if(PhoneUtils.isPhoneNum(contact_method)){
							if(NetworkUtil.isOnline(TreatDetailActivity.this)){
								signUpEvent(null);
								dialog_signUp.dismiss();
							}else{
								ToastManager.getInstance(TreatDetailActivity.this).showToast("请检查你的网络");
							}		
						}else{
							ToastManager.getInstance(TreatDetailActivity.this).showToast("请输入正确的电话号码!");
						}				
					}else{
						ToastManager.getInstance(TreatDetailActivity.this).showToast("请输入你的联系方式!");
					}
				}else{
					ToastManager.getInstance(TreatDetailActivity.this).showToast("请输入问候语");
				}			
			}
		});
		
		TextView tvCancel = (TextView)dialog_signUp.findViewById(R.id.dialog_button_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				dialog_signUp.dismiss();
			}
		});
		dialog_signUp.show();
	}
	/**报名，sex_index不为空时一并提交性别 */
	private void signUpEvent(final String sex_index) {
		// Posts treat/pub_treatsign and maps the response code: 0 to message 3, 108 to 7, and
		// anything else to 30, each carrying desc. If serverCall throws, message 1002 closes the
		// progress bar.
		Map<String,Object> params = new HashMap<String, Object>();
		params.put("member_id", DE.getUserId());
		params.put("greetings", greetings);
		params.put("treat_id", treatId);
		params.put("contact_method", contact_method);
		if(sex_index!=null){
			params.put("gender", sex_index);
		}
		mHandler.sendEmptyMessage(0);
		try {
			DE.serverCall("treat/pub_treatsign", params,new ServerCallback() {
				
				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Message msg = Message.obtain();
					if (code==0) {
						msg.what = 3;
					}else if(code==108){
						msg.what = 7;
					}else{
						msg.what = 30;
					}
					msg.obj = desc;
					mHandler.sendMessage(msg);
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(1002);
		}
		
	}

	/**
	 * Posts treat/pub_comment, sending the stored mobile as member_name. Code 0 sends message 2,
	 * which refetches the comments; any other code, or a thrown exception, sends 1001.
	 */
	private void CommentEvent(String comment) {
		Map<String,Object> params = new HashMap<String, Object>();
		String userName = SharedPreferencesConfig.getStringConfig(this, "mobile");
		params.put("member_id", DE.getUserId());
		params.put("member_name", userName);
		params.put("treat_id", treatId);
		params.put("comment_content", comment);
		Log.i("treat/pub_comment", DE.getUserId()+"/"+userName+"/"+treatId+"/"+comment);
		try {
			DE.serverCall("treat/pub_comment", params,new ServerCallback() {
				
				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("treat/pub_comment", data + "/" + desc + "/" + code);
					Log.i("", "code:" + code);
					if(code==0){
						mHandler.sendEmptyMessage(2);
					}else{
						Log.i("treat","12154");
						mHandler.sendEmptyMessage(1001);
					} 
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(1001);
		}
		
	}
	/**评论 */
	public void commentDialog(){
		
		// A new dialog on each call. OK sends the text only when it is not empty and the device is
		// online; otherwise it shows a toast and stays open.
		dialog_comment = new Dialog(this,R.style.MyDialog);
		dialog_comment.setContentView(R.layout.comment_dialog);
		TextView tvSure = (TextView)dialog_comment.findViewById(R.id.dialog_button_ok);
		final EditText editGreetings = (EditText)dialog_comment.findViewById(R.id.edit_greetings);
		tvSure.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {				
				content = editGreetings.getText().toString();
				if (!(content.equals("")) && content!=null) {
					if(NetworkUtil.isOnline(TreatDetailActivity.this)){
						CommentEvent(content);
						dialog_comment.dismiss();
					}else{
						ToastManager.getInstance(TreatDetailActivity.this).showToast("请检查你的网络");
					}
				}else{
					ToastManager.getInstance(TreatDetailActivity.this).showToast("请输入留言内容!");
				}
			}
		});
		TextView tvCancel = (TextView)dialog_comment.findViewById(R.id.dialog_button_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				dialog_comment.dismiss();
			}
		});
		dialog_comment.show();
		
		
	}

}
