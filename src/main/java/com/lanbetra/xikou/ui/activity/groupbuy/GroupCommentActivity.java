/*
 * Collects a star-rated review for a group-buy order and posts it to the server. onCreate copies
 * the order and store ids from Intent extras, but only when NetworkUtil reports a connection;
 * otherwise they keep their empty defaults. Tapping submit sends the review if DE reports a
 * logged-in user, and opens LoginActivity otherwise. submitComment builds the request from the
 * four rating bars and the trimmed text. The server callback reports back through mHandler, which
 * shows and closes the progress display and finishes the activity.
 */
package com.lanbetra.xikou.ui.activity.groupbuy;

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
import android.widget.Toast;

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

public class GroupCommentActivity extends BaseActivity{
	private RatingBar rbCommAll,rbShop,rbServices,rbXjb;
	private EditText etContent;
	private Button submit;
	
	/**
	 * These are overwritten from Intent extras; getStringExtra gives null for any key the Intent
	 * lacks, which then replaces the empty default.
	 */
	private String state = "";
	private String store_name = "";//商户名称
	private String group_id = "";//活动ID
	private String store_id = "";
	private String order_id = "";
	
	private void setupView() {
		rbCommAll = (RatingBar) findViewById(R.id.rb_group_comment_all);
		rbShop = (RatingBar) findViewById(R.id.rb_group_comment_shop);
		rbServices = (RatingBar) findViewById(R.id.rb_group_comment_service);
		rbXjb = (RatingBar) findViewById(R.id.rb_group_comment_xjb);
		etContent = (EditText) findViewById(R.id.et_group_comment_content);
		submit = (Button) findViewById(R.id.btn_group_order_submit);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_group_comment);
		setupView();
		
		if (NetworkUtil.isOnline(GroupCommentActivity.this) == true) {
			Intent intent = getIntent();
			if (intent != null) {
				state = intent.getStringExtra("state");
				store_name = intent.getStringExtra("store_name");
				store_id = intent.getStringExtra("store_id");
				group_id = intent.getStringExtra("group_id");
				order_id = intent.getStringExtra("order_id");
			}
			Log.i("", "--->state:"+state+"--->group_id:"+group_id+"--->store_name:"+store_name);
		}else {
			ToastManager.getInstance(GroupCommentActivity.this).showToast("网络无连接", Toast.LENGTH_LONG);
		}
		
		submit.setOnClickListener(listener);
	}
	
	
	private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
		
		@Override
		public void onClickAvoidForce(View v) {
			// Only the submit button is registered with this listener, so the switch has one real
			// case.
			switch (v.getId()) {
				case R.id.btn_group_order_submit:
					if (DE.isLogin() == true) {
						submitComment();
					}else {
						startActivity(new Intent(GroupCommentActivity.this,LoginActivity.class));
					}
					break;

				default:
					break;
			}
		}
	};
	
	private void submitComment() {
		Map<String, Object> params = new HashMap<String, Object>();
		// comment_type goes as the integer 3 and each rating as the float from getRating, e.g. 4.5
		// for four and a half stars, while the ids go as the strings taken from the Intent.
		params.put("comment_type", 3);
        params.put("order_id", order_id);
		params.put("companyid", store_id);
		params.put("store_name", store_name);
		params.put("group_id", group_id);
		params.put("comment_all", rbCommAll.getRating());
		params.put("taste", rbShop.getRating());
		params.put("service", rbServices.getRating());
		params.put("price_performance_ratio", rbXjb.getRating());
		// The text is trimmed before this check, so input made only of spaces counts as empty: a
		// toast is shown, no request is sent, and the map built above is dropped.
		if(etContent.getText().toString().trim().length() < 1){
			Toast.makeText(GroupCommentActivity.this, "评论不能为空", Toast.LENGTH_SHORT).show();
		} else {
			params.put("comment_content", etContent.getText().toString().trim());
			// Message 0 shows the progress display before the call starts; the callback's message
			// 1 or 2 closes it again.
			mHandler.sendEmptyMessage(0);
			
			DE.serverCall("user/dianping", params, new ServerCallback() {
				
				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("", "reuqest_params:"+request_params);
	                // desc holds the server's text and is shown in the toast whatever the outcome,
	                // so the user sees the server's own wording.
	                Message msg = Message.obtain();
	                msg.obj = desc;
	                if (success) {
						Log.i("", "desc:"+desc);
						msg.what = 1;
						mHandler.sendMessage(msg);
					}else {
						msg.what = 2;
						mHandler.sendMessage(msg);
					}
					return false;
				}
			});
		}
	}
	
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
        	switch (msg.what) {
			case 0:
				showProgress();
				break;
			// Success and failure are handled the same way: the server message is toasted and the
			// activity closes, so a failed post is not retried from this screen.
			case 1:
				closeProgress();
				ToastManager.getInstance(GroupCommentActivity.this).showToast(""+msg.obj, Toast.LENGTH_SHORT);
				finish();
				break;
			case 2:
				closeProgress();
				ToastManager.getInstance(GroupCommentActivity.this).showToast(""+msg.obj, Toast.LENGTH_SHORT);
				finish();
				break;
				default:
					break;
			}
        }
	};
	
}
