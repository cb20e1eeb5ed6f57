/*
 * Shows the current user's points-exchange records page by page in a pull-to-refresh list, reusing
 * the shared notes layout with its own title. A header pull reloads page 1 and a footer pull asks
 * for the next page; both go through getCommentList to
 * DE.serverCall("duihuan/pointconversionlist"). Its callback updates mProList and curPage and
 * posts a code to mHandler. mHandler drives this class's own cotrolFailWidgetMiss, which toggles
 * between the list, a no-data panel and a no-network panel. A server result code of 1001 sends the
 * user to login.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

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
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.GoodsNotesAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Goods_Notes_Activity extends BaseActivity {
	private GoodsNotesAdapter adapter;
	private ListView listView;
	private PullToRefreshView mPullToRefresLayout;
	/**
	 * Last page requested. Footer pulls increment it first, a failed load-more decrements it, and
	 * a successful full reload resets it to 1.
	 */
	private int curPage = 1;
	/**
	 * Five rows per request.
	 */
	private int pageSize = 5;
	private String companyId;
	/**
	 * Shared with the adapter as the same instance; the callbacks append to it or clear it in
	 * place.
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
		// Replaces the title of the shared notes layout for this list.
		TextView tv = (TextView) findViewById(R.id.listnote_title_tx);
		tv.setText("积分兑换记录");
		companyId = getIntent().getStringExtra("company_id");
		mPullToRefresLayout = (PullToRefreshView) findViewById(R.id.listnote_notes_layout);
		listView = (ListView) findViewById(R.id.listnote_notes_listview);
		adapter = new GoodsNotesAdapter(this);
		adapter.setList(mProList);
		listView.setAdapter(adapter);
		mPullToRefresLayout
				.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {

					@Override
					public void onHeaderRefresh(PullToRefreshView view) {
						// Clears the data before the reply arrives. curPage is reset only when the
						// reload succeeds.
						mProList.clear();
						Log.d("", "FLAG---ref--=setOnHeaderRefreshListener");
						getCommentList(1, false);
					}
				});
		mPullToRefresLayout
				.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {

					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// With curPage 1 this requests page 2; on failure the callback restores 1.
						getCommentList(++curPage, true);
					}
				});
		if (NetworkUtil.isOnline(this)) {
			getCommentList(curPage, false);
		} else {
			// Offline at start: the list is hidden, the network-failure text and image are shown,
			// and no request is made.
			cotrolFailWidgetMiss(false, false);
		}

	}

	@Override
	public void leftbuttonclick(View view) {
		finish();

	}

	private synchronized void getCommentList(int page, final boolean loadMore) {
		// Queues the progress indicator ahead of any reply message.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("page", page);
		params.put("pagesize", pageSize);
		params.put("user_id", DE.getUserId());

		DE.serverCall("duihuan/pointconversionlist", params,
				new ServerCallback() {

					@Override
					public boolean serverCallback(String name, Object data,
                                                  boolean request_status, int result_code,
                                                  String result_desc, Map<String, Object> request_params) {
						// Logs the raw payload before the status is checked, so failures are
						// logged too.
						Log.i("duihuan/pointconversionlist", ""+data);
						if (request_status) {
							try {
								Log.d("", "请求参数=" + request_params);

								if (loadMore) {
									// A non-List or null payload throws here and is caught below
									// as handler code 1001.
									mProList.addAll((List<Map<String, Object>>) data);
								} else {

									mProList.clear();
									curPage = 1;
									mProList.addAll((List<Map<String, Object>>) data);
								}
								mHandler.sendEmptyMessage(1);
							} catch (Exception e) {
								if (loadMore) {
									curPage--;
								}
								Message msg = Message.obtain(mHandler, 1001,"数据获取/解析失败...");
								mHandler.sendMessage(msg);
								e.printStackTrace();
							}
						} else {
							if (loadMore) {
								curPage--;
							}
							// The server's result code 1001 becomes handler code 1003, which
							// forces login; any other failure becomes 1002.
							if (result_code == 1001) {
								Message msg = Message.obtain(mHandler, 1003,result_desc);
								mHandler.sendMessage(msg);
							} else {
								Message msg = Message.obtain(mHandler, 1002,result_desc);
								mHandler.sendMessage(msg);
							}
						}
						return false;
					}
				});
	}

	/**
	 * Bound to the thread that constructs the activity, so every view change below runs there even
	 * if the server callback does not.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// A non-empty list keeps the list visible; an empty one shows the no-data panel.
				if (mProList.size() != 0) {
					cotrolFailWidgetMiss(true, true);
				} else {
					cotrolFailWidgetMiss(true, false);
				}
				mPullToRefresLayout.onRefreshComplete();
				adapter.setList(mProList);
				adapter.notifyDataSetChanged();
				break;
			// Both failure codes keep any rows already loaded and show the message, if present, as
			// a toast.
			case 1001:// 1001=request_status成功获取/解析数据失败...
			case 1002:// request_status=false
				closeProgress();
				if (mProList.size() != 0) {
					cotrolFailWidgetMiss(true, true);
				} else {// 集合没有数据
					cotrolFailWidgetMiss(true, false);
				}
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager
							.getInstance(Goods_Notes_Activity.this)
							.showToast(msg.obj.toString());
				}
				break;
			case 1003:
				closeProgress();
				if (mProList.size() != 0) {
					cotrolFailWidgetMiss(true, true);
				} else {// 集合没有数据
					cotrolFailWidgetMiss(true, false);
				}
				mPullToRefresLayout.onRefreshComplete();
				if (msg.obj != null) {
					ToastManager
							.getInstance(Goods_Notes_Activity.this)
							.showToast(msg.obj.toString());
				}
				// After the toast, opens the login screen and finishes this one.
				Intent intent = new Intent(Goods_Notes_Activity.this,LoginActivity.class);
				startActivity(intent);
				Goods_Notes_Activity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * 网络开始加载数据、加载失败缺省提示。
	 * 
	 * @param ifConnetNet
	 *            true=判断是本地或其他原因，false=判断网络。
	 * @param ifpostData
	 *            true=有数据，false=数据列表为空。
	 */
	public void cotrolFailWidgetMiss(boolean ifConnetNet, boolean ifpostData) {
		((LinearLayout) findViewById(R.id.linear_loading)).setVisibility(View.GONE);
		((ImageView) findViewById(R.id.iv_reloadData)).setVisibility(View.VISIBLE);
		((TextView) findViewById(R.id.tv_showhintinfo)).setVisibility(View.VISIBLE);
		// The loading row is always hidden and the retry image and hint always made visible before
		// branching. With ifConnetNet true, ifpostData picks between showing the list and showing
		// the no-data panel.
		if (ifConnetNet) {
			// Data present: the list is shown and the failure panel hidden.
			if (ifpostData) {
				mPullToRefresLayout.setVisibility(View.VISIBLE);
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
			} else{
				// No rows: the list is hidden and the panel shows the no-data image with a retry
				// hint.
				mPullToRefresLayout.setVisibility(View.GONE);
				((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
				((TextView) findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
				((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);	
			}
		} else{
			// Network case: the list is hidden and the panel shows the no-connection image and
			// text.
			mPullToRefresLayout.setVisibility(View.GONE);
			((TextView) findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
			((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
			((LinearLayout) findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
		}
	}
}
