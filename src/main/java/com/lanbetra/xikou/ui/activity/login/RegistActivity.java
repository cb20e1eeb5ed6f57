/*
 * Drives a two-step phone sign-up screen. The first step checks the phone number and password
 * locally and asks the server to text a verification code. The second step sends the code,
 * password, nickname and an optional avatar file to create the account. Server callbacks post
 * numbered messages to mHandler, which shows or closes progress, toasts the server's description
 * and switches steps. The avatar comes from the camera or gallery through a chain of activity
 * results that ends in a 180 by 180 crop written to sdcardTempFile, which then becomes headFile.
 */
package com.lanbetra.xikou.ui.activity.login;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.personalcenter.PersonalCenterActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.SelectPicPopupWindow;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RegistActivity extends BaseActivity {
	private EditText phoneEt,pwdEt,yzmEt,regist_usernick_input_et;
	private Button registBtn,btnGetIdentifyCode,regist_btn_submit;
	private CheckBox bt_hidepwd;
	private TextView tv_user_number;
	private ImageView iv_takePhoto;
	/**
	 * Holds the last decoded avatar so it stays referenced after it is shown in iv_takePhoto.
	 */
	private Bitmap head_static;//头像Bitmap

	SelectPicPopupWindow selectPicPopupWindow;
	
	/**
	 * Built in setupView and handed to each new SelectPicPopupWindow; it closes the popup first,
	 * then starts the camera or gallery flow.
	 */
	private View.OnClickListener itemsOnClick;
	/**
	 * Fixed path under PersonalCenterActivity.ROOT_PATH, set once in setupView; every camera
	 * capture is written here, so a later capture replaces the earlier file.
	 */
	private String ImageName = "";
	private Animation right_to_left,left_to_right;
	/**
	 * False while a slide animation runs; dispatchTouchEvent drops every touch until
	 * onAnimationEnd sets it back.
	 */
	private boolean cantouch = true;
	File sdcardTempFile;
	private Animation.AnimationListener anlisteners = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			cantouch = false;
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			cantouch = true;
			// The phone number is copied into tv_user_number only after the slide-in, since
			// setView sets ifSendYZM before the animation ends.
			if (ifSendYZM) {
				tv_user_number.setText(phoneEt.getText().toString());
			}
		}
	};
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			// Checks run in order and only the first problem is shown: empty phone, empty
			// password, password under six characters after trimming, then phone format. E.g. a
			// valid number with password "abc" stops at the length toast.
			case R.id.regist_btn:
				if (checkIsNull(phoneEt)) {
					ToastManager.getInstance(getBaseContext()).showToast("请输入手机号");
				} else if (checkIsNull(pwdEt)) {
					ToastManager.getInstance(getBaseContext()).showToast("请输入密码");
				}else if (pwdEt.getText().toString().trim().length()<6) {
					ToastManager.getInstance(getBaseContext()).showToast("输入密码至少6位！");
				}else if (!PhoneUtils.isPhoneNum(phoneEt.getText().toString().trim())) {
					ToastManager.getInstance(getBaseContext()).showToast("请输入正确的手机号码");
				}  else {
					if (NetworkUtil.isOnline(RegistActivity.this)) {
						get_regist();
					} else {
						ToastManager.getInstance(RegistActivity.this).showToast("请检查你的网络连接");
					}
				}
				break;
			// Only the code field is checked here; phone, password and nickname are read again
			// from their fields, and headFile is null when no avatar was picked.
			case R.id.regist_btn_submit:
				if (checkIsNull(yzmEt)) {
					ToastManager.getInstance(getBaseContext()).showToast("请输入验证码");
				}  else {
					if (NetworkUtil.isOnline(RegistActivity.this)) {
						regist(regist_usernick_input_et.getText().toString(), headFile);
					} else {
						ToastManager.getInstance(RegistActivity.this).showToast("请检查你的网络连接");
					}
				}
				break;
			// Resend path: validates the number shown on the code panel, while get_regist still
			// sends phoneEt's text, which filled that label.
			case R.id.textGetIdentifyCode: //获取验证码
				if (!PhoneUtils.isPhoneNum(tv_user_number.getText().toString().trim())) {
					ToastManager.getInstance(getBaseContext()).showToast("请输入正确的手机号码");
				}  else {
					if (NetworkUtil.isOnline(RegistActivity.this)) {
						get_regist();
					} else {
						ToastManager.getInstance(RegistActivity.this).showToast("请检查你的网络连接");
					}
				}
				break;
			default:
				break;
			}
		}
	};
	
	/*验证码*/
	private TextView textGetIdentifyCode;
	/**
	 * Sixty-second countdown created in onCreate, started on each successful code request and
	 * cancelled on success or destroy.
	 */
	private TimeCount timeCount;
	private View view_resource = null;
	boolean ifSendYZM = false;
	/**
	 * Becomes true after the first successful code request and never resets, which changes how
	 * message 101 is handled.
	 */
	private boolean getYZMSuccess = false;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				showProgress("正在注册，请稍候...");
				break;
			case 1: // failed
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
				}
				break;
			case 2: // success
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
				}
				timeCount.cancel();
				finish();
				break;
			case 3:
				showProgress("请稍后...");
				break;
			case 100:
				getYZMSuccess=true;
				// Slides the panel in only when it is not already visible, so a resend keeps the
				// panel in place and just restarts the countdown.
				if (!view_resource.isShown() || view_resource.getVisibility()!=View.VISIBLE) {
					setView();
				}
				timeCount.start();
				closeProgress();
				break;
			case 101:
				closeProgress();
				// A failed resend after an earlier success brings the panel back without a toast;
				// a first failure only shows the server's message.
				if (getYZMSuccess) {	// 已经获取过验证码不处理获取验证码结果。
					setView();
				}else {	//没有获取过验证码获取失败
					if (msg.obj != null) {
						ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
					}
				}
				closeProgress();
				break;
			default:
				break;
			}
		};
	};
	
	private File headFile = null;
	
	private void setupView() {
		iv_takePhoto = (ImageView) findViewById(R.id.iv_takePhoto);
		// Crop target; the gallery branch replaces it with a freshly named file each time, and the
		// crop after a camera shot writes to whichever file is current.
		sdcardTempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", "tmp_pic_" + SystemClock.currentThreadTimeMillis() + ".jpg");
		ImageName = PersonalCenterActivity.ROOT_PATH+"/"+String.valueOf(System.currentTimeMillis())+".jpg";
		phoneEt = (EditText) findViewById(R.id.regist_usernam_input_et);
		pwdEt = (EditText) findViewById(R.id.regist_password_input_et);
		yzmEt = (EditText) findViewById(R.id.regist_yzm_input_et);
		regist_usernick_input_et = (EditText) findViewById(R.id.regist_usernick_input_et);
		registBtn = (Button)findViewById(R.id.regist_btn);
		btnGetIdentifyCode = (Button) findViewById(R.id.btn_get_identifycode);
		bt_hidepwd = (CheckBox) findViewById(R.id.bt_hidepwd);
		tv_user_number = (TextView) findViewById(R.id.tv_user_number);
		textGetIdentifyCode = (TextView) findViewById(R.id.textGetIdentifyCode);
		regist_btn_submit = (Button) findViewById(R.id.regist_btn_submit);
		view_resource = findViewById(R.id.linear_yzm);
		
		//为弹出窗口实现监听类    
	    itemsOnClick = new View.OnClickListener(){
	 
			public void onClick(View v) {
				selectPicPopupWindow.dismiss();
				switch (v.getId()) {
				case R.id.btn_take_photo:
					try{
						// The camera is only started when external storage is mounted, since the
						// capture is written there.
						if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
						onTakePhotoClick();
						}else{
							ToastManager.getInstance(RegistActivity.this).showToast("内存卡不存在!",0);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
					break;
				case R.id.btn_pick_photo:
					
					sdcardTempFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", "tmp_pic_" + SystemClock.currentThreadTimeMillis() + ".jpg");
					Log.i("", "sdcardTempFile:"+sdcardTempFile);
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setDataAndType(
							MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
					// Asks the picker for a 1:1 crop of 180 by 180 pixels written to
					// sdcardTempFile; the result returns as request code 100.
					intent.putExtra("output", Uri.fromFile(sdcardTempFile));
					intent.putExtra("crop", "true");
					intent.putExtra("aspectX", 1); // 裁剪框比例
					intent.putExtra("aspectY", 1);
					intent.putExtra("outputX", 180); // 输出图片大小
					intent.putExtra("outputY", 180);
					startActivityForResult(intent, 100);
					break;
				case R.id.btn_cancel:
					if (selectPicPopupWindow!=null) {
						selectPicPopupWindow.dismiss();
					}
					break;
				default:
					break;
				}
			}
		};
	}
	/**
	 * 拍照
	 */
	private void onTakePhotoClick() {
		File image = new File(ImageName);
		File path = image.getParentFile();
		// Creates the folder for ImageName so the camera app can write the capture; the result
		// returns as request code 3.
		path.mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(image));
		startActivityForResult(intent, 3);
	}
	
	private void addListener() {
		phoneEt.setOnClickListener(listener);
		pwdEt.setOnClickListener(listener);
		registBtn.setOnClickListener(listener);
		btnGetIdentifyCode.setOnClickListener(listener);
		textGetIdentifyCode.setOnClickListener(listener);
		regist_btn_submit.setOnClickListener(listener);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_regist);
		
		setupView();
		// 60000 ms total with a tick every 1000 ms, giving a per-second countdown on the resend
		// link.
		timeCount = new TimeCount(1000*60, 1000);
		addListener();
		
		right_to_left = AnimationUtils.loadAnimation(this,
				R.anim.yzm_right_to_left);
		// Both slides share anlisteners, so cantouch blocks input during either direction.
		right_to_left.setAnimationListener(anlisteners);
		left_to_right = AnimationUtils.loadAnimation(this,
				R.anim.yzm_left_to_right);
		left_to_right.setAnimationListener(anlisteners);
		
		bt_hidepwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				Log.i("InputType", isChecked+"");

				// The checkbox switches the password field between its visible and masked input
				// types.
				if(isChecked){

				    //如果选中，显示密码
						pwdEt.setInputType(144);

				} else{

				    //否则隐藏密码
						pwdEt.setInputType(129);

				}

			}

		});
	}
	
	@Override
	protected void onDestroy() {
		timeCount.cancel();
		super.onDestroy();
	}

	/**
	 * Shows step two: makes the code panel visible, plays the slide-in and marks that a code was
	 * sent; view_resource is looked up again if still null.
	 */
	private void setView() {
		if (view_resource==null) {
			view_resource = (View) findViewById(R.id.linear_yzm);
		}
		view_resource.setVisibility(View.VISIBLE);
		view_resource.startAnimation(right_to_left);
		ifSendYZM = true;
	}
	
	/**
	 * Reverses setView for the back control: plays the slide-out, hides the panel and clears
	 * ifSendYZM.
	 */
	public void onclickUpPage(View view) {
		if (view_resource==null) {
			view_resource = (View) findViewById(R.id.linear_yzm);
		}
		view_resource.startAnimation(left_to_right);
		view_resource.setVisibility(View.GONE);
		ifSendYZM = false;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Returning false without passing the event on swallows all input during an animation;
		// otherwise the window gets the event first and onTouchEvent only sees what it did not
		// consume.
		if (!cantouch) {
			return false;
		} else {
			if (getWindow().superDispatchTouchEvent(ev)) {
				return true;
			}
			return onTouchEvent(ev);
		}

	}

	/**
	 * Returns true when the text is empty after trimming, so a field of only spaces counts as
	 * empty.
	 */
	public boolean checkIsNull(EditText editText) {
		boolean flag = false;// false表示editText有内容

		if (editText.getText().toString().trim() == null
				|| "".equals(editText.getText().toString().trim())
				|| editText.getText().toString().length() < 1) {
			flag = true;// true表示editText没有内容

		}
		return flag;
	}

	/**
	 * 获取短信验证码
	 */
	private void get_regist() {
		mHandler.sendEmptyMessage(3);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", phoneEt.getText().toString());
		DE.serverCall("user/smscode", params, new ServerCallback() {

					@Override
					public boolean serverCallback(String name, Object data,
							boolean success, int code, String desc,
							Map<String, Object> requestParams) {
						Log.i("user/smscode", code+"-"+desc+"-"+data);
						if (success) {
							Message msgData = Message.obtain();
							msgData.obj = ""+desc;
							msgData.what = 100;
							mHandler.sendMessage(msgData);
						} else {
							Message msgData = Message.obtain();
							msgData.obj = ""+desc;
							msgData.what = 101;
							mHandler.sendMessage(msgData);
						}
						return false;
					}
				});
	}

	/**
	 * 注册
	 */
	private void regist(String usernick,File file) {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", phoneEt.getText().toString());
		params.put("password", pwdEt.getText().toString());
		params.put("yzm", yzmEt.getText().toString());
		params.put("nick", usernick);
		
		Log.i("user/regsave",params.keySet()+"-"+file);
		// Sends the four text fields plus the avatar as the part "headFile"; on success message 2
		// is posted and, if data is a map, its token and userid are stored with DE.
		DE.serverCall("user/registersave", params, "headFile",file,
				new ServerCallback() {

					@SuppressWarnings("unchecked")
					@Override
					public boolean serverCallback(String name, Object data,
							boolean success, int code, String desc,
							Map<String, Object> requestParams) {
						Log.i("user/registersave", code+"-"+desc);
						if (success) {
							Message msgData = Message.obtain();
							msgData.obj = ""+desc;
							msgData.what = 2;
							mHandler.sendMessage(msgData);
							
							Map<String, Object> map = (Map<String, Object>) data;
							if (map!=null) {
								DE.setUserPassword(""+map.get("token"));
								DE.setUserId(""+map.get("userid"));
							}
							
						} else {
							Message msgData = Message.obtain();
							msgData.obj = ""+desc;
							msgData.what = 1;
							mHandler.sendMessage(msgData);
						}
						return false;
					}
				});
	}
	
	/**
	 * 上传头像
	 * @param view
	 */
	public void uploadHeadPhoto(View view){
		try{
			// The popup only opens when the device is online.
			if(!NetworkUtil.isOnline(this)){
				ToastManager.getInstance(this).showToast("网络没有连接",1);
				return;
			}
			Log.i("uploadHeadPhoto", itemsOnClick+"");
			selectPicPopupWindow =  new SelectPicPopupWindow(this, itemsOnClick);
			selectPicPopupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM|Gravity.CENTER_HORIZONTAL, 0, 0);
		}catch(Exception e){
			Log.i("uploadHeadPhoto", e.toString());
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 0 means the other activity was cancelled, so nothing changes and any
		// earlier avatar stays.
		if (resultCode == 0) {
			return;
		}
		// Gallery pick with crop: the square written to sdcardTempFile is decoded and shown; a
		// null bitmap means no readable image, and headFile is only replaced when decoding works.
		if (requestCode == 100) {
			try {
				try {
					Log.i("upload", sdcardTempFile.getAbsolutePath());
					Bitmap bit = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
					Log.i("upload", bit+"-.");
					if (bit == null) {
						ToastManager.getInstance(RegistActivity.this).showToast("设置头像失败，SD卡不存在或者内存不足");
						return;
					}
					head_static = bit;
					Log.i("uploadHeadPhoto", bit+"=");
					iv_takePhoto.setImageBitmap(bit);
					headFile = new File(sdcardTempFile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					ToastManager.getInstance(RegistActivity.this).showToast("设置头像失败，SD卡不存在或者内存不足");
				}
			}catch(Exception e){
				Log.d("","set avatar:"+e.getMessage());
				return;
			}
		}
		// Camera capture finished: the photo at ImageName goes to the crop activity, whose result
		// returns as request code 4.
		if (requestCode == 3) {
			try{
				startPhotoZoom(Uri.fromFile(new File(ImageName)));
			}catch(Exception e){
				Log.d("","set avatar:"+e.getMessage());
			}
		} else if (requestCode == 4) {
			try {
				try {
					Bitmap bit = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
					if (bit == null) {
						ToastManager.getInstance(RegistActivity.this).showToast("设置头像失败，SD卡不存在或者内存不足");
						return;
					}
					head_static = bit;
					Log.i("uploadHeadPhoto", bit+"=");
					iv_takePhoto.setImageBitmap(bit);
					headFile = new File(sdcardTempFile.getAbsolutePath());
				} catch (Exception e) {
					e.printStackTrace();
					ToastManager.getInstance(RegistActivity.this).showToast("设置头像失败，SD卡不存在或者内存不足");
				}
			}catch(Exception e){
				Log.d("","set avatar:"+e.getMessage());
			}
		}
	}
	
	/**
	 * Starts the system crop action for a square 180 by 180 pixel image written into
	 * sdcardTempFile.
	 */
	public void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("output", Uri.fromFile(sdcardTempFile));
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);

		startActivityForResult(intent, 4);
	}
	
	class TimeCount extends CountDownTimer {

		public TimeCount(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
		}

		@Override
		public void onFinish() {// 计时完毕时触发
			textGetIdentifyCode.setText("重新验证");
		}

		@Override
		public void onTick(long millisUntilFinished) {// 计时过程显示
			// Integer division drops the fraction, so 45300 ms left displays as 45 seconds.
			textGetIdentifyCode.setText("接收短信大约需要" + millisUntilFinished / 1000
							+ "秒");
		}
	}
	
}
