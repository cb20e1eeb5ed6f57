/*
 * Shows the user's takeout orders in a pull-to-refresh list that loads 20 rows per page. Tapping a
 * row, or the buttons inside it, opens that order's item breakdown, a review screen, or dialogs
 * that close the order, file a complaint or confirm arrival. getCommentList and the three send*
 * methods pass callbacks to DE.serverCall, and those callbacks only post messages to mHandler.
 * mHandler then edits rows in mProList, refreshes the adapter and toggles the fail and empty
 * views. Every position-based action indexes into mProList, while the static listmap holds the
 * parsed items of the order most recently picked.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.MyTakeOutRecordAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.ui.views.CustomDialog;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing MyTakeOutRecordAdapter.onNumberClick lets the row buttons call back into
 * onNumbClickHappen and onOverClickHappen with the row position, once onCreate registers this
 * activity with setonNumbClickListener.
 */
public class MyOrderActivity extends BaseActivity implements OnClickListener,MyTakeOutRecordAdapter.onNumberClick
{
	/**
	 * getSelectOrder refills this list each time a row or its review button is tapped. Because it
	 * is public and static, other classes can reach it without an instance of this activity.
	 */
	public  static  List<Map<String, Object>> listmap=new ArrayList<Map<String, Object>>();
	/**
	 * Set in onCreate and used as the Context for toasts raised from the handler and from dialog
	 * buttons. It keeps the most recently created instance.
	 */
	public static MyOrderActivity instance;
	private MyTakeOutRecordAdapter               adapter;
	private PullToRefreshView             mPullToRefresLayout;
    /**
     * Holds the last page number a successful list reply was stored under. A footer pull asks for
     * curPage + 1.
     */
    private int                           curPage = 1 ;
    /**
     * Sent as pagesize with every list request.
     */
    private int                           pageSize = 20;
    /**
     * The list the adapter displays, handed to it in onCreate and again on each REFRESH_ADAPTER. A
     * list reply either appends to it or replaces its contents, and the order actions look rows up
     * in it.
     */
    private List<Map<String, Object>>     mProList = new ArrayList<Map<String, Object>>();	
	private ListView                      listView;
	private View                          emptyLayout;
	private LinearLayout                  linear_showFail;
	private Button  bt_selectRecord;
	
