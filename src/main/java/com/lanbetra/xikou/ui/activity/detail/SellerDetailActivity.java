/*
 * Shows a store's description and pictures. onCreate reads store_id from the launching intent and,
 * if NetworkUtil reports the device online, calls getSellerList. getSellerList sends
 * "index/shopdesc" and never touches views itself: its callback only stores data in mSellerList
 * and posts a message code to mHandler. handleMessage then closes the progress indicator and
 * either fills the description and picture list or shows a toast. A server code of 1001 sends the
 * user to LoginActivity and finishes this screen.
 */
package com.lanbetra.xikou.ui.activity.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader.onImageLoaderListener;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 商家详情
 */
public class SellerDetailActivity extends BaseActivity {
	private TextView tvSellerDiscri;
	/**
	 * Replaced by the intent's "store_id" extra, which is null when the extra is absent.
	 */
	private String store_id = "";
	/**
	 * Replaced wholesale by the callback before message 0x01 is posted, and read only while
	 * handling 0x01.
	 */
	private Map<String, Object> mSellerList = new HashMap(); // 商家详情数据
	private LinearLayout linear_seller_pic;

	private ImageDownLoader imageDownLoader;
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0x00:
				showProgress();
				break;
			case 0x01:// 获取商家详情成功
				closeProgress();
				tvSellerDiscri
						.setText(StringUtil.Object2String(mSellerList.get("description")).trim());
				   String imageUrl = StringUtil.Object2String(mSellerList.get("pic"));
				   setCompanyPictrue(imageUrl);
				break;
			// 1001 comes from a failed cast of the response; 1002 comes from any server failure
			// whose code is not 1001.
			case 1001:// 操作失败，
			case 1002:// 操作失败，
				closeProgress();
				if (msg.obj != null)
					ToastManager.getInstance(SellerDetailActivity.this)
							.showToast(msg.obj.toString().toString());
				break;
			// Posted when the server answers with code 1001; the screen finishes so the user
			// returns through LoginActivity.
			case 1003:// 需要重新登录
				closeProgress();
				if (msg.obj != null)
					ToastManager.getInstance(SellerDetailActivity.this)
							.showToast(msg.obj.toString().toString());
				Intent intent = new Intent(SellerDetailActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			// Posted only when DE.serverCall itself throws, so there is no server text to show.
			case 1004:// 操作失败，
				closeProgress();
				ToastManager.getInstance(SellerDetailActivity.this).showToast(
						"获取数据失败,请稍候再试");
				break;
			}
		}

	};

	/**
	 * Must run after setContentView, or findViewById finds nothing.
	 */
	private void setupView() {
		tvSellerDiscri = (TextView) findViewById(R.id.tv_seller_detail);
		linear_seller_pic = (LinearLayout) findViewById(R.id.linear_show_seller_detail);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sellerdetail);
		TextView title = (TextView) findViewById(R.id.common_title_tx);
		title.setText("商家详情");
		imageDownLoader = new ImageDownLoader(this);
		setupView();
		// 查看商家详情
		Intent intent = getIntent();
		if (intent != null) {
			store_id = intent.getStringExtra("store_id");
		}
		// When offline no request is made, so the progress indicator never appears and the view
		// stays empty.
		if (NetworkUtil.isOnline(this)) {
			getSellerList(store_id);
		} else {
			ToastManager.getInstance(this).showToast("获取数据失败,请检查你的网络",
					Toast.LENGTH_LONG);
		}
	}

	/**
	 *  获取商家详情
	 * 
	 * @param store_id
	 */
	public synchronized void getSellerList(String store_id) {
		mHandler.sendEmptyMessage(0x00);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("store_id", store_id);
		try {
			DE.serverCall("index/shopdesc", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("index/shopdesc", "" + data);
					if (success) {
						try {
							// If data is not a HashMap, the cast throws ClassCastException and the
							// catch reports 1001 instead.
							mSellerList = (HashMap<String, Object>) data;
							mHandler.sendEmptyMessage(0x01);
						} catch (Exception e) {
							Message msg = Message.obtain(mHandler, 1001,
									"数据获取/解析失败...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
						
					} else {
						// Server code 1001 is treated as an expired login and mapped to handler
						// code 1003.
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
		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(1004);
		}
	}

	
	// 设置图片列表
		private void setCompanyPictrue(String pictureStr) {
			// An empty picture string adds no image views.
			if(pictureStr.equals("")){
				return ;
			}
			try {
				String[] pictrueList = pictureStr.split(",");
				for (int i = 0; i < pictrueList.length; i++) {
					final ImageView img = createImageView();
					// The cache key is the text after the last '/', so "a/b/c.jpg" is looked up as
					// "c.jpg".
					Bitmap bitmap = imageDownLoader.showCacheBitmap(pictrueList[i]
							.substring(pictrueList[i].lastIndexOf("/") + 1));
					if (bitmap != null) {
						img.setImageBitmap(bitmap);
					} else {
						// The listener sets the bitmap on the view that is already in the layout,
						// so the picture replaces the placeholder whenever it arrives.
						imageDownLoader.downloadImage(pictrueList[i],
								new onImageLoaderListener() {

									@Override
									public void onImageLoader(Bitmap bitmap, String url) {
										if (img != null && bitmap != null) {
											img.setImageBitmap(bitmap);
										}
									}

								});
					}
					// The view is added before its bitmap loads, which keeps the pictures in the
					// same order as the URL list.
					linear_seller_pic.addView(img);
				}
			} catch (Exception e) {
				// An exception stops the loop; images added before it stay visible.
				e.printStackTrace();
			}
		}
		
		// 创建宽度铺满、高度固定的图片控件
		@SuppressLint("NewApi")
		private ImageView createImageView() {
			ImageView image = new ImageView(this);
			try {
				// Full parent width, fixed 600 px height and 10 px top margin; FIT_XY stretches
				// every picture to that box.
				LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT,
						600);
				params.topMargin = 10;
				image.setLayoutParams(params);
				
				image.setScaleType(ScaleType.FIT_XY);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Placeholder background shown until a bitmap is set.
			image.setBackgroundResource(R.drawable.img_default_nodata_net1);
			return image;
		}

	
}
