/*
 * Runs a shake-to-discover screen. A ShakeListener callback clears old results, animates the two
 * split panels, vibrates and pauses detection, and 2000 ms later plays a sound and sends message 0
 * to mHandler. Message 0 builds a request from the stored GPS position, MainActivity.initCity and
 * the category picked in the drop-down popup, and passes it to DE.serverCall as "index/yao"; the
 * callback appends rows to mList and answers with message 1 or 2. Message 1 shows the first row's
 * name, starts LoadPicsyc to download, size and round its logo, and makes linear1 open
 * ShopDetailActivity for that store; message 2 shows a toast.
 */
package com.lanbetra.xikou.shake;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.AndroidUtil;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class ShakeActivity extends BaseActivity {
	private static final String TAG = "ShakeActivity";

	/**
	 * Rows returned for one shake; onShake clears it and the server callback appends with addAll,
	 * so only the latest shake's rows remain.
	 */
	private List<Map<String, String>> mList = new ArrayList<Map<String, String>>();
	private Vibrator mVibrator;
	private ShakeListener mShakeListener = null;
	private RelativeLayout mImgUp;
	private RelativeLayout mImgDn;

	private SoundPool sndPool;
	/**
	 * Maps the fixed key 1 to the SoundPool id of the shake sound; loadSound fills it on a worker
	 * thread and the delayed runnable in onShake reads it.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Integer> soundPoolMap = new HashMap<Integer, Integer>();

	/* category menu popup */
	private PopupWindow pop_shake_class_mune;
	private TextView tv_hint_select_class_info;

	private ImageView ivView1;
	private TextView tvView1;

	private LocationUtils locationUtils;

	private LinearLayout linear1, linear2, linear3, linear4;
	private LinearLayout shake_again_layout;

	private LinearLayout linearShakeDetail;
	/**
	 * Shown while shaking or waiting, and swapped with linearShakeDetail once a result arrives in
	 * message 1.
	 */
	private RelativeLayout linearShakeLogo;
	/* category ids sent to the server as "sortclass" */
	private String yaoyiyao_class = "1";

	
	private void setupView() {
		ivView1 = (ImageView) this.findViewById(R.id.iv_shake_pic1);
		tvView1 = (TextView) this.findViewById(R.id.tv_shake_name1);
		
		linear1 = (LinearLayout) this.findViewById(R.id.linear1);
		linear2 = (LinearLayout) this.findViewById(R.id.linear2);
		linear3 = (LinearLayout) this.findViewById(R.id.linear3);
		linear4 = (LinearLayout) this.findViewById(R.id.linear4);
		shake_again_layout = (LinearLayout) this.findViewById(R.id.shake_again_layout);
		shake_again_layout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shake_again();
			}
		});
		
		linearShakeLogo = (RelativeLayout) this.findViewById(R.id.linear_shake_logo);
		linearShakeDetail = (LinearLayout) this.findViewById(R.id.linear_shake_detail);
	}
	
	/**
	 * Returns to the waiting state without touching mList or the network; the next shake sends the
	 * next request.
	 */
	private void shake_again() {
		linearShakeLogo.setVisibility(View.VISIBLE);
		linearShakeDetail.setVisibility(View.INVISIBLE);
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The window feature must be requested before setContentView, or Android throws when
		// content already exists.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.shake_activity);
	
		// Builds the popup and its item listeners before the user can open it through showMune.
		this.initMenuPop();
		
		TextView common_title_tx = (TextView) this
				.findViewById(R.id.common_title_tx);
		common_title_tx.setText("\u6447\u4e00\u6447");
		mVibrator = (Vibrator) getApplication().getSystemService(
				VIBRATOR_SERVICE);
		setupView();

		mImgUp = (RelativeLayout) findViewById(R.id.shakeImgUp);
		mImgDn = (RelativeLayout) findViewById(R.id.shakeImgDown);

		this.tv_hint_select_class_info = (TextView) this
				.findViewById(R.id.tv_hint_select_class_info);

		tv_hint_select_class_info.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
					}
				});

		mImageLoader = new ImageLoader(this);

		/* keeps the user's GPS position up to date */
		locationUtils = new LocationUtils(this, new LocationUtils.Loclistener() {
			@Override
			public void onStatusUpdate(int statusCode) {

			}

			@Override
			public void onLocationPonitUpdate(LocationPonit mCurrentPoint) {
				// Latitude goes in as X and longitude as Y; case 0 of mHandler reads them back
				// with getUserGpsX/Y as "lat" and "lng".
				DE.setUserGpsX(mCurrentPoint.latitude);
				DE.setUserGpsY(mCurrentPoint.longitude);
			}

			@Override
			public void onLocationCityUpdate(String city, String address) {

			}
		});
		loadSound();

		mShakeListener = new ShakeListener(this);
		mShakeListener.setOnShakeListener(new ShakeListener.OnShakeListener() {
			@Override
			public void onShake() {
				// Clearing here matters because the server callback appends rather than replaces;
				// without it, message 1 could show a row from an earlier shake.
				if (mList.size() > 0) {
					mList.clear();
				}
				linearShakeLogo.setVisibility(View.VISIBLE);
				linearShakeDetail.setVisibility(View.INVISIBLE);
				startAnim();
				startVibrato();
				// Detection stays off for the 2000 ms wait, so further shaking cannot queue
				// overlapping animations or requests; run() turns it back on.
				mShakeListener.stop();
				mHandler.postDelayed(new Runnable() {
					@Override
					public void run() {
						// Plays sound key 1 at full volume on both channels, priority 0, no loop,
						// normal rate, then sends message 0 to start the request.
						sndPool.play(soundPoolMap.get(Integer.valueOf(1)), 1, 1, 0,
								0, 1);
						mHandler.sendEmptyMessage(0);
						mVibrator.cancel();
						mShakeListener.start();
					}
				}, 2000);
			}
		});
	}

	/**
	 * Takes a View so it fits the click-handler signature; the argument is ignored, and the popup
	 * toggles open under view_linear or closed.
	 */
	public void showMune(View v) {
		View view_linear = ShakeActivity.this.findViewById(R.id.view_linear);
		if (pop_shake_class_mune.isShowing()) {
			pop_shake_class_mune.dismiss();
		} else {
			pop_shake_class_mune.showAsDropDown(view_linear);
		}
	}

	/**
	 * Each category item stores its category string for the next "sortclass" parameter, shows its
	 * label in the hint view and closes the popup; ids not listed change nothing.
	 */
	View.OnClickListener mune_onclicklistener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.linear_meishi :
					yaoyiyao_class = "1";
					ShakeActivity.this.tv_hint_select_class_info.setText("\u7f8e\u98df");
					ShakeActivity.this.pop_shake_class_mune.dismiss();
	
					break;
				case R.id.linear_xiuxian :
					yaoyiyao_class = "3,5";
					ShakeActivity.this.tv_hint_select_class_info.setText("\u4f11\u95f2");
					ShakeActivity.this.pop_shake_class_mune.dismiss();
	
					break;
				case R.id.linear_shenghuo :
					yaoyiyao_class = "4,92,8";
					ShakeActivity.this.tv_hint_select_class_info.setText("\u751f\u6d3b");
					ShakeActivity.this.pop_shake_class_mune.dismiss();
	
					break;
				case R.id.linear_gouwu :
					yaoyiyao_class = "9";
					ShakeActivity.this.tv_hint_select_class_info.setText("\u8d2d\u7269");
					ShakeActivity.this.pop_shake_class_mune.dismiss();
	
					break;
			}
	
		}
	};

	private void initMenuPop() {

		View viewMenu = getLayoutInflater().inflate(
				R.layout.item_main_menuclass, null);
		pop_shake_class_mune = new PopupWindow(viewMenu,
				ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		pop_shake_class_mune.setOutsideTouchable(true);
		pop_shake_class_mune.setTouchable(true);
		// A transparent background drawable is set along with outside-touch and focus so that
		// touches outside the popup dismiss it.
		ColorDrawable dw = new ColorDrawable(0x00000000);
		pop_shake_class_mune.setBackgroundDrawable(dw);
		pop_shake_class_mune.setFocusable(true);
		pop_shake_class_mune.getContentView().setOnTouchListener(
				new View.OnTouchListener() {

					@Override
					@SuppressLint("ClickableViewAccessibility")
					public boolean onTouch(View v, MotionEvent event) {
						// Any touch on the popup content dismisses it; returning false leaves the
						// event unconsumed.
						if (pop_shake_class_mune.isShowing()) {
							pop_shake_class_mune.dismiss();
						}
						return false;

					}
				});
		viewMenu.findViewById(R.id.linear_meishi).setOnClickListener(
				mune_onclicklistener);
		viewMenu.findViewById(R.id.linear_xiuxian).setOnClickListener(
				mune_onclicklistener);
		viewMenu.findViewById(R.id.linear_shenghuo).setOnClickListener(
				mune_onclicklistener);
		viewMenu.findViewById(R.id.linear_gouwu).setOnClickListener(
				mune_onclicklistener);
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case 0 : // fetch the shake result from the server
					showProgress();
					// Request fields: position, city and the selected category string; a new
					// category takes effect on the next shake.
					Map<String, Object> frsAreaData = new HashMap<String, Object>();
					frsAreaData.put("lat", DE.getUserGpsX());
					frsAreaData.put("lng", DE.getUserGpsY());
					frsAreaData.put("user_city", MainActivity.initCity);
					frsAreaData.put("sortclass",yaoyiyao_class);
					try {
						DE.serverCall("index/yao", frsAreaData,
								new ServerCallback() {
									@Override
									public boolean serverCallback(
											String command, Object data,
											boolean success, int code,
											String desc,
											Map<String, Object> params) {
										try {
											Log.i("index/yao", "data:" + data);
											if (success && code == 0
													&& data != null) {
												Log.i(TAG, "data:" + data);
												// A data value that is not a List throws here, and
												// the catch below turns that into message 2 just
												// like a failed call.
												mList.addAll((List<Map<String, String>>) data);
												mHandler.sendEmptyMessage(1);
											} else {
												mHandler.sendEmptyMessage(2);
											}
										} catch (Exception e) {
											mHandler.sendEmptyMessage(2);
										}
										// The callback always returns false, whatever the outcome.
										return false;
									}
								});
					} catch (Exception e) {
						e.printStackTrace();
						// If the call itself throws, message 2 still closes the progress indicator
						// opened above.
						mHandler.sendEmptyMessage(2);
					}
					break;
				case 1 :

					closeProgress();
					// GONE on the logo area, unlike the INVISIBLE used elsewhere, lets the detail
					// panel take its space.
					linearShakeLogo.setVisibility(View.GONE);
					linearShakeDetail.setVisibility(View.VISIBLE);

					Log.i("index/yao", "data size:" + mList.size());
					if (mList.size() != 0) {
						// Only the first row is shown; map1 is final so the click listener below
						// keeps that row's store_id after mList is cleared by a later shake.
						final Map<String, String> map1 = mList.get(0);
						new LoadPicsyc().execute(StringUtil.Object2String(map1.get("logo")));
						tvView1.setText(StringUtil.Object2String(map1.get("store_name")));

						// Replaces any listener set by an earlier result, so linear1 always opens
						// the most recently shown store.
						linear1.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Intent intent = new Intent(ShakeActivity.this, ShopDetailActivity.class);
								intent.putExtra("company_id", StringUtil.Object2String(map1.get("store_id")));
								startActivity(intent);
							}
						});
						
					} else {
						closeProgress();
						ToastManager.getInstance(ShakeActivity.this).showToast("\u62b1\u6b49\uff0c\u6ca1\u6709\u6447\u5230\u4ec0\u4e48\u4e1c\u897f!");
					}

					break;
				case 2 : {

					closeProgress();
					ToastManager.getInstance(ShakeActivity.this).showToast("\u62b1\u6b49\uff0c\u6ca1\u6709\u6447\u5230\u4ec0\u4e48\u4e1c\u897f!");
					break;
				}
			}
		}
	};

	/**
	 * Returns the numbers 0 to lengh - 1 in shuffled order.
	 */
	private int[] randomMath(int lengh) {
		int len = lengh;
		int[] temp = new int[len];
	
		for (int i = 0; i < len; i++) {
			temp[i] = i;
		}
	
		for (int i = 0; i < len; i++) {
			// A new Random is created on every pass of the loop.
			int index = new Random().nextInt(len);
			int t = temp[i];
			temp[i] = temp[index];
			temp[index] = t;
		}
		return temp;
	}

	/**
	 * Sends the store id under "index/deductkb"; only on success does it post message 5 with
	 * datadesc as its object, and a failure posts nothing.
	 */
	public void deductKB(String company_id) {
		
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("store_id", company_id);
		try {
			DE.serverCall("index/deductkb", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String command, Object data,
						boolean success, int statuscode, String datadesc,
						Map<String, Object> params) {
					if (success) {
						Log.i("", "--deductkb->data:" + datadesc);
						Message msg = Message.obtain(mHandler, 5, datadesc);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void loadSound() {
		// At most two streams play at once on the system audio stream.
		sndPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 5);
		new Thread() {
			@Override
			public void run() {
				try {
					// Loading runs off the calling thread because it opens an asset file; the
					// returned sound id is stored under key 1 when it completes.
					soundPoolMap.put(Integer.valueOf(1), sndPool.load(getAssets()
							.openFd("sound/shake_match.mp3"), 1));
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	/**
	 * Each panel gets two translations in one AnimationSet: one moves it half its own height over
	 * 1000 ms, and a second starting at 500 ms moves it back by the same half height. Their
	 * offsets add up, so after 1500 ms the net shift is -0.5 + 0.5 = 0 and the panel is where it
	 * began. The lower panel mirrors the upper one with the signs reversed.
	 */
	public void startAnim() { // start the split animation
		AnimationSet animup = new AnimationSet(true);
		TranslateAnimation mytranslateanimup0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimup0.setDuration(1000);
		TranslateAnimation mytranslateanimup1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimup1.setDuration(1000);
		mytranslateanimup1.setStartOffset(500);
		animup.addAnimation(mytranslateanimup0);
		animup.addAnimation(mytranslateanimup1);
		mImgUp.startAnimation(animup);

		AnimationSet animdn = new AnimationSet(true);
		TranslateAnimation mytranslateanimdn0 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		mytranslateanimdn0.setDuration(1000);
		TranslateAnimation mytranslateanimdn1 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF,
				0f, Animation.RELATIVE_TO_SELF, 0f,
				Animation.RELATIVE_TO_SELF, -0.5f);
		mytranslateanimdn1.setDuration(1000);
		mytranslateanimdn1.setStartOffset(500);
		animdn.addAnimation(mytranslateanimdn0);
		animdn.addAnimation(mytranslateanimdn1);
		mImgDn.startAnimation(animdn);
	}

	public void startVibrato() { // start vibrating
		// The pattern alternates off and on times: wait 500 ms, vibrate 200, wait 500, vibrate
		// 200, with -1 meaning no repeat, about 1400 ms in all; the delayed runnable cancels it at
		// 2000 ms in any case.
		mVibrator.vibrate(new long[]{500, 200, 500, 200}, -1);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Drops the pending 2000 ms runnable and any queued messages, so none of them reach the
		// released sound pool or the destroyed views.
		mHandler.removeCallbacksAndMessages(null);
		if (mShakeListener != null)
			mShakeListener.stop();
		if (sndPool != null) {
			sndPool.release();
		}
		if (locationUtils != null) {
			locationUtils.remove();
		}
	}

	private ImageLoader mImageLoader;

	/**
	 * Downloads the logo URL given as the first parameter in the background, then sizes ivView1
	 * and shows a rounded, square copy on the UI thread; failure shows a placeholder.
	 */
	class LoadPicsyc extends AsyncTask<String, Integer, Bitmap> {
		/**
		 * Written in doInBackground from the decode options and read in onPostExecute, which runs
		 * after it; they stay 0 when decoding fails.
		 */
		private int bitmap_width = 0;
		private int bitmap_height = 0;
		@Override
		protected Bitmap doInBackground(String... path) {
			Bitmap bitmap = null;
			HttpURLConnection conn = null;
			InputStream is = null;
			try {
				Log.i("bitmap_log",path[0]);
				URL imageUrl = new URL(path[0]);

				conn = (HttpURLConnection) imageUrl
						.openConnection();

				conn.setConnectTimeout(30 * 1000);
				conn.setReadTimeout(30 * 1000);
				conn.setInstanceFollowRedirects(true);
				is = conn.getInputStream();
				
				
				BitmapFactory.Options Options1=new  BitmapFactory.Options(); 
				// A sample size of 1 decodes at full resolution, so outWidth and outHeight match
				// the source image.
				Options1.inSampleSize=1;
				bitmap = BitmapFactory.decodeStream(is, null,  Options1);
				bitmap_width = Options1.outWidth;
				bitmap_height = Options1.outHeight;
			} catch (Exception e) {
				// Any failure (bad URL, timeout, I/O) yields null, which sends onPostExecute to
				// the placeholder branch.
				bitmap = null;
			} finally {
				if (is != null) {
					try {
						is.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			int display_width = AndroidUtil.getDisplayMetricsWith(ShakeActivity.this);
			int display_height = AndroidUtil.getDisplayMetricsHeight(ShakeActivity.this);
			if (result != null) {

				Log.i("bitmap_log", AndroidUtil.getDisplayMetricsWith(ShakeActivity.this) + "/" + bitmap_width + "/" + bitmap_height);
				

				int imageView_Width = 0;
				int imageView_height = 0;
				ViewGroup.LayoutParams params = ivView1.getLayoutParams();
				
				// For example, a 1080x1920 display and an 800x600 image give 800 > 720, so
				// 540x405. The height check uses the scaled height, not the original image height.
				if(bitmap_width > (display_width/1.5)){  //width too large: shrink to half the display width
					imageView_Width = display_width / 2;
					imageView_height = bitmap_height *imageView_Width / bitmap_width ;
					if(imageView_height > (display_height/1.5)){
						imageView_height = display_height / 2;
						imageView_Width = bitmap_width * imageView_height / bitmap_height;
					}
				}else {  //width fits
					// For example, a 400x1600 image on a 1080x1920 display fits the width (400 <=
					// 720), but 1600 > 1280, so the height becomes 960 and the width 400*960/1600
					// = 240.
					if(bitmap_height > (display_height/1.5)){  //height too large
						imageView_height = display_height / 2;
						imageView_Width = bitmap_width * imageView_height / bitmap_height;
					}else{ //both width and height fit
						imageView_Width = bitmap_width;
						imageView_height = bitmap_height;
					}
				}
				
				params.width = imageView_Width;
				params.height = imageView_height;
				ivView1.setImageBitmap(toRoundBitmap(result));
				ivView1.setLayoutParams(params);
				
			} else{
				ViewGroup.LayoutParams params = ivView1.getLayoutParams();
				// The fallback is a square a third of the display width on each side, e.g. 360x360
				// on a 1080-wide display.
				params.width = display_width / 3;
				params.height = display_width / 3;
				ivView1.setLayoutParams(params);
				ivView1.setImageResource(R.drawable.png_nodatato);
			}
			
		}
		/**
		 * Crops a square and draws it with rounded corners: wide images keep the centre square,
		 * and tall ones keep the top square. The source image is left unchanged; a new ARGB_8888
		 * bitmap is returned.
		 */
		public Bitmap toRoundBitmap(Bitmap bitmap) {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float roundPx;
			float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
			if (width <= height) {
				roundPx = width / 2;
				top = 0;
				bottom = width;
				left = 0;
				right = width;
				height = width;
				dst_left = 0;
				dst_top = 0;
				dst_right = width;
				dst_bottom = width;
			} else {
				roundPx = height / 2;
				// For example, 300x200 gives clip 50, a source rect of (50,0,250,200) and a
				// 200x200 output; 200x300 gives a source rect of (0,0,200,200), the top square.
				float clip = (width - height) / 2;
				left = clip;
				right = width - clip;
				top = 0;
				bottom = height;
				width = height;
				dst_left = 0;
				dst_top = 0;
				dst_right = height;
				dst_bottom = height;
			}
			
			Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			
			final Paint paint = new Paint();
			final Rect src = new Rect((int)left, (int)top, (int)right, (int)bottom);
			final Rect dst = new Rect((int)dst_left, (int)dst_top, (int)dst_right, (int)dst_bottom);
			final RectF rectF = new RectF(dst);
		
			paint.setAntiAlias(true);
			
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(0xff424242);
			// Paints the mask as a rounded rect with a fixed 20-pixel corner radius; only its
			// coverage matters, not its colour.
			canvas.drawRoundRect(rectF, 20, 20, paint);
			
			// SRC_IN keeps bitmap pixels only where the mask was drawn, so the corners outside the
			// rounded rect stay transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, src, dst, paint);
			
		
			return output;
		}
		
	}

}
