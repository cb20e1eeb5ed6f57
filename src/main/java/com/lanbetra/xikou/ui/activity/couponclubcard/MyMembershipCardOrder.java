/*
 * Loads the signed-in user's favourites of type "store" from user/favlist in one request and shows
 * them in the same list layout the store list uses. Tapping a row opens the store's detail, and a
 * button leads back to the store list. onCreate wires the views and starts the load.
 * getCommentList sends the request, and its callback replaces mProList and posts a code to
 * mHandler, which updates the progress indicator, the list, the panels and the empty page. There
 * is no paging, so every load replaces the whole list.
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
import com.lanbetra.xikou.ui.adapter.MyMembershipCardListAdapter;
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

public class MyMembershipCardOrder extends BaseActivity implements  View.OnClickListener{


    private int curPage = 1;
    private int pageSize = 20;
    private String paramCity = "长沙";
    private ListView listView;
    private LinearLayout linear_showFail;
    private MyMembershipCardListAdapter adapter;
    /**
     * Holds one map per favourite store as the server returns it; row clicks read "store_id" from
     * these maps.
     */
    private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
    private PullToRefreshView mPullToRefresLayout;
    private View emptyLayout;
    private Button bt_selectRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // requestWindowFeature above must come before this call, because Android rejects window
        // features requested after content has been added.
        setContentView(R.layout.activity_mymembershipcard);

        this.linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
        this.bt_selectRecord= (Button) findViewById(R.id.bt_selectRecord);
        bt_selectRecord.setOnClickListener(this);

        mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
        listView = (ListView) findViewById(R.id.morecomment_listview);

        adapter = new MyMembershipCardListAdapter(this);
        adapter.setList(mProList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Intent intent=new Intent(MyMembershipCardOrder.this, ShopDetailActivity.class);
                // position is used directly as an index into mProList, so the adapter must show
                // rows in the same order as the list.
                intent.putExtra("company_id",mProList.get(position).get("store_id").toString());
                startActivity(intent);
            }
        });

        emptyLayout = (View) findViewById(R.id.morecomment_no_data_page);
        emptyLayout.setOnClickListener(clickListener);
        // Footer loading is turned off because the request has no page parameters, so the footer
        // listener below only logs.
        mPullToRefresLayout.setEnablePullLoadMoreDataStatus(false);
        mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Clearing and notifying first makes the old rows vanish at once. If the reload
                // fails, the empty list makes the handler show the empty page.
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
            }
        });

        // The first load runs only when online; when offline, the network-failure panel is shown
        // without sending a request.
        if (NetworkUtil.isOnline(this)) {
            getCommentList(curPage, false);
        } else {
            cotrolFailWidgetMiss(false, false);
            ToastManager.getInstance(this).showToast("获取数据失败");
        }

        ((ImageView) findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCommentList(1, false);
            }
        });
    }



    /**
     * Tapping the empty page reloads the whole list.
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
     * when the reply can't be read, 1002 for other server results, and 1003 when the server
     * answers with result 1001.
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
                    // A load with rows shows the list. A load with none shows the panel with the
                    // empty-cards hint, whose reload image calls getCommentList(1, false).
                    if (mProList.size() > 0) {
                        cotrolFailWidgetMiss(true, true);
                    } else {
                        cotrolFailWidgetMiss(true, false);
                    }
                    mPullToRefresLayout.onRefreshComplete();
                    adapter.setList(mProList);
                    adapter.notifyDataSetChanged();
                    break;

                // parse error / request failed
                case 1001:
                case 1002:
                    // These two codes only close the progress indicator, end the refresh and show
                    // the reason. The list and panels keep their last state, and the check after
                    // the switch decides the empty page.
                    closeProgress();

                    mPullToRefresLayout.onRefreshComplete();
                    if (msg.obj != null) {
                        ToastManager.getInstance(MyMembershipCardOrder.this).showToast(
                                msg.obj.toString());
                    }
                    break;

                // user session invalid, go back to login
                case 1003:
                    closeProgress();
                    mPullToRefresLayout.onRefreshComplete();
                    if (msg.obj != null) {
                        ToastManager.getInstance(MyMembershipCardOrder.this).showToast(
                                msg.obj.toString());
                    }
                    // Sends the user to log in and closes this screen.
                    Intent intent = new Intent(MyMembershipCardOrder.this, LoginActivity.class);
                    startActivity(intent);
                    finish();
                    break;

                default:
                    break;
            }

            // The empty page follows the list size only after a finished load (1, 1001, 1002); it
            // is hidden while a request starts and for 1003.
            if (msg.what == 1
                    || msg.what == 1002
                    || msg.what == 1001) {
                if (mProList.size() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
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
     * The page and loadmore arguments are not sent; every successful reply replaces mProList and
     * resets curPage to 1. When offline, nothing is sent and the network-failure panel is shown.
     */
    synchronized private void getCommentList(int page, final boolean loadmore) {
        if (NetworkUtil.isOnline(MyMembershipCardOrder.this)) {
            paramCity = MainActivity.initCity;
            mHandler.sendEmptyMessage(0);
            Map<String, Object> params = new HashMap<String, Object>();
            // The server picks the favourites from the user id DE holds and the type "store".
            params.put("uid", DE.getUserId());
            params.put("fav_type", "store");
            DE.serverCall("user/favlist", params, new ServerCallback() {
                public boolean serverCallback(String sn, Object json, boolean completed, int result, String reason, Map<String, Object> params) {
                    // Success is judged by result 0 alone, without checking completed. Result 1001
                    // becomes code 1003 and any other result becomes 1002.
                    if (result==0) {
                        Log.i("MyMembershipCard",""+json);
                        try {
                            mProList.clear();
                            curPage = 1;
                            // json must itself be a list of row maps. Any other shape, or a null
                            // json passed to addAll, throws, and the catch posts code 1001. Since
                            // the list is cleared first, a failed parse leaves it empty.
                            mProList.addAll((List<Map<String, Object>>) json);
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
            ToastManager.getInstance(this).showToast("网络连接失败");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_selectRecord:
                // Opens the store list, where membership cards are applied for.
                Intent intent=new Intent(MyMembershipCardOrder.this,MembershipCardOrder.class);
                startActivity(intent);
                break;
        }
    }

    /**
     * ifConnetNet false shows the network-failure panel and hides the list. With true, ifpostData
     * true shows the list and hides the panel, and false shows the no-data image with the
     * empty-cards hint.
     */
    public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {

        if (ifConnetNet) {
            if (ifpostData) {
                mPullToRefresLayout.setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
            } else {
                mPullToRefresLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
                ((TextView) findViewById(R.id.tv_showhintinfo)).setText("你还没有添加过会员卡！");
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
