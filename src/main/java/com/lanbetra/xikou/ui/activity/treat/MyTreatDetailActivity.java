/*
 * Shows one treat, a meal invitation, using the values the caller passes as Intent extras, and
 * fetches its comment list and the user's sign-up state from the "treat/treat_detail" server call.
 * Logged-in users can post a comment or sign up through two dialogs, each sending its own server
 * request. Every server callback hands its outcome to mHandler as a Message, and mHandler then
 * updates the views, toasts and button state. onCreate must run findView before anything touches a
 * view, then read the extras, then start the fetch and bind the extras.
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
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.CommentAdapter;
import com.lanbetra.xikou.utils.AndroidUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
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
 * Its state is the extras copied in onCreate, plus the greeting and contact text the dialogs
 * collect for the next request.
 */
public class MyTreatDetailActivity extends BaseActivity{
	TextView txtDateTime, txtPeoples, txtPosition, txtDistance,txtRestaurant,tv_name,tv_age,tv_sex;
	TextView txtComment, tvViewNum, tvCommentNum;
	TextView treatTitle,tv_type;
	/**
	 * The detail callback fills this list, COMMENT_SUCCESS clears it before fetching again, and it
	 * is the list handed to commentAdapter.
	 */
	private List<Map<String, Object>> mCommenttList = new ArrayList<Map<String, Object>>();
	ImageView imgRestaurant, imageAvator,imgtreatType,img_avator;
	Button btnSendComment, btn_signUp;
	ListView listView;
	CommentAdapter commentAdapter;
	AndroidUtil.DownLoadAsyncTask asyncTask;
	int comment_num = 0, hit_num = 0,gender;
	double dis = 0;
	private ArrayList<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	/**
	 * greetings and contact_method are set by the dialog OK handlers and then read by signUpEvent
	 * and CommentEvent.
	 */
	String member_name,store_name,address,distance,treat_time,avatar,treat_object,
	title,treat_type,pic,greetings,contact_method;
	int treatId,store_id;
	Dialog dialog_comment,dialog_signUp;
	private ImageDownLoader imageDownLoader;
	private ImageLoader mImageLoader;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.mytreat_details);
		findView();
		imageDownLoader = new ImageDownLoader(MyTreatDetailActivity.this);
		mImageLoader = new ImageLoader(this);
		
		Intent intent = this.getIntent();
        if (intent != null) {
        	// getExtras() returns null when the Intent carries no extras, so the caller must
        	// always supply them or these calls throw.
        	treatId= intent.getExtras().getInt("treatId");
        	store_id=intent.getExtras().getInt("store_id");
        	avatar= intent.getExtras().getString("avatar");
        	member_name= intent.getExtras().getString("member_name");
        	store_name= intent.getExtras().getString("store_name");        	
        	pic= intent.getExtras().getString("pic");
        	address= intent.getExtras().getString("address");
        	treat_time= intent.getExtras().getString("treat_time");
        	treat_object= intent.getExtras().getString("treat_object");
        	title= intent.getExtras().getString("title");
        	treat_type= intent.getExtras().getString("treat_type");
        	gender= intent.getExtras().getInt("gender");
        	comment_num= intent.getExtras().getInt("comment_num");
        	hit_num= intent.getExtras().getInt("hit_num");
        	distance= intent.getExtras().getString("distance");
        	// distance must be whole-number text. For example, "2345" gives round(23.45) = 23,
        	// which becomes 2.3. parseInt throws on null or non-numeric text, which ends onCreate.
        	int distance1 = Integer.parseInt(distance);
        	// metres to kilometres, rounded to one decimal
    		dis = Math.round(distance1 / 100.0) / 10.0;
        }
		// The fetch and the binding both run only when online. Offline, the views keep their
		// layout defaults and only a toast appears.
		if (NetworkUtil.isOnline(MyTreatDetailActivity.this)) {

			// getDetailData only starts the request, and BindBasicData needs nothing from it, so
			// binding does not wait for the comments.
			getDetailData();
			BindBasicData();
		} else {
			ToastManager.getInstance(this).showToast("数据获取失败,请检查您的网络");
		}

		imgRestaurant.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(MyTreatDetailActivity.this, ShopDetailActivity.class);
				Log.i("devtag","store_id:"+store_id);
				// ShopDetailActivity gets the store id as a string under the "company_id" key.
				i.putExtra("company_id", String.valueOf(store_id));
				startActivity(i);
			}
		});
	}

	/**
	 * Must run after setContentView. The adapter is created here but attached to listView only
	 * when comments arrive.
	 */
	public void findView() {
		tv_type=(TextView)findViewById(R.id.tv_type);
		listView = (ListView) this.findViewById(R.id.listview_comment);
		commentAdapter = new CommentAdapter(MyTreatDetailActivity.this);
		treatTitle = (TextView) findViewById(R.id.treat_title);
		imageAvator = (ImageView) findViewById(R.id.img_avator);

		tv_name = (TextView) findViewById(R.id.tv_name);
		tv_sex=(TextView) findViewById(R.id.tv_sex);
		tv_age=(TextView) findViewById(R.id.tv_age);
		txtDateTime = (TextView) findViewById(R.id.txtDateTime);
		txtPeoples = (TextView) findViewById(R.id.txtPeoples);
		txtPosition = (TextView) findViewById(R.id.txtPosition);
		txtDistance = (TextView) findViewById(R.id.txtDistance);
		imgRestaurant = (ImageView) findViewById(R.id.imgRestaurant);
		txtRestaurant = (TextView) findViewById(R.id.txtRestaurant);
		// Only used to clear its text after a successful comment.
		txtComment = (TextView) findViewById(R.id.edit_comment);
		btnSendComment = (Button) findViewById(R.id.imgBtn_send_comment);
		tvViewNum = (TextView) findViewById(R.id.view_num);
		tvCommentNum = (TextView) findViewById(R.id.comment_num);
		imgtreatType= (ImageView) findViewById(R.id.imgtreatType);
		// Same id as imageAvator, so both fields refer to one view.
		img_avator = (ImageView) findViewById(R.id.img_avator);
		btn_signUp=(Button) findViewById(R.id.btn_signUp);
	}
	
	public void BindBasicData() {
		// 根据用户提供的约会信息绑定相关数据
		treatTitle.setText(title);
		try {
		// Shows the first five characters and then a mask, e.g. "zhangsan" becomes "zhang****". A
		// name shorter than five characters, or a null name, throws and falls back to the
		// anonymous label.
		tv_name.setText(member_name.subSequence(0, 5)+"****");
		} catch (Exception e) {
			tv_name.setText("匿名");
		}

		txtDateTime.setText(treat_time);

		txtPeoples.setText(String.valueOf(gender));
		txtPosition.setText(address);
		txtDistance.setText("距离" + dis + "km");
		txtRestaurant.setText(store_name);
		tvViewNum.setText("浏览数：" + String.valueOf(hit_num));
		tvCommentNum.setText("评论数：" + String.valueOf(comment_num));
		// Any gender other than 1 shows the female label, including 0, which getInt returns when
		// the extra is missing.
		if (gender==1)
		{
		tv_sex.setText("(男)");	
		}else
		{
		tv_sex.setText("(女)");		
		}
		 
	    // treat_object, treat_type, pic and avatar are dereferenced without null checks, so each
	    // must be present in the extras.
	    if(treat_object.equals("不限"))
	    {	
	    txtPeoples.setText("不限");
	    } else 
        {
		txtPeoples.setText("约会对象：1位" +treat_object+"性");
		}
		//类型
	    Log.i("devtag","treat_type:"+treat_type);
		// Only "AA" and "你请客" are matched. Every other value, including an unexpected one, falls
		// through to the "我请客" label and icon.
		if (treat_type.equals("AA")) {
	    tv_type.setText("AA");
		imgtreatType.setBackgroundResource(R.drawable.icon_aa);
		} else if (treat_type.equals("你请客")) {
	    tv_type.setText("你请客");
		imgtreatType.setBackgroundResource(R.drawable.icon_youtreat);		
			
		} else {
		tv_type.setText("我请客");
		imgtreatType.setBackgroundResource(R.drawable.mytreat);			
			
			}
		// The key is the text after the last slash, e.g. "a/b/c.jpg" gives "c.jpg". With no slash,
		// lastIndexOf returns -1 and the whole string is used.
		mImageLoader.DisplayImage(pic.substring(pic.lastIndexOf("/") + 1), imgRestaurant, false);

		// The cache is checked first. On a miss, the full URL is downloaded and imageLoadListener
		// sets the bitmap later.
		Bitmap bitmap = imageDownLoader.showCacheBitmap(avatar
				.substring(avatar.lastIndexOf("/") + 1));
		if (bitmap != null) {
			img_avator.setImageBitmap(bitmap);
		} else {
			imageDownLoader.downloadImage(avatar, new imageLoadListener());
		}
	}

	// 异步获取评论信息数据
	public void getDetailData() {
		// The progress shown here is closed by UPDATE_COMMENTLIKE_SUCCESS or UPDATE_HAS_NO_DATA
		// once the callback replies.
		mHandler.sendEmptyMessage(UPDATE_START);
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("member_id", DE.getUserId());
		map.put("treat_id", treatId);

		Log.i("treat/treat_detail", DE.getUserId() + "   " + treatId);
		try {

			// A null result becomes UPDATE_HAS_NO_DATA. Any other result is cast unchecked to a
			// list of maps and appended to mCommenttList.
			DE.serverCall("treat/treat_detail", map, new ServerCallback() {

				@Override
				public boolean serverCallback(String request_name,
						Object request_result, boolean request_aborted,
						int error_code, String error_message,
						Map<String, Object> request_params) {
					Log.i("treat/treat_detail", "request_params:"
							+ request_params);
					Log.i("treat/treat_detail", "data:" + request_result);
					Message msg = Message.obtain();

					if (request_result == null) {
						msg.what = UPDATE_HAS_NO_DATA;
					} else {
						mCommenttList
								.addAll((List<Map<String, Object>>) request_result);
						msg.what = UPDATE_COMMENTLIKE_SUCCESS;
					}
					msg.obj = error_message;
					// The error code travels in arg1 so the handler can spot the already-signed-up
					// code on the success path.
					msg.arg1 = error_code;
					mHandler.sendMessage(msg);
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();

		}
	}
	
	
	public void signUpOnClick(View v)
	{
		// When not logged in, only the login screen opens. The user must tap again afterwards to
		// get the dialog.
		if (!DE.isLogin()) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
		} else {
		showSignUpDialog();
		}
	}

	public void commentOnClick(View v) {
		if (!DE.isLogin()) {
			Intent i = new Intent(this, LoginActivity.class);
			startActivity(i);
		} else {
		  commentDialog();
		}
	}
	
	public void commentDialog()
	{
	    // A new dialog is built on each call, and the field keeps the latest one so the OK and
	    // Cancel handlers can dismiss it.
	    dialog_comment = new Dialog(this, R.style.MyDialog);
		dialog_comment.setContentView(R.layout.comment_dialog);
		TextView tvSure = (TextView) dialog_comment.findViewById(R.id.dialog_button_ok);
		final EditText editGreetings=(EditText) dialog_comment.findViewById(R.id.edit_greetings);
		tvSure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				greetings = editGreetings.getText().toString();
				// Only an exactly empty string is rejected, so whitespace-only text passes.
				if (greetings.equals("") || greetings == null) {
					ToastManager.getInstance(MyTreatDetailActivity.this).showToast("请输入留言内容!");
					return;
				} else {
					if (!NetworkUtil.isOnline(MyTreatDetailActivity.this)) {
						ToastManager.getInstance(MyTreatDetailActivity.this).showToast("请检查你的网络");
						return;
					} else {
						// The dialog is dismissed as soon as the request starts, without waiting
						// for the result, so on COMMENT_FAIL the typed text is gone.
						CommentEvent(greetings);
						dialog_comment.dismiss();
					}
				}
			}
		});
		TextView tvCancel = (TextView) dialog_comment.findViewById(R.id.dialog_button_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_comment.dismiss();
			}
		});
		dialog_comment.show();
	}
	
	public void showSignUpDialog() {
	    // The saved mobile number pre-fills the contact field, and the user may edit it.
	    String mobile =SharedPreferencesConfig.getStringConfig(MyTreatDetailActivity.this, "mobile");
		dialog_signUp = new Dialog(this, R.style.MyDialog);
		dialog_signUp.setContentView(R.layout.sign_up_dialog);
		TextView tvSure = (TextView) dialog_signUp.findViewById(R.id.dialog_button_ok);
		final EditText editGreetings=(EditText) dialog_signUp.findViewById(R.id.edit_greetings);
		final EditText editMobile=(EditText) dialog_signUp.findViewById(R.id.edit_mobile);
		editMobile.setText(mobile);
		tvSure.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				greetings = editGreetings.getText().toString();
				// The contact text is not checked, so an empty value is sent as is.
				contact_method=editMobile.getText().toString();

				if (greetings.equals("") || greetings == null) {
					ToastManager.getInstance(MyTreatDetailActivity.this).showToast("请输入问候语");
					return;
				} else {
					if (!NetworkUtil.isOnline(MyTreatDetailActivity.this)) {
						ToastManager.getInstance(MyTreatDetailActivity.this).showToast("请检查你的网络");
						return;
					} else {
						// The dialog stays open here. APPLY_TOGETHER_SUCCESS dismisses it, while
						// on failure it remains open so the user can retry.
						signUpEvent();
					}
				}
			}
		});
		TextView tvCancel = (TextView) dialog_signUp.findViewById(R.id.dialog_button_cancel);
		tvCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog_signUp.dismiss();
			}
		});
		dialog_signUp.show();
	 
	}
	
	
	private void signUpEvent() {
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("member_id", DE.getUserId());
		map.put("greetings",greetings);
		map.put("treat_id", treatId);
		map.put("contact_method", contact_method);
		try{
		DE.serverCall("treat/pub_treatsign", map, new ServerCallback(){
			@Override
			public boolean serverCallback(String request_name, Object request_result,
					boolean request_aborted, int error_code, String error_message,
					Map<String, Object> request_params) {
				Message msg = Message.obtain();
				// Only error_code 0 is routed to APPLY_TOGETHER_SUCCESS, and its message text
				// becomes the toast. Any other code goes to APPLY_TOGETHER_FAIL.
				msg.what = error_code == 0 ? APPLY_TOGETHER_SUCCESS : APPLY_TOGETHER_FAIL;
				msg.obj = error_message;
				mHandler.sendMessage(msg);
				return false;
			}
		});
		
		}catch (Exception e) {
			e.printStackTrace();
			// This message carries no obj, so the handler's blank check falls back to the default
			// failure text.
			mHandler.sendEmptyMessage(APPLY_TOGETHER_FAIL);
		}
		
	}
	//发表评论事件
	private void CommentEvent(String comment) {
		Map<String, Object> map = new HashMap<String, Object>();
		// The stored user name is sent as member_name alongside the numeric member id.
		String userName = SharedPreferencesConfig.getStringConfig(this,
				"user_name");
		map.put("member_id", DE.getUserId());
		map.put("member_name", userName);
		map.put("treat_id", treatId);
		map.put("comment_content", comment);

		try {
			DE.serverCall("treat/pub_comment", map, new ServerCallback() {
				@Override
				public boolean serverCallback(String request_name,
						Object request_result, boolean request_aborted,
						int error_code, String error_message,
						Map<String, Object> request_params) {
					Log.i("", "request_params:" + request_params);	
					Log.i("", "code:" + error_code);
					// Unlike sign-up, the server's error_message is dropped, and both outcomes
					// show fixed toasts.
					if (error_code == 0) {
						mHandler.sendEmptyMessage(COMMENT_SUCCESS);
					} else {
						Log.i("treat", "12154");
						mHandler.sendEmptyMessage(COMMENT_FAIL);
					}
					return false;
				}
			});

		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(COMMENT_FAIL);
		}

	}

	/**
	 * The what codes shared by every callback and mHandler. Each must stay distinct, or the switch
	 * would route a message to the wrong case.
	 */
	private static final int UPDATE_START = 0, UPDATE_FINISH = 1,COMMENT_SUCCESS=2,APPLY_TOGETHER_SUCCESS=3; 
	private static final int UPDATE_COMMENTLIKE_SUCCESS=4,UPDATE_HAS_NO_DATA=5,COMMENT_FAIL=1001,APPLY_TOGETHER_FAIL=1002;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_START:
				showProgress();
				break;
			case UPDATE_FINISH:
				closeProgress();
				break;
			case COMMENT_SUCCESS:
				ToastManager.getInstance(MyTreatDetailActivity.this)
				.showToast(StringUtil.Object2String("评论成功"));
				// Clearing first matters because the detail callback appends, so the refetch would
				// otherwise duplicate every existing comment.
				mCommenttList.clear();
				getDetailData();// 评论成功后，进行重新评论列表的获取刷新
				txtComment.setText("");
				// The shown count is raised by one for each successful comment.
				comment_num++;
				tvCommentNum.setText("评论数：" + String.valueOf(comment_num));
				break;		
			case APPLY_TOGETHER_SUCCESS:
			    if(msg.obj!=null)
			    {
			    ToastManager.getInstance(MyTreatDetailActivity.this).showToast(StringUtil.Object2String(msg.obj));
			    }
			    btn_signUp.setText("您已报名完成");
			    btn_signUp.setClickable(false);
			    // Sets "is_sign" to "true" in the static TreatListActivity.data_item map,
			    // alongside disabling the button here.
			    TreatListActivity.data_item.put("is_sign", "true");
			    dialog_signUp.dismiss();
				break;
			    
			case UPDATE_COMMENTLIKE_SUCCESS:
				closeProgress();
			    // The adapter gets the same list instance each time and is attached again, so a
			    // refetch replaces what is shown.
			    commentAdapter.setList(mCommenttList);
			    listView.setAdapter(commentAdapter);
				commentAdapter.notifyDataSetChanged();
				// 1111: the current user has already signed up
				if(msg.arg1==1111)
				{
					btn_signUp.setText("您已报名完成");
				    btn_signUp.setClickable(false);	
				}
			 
				break;	
			case UPDATE_HAS_NO_DATA:
				closeProgress();
				break;
			case COMMENT_FAIL:
				ToastManager.getInstance(MyTreatDetailActivity.this).showToast("评论失败,请稍候再试");
				break;
			case APPLY_TOGETHER_FAIL:
				// Shows the server's text when there is any, else a default message, e.g. when the
				// request threw before any reply.
				ToastManager.getInstance(MyTreatDetailActivity.this).showToast(StringUtil.isBlank(msg.obj) ? "报名失败,请稍候再试" : StringUtil.Object2String(msg.obj));
				break;		
			}
		}
	};

	/**
	 * Receives the result of the avatar download started in BindBasicData. A null bitmap is
	 * ignored, leaving the layout's image in place.
	 */
	class imageLoadListener implements ImageDownLoader.onImageLoaderListener {
		@Override
		public void onImageLoader(Bitmap bitmap, String url) {
			if (bitmap != null) {
				img_avator.setImageBitmap(bitmap);
			}
		}

	}
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

}
