/*
 * Shows a store's comments in a paged pull-to-refresh list, filtered by a type picked from a
 * four-button radio group. Every load goes through getCommentList, which posts a progress code,
 * calls "index/commentlist", and in its callback either appends to or replaces mCommentList before
 * sending a result code to mHandler. The handler refreshes the adapter and, through
 * cotrolFailWidgetMiss, switches between the list and a fail/empty panel. curPage tracks the last
 * page loaded, and failed load-more requests roll it back. When the count extra is zero, only a
 * dialog is shown and none of the list setup runs.
 */
package com.lanbetra.xikou.ui.activity.detail;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.CommentListAdapter;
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
 * 更多评论页面
 *
 */
public class MoreCommentActivity extends BaseActivity {

	private PullToRefreshView mPullToRefresLayout;
	private ListView listView;
	private CommentListAdapter adapter;

	/**
	 * Last loaded page: a footer pull pre-increments it, and a successful fresh load resets it to
	 * 1.
	 */
	private int curPage = 1;
	private int pageSize = 20;
	private List<Map<String, Object>> mCommentList = new ArrayList<Map<String, Object>>();
	private String store_id;
	private View emptyLinLayout;
	private String count;
	private LinearLayout linear_showFail;
	
	private RadioGroup main_radio;
	/**
	 * Filter sent as "type"; the radio listener returns early when the same value is re-selected,
	 * so no duplicate reload is made.
	 */
	private String type = "1";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_more_comment);
		
		this.findViewById(R.id.linearshow).setVisibility(View.GONE);
		((TextView)findViewById(R.id.common_title_tx)).setText("\u6240\u6709\u8bc4\u8bba");
		
		
		
		main_radio =(RadioGroup) findViewById(R.id.main_radio);
		Intent intent = getIntent();
		if (intent != null) {
			store_id = intent.getStringExtra("company_id");
			count = intent.getStringExtra("count");
		}
		Log.i("","--->store_id:"+store_id+"--->count:"+count);

		emptyLinLayout = findViewById(R.id.morecomment_no_data_page);
		linear_showFail = (LinearLayout)findViewById(R.id.linear_showFail);
		
		// count arrives as a string extra; zero shows a non-cancelable dialog whose button
		// finishes the activity, and in that branch the list, adapter, refresh layout and
		// listeners are never set up.
		if(Integer.parseInt(count)==0){

			AlertDialog.Builder dialog = new AlertDialog.Builder(this);  
			  dialog.setTitle("\u63d0\u793a:");  
			  dialog.setMessage("\u62b1\u6b49\uff0c\u6682\u65f6\u6ca1\u6709\u66f4\u591a\u8bc4\u8bba...");  
			  dialog.setCancelable(false);
			  dialog.create();
			  dialog.setPositiveButton("\u786e\u5b9a", new DialogInterface.OnClickListener() {

				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  dialog.dismiss();
					  MoreCommentActivity.this.finish();
				  }
			  });  
			  dialog.show();
		}else{
			mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.morecomment_refresh_layout);
			listView = (ListView) findViewById(R.id.morecomment_listview);

			adapter = new CommentListAdapter(this);
			adapter.setList(mCommentList);
			listView.setAdapter(adapter);
			
			mPullToRefresLayout
					.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
						@Override
						public void onHeaderRefresh(PullToRefreshView view) {
							// Header pull empties the list before the request and then reloads
							// page 1 as a replacement.
							mCommentList.clear();
							getCommentList(store_id, 1, false,type);
						}
					});
			mPullToRefresLayout
					.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
						@Override
						public void onFooterRefresh(PullToRefreshView view) {
							// Requests the next page with loadMore true, e.g. after page 2 it asks
							// for 3; if that load fails, the callback puts curPage back to 2 so
							// the next pull retries page 3.
							getCommentList(store_id, ++curPage, true,type);
						}
					});
			if (NetworkUtil.isOnline(this))
				getCommentList(store_id, curPage, false,type);
			else{
				// Passing false for ifConnetNet selects the network-failure hint and image in the
				// fail panel.
				cotrolFailWidgetMiss(false, false);
				ToastManager.getInstance(this)
				.showToast("\u83b7\u53d6\u6570\u636e\u5931\u8d25\uff01\u8bf7\u68c0\u67e5\u60a8\u7684\u7f51\u7edc");
			}
			
			
			((ImageView)findViewById(R.id.iv_reloadData)).setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The retry image in the fail panel reloads page 1 fresh with the current
					// type.
					getCommentList(store_id, 1, false,type);
				}
			});
			
			main_radio.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					
					// The four known ids map to types "1" to "4"; any other id leaves type
					// unchanged but still triggers a reload.
					if(checkedId== R.id.my_jilu1){
						if(type.equals("1")){
							return;
						}
						type="1";
					}else if(checkedId==R.id.my_jilu2){
						if(type.equals("2")){
							return;
						}
						type="2";
					}else if(checkedId==R.id.my_jilu3){
						if(type.equals("3")){
							return;
						}
						type="3";
					}else if(checkedId==R.id.my_jilu4){
						if(type.equals("4")){
							return;
						}
						type="4";
					}
					getCommentList(store_id, 1, false,type);
				}
			});
			
			
		}
		
	}

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
	
			case 1:
				closeProgress();
				// A non-empty list shows the list; an empty result shows the no-data panel
				// instead.
				if(mCommentList.size()>0){
					cotrolFailWidgetMiss(true, true);
				}else{
					cotrolFailWidgetMiss(true, false);
				}
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mCommentList);
				adapter.notifyDataSetChanged();
				break;
			case 1001:
			case 1002:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				cotrolFailWidgetMiss(true, false);
				if (msg.obj != null)
					ToastManager.getInstance(MoreCommentActivity.this)
							.showToast(msg.obj+"");
				break;
			case 1003:
				closeProgress();
				mPullToRefresLayout.onRefreshComplete();
				ToastManager.getInstance(MoreCommentActivity.this).showToast("\u83b7\u53d6\u8bc4\u8bba\u5931\u8d25,\u8bf7\u7a0d\u5019\u518d\u8bd5");
				cotrolFailWidgetMiss(true, false);
				break;
			}
		}
	};
	
	/**
	 * The callback reads loadmore back from request_params to decide between appending and
	 * replacing; page is captured so failures can roll back curPage.
	 */
	private synchronized void getCommentList(final String company,
			final int page, final boolean loadMore,String type) {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("id", company);
		params.put("page", page);
		params.put("pagesize", pageSize);
		params.put("loadmore", loadMore);
		params.put("type", type);
		// The map's string form is taken before this put, so the stored value lists only the five
		// entries above.
		params.put("index/commentlist", params.toString());
		try {
			DE.serverCall("index/commentlist", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("index/commentlist", data+"");
					if (success) {
						try {
							// A missing loadmore value is treated as a fresh load.
							boolean more = request_params.get("loadmore") == null ? false
									: (Boolean) request_params.get("loadmore");
							if (more) {
								mCommentList.addAll((List<Map<String, Object>>) data);
							} else {
								// A fresh load replaces the whole list and resets curPage to 1.
								mCommentList.clear();
								curPage = 1;
								mCommentList.addAll((List<Map<String, Object>>) data);
							}
							mHandler.sendEmptyMessage(1);
						} catch (Exception e) {
							// A parse or cast failure rolls back the page counter only for
							// load-more requests, e.g. page 3 goes back to curPage 2.
							if (loadMore)
								curPage = page - 1;
							Message msg = Message.obtain(mHandler, 1001,
									"\u6570\u636e\u83b7\u53d6/\u89e3\u6790\u5931\u8d25...");
							mHandler.sendMessage(msg);
							e.printStackTrace();
						}
					} else {
						if (loadMore)
							curPage = page - 1;
						// Carries the server's desc as the toast text; the handler shows it only
						// when it is non-null.
						Message msg = Message.obtain(mHandler, 1002, desc);
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			if (loadMore)
				curPage = page - 1;
			mHandler.sendEmptyMessage(1003);
		}

	}
	
	/**
	 * When ifConnetNet is false, the network-failure hint is shown; when it is true with data, the
	 * list is visible and the panel hidden; when it is true without data, the no-data hint is
	 * shown. The list is hidden in both failure cases.
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {

		if (ifConnetNet) {
			if (ifpostData) {
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.GONE);
			} else {
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData))
						.setImageResource(R.drawable.png_nodata);

				((TextView) findViewById(R.id.tv_showhintinfo))
						.setText("\u6ca1\u6709\u641c\u7d22\u5230\u6570\u636e,\u70b9\u51fb\u91cd\u8bd5\uff01");
				((LinearLayout) findViewById(R.id.linear_showFail))
						.setVisibility(View.VISIBLE);
			}
		} else {
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo))
					.setText("\u7f51\u7edc\u8fde\u63a5\u5931\u8d25,\u8bf7\u8bbe\u7f6e\u7f51\u7edc!");
			((ImageView) findViewById(R.id.iv_reloadData))
					.setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail))
					.setVisibility(View.VISIBLE);
		}
	}

}
