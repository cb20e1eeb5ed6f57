/*
 * Shows the user's gold-coin transaction list, filtered as all, expense or income, with
 * pull-to-refresh and paged load-more, above a header with the name, balance and round-cropped
 * avatar taken from the launching Intent. onCreate binds the views, starts DownLoadAsyncTask for
 * the avatar and requests page 1. getGoldDetailList calls the server through DE.serverCall, and
 * its callback fills mFavoraableList and posts message 1 or 1002 to mHandler, which updates the
 * progress dialog, the empty/failure panel and the adapter. cost_class and curPage are shared by
 * the tab switcher, the request parameters and the callback.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordDiscActivity;
import com.lanbetra.xikou.ui.adapter.MyGoldDetailListAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.annotation.ViewInject;
import com.lanbetra.xikou.utils.annotation.ViewInjectUtils;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的金币界面
 */
public class PersonalBillActivity extends BaseActivity{



    @ViewInject(values = R.id.morecomment_listview)
    private ListView listview;
    private MyGoldDetailListAdapter adapter;

    private PullToRefreshView pullToRefreshView;

    /**
     * Backing list shared by the adapter and the server callback; page 1 replaces its contents and
     * later pages append to it.
     */
    private ArrayList<Map<String, Object>> mFavoraableList = new ArrayList<Map<String, Object>>();

    //0 全部, 1 支出, 2 收入
    private int cost_class = 0;

    /**
     * Sent as the page size; with 50 rows per page, page 3 covers rows 101 to 150.
     */
    private int pagesize = 50; //一页50行

    /**
     * Last page number successfully loaded for the current filter, so the footer pull can ask for
     * curPage + 1.
     */
    private int curPage = 1;

    @ViewInject(values = R.id.tv_01)
    private TextView tv_01;

    @ViewInject(values = R.id.tv_02)
    private TextView tv_02;

    @ViewInject(values = R.id.tv_03)
    private TextView tv_03;

    @ViewInject(values = R.id.personal_head_img)
    private ImageView personal_head_img;

    @ViewInject(values = R.id.personal_name_tx)
    private TextView personal_name_tx;

