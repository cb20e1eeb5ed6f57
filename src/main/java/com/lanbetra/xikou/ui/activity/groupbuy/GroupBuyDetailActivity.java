/*
 * Loads one group-buy deal by its id and fills a detail screen from the returned map. loadDeal
 * posts message 0 to show progress. The server callback then posts message 1 with the map, or
 * message 2 with the error text. mHandler applies each message and stores the map in deal before
 * showDeal reads it. The buy, comment and phone actions read that same shared field, so they stay
 * inert until a load has succeeded.
 */
package com.lanbetra.xikou.ui.activity.groupbuy;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 团购详情
 *
 * Opened with the deal's "group_id" from the group-buy list and the group order lists. It loads
 * the deal (index/tuandetail) each time it shows, so what is left is current after a purchase;
 * buying opens GroupCommitActivity and the comments GroupMoreCommentActivity with the deal's values.
 */
public class GroupBuyDetailActivity extends BaseActivity {

	private String group_id = "";
	/**
	 * Raw response map of the last successful load. It is null until then and is not cleared by a
	 * failed reload, so after one success the actions keep using the old values.
	 */
	private Map<String, Object> deal;
	private ImageLoader mImageLoader;

	/**
	 * The handler is created during field initialization, so it is bound to the looper of the
	 * thread building the activity. The callback only posts messages and leaves every view change
	 * to handleMessage.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 1:
				closeProgress();
				// The unchecked cast is backed by the instanceof Map test in the callback; the
				// keys and value types are not checked.
				deal = (Map<String, Object>) msg.obj;
				showDeal();
				break;
			case 2:
				closeProgress();
				// On failure the detail layout is swapped for the empty page, which is clickable
				// to retry; showDeal swaps them back.
				findViewById(R.id.linear_group_detail).setVisibility(View.GONE);
				findViewById(R.id.groupdetail_no_data_page).setVisibility(View.VISIBLE);
				// desc from the callback may be null, so a fixed failure message is shown in that
				// case.
				ToastManager.getInstance(GroupBuyDetailActivity.this).showToast(
						msg.obj == null ? "获取团购信息失败" : msg.obj.toString());
				break;
			}
		}
	};

	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.btn_groupdetail_buy:
				// This guard is needed because value dereferences deal; before the first
				// successful load these taps do nothing.
				if (deal != null) {
					Intent intent = new Intent(GroupBuyDetailActivity.this, GroupCommitActivity.class);
					intent.putExtra("group_id", group_id);
					intent.putExtra("group_name", value("group_name"));
					intent.putExtra("price", value("price"));
					intent.putExtra("surplus_number", value("surplus_number"));
					intent.putExtra("group_limit", value("group_limit"));
					startActivity(intent);
				}
				break;
			case R.id.groupdetail_comment_layout:
				if (deal != null) {
					Intent intent = new Intent(GroupBuyDetailActivity.this, GroupMoreCommentActivity.class);
					intent.putExtra("group_id", group_id);
					intent.putExtra("store_id", value("store_id"));
					startActivity(intent);
				}
				break;
			case R.id.layout_groupdetail_phone:
				if (deal != null) {
					// ACTION_DIAL only opens the dialer with the number filled in; it does not
					// place the call.
					startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + value("telephone"))));
				}
				break;
			case R.id.groupdetail_no_data_page:
				loadDeal();
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_groupbuydetail);
		((TextView) findViewById(R.id.common_title_tx)).setText("团购详情");

		Intent intent = getIntent();
		// group_id keeps its initial value when the extra is absent, and that value is still sent
		// with the request.
		if (intent != null && intent.getStringExtra("group_id") != null) {
			group_id = intent.getStringExtra("group_id");
		}
		mImageLoader = new ImageLoader(this);
		findViewById(R.id.btn_groupdetail_buy).setOnClickListener(clickListener);
		findViewById(R.id.groupdetail_comment_layout).setOnClickListener(clickListener);
		findViewById(R.id.layout_groupdetail_phone).setOnClickListener(clickListener);
		findViewById(R.id.groupdetail_no_data_page).setOnClickListener(clickListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		loadDeal();
	}

	private void loadDeal() {
		// Progress is shown by message 0 and closed by message 1 or 2, so each load pairs one show
		// with one close.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("group_id", group_id);
		DE.serverCall("index/tuandetail", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code,
					String desc, Map<String, Object> request_params) {
				// Only a successful response whose data is a map counts as a load. A success
				// carrying other data is handled as a failure, with desc as its text.
				if (success && data instanceof Map) {
					mHandler.sendMessage(Message.obtain(mHandler, 1, data));
				} else {
					mHandler.sendMessage(Message.obtain(mHandler, 2, desc));
				}
				return false;
			}
		});
	}

	private void showDeal() {
		findViewById(R.id.groupdetail_no_data_page).setVisibility(View.GONE);
		findViewById(R.id.linear_group_detail).setVisibility(View.VISIBLE);
		mImageLoader.DisplayImage(value("pic"), (ImageView) findViewById(R.id.img_groupdetail_pic), false);
		setText(R.id.tv_groupdetail_name, value("group_name"));
		// Example: group_price 39, orgprice 58 and zhekou 6.7 give "¥39  原价¥58  6.7折".
		setText(R.id.tv_groupdetail_price, "¥" + value("group_price") + "  原价¥" + value("orgprice")
				+ "  " + value("zhekou") + "折");
		setText(R.id.tv_groupdetail_number, "已售" + value("buyer_num") + "  剩余" + value("surplus_number")
				+ "  每人限购" + value("group_limit"));
		setText(R.id.location, value("store_name") + "  " + value("addr"));
		setText(R.id.tv_groupdetail_phone, value("telephone"));
		setText(R.id.tv_groupdetail_intro, value("intro"));
		setText(R.id.tv_groupdetail_help, value("help"));
		setText(R.id.tv_groupdetail_comment_count, "网友评价（" + value("comment_count") + "）");
		// An empty comment_content shows the no-comment placeholder; otherwise the line reads
		// username, a full-width colon, then the content.
		setText(R.id.tv_groupdetail_comment, "".equals(value("comment_content")) ? "暂无评价"
				: value("comment_username") + "：" + value("comment_content"));
	}

	/**
	 * Precondition: deal is non-null. Callers either check it or run after message 1 has set it.
	 */
	private String value(String key) {
		return StringUtil.Object2String(deal.get(key));
	}

	private void setText(int id, String text) {
		((TextView) findViewById(id)).setText(text);
	}
}
