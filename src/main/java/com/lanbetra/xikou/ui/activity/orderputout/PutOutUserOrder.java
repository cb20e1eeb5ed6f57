/*
 * Shows a pull-to-refresh, paged list of demand records fetched from the server call
 * "demand/damandlist" with the user's GPS coordinates, and switches between that list and a
 * failure or no-data overlay. The first load, the refresh gestures, the empty page and the reload
 * image all go through getCommentList. The server callback fills the shared mProList and posts a
 * code to mHandler, which updates the progress indicator, the overlay and the adapter. onRestart
 * patches one row's status from two static fields, and onDestroy stores the list in
 * Constant.outputNeed.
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
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.NeedOrderRecordAdapter;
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

public class PutOutUserOrder extends BaseActivity implements
		android.view.View.OnClickListener {
	private PullToRefreshView mPullToRefresLayout;
	private ListView listView;
	/**
	 * Last page loaded. A load-more reply sets it to the requested page and a full reload reply
	 * sets it back to 1, so with curPage 2 a footer pull asks for page 3.
	 */
	private int curPage = 1;
	private Button bt_selectRecord;
	private NeedOrderRecordAdapter adapter;
	private View emptyLayout;
	private int pageSize = 20;
	/**
	 * Row index read in onRestart, used together with acceptOrder.
	 */
	public static int userClickNo =0;
	/**
	 * -1 means no status to apply. Otherwise onRestart writes it as a string into the "status" of
	 * row userClickNo, so 2 and 3 give mProList.get(3).put("status","2").
	 */
	public static int acceptOrder=-1;
	/**
	 * The same instance is handed to the adapter and finally to Constant.outputNeed, so the
	 * refresh listener and the server callback change what the adapter shows.
	 */
	private List<Map<String, Object>> mProList = new ArrayList<Map<String, Object>>();
	private LinearLayout linear_showFail;
	/**
	 * 异步消息处理
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		// Codes: 0 shows progress, 1 means a list arrived, 1001 is a missing location or a parse
		// failure, 1002 is a server error, and 1003 is a server error that needs a login.
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// With an empty result the no-data overlay replaces the list, even though the
				// request succeeded.
				if (mProList.size() > 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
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
				if (msg.obj != null) {
					ToastManager.getInstance(PutOutUserOrder.this).showToast("" + msg.obj.toString());
				}
				cotrolFailWidgetMiss(true, false);
				break;
			case 1003: {
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager.getInstance(PutOutUserOrder.this).showToast("" + msg.obj.toString());
				}
				cotrolFailWidgetMiss(true, false);
				// Opens the login screen and finishes this activity, so it is not left behind the
				// login screen.
				Intent intent = new Intent(PutOutUserOrder.this,
						LoginActivity.class);
				startActivity(intent);
				PutOutUserOrder.this.finish();
				break;
			}
			default:
				break;
			}
			// The empty layout is shown only after a reply or failure that leaves the list empty.
			// Every other code, including 0 at request start, hides it.
			if ((msg.what == 1 || msg.what == 1001 || msg.what == 1002)
					&& mProList.size() == 0) {
				emptyLayout.setVisibility(View.VISIBLE);
			} else {
				emptyLayout.setVisibility(View.GONE);
			}
		}
	};
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			// Tapping the empty page retries page 1 as a full reload.
			if(v.getId()==R.id.morecomment_no_data_page){
				Log.d("", "FLAG---prolist_no_data_page");
				getCommentList(1, false);
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView adds the content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_sendrecord);
		TextView tvTitle = (TextView) findViewById(R.id.common_title_tx);
		tvTitle.setText("发布需求记录");//设置标题
		linear_showFail = (LinearLayout) findViewById(R.id.linear_showFail);
		bt_selectRecord = (Button) findViewById(R.id.bt_selectRecord);
		//跳转到MyPutOutUserOrder
		bt_selectRecord.setOnClickListener(this);

		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
		listView = (ListView) findViewById(R.id.morecomment_listview);
		adapter = new NeedOrderRecordAdapter(this);

		adapter.setList(mProList);
		listView.setAdapter(adapter);
		// Row taps do nothing.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}

		});

		emptyLayout = findViewById(R.id.morecomment_no_data_page);
		emptyLayout.setOnClickListener(clickListener);

		mPullToRefresLayout
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// When online, the list is emptied before the page-1 request. While that
						// request runs, only the reply refills it.
						if (NetworkUtil.isOnline(PutOutUserOrder.this)) {
							mProList.clear();
							adapter.notifyDataSetChanged();
						} else {
							mPullToRefresLayout.onRefreshComplete();
						}
						Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
						getCommentList(1, false);
					}
				});

		mPullToRefresLayout
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// curPage advances when the load-more reply arrives. A full refresh reply
						// resets it to 1.
						getCommentList(curPage + 1, true);
					}
				});

		// The list starts empty from its initializer, so this normally requests page 1 or, when
		// offline, shows the network-failure overlay.
		if (mProList.size() == 0) {
			if (NetworkUtil.isOnline(this)) {
				getCommentList(curPage, false);
			}else {
				cotrolFailWidgetMiss(false, false);
				ToastManager.getInstance(this).showToast("网络连接失败！");
			}
		} else {
			mPullToRefresLayout.onRefreshComplete();
			adapter.setList(mProList);
			adapter.notifyDataSetChanged();
		}
		((ImageView) this.findViewById(R.id.iv_reloadData))
				.setOnClickListener(new View.OnClickListener() {

					// The overlay image retries page 1 as a full reload, whatever overlay it is
					// showing.
					@Override
					public void onClick(View arg0) {
						getCommentList(1, false);

					}
				});
	}
	/**
	 * 请求需求列表
	 */
	private synchronized void getCommentList(final int page, final boolean loadmore) {
		// When offline, it only ends the refresh animation and shows a toast. The overlay and the
		// list stay as they are.
		if (NetworkUtil.isOnline(this)) {
			// Progress is shown before the location check, so the 1001 message below also closes
			// it.
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("page", page);
			params.put("pagesize", pageSize);
			params.put("loadmore", loadmore);
			params.put("type", "1");
			// The request is abandoned only when both coordinates are null. If only one is null,
			// it is sent as null.
			if(DE.getUserGpsX()==null && DE.getUserGpsY()==null){
				Message msg = Message.obtain(mHandler, 1001, "无法获取位置信息");
				mHandler.sendMessage(msg);
				return ;
			}
			params.put("lat", DE.getUserGpsX());
			params.put("lng", DE.getUserGpsY());
			
			DE.serverCall("demand/damandlist", params,
					new ServerCallback() {

						@Override
						@SuppressWarnings("unchecked")
						public boolean serverCallback(String callname,
								Object returndata, boolean success, int code,
								String desc, Map<String, Object> params) {
							if (success) {
								try {
									Log.d("", "请求参数="+params);
									Log.d("", "FLAG------returndata="+returndata);
									Log.i("PutOutUserOrder", returndata.toString());
									// The mode is read back from the params map given to the
									// callback, and false is used when "loadmore" is absent.
									boolean loadMore = params.get("loadmore") == null ? false : (Boolean) params.get("loadmore");
									//上拉刷新
									if (loadMore) {
										// Load-more appends to the rows already shown.
										mProList.addAll((List<Map<String, Object>>) ((Map<String, Object>) returndata).get("list"));
										curPage = page;
									} else {	//下来刷新
										// A full reload replaces all rows, clearing again even if
										// the refresh listener already cleared them.
										mProList.clear();
										curPage = 1;
										mProList.addAll((List<Map<String, Object>>) ((Map<String, Object>) returndata).get("list"));
									}
									mHandler.sendEmptyMessage(1);
								} catch (Exception e) {
									Message msg = Message.obtain(mHandler, 1001, "数据获取/解析失败...");
									mHandler.sendMessage(msg);
									e.printStackTrace();
								}
							} else {
								// Server code 1001 is mapped to handler code 1003. It is not the
								// same as handler code 1001.
								if (code == 1001) {//跳转到登陆
									Message msg = Message.obtain(mHandler, 1003, desc);
									mHandler.sendMessage(msg);
								} else {
									Message msg = Message.obtain(mHandler, 1002, desc);
									mHandler.sendMessage(msg);
								}
							}
							// Returns false in every case.
							return false;
						}

					});
		} else {
			mPullToRefresLayout.onRefreshComplete();
			ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
		}
	}

	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
	}

    @Override
    protected void onRestart() {
        Log.d("", "FLAG onResume");
        super.onRestart();
        try {
            // Applies a status change to one row when the screen becomes visible again. Any
            // exception, such as userClickNo lying outside the list, is ignored and leaves the
            // list unchanged.
            if (mProList.size()>0 && acceptOrder!=-1) {
                mProList.get(userClickNo).put("status",""+acceptOrder);
                adapter.notifyDataSetChanged();
            }

        }catch (Exception e){

        }

    }

    @Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		// Closes the progress indicator so it is not still showing while the activity is paused.
		closeProgress();
	}

	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
	    // Hands over the list reference, with any rows loaded, as the activity is destroyed.
	    Constant.outputNeed =mProList;
	}
	
	@Override
	public void onClick(View view) {
		Intent i;
		switch (view.getId()) {
		// The only click handled here opens MyPutOutUserOrder.
		case R.id.bt_selectRecord://跳转到MyPutOutUserOrder
			i=new Intent(PutOutUserOrder.this,MyPutOutUserOrder.class);
			startActivity(i);
			break;

		}
	}
	/**
	 * 
	 * [Summary] ：控制覆盖物的出现
	 * @param ifConnetNet 是否连接网络
	 * @param ifpostData  是否有数据
	 *
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){
		// Three states: online with data shows the list, online without data shows the no-data
		// image and hint, and offline shows the no-connection image and hint. The image stays
		// clickable for a reload in both overlay states.
		if (ifConnetNet) {//网络状态正常
			if(ifpostData){
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout)this.findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			}else {//无数据
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView) this.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView)this.findViewById(R.id.tv_showhintinfo)).setText("如果您未发布过需求，请点击右上角发布\n，否则请点击图片重试！");
				((LinearLayout)this.findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
			}
		}else {//网络连接失败
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView)this.findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) this.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout)this.findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}


}
