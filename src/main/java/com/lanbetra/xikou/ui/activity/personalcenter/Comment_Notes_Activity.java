/*
 * Shows the current user's comment records page by page in a pull-to-refresh list. A header pull
 * reloads page 1 and a footer pull asks for the next page; both go through getCommentList to
 * DE.serverCall("user/commentlist"). Its callback edits mProList and curPage, then posts a code to
 * mHandler. mHandler hides the progress, switches between the list and the empty view, ends the
 * refresh animation and notifies the adapter. The adapter holds the same mProList instance, so it
 * sees changes in place. A server result code of 1001 sends the user to the login screen and
 * closes this one.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.CommentNotesAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Comment_Notes_Activity extends BaseActivity {
    private CommentNotesAdapter adapter;
    private ListView listView;
    private PullToRefreshView mPullToRefresLayout;
    /**
     * Last page requested. A footer pull increments it before the call, a failed load-more
     * decrements it back, and any successful non-load-more load resets it to 1.
     */
    private int curPage = 1;
    /**
     * Rows asked for per request.
     */
    private int pageSize = 20;
    private String companyId;
    /**
     * The adapter receives this very list, and the callbacks change it in place rather than
     * replacing it.
     */
    private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
    public RadioButton btn1;
    public RadioButton btn2;
    public RadioButton btn3;
    public RadioButton btn4;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_listview_notes);

        companyId = getIntent().getStringExtra("company_id");
        mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.listnote_notes_layout);
        listView = (ListView) findViewById(R.id.listnote_notes_listview);

        adapter = new CommentNotesAdapter(this);
        adapter.setList(mProList);
        listView.setAdapter(adapter);
        mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

            @Override
            public void onHeaderRefresh(PullToRefreshView view) {
                // Rows vanish from the data at once, before the reply arrives. curPage is not
                // reset here, only in the callback on success: with curPage 3 and a failed reload,
                // the next footer pull asks for page 4.
                mProList.clear();
                Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
                getCommentList(1, false);
            }
        });
        mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

            @Override
            public void onFooterRefresh(PullToRefreshView view) {
                Log.d("", "FLAG---more--=setOnFooterRefreshListener");
                // Pre-increment so the request names the next page: curPage 1 becomes 2 and page 2
                // is requested; a failure rolls it back to 1.
                getCommentList(++curPage, true);
            }
        });
        // When offline at start, no request is sent and only the failure view is shown.
        if (NetworkUtil.isOnline(this)) {
            getCommentList(curPage, false);
        } else {
            cotrolFailWidgetMiss(mPullToRefresLayout, false, false);
        }

    }

    @Override
    public void leftbuttonclick(View view) {
       finish();
    }

    /**
     * synchronized only serializes starting requests on this activity; the callback runs later,
     * outside the lock.
     */
    private synchronized void getCommentList(int page, final boolean loadMore) {
        // Sent first so the progress indicator is queued before any reply message.
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("page", page);
        params.put("pagesize", pageSize);
        params.put("user_id", DE.getUserId());
        DE.serverCall("user/commentlist", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String name, Object data, boolean request_status, int result_code,
                                          String result_desc, Map<String, Object> request_params) {
                if (request_status) {
                    try {
                        Log.d("", "请求参数=" + request_params);
                        if (loadMore) {
                            // A non-List payload fails the cast and a null payload fails in
                            // addAll; both land in the catch below and become handler code 1001.
                            mProList.addAll((List<Map<String, Object>>) data);
                        } else {
                            mProList.clear();
                            curPage = 1;
                            mProList.addAll((List<Map<String, Object>>) data);
                        }
                        mHandler.sendEmptyMessage(1);
                    } catch (Exception e) {
                        // Undo the increment made by the footer listener so a later pull retries
                        // the same page.
                        if (loadMore) {
                            curPage--;
                        }
                        Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
                        mHandler.sendMessage(msg);
                        e.printStackTrace();
                    }
                } else {
                    if (loadMore) {
                        curPage--;
                    }
                    // The server's result code 1001 maps to handler code 1003, which forces login;
                    // all other failures map to 1002. Handler code 1001 is a separate case meaning
                    // a reply that could not be read.
                    if (result_code == 1001) {
                        Message msg = Message.obtain(mHandler, 1003, result_desc);
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain(mHandler, 1002, result_desc);
                        mHandler.sendMessage(msg);
                    }
                }
                return false;
            }
        });
    }

    /**
     * Created with no Looper argument during construction, so it is bound to the thread that built
     * the activity, and its UI work runs there whatever thread delivers the callback.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showProgress();
                    break;
                case 1:
                    closeProgress();
                    // A non-empty list keeps the list visible; an empty one switches to the empty
                    // view.
                    if (mProList.size() != 0) {
                        cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
                    } else {//集合没有数据
                        cotrolFailWidgetMiss(mPullToRefresLayout,true,false);
                    }
                    // Ends the header or footer refresh animation.
                    mPullToRefresLayout.onRefreshComplete();
                    adapter.setList(mProList);
                    adapter.notifyDataSetChanged();
                    break;
                // Both failure codes share the same handling: rows already loaded stay on screen,
                // and the message text, if any, is shown as a toast.
                case 1001:// 1001=request_status成功获取/解析数据失败...
                case 1002:// request_status=false
                    closeProgress();
                    if (mProList.size() != 0) {
                        cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
                    } else {//集合没有数据
                        cotrolFailWidgetMiss(mPullToRefresLayout,true,false);
                    }
                    mPullToRefresLayout.onRefreshComplete();
                    if (msg.obj != null) {
                        ToastManager.getInstance(Comment_Notes_Activity.this).showToast(msg.obj.toString());
                    }
                    break;
                case 1003:
                	closeProgress();
                    if (mProList.size() != 0) {
                        cotrolFailWidgetMiss(mPullToRefresLayout, true, true);
                    } else {//集合没有数据
                        cotrolFailWidgetMiss(mPullToRefresLayout,true,false);
                    }
                    mPullToRefresLayout.onRefreshComplete();
                	if (msg.obj != null) {
						ToastManager.getInstance(Comment_Notes_Activity.this).showToast(msg.obj.toString());
					}
					// After the toast, the login screen is opened and this screen is closed, so
					// the list is left.
					Intent intent = new Intent(Comment_Notes_Activity.this, LoginActivity.class);
					startActivity(intent);
					Comment_Notes_Activity.this.finish();					
                	break;
                default:
                    break;
            }
        }
    };
}
