/*
 * Collects a merchant sign-up form with five images (logo, storefront, license, tax certificate,
 * organization certificate), text fields, a category pair and an area, then submits them through
 * DE.serverCall under "circle/store_pub". On create it starts two threads that call DE.serverCall
 * with "index/arealist" and "index/classlist". Their callbacks fill shared lists and post codes 21
 * and 20 to mHandler, which binds the spinners. Tapping an image slot records onClickFlag and
 * opens a picker popup. The camera or gallery result is cropped into sdcardTempFile, uploadFile
 * sends that file to the endpoint for onClickFlag, and the handler stores the returned value and
 * shows the preview; EnterEvent submits only once all five stored values are non-empty.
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.location.CityChooseActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.ProListFilterAdapter;
import com.lanbetra.xikou.utils.LocationUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.SelectPicPopupWindow;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.torbebex.mobile.de.ServerEngine;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 商家入驻
 */
@SuppressWarnings("deprecation")
public class MerchantEnterActivity extends BaseActivity {

	/**
	 * Paths built once at class load from the external storage directory. TMP_PATH has no trailing
	 * slash, so text appended to it names a sibling inside ROOT_PATH rather than something inside
	 * a tmp folder.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().getPath() + "/" + "xikou";
	public static final String TMP_PATH = ROOT_PATH + "/tmp";
	/**
	 * Because TMP_PATH lacks a trailing slash, a class load at 1000 ms gives
	 * ROOT_PATH/tmp1000/merchant_logo.jpg. The timestamp is taken when the class loads.
	 */
	public static final String MERCHANT_LOGO = TMP_PATH + System.currentTimeMillis() + "/merchant_logo.jpg";

	RelativeLayout layout_license,layout_tax_registration,layout_institution_code, layout_logo, layout_merchant_img;
	/**
	 * Single crop target shared by all five image slots. Crop output is written here, uploadFile
	 * sends it, and the handler decodes it again for the preview, so a slot's preview shows
	 * whatever the file holds when that slot's reply is handled.
	 */
	private File sdcardTempFile;
	private ProListFilterAdapter filterAreaAdapter=null;
	/**
	 * Replaced by MainActivity.initCity when getAreaDate runs.
	 */
	private String paramCity="长沙市";
	TextView cityTextView;
	private SelectPicPopupWindow selectPicPopupWindow;
	/**
	 * Camera output path, set in initData; onActivityResult crops from this file for request code
	 * 3.
	 */
	private String ImageName = "";
	EditText editMerchantName, editBusinessTime, editMerchantAddress, editMerchantContact, editMerchantMobile,
			editMerchantIntroduce,edit_merchant_email, edit_merchant_pwd,edit_merchant_account;
	/**
	 * merchantLogo through organization hold the server values returned by the five uploads, and
	 * EnterEvent treats null or empty as not yet uploaded.
	 */
	String merchantLogo, merchantImage, lincense, taxpic, organization,account,password,mall_info;
	String merchantName, merchantContact, merchantMobile, merchantAddress, merchantDescription, BusinessTime, area_id;
	String class_name, s_class_name, area, city;


