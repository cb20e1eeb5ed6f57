/*
 * Lists users tied to the current user by relation_type 1 or 2, under two tabs labelled with
 * counts read from SharedPreferences keys "keguan" and "xiaoer". Each type keeps its own list, so
 * switching tabs shows rows already loaded without a new request. getGoldDetailList calls
 * user/relation_user_list; the callback records the type that was current at request time, stores
 * rows in that type's list and posts to mHandler. mHandler's loadData then shows the list for the
 * type selected at that moment, or a hint. curPage tracks the last page loaded for the selected
 * type and is recomputed from the list size when tabs switch.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.annotation.SuppressLint;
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
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.MyRecommendListAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.annotation.ViewInject;
import com.lanbetra.xikou.utils.annotation.ViewInjectUtils;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 我的推荐界面
 */
public class PersonalMyRecommendActivity extends BaseActivity{



    @ViewInject(values = R.id.morecomment_listview)
    private ListView listview;

    private MyRecommendListAdapter adapter;

    private PullToRefreshView pullToRefreshView;

    /**
     * Rows for relation_type 1, whose count is keguannum; mFavoraableList2 holds relation_type 2,
     * counted by xiaoernum.
     */
    private ArrayList<Map<String, Object>> mFavoraableList1 = new ArrayList<Map<String, Object>>();
    private ArrayList<Map<String, Object>> mFavoraableList2 = new ArrayList<Map<String, Object>>();

    /**
     * Counts kept as strings; a value of "0" selects the "none yet" hint and blocks the reload
     * tap.
     */
    private String xiaoernum = "0";
    private String keguannum = "0";
    //客官关系1 小二关系2
    private int relation_type = 1;

    private int pagesize = 50; //一页50行

    /**
     * Last page loaded for the currently selected relation_type only.
     */
    private int curPage = 1;

    @ViewInject(values = R.id.tv_01)
    private TextView tv_01;

    @ViewInject(values = R.id.tv_02)
    private TextView tv_02;

    @ViewInject(values = R.id.tv_showhintinfo)
    private TextView tv_showhintinfo;

    @ViewInject(values = R.id.tv_xiaoer)
    private TextView tv_xiaoer;

