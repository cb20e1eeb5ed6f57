/*
 * Shows the signed-in user's own demand list as a paged, pull-to-refresh list, and lets the user
 * open the merchants that accepted a demand. getCommentList sends the request through
 * DE.serverCall. Its callback fills the shared mProList and reports back through mHandler. The
 * handler's message codes (0 progress, 1 loaded, 1001/1002 error, 1003 login expired) drive the
 * progress dialog, the list and the failure panel. The static userClickNo and acceptOrder fields
 * carry the tapped row and a status value across screens, so onRestart can patch that row without
 * reloading.
 */
package com.lanbetra.xikou.ui.activity.orderputout;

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
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.NeedOrderRecordAdapter;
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
 * <dt>MyPutOutUserOrder</dt>
 * <dd>Description: 用户自己的 需求单列表</dd>
 * </dl>
 */
public class MyPutOutUserOrder extends BaseActivity implements View.OnClickListener{
	private PullToRefreshView mPullToRefresLayout;
	private ListView listView;
	private NeedOrderRecordAdapter adapter;
	private View emptyLayout;
	private LinearLayout linear_showFail;
	private Button bt_selectRecord;
	/**
	 * Last page that loaded. Only the success callback sets it: to the requested page on
	 * load-more, or back to 1 on a fresh load.
	 */
	private int curPage = 1;
	private int pageSize = 20;
	 /**
	  * Position of the last row opened in the accepting-merchant list; onRestart writes
	  * acceptOrder into that row's status.
	  */
	 public  static int userClickNo=0;
	 /**
	  * While this is -1, onRestart leaves the list unchanged; any other value is copied as text
	  * into the status of row userClickNo when this screen restarts.
	  */
	 public  static int acceptOrder=-1;  // 1  标示 接取订单
	 
