/*
 * Shows the signed-in user's group-buy orders as a paged list, five per page, fetched from the
 * "orderlist/tuanorder" service through DE.serverCall. onCreateView wires the adapter to the
 * shared mOrderLists list. A pull-down on the header reloads page 1, and a pull-up on the footer
 * asks for the next page. The first page loads only when the device is online and DE reports a
 * login; otherwise the empty layout is shown. The server callback replaces or extends mOrderLists
 * and keeps curPage in step, then posts a message code to mHandler. The handler refreshes the
 * adapter, shows failure toasts and switches the empty layout on or off.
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
import android.widget.LinearLayout;
import android.widget.ListView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.groupbuy.GroupBuyDetailActivity;
import com.lanbetra.xikou.ui.adapter.GroupOrderListAdapter;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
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

public class AvailableGroupOrderFragment extends Fragment {

	private LinearLayout emptyLayout;
	/**
	 * The single list shared by the adapter, the item-click handler and the server callback; the
	 * callback changes it and mHandler then notifies the adapter.
	 */
	private List<Map<String, Object>> mOrderLists = new ArrayList<Map<String,Object>>();
	private GroupOrderListAdapter adapter;
	private PullToRefreshView mPullToRefreshView;
	private ProgressDialog mProgressDialog;
	private ListView listView;
	private String userId = "",state="";
	/**
	 * curPage holds the last page requested, and footer refreshes advance it. pageSize is sent
	 * unchanged with every request.
	 */
	private int curPage = 1, pageSize = 5;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_avail_group_order, null);
		try {
			if(!CheckIsLogin.checkIsLogin()){
				userId = DE.getUserId();
			}
			Log.i("", "--->userId:"+userId);

			emptyLayout = (LinearLayout)view.findViewById(R.id.layout_avorder_no_data_page);
			emptyLayout.setOnClickListener(listener);
			mPullToRefreshView = (PullToRefreshView)view.findViewById(R.id.group_order_pulltorefreshview);
			listView = (ListView)view.findViewById(R.id.lv_group_order_list);
			adapter = new GroupOrderListAdapter(getActivity());
			adapter.setList(mOrderLists);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
					// The click position is used directly as an index into mOrderLists.
					Map<String, Object> map = mOrderLists.get(position);
					Intent intent = new Intent(getActivity(), GroupBuyDetailActivity.class);
					intent.putExtra("group_id", StringUtil.Object2String(map.get("group_id")));
					startActivity(intent);
				}
			});

			mPullToRefreshView.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
				@Override
				public void onHeaderRefresh(PullToRefreshView view) {
					// Clearing and notifying before the request empties the rows at once; page 1
					// is then requested as a replace, not an append.
					mOrderLists.clear();
					adapter.notifyDataSetChanged();
					getGroupOrderList(1, false);
				}
			});

			mPullToRefreshView.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
				@Override
				public void onFooterRefresh(PullToRefreshView view) {
					// The pre-increment stores the page being requested: from 1 this asks for page
					// 2, and a failed callback decrements curPage back to 1.
					getGroupOrderList(++curPage, true);	
				}
			});

			//网络连接判断
			if(NetworkUtil.isOnline(getActivity())){
				// When offline or logged out no request is made; the empty layout appears, and
				// tapping it retries through listener.
				if(DE.isLogin()){//判断是否登录
					getGroupOrderList(1,false);
				}else{
					mPullToRefreshView.setVisibility(View.GONE);
					emptyLayout.setVisibility(View.VISIBLE);
				}
			}else{
				mPullToRefreshView.setVisibility(View.GONE);
				emptyLayout.setVisibility(View.VISIBLE);
			}

		} catch (Exception e) {
			ExceptionUtils.handleException(e);
		}
		return view;
	}
	/**
	 * 获取团购订单列表
	 * @param curPage2
	 * @param isLoadMore
	 */
	private  synchronized void getGroupOrderList(int curPage2, final boolean isLoadMore) {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", curPage2);
		params.put("pageSize", pageSize);
		// The callback reads loadMore back from request_params to choose between appending and
		// replacing.
		params.put("loadMore", isLoadMore);
		params.put("state", state);
		DE.serverCall("orderlist/tuanorder", params, new ServerCallback() {

			@SuppressWarnings("unchecked")
			@Override
			public boolean serverCallback(String servicename, Object returnvalue, boolean success, int error_code, String message,
										  final Map<String, Object> request_params) {
				if(success){
					Log.i("", "--->request_params:"+request_params);
					Log.i("", "--->data:"+returnvalue);
					try {
						// A missing loadMore entry counts as a replace.
						boolean isLoadMore = (boolean)(request_params.get("loadMore")==null?false:request_params.get("loadMore"));
						if(isLoadMore){
							mOrderLists.addAll((List<Map<String, Object>>)returnvalue);
						}else{
							mOrderLists.clear();
							// A replace always restarts paging, so the next footer refresh asks
							// for page 2.
							curPage = 1;
							mOrderLists.addAll((List<Map<String, Object>>)returnvalue);
						}
						// Code 1 tells mHandler to close the progress dialog, end the refresh
						// animation and redraw the list.
						mHandler.sendEmptyMessage(1);
					} catch (Exception e) {
						// Here isLoadMore is the method parameter, because the local read from
						// request_params only exists inside the try block.
						if(isLoadMore) curPage--;
						Message msg=Message.obtain(mHandler,1001,"数据获取/解析失败...");
						mHandler.sendMessage(msg);
						ExceptionUtils.handleException(e);
					}
				}else{
					if(isLoadMore) curPage--;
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
			// Codes: 0 shows the progress dialog, 1 is success, 1001 is a parse failure with fixed
			// text, and 1002 is a server failure carrying the server's message.
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				//关闭等待框
				closeProgress();
				//更新UI
				mPullToRefreshView.onRefreshComplete();
				adapter.setList(mOrderLists);
				adapter.notifyDataSetChanged();
				break;	
			case 1001:
				//关闭等待框
				closeProgress();
				mPullToRefreshView.onRefreshComplete();
				ToastManager.getInstance(getActivity()).showToast(msg.obj==null?"获取数据失败！":msg.obj.toString(), 0);
				break;
			case 1002:
				//关闭等待框
				closeProgress();
				mPullToRefreshView.onRefreshComplete();
				ToastManager.getInstance(getActivity()).showToast(msg.obj==null?"获取数据失败！":msg.obj.toString(), 0);
				break;

			default:
				break;
			}
			// After a result code (1, 1001, 1002) with no rows, the empty layout is shown while
			// the refresh view's visibility is left as is. In every other case the empty layout is
			// hidden and the list is shown.
			if((msg.what == 1||msg.what == 1001||msg.what == 1002)&&mOrderLists.size()==0){
				emptyLayout.setVisibility(View.VISIBLE);
			}else{
				emptyLayout.setVisibility(View.GONE);
				mPullToRefreshView.setVisibility(View.VISIBLE);
			}
		}
	};
	/**打开ProgressDialog*/
	protected void showProgress() {
		try {
			// The dialog is built once on first use and reused afterwards; the isShowing check
			// stops a second show call.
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
	/**
	 * A tap on the empty layout reloads page 1 as a replace.
	 */
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.layout_avorder_no_data_page:
				getGroupOrderList(1,false);//数据重新加载
				break;
			}
		}
	};

}