    @ViewInject(values = R.id.tv_gold)
    private TextView tv_gold;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_personal_gold);
        ViewInjectUtils.inject(this);

        // Any exception while filling the header is ignored so that the list setup below still
        // runs.
        try {
            Intent intent = this.getIntent();
            personal_name_tx.setText(intent.getStringExtra("user_name"));
            // If the extra is missing, String.valueOf(null) gives "null", so the text reads
            // "null金币".
            tv_gold.setText(new StringBuilder(String.valueOf(intent.getStringExtra("user_gold"))).append("金币").toString());
            DownLoadAsyncTask DownLoadAsyncTask = new DownLoadAsyncTask();
            DownLoadAsyncTask.execute(intent.getStringExtra("user_avatar"));
        }catch (Exception e){

        }

        // Must be assigned before the first getGoldDetailList call, because the offline branch and
        // the handler both touch this view.
        pullToRefreshView = (PullToRefreshView)findViewById(R.id.morecomment_refresh_layout);

        // cost_class already starts at 0, so this only shows the first indicator and sends no
        // request; the initial load is the call below.
        changeSelectBg(1);
        TextView title = (TextView)findViewById(R.id.common_title_tx);
        title.setText("我的金币");
        // The adapter gets the same list instance that the callback mutates, so
        // notifyDataSetChanged in the handler is enough to show new rows.
        adapter = new MyGoldDetailListAdapter(this);
        adapter.setList(mFavoraableList);
        listview.setAdapter(adapter);

        getGoldDetailList(1, false);

        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Empties the list at once; the callback clears it again when page 1 succeeds,
                // because loadmore is false.
                mFavoraableList.clear();
                getGoldDetailList(1, false);
            }
        });

        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                Log.d("", "FLAG---more--=setOnFooterRefreshListener");
                // Asks for the page after the last one loaded; curPage advances only when that page arrives.
                getGoldDetailList(curPage + 1, true);
            }
        });
        // Opens the description screen with type "gb".
        findViewById(R.id.tv_showDisc).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(PersonalBillActivity.this, SpentRecordDiscActivity.class);
                intent.putExtra("type","gb");
                startActivity(intent);
            }
        });

    }

    /**
     * 异步加载图片
     */
    public class DownLoadAsyncTask extends AsyncTask<Object, Object, Object> {
        /**
         *
         * @param params 0 图片地址
         * @return 下载的图片, 失败时为null
         */
        @Override
        protected Object doInBackground(Object... params) {
            // Stays null on any failure (bad or null URL, network error, undecodable data), and
            // that null becomes the task result.
            Bitmap bitmap = null;
            HttpURLConnection conn = null;
            InputStream inputStream = null;
            try {
                // A missing user_avatar extra makes params[0] null, so toString throws here and is
                // caught below.
                URL url = new URL(params[0].toString());
                Log.i("personalcenter",params[0].toString());
                conn = (HttpURLConnection) url.openConnection();//根据URL发出链接
                conn.setDoInput(true);
                conn.connect();//接收服务器响应，打开输入流。

                inputStream = conn.getInputStream();//得到网络返回的输入流
                // BitmapFactory returns null when the stream cannot be decoded as an image.
                bitmap = BitmapFactory.decodeStream(inputStream);//使用输入流，生成Bitmap
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // Runs on success and on failure, so the stream is closed and the connection
                // released either way.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
            }
            return bitmap;
        }

        /**
         * 显示圆形头像
         *
         * @param result
         */
        @Override
        protected void onPostExecute(Object result) {
            try {
                // Runs on the UI thread; a null result makes toRoundBitmap throw on getWidth, and
                // the catch leaves the current avatar unchanged.
                Bitmap bmp = toRoundBitmap((Bitmap)result);

                personal_head_img.setImageBitmap(bmp);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

    }

    /**
     * Created during activity construction, so it is bound to the main looper, and all view
     * updates from the server callback pass through it.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 0 is sent before each request, 1 after a successful response, 1002 after a failed
            // one.
            switch (msg.what) {
                case 0 :
                    showProgress();
                    break;
                case 1 : //查询完成
                    closeProgress();
                    // An empty list after success shows the "no records" panel; otherwise the list
                    // is shown and the panel hidden.
                    if(mFavoraableList.size() == 0) {
                        cotrolFailWidgetMiss(true, false);
                    }else{
                        cotrolFailWidgetMiss(true, true);
                    }
                    // Ends the header or footer pull animation in both outcomes.
                    pullToRefreshView.onRefreshComplete();
                    adapter.setList(mFavoraableList);
                    adapter.notifyDataSetChanged();
                    break;
                case 1002:// 请求失败
                    closeProgress();
                    cotrolFailWidgetMiss(true, false);
                    pullToRefreshView.onRefreshComplete();
                    break;
            }
        };
    };

    /**
     * 获取我的金币详情列表
     * @param p 页码
     * @param loadmore 是否loadmore
     */
    public  void getGoldDetailList(final int p, final boolean loadmore){
        // When offline, no request is sent and message 0 is never posted, so no progress dialog
        // appears; only the network failure panel is shown.
        if(!NetworkUtil.isOnline(this)) {         //没有网络
            cotrolFailWidgetMiss(false, false);
        }else {
            mHandler.sendEmptyMessage(0);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("user_id", DE.getUserId());
            params.put("cost_class", cost_class);
            params.put("page", p);
            params.put("pagesize", pagesize);
            Log.i("user/user_gold_cost_detail", new StringBuilder(String.valueOf(DE.getUserId())).append("/").append(cost_class).append("/").append(p).toString());
            try {
                DE.serverCall("user/gold_cost_detail", params, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String name, Object data, boolean success, int code,
                                                  String desc, Map<String, Object> request_params) {
                        Log.i("user/user_gold_cost_detail", "" + data);
                        // Code 0 is treated as success; any other code goes to the failure message
                        // and leaves the list and curPage as they were.
                        if (code == 0) {
                            // A page-1 load replaces the rows and resets curPage; a load-more
                            // keeps the rows and records p. Example: curPage 1, the footer asks
                            // for page 2, success sets curPage to 2 and appends up to 50 rows; on
                            // failure curPage stays 1 and the next pull asks for page 2 again.
                            if (!loadmore) {
                                mFavoraableList.clear();
                                curPage = 1;
                            } else {
                                curPage = p;
                            }

                            // The response data is cast to a list of row maps; rows are appended
                            // in server order.
                            mFavoraableList.addAll((ArrayList<Map<String, Object>>) data);
                            mHandler.sendEmptyMessage(1);
                        } else {
                            mHandler.sendEmptyMessage(1002);
                        }
                        return false;
                    }
                });
            }catch (Exception e){

            }
        }
    }
    /**
     * 事件(全部、支出、收入)
     */
    public void OnclickchangeSelectBg(View view ){
        // Maps the three tab containers to positions 1 to 3; any other view id is ignored.
        switch (view.getId()) {
            case R.id.linear_all:
                changeSelectBg(1);
                break;
            case R.id.linear_expend:
                changeSelectBg(2);
                break;
            case R.id.linear_income:
                changeSelectBg(3);
                break;
        }
    }
    /**
     * 切换选择背景
     */
    private void changeSelectBg(int postion){
        // Hides all three indicators first so that exactly one is visible for positions 1 to 3,
        // and none for any other value.
        tv_01.setVisibility(View.INVISIBLE);
        tv_02.setVisibility(View.INVISIBLE);
        tv_03.setVisibility(View.INVISIBLE);
        // Positions 1, 2 and 3 map to cost_class 0, 1 and 2. A new page-1 request is sent only
        // when the filter actually changes, so tapping the current tab does nothing more.
        if(postion == 1){
            tv_01.setVisibility(View.VISIBLE);
            if(cost_class != 0)
            {
                cost_class=0;
                // The old filter's rows stay on screen until this response arrives, because only
                // the success callback clears the list.
                getGoldDetailList(1, false);
            }
        }else if(postion == 2){
            tv_02.setVisibility(View.VISIBLE);
            if(cost_class != 1)
            {
                cost_class=1;
                getGoldDetailList(1, false);
            }
        }else if(postion == 3){
            tv_03.setVisibility(View.VISIBLE);
            if(cost_class != 2)
            {
                cost_class=2;
                getGoldDetailList(1, false);
            }
        }
    }
    /**
     * 改变列表显示的可见性
     */
    public  void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){
        // Three states: online with rows shows the list; online without rows shows the no-data
        // image and text; offline shows the no-connection image and text.
        if(ifConnetNet) //有网络情况
        {
            if(ifpostData){//有数据
                pullToRefreshView.setVisibility(View.VISIBLE);
                ((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
            }else{ //无数据(服务器无数据)
                pullToRefreshView.setVisibility(View.GONE);
                ((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodatato);
                ((TextView)findViewById(R.id.tv_showhintinfo)).setText("没有相关记录！");
                ((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
            }
        }else{
            pullToRefreshView.setVisibility(View.GONE);
            ((TextView)findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
            ((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
            ((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
        }
    }


    //////////////////////////圆角////////////////////////////////////////////////////////////////////

    /**
     * 转化为圆形图片
     * @param bitmap
     * @return
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        // Crops the image to a centered square and masks it with a circle. Example: 300x200 gives
        // roundPx 100, clip 50, src (50,0,250,200), dst (0,0,200,200) and a 200x200 output.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left,top,right,bottom,dst_left,dst_top,dst_right,dst_bottom;
        // For tall or square images the top square is kept. Example: 200x300 keeps src
        // (0,0,200,200), and height is reduced to 200 for the output size.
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
            // width / 2 and height / 2 are integer divisions done before widening to float, so a
            // 201-pixel side gives a radius of 100.
            roundPx = height / 2;

            // Also integer division: for 301x200, clip is 50 and src spans 201 pixels, scaled into
            // a 200-pixel square.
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

        // Output size is the square side, because the branch above set width and height to the
        // same value.
        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Only the alpha of this color matters; SRC_IN below replaces its RGB with the avatar's
        // pixels.
        final int color = 0xff424242;
        final Paint paint = new Paint();
        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        // Fills the canvas with transparent pixels so the area outside the circle stays
        // transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);


        canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

        // With SRC_IN, the bitmap drawn next keeps pixels only where the opaque circle was
        // painted, which produces the round crop.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        // Draws the cropped src region, scaled into dst, through the circular mask.
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

}
