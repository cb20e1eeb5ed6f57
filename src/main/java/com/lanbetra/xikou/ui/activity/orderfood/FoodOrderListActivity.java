/*
 * Shows the signed-in user's food orders from orderlist/menuorder_new, thirty per page; pulling
 * down reloads page 1 and pulling up appends the next page. Each request carries a loadMore flag,
 * which the callback reads back from request_params to choose between replacing and appending
 * mFoodLists. The callback then posts a code to mHandler. The handler closes the progress, ends
 * the refresh, refreshes the adapter and shows the empty layout whenever the list has no rows;
 * tapping that layout reloads page 1.
 */
package com.lanbetra.xikou.ui.activity.orderfood;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.FoodOrderListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.ExceptionUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FoodOrderListActivity extends BaseActivity {

    private FoodOrderListAdapter adapter;
    private ListView listView;
    private PullToRefreshView mPullToRefreshView;
    private List<Map<String, Object>> mFoodLists = new ArrayList<Map<String, Object>>();
    private LinearLayout emptyLayout;
    private int curPage = 1; // 默认开始页面
    private int pageSize = 30;// 默认页面大小
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_food_order_list);
        emptyLayout = (LinearLayout) findViewById(R.id.layout_foodorder_no_data_page);
        emptyLayout.setOnClickListener(listener);
        mPullToRefreshView = (PullToRefreshView)findViewById(R.id.food_order_pulltorefreshview);
        findViewById(R.id.common_back_btn).setOnClickListener(listener);
        listView = (ListView)findViewById(R.id.lv_food_order_list);
        adapter = new FoodOrderListAdapter(this);
        // The adapter is set on the list view at once, before any data, and is given mFoodLists
        // again on every message 1.
        adapter.setList(mFoodLists);
        listView.setAdapter(adapter);
        mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Clearing first empties the screen at once; the page-1 reply then refills the
                // list.
                mFoodLists.clear();
                adapter.notifyDataSetChanged();
                getFoodOrderList(1, false);
            }
        });
        mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                // curPage moves forward when a load-more succeeds. Only a response that is not a
                // load-more resets it to 1.
                getFoodOrderList( curPage + 1, true);
            }
        });
        if ( NetworkUtil.isOnline(this) ) {
            // Without a login, only LoginActivity is opened and no request is made.
            if ( DE.isLogin() ) {
                getFoodOrderList(curPage, false);
            } else {
                startActivity(new Intent(this, LoginActivity.class));
            }
        } else {
            // Offline, the pull view is hidden and the empty layout is shown; tapping it calls
            // getFoodOrderList(1, false).
            mPullToRefreshView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
        }
    }
    /**
     * 异步UI处理控件
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    // 数据加载图片
                    showProgress();
                    break;
                case 1:
                    closeProgress();
                    mPullToRefreshView.onRefreshComplete();                  // 刷新控件
                    adapter.setList(mFoodLists);
                    adapter.notifyDataSetChanged();
                    break;
                case 1001:
                case 1002:
                    closeProgress();
                    mPullToRefreshView.onRefreshComplete();                  // 刷新控件
                    // Shows msg.obj as text, or a fixed failure text when it is null, as with a
                    // failed reply that has a null desc.
                    ToastManager.getInstance(FoodOrderListActivity.this).showToast(msg.obj == null ? "获取数据失败！" : msg.obj.toString(), 0);
                    break;
            }
            /************************ 刷新空数据提示处理START ************************/
            if (msg.what == 1
                    || msg.what == 1001
                    || msg.what == 1002) {
                if (mFoodLists.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
            /************************ 刷新空数据提示处理END ************************/
        }

    };
    /**
     * Back finishes the screen; a tap on the empty layout reloads page 1, replacing the list.
     */
    private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.common_back_btn:
                    FoodOrderListActivity.this.finish();
                    break;
                case R.id.layout_foodorder_no_data_page:
                    getFoodOrderList(1, false);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * 获取商品订单
     */
    private synchronized void getFoodOrderList(final int page, final boolean loadMore) {
        // Message 0 shows progress and hides the empty layout until a result arrives.
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        // 填充操作参数
        params.put("page", page);
        params.put("pageSize", pageSize);
        params.put("loadMore", loadMore);
        // 请求服务器
        DE.serverCall("orderlist/menuorder_new", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
                // 解析返回码
                Message msg;
                if (success) {
                    Log.i("", "--->request_params:" + request_params);
                    Log.i("orderlist/menuorder_new", "--->data:" + data);
                    try {
                        // The flag is read from request_params, not from the captured loadMore
                        // argument; a missing value counts as false, so the reply replaces the
                        // list.
                        boolean loadm = request_params.get("loadMore") == null ? false :(Boolean) request_params.get("loadMore");
                        if( loadm ){
                            mFoodLists.addAll((List<Map<String, Object>>) data);
                            // curPage takes the requested page even when that page returns no
                            // rows. Example: with curPage 2, a pull-up loads page 3; an empty
                            // reply still sets curPage to 3, so the next pull-up asks for page 4.
                            curPage = page;
                        } else {
                            // A reload clears the list before adding, so rows are not duplicated.
                            mFoodLists.clear();
                            curPage=1;
                            mFoodLists.addAll((List<Map<String, Object>>) data);
                        }
                        mHandler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
                        mHandler.sendMessage(msg);
                        ExceptionUtils.handleException(e);
                    }
                } else {
                    // The server description becomes the toast text, and the empty layout then
                    // follows whatever the list held before.
                    msg = Message.obtain(mHandler, 1002, desc);
                    mHandler.sendMessage(msg);
                }
                return false;
            }
        });
    }
}