	//  	分类选择框
	private Spinner spinner_showArea, spinner_funClass,spinner_funSubClass;
	HashMap<String, Object> datamap = null;
	private Map<String, Object> funClassMap = null;
	private ArrayAdapter<String> funAdapter=null;
	/**
	 * list1 and classIDList are filled in step by getFunClass, so position i in the top-level
	 * spinner maps to classIDList.get(i).
	 */
	private List<String> list1 = new ArrayList<String>();
	private List<Integer> classIDList = new ArrayList<Integer>();
	/**
	 * Rebuilt by getNowselectSubClass in step with the sub-category names, so a sub-spinner
	 * position indexes straight into it.
	 */
	private List<Integer> s_classIDList = new ArrayList<Integer>();
	private List<String> list3 = new ArrayList<String>();
	/**
	 * Rows of the category list whose parent_class_id is not "0", filtered per top-level choice by
	 * getNowselectSubClass.
	 */
	private List<Map<String, String>> list2 = new ArrayList<Map<String, String>>();
	List<String> list= new ArrayList<String>();
	/**
	 * Current category ids, set by the spinner listeners and read by EnterEvent. Both stay 0 until
	 * a selection event fires.
	 */
	int class_id,s_class_id;
    /**
     * Area rows from the area request, possibly with a leading all-areas row. Positions in
     * spinner_showArea index into this list.
     */
    private List<HashMap<String, String>> filterAreaList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature has to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_enter);
		// initData runs first so sdcardTempFile and ImageName exist before any click uses them.
		// findView must precede viewOnClick, which attaches listeners to the layouts findView
		// looks up.
		initData();
		findView();
		viewOnClick();
		//获取地区分类数据
		if (NetworkUtil.isOnline(MerchantEnterActivity.this)) {
			//获取商户地区选择数据
            new Thread() {
                public void run() {
                    getAreaDate();
                }
            }.start();
        new Thread() {
			public void run() {
				getFunClass();
			};
		}.start();
		} else {
			// 显示提示
			ToastManager.getInstance(MerchantEnterActivity.this).showToast("网络连接异常，数据初始化失败！");
		}
		findViewById(R.id.cityTextView).setOnClickListener(listener2);
		// The adapter is assigned after the two threads start, so getAreaDate prepends the
		// all-areas row only if its reply is handled after this line.
		filterAreaAdapter=new ProListFilterAdapter(this);
		spinner_funClass.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {

				//当第一个分类被选中的时候则加入对应的二级分类
				funAdapter =getNowselectSubClass(arg2);
				// This index is valid because the top-level adapter is built from list1, which is
				// filled in the same order as classIDList.
				class_id = classIDList.get(arg2);
				Log.i("PutOutUserNeedMain_log", "//class_id:"+class_id);
				//将对应的二级分类加入到spinner中
				spinner_funSubClass.setAdapter(funAdapter);
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		spinner_funSubClass.setOnItemSelectedListener(new OnItemSelectedListener() {
			
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				// s_classIDList was rebuilt together with the adapter just set, so arg2 points at
				// the matching id.
				s_class_id=s_classIDList.get(arg2);
				Log.i("PutOutUserNeedMain_log", "选择//s_class_id:"+s_class_id);
				
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
				
			}
		});
		spinner_showArea.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int id,
					long arg3) {
				// Stores "name,id"; for example, a row with area_name X and area_id 12 gives
				// "X,12". The prepended all-areas row has no area_id key, so choosing it yields
				// "全区域,null".
				mall_info=(filterAreaList.get(id).get("area_name"))+","+(filterAreaList.get(id).get("area_id"));
				Log.i("PutOutUserNeedMain_log", "选择//mall_info:"+mall_info);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {

			}
		});
	}
	
	protected void onPause() {
		super.onPause();
		// Acts only when a LocationUtils instance has been assigned to the field; onDestroy
		// repeats the same guarded call.
		if (locationUtils != null) {
			locationUtils.remove();
		}
	};
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (locationUtils != null) {
			locationUtils.remove();
		}
	}

	private LocationUtils locationUtils;
	private String Address="";
	/**
	 * 获取城市
	 */
	public void showCurrentCity() {
		Intent intent = getIntent();
		// Falls back to the empty string when there is no intent or no extras. An empty result
		// leaves cityTextView unchanged.
		Address = intent != null ? (intent.getExtras() != null ? intent.getExtras().getString("mainAddress") : "") : "";
		if (!"".equals(Address)) {
			Log.d("xklog", "选城市：" + Address);
			cityTextView.setText(Address);
		}
	}
	
	//通过选择的一级分类获取对应的二级分类
	private ArrayAdapter<String> getNowselectSubClass(int selectID){
		// If any step below throws, the exception is swallowed and this empty adapter is returned,
		// while s_classIDList keeps whatever ids were added before the failure.
		ArrayAdapter<String> funAdapter=new ArrayAdapter<String>(MerchantEnterActivity.this, android.R.layout.simple_spinner_item,
				new String[]{});
		// Replaces the field with a new list on each call instead of clearing it. The previous
		// sub-spinner adapter therefore keeps its own backing list.
		list = new ArrayList<String>();
		try{
		s_classIDList.clear();
		for(int i=0;i<list2.size();i++){
			// Compares as strings: the selected top-level id is turned into text and matched
			// against parent_class_id.
			if(list2.get(i).get("parent_class_id").equals(String.valueOf(classIDList.get(selectID)))){
				list.add(list2.get(i).get("class_name"));
				s_classIDList.add(Integer.valueOf(list2.get(i).get("class_id")));
				Log.i("PutOutUserNeedMain_log", "//、、、、s_class_id:"+Integer.valueOf(list2.get(i).get("class_id")));
			}
		}
		funAdapter = new ArrayAdapter<String>(MerchantEnterActivity.this, android.R.layout.simple_spinner_item,list);
		return funAdapter;
		}catch(Exception e){}
		return funAdapter;
	}

	/**
	 * 初始化数据
	 * 
	 */
	private void initData() {
		// Timestamped paths. At 1000 ms the crop target is ROOT_PATH/tmp1000.jpg and the camera
		// file is ROOT_PATH/1000.jpg. The clock is read separately for each, so the two numbers
		// can differ.
		sdcardTempFile = new File((TMP_PATH + System.currentTimeMillis() + ".jpg"));
		ImageName = ROOT_PATH + "/" + System.currentTimeMillis() + ".jpg";
	}

	public void findView() {
		cityTextView = (TextView) findViewById(R.id.cityTextView);
		editMerchantName = (EditText) findViewById(R.id.edit_merchant_name);
		editMerchantAddress = (EditText) findViewById(R.id.edit_address);
		editBusinessTime = (EditText) findViewById(R.id.edit_do_business_time);
		editMerchantContact = (EditText) findViewById(R.id.edit_merchant_contact);
		editMerchantMobile = (EditText) findViewById(R.id.edit_merchant_mobile);
		editMerchantIntroduce = (EditText) findViewById(R.id.edit_merchant_introduce);
		edit_merchant_account = (EditText) findViewById(R.id.edit_merchant_account);
		edit_merchant_pwd = (EditText) findViewById(R.id.edit_merchant_pwd);
		// Prefills the mobile field with the value stored under "mobile" in shared preferences.
		String mobile=SharedPreferencesConfig.getStringConfig(MerchantEnterActivity.this, "mobile");
		editMerchantMobile.setText(mobile);
		edit_merchant_email = (EditText) findViewById(R.id.edit_merchant_email);
		layout_license=(RelativeLayout)findViewById(R.id.layout_license);
		layout_tax_registration=(RelativeLayout)findViewById(R.id.layout_tax_registration);
		layout_institution_code=(RelativeLayout)findViewById(R.id.layout_institution_code);
		layout_logo = (RelativeLayout) findViewById(R.id.layout_logo);
		layout_merchant_img = (RelativeLayout) findViewById(R.id.layout_merchant_img);
		spinner_showArea = (Spinner) findViewById(R.id.spinner_showArea);
		spinner_funClass = (Spinner)findViewById(R.id.spinner_funClass);
		spinner_funSubClass = (Spinner)findViewById(R.id.spinner_funSubClass);
		// Starts as MainActivity.initCity; a city chosen in CityChooseActivity replaces it in
		// onActivityResult.
		cityTextView.setText(MainActivity.initCity);
	}

	int onClickFlag = 0;// 0:logo 1：门面照 2：营业执照 3：税务登记证 4：机构代码证

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled picker, camera, crop or city screen leaves every field as it was.
		if (resultCode == RESULT_CANCELED) {
			return;
		} else {
			try {
				// City chooser result: request code 1 from listener2, accepted only with result
				// code 3, carries the city under "mainAddress".
				if (requestCode == 1 && resultCode == 3) {
				  String currentCity = data.getExtras().getString("mainAddress");		
					cityTextView.setText(currentCity);
				}
				// The gallery intent asked for crop output into sdcardTempFile. A returned image
				// URI is cropped first; otherwise the crop output is uploaded directly.
				if (requestCode == 100) {
					try {
						Log.d("xklog", "sdcardTempFile:" + sdcardTempFile.getAbsolutePath().toString());
						if (data != null && data.getData() != null) {
							startPhotoZoom(data.getData());
						} else {
							uploadFile();
						}
					} catch (Exception e) {
						e.printStackTrace();
						ToastManager.getInstance(MerchantEnterActivity.this).showToast("设置头像失败，SD卡不存在或者内存不足");
					}
				}
				// 拍照返回后裁剪，裁剪返回后上传
				if (requestCode == 3) {
					// Crops ImageName, where onTakePhotoClick had the camera write, into
					// sdcardTempFile. The crop result comes back as request code 4, which uploads
					// it.
					startPhotoZoom(Uri.fromFile(new File(ImageName)));
				} else if(requestCode == 4){
					uploadFile();
				}
			} catch (Exception e) {
				Log.d("xklog", "set logo:" + e.getMessage());
			}

		}
	}

	public void startPhotoZoom(Uri uri) {
		// Asks for a 3:2 crop scaled to 300 by 200 and written to sdcardTempFile. Request code 4
		// routes the result to uploadFile.
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("output", Uri.fromFile(sdcardTempFile));
		intent.putExtra("aspectX", 3);
		intent.putExtra("aspectY", 2);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 200);
		startActivityForResult(intent, 4);
	}

	public void viewOnClick() {
		// All five slots share one listener, which tells them apart by view id.
		layout_license.setOnClickListener(OnclickListener);
		layout_tax_registration.setOnClickListener(OnclickListener);
		layout_institution_code.setOnClickListener(OnclickListener);
		layout_merchant_img.setOnClickListener(OnclickListener);
		layout_logo.setOnClickListener(OnclickListener);
	}

	OnClickListener OnclickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			// onClickFlag is set before the popup opens because uploadFile reads it later to
			// choose the endpoint and the handler code.
			switch (view.getId()) {
			// 业务代表logo
			case R.id.layout_logo:
				onClickFlag = 0;
				showPopview();
				break;
			// 商家门面照
			case R.id.layout_merchant_img:
				onClickFlag = 1;
				showPopview();
				break;
			// 营业执照
			case R.id.layout_license:
				onClickFlag = 2;
				showPopview();
				break;
			// 税务登记证	
			case R.id.layout_tax_registration:
				onClickFlag = 3;
				showPopview();
				break;
			// 机构代码证	
			case R.id.layout_institution_code:
				onClickFlag = 4;
				showPopview();
				break;
			}
		}
	};

	OnClickListener itemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// The popup is dismissed before any branch runs, so the cancel branch only repeats the
			// dismissal.
			selectPicPopupWindow.dismiss();
			switch (v.getId()) {
			// 拍照
			case R.id.btn_take_photo:
				try {
					Log.i("xklog", "执行拍照");
					// Taking a photo needs mounted external storage; without it only a toast is
					// shown.
					if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						onTakePhotoClick();
					} else {
						ToastManager.getInstance(MerchantEnterActivity.this).showToast("内存卡不存在!", Toast.LENGTH_SHORT);
					}

				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// 从相册选择
			case R.id.btn_pick_photo:
				Log.i("xklog", "sdcardTempFile:" + sdcardTempFile);

				// Request code 100 sends this result to crop, or straight to upload, in onActivityResult.
				sdcardTempFile.getParentFile().mkdirs();
				Intent intent2 = new Intent(Intent.ACTION_PICK);
				intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				intent2.putExtra("output", Uri.fromFile(sdcardTempFile)); // 图片输出路径
				intent2.putExtra("crop", "true");
				intent2.putExtra("aspectX", 3);
				intent2.putExtra("aspectY", 2);
				intent2.putExtra("outputX", 300);
				intent2.putExtra("outputY", 200);
				startActivityForResult(intent2, 100);

				break;
			// 取消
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
	 * 拍照
	 */
	private void onTakePhotoClick() {
		// Creates ROOT_PATH if needed so the camera can write ImageName. The result comes back as
		// request code 3.
		File file = new File(ImageName);
		file.getParentFile().mkdirs();
		Intent intent3 = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent3.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
		startActivityForResult(intent3, 3);
	}

	/**
	 * Message codes: 1, 5, 6, 7 and 8 store the server value for logo, storefront, license, tax
	 * and organization and show sdcardTempFile as that slot's preview. 2 toasts the text and
	 * closes the screen after an accepted submission. 20 and 21 bind the class and area lists.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The handler is created with the no-argument constructor while the activity is being
			// constructed, so messages are handled on the main thread, where views may be changed.
			switch (msg.what) {
			case 1:
				merchantLogo = StringUtil.Object2String(msg.obj);
				ImageView img_logo = (ImageView) MerchantEnterActivity.this.findViewById(R.id.img_logo);
				// Decodes sdcardTempFile at the moment the message is handled. The placeholder
				// icon is hidden so the photo shows as the layout background.
				Bitmap bmp_logo = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
				BitmapDrawable bd = new BitmapDrawable(bmp_logo);
				layout_logo.setBackgroundDrawable(bd);
				img_logo.setVisibility(View.INVISIBLE);

				break;
			// Code 1001 from any upload ends up here: the description is shown and the login
			// screen is started, while this screen stays open.
			case 1003:
				ToastManager.getInstance(MerchantEnterActivity.this).showToast(StringUtil.Object2String(msg.obj));
				startActivity(new Intent(MerchantEnterActivity.this, LoginActivity.class));
				break;
			case 2:
				// Both a failed upload and any store_pub reply come here. Only an accepted
				// submission closes the screen.
				ToastManager.getInstance(MerchantEnterActivity.this).showToast(StringUtil.Object2String(msg.obj));
				if (msg.arg1 == 1) {
					finish();
				}
				break;
			case 5:
				merchantImage = StringUtil.Object2String(msg.obj);
				Log.d("xklog", "merchantImage:" + merchantImage);

				ImageView img_merchant = (ImageView) MerchantEnterActivity.this.findViewById(R.id.img_merchant);
				Bitmap bmp_merchant = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
				BitmapDrawable bd_merchant = new BitmapDrawable(bmp_merchant);
				layout_merchant_img.setBackgroundDrawable(bd_merchant);
				img_merchant.setVisibility(View.INVISIBLE);
				break;
			case 6:
				lincense = StringUtil.Object2String(msg.obj);
				Log.d("xklog", "lincense:" + lincense);

				ImageView img_lincence = (ImageView) MerchantEnterActivity.this.findViewById(R.id.img_add1);
				Bitmap bmp_lincence = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
				BitmapDrawable bd_lincence = new BitmapDrawable(bmp_lincence);
				layout_license.setBackgroundDrawable(bd_lincence);
				img_lincence.setVisibility(View.INVISIBLE);
				break;
			case 7:
				taxpic = StringUtil.Object2String(msg.obj);
				Log.d("xklog", "taxpic:" + taxpic);
				
				ImageView img_add2 = (ImageView) MerchantEnterActivity.this.findViewById(R.id.img_add2);
				Bitmap bmp_taxpic = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
				BitmapDrawable bd_taxpic = new BitmapDrawable(bmp_taxpic);
				layout_tax_registration.setBackgroundDrawable(bd_taxpic);
				img_add2.setVisibility(View.INVISIBLE);
				break;
			case 8:
				organization = StringUtil.Object2String(msg.obj);
				Log.d("xklog", "organization:" + organization);
				
				ImageView img_add3 = (ImageView) MerchantEnterActivity.this.findViewById(R.id.img_add3);
				Bitmap bmp_organization = BitmapFactory.decodeFile(sdcardTempFile.getAbsolutePath());
				BitmapDrawable bd_organization = new BitmapDrawable(bmp_organization);
				layout_institution_code.setBackgroundDrawable(bd_organization);
				img_add3.setVisibility(View.INVISIBLE);
				break;
			case 20:
				closeProgress();
				// list1 was fully filled on the request thread before code 20 was posted, so this
				// adapter sees the complete top-level list.
				funAdapter = new ArrayAdapter<String>(MerchantEnterActivity.this, android.R.layout.simple_spinner_item, list1);
				spinner_funClass.setAdapter(funAdapter);
				break;
				case 21:
					// After this, positions in spinner_showArea match the indices of
					// filterAreaList.
					filterAreaAdapter.setList(filterAreaList);
					spinner_showArea.setAdapter(filterAreaAdapter);
					break;
			default:
				break;
			}
		}

	};

	/**
	 * Submit button handler; all checks happen in EnterEvent.
	 */
	public void btnSureOnClick(View view) {
		EnterEvent();
	}

	public void showPopview() {
		// A new popup is built on each tap and wired to itemsOnClick. The field keeps only the
		// latest popup for dismissal.
		selectPicPopupWindow = new SelectPicPopupWindow(MerchantEnterActivity.this, itemsOnClick);
		// 显示窗口
		selectPicPopupWindow.showAtLocation((View) MerchantEnterActivity.this.findViewById(R.id.main), Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
	}

	public void uploadFile() {
		// Maps onClickFlag to an endpoint and a handler code: 0 logo→1, 1 storefront→5, 2
		// license→6, 3 tax→7, 4 organization→8. Each branch sends code 1001 to 1003 and any other
		// failure to 2 with arg1 left at 0, which shows a toast without closing the screen.
		if (onClickFlag == 0) {
			ServerEngine.uploadFillLog("circle/upload_logo", "logo", sdcardTempFile, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.d("xklog", "code=" + code + "  data=" + data + "success:" + success);
					if (success) {
						Message msg = Message.obtain();
						msg.obj = data;
						msg.what = 1;
						mHandler.sendMessage(msg);
					} else if (code == 1001) {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 1003;
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} else if (onClickFlag == 1) {
			ServerEngine.uploadFillImage("circle/upload_storepic", "storepic", sdcardTempFile, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.d("xklog", "code=" + code + " upload_storepic/ data=" + data + "success:" + success);
					if (success) {
						Message msg = Message.obtain();
						msg.obj = data;
						msg.what = 5;
						mHandler.sendMessage(msg);
					} else if (code == 1001) {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 1003;
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} else if (onClickFlag == 2) {
			ServerEngine.uploadFillLicense("circle/upload_license", "license", sdcardTempFile, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.d("xklog", "code=" + code + "  data=" + data + "success:" + success);
					if (success) {
						Message msg = Message.obtain();
						msg.obj = data;
						msg.what = 6;
						mHandler.sendMessage(msg);
					} else if (code == 1001) {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 1003;
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} else if (onClickFlag == 3) {
			ServerEngine.uploadFilltaxpic("circle/upload_taxpic", "taxpic", sdcardTempFile, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.d("xklog", "code=" + code + "  data=" + data + "success:" + success);
					if (success) {
						Message msg = Message.obtain();
						msg.obj = data;
						msg.what = 7;
						mHandler.sendMessage(msg);
					} else if (code == 1001) {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 1003;
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} else if (onClickFlag == 4) {
			ServerEngine.uploadFillOrganization("circle/upload_organization", "organization", sdcardTempFile, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.d("xklog", "code=" + code + "  data=" + data + "success:" + success);
					if (success) {
						Message msg = Message.obtain();
						msg.obj = data;
						msg.what = 8;
						mHandler.sendMessage(msg);
					} else if (code == 1001) {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 1003;
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain();
						msg.obj = desc;
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		}

	}
	/**
	 * 选择城市
	 */
	private OnClickListener listener2 = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			Intent intent = new Intent(MerchantEnterActivity.this, CityChooseActivity.class);
			// Passes "5" under tag_activity. The result returns as request code 1, and
			// onActivityResult accepts it only with result code 3.
			intent.putExtra("tag_activity", "5");
			startActivityForResult(intent, 1);
		}
	};
	@SuppressWarnings("unchecked")
	private void getAreaDate() {
		// Uses MainActivity.initCity at call time rather than the text in cityTextView, so
		// choosing another city later does not reload the areas.
		paramCity=MainActivity.initCity;
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("location_c", paramCity);
		DE.serverCall("index/arealist", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
				if(success){
					// Only on success is the list replaced and code 21 posted. A failure leaves
					// the area spinner unbound and shows no message.
					filterAreaList = (List<HashMap<String, String>>) data;
					Log.d("xklog", "arealist_data:" + data);
					if (filterAreaAdapter!=null) {
						HashMap<String, String> map=new HashMap<String, String>();
							map.put("area_name","全区域");
						// Prepends a row that has only area_name, so index 0 is "全区域" and the real
						// areas start at index 1.
						filterAreaList.add(0,map);
					}
					mHandler.sendEmptyMessage(21);
				}
				return false;
			}
		});
	}
	/***
     * 获取分类列表
     */
	@SuppressWarnings("unchecked")
	private void getFunClass() {
    	// Null params: the category list is requested with no filters.
    	DE.serverCall("index/classlist", null, new ServerCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Log.i("PutOutUserNeedMain_log", data.toString());
				if (success) {
					Message msg = Message.obtain();
					msg.what = 20;
					List<Map<String, String>> map = (List<Map<String, String>>) data;
					// Splits rows by parent_class_id. "0" marks a top-level category, and the rest
					// go to list2 for getNowselectSubClass. These lists are only appended to here.
					for (int i = 0; i < map.size(); i++) {
						 Map<String, String> maps=map.get(i);
						if(maps.get("parent_class_id").equals("0")){//如果parent_class_id=0则表示是一级分类
							list1.add(maps.get("class_name"));
							classIDList.add(Integer.valueOf(maps.get("class_id")));
						}else{
							list2.add(maps);
						}
					}
					// Posted only after both lists are complete, so the handler binds a finished
					// list1.
					mHandler.sendMessage(msg);
				}
				Log.i("PutOutUserNeedMain_log", list1.size()+"ge");
				return false;
			}
		});
    
    }
	
	/**
	 * 入驻申请
	 */
	public void EnterEvent() {
		// Checks the five upload values in the order logo, storefront, license, tax, organization.
		// The first missing one gets its toast, and nothing is sent.
		if (merchantLogo != null && !merchantLogo.equals("")) {
			if (merchantImage != null && !merchantImage.equals("")) {
				if (lincense != null && !lincense.equals("")) {
					if (taxpic != null && !taxpic.equals("")) {
						if (organization != null && !organization.equals("")) {
							// Text fields are read as entered, with no check on length or format.
							merchantName = editMerchantName.getText().toString();
							merchantContact = editMerchantContact.getText().toString();
							merchantAddress = editMerchantAddress.getText().toString();
							merchantMobile = editMerchantMobile.getText().toString();
							merchantDescription = editMerchantIntroduce.getText().toString();
							BusinessTime = editBusinessTime.getText().toString();
							class_name=String.valueOf(spinner_funClass.getSelectedItem());
							s_class_name=String.valueOf(spinner_funSubClass.getSelectedItem());
							area=String.valueOf(spinner_showArea.getSelectedItem());
							city=cityTextView.getText().toString();
							account=edit_merchant_account.getText().toString() ;
							password=edit_merchant_pwd.getText().toString() ;
							Log.i("xklog", "merchantName:" + merchantName + "/merchantContact:" + merchantContact + "/merchantAddress:" + merchantAddress + "/merchantMobile:" + merchantMobile + "/mall_info:" + mall_info+ "/account:"+account+"/class_id:"+class_id +"/s_class_id" +s_class_id +"/merchantLogo："+merchantLogo+"/merchantImage"+merchantImage+"/lincense"+lincense+"/taxpic"+taxpic);
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("account", account);
							params.put("password", password);
							params.put("store_name", merchantName);
							// class_id and s_class_id are the ids kept by the spinner listeners,
							// not the display names read above.
							params.put("class_id", class_id);
							params.put("s_class_id", s_class_id);
							// mall_info holds "area_name,area_id" from the area spinner, or null
							// if no area selection event has fired.
							params.put("mall_info", mall_info);
							params.put("location_c", cityTextView.getText().toString());
							params.put("contacts", merchantContact);
							params.put("business_hour", BusinessTime);
							params.put("mobile", merchantMobile);
							params.put("address", merchantAddress);
							params.put("logo", merchantLogo);
							params.put("description", merchantDescription);
							params.put("pic", merchantImage);
							params.put("license", lincense);
							params.put("email", edit_merchant_email.getText().toString());
							params.put("taxpic", taxpic);
							params.put("organization", organization);
							DE.serverCall("circle/store_pub", params, new ServerCallback() {
								@Override
								public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
									Message msg = Message.obtain();
									Log.i("PutOutUserNeedMain_log", "msg:"+msg);
									msg.what = 2;
									// arg1 marks acceptance, and handler code 2 finishes the
									// screen only when it is 1.
									msg.arg1 = success ? 1 : 0;
									msg.obj = desc;
									mHandler.sendMessage(msg);
									return false;
								}
							});
						} else {
							ToastManager.getInstance(this).showToast(StringUtil.Object2String("请上传组织机构代码"));
						}
					} else {
						ToastManager.getInstance(this).showToast(StringUtil.Object2String("请上传税务登记图片"));
					}
				} else {
					ToastManager.getInstance(this).showToast(StringUtil.Object2String("请上传营业执照"));
				}
			} else {
				ToastManager.getInstance(this).showToast(StringUtil.Object2String("请上传上铺图片"));
			}
		} else {
			ToastManager.getInstance(this).showToast(StringUtil.Object2String("请上传logo"));
		}
	}

}
