/*
 * Lets a merchant attach up to three images and publish an activity with them and the filled-in
 * form fields. Tapping an image slot stores its index in onClickFlag and opens a popup. The popup
 * either takes a photo (request 3), which is then cropped (request 4), or picks and crops a
 * gallery image (request 100). onActivityResult then calls uploadFile, which sends the cropped
 * file to the endpoint for that slot. Server callbacks post Messages to mHandler, which keeps each
 * returned string, shows the image and reveals the next slot. btnSureOnClick joins the strings
 * with commas and posts everything to circle/pub_activity.
 */
package com.lanbetra.xikou.ui.activity.merchant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.utils.SelectPicPopupWindow;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.torbebex.mobile.de.ServerEngine;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class MerchantPublishActivity extends BaseActivity {
	private SelectPicPopupWindow selectPicPopupWindow;
	/**
	 * Built once at class load from the external storage path. TMP_PATH has no trailing slash, so
	 * a name built from it such as TMP_PATH + "123.jpg" gives ".../xikou/tmp123.jpg", a file in
	 * the xikou directory rather than inside tmp.
	 */
	public final static String ROOT_PATH = Environment
			.getExternalStorageDirectory().getPath() + "/" + "xikou";
	public final static String TMP_PATH = ROOT_PATH + "/tmp";
	/**
	 * Full-size camera output path, which is then fed to the crop step as its input.
	 */
	private String ImageName = "";
	/**
	 * Fixed when the class loads, so every instance sees the same path, shaped like
	 * ".../xikou/tmp<millis>/merchant_logo.jpg".
	 */
	public final static String MERCHANT_LOGO = TMP_PATH
			+ String.valueOf(System.currentTimeMillis())
			+ "/merchant_logo.jpg";
	/**
	 * Target for every crop result and the file mHandler decodes and uploadFile sends. All three
	 * slots reuse it, so each new crop overwrites the previous one.
	 */
	private File sdcardTempFile;
	ImageView addImg1, addImg2, addImg3;
	EditText editActDescription, editTitle, editAddress,edit_merchant_mobile;
	EditText editMerchantContact, editDoBusinessTime;
	String pics;
	/**
	 * Slot index 0, 1 or 2, set before the popup opens and read later by uploadFile to choose the
	 * endpoint and the message code (1, 2 or 3).
	 */
	int onClickFlag = 0;
	HashMap<String, Object> datamap = null;
	/**
	 * Server result string for each slot; it stays empty until that slot's upload succeeds.
	 */
	String merchantStr1 = "";
	String merchantStr2 = "";
	String merchantStr3 = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_publish);
		findView();
		viewOnClick();
		// initData must run before any click, because both popup paths and the handler use
		// sdcardTempFile and ImageName.
		initData();
	}

	private void initData() {
		// Both names take the current millis when the activity is created and keep it for the
		// screen's lifetime, so repeated photos or crops reuse the same two files.
		sdcardTempFile = new File(TMP_PATH
				+ String.valueOf(System.currentTimeMillis()) + ".jpg");
		ImageName = ROOT_PATH + "/" + String.valueOf(System.currentTimeMillis())
				+ ".jpg";
	}

	public void findView() {
		addImg1 = (ImageView) findViewById(R.id.add_pic1);
		addImg2 = (ImageView) findViewById(R.id.add_pic2);
		addImg3 = (ImageView) findViewById(R.id.add_pic3);
		editActDescription = (EditText) findViewById(R.id.activity_description);
		editTitle = (EditText) findViewById(R.id.title);
		editMerchantContact = (EditText) findViewById(R.id.edit_merchant_contact);
		editDoBusinessTime = (EditText) findViewById(R.id.edit_do_business_time);
		editAddress = (EditText) findViewById(R.id.editAddress);
		edit_merchant_mobile =(EditText) findViewById(R.id.edit_merchant_mobile);
	}

	public void viewOnClick() {
		addImg1.setOnClickListener(OnclickListener);
		addImg2.setOnClickListener(OnclickListener);
		addImg3.setOnClickListener(OnclickListener);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result other than cancel is handled. The returned Intent is ignored because the
		// camera and crop write straight to the EXTRA_OUTPUT files.
		if (resultCode != RESULT_CANCELED) {
			try {
				if (requestCode == 100) {
					try {
						Log.d("tester", "sdcardTempFile:"
								+ sdcardTempFile.getAbsolutePath().toString());
						uploadFile();
					} catch (Exception e) {
						e.printStackTrace();
						ToastManager.getInstance(
								MerchantPublishActivity.this).showToast(
								"设置头像失败，SD卡不存在或者内存不足");
					}
				}
			} catch (Exception e) {
				Log.d("tester", "set logo:" + e.getMessage());
			}
			try {
				// After a camera shot the photo at ImageName goes to the crop step, which writes
				// sdcardTempFile and returns with code 4. The return stops the code from falling
				// into the upload check.
				if (requestCode == 3) {
					startPhotoZoom(Uri.fromFile(new File(ImageName)));
					return;
				}
				if (requestCode == 4) {
					uploadFile();
				}
			} catch (Exception e) {
				Log.d("tester", "set logo:" + e.getMessage());
				ToastManager.getInstance(MerchantPublishActivity.this)
						.showToast("设置头像失败，SD卡不存在或者内存不足");
			}
		}
	}

	public void showPopview() {
		selectPicPopupWindow = new SelectPicPopupWindow(
				MerchantPublishActivity.this, itemsOnClick);
		selectPicPopupWindow.showAtLocation(
				(View) MerchantPublishActivity.this.findViewById(R.id.main),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	private void onTakePhotoClick() {
		File file = new File(ImageName);
		// Creates the xikou directory so the camera app can write its file there.
		file.getParentFile().mkdirs();
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent, 3);
	}

	OnClickListener OnclickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			// The slot index is recorded before the popup opens, so the upload started later knows
			// which slot the image belongs to.
			switch (v.getId()) {
			case R.id.add_pic1:
				onClickFlag = 0;
				showPopview();
				break;
			case R.id.add_pic2:
				onClickFlag = 1;
				showPopview();
				break;
			case R.id.add_pic3:
				onClickFlag = 2;
				showPopview();
				break;
			}
		}
	};

	OnClickListener itemsOnClick = new OnClickListener() {
		public void onClick(View v) {
			// The popup closes on any button, so the dismiss under btn_cancel is a second call
			// behind a null guard.
			selectPicPopupWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				try {
					Log.i("tester", "执行拍照");
					String status = Environment.getExternalStorageState();
					// The camera is offered only while external storage is mounted, because its
					// output file lives there.
					if (status.equals(Environment.MEDIA_MOUNTED)) {
						onTakePhotoClick();
					} else {
						ToastManager.getInstance(MerchantPublishActivity.this)
								.showToast("内存卡不存在!", 0);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case R.id.btn_pick_photo:
				Log.i("tester", "sdcardTempFile:" + sdcardTempFile);
				// Creates the parent directory so the picker can write its cropped output.
				sdcardTempFile.getParentFile().mkdirs();
				Intent intent = new Intent(Intent.ACTION_PICK);
				intent.setDataAndType(
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						"image/*");
				intent.putExtra(MediaStore.EXTRA_OUTPUT,
						Uri.fromFile(sdcardTempFile));
				// Asks the picker to crop to a 1:1 square of 300x300 and write it to
				// sdcardTempFile. Request 100 then uploads directly with no separate crop step.
				intent.putExtra("crop", "true");
				intent.putExtra("aspectX", 1);// 裁剪框比例
				intent.putExtra("aspectY", 1);
				intent.putExtra("outputX", 300);// 输出图片大小
				intent.putExtra("outputY", 300);
				startActivityForResult(intent, 100);
				break;
			case R.id.btn_cancel:
				if (selectPicPopupWindow != null) {
					selectPicPopupWindow.dismiss();
				}
				break;
			default:
				break;
			}
		}

	};

	/**
	 * Starts the system crop action with the same 1:1, 300x300 settings as the gallery path,
	 * writing into sdcardTempFile and returning request code 4.
	 */
	public void startPhotoZoom(Uri uri) {
		// 调用图片剪辑程序
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(sdcardTempFile));
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		startActivityForResult(intent, 4);

	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				merchantStr1 = StringUtil.Object2String(msg.obj);
				// Decodes the latest crop from sdcardTempFile, which is the file just uploaded,
				// and uses it as the slot background.
				Bitmap bmp_logo = BitmapFactory.decodeFile(sdcardTempFile
						.getAbsolutePath());
				BitmapDrawable bd = new BitmapDrawable(bmp_logo);
				addImg1.setBackgroundDrawable(bd);
				// Showing the next slot only after a successful upload keeps the order: slot 2
				// appears after slot 1 succeeds, and slot 3 after slot 2.
				addImg2.setVisibility(View.VISIBLE);
				break;
			case 2:
				merchantStr2 = StringUtil.Object2String(msg.obj);
				Bitmap bmp_merchant = BitmapFactory.decodeFile(sdcardTempFile
						.getAbsolutePath());
				BitmapDrawable bd_merchant = new BitmapDrawable(bmp_merchant);
				addImg2.setBackgroundDrawable(bd_merchant);
				addImg3.setVisibility(View.VISIBLE);
				break;
			case 3:
				merchantStr3 = StringUtil.Object2String(msg.obj);
				Bitmap bmp_lincence = BitmapFactory.decodeFile(sdcardTempFile
						.getAbsolutePath());
				BitmapDrawable bd_lincence = new BitmapDrawable(bmp_lincence);
				addImg3.setBackgroundDrawable(bd_lincence);
				break;
			case 1003:
				ToastManager.getInstance(MerchantPublishActivity.this).showToast(StringUtil.Object2String(msg.obj));
				startActivity(new Intent(MerchantPublishActivity.this, LoginActivity.class));
				break;
			case 10:
				ToastManager.getInstance(MerchantPublishActivity.this)
						.showToast(StringUtil.Object2String(msg.obj));
				break;
			}
		}
	};

	/**
	 * Picks the upload call, endpoint and form field name by onClickFlag. Any value outside 0 to 2
	 * sends nothing.
	 */
	public void uploadFile() {
		if (onClickFlag == 0) {
			ServerEngine.uploadFillLog("circle/upload_logo", "logo",
					sdcardTempFile, new ServerCallback() {

						@Override
						public boolean serverCallback(String serverApi,
								Object result, boolean success, int code,
								String desc,
								Map<String, Object> request_params) {
							Log.d("tester", "code=" + code + "  data="
									+ result + "success:" + success);
							// Success posts the slot's code (1 here) with the result. Server code
							// 1001 posts 1003, which leads to login. Any other failure posts 10
							// with the description.
							if (success) {
								Message msg = Message.obtain();
								msg.obj = result;
								msg.what = 1;
								mHandler.sendMessage(msg);
							} else {
								if (code == 1001) {
									Message msg = Message.obtain();
									msg.obj = desc;
									msg.what = 1003;
									mHandler.sendMessage(msg);
								} else {
									Message msg = Message.obtain();
									msg.obj = desc;
									msg.what = 10;
									mHandler.sendMessage(msg);
								}
							}
							return false;
						}
					});
		} else if (onClickFlag == 1) {
			// Same flow for the second slot, using the store picture endpoint and message code 2.
			ServerEngine.uploadFillImage("circle/upload_storepic", "storepic",
					sdcardTempFile, new ServerCallback() {

						@Override
						public boolean serverCallback(String serverApi,
								Object result, boolean success, int code,
								String desc,
								Map<String, Object> request_params) {
							Log.d("tester", "code=" + code + "  data="
									+ result + "success:" + success);
							if (success) {
								Message msg = Message.obtain();
								msg.obj = result;
								msg.what = 2;
								mHandler.sendMessage(msg);
							} else {
								if (code == 1001) {
									Message msg = Message.obtain();
									msg.obj = desc;
									msg.what = 1003;
									mHandler.sendMessage(msg);
								} else {
									Message msg = Message.obtain();
									msg.obj = desc;
									msg.what = 10;
									mHandler.sendMessage(msg);
								}
							}
							return false;
						}
					});
		} else if (onClickFlag == 2) {
			// Same flow for the third slot, using the license endpoint and message code 3.
			ServerEngine.uploadFillLicense("circle/upload_license", "license",
					sdcardTempFile, new ServerCallback() {

						@Override
						public boolean serverCallback(String serverApi,
								Object result, boolean success, int code,
								String desc,
								Map<String, Object> request_params) {
							Log.d("tester", "code=" + code + "  data="
									+ result + "success:" + success);
							if (success) {
								Message msg = Message.obtain();
								msg.obj = result;
								msg.what = 3;
								mHandler.sendMessage(msg);
							} else {
								if (code == 1001) {
									Message msg = Message.obtain();
									msg.obj = desc;
									msg.what = 1003;
									mHandler.sendMessage(msg);
								} else {
									Message msg = Message.obtain();
									msg.obj = desc;
									msg.what = 10;
									mHandler.sendMessage(msg);
								}
							}
							return false;
						}
					});
		}
	}

	@SuppressLint("NewApi")
	public void EnterEvent() {
		// The first image is required. The others are appended in order, so "a", "b", "c" give
		// "a,b,c". The third is joined only when the second is non-empty, so "a", "", "c" give
		// "a".
		if (merchantStr1 == null || merchantStr1.equals("")) {
			ToastManager.getInstance(MerchantPublishActivity.this).showToast(
					StringUtil.Object2String("请至少上传一张活动相关的图片"));
		} else {
			pics = merchantStr1;
			if (merchantStr2 != null && !merchantStr2.equals("")) {
				pics = pics + "," + merchantStr2;
				if (merchantStr3 != null && !merchantStr3.equals("")) {
					pics = pics + "," + merchantStr3;
				}
			}
			Log.i("tester", "pics:" + pics.toString());
			String activity_content = editActDescription.getText().toString();
			String title = editTitle.getText().toString();
			String time = editDoBusinessTime.getText().toString();
			String contact = editMerchantContact.getText().toString();
			String address = editAddress.getText().toString(); // 地址
			// The store id is read from shared preferences under the key "store_id".
			String store_id = SharedPreferencesConfig.getStringConfig(this,
					"store_id");
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("store_id", store_id);
			params.put("activity_content", activity_content);
			params.put("activity_name", title);
			params.put("pics", pics);
			params.put("contacts", contact);
			params.put("mobile", edit_merchant_mobile.getText().toString());
			params.put("activity_time", time);
			params.put("address", address);
			// The reply is handled the same way whether or not it succeeded: its description is
			// shown as a toast through code 10, and the screen stays open.
			DE.serverCall("circle/pub_activity", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String api, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Message msg = Message.obtain();
					Log.i("PutOutUserNeedMain_log", "msg:" + msg);
					msg.what = 10;
					msg.obj = desc;
					mHandler.sendMessage(msg);
					return false;
				}
			});

		}
	}

	/**
	 * The public void (View) signature is the form a layout android:onClick attribute requires.
	 */
	public void btnSureOnClick(View view) {
		EnterEvent();
	}

}