    @ViewInject(values = R.id.tv_keguan)
    private TextView tv_keguan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.activity_personal_recommend);
        ViewInjectUtils.inject(this);

        Log.i("peoplenum", ":" + SharedPreferencesConfig.getStringConfig(PersonalMyRecommendActivity.this, "xiaoer") + ":");
        Log.i("peoplenum", ":" + SharedPreferencesConfig.getStringConfig(PersonalMyRecommendActivity.this, "keguan") + ":");

        // These stored counts are read once here, used for the tab labels and compared with "0" in
        // loadData and in the reload click handler.
        xiaoernum = SharedPreferencesConfig.getStringConfig(PersonalMyRecommendActivity.this, "xiaoer");
        keguannum = SharedPreferencesConfig.getStringConfig(PersonalMyRecommendActivity.this, "keguan");

        tv_xiaoer.setText("我的小二("+xiaoernum+")");

        tv_keguan.setText("我的客官("+keguannum+")");


        pullToRefreshView = (PullToRefreshView)findViewById(R.id.morecomment_refresh_layout);

        // relation_type already starts at 1, so this only shows tv_02 and sends no request; the
        // load is the call below.
        changeSelectBg(2);

        adapter = new MyRecommendListAdapter(this);
        adapter.setList(mFavoraableList1);
        listview.setAdapter(adapter);

        // Loads page 1 of relation_type 1, which the adapter is already bound to.
        getGoldDetailList(1, false);

        // Nothing is cleared before the request; the callback replaces the current type's list
        // only on success.
        pullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                getGoldDetailList(1, false);
            }
        });

        pullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                Log.d("", "FLAG---more--=setOnFooterRefreshListener");
                getGoldDetailList(curPage + 1, true);
            }
        });

        ((ImageView)findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Retries only when the stored count for the selected type is not "0"; with a
                // count of "0", tapping the image does nothing.
                if(relation_type == 1)
                {
                    if(!keguannum.equals("0")) {
                        getGoldDetailList(1, false);
                    }
                }else {
                    if(!xiaoernum.equals("0")) {
                        getGoldDetailList(1, false);
                    }
                }
            }
        });
    }

    /**
     * Bound to the main looper, so loadData and all view changes run on the UI thread even when
     * the callback does not.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0 :
                    showProgress();
                    break;
                case 1 : //查询完成
                    // loadData rebinds the adapter to the selected type's list before notifying,
                    // since the response may have filled the other list.
                    pullToRefreshView.onRefreshComplete();
                    loadData();
                    adapter.notifyDataSetChanged();
                    closeProgress();
                    break;
                case 1002:// 请求失败
                    // On failure the cached rows of the selected type are still shown if any
                    // exist; otherwise the hint is shown.
                    closeProgress();
                    loadData();
                    pullToRefreshView.onRefreshComplete();
                    break;
            }
        };

        // Picks the list for relation_type and shows either its rows or a hint. The hint text is
        // set after cotrolFailWidgetMiss, which writes "没有相关记录！" into the same view, so the order
        // matters.
        public void loadData()
        {
            if(relation_type == 1)
            {
                adapter.setList(mFavoraableList1);
                if(mFavoraableList1.size() == 0) {
                    cotrolFailWidgetMiss(true, false);
                    // A count of "0" means there is nothing to fetch; any other count means the
                    // list came back empty or failed, so the user is invited to tap and retry.
                    if(keguannum.equals("0")) {
                        tv_showhintinfo.setText("您还没有客官！");
                    }else{
                        tv_showhintinfo.setText("点击重试获取！");
                    }
                }else{
                    cotrolFailWidgetMiss(true, true);
                }
            }else
            {
                adapter.setList(mFavoraableList2);
                if(mFavoraableList2.size() == 0) {
                    cotrolFailWidgetMiss(true, false);
                    if(xiaoernum.equals("0")) {
                        tv_showhintinfo.setText("您还没有小二！");
                    }else{
                        tv_showhintinfo.setText("点击重试获取！");
                    }
                }else{
                    cotrolFailWidgetMiss(true, true);
                }
            }
        }
    };

    /**
     * 获取推荐关系用户列表
     * @param p 页码
     * @param loadmore 是否loadmore
     */
    public  void getGoldDetailList(int p, final boolean loadmore){
        // Offline, no message is posted, so neither the progress dialog nor loadData runs; only
        // the network failure panel appears.
        if(!NetworkUtil.isOnline(this)) {         //没有网络
            cotrolFailWidgetMiss(false, false);
        }else {
            mHandler.sendEmptyMessage(0);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("uid", DE.getUserId());
            params.put("relation_type", relation_type);
            params.put("page", p);
            params.put("pagesize", pagesize);
            Log.i("user/relation_user_list", new StringBuilder(String.valueOf(DE.getUserId())).append("/").append(relation_type).append("/").append(p).toString());
            // Captures the type and page at request time, because the user may switch tabs before
            // the response arrives.
            final int type = relation_type;
            final int page = p;
            try {
                DE.serverCall("user/relation_user_list", params, new ServerCallback() {
                    @Override
                    public boolean serverCallback(String name, Object data, boolean success, int code,
                                                  String desc, Map<String, Object> request_params) {
                        Log.i("user/relation_user_list", new StringBuilder(String.valueOf(relation_type)).append("/").append(code).append("/").append(data).toString());
                        if (code == 0) {
                            // curPage moves only if the answered type is still selected. Example:
                            // a page-2 request for type 1 answered after switching to type 2 fills
                            // mFavoraableList1, but leaves curPage to the type-2 value.
                            if (type == relation_type) {
                                curPage = page;
                            }
                            // Rows go to the list of the requested type, not the selected one;
                            // page 1 replaces that list and later pages append to it.
                            if (type == 1) {
                                if (!loadmore) {
                                    mFavoraableList1.clear();
                                }

                                mFavoraableList1.addAll((ArrayList<Map<String, Object>>) data);
                            } else {
                                if (!loadmore) {
                                    mFavoraableList2.clear();
                                }

                                mFavoraableList2.addAll((ArrayList<Map<String, Object>>) data);
                            }
                            mHandler.sendEmptyMessage(1);
                        } else {
                            mHandler.sendEmptyMessage(1002);
                        }
                        return false;
                    }
                });
            }catch (Exception e){
                // An exception from serverCall is reported as a failure, so the progress dialog
                // closes and loadData shows the cached rows or the hint.
                mHandler.sendEmptyMessage(1002);
            }
        }
    }
    /**
     * 事件(客官、小二)
     */
    public void OnclickchangeSelectBg(View view ){
        // linear_all selects position 2 (relation_type 1) and linear_expend selects position 1
        // (relation_type 2); other ids are ignored.
        switch (view.getId()) {
            case R.id.linear_all:
                changeSelectBg(2);
                break;
            case R.id.linear_expend:
                changeSelectBg(1);
                break;
        }
    }
    /**
     * 切换选择背景
     */
    private void changeSelectBg(int postion){
        // Position 1 shows tv_01 and selects relation_type 2; position 2 shows tv_02 and selects
        // relation_type 1. Re-selecting the current type changes only the indicator.
        tv_01.setVisibility(View.INVISIBLE);
        tv_02.setVisibility(View.INVISIBLE);
        if(postion == 1){
            tv_01.setVisibility(View.VISIBLE);
            if(relation_type != 2)
            {
                relation_type=2;
                if(mFavoraableList2.size() != 0){
                    // Restores curPage as the number of pages already held, rounded up. Example:
                    // 120 rows gives (120+49)/50 = 3, and 50 rows gives 99/50 = 1, so the next
                    // footer pull asks for the following page.
                    curPage = (mFavoraableList2.size() + pagesize - 1) / pagesize;
                    cotrolFailWidgetMiss(true, true);
                    adapter.setList(mFavoraableList2);
                    adapter.notifyDataSetChanged();
                }else{
                    // An empty list for the newly selected type is loaded from page 1.
                    getGoldDetailList(1, false);
                }
            }
        }else if(postion == 2){
            tv_02.setVisibility(View.VISIBLE);
            if(relation_type != 1)
            {
                relation_type=1;
                if(mFavoraableList1.size() != 0){
                    curPage = (mFavoraableList1.size() + pagesize - 1) / pagesize;
                    cotrolFailWidgetMiss(true, true);
                    adapter.setList(mFavoraableList1);
                    adapter.notifyDataSetChanged();
                }else{
                    getGoldDetailList(1, false);
                }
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
}
