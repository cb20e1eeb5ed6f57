/*
 * Shows the user's completed group-buy orders, requesting state 3 from the "orderlist/tuanorder"
 * service five at a time, with the user's token and member id from DE. A header pull reloads page
 * 1, a footer pull appends the next page, and the reload image on the failure panel requests page
 * 1 again. Every request first posts code 0 so the progress dialog appears. The server callback
 * updates the shared mOrderLists and curPage, then posts a result code to mHandler. The handler
 * closes the dialog, calls cotrolFailWidgetMiss to switch between the list and the failure panel,
 * and redraws the adapter.
 */
package com.lanbetra.xikou.ui.activity.groupbuy.orderlist;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.groupbuy.GroupBuyDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.GroupOrderListAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.CheckIsLogin;
import com.lanbetra.xikou.utils.ExceptionUtils;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FinishGroupOrderFragment extends Fragment {

	private List<Map<String, Object>> mOrderLists = new ArrayList<Map<String,Object>>();
	private GroupOrderListAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	private ProgressDialog mProgressDialog;
	private ListView listView;
	private String userId = "",state="";
	private int curPage = 1, pageSize = 5;
	private LinearLayout linear_showFail;
	private View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.activity_finish_group_order, null);
		try {
			// The failure panel stays hidden until a load result or the offline check decides what
			// to show.
			view.findViewById(R.id.linear_showFail).setVisibility(View.GONE);
			if(!CheckIsLogin.checkIsLogin()){
				userId = DE.getUserId();
			}
			Log.i("", "--->userId:"+userId);
			linear_showFail = (LinearLayout)view.findViewById(R.id.linear_showFail);
			((ImageView)view.findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					getGroupOrderList(curPage, false,1);	
				}
			});
			mPullToRefreshView = (PullToRefreshView)view.findViewById(R.id.group_order_pulltorefreshview);
			listView = (ListView)view.findViewById(R.id.lv_group_order_list);
			adapter = new GroupOrderListAdapter(getActivity());
			adapter.setList(mOrderLists);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					try {
						// Any exception here, including a position outside mOrderLists, is
						// swallowed, so the click does nothing.
						Map<String, Object> map = mOrderLists.get(position);
						Intent intent = new Intent(getActivity(), GroupBuyDetailActivity.class);
						intent.putExtra("group_id", StringUtil.Object2String(map.get("group_id")));
						startActivity(intent);
					} catch (Exception e) {}
				}
			});

			mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
					mOrderLists.clear();
					adapter.notifyDataSetChanged();
					// Header refresh clears the rows first and then asks for page 1 as a replace.
					getGroupOrderList(1, false,3);
				}
			});

			mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
				@Override
				public void onFooterRefresh(PullToRefreshView view) {
					// curPage is advanced before the request; the callback undoes this if the load
					// fails.
					getGroupOrderList(++curPage, true,3);	
				}
			});

			//网络连接判断
			if(NetworkUtil.isOnline(getActivity())){
				if(DE.isLogin()){//判断是否登录
					getGroupOrderList(1,false,3);
				}else{
					// A logged-out user is sent to LoginActivity, and no request is made.
					startActivity(new Intent(getActivity(), LoginActivity.class));
				}
			}else{
				//根据联网情况控制失败界面显示
				cotrolFailWidgetMiss(false,false);
				// Offline: the panel shows the no-network hint and image, and nothing is requested
				// until the reload image is tapped.
				ToastManager.getInstance(getActivity()).showToast("请检查你的网络连接");
			}
			((ImageView)view.findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					// A reload tap on the failure panel asks for page 1 and replaces whatever is
					// listed.
					getGroupOrderList(1, false,3);
				}
			});

		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
		return view;
	}

	/**
	 *获取已完成订单数据
	 * @param curPage2
	 * @param isLoadMore
	 * @param state
	 */
	private  synchronized void getGroupOrderList(int curPage2, final boolean isLoadMore,int state) {
		// Code 0 goes through mHandler, so the dialog opens for every request, pull refreshes
		// included. Codes 1, 1001 and 1002 close it.
		mHandler.sendEmptyMessage(0);

		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", curPage2);
		// Each request carries the stored token and user id from DE and asks for state 3.
		params.put("token", DE.getUserPassword());
		params.put("memberid", DE.getUserId());
		params.put("pageSize", pageSize);
		params.put("loadMore", isLoadMore);
		params.put("state", 3);
		DE.serverCall("orderlist/tuanorder", params, new ServerCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String servicename, Object returnvalue, boolean success, int error_code, String message,
										  final Map<String, Object> request_params) {
				if(success){
					//日志中不输出token
					Map<String, Object> loggedParams = request_params == null ? null : new HashMap<String, Object>(request_params);
					if(loggedParams != null){
						loggedParams.remove("token");
					}
					Log.i("", "--->request_params:"+loggedParams);
					Log.i("", "--->data:"+returnvalue);
					try {
						// A missing loadMore entry counts as a replace, and a replace resets
						// curPage to 1.
						boolean isLoadMore = (boolean)(request_params.get("loadMore")==null?false:request_params.get("loadMore"));
						if(isLoadMore){
							mOrderLists.addAll((List<Map<String, Object>>)returnvalue);
						}else{
							mOrderLists.clear();
							curPage = 1;
							mOrderLists.addAll((List<Map<String, Object>>)returnvalue);
						}
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						// isLoadMore here is the method parameter, since the local from the try
						// block is out of scope.
						if(isLoadMore){
							curPage--;
						}
						Message msg=Message.obtain(mHandler,1001,"数据获取/解析失败...");
						mHandler.sendMessage(msg);
						ExceptionUtils.handleException(e);
					}
				}else{
					if(isLoadMore){
						curPage--;
					}
					Message msg=Message.obtain(mHandler,1002,message);
					mHandler.sendMessage(msg);
				}
				return false;
			}
		});
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:showProgress();break;
			case 1:
				//关闭等待框
				closeProgress();
				//更新UI
				mPullToRefreshView.onRefreshComplete();
				// With rows, the list is shown. With none, the panel shows the no-data hint, and
				// its image can be tapped to retry.
				if(mOrderLists.size() > 0){
					//有数据加载 //根据联网情况控制失败界面显示
					cotrolFailWidgetMiss(true,true);
				}else{//  未加载到数据
					cotrolFailWidgetMiss(true,false);
				}
				adapter.setList(mOrderLists);
				adapter.notifyDataSetChanged();
				break;	
			// Both failure codes are handled alike, and their message text is shown.
			case 1001://数据获取/解析失败
			case 1002://请求失败
				closeProgress();
				// A 1002 whose server message is null shows no toast at all.
				if (msg.obj != null) {
					ToastManager.getInstance(getActivity()).showToast(msg.obj.toString());
				}
				// On failure, rows already loaded stay visible. Only an empty list switches to the
				// no-data panel, never the no-network panel.
				if(mOrderLists.size() > 0){
					//根据联网情况控制失败界面显示
					cotrolFailWidgetMiss(true,true);
				}else{
					//根据联网情况控制失败界面显示
					cotrolFailWidgetMiss(true,false);
				}
				mPullToRefreshView.onRefreshComplete();
				break;

			default:
				break;
			}
		}
	};

	/**打开ProgressDialog*/
	protected void showProgress() {
		try {
			// Built lazily on first use; the back key can cancel it, but a touch outside cannot.
			if(mProgressDialog == null){
				mProgressDialog = new ProgressDialog(getActivity());
				mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				mProgressDialog.setMessage("数据正在加载中...");
				mProgressDialog.setCancelable(true);//按返回键取消
				mProgressDialog.setCanceledOnTouchOutside(false);
			}
			if(!mProgressDialog.isShowing())
				mProgressDialog.show();
		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
	}

	/**关闭ProgressDialog*/
	protected void closeProgress() {
		try {
			if(mProgressDialog!= null &&mProgressDialog.isShowing())
				mProgressDialog.dismiss();
		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
	}

	//根据联网情况控制失败界面的显示与隐藏
	public void cotrolFailWidgetMiss(boolean ifConnetNet,boolean ifpostData){
		// ifConnetNet false always shows the no-network hint and ignores ifpostData. true/true
		// shows the list, and true/false shows the no-data hint. The hint image is also the reload
		// button.
		if(ifConnetNet){
			if(ifpostData){//从网络中获取到数据
				mPullToRefreshView.setVisibility(View.VISIBLE);
				view.findViewById(R.id.linear_showFail).setVisibility(View.GONE);
			}else{
				mPullToRefreshView.setVisibility(View.GONE);
				((ImageView)view.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView)view.findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				view.findViewById(R.id.linear_showFail).setVisibility(View.VISIBLE);
			}
		}else{
			mPullToRefreshView.setVisibility(View.GONE);
			((TextView)view.findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView)view.findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			view.findViewById(R.id.linear_showFail).setVisibility(View.VISIBLE);
		}
	}
}