	/**
	 * Rows from the server, one map per demand with keys such as status, count and need_id. The
	 * callback appends to it or replaces it, and the adapter is pointed at it again on each code-1
	 * message.
	 */
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// A non-empty list shows the list and hides the failure panel; an empty one swaps
				// in the no-data image and hint.
				if (mProList.size() > 0) 
				{
					cotrolFailWidgetMiss(true, true);
				}else {
					cotrolFailWidgetMiss(true, false);
				}
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mProList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				// Toasts only when the message carries text. The missing-location case and the
				// parse failure pass a fixed text, and failed requests pass the server's details.
				if (msg.obj != null) {
					ToastManager.getInstance(MyPutOutUserOrder.this).showToast(msg.obj.toString());
				}
				cotrolFailWidgetMiss(true,false);
				break;
			case 1003: //token 过期
				// Reached when the server callback reports code 1001; after the toast the login
				// screen opens and this screen closes.
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(MyPutOutUserOrder.this).showToast(msg.obj.toString());
				}
                cotrolFailWidgetMiss(true,false);
				Intent intent1 =new Intent(MyPutOutUserOrder.this,LoginActivity.class);
				startActivity(intent1);
				finish();
				break;
			default:
				break;
			}
			// Runs after every message. The empty view shows only once a request has finished with
			// nothing to show, so the loading message 0 and the login case 1003 hide it.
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
		// Must come before setContentView, because Android rejects window feature requests once
		// content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);  
		setContentView(R.layout.activity_sendrecord);
        TextView tx_tiitle=(TextView) findViewById(R.id.common_title_tx);
        tx_tiitle.setText("我的需求列表");
		
        linear_showFail=(LinearLayout) findViewById(R.id.linear_showFail);
   	    
       bt_selectRecord=(Button) findViewById(R.id.bt_selectRecord);
       bt_selectRecord.setOnClickListener(this);
       
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
		adapter = new NeedOrderRecordAdapter(this);
		adapter.setList(mProList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
			
				// Expired demands (status "0") and demands with a count of "0" only get a toast.
				// Other rows open the accepting-merchant list with the demand id, and the position
				// is kept for onRestart.
				Map<String, Object> map=mProList.get(position);
				if(map.get("status").equals("0"))
				{
					ToastManager.getInstance(MyPutOutUserOrder.this).showToast("需求已过期不能操作！");
				}
				else if (StringUtil.Object2String(map.get("count")).equals("0"))  
				{
					ToastManager.getInstance(MyPutOutUserOrder.this).showToast("暂时没人接单！");
				}
				else{
					Intent intent =new Intent(MyPutOutUserOrder.this,PutOutAcceptShoperList.class);
					intent.putExtra("need_id", StringUtil.Object2String(map.get("need_id")));
					userClickNo=position;
					startActivity(intent);
				}
			}
		});
		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		emptyLayout.setOnClickListener(clickListener);

		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Clears the rows before the page-1 reload; the success callback clears
						// again on a fresh result, so the list stays empty while the request runs.
						mProList.clear();
						Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
						getCommentList(1, false);
					}
				});
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// The next page is requested, and curPage advances only once that page
						// has loaded.
						getCommentList(MyPutOutUserOrder.this.curPage + 1, true);
					}
				});
		// 数据初始化
		if (mProList.size() == 0)
			if (NetworkUtil.isOnline(this)) {
				getCommentList(curPage, false);
			} else {
				cotrolFailWidgetMiss(false,false);
				ToastManager.getInstance(this).showToast("网络连接失败！");
			}
		else {
			mPullToRefresLayout.onRefreshComplete();
			adapter.setList(mProList);
			adapter.notifyDataSetChanged();
		}
		
		ImageView iv_reloadData=(ImageView) findViewById(R.id.iv_reloadData);
		iv_reloadData.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The reload image sits in the failure panel; it always asks for page 1 as a fresh
				// load.
				getCommentList(1, false);
			}
		});
	}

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
	 * 
	 * @param page
	 * @param loadmore
	 *            是否是getmore操作
	 */
	private synchronized void getCommentList(final int page, boolean loadmore) {
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", page);
			params.put("pagesize", pageSize);
			params.put("loadmore", loadmore);
			params.put("type", "2");
			// Both coordinates must be null to skip the request; if only one is null, the request
			// still goes out with that value.
			if (DE.getUserGpsX() == null && DE.getUserGpsY() == null){
					Message msg = Message.obtain(mHandler, 1001, "无法获取位置信息");
					mHandler.sendMessage(msg);
			}else{
				params.put("lat", DE.getUserGpsX());
				params.put("lng", DE.getUserGpsY());
				DE.serverCall("demand/damandlist", params,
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
								if (success) 
								{  Map<String, Object> ret1;
									try {
										Log.d("", "请求参数="+params);
										Log.d("", "FLAG------returndata="+returndata);
										Log.i("PutOutUserOrder", returndata.toString());
										// The params echoed to the callback carry the loadmore
										// flag; a missing flag means a fresh load.
										boolean loadmore = false;
										if (null == params.get("loadmore")) 
										{
											loadmore = false; 
										}
										else
											loadmore = (Boolean) params
												.get("loadmore");
										// Example: curPage is 2 and the footer asks for page 3. On
										// success the rows are appended and curPage becomes 3,
										// while a failure leaves it at 2, so the next pull asks
										// for page 3 again.
										if (loadmore) {
											ret1=(Map<String, Object>) returndata;	
											mProList.addAll((List<Map<String, Object>>) ret1.get("list"));
											curPage = page;
										} else 
										{
											mProList.clear();
											curPage = 1;
											ret1=(Map<String, Object>) returndata;	
											mProList.addAll((List<Map<String, Object>>) ret1.get("list"));
										}
										mHandler.sendEmptyMessage(1);
									} catch (Exception e) {
										Message msg = Message.obtain(mHandler,
												1001, "数据获取/解析失败...");
										mHandler.sendMessage(msg);
										e.printStackTrace();
									}
								} else {
									// Server code 1001 maps to handler message 1003, the
									// expired-login path; any other failure becomes 1002.
									if(code==1001)
									{
										Message msg = Message.obtain(mHandler,1003, details );
										mHandler.sendMessage(msg);
									}
									else
									{
									Message msg = Message.obtain(mHandler,1002, details);
									mHandler.sendMessage(msg);
									}
								}
								return false;
							}
						});
			}
		} else {
			// Offline: stops the refresh spinner and toasts, leaving curPage and the panels
			// unchanged.
			mPullToRefresLayout.onRefreshComplete();
			adapter.notifyDataSetChanged();
			ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
		}
	}

	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

	/**
	 * Runs when returning to this screen and applies the status from acceptOrder to the remembered
	 * row so the adapter redraws it. Exceptions, such as an index that no longer exists after a
	 * reload, are caught and ignored.
	 */
	protected void onRestart() {
		Log.d("", "FLAG onResume");
		super.onRestart();
		try {
			if(mProList.size()>0&&MyPutOutUserOrder.acceptOrder!=-1)
			 {
			   mProList.get(MyPutOutUserOrder.userClickNo).put("status", MyPutOutUserOrder.acceptOrder+"");
			   adapter.notifyDataSetChanged();
			 }
		} catch (Exception e) {
		}
		
	}

	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		// Dismisses the progress dialog so it is not left showing while another screen is on top.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.bt_selectRecord:
			Intent intent =new Intent(MyPutOutUserOrder.this, PutOutUserNeedMain.class);
			startActivity(intent);
			break;

		default:
			break;
		}
	}
	 /**
	  * Switches between three states. No network (false, any) shows the no-connection image and a
	  * network hint. Network with data (true, true) shows the list. Network without data (true,
	  * false) shows the no-data image and a hint to publish a demand or tap the image to retry.
	  */
	 public void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){				
			if(ifConnetNet){
				if(ifpostData){
					mPullToRefresLayout.setVisibility(View.VISIBLE);
					linear_showFail.setVisibility(View.GONE);
				}else{
					mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("如果您未发布过需求，请点击右上角发布\n，否则请点击图片重试！");
				linear_showFail.setVisibility(View.VISIBLE);
				}
			}else{
				mPullToRefresLayout.setVisibility(View.GONE);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
				linear_showFail.setVisibility(View.VISIBLE);
			}
	 }
}
