/*
 * Collects a star rating and text review for one appointment and technician, and posts it to the
 * server. onCreate reads the appointment and technician ids from the launching intent and wires
 * the submit button. A click opens LoginActivity when the user is not logged in; otherwise
 * submitComment checks the two text fields and calls the server. The server callback does not
 * touch views itself: it posts a message to mHandler, which shows the server's desc as a toast and
 * closes the screen on both success and failure.
 */
package com.lanbetra.xikou.ui.activity.technician;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class TechnicianCommentActivity extends BaseActivity {
	private EditText etCommentCost;
	private EditText etCommentContent;
	
	private RatingBar rbCommentAll;
	private RatingBar rbCommentSer;
	private RatingBar rbCommentTec;
	
	private Button btnSubmit;
	
	/**
	 * Sent as yuyue_id. onCreate overwrites it with the intent extra, which leaves it null when
	 * the extra is absent.
	 */
	private String yuyue_id = "";
	private String technician_id = "";
	
	private boolean isCommentSuccess = false;
	
	/**
	 * Bound to the thread that builds the activity, so the toast and finish run there rather than
	 * in the server callback. what 0 shows progress, 1 is success and 2 is failure; both 1 and 2
	 * show the toast and then finish the activity.
	 */
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// 显示进度
			case 0:
				showProgress();
				break;
			// 评论提交成功
			case 1:
				closeProgress();
				isCommentSuccess = true;
				ToastManager.getInstance(TechnicianCommentActivity.this).showToast(msg.obj + "",0);
				finish();
				break;
			// 评论提交失败
			case 2:
				closeProgress();
				ToastManager.getInstance(TechnicianCommentActivity.this).showToast(msg.obj + "",0);
				finish();
				break;
			}
		}
	};

	private void setupView() {
		etCommentCost = (EditText) findViewById(R.id.et_tech_comment_cost);
		etCommentContent = (EditText) findViewById(R.id.et_tech_comment_content);
		
		rbCommentAll = (RatingBar) findViewById(R.id.rb_tech_comment_all);
		rbCommentSer = (RatingBar) findViewById(R.id.rb_tech_comment_service);
		rbCommentTec = (RatingBar) findViewById(R.id.rb_tech_comment_tech);
		
		btnSubmit = (Button) findViewById(R.id.btn_tech_comment_submit);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_technician_comment);
		setupView();
		// The ids are always read from the intent. Offline, a notice is shown as well.
		Intent intent = getIntent();
		if (intent != null) {
			yuyue_id = intent.getStringExtra("yuyue_id");
			technician_id = intent.getStringExtra("technician_id");
			Log.i("", "--->yuyue_id:" + yuyue_id+"--->");
		}
		if (!NetworkUtil.isOnline(this)) {
			ToastManager.getInstance(this).showToast("网络无连接", 1);
		}
		btnSubmit.setOnClickListener(listener);
	}
	
	/**
	 * onCreate registers only the submit button with this listener.
	 */
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.btn_tech_comment_submit:
				if (DE.isLogin()) {
					submitComment();
				}else {
					startActivity(new Intent(TechnicianCommentActivity.this, LoginActivity.class));
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * Ratings are sent as the floats the bars hold, so an untouched bar sends its current value.
	 * Cost is checked before content, so blank cost shows only the cost toast even when content is
	 * also blank. For example, a cost of "  " trims to "" and stops at the cost check.
	 */
	private void submitComment() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("yuyue_id", yuyue_id);
		params.put("serviceworker_id", technician_id);
		params.put("swc_totalcomment", rbCommentAll.getRating());
		params.put("swc_service", rbCommentSer.getRating());
		params.put("swc_technique", rbCommentTec.getRating());
		
		final String cost = etCommentCost.getText().toString().trim();
		final String content = etCommentContent.getText().toString().trim();
		
		if (cost != null && !"".equals(cost) && cost.length() >= 1) {
			if (content != null && !"".equals(content) && content.length() >= 1) {
				params.put("swc_cost", cost);
				params.put("swc_content", content);
				// msg.what is 1 or 2 depending on the success flag, and msg.obj carries desc. A
				// null desc reaches the toast as the text "null" through the string concatenation
				// in the handler.
				DE.serverCall("serviceworker/submitcomment", params, new ServerCallback() {
					
					@Override
					public boolean serverCallback(String name, Object data, boolean success, int code,
							String desc, Map<String, Object> request_params) {
						Log.i("", "reuqest_params:" + request_params);
						Message msg = Message.obtain();
						msg.obj = desc;
						if (success) {
							Log.i("", "desc:" + desc);
							msg.what = 1;
							mHandler.sendMessage(msg);
						}else {
							msg.what = 2;
							mHandler.sendMessage(msg);
						}
						return false;
					}
				});
			}else {
				ToastManager.getInstance(this).showToast("评论内容不能为空!", 1);
			}
		}else {
			ToastManager.getInstance(this).showToast("消费金额不能为空!", 1);
		}
	}
}
