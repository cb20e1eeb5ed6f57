/*
 * Runs a full-screen lock screen that shows the time, date and city over a rotating background and
 * reports which way the user slid. Every view change goes through mHandler by message code: 0
 * rotates the background once a second, 1 takes an ad list and loads each ad's logoimg into the
 * rotation, 2 refreshes the clock, 3 shows the city and 5 acts on the slide result. Timers and
 * server callbacks hand their results to mHandler instead of touching views themselves. An ad list
 * is requested on each resume and every 15 minutes. A completed slide sends "suoping/slide"; its
 * callback finishes the activity and the handler then either opens ShopDetailActivity or shows the
 * callback text.
 */
package com.lanbetra.xikou.lockscreen;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.DataString;
import com.lanbetra.xikou.utils.LocationPonit;
import com.lanbetra.xikou.utils.LocationUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 锁屏
 */
@SuppressLint("SimpleDateFormat")
public class LockScreen extends Activity {
    // 锁屏广告返回参数
    private static ArrayList list = new ArrayList<>();
    /**
     * Static, so message 5 reads the direction from the latest onSucess (1 left, 2 right); it
     * stays 0 until a slide completes.
     */
    private static int isSuccess = 0;
    /**
     * Overwritten by every non-empty ad map in a message-1 list, so it holds the id of the last
     * one; it becomes null if that map has no "id".
     */
    public String ad_id = "";

    public static int MSG_LOCK_SUCESS = 0x0001;

    private LocationUtils locationUtils;
    private TextView currTimeTV;
    private TextView currDateTV;
    private TextView currCityTV;

