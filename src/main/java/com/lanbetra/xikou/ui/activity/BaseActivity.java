package com.lanbetra.xikou.ui.activity;

import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.views.CustomProgressDialog;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.lanbetra.xikou.utils.DateUtil;

/**
 * What every screen shares: the progress dialog, the title bar's back button and the end of a
 * list's pull to refresh.
 */
public class BaseActivity extends FragmentActivity {
	private CustomProgressDialog progressDialog;
	private CustomProgressDialog progressDialogStyle1;

	public void showProgress() {
		showProgress("正在加载...");
	}

	public void showProgress(String msg) {
		closeProgress();
		progressDialog = new CustomProgressDialog(this);
		progressDialog.showProgressDialog(msg);
	}

	protected void closeProgress() {
		if (progressDialog != null) {
			progressDialog.closeProgressDialog();
			progressDialog = null;
		}
	}

	/** A second progress dialog, shown and closed apart from the first. */
	public void showProgressDialog_style1(String msg) {
		closeProgress_style1();
		progressDialogStyle1 = new CustomProgressDialog(this);
		progressDialogStyle1.showProgressDialog(msg);
	}

	public void closeProgress_style1() {
		if (progressDialogStyle1 != null) {
			progressDialogStyle1.closeProgressDialog();
			progressDialogStyle1 = null;
		}
	}

	public void leftbuttonclick(View v) {
		finish();
	}

	/** Ends a list's refresh or load and stamps the time of the update. */
	public void onPullRefreshComplete(PullToRefreshListView view) {
		view.onPullDownRefreshComplete();
		view.onPullUpRefreshComplete();
		view.setLastUpdatedLabel(DateUtil.formatDateTime(System.currentTimeMillis()));
	}

	/** Ends a list's refresh or load; there is more to load only while full pages come back. */
	public void setCurIfPullLoadEnabled(PullToRefreshListView view, int curPage, int listSize, int pageSize) {
		onPullRefreshComplete(view);
		view.setHasMoreData(listSize >= curPage * pageSize);
	}

	/**
	 * Offline: hides the list and shows the no-connection panel (linear_showFail). Online: shows
	 * the list when there is data, else the no-data panel.
	 */
	public void cotrolFailWidgetMiss(PullToRefreshView list, boolean ifConnetNet, boolean ifpostData) {
		View fail = findViewById(R.id.linear_showFail);
		if (ifConnetNet && ifpostData) {
			list.setVisibility(View.VISIBLE);
			fail.setVisibility(View.GONE);
			return;
		}
		list.setVisibility(View.GONE);
		((ImageView) findViewById(R.id.iv_reloadData)).setImageResource(ifConnetNet ? R.drawable.png_nodata : R.drawable.png_noconnet);
		((TextView) findViewById(R.id.tv_showhintinfo)).setText(ifConnetNet ? "没有搜索到数据,点击重试！" : "网络连接失败,请设置网络!");
		fail.setVisibility(View.VISIBLE);
	}
}
