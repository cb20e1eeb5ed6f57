/*
 * Shows the user's profile and entry rows when logged in, or a login panel otherwise, and lets the
 * user replace the avatar. Each resume switches panels by DE.isLogin() and, when logged in,
 * fetches user/info. Server callbacks post to mHandler, and its message codes drive the UI. An
 * avatar change goes popup, then camera plus crop or gallery with crop, then onActivityResult,
 * then uploadHead. headFile and photoFile carry the files between these steps. head_static and
 * msg_not_read_nums are static, so their last values outlast this activity instance.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.couponclubcard.MembershipCardOrder;
import com.lanbetra.xikou.ui.activity.jifenexchange.JinfenExchangeOrder;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.FollowRecordActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.JifengRecordActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.XikoubiRecordActivity;
import com.lanbetra.xikou.ui.activity.treat.MyTreatActivity;
import com.lanbetra.xikou.utils.SelectPicPopupWindow;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * 个人中心：未登录时提供登录；登录后显示头像、余额和各项记录的入口，可更换头像
 */
public class PersonalCenterActivity extends BaseActivity {
	/** 拍照保存的目录 */
	public static String ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/xikou";
	/** 头像 */
	public static Bitmap head_static;
	/** 未读消息数 */
	public static int msg_not_read_nums;

