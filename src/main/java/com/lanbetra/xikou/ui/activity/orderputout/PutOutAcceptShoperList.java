/*
 * Lists the merchants that accepted one demand, whose need_id arrives in the launching intent, as
 * a paged pull-to-refresh list. getCommentList posts the request through DE.serverCall, and the
 * callback fills mProList and reports to mHandler with codes 0 (progress), 1 (loaded), 1001/1002
 * (error toast) and 1003 (login expired). Each loaded result also sets the shared
 * Constant.ifHasAccept flag from the rows. The footer handler advances curPage before requesting,
 * so each failing load-more path steps it back.
 */
package com.lanbetra.xikou.ui.activity.orderputout;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.AcceptShoperlistAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <dl>
 * <dt>PutOutAcceptShoperList</dt>
 * <dd>Description: 商家列表</dd>
 * </dl>
 */
public class PutOutAcceptShoperList extends BaseActivity{
	private PullToRefreshView mPullToRefresLayout;
	private ListView listView;
	private AcceptShoperlistAdapter adapter;
	private View emptyLayout;
	/**
	 * Page the list is on: incremented before a load-more request, decremented when that request
	 * fails, and reset to 1 by a fresh load.
	 */
	private int curPage = 1;
	private int pageSize = 20;
	
	/**
	 * Id of the demand whose merchants are shown; it is sent with every request and is null if the
	 * intent lacked the extra.
	 */
	private String need_id;

	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();										
				// Runs before the adapter refresh so the flag reflects the rows just loaded.
				ifAcceptNeedOrder();  //是否已接受了订单
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mProList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(PutOutAcceptShoperList.this).showToast(msg.obj.toString());
				}
				// This screen has no failure panel; the empty view below is the only visual sign
				// of an empty result.
				break;
			case 1003:
				// Reached when the server reports code 1001; after the toast the login screen
				// opens and this one finishes.
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(PutOutAcceptShoperList.this).showToast(msg.obj.toString());
				}
				// 跳到登录界面
				Intent intent =new Intent(PutOutAcceptShoperList.this,LoginActivity.class);
				startActivity(intent);
				finish();

				break;
			default:
				break;
			}
			// Shown only after a completed request with no rows; messages 0 and 1003 hide it.
			if ((msg.what == 1 || msg.what == 1001 || msg.what == 1002)
					&& mProList.size() == 0)
				emptyLayout.setVisibility(View.VISIBLE);
			else
				emptyLayout.setVisibility(View.GONE);
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_acceptshoperlist);
        TextView tx_tiitle=(TextView) findViewById(R.id.common_title_tx);
        tx_tiitle.setText("接受的商家列表");
       
        need_id=getIntent().getStringExtra("need_id");
		
        
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		
			listView = (ListView) findViewById(R.id.morecomment_listview);
			adapter = new AcceptShoperlistAdapter(this);
			adapter.setList(mProList);
			listView.setAdapter(adapter);
			// Row taps are registered but do nothing.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				}
			});
		
		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		emptyLayout.setOnClickListener(clickListener);

		mPullToRefresLayout
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Clears the rows before a page-1 reload; curPage is reset to 1 only when
						// that reload succeeds.
						mProList.clear();
						Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
						getCommentList(need_id, 1, false);
					}
				});
		mPullToRefresLayout
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// Example: curPage 1 becomes 2 before page 2 is requested; if the request
						// fails, curPage returns to 1.
						getCommentList(need_id,++PutOutAcceptShoperList.this.curPage,
								true);
					}
				});
		// 数据初始化
			if (NetworkUtil.isOnline(this)) {
				getCommentList(need_id, curPage, false);
			} else {
				ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
			}
	}

	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			if (v.getId() == R.id.morecomment_no_data_page) {
				Log.d("", "FLAG---prolist_no_data_page");
				getCommentList(need_id, 1, false);
			}
		}
	};

	/**
	 * 
	 * @param needID
	 * @param page
	 * @param loadmore
	 *            是否是getmore操作
	 */
	private synchronized void getCommentList(String needID,int page, boolean loadmore) {
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", page);
			params.put("pagesize", pageSize);
			params.put("loadmore", loadmore);
			params.put("need_id", needID);
			params.put("lat", DE.getUserGpsX());
			params.put("lng", DE.getUserGpsY());
			DE.serverCall("demand/damandstorelist", params,
					new ServerCallback() {
						// 请求结束后的回调函数
						// success : 是否成功标志
						// code : 错误代码
						// details : 文字版错误信息
						// params : 发起请求时携带的参数
						public boolean serverCallback(
								String interface_name, Object returndata,
								boolean success, int code, String details,
								Map<String, Object> params) {
							Log.i("PutOutAcceptShoperList", returndata+""+code);
							// Success here means code 0, not the success flag; any other code
							// takes the failure branch.
							if (code==0) 
							{  
								Map<String, Object> ret1;
								try {
									Log.d("", "请求参数="+params);
									Log.d("", "FLAG------returndata="+returndata);
									
									// Read from the echoed params, so the branch matches the
									// request that produced this reply.
									boolean loadmore = false;
									if (null == params.get("loadmore")) {
										loadmore = false;
									} else {
										loadmore = (Boolean) params.get("loadmore");
									}
									if (loadmore) 
									{
										ret1=(Map<String, Object>) returndata;	
										mProList.addAll((List<Map<String, Object>>) ret1.get("list"));
									} else 
									{
										mProList.clear();
										curPage = 1;
										ret1=(Map<String, Object>) returndata;										
										mProList.addAll((List<Map<String, Object>>) ret1.get("list"));
									}
									mHandler.sendEmptyMessage(1);
								} catch (Exception e) {
									// Only load-more failures step curPage back, since a fresh
									// load never incremented it.
									if (Boolean.TRUE.equals(params.get("loadmore"))) curPage--;
									Message msg = Message.obtain(mHandler,
											1001, "数据获取/解析失败...");
									mHandler.sendMessage(msg);
									e.printStackTrace();
								}
							} else {
								if (Boolean.TRUE.equals(params.get("loadmore"))) curPage--;
								if(code==1001)  //token失效
								{
									Message msg = Message.obtain(mHandler,1003,details);
									mHandler.sendMessage(msg);
								}
								else
								{
								Message msg = Message.obtain(mHandler,1002,details);
								mHandler.sendMessage(msg);
								}
							}
							return false;
						}
					});
		} else {
			if (loadmore) curPage--;
			mPullToRefresLayout.onRefreshComplete();
			adapter.notifyDataSetChanged();
			ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
			}
	
	}
    
	// 是否接受订单
	private void ifAcceptNeedOrder()
	{
		// Resets the flag first, so it ends true only when some row's flag equals "1"; an empty
		// list leaves it false. The loop stops at the first match.
		Constant.ifHasAccept=false;
		for (int i = 0; i <mProList.size(); i++) 
		{
		      if(StringUtil.Object2String (mProList.get(i).get("flag")).equals("1"))
		      {
		    	  Constant.ifHasAccept=true;
		    	  break;
		      }
		}
	}
	/**
	 * The back button opens PutOutUserOrder and finishes this screen instead of returning to
	 * whatever launched it.
	 */
	@Override
	public void leftbuttonclick(View view) {
		Intent intent =new Intent(PutOutAcceptShoperList.this,PutOutUserOrder.class);
		startActivity(intent);
		finish();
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
    	// Closes the progress dialog so it does not stay up while the screen is paused.
    	closeProgress();
    }
    @Override
    protected void onDestroy() {
    	Log.d("", "---onDestroy----");
    	super.onDestroy();
    }
}