    private SliderRelativeLayout sliderLayout = null;
    /**
     * Index of the next background to show; message 0 wraps it to 0 once it reaches the list size.
     */
    private int drawableCount = 0;
    /**
     * Background rotation list: starts with the four default images, which the first successfully
     * loaded ad image clears.
     */
    private ArrayList<Drawable> drawables = new ArrayList<Drawable>();
    /**
     * Maps image URI to its drawable so that reloading a URI replaces its old entry in drawables
     * instead of adding a duplicate.
     */
    private HashMap<String, Drawable> loadedDrawables = new HashMap<String, Drawable>();
    /**
     * True until the first ad image loads; while true, each tick shows a random default image.
     */
    private boolean firstLoad = true;
    private int adid = 0;
    private String companyid = "";
    protected ImageLoader imageLoader = ImageLoader.getInstance();
    private Timer bgTimer = new Timer();
    private Timer getADTimer = new Timer();
    /**
     * Ticks left before the next background change; once ad images exist, message 0 reloads it
     * with a value from 1 to 5 after each change.
     */
    private int bgCount = 1;
    /**
     * True right after a background was shown, which tells the next tick to draw a new bgCount.
     */
    private boolean bgIsGone = true;
    private View sliderView;
    private Random random = new Random();
    /**
     * Empty until the location callback supplies a city; getCurrentLocation skips a new lookup
     * when it is non-blank.
     */
    private String currentCity = "";
    int drawable_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_lockscreen);
        initViews();
        // initViews schedules the rotation tick for 100 ms later, but mHandler runs it on this
        // thread only after onCreate returns, so the four defaults are already in the list.
        drawables.add(getResources().getDrawable(R.drawable.lock_default01));
        drawables.add(getResources().getDrawable(R.drawable.lock_default02));
        drawables.add(getResources().getDrawable(R.drawable.lock_default03));
        drawables.add(getResources().getDrawable(R.drawable.lock_default04));
        // options must be set here, before onResume's getAd posts message 1, because that case
        // passes options to loadImage.
        options = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true).cacheOnDisc(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .bitmapConfig(Bitmap.Config.RGB_565).considerExifParams(true)
                .displayer(new FadeInBitmapDisplayer(300)).build();
        sliderLayout
                .setOnSucessClickLinstener(new SliderRelativeLayout.OnSucessClickLinstener() {
                    @Override
                    public void onSucess(final int isSucess) {
                        // Stored so message 5 can branch on it after the server callback returns.
                        isSuccess = isSucess;
                        Map<String, Object> params = new HashMap<String, Object>();
                        // A null ad_id is sent as "0", the same value message 5 treats as no ad.
                        params.put("adid",ad_id==null?"0":ad_id);
                        params.put("touch", isSucess);
                        Log.d("yangli_loc","isSucess:"+isSucess+"/adid:"+ad_id+"companyid:"+companyid);
                        DE.serverCall("suoping/slide",
                                params, new ServerCallback() {
                                    @Override
                                    public boolean serverCallback(
                                            String api_module_name,
                                            Object api_action_name,
                                            boolean ret, int code, String msg,
                                            Map<String, Object> params) {
                                       Log.d("yangli_loc","desc:"+msg+"-->data:"+api_action_name);
                                        Message message2 = Message.obtain();
                                        message2.obj = msg;
                                        Log.d("yangli_loc2","isSucess:"+isSucess+"/adid:"+ad_id+"companyid:"+companyid);
                                        // Message 5 carries msg as its text; finish() is called
                                        // right after posting, so the handler processes message 5
                                        // after the finish request.
                                        message2.what=5;
                                        mHandler.sendMessage(message2);
                                        finish();
                                        
                                        return false;
                                    }
                                });
                    }
                });

    }

    @Override
    protected void onResume() {
        super.onResume();
        // When a city is already known this only posts message 3; otherwise it starts a new
        // location lookup.
        getCurrentLocation();
        // Without LOCK_ONLY_WIFI, ads are fetched on any network; with it only when getAPNType
        // returns 2, which the comment below marks as WiFi.
        if (!SharedPreferencesConfig.getBoolConfig(this, "LOCK_ONLY_WIFI")) {
            getAd();
        } else {
            // 判断是否WIFI网络
            if (NetworkUtil.getAPNType(this) == 2) {
                getAd();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bgTimer holds both the clock task and the rotation task; cancelling both timers stops
        // them from posting to mHandler after the activity is gone.
        bgTimer.cancel();
        getADTimer.cancel();
        if (locationUtils != null) {
            locationUtils.remove();
        }
    }

    /**
     * 获取广告信息
     */
    private void getAd() {
        // Reposts the static list kept from the last reply straight away, so a new instance shows
        // previously fetched ads before the server answers; on the first run the list is empty and
        // case 1's loop does nothing.
        Message message = Message.obtain();
        message.obj = list;
        message.what = 1;
        mHandler.sendMessage(message);
        Map<String, Object> params = new HashMap<String, Object>();
        // The area comes from MainActivity.initCity, not from this screen's currentCity.
        params.put("area", MainActivity.initCity);
        DE.serverCall("suoping/getad",
                params, new ServerCallback() {

                    @Override
                    public boolean serverCallback(String api_module_name,
                            Object api_action_name, boolean ret, int code,
                            String msg, Map<String, Object> params) {
                        // Only a true ret posts message 1; api_action_name must be an ArrayList of
                        // maps, because case 1 casts it that way.
                        if (ret) {
                            Log.d("yangli_LockScreen","广告data:"+api_action_name.toString());
                            
                            Message message = Message.obtain();
                            message.obj = api_action_name;
                            message.what = 1;
                            Log.d("yangli",message.obj.toString());
                            mHandler.sendMessage(message);
                        }
                        return false;
                    }
                });

    }

    private void initViews() {
        currTimeTV = (TextView) findViewById(R.id.currTime);
        currDateTV = (TextView) findViewById(R.id.currDate);
        currCityTV = (TextView) findViewById(R.id.currentCity);
        sliderLayout = (SliderRelativeLayout) findViewById(R.id.slider_layout);
        sliderView = findViewById(R.id.back);
        // currentCity is still empty at this point; message 3 fills in the city later.
        currDateTV.setText(DataString.StringData());
        currTimeTV.setText(getCurrTime());
        currCityTV.setText(currentCity);
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(2);
            }
        };
        // Clock refresh: first after 30 s, then every 30 s, so the HH:mm set above stays on screen
        // until then.
        bgTimer.schedule(task, 30000, 30000);

        TimerTask bgTask = new TimerTask() {

            @Override
            public void run() {
                mHandler.sendEmptyMessage(0);
            }
        };

        // Rotation tick: first after 100 ms, then every second; message 0 decides which ticks
        // actually change the image.
        bgTimer.schedule(bgTask, 100, 1000);

        // 广告定时器(15分钟)
        TimerTask getADTask = new TimerTask() {
            @Override
            public void run() {
                // 判断是否WIFI网络
                if (NetworkUtil.getAPNType(LockScreen.this) == 2) {
                    getAd();
                }
            }
        };

        // Ad refresh: first after 10 minutes, then every 15 minutes; the task runs on the timer's
        // thread, and getAd only posts to mHandler from there.
        getADTimer.schedule(getADTask, 600000, 900000);
    }

    /**
     * Formats the current time as 24-hour HH:mm, e.g. 14:05.
     */
    private String getCurrTime() {
        @SuppressWarnings("deprecation")
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String str = sdf.format(new Date());
        return str;
    }

    private DisplayImageOptions options;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:// 更换显示图片任务
                    // Once ad images exist, the tick after a change draws bgCount from 1 to 5.
                    // With 3, an image shown at tick T leads to setting 3 at T+1, counting down at
                    // T+2 and T+3, and changing again at T+4, so each image stays 2 to 6 s.
                    if (bgIsGone && !firstLoad) {
                        bgCount = random.nextInt(5) + 1;
                        bgIsGone = false;
                        break;
                    }
                    if (bgCount == 1) {
                        if (firstLoad) {
                            // Before any ad image loads, bgCount stays 1, so every tick shows a
                            // random one of the four defaults.
                            drawableCount = random.nextInt(4);
                        }
                        // Wraps the index when the list has shrunk or been cleared, e.g. 4 with
                        // four drawables becomes 0.
                        drawableCount = drawableCount < drawables.size() ? drawableCount
                                : 0;
                        if (drawables.size() > 0) {
                            sliderView.setBackgroundDrawable(drawables
                                    .get(drawableCount++));
                        }
                        bgIsGone = true;
                    } else {
                        bgCount -= 1;
                    }
                    break;
                case 1:

                    // Replaces the static list, so the next getAd reposts this reply.
                    list = (ArrayList) msg.obj;
                    for (int i = 0; i < list.size(); i++) {
                        HashMap<String, String> mapdata = (HashMap) list.get(i);
                        if (!mapdata.isEmpty()) {
                            // Each non-empty map overwrites ad_id and companyid, so the slide
                            // request and message 5 use the last ad in the list.
                            ad_id = mapdata.get("id");
                            companyid = mapdata.get("companyid");
                            Log.i("", "-->logoimg:" + mapdata.get("logoimg"));
                            // Loading is asynchronous: an image joins the rotation only in
                            // onLoadingComplete, and a failed load leaves the rotation unchanged.
                            imageLoader.loadImage(mapdata.get("logoimg"),
                                    options, new ImageLoadingListener() {

                                        @Override
                                        public void onLoadingStarted(
                                                String imageUri, View view) {
                                        }

                                        @Override
                                        public void onLoadingFailed(
                                                String imageUri, View view,
                                                FailReason failReason) {
                                        }

                                        @Override
                                        public void onLoadingComplete(
                                                String imageUri, View view,
                                                Bitmap loadedImage) {
                                            // The first loaded ad image drops the four defaults,
                                            // so from then on only ad images rotate.
                                            if (firstLoad) {
                                                drawables.clear();
                                                firstLoad = false;
                                            }
                                            Drawable drawable = new BitmapDrawable(loadedImage);
                                            // When the same URI loads again on a later getAd, the
                                            // old drawable is swapped out, which keeps one entry
                                            // per URI.
                                            Drawable old = loadedDrawables.put(imageUri, drawable);
                                            if (old != null) {
                                                drawables.remove(old);
                                            }
                                            drawables.add(drawable);

                                        }

                                        @Override
                                        public void onLoadingCancelled(
                                                String imageUri, View view) {
                                        }
                                    });

                        }
                    }
                    break;
                case 2:
                    currTimeTV.setText(getCurrTime());
                    break;
                case 3:
                    currCityTV.setText(currentCity);
                    break;

                // Handled after the slide request's callback; a right slide (2) or an empty
                // companyid falls through to the toast branch.
                case 5:
                    // 1 表示向左滑动解锁
                    if (isSuccess == 1
                            && !"".equals(companyid)) {
                        // 判断是否有实际的店铺编号
                        Intent intent=new Intent(LockScreen.this,ShopDetailActivity.class);
                        Log.i("yangli","store_id:"+companyid);
                        intent.putExtra("company_id", String.valueOf(companyid));
                        startActivity(intent);
                    } else {
                        // An ad_id of null, "" or "0" means no ad was set, so no toast appears.
                        if (ad_id != null && !ad_id.equals("0") && !ad_id.equals("")) {
                            ToastManager.getInstance(LockScreen.this).showToast(
                                    StringUtil.Object2String(msg.obj));
                        }
                    }
                    break;
            }
        }
    };

    /**
     * 获取当前位置及城市
     */
    public void getCurrentLocation() {
        // A non-blank city skips the lookup; otherwise any previous LocationUtils is removed
        // before a new one is created, so only one listener reports.
        if (currentCity != null && !"".equals(currentCity.trim())) {
            mHandler.sendEmptyMessage(3);
        } else {
            if (locationUtils != null) {
                locationUtils.remove();
            }
            locationUtils = new LocationUtils(this,
                    new LocationUtils.Loclistener() {

                        @Override
                        public void onStatusUpdate(int status) {

                        }

                        @Override
                        public void onLocationPonitUpdate(LocationPonit mPonit) {
                            // 更新GPS 坐标
                            DE.setUserGpsX(mPonit.latitude);
                            // Latitude went to X above; longitude goes to Y.
                            DE.setUserGpsY(mPonit.longitude);
                        }

                        @Override
                        public void onLocationCityUpdate(String city, String name) {
                            // Posts message 3 so that the city text is set through mHandler.
                            currentCity = city;
                            mHandler.sendEmptyMessage(3);
                        }
                    });
        }
    }
}