	private ImageView headImage;
	private HashMap<String, Object> userInfo = new HashMap<String, Object>();
	private SelectPicPopupWindow selectPicPopupWindow;
	/** 相册裁剪和拍照裁剪的输出 */
	private File headFile;
	/** 相机拍的原图 */
	private File photoFile;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// The map from user/info replaces userInfo whole, so an avatar value set earlier
				// by an upload is overwritten by the server's value.
				userInfo = (HashMap<String, Object>) msg.obj;
				showUserInfo();
				break;
			case 2:
				// The upload callback set head_static before posting this message, so it holds the
				// image just uploaded.
				headImage.setImageBitmap(head_static);
				ToastManager.getInstance(PersonalCenterActivity.this).showToast(StringUtil.Object2String(msg.obj));
				break;
			case 3:
				ToastManager.getInstance(PersonalCenterActivity.this).showToast(StringUtil.Object2String(msg.obj));
				break;
			case 1003:
				ToastManager.getInstance(PersonalCenterActivity.this).showToast(StringUtil.Object2String(msg.obj));
				// Code 1003 comes from server code 1001 in either request. Besides the toast, it
				// switches the screen to the logged-out panel.
				showLogin(false);
				break;
			}
		}
	};

	private View.OnClickListener rows = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// While logged out, every row, the login panel included, leads to LoginActivity.
			if (!DE.isLogin()) {
				startActivity(new Intent(PersonalCenterActivity.this, LoginActivity.class));
				return;
			}
			Intent intent = null;
			switch (v.getId()) {
			case R.id.personal_head_set:
				selectPicPopupWindow = new SelectPicPopupWindow(PersonalCenterActivity.this, itemsOnClick);
				selectPicPopupWindow.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM
						| Gravity.CENTER_HORIZONTAL, 0, 0);
				// The head row only opens the photo popup and returns, because it starts no
				// activity itself.
				return;
			case R.id.linear_mygold:
				intent = new Intent(PersonalCenterActivity.this, PersonalBillActivity.class);
				intent.putExtra("user_avatar", StringUtil.Object2String(userInfo.get("avatar")));
				intent.putExtra("user_gold", StringUtil.Object2String(userInfo.get("gold")));
				intent.putExtra("user_name", StringUtil.Object2String(userInfo.get("name")));
				break;
			case R.id.personal_xikoubi_view:
			case R.id.linear_xikoubi:
				intent = new Intent(PersonalCenterActivity.this, XikoubiRecordActivity.class);
				break;
			case R.id.personal_jifeng_view:
				intent = new Intent(PersonalCenterActivity.this, JifengRecordActivity.class);
				intent.putExtra("jifen", StringUtil.Object2String(userInfo.get("jifen")));
				break;
			case R.id.personal_favor_view:
				intent = new Intent(PersonalCenterActivity.this, FollowRecordActivity.class);
				break;
			case R.id.personal_comment_view:
				intent = new Intent(PersonalCenterActivity.this, Comment_Notes_Activity.class);
				break;
			case R.id.personal_xiaoxi:
				intent = new Intent(PersonalCenterActivity.this, PushNotesActivity.class);
				break;
			case R.id.linear_activities:
				intent = new Intent(PersonalCenterActivity.this, PushActivitiesActivity.class);
				break;
			case R.id.linear_jifenduihuan:
				intent = new Intent(PersonalCenterActivity.this, JinfenExchangeOrder.class);
				break;
			case R.id.linear_huiyuanka:
				intent = new Intent(PersonalCenterActivity.this, MembershipCardOrder.class);
				break;
			case R.id.linear_order_guanli:
				intent = new Intent(PersonalCenterActivity.this, OrderManageActivity.class);
				break;
			case R.id.linear_xiaofeijilu:
				intent = new Intent(PersonalCenterActivity.this, SpentRecordActivity.class);
				break;
			case R.id.linear_myFriends:
				intent = new Intent(PersonalCenterActivity.this, PersonalMyRecommendActivity.class);
				break;
			case R.id.linear_erweima:
				intent = new Intent(PersonalCenterActivity.this, AboutUsQRcode.class);
				break;
			case R.id.linear_qingkegerne:
				intent = new Intent(PersonalCenterActivity.this, MyTreatActivity.class);
				break;
			case R.id.linear_setting:
				intent = new Intent(PersonalCenterActivity.this, SettingActivity.class);
				break;
			}
			startActivity(intent);
		}
	};

	private View.OnClickListener itemsOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			selectPicPopupWindow.dismiss();
			// The directory is created before either branch. headFile gets a fresh timestamped
			// name each time, because crop() and uploadHead() both rely on it.
			new File(ROOT_PATH).mkdirs();
			headFile = new File(ROOT_PATH, "head_" + System.currentTimeMillis() + ".jpg");
			switch (v.getId()) {
			case R.id.btn_take_photo:
				// The camera writes the full-size photo to photoFile, and onActivityResult crops
				// it under request 3.
				photoFile = new File(ROOT_PATH, "photo_" + System.currentTimeMillis() + ".jpg");
				Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				camera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
				startActivityForResult(camera, 3);
				break;
			case R.id.btn_pick_photo:
				Intent pick = new Intent(Intent.ACTION_PICK);
				pick.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				// The gallery pick and its crop run as one request, 100, and the crop is written
				// straight to headFile.
				startActivityForResult(crop(pick), 100);
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_personal_center);
		headImage = (ImageView) findViewById(R.id.personal_head_set);
		findViewById(R.id.linear_personal_no_login).setOnClickListener(rows);
		int[] ids = { R.id.personal_head_set, R.id.linear_mygold, R.id.personal_xikoubi_view, R.id.linear_xikoubi,
				R.id.personal_jifeng_view, R.id.personal_favor_view, R.id.personal_comment_view, R.id.personal_xiaoxi,
				R.id.linear_activities, R.id.linear_jifenduihuan, R.id.linear_huiyuanka, R.id.linear_order_guanli,
				R.id.linear_xiaofeijilu, R.id.linear_myFriends, R.id.linear_erweima, R.id.linear_qingkegerne,
				R.id.linear_setting };
		for (int id : ids) {
			findViewById(id).setOnClickListener(rows);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The unread count shown here is the last stored value until fresh user info arrives.
		showLogin(DE.isLogin());
		((TextView) findViewById(R.id.personal_xiaoxi)).setText("消息(" + msg_not_read_nums + ")");
		if (DE.isLogin()) {
			getUserInfo();
		}
	}

	private void showLogin(boolean login) {
		findViewById(R.id.linear_personal_no_login).setVisibility(login ? View.GONE : View.VISIBLE);
		findViewById(R.id.linear_personal_yi_login).setVisibility(login ? View.VISIBLE : View.GONE);
	}

	private void getUserInfo() {
		// Success posts the user map, server code 1001 posts 1003, and any other failure posts the
		// server's text for a toast.
		DE.serverCall("user/info", null, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				if (success) {
					mHandler.obtainMessage(1, data).sendToTarget();
				} else if (code == 1001) {
					mHandler.obtainMessage(1003, desc).sendToTarget();
				} else {
					mHandler.obtainMessage(3, desc).sendToTarget();
				}
				return false;
			}
		});
	}

	private void showUserInfo() {
		((TextView) findViewById(R.id.personal_name_tx)).setText(StringUtil.Object2String(userInfo.get("name")));
		((TextView) findViewById(R.id.personal_xikoubi_num)).setText(StringUtil.Object2String(userInfo.get("kb")));
		((TextView) findViewById(R.id.personal_jifeng_num)).setText(StringUtil.Object2String(userInfo.get("jifen")));
		((TextView) findViewById(R.id.personal_favor_num)).setText(StringUtil.Object2String(userInfo.get("favor_num")));
		((TextView) findViewById(R.id.personal_comment_num)).setText(StringUtil.Object2String(userInfo
				.get("comment_num")));
		// parseInt throws if msg_num is not a whole number. In that case the label, preference
		// writes and avatar below do not run.
		msg_not_read_nums = Integer.parseInt(StringUtil.Object2String(userInfo.get("msg_num")));
		((TextView) findViewById(R.id.personal_xiaoxi)).setText("消息(" + msg_not_read_nums + ")");
		// PersonalMyRecommendActivity reads its tab counts from these.
		SharedPreferencesConfig.saveStringConfig(this, "keguan", StringUtil.Object2String(userInfo.get("keguan")));
		SharedPreferencesConfig.saveStringConfig(this, "xiaoer", StringUtil.Object2String(userInfo.get("xiaoer")));
		String avatar = StringUtil.Object2String(userInfo.get("avatar"));
		// An empty avatar string leaves the current head image unchanged.
		if (avatar.length() > 0) {
			new ImageLoader(this).DisplayImage(avatar, headImage, false);
		}
	}

	/** 裁剪成 180x180，写入 headFile */
	private Intent crop(Intent intent) {
		// headFile must already be set, because the cropped image is written there. itemsOnClick
		// sets it before starting either request.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 180);
		intent.putExtra("outputY", 180);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(headFile));
		return intent;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancel at any step (camera, crop or gallery) ends the avatar flow without an upload.
		if (resultCode == RESULT_CANCELED) {
			return;
		}
		// Request 3 means the camera saved photoFile, which is then cropped into headFile under
		// request 4. Requests 100 and 4 both mean headFile now holds the cropped image.
		if (requestCode == 3) {
			Intent zoom = new Intent("com.android.camera.action.CROP");
			zoom.setDataAndType(Uri.fromFile(photoFile), "image/*");
			startActivityForResult(crop(zoom), 4);
		} else if (requestCode == 100 || requestCode == 4) {
			uploadHead();
		}
	}

	/** 头像上传到 Constant.uploadUrl */
	private void uploadHead() {
		// Decoding first checks that the crop produced a readable image. A null bitmap, for
		// example when no file was written, stops before any upload.
		final Bitmap head = BitmapFactory.decodeFile(headFile.getAbsolutePath());
		if (head == null) {
			ToastManager.getInstance(this).showToast("设置头像失败，SD卡不存在或者内存不足");
			return;
		}
		// The server call takes a path relative to httpStr plus "vapi/", so that prefix is cut
		// from uploadUrl by length alone. uploadUrl must start with it: httpStr + "vapi/" + "a/b"
		// gives "a/b".
		String name = Constant.uploadUrl.substring((Constant.httpStr + "vapi/").length());
		DE.serverCall(name, null, "headFile", headFile, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
					Map<String, Object> request_params) {
				if (success) {
					// The bitmap is kept only after the server accepts it, and the returned data
					// becomes the new avatar value in userInfo.
					head_static = head;
					userInfo.put("avatar", data);
					mHandler.obtainMessage(2, desc).sendToTarget();
				} else {
					// Failures use the same mapping as getUserInfo: server code 1001 becomes 1003,
					// and anything else becomes a toast.
					mHandler.obtainMessage(code == 1001 ? 1003 : 3, desc).sendToTarget();
				}
				return false;
			}
		});
	}
}
