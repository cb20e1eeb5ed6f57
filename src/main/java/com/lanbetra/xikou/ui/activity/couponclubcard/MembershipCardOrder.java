/*
 * Lists stores from the coupon/membercard service in a pull-to-refresh list, page by page. A row
 * can apply for the store's membership card, and tapping a row opens the store's detail. onCreate
 * wires the views and listeners and starts the first load. getCommentList sends each request; its
 * callback fills mProList and posts a message code to mHandler, which switches the progress
 * indicator, the list, the fail panel and the empty page. mProList is the one list shared by the
 * adapter, the click handlers and the callback, so every change to it must be followed by a notify
 * on the adapter.
 */
package com.lanbetra.xikou.ui.activity.couponclubcard;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.adapter.MembershipCardListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 功能描述：商店列表，包含申请会员卡
 */

public class MembershipCardOrder extends BaseActivity implements  View.OnClickListener{


    /**
     * curPage is the last page loaded. A footer pull requests the page after it and advances it
     * only on success. A successful replace (loadmore false) resets it to 1.
     */
    private int curPage = 1;
    /**
     * Sent as "pagesize" with every request; together with curPage it decides which slice of
     * stores the server returns.
     */
    private int pageSize = 20;
    private String paramCity = "长沙";
    private ListView listView;
    private LinearLayout linear_showFail;
    private Button bt_selectRecord;
    private MembershipCardListAdapter adapter;
    /**
     * Rows as the server returns them, one map per store. Row clicks read "store_id" from here,
     * and a successful card application writes "status" into the same map.
     */
    private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
    private PullToRefreshView mPullToRefresLayout;
    /**
     * Shown by mHandler only when a finished request leaves mProList empty; tapping it reloads
     * page 1.
     */
    private View emptyLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, because Android rejects window features requested after
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_membershipcard);

        ((TextView) findViewById(R.id.common_title_tx)).setText("商家列表");

        this.linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
        this.bt_selectRecord= (Button) findViewById(R.id.bt_selectRecord);
        bt_selectRecord.setOnClickListener(this);

        mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
        listView = (ListView) findViewById(R.id.morecomment_listview);

        // The adapter gets the still-empty list before any request is made, so the list view is
        // bound before the first rows arrive.
        adapter = new MembershipCardListAdapter(this);
        adapter.setList(mProList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent=new Intent(MembershipCardOrder.this, ShopDetailActivity.class);
                // position is used directly as an index into mProList, so the adapter must show
                // rows in the same order as the list.
                intent.putExtra("company_id",mProList.get(position).get("store_id").toString());
                startActivity(intent);
            }
        });

        // Called by the adapter after a row's application succeeds, with that row's position.
        adapter.setOnApplyforCardListener(new MembershipCardListAdapter.ApplyforCard() {
            @Override
            public void applySuccess(int positon) {
                try {
                    // Marks the row in place and redraws it, so the row shows as applied without
                    // another server request. An exception here, such as a position left stale by
                    // a refresh that cleared the list, only produces an error toast.
                    mProList.get(positon).put("status",1);
                    adapter.notifyDataSetChanged();
                    ToastManager.getInstance(MembershipCardOrder.this).showToast("申请成功,可以去我的会员卡查看");

                } catch (Exception e) {
                    ToastManager.getInstance(MembershipCardOrder.this).showToast("错误：" + e.toString());
                }
            }
        });

        emptyLayout = (View) findViewById(R.id.morecomment_no_data_page);
        emptyLayout.setOnClickListener(clickListener);

        mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Clearing and notifying before the request makes the old rows vanish at once. If
                // the request then fails, the list stays empty and the handler shows the empty
                // page.
                mProList.clear();
                adapter.notifyDataSetChanged();
                Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
                getCommentList(1, false);
            }
        });
        mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                Log.d("", "FLAG---more--=setOnFooterRefreshListener");
                // curPage is advanced only when this request succeeds, so a failed pull asks for
                // the same page again.
                getCommentList(curPage + 1, true);
            }
        });

        // curPage is still 1 here, so the first load is a replacing load of page 1.
        if (NetworkUtil.isOnline(this)) {
            getCommentList(curPage, false);
        } else {
            cotrolFailWidgetMiss(false, false);
            ToastManager.getInstance(this).showToast("获取数据失败！");
        }

        ((ImageView) findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommentList(1, false);
            }
        });
    }

    /**
     * Tapping the empty page restarts with a replacing load of page 1, the same as pulling the
     * header.
     */
    private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v) {
            if (v.getId() == R.id.morecomment_no_data_page) {
                Log.d("", "FLAG---prolist_no_data_page");
                getCommentList(1, false);
            }

        }
    };

    /**
     * Receives the codes posted by getCommentList: 0 when a request starts, 1 on success, 1001
     * when the reply can't be read, 1002 when the server reports failure, and 1003 when the server
     * answers with result 1001. The list and views are changed only from this handler.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                // request started
                case 0:
                    showProgress();
                    break;

                // data loaded
                case 1:
                    closeProgress();
                    // A load that returns rows shows the list and hides the fail panel. A load
                    // with zero rows swaps in the no-data panel, whose reload image calls
                    // getCommentList(1, false).
                    if (mProList.size() > 0) {
                        cotrolFailWidgetMiss(true, true);
                    } else {
                        cotrolFailWidgetMiss(true, false);
                    }
                    mPullToRefresLayout.onRefreshComplete();
                    // Passes the list to the adapter again before notifying, so the adapter is
                    // sure to hold mProList after the callback has changed it.
                    adapter.setList(mProList);
                    adapter.notifyDataSetChanged();
                    break;

                // parse error / request failed
                case 1001:
                case 1002:
                    closeProgress();
                    mPullToRefresLayout.onRefreshComplete();
                    if (msg.obj != null) {
                        ToastManager.getInstance(MembershipCardOrder.this).showToast(
                                msg.obj.toString());
                    }
                    // A failed load hides the list behind the no-data panel, even when rows from
                    // earlier pages are still in mProList.
                    cotrolFailWidgetMiss(true, false);
                    break;

                // user session invalid, go back to login
                case 1003:
                    closeProgress();
                    mPullToRefresLayout.onRefreshComplete();
                    if (msg.obj != null) {
                        ToastManager.getInstance(MembershipCardOrder.this).showToast(
                                msg.obj.toString());
                    }
                    cotrolFailWidgetMiss(true, false);
                    // A 1003 reply opens the login screen and closes this one, so the user doesn't
                    // come back to a list they can't load.
                    Intent intent = new Intent(MembershipCardOrder.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                default:
                    break;
            }

            // For the end of a load (1, 1001, 1002) the empty page follows the list size. For 0,
            // 1003 and any other code it is hidden, so it never shows while a request is running.
            if (msg.what == 1
                    || msg.what == 1002
                    || msg.what == 1001) {
                if (mProList.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE );
                }
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        }

        ;
    };

    protected void onResume() {
        Log.d("", "FLAG onResume");
        super.onResume();
    }

    @Override
    protected void onPause() {
        Log.d("", "FLAG onPause");
        super.onPause();
        // Closes any progress indicator still showing from a request in flight, so it doesn't stay
        // up while the screen is not in front.
        closeProgress();
    }

    @Override
    protected void onDestroy() {
        Log.d("", "---onDestroy----");
        super.onDestroy();

    }

    @Override
    public void leftbuttonclick(View v) {
        finish();
    }

    /**
     * With loadmore true, a successful reply appends to mProList and sets curPage to page. With
     * false, it clears the list and sets curPage to 1. Example: with curPage 3, a footer pull
     * requests page 4; success appends its rows and sets curPage to 4, while failure leaves
     * curPage at 3. When offline, nothing is sent and the network-failure panel is shown instead.
     */
    synchronized private void getCommentList(final int page, final boolean loadmore) {
        if (NetworkUtil.isOnline(MembershipCardOrder.this)) {
            paramCity = DE.getUserCity();
            mHandler.sendEmptyMessage(0);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("page", page);
            params.put("pagesize", pageSize);
            // loadmore travels inside params, and the callback reads it back from the params map
            // it receives, not from the captured argument.
            params.put("loadmore", loadmore);
            params.put("city", MainActivity.initCity);
            DE.serverCall("coupon/membercard", params, new ServerCallback() {
                public boolean serverCallback(String sn, Object json, boolean completed, int result, String reason, Map<String, Object> params) {
                    // completed leads to parsing. Otherwise server result 1001 is posted as code
                    // 1003, and any other result is posted as 1002 with the server's reason as the
                    // toast text.
                    if (completed) {
                        try {
                            boolean loadmore = false;
                            // A reply whose params lack "loadmore" is treated as a replacing load.
                            if (params.get("loadmore") == null)
                                loadmore = false;
                            else
                                loadmore = (Boolean) params.get("loadmore");
                            if (loadmore) {
                                // json must be a Map whose "list" is a list of row maps. A
                                // different shape, or a missing "list" that makes addAll get null,
                                // throws; the catch below turns this into code 1001 and leaves
                                // mProList as it was.
                                Map<String, Object> map = ((Map) json);
                                mProList.addAll((List<Map<String, Object>>) map.get("list"));
                                curPage = page;
                            } else {
                                // curPage is set to 1 whatever page was requested; every replacing
                                // caller in this class asks for page 1.
                                mProList.clear();
                                curPage = 1;
                                Map<String, Object> map = ((Map) json);
                                mProList.addAll((List<Map<String, Object>>) map.get("list"));
                            }
                            // Posted only after mProList is filled, so the handler sees the final
                            // row count when it picks between the list and the no-data panel.
                            mHandler.sendEmptyMessage(1);
                        } catch (Exception e) {
                            Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
                            mHandler.sendMessage(msg);
                            e.printStackTrace();
                        }
                    }else if (result == 1001){
                        Message msg = Message.obtain(mHandler, 1003, reason);
                        mHandler.sendMessage(msg);
                    }else {
                        Message msg = Message.obtain(mHandler, 1002, reason);
                        mHandler.sendMessage(msg);
                    }
                    return false;
                }
            });

        } else {
            cotrolFailWidgetMiss(false, false);
            ToastManager.getInstance(this).showToast("网络连接失败！");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Opens the screen that lists the user's own cards.
            case R.id.bt_selectRecord:
                Intent intent=new Intent(MembershipCardOrder.this,MyMembershipCardOrder.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * ifConnetNet false shows the network-failure panel and hides the list, whatever ifpostData
     * is. With true, ifpostData true shows the list and hides the panel, and false shows the
     * no-data image and hint. The panel's reload image restarts with page 1.
     */
    public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {

        if (ifConnetNet) {
            if (ifpostData) {
                mPullToRefresLayout.setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
            } else {
                mPullToRefresLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
                ((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
                ((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
            }

        } else {
            mPullToRefresLayout.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
            ((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
            ((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
        }
    }
}
