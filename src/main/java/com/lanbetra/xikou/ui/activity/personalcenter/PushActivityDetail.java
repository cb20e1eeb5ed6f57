/*
 * Shows one message from Intent extras, putting "title" in a TextView and the "shareinfo" HTML in
 * a WebView with JavaScript enabled. For any id other than "1" it reports the message as read
 * through "user/readmsg". When that call answers with code 0,
 * PersonalCenterActivity.msg_not_read_nums drops by one, but only while it is above zero.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.annotation.ViewInject;
import com.lanbetra.xikou.utils.annotation.ViewInjectUtils;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 功能：活动详情
 * 
 */
public class PushActivityDetail extends BaseActivity {
	/**
	 * Null until ViewInjectUtils.inject fills it from the annotated view id in onCreate.
	 */
	@ViewInject(values=R.id.wb_acdetail)private WebView wb_acdetail;
	@ViewInject(values=R.id.tv_actitle)private TextView tv_actitle;
	@SuppressLint("SetJavaScriptEnabled") 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_pushacdetail);
		ViewInjectUtils.inject(PushActivityDetail.this);
		// getStringExtra returns null for a missing extra, which replaces these empty defaults.
		String shareinfo = "";
		String id = "";
		String title = "";
		try {
			shareinfo = getIntent().getStringExtra("shareinfo");
			id = getIntent().getStringExtra("id");
			title = getIntent().getStringExtra("title");
		} catch (Exception e) {
		}
		tv_actitle.setText(title);
		// The HTML string is loaded directly, with no base URL, as UTF-8 text/html.
		wb_acdetail.loadDataWithBaseURL(null, shareinfo, "text/html", "utf-8", null);
		
		wb_acdetail.getSettings().setJavaScriptEnabled(true );
		
		// Id "1" is never reported as read.
		if(!id.equals("1")){
			
			readmsg(id);
		}
		
	}
	
	private synchronized void readmsg(final String msgid) {
		// Offline, nothing is sent and the message stays unread on the server.
		if (NetworkUtil.isOnline(PushActivityDetail.this)) {
			try {
				Map<String, Object> params = new HashMap<String, Object>();
				params.put("userid", (DE.getUserId()));
				params.put("app_message_put_id", (msgid));
				Log.i("user/readmsg",DE.getUserId()+"/"+msgid);

				DE.serverCall("user/readmsg", params, new ServerCallback() {
					
					@Override
					public boolean serverCallback(String name, Object data, boolean success,
									int code, String desc, Map<String, Object> request_params) {

					Log.i("user/readmsg",data+"/"+code);
					// Only code 0 lowers the unread count, and the check above keeps it from going
					// below zero.
					if (code == 0) {
						if(PersonalCenterActivity.msg_not_read_nums>0)
						PersonalCenterActivity.msg_not_read_nums --;
					}
					return false;
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
}
