/*
 * Shows one points-exchange product and lets the user redeem it. onCreate reads goods_id and jifen
 * from the launching Intent and asks the server for the product details. The server callback
 * stores the result in mProList and posts message codes to mHandler, which updates the views and
 * shows toasts. The exchange button checks the network, the login state and whether jifen covers
 * goods_price before a confirm dialog sends the redeem request. The result of that request comes
 * back through handler codes 3 and 4, and the failure text travels through the error field.
 */
package com.lanbetra.xikou.ui.activity.jifenexchange;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 商品详情
 */
public class ProductDetailPage extends BaseActivity implements	View.OnClickListener{

	private Button bt_selectRecord;
	private ImageView iv_shoppng;

	private TextView tv_CompanyAdress;
	private TextView tv_CompanyDescribe;
	private TextView tv_companyName;
	private TextView tv_productDiscrib;
	private TextView tv_shopname;
	private TextView tv_nowNum;
	private TextView tv_price;
	private TextView tv_exchangePrice;
	
	private Button bt_jinfenExchange;
	
	private LinearLayout linear_showCompanyImage;
	private ImageLoader mImageLoader;
	private String goods_id="";
	private String jifen;
	/**
	 * Set by the exchange callback just before it sends code 4, so the handler's failure toast can
	 * read it.
	 */
	private String error = "";
	/**
	 * Empty until the detail request succeeds; the price check and the confirm dialog read their
	 * values from this map.
	 */
	private Map<String, Object> mProList = new HashMap<String, Object>();

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;

			case 1:
				closeProgress();
				tv_companyName.setText(StringUtil.Object2String(mProList.get("store_name")));
				tv_productDiscrib.setText(StringUtil.Object2String(mProList.get("goods_content")));
				tv_shopname.setText(StringUtil.Object2String(mProList.get("goods_name")));
				tv_nowNum.setText(StringUtil.Object2String(mProList.get("goods_number")));
				tv_price.setText(StringUtil.Object2String(mProList.get("goods_makprice")));
				tv_exchangePrice.setText(StringUtil.Object2String(mProList.get("goods_price")));
				tv_CompanyAdress.setText(StringUtil.Object2String(mProList.get("goods_address")));
				tv_CompanyDescribe.setText(StringUtil.Object2String(mProList.get("description")));
				mImageLoader.DisplayImage(StringUtil.Object2String(mProList.get("goods_pic")), iv_shoppng, false);
				
				// The "pic" value is a list of image URLs split on commas, and each URL gets its
				// own ImageView under the company section.
				setCompanyPictrue(StringUtil.Object2String(mProList.get("pic")));
				