	TextView foodName;
	/**
	 * baseDialog backs the arrival prompt, baseDialog1 the complaint prompt and baseDialog2 the
	 * close prompt. Each is created on first use and reused, with a freshly inflated content view
	 * on every show.
	 */
	CustomDialog baseDialog, baseDialog1,baseDialog2;
	LinearLayout linear_takeoutComment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.my_takeout_order);
		instance = this;
		((TextView)findViewById(R.id.common_title_tx)).setText("外卖订单");
		
		linear_showFail=(LinearLayout)findViewById(R.id.linear_showFail);       
		bt_selectRecord=(Button)findViewById(R.id.bt_selectRecord);
		bt_selectRecord.setOnClickListener(this);
		
		 mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
	        listView = (ListView) findViewById(R.id.morecomment_listview);
	        adapter = new MyTakeOutRecordAdapter(this);
	        adapter.setList(mProList);
	        listView.setAdapter(adapter);

	        // A row tap parses that order's items into listmap and shows them in the item dialog.
	        // listmap is cleared first because getSelectOrder only appends.
	        listView.setOnItemClickListener(new OnItemClickListener()
	    	   {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					listmap.clear();
			        	getSelectOrder(arg2,listmap);
			        	showCommentDialog(listmap);
					
				}
	        	   
	    	   });
	        emptyLayout = findViewById(R.id.morecomment_no_data_page);
	        // Tapping the empty-state page reloads page 1 in replace mode through clickListener.
	        emptyLayout.setOnClickListener(clickListener);

	        // 设置下拉刷新监听器
	        mPullToRefresLayout
	                .setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
	                    @Override
	                    public void onHeaderRefresh(PullToRefreshView view) {
	                        // When online, the list is emptied before the reload, so it stays empty until the
	                        // reply arrives. A successful reply clears it again anyway.
	                        if (NetworkUtil.isOnline(MyOrderActivity.this)) {
	                            mProList.clear();
	                            adapter.notifyDataSetChanged();
	                        }
	                        Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
	                        getCommentList(1, false);
	                    }
	                });

	        // 设置上拉获取更多的监听器
	        mPullToRefresLayout
	                .setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
	                    @Override
	                    public void onFooterRefresh(PullToRefreshView view) {
	                        Log.d("", "FLAG---more--=setOnFooterRefreshListener");
	                        // The counter advances only when the page arrives, so a failed request
	                        // is asked for again on the next pull.
	                        getCommentList(curPage + 1, true);
	                    }
	                });
	        // ******************************************************************* 初始化 获取数据
	        if (NetworkUtil.isOnline(this)) {
	            getCommentList(curPage, false);
	        } else {
	            cotrolFailWidgetMiss(false, false);
	            ToastManager.getInstance(this).showToast("网络连接失败！");
	        }
	    	((ImageView)findViewById(R.id.iv_reloadData)).setOnClickListener(new OnClickListener()
			{
				
				@Override
				public void onClick(View arg0) 
				{
					getCommentList(1, false);
					
				}
			});
	    	adapter.setonNumbClickListener(this);
	}
	
	/**
	 * The START message raises the progress indicator. The page, page size, loadmore flag and
	 * position are then passed to DE.serverCall. In the callback, code 0 stores the rows and posts
	 * REFRESH_ADAPTER; 1001 posts REQD_INDICATE, which leads to the login screen; any other code
	 * posts GETREQD_SUCCESS with desc as its toast text. When offline, only a toast is shown and
	 * the pull animation is stopped.
	 */
	private synchronized void getCommentList(final int page, final boolean loadmore)
	{
		if (NetworkUtil.isOnline(this))
		{
			mHandler.sendEmptyMessage(HANDLE_MESSAGE_WHAT_START);
          	Map<String, Object> params = new HashMap<String, Object>();
          	params.put("page", page);
          	params.put("pagesize", pageSize);
          	// The callback reads this flag back from request_params to choose between append and
          	// replace. A missing key counts as replace.
          	params.put("loadmore", loadmore);
          	params.put("lat",DE.getUserGpsX());
            params.put("lng",DE.getUserGpsY());
          	try
          	{
          		DE.serverCall("takeout/menuorder_list", params, new ServerCallback()
          		{
          			@SuppressWarnings("unchecked")
					@Override
          			public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params)
          			{
          				Log.i("MyOrderActivity", "" + data);
          				if (0 == code)
          				{
              	            try 
              	            {
              	            	Log.d("", "请求参数=" + request_params);
              	            	Log.d("", "FLAG------returndata=" + data);
              	            	boolean more;
              	            	// The flag travels as an Object, so the cast to Boolean assumes
              	            	// whatever is stored under loadmore is a Boolean.
              	            	if (request_params.get("loadmore") == null) 
              	            	{
              	                    more = false;
              	                } else 
              	                {
              	                    more = (Boolean) request_params.get("loadmore");
              	                }
              	            	// Example: with curPage 2 and 40 rows shown, a footer pull sends
              	            	// page 3 with loadmore true. A reply of 20 rows makes mProList 60
              	            	// rows long and curPage becomes 3. A header pull sends page 1 with
              	            	// loadmore false, so the list is emptied and refilled.
              	            	if (more) 
              	            	{
              	                    Map<String, Object> map = (Map<String, Object>) data;
              	                    mProList.addAll((List<Map<String, Object>>) map.get("list"));
              	                } else 
              	                {
              	                    mProList.clear();
              	                    curPage = 1;
              	                    Map<String, Object> map = (Map<String, Object>) data;
              	                    mProList.addAll((List<Map<String, Object>>) map.get("list"));
              	                }
              	            
              	                // Set after either branch, so curPage follows the page actually
              	                // received, including 1 after a replace.
              	                curPage = page;
              	                // mProList is changed here, but the adapter is only notified when
              	                // mHandler handles REFRESH_ADAPTER.
              	                mHandler.sendEmptyMessage(HANDLE_MESSAGE_WHAT_REFRESH_ADAPTER);

              	            } catch (Exception e) 
              	            {
              	            	Message msg = Message.obtain(mHandler,
                                        HANDLE_MESSAGE_WHAT_GETREQD_FAILURES,
                                        "数据获取/解析失败...");
                                mHandler.sendMessage(msg);
              	                e.printStackTrace();
              	            }

              	        } else if (code == 1001)
                          {
              	        	Message msg = Message.obtain(mHandler,
                                    HANDLE_MESSAGE_WHAT_REQD_INDICATE,
                                    desc);
                          	mHandler.sendMessage(msg);
                          }else 
              	        {
              	        	Message msg = Message.obtain(mHandler,
                                    HANDLE_MESSAGE_WHAT_GETREQD_SUCCESS,
                                    desc);
                            mHandler.sendMessage(msg);
              	        }
          				return false;
          			}
          		});
          	} catch (Exception e) 
          	{

      	    }
			
		} else
		{
			 ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");	        
			 mPullToRefresLayout.onRefreshComplete();
		}
		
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
		// closeProgress runs on every pause, pairing with the showProgress that START messages
		// trigger.
		closeProgress();
	}
	@Override
	protected void onDestroy() {
		Log.d("", "---onDestroy----");
		super.onDestroy();
	}
	
	/**
	 * Only the empty-state page is wired to this listener; any other view id falls to the default
	 * and does nothing.
	 */
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.morecomment_no_data_page:
				Log.d("", "FLAG---prolist_no_data_page");
				getCommentList(1,false);
				break;
			default:
				break;
			}
		}
	};
	@Override
	public void leftbuttonclick(View view) {
		finish();
	}

	@Override
	public void onClick(View view) 
	{
		switch(view.getId())
		{
			// Opens TakeOutList and finishes this activity, so going back from TakeOutList does
			// not return here.
			case R.id.bt_selectRecord:
			{
				Intent i=new Intent(this,TakeOutList.class);
				startActivity(i);
				finish();
			}
		}
	}

	
    // 更新UI
    private static final int HANDLE_MESSAGE_WHAT_START = 0;
    /**
     * These are message what values used only inside mHandler. Server code 1001 maps to
     * REQD_INDICATE (1003), not to GETREQD_FAILURES, which merely shares the number 1001.
     */
    private static final int HANDLE_MESSAGE_WHAT_REFRESH_ADAPTER = 1;
    private static final int HANDLE_MESSAGE_WHAT_GETREQD_FAILURES = 1001;
    private static final int HANDLE_MESSAGE_WHAT_GETREQD_SUCCESS = 1002;
    private static final int HANDLE_MESSAGE_WHAT_REQD_INDICATE = 1003;
    private static final int HANDLE_MESSAGE_WHAT_MENUORDERLIST_FINISH= 2;
    private static final int HANDLE_MESSAGE_WHAT_MENUORDERLIST_UNCOMPLAIN= 3;
    private static final int HANDLE_MESSAGE_WHAT_MENUORDERLIST_CLOSE= 4;
	/**
	 * Because this Handler is created with the activity on the main thread, handleMessage runs on
	 * that thread's looper. Every view and adapter change that follows a request callback goes
	 * through here.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case HANDLE_MESSAGE_WHAT_START: {
				MyOrderActivity.this.showProgress();
				break;
			}
			// The list view or the no-data layout is chosen by row count before the adapter is
			// pointed at mProList again and notified.
			case HANDLE_MESSAGE_WHAT_REFRESH_ADAPTER: {
				closeProgress();
				if(mProList.size() > 0) 
				{
    	            cotrolFailWidgetMiss(true, true);               
    	        }else 
    	        {
    	            cotrolFailWidgetMiss(true, false);
    	        } 
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mProList);
				adapter.notifyDataSetChanged();
				break;
			}
			// FINISH, UNCOMPLAIN and CLOSE carry the request params in obj, with the reason there
			// for CLOSE. The row is found in mProList by order id when the reply is handled, and
			// is skipped if it is no longer listed.
			case HANDLE_MESSAGE_WHAT_MENUORDERLIST_FINISH:
			{
				Map<String, Object> finishMap =findOrder((Map<?, ?>) msg.obj);
				if (finishMap != null) finishMap.put("menu_orderlist_status", "已完成");
				closeProgress();
				adapter.notifyDataSetChanged();
				break;
			}
			case HANDLE_MESSAGE_WHAT_MENUORDERLIST_UNCOMPLAIN:
			{
				closeProgress();
				Map<String, Object> finishMap =findOrder((Map<?, ?>) msg.obj);
				if (finishMap != null) finishMap.put("menu_orderlist_status", "已投诉");
				adapter.notifyDataSetChanged();	
				ToastManager.getInstance(MyOrderActivity.instance).showToast("投诉成功");
				break;
			}
			case HANDLE_MESSAGE_WHAT_MENUORDERLIST_CLOSE:
			{
				closeProgress();
				String closeSt=(String) ((Map<?, ?>) msg.obj).get("reason");
				Map<String, Object> finishMap =findOrder((Map<?, ?>) msg.obj);
				if (finishMap != null)
				{
					finishMap.put("menu_orderlist_status", "用户关闭");
					finishMap.put("close_reason", closeSt);
				}
				adapter.notifyDataSetChanged();	
				ToastManager.getInstance(MyOrderActivity.instance).showToast("操作成功，该订单已关闭");
				break;
			}
			// Both outcomes end the progress and the pull animation, toast the attached text if
			// any, and keep whatever rows are already listed.
			case HANDLE_MESSAGE_WHAT_GETREQD_FAILURES: 
			case HANDLE_MESSAGE_WHAT_GETREQD_SUCCESS: {
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) 
				{
					ToastManager.getInstance(MyOrderActivity.this).showToast(msg.obj.toString());       
                }
				
				if (mProList.size() > 0) 
                {
    	            cotrolFailWidgetMiss(true, true);                  
    	        }else 
    	        {
    	            cotrolFailWidgetMiss(true, false);
    	        }	
				break;
			}
			// Handled like a failure first so the views are consistent, then the login screen is
			// opened and this activity finishes.
			case HANDLE_MESSAGE_WHAT_REQD_INDICATE: 
			{
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) 
				{
					ToastManager.getInstance(MyOrderActivity.this).showToast(msg.obj.toString());
                }

				if (mProList.size() > 0)
	            {
	                cotrolFailWidgetMiss(true, true);
	            }else 
	            {
	                cotrolFailWidgetMiss(true, false);
	            }						
				Intent intent = new Intent(MyOrderActivity.this,LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			}
			}
			
	        // emptyLayout is shown only when a list-load outcome leaves zero rows; every other
	        // message hides it. Example: START on a header pull hides it, and a later
	        // REFRESH_ADAPTER with 0 rows shows it again.
	        if ((msg.what == HANDLE_MESSAGE_WHAT_REFRESH_ADAPTER || msg.what == HANDLE_MESSAGE_WHAT_GETREQD_FAILURES
            || msg.what == HANDLE_MESSAGE_WHAT_GETREQD_SUCCESS) && mProList.size() == 0) {
	        	emptyLayout.setVisibility(View.VISIBLE);
	        } 
	        else {
	        	emptyLayout.setVisibility(View.GONE);
	        }
		}

	};

	/**
	 * With (true, true), the list is shown and the fail layout hidden. With (true, false), the
	 * list is hidden and the fail layout shows the no-data image and retry text. When ifConnetNet
	 * is false, ifpostData is ignored and the fail layout shows the network image and text.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) 
    {
        if (ifConnetNet) 
        {
            if (ifpostData) 
            {
                mPullToRefresLayout.setVisibility(View.VISIBLE);
                ((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
            } else 
            {

                mPullToRefresLayout.setVisibility(View.GONE);
                ((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
                ((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜到外卖记录,点击重试！");
                ((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
            }
        } else
        {

            mPullToRefresLayout.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
            ((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
            ((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
        }
    }

	/**
	 * Returns the listed row whose order id matches the request's order_id, or null.
	 */
	private Map<String, Object> findOrder(Map<?, ?> request)
	{
		// String.valueOf turns a missing order_id into the text null instead of throwing.
		String id = String.valueOf(request.get("order_id"));
		// This is a linear scan, and if ids repeat the first matching row wins.
		for (Map<String, Object> row : mProList)
		{
			if (id.equals(StringUtil.Object2String(row.get("menu_orderlist_id"))))
			{
				return row;
			}
		}
		return null;
	}

	/**
	 * These three fields are replaced on every showCommentDialog call and reference only the most
	 * recent item dialog.
	 */
	MyAdapter myadapter=null;
	Dialog dialog_comment=null;
	ListView bugFoodlist=null;
	/**
	 * A new Dialog is built on every tap. MyAdapter keeps the very list passed in, here the static
	 * listmap, so a later getSelectOrder call changes what an open dialog's adapter reads.
	 */
	synchronized void showCommentDialog(List<Map<String, Object>> list){
		myadapter=new MyAdapter(list);
		dialog_comment=new Dialog(this, R.style.MyDialog1);
		dialog_comment.setContentView(R.layout.dialog_takeoutshopercomment);
		bugFoodlist=(ListView)dialog_comment.findViewById(R.id.shopercomment);
		bugFoodlist.setAdapter(myadapter);
		TextView tvCancel = (TextView) dialog_comment.findViewById(R.id.dialog_button_cancel);
		tvCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dialog_comment.dismiss();
			}
		});
		dialog_comment.show();
		
	}
	
	/**
	 * Its rows are the maps built by getSelectOrder, each with string values under buyNum,
	 * menu_products_name and menu_products_price.
	 */
	class MyAdapter extends BaseAdapter{
		private List<Map<String, Object>> list;
		public MyAdapter(List<Map<String, Object>> list){
			this.list=list;
		}
		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// The cast holds for maps built by getSelectOrder, which creates HashMap instances.
			HashMap<String, Object> map =(HashMap<String, Object>) list.get(position);
			// A recycled row view is reused; inflation happens only when the ListView supplies
			// none.
			if(convertView==null){
				convertView=getLayoutInflater().inflate(R.layout.item_listview_takeoutbugfood, null);		
		}
			TextView text_mount=(TextView)convertView.findViewById(R.id.text_mount);
			TextView view=(TextView)convertView.findViewById(R.id.text_price);
			TextView menu_name=(TextView)convertView.findViewById(R.id.menu_name);
			TextView menu_price=(TextView)convertView.findViewById(R.id.menu_price);
			text_mount.setText(StringUtil.Object2String(map.get("buyNum")));
			menu_name.setText(StringUtil.Object2String(map.get("menu_products_name")));
			// The price is concatenated after the currency prefix before conversion, so a missing
			// price shows as the text null after the prefix.
			menu_price.setText(StringUtil.Object2String("   ￥"+map.get("menu_products_price")));
			return convertView;
		}
		
	}

	/**
	 * type 1 opens the review screen, type 2 the close dialog, and any other value the complaint
	 * dialog.
	 */
	@Override
	public void onNumbClickHappen(int position,int type) {
		if(type==1){
			// getSelectOrder also stores the row's menu_orderlist_id in the static field of
			// TakeoutPinglunActivity before that screen is started.
			listmap.clear();
        	getSelectOrder(position,listmap);
			Intent intent=new Intent();
			intent.setClass(this, TakeoutPinglunActivity.class);
			startActivity(intent);
		}
		else if(type==2){
			
			initTakeOutClose(position);
		
		}
		else{
		initTakeOutComplain(position);
		}
	}
	
	/**
	 * The row map is read at dialog time and captured by the confirm button. An empty reason shows
	 * a toast and leaves the dialog open; otherwise sendClose is called and the dialog is
	 * dismissed without waiting for the reply.
	 */
	public void initTakeOutClose(int position) 
    {
		if (baseDialog2 == null) 
		{
			baseDialog2 = new CustomDialog(this);
		}
		final  Map<String, Object> map =mProList.get(position);
		final int poSt=position;
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_takeout_close, null);
		baseDialog2.setDialogView(view);
		// The dialog is centred with zero offsets, the full display width minus 30 and the full
		// display height.
		baseDialog2.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth() - 30, display.getHeight());
		baseDialog2.setDialgCancelOutSide(true);
		baseDialog2.setCancelable(true);
		baseDialog2.show();
		TextView tv_storename = (TextView) view.findViewById(R.id.tv_storename);
		tv_storename.setText("商铺："+StringUtil.Object2String(map.get("store_name")));
		Button btnSelect = (Button) view.findViewById(R.id.bt_close);
		final  EditText edit=(EditText)view.findViewById(R.id.et_userclose);
		Button btn_exit = (Button) view.findViewById(R.id.bt_Cancel);
		
		btn_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				try
				{
					baseDialog2.dismiss();
				} catch (Exception e)
				{
				}
			}
		});
		btnSelect.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				final String closeSt=edit.getText().toString();
				if(closeSt==null||closeSt.equals("")){
					ToastManager.getInstance(MyOrderActivity.instance).showToast("请输入关闭原因");
				}else{
				sendClose(StringUtil.Object2String(map.get("menu_orderlist_id")),closeSt,poSt);				
				baseDialog2.dismiss();
				}
			}
		});  
     }
	
	/**
	 * The params carry order_id, closer set to 1 and the reason. On code 0, the request_params are
	 * attached to the CLOSE message so the handler can read order_id and reason from them; the
	 * position argument is not used to locate the row.
	 */
	private synchronized void sendClose(String order_id,final String closeSt,final int position) 
	{

		if (NetworkUtil.isOnline(this)) 
		{
			mHandler.sendEmptyMessage(HANDLE_MESSAGE_WHAT_START);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("order_id", order_id);
			params.put("closer", 1);
			params.put("reason", closeSt);
			try
			{
				DE.serverCall("takeout/close_order", params,new ServerCallback()
				{
					@Override
					public boolean serverCallback(String name, Object data,boolean success, int code, String desc,Map<String, Object> request_params) 
					{
						Log.i("MyOrderActivity", "" + data);
						if (code == 0) 
						{
							try 
							{
								
								Log.d("", "请求参数=" + request_params);
								Log.d("", "FLAG------returndata=" + data);								
								// sendToTarget delivers to mHandler, the Handler given to obtain,
								// just as sendMessage does on the other paths.
								Message.obtain(mHandler, HANDLE_MESSAGE_WHAT_MENUORDERLIST_CLOSE,request_params).sendToTarget();
								
							} catch (Exception e) 
							{
								Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_GETREQD_FAILURES,"数据获取/解析失败...");
								mHandler.sendMessage(msg);
								e.printStackTrace();
							}
						} else if(code==1001)
						{
							Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_REQD_INDICATE, desc);
							mHandler.sendMessage(msg);
							
						}else 
						{
							Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_GETREQD_SUCCESS,desc);
							mHandler.sendMessage(msg);

						}
						return false;
					}
				});
			} catch (Exception e) 
			{
				e.printStackTrace();			
			}
		} else
		{
			ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
		}
	}
	
	
	/**
	 * Built like the close dialog, plus a label showing what DateUtil.getBetweenMinute returns for
	 * the row's menu_orderlist_createtime. An empty complaint is refused with a toast.
	 */
	public void initTakeOutComplain(int position) 
    {
		if (baseDialog1 == null) 
		{
			baseDialog1 = new CustomDialog(this);
		}
		final  Map<String, Object> map =mProList.get(position);
		final int poSt=position;
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_takeout_complain, null);
		baseDialog1.setDialogView(view);
		baseDialog1.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth() - 30, display.getHeight());
		baseDialog1.setDialgCancelOutSide(true);
		baseDialog1.setCancelable(true);
		baseDialog1.show();
		TextView tv_storename = (TextView) view.findViewById(R.id.tv_storename);
		tv_storename.setText("商铺："+StringUtil.Object2String(map.get("store_name")));
		TextView timeless=(TextView) view.findViewById(R.id.tv_timed);
		String createTime=StringUtil.Object2String(map.get("menu_orderlist_createtime"));
		Log.d("time", createTime);
		timeless.setText(""+ DateUtil.getBetweenMinute(createTime));		
		Button btnSelect = (Button) view.findViewById(R.id.bt_complain);
		final  EditText edit=(EditText)view.findViewById(R.id.et_userComplain);
		Button btn_exit = (Button) view.findViewById(R.id.bt_Cancel);
		
		btn_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				try
				{
					baseDialog1.dismiss();
				} catch (Exception e)
				{
				}
			}
		});
		btnSelect.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				final String comp=edit.getText().toString();
				if(comp==null||comp.equals("")){
					ToastManager.getInstance(MyOrderActivity.instance).showToast("请输入投诉内容");
				}else{
				sendComplain(StringUtil.Object2String(map.get("menu_orderlist_id")),comp,poSt);				
				baseDialog1.dismiss();
				}
			}
		});  
     }
	
	
	
	/**
	 * Posts order_id and the complaint text. On code 0, the UNCOMPLAIN message carries
	 * request_params so the handler can find the row by order_id and mark its status.
	 */
	private synchronized void sendComplain(String order_id,final String complain,final int position) 
	{

		if (NetworkUtil.isOnline(this)) 
		{
			mHandler.sendEmptyMessage(HANDLE_MESSAGE_WHAT_START);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("order_id", order_id);
			params.put("complain", complain);
			try
			{
				DE.serverCall("takeout/complain", params,new ServerCallback()
				{
					@Override
					public boolean serverCallback(String name, Object data,boolean success, int code, String desc,Map<String, Object> request_params) 
					{
						Log.i("MyOrderActivity", "" + data);
						if (code == 0) 
						{
							try 
							{
								
								Log.d("", "请求参数=" + request_params);
								Log.d("", "FLAG------returndata=" + data);								
								Message.obtain(mHandler, HANDLE_MESSAGE_WHAT_MENUORDERLIST_UNCOMPLAIN,request_params).sendToTarget();
								
							} catch (Exception e) 
							{
								Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_GETREQD_FAILURES,"数据获取/解析失败...");
								mHandler.sendMessage(msg);
								e.printStackTrace();
							}
						} else if(code==1001)
						{
							Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_REQD_INDICATE, desc);
							mHandler.sendMessage(msg);
							
						}else 
						{
							Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_GETREQD_SUCCESS,desc);
							mHandler.sendMessage(msg);

						}
						return false;
					}
				});
			} catch (Exception e) 
			{
				
			}
		} else
		{
			ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
		}
	}
	
	/**
	 * Reached from the row's arrival button, with the row position.
	 */
	@Override
	public void onOverClickHappen(int position) {
		initTakeOutSure(position);
		
	}
	
	/**
	 * This dialog has no text input: the confirm button sends the status change for the captured
	 * row map straight away and dismisses the dialog.
	 */
	public void initTakeOutSure(int position) 
    {
		if (baseDialog == null) 
		{
			baseDialog = new CustomDialog(this);
		}
		final  Map<String, Object> map =mProList.get(position);
		final int poSt=position;
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();

		LayoutInflater inflater = LayoutInflater.from(this);
		View view = inflater.inflate(R.layout.dialog_takeout_arrive, null);
		baseDialog.setDialogView(view);
		baseDialog.setDialogPostion(Gravity.CENTER, 0, 0, display.getWidth() - 30, display.getHeight());
		baseDialog.setDialgCancelOutSide(true);
		baseDialog.setCancelable(true);
		baseDialog.show();
		 
		Button btnSelect = (Button) view.findViewById(R.id.btn_arrive);
		Button btn_exit = (Button) view.findViewById(R.id.btn_exit);
		
		btn_exit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) 
			{
				try
				{
					baseDialog.dismiss();
				} catch (Exception e)
				{
				}
			}
		});
		btnSelect.setOnClickListener(new OnClickListener() 
		{

			@Override
			public void onClick(View v) 
			{
				sendTakeOutSure(map,poSt);				
				baseDialog.dismiss();
			}
		});    
        
	    }
	
	
	/**
	 * The order id is taken from the row map given, not from the position. On code 0, FINISH
	 * carries request_params, and the handler finds the row by order_id and updates its status
	 * text.
	 */
	private synchronized void sendTakeOutSure( final Map<String, Object> map,final int position) 
	{

		if (NetworkUtil.isOnline(this)) 
		{
			mHandler.sendEmptyMessage(HANDLE_MESSAGE_WHAT_START);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("order_id", StringUtil.Object2String(map.get("menu_orderlist_id")));
			params.put("status",3);
			try
			{
				DE.serverCall("takeout/set_status", params,new ServerCallback()
				{
					@Override
					public boolean serverCallback(String name, Object data,boolean success, int code, String desc,Map<String, Object> request_params) 
					{
						Log.i("MyOrderActivity", "" + data);
						if (code == 0) 
						{
							try 
							{
								
								Log.d("", "请求参数=" + request_params);
								Log.d("", "FLAG------returndata=" + data);								
								Message.obtain(mHandler, HANDLE_MESSAGE_WHAT_MENUORDERLIST_FINISH,request_params).sendToTarget();
								
							} catch (Exception e) 
							{
								Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_GETREQD_FAILURES,"数据获取/解析失败...");
								mHandler.sendMessage(msg);
								e.printStackTrace();
							}
						} else if(code==1001)
						{
							Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_REQD_INDICATE, desc);
							mHandler.sendMessage(msg);
							
						}else 
						{
							Message msg = Message.obtain(mHandler,HANDLE_MESSAGE_WHAT_GETREQD_SUCCESS,desc);
							mHandler.sendMessage(msg);

						}
						return false;
					}
				});
			} catch (Exception e) 
			{
				
			}
		} else
		{
			ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
		}
	}
	/**
	 * Reads the row's menu_orderlist_content text and parses it as a JSON array of items,
	 * appending one map per item to the list passed in. A JSONException is logged, and any maps
	 * added before it stay in the list.
	 */
	private void getSelectOrder(int arg2,List<Map<String, Object>> listmap) {
		
		try {
			String data=mProList.get(arg2).get("menu_orderlist_content").toString();
			TakeoutPinglunActivity.menu_orderlist_id=mProList.get(arg2).get("menu_orderlist_id").toString();
			// Every backslash is removed, including any that appear inside item names, before the
			// text is parsed.
			data=data.replace("\\","");
			// Wrapping the text under a value key lets JSONObject parse it. The cast to JSONArray
			// means content that is not an array throws ClassCastException, not JSONException.
			JSONObject jsonobject = new JSONObject("{\"value\":"+data+"}");			
			JSONArray array = (JSONArray) jsonobject.get("value");
			
			// Example: content text
			// [{"buyNum":2,"menu_products_name":"A","menu_products_price":9}] yields one map with
			// buyNum "2", name "A" and price "9", all stored as strings.
			for (int i = 0; i < array.length(); i++) {
				Map<String, Object> map=new HashMap<String, Object>();
				JSONObject ob = (JSONObject) array.get(i);
				map.put("buyNum", ob.get("buyNum").toString());
				map.put("menu_products_name", ob.get("menu_products_name").toString());
				map.put("menu_products_price", ob.get("menu_products_price").toString());
				listmap.add(map);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
}
