/*
 * Lets the user cancel a roar order, or complain about its shop, for one order row handed over in
 * the bundle extra "map". The static FavorableOrderActivity.onclick_type decides which store id
 * key is read and which rora_type is sent. Each action calls the server and reports back through
 * mHandler, which shows a toast and finishes on success. A successful cancel also sets the static
 * cancelSuccess, so FavorableOrderActivity marks the row at position as cancelled when it resumes.
 */
package com.lanbetra.xikou.ui.activity.roar;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class OrderManageActivity extends BaseActivity {

	private TextView tv_notice, tv_shopername;
	private LinearLayout linear_undo, linear_complain;
	private RadioGroup radioGroup1;
	private EditText et_reason;

	private Map<String, Object> mFavoraableOrder = new HashMap<String, Object>();
	/**
	 * Static hand-off to FavorableOrderActivity.onResume. position is the row index from the
	 * selectposition extra, with -1 meaning none, and cancelSuccess becomes true only when a
	 * cancel succeeds.
	 */
	public static int position = -1;
	public static boolean cancelSuccess = false;
	private String store_id = "";
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:// 显示加载对话框
				showProgress();
				break;
			// The flag is set before finish, so it is already true when the list screen resumes.
			case 1:// 隐藏加载对话框
				closeProgress();
				ToastManager.getInstance(OrderManageActivity.this).showToast("订单取消成功！");
				cancelSuccess = true;
				finish();
				break;
			// A complaint finishes without touching cancelSuccess, so the list rows stay
			// unchanged.
			case 2:// 隐藏加载对话框
				closeProgress();
				ToastManager.getInstance(OrderManageActivity.this).showToast("投诉已受理！");
				finish();
				break;
			// Failures show a toast and keep this screen open.
			case 101:
				closeProgress();
				ToastManager.getInstance(OrderManageActivity.this).showToast("订单取消失败！");
				break;
			case 102:
				closeProgress();
				ToastManager.getInstance(OrderManageActivity.this).showToast("投诉失败！");
				break;
			}
		};
	};

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_rob_order_manage);
		// Clears values left by an earlier instance, since the fields are static; without this, a
		// stale cancelSuccess could mark a row in the list.
		position = -1;
		cancelSuccess = false;
		tv_notice = (TextView) findViewById(R.id.tv_notice);
		et_reason = (EditText) findViewById(R.id.et_reason);
		tv_shopername = (TextView) findViewById(R.id.tv_shopername);
		radioGroup1 = (RadioGroup) findViewById(R.id.radioGroup1);
		linear_undo = (LinearLayout) findViewById(R.id.linear_undo);
		linear_complain = (LinearLayout) findViewById(R.id.linear_complain);

		// The notice is shown only for tab 2 orders.
		if (FavorableOrderActivity.onclick_type == 2) {
			tv_notice.setVisibility(View.VISIBLE);
		} else {
			tv_notice.setVisibility(View.GONE);
		}
		// Any failure while reading the extras is swallowed. store_id then stays empty, and
		// because position is read last it stays -1, so the list screen marks nothing.
		try {
			Intent intent = getIntent();
			Bundle bundle = intent.getBundleExtra("bundle");
			mFavoraableOrder = (Map<String, Object>) bundle.get("map");
			tv_shopername.setText("商家：" + mFavoraableOrder.get("store_name"));
			if (FavorableOrderActivity.onclick_type == 1) {
				store_id = mFavoraableOrder.get("store_id").toString();
			} else {
				store_id = mFavoraableOrder.get("storeid").toString();

			}
			position = intent.getIntExtra("selectposition", -1);
		} catch (Exception e) {

		}

		// Radio button 1 shows the cancel panel and radio button 2 the complaint panel; other ids
		// change nothing.
		radioGroup1.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
				if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton1) {
					linear_undo.setVisibility(View.VISIBLE);
					linear_complain.setVisibility(View.GONE);
				} else if (radioGroup.getCheckedRadioButtonId() == R.id.radioButton2) {
					linear_undo.setVisibility(View.GONE);
					linear_complain.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Back closes without a request and leaves cancelSuccess false.
	 */
	@Override
	public void leftbuttonclick(View v) {
		finish();
	}

	/**
	 * Sends the cancel for this order's id, with rora_type following the tab, and treats code 0
	 * alone as success. When offline it only shows a toast and shows no progress.
	 */
	private synchronized void cancel_audio_order_shop() {
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			Map<String, Object> params = new HashMap<String, Object>();
			params.put("userid", DE.getUserId());
			params.put("storeid", store_id);
			params.put("roarid", mFavoraableOrder.get("id").toString());
			if (FavorableOrderActivity.onclick_type == 1) {
				params.put("rora_type", 1);
				Log.i("asasa", "1");
			} else {
				params.put("rora_type", 2);

			}
			Log.i("asasa", DE.getUserId() + "/" + store_id + "/" + mFavoraableOrder.get("id").toString());
			DE.serverCall("rora/cancel_audio_order", params, new ServerCallback() {

				@Override
				public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
					Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
					if (code == 0) {
						mHandler.sendEmptyMessage(1);
					} else {
						mHandler.sendEmptyMessage(101);
					}
					return false;
				}
			});
		} else {
			ToastManager.getInstance(this).showToast("网络连接失败！");

		}

	}

	private synchronized void complain_user() {

		// Rejects reasons shorter than two characters after trimming; for example, " a " trims to
		// "a" and is rejected. The untrimmed text is what gets sent.
		if (et_reason.getText().toString().trim().length() < 2) {
			ToastManager.getInstance(OrderManageActivity.this).showToast("请仔细描述下原因！");
		} else {
			if (NetworkUtil.isOnline(this)) {
				mHandler.sendEmptyMessage(0);
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("storeid", store_id);
				params.put("roarid", mFavoraableOrder.get("id").toString());
				params.put("type", 2);
				// rora_type follows the tab here too: 2 for tab 2 and 1 otherwise.
				if (FavorableOrderActivity.onclick_type == 2) {
					params.put("rora_type", 2);
				} else {
					params.put("rora_type", 1);
				}
				params.put("userid", DE.getUserId());
				params.put("reporttype", 5);
				params.put("reason", et_reason.getText().toString());

				DE.serverCall("rora/complain_shoper", params, new ServerCallback() {

					@Override
					public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
						Log.i("rora/shops_order_list", code + "/" + desc + "/" + data);
						if (code == 0) {
							mHandler.sendEmptyMessage(2);
						} else {
							mHandler.sendEmptyMessage(102);
						}
						return false;
					}
				});
			} else {
				ToastManager.getInstance(this).showToast("网络连接失败！");

			}
		}

	}

	/**
	 * Public methods that take a View and forward to the cancel and complaint requests.
	 */
	public void cancelOrderClick(View v) {
		cancel_audio_order_shop();
	}

	public void complain_userClick(View v) {
		complain_user();
	}

}