				break;
			case 1001:
			case 1002:
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(ProductDetailPage.this).showToast(
							msg.obj.toString());
				}
				break;
			case 1003:
				closeProgress();
				if (msg.obj != null) {
					ToastManager.getInstance(ProductDetailPage.this).showToast(
							msg.obj.toString());
				}
				Intent intent = new Intent(ProductDetailPage.this, LoginActivity.class);
				startActivity(intent);
				// Closing this page means the user does not come back to it after logging in from
				// here.
				finish();
				break;
			case 3:
				ToastManager.getInstance(ProductDetailPage.this).showToast("兑换成功,已向你手机发送兑换码，请稍后..");
				break;
				
			case 4:
				ToastManager.getInstance(ProductDetailPage.this).showToast("兑换失败:"+error);
				break;
			}
		}
	};

	/**
	 * 初始化控件
	 */
	private void initWidget() {
		
		((TextView)findViewById(R.id.common_title_tx)).setText("个人积分兑换");
		
		
		bt_selectRecord = (Button) findViewById(R.id.bt_selectRecord);
		iv_shoppng = (ImageView) findViewById(R.id.iv_shoppng);
		tv_companyName = (TextView) findViewById(R.id.tv_companyName);
		tv_productDiscrib = (TextView) findViewById(R.id.tv_productDiscrib);
		tv_shopname = (TextView) findViewById(R.id.tv_shopname);
		tv_nowNum = (TextView) findViewById(R.id.tv_nowNum);
		tv_price = (TextView) findViewById(R.id.tv_price);
		tv_exchangePrice = (TextView) findViewById(R.id.tv_exchangePrice);
		tv_CompanyDescribe = (TextView) findViewById(R.id.tv_CompanyDescribe);
		tv_CompanyAdress = (TextView) findViewById(R.id.tv_CompanyAdress);
		linear_showCompanyImage = (LinearLayout) findViewById(R.id.linear_showCompanyImage);
		
		bt_jinfenExchange = (Button) findViewById(R.id.bt_jinfenExchange);
		
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_product_detail);


		mImageLoader = new ImageLoader(this);

		initWidget();

		bt_selectRecord.setOnClickListener(this);
		bt_jinfenExchange.setOnClickListener(this);
		
		
		Intent intent = getIntent();
		goods_id = intent.getStringExtra("goods_id");
		// The user's points, as a string; they are parsed only in hasEnoughJifen.
		jifen = intent.getStringExtra("jifen");

		// When offline no request is made, and the views keep whatever the layout gives them.
		if (NetworkUtil.isOnline(ProductDetailPage.this)) {
			getCommentList(goods_id);
		} else {
			ToastManager.getInstance(ProductDetailPage.this).showToast(
					"网络连接失败！");
		}

	}



	
	private synchronized void getCommentList(String goods_id) {
		mHandler.sendEmptyMessage(0);

		Map<String, Object> p = new HashMap<String, Object>();
		p.put("goods_id",goods_id);
		DE.serverCall("duihuan/exchangedetail", p, new ServerCallback() {

			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {

				if (success) {
					try {
						// If the data is not a HashMap the cast throws, and the catch reports it
						// to the user as a parse failure through code 1001.
						mProList = (HashMap<String, Object>) data;

						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
						mHandler.sendMessage(msg);

						e.printStackTrace();
					}
				} else {
					// A server code of 1001 is routed to handler code 1003, which opens the login
					// screen and closes this page. Any other failure only shows desc.
					if (code == 1001) {
						Message msg = Message.obtain(mHandler, 1003, desc);
						mHandler.sendMessage(msg);
					} else {
						Message msg = Message.obtain(mHandler, 1002, desc);
						mHandler.sendMessage(msg);
					}
				}

				return false;
			}
		});
	}
	
	
	
	/**
	 * 添加企业图片
	 * 
	 * @param pictureStr
	 */
	private void setCompanyPictrue(String pictureStr) {

		try {
			// An empty string adds no images. For example "a.jpg,b.jpg" appends two ImageViews in
			// that order; each call appends and never clears the old images.
			if (!pictureStr.equals("")) {
				String[] pictrueList = pictureStr.split(",");
				for (int i = 0; i < pictrueList.length; i++) {
					ImageView img = createImageView();
					mImageLoader.DisplayImage(pictrueList[i], img, false);
					linear_showCompanyImage.addView(img);
				}
			}			
		} catch (Exception e) {
		}
	}
	
	// 创建一个ImageView
	@SuppressLint("NewApi")
	ImageView createImageView() {
		ImageView image = new ImageView(this);
		try {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// LayoutParams margins are in pixels, so the gap between images does not scale with
			// screen density.
			params.topMargin = 30;
			image.setLayoutParams(params);

		} catch (Exception e) {
		}

		return image;
	}
	

	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		// Hides any progress dialog still showing when the page leaves the foreground.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
	}

	@Override
	public void leftbuttonclick(View view) {
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		
		case R.id.bt_jinfenExchange: //积分兑换
			if (NetworkUtil.isOnline(ProductDetailPage.this)) {

				// Login is opened without finishing this page, so the user returns here afterwards
				// and has to tap exchange again.
				if (!DE.isLogin()) {
					Intent intent = new Intent(ProductDetailPage.this,
							LoginActivity.class);
					startActivity(intent);
				}
				else {
					
					// The check uses the points passed in the Intent and is made only on this
					// device; the server gives the final answer in the commit callback.
					if (hasEnoughJifen()) {
						 new AlertDialog.Builder(ProductDetailPage.this) .setTitle("您确定兑换此商品？") 
						 .setMessage("商品：" + StringUtil.Object2String(mProList.get("goods_name"))
								 + "\n兑换将扣除您"
								 + StringUtil.Object2String(mProList.get("goods_price"))
								 + "积分\n【确定后请联系商家领取】")
								 .setPositiveButton("确定", new DialogInterface.OnClickListener() 
						 { @Override public void onClick(DialogInterface arg0, int arg1) { 
							 // The id sent comes from the server's detail data, not from the
							 // goods_id Intent extra.
							 jinfengExchange(StringUtil.Object2String(mProList.get("goods_id")));
						 } }) 
						 .setNegativeButton("取消", new DialogInterface.OnClickListener() 
						 { @Override public void onClick(DialogInterface arg0, int arg1) { 
							  
						 } }) 
						 .setCancelable(false) 
						 .show(); 
					}
					else {
						ToastManager.getInstance(ProductDetailPage.this).showToast("你的积分不足，无法兑换！");
					}
				}
			} else {
				ToastManager.getInstance(ProductDetailPage.this).showToast("网络连接失败！");
			}
			break;

		default:
			break;
		}
	}
	
	
	private boolean hasEnoughJifen() {
		try {
			// For example, jifen "500" and goods_price "300" gives true. A null or non-numeric
			// value on either side makes the parse throw NumberFormatException, so the result is
			// false.
			return Integer.valueOf(jifen) >= Integer.valueOf(StringUtil.Object2String(mProList.get("goods_price")));
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private void jinfengExchange(String goods_id){
		Map<String, Object> p = new HashMap<String, Object>();
		p.put("goods_id",goods_id);
		// Each confirmation redeems exactly one unit.
		p.put("number",1);
		DE.serverCall("duihuan/duihuancommit", p, new ServerCallback() {

			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {

				// The exchange counts as successful only when the call succeeds and the server
				// also returns code 0. Otherwise desc becomes the error text.
				if (success &&  code==0) {
					mHandler.sendEmptyMessage(3);
				} else {
					error = desc;
					mHandler.sendEmptyMessage(4);
				}

				return false;
			}
		});
	}
}
