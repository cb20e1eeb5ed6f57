/*
 * Lists and posts comments for one activity, whose id arrives in the activity_id extra.
 * getDetailData asks the server for the comments, appends them to mCommenttList and signals the
 * handler to show them through a MerchantCommentAdapter. CommentEvent posts the typed text and
 * hands the server's description to the handler. When that description equals the success text,
 * the list is emptied and refetched and the input is cleared.
 */
package com.lanbetra.xikou.ui.activity.merchant;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.MerchantCommentAdapter;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MerchantDetailComment extends BaseActivity {
 TextView edit_comment;
 ImageButton btnSendComment;
 MerchantCommentAdapter adapter;
 ListView list;
 int activity_id;
 
 // 评论获取数据列表
 private List<Map<String, Object>> mCommenttList = new ArrayList<Map<String,Object>>();
 /**
  * Message codes: 0 shows progress, 1 closes it, 2 handles a posting result, 3 and 5 close
  * progress and toast the description, and 4 shows the loaded list.
  */
 @SuppressLint("HandlerLeak")
 private Handler mHandler = new Handler() {
 		public void handleMessage(Message msg) { 
 			switch (msg.what) {
 			case 0:
 				showProgress();
 				break;
			case 1:
				closeProgress();
				break;
			case 2:
				ToastManager.getInstance(MerchantDetailComment.this).showToast(StringUtil.Object2String(msg.obj));
				/*等于评论成功就把mCommenttList里面的数据清空后重新获取*/
				if(msg.obj.equals("评论成功！")){
					// Clearing first is required because getDetailData appends with addAll;
					// without it, each earlier comment would appear again after the refetch.
					mCommenttList.clear();
					getDetailData();
					edit_comment.setText("");
				}
				break;
			case 3:
				closeProgress();
				ToastManager.getInstance(MerchantDetailComment.this).showToast(StringUtil.Object2String(msg.obj));
				break;
			case 4:	
				closeProgress();
				// The adapter is created in onCreate after getDetailData is called. This still
				// works because the message is handled by the main looper only after onCreate has
				// returned.
				adapter.setList(mCommenttList);
				list.setAdapter(adapter);				
				break;
			case 5:
				closeProgress();
				ToastManager.getInstance(MerchantDetailComment.this).showToast(StringUtil.Object2String(msg.obj));
				break;
 			}																		 
 			
 		};
 	};

	 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState); 
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.merchant_comment);   
        edit_comment = (TextView)findViewById(R.id.edit_comment);
        btnSendComment = (ImageButton)findViewById(R.id.imgBtn_send_comment);
        Intent intent = getIntent();
        if (intent!=null) {
        	activity_id = intent.getExtras().getInt("activity_id");
		}
        Log.d("debug", "activity_id:"+activity_id);
        getDetailData();
        adapter = new MerchantCommentAdapter(this);
        list = (ListView)findViewById(R.id.listview_comment);
        btnSendComment.setOnClickListener(new  View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				CommentEvent();
			}
		});
    }   
    //发评论
	private void CommentEvent() {
		Map<String, Object> params=new HashMap<String, Object>();
		// The display name is read from shared preferences under user_name and sent with the user
		// id, the activity id and the text.
		String userName = SharedPreferencesConfig.getStringConfig(this,"user_name");
		params.put("member_id", DE.getUserId());
		params.put("member_name", userName	);
		params.put("activity_id", activity_id);
		params.put("comment_content", edit_comment.getText().toString());	
		Log.d("debug:", "member_id:"+DE.getUserId()+"/member_name:"+userName +"/activity_id:"+activity_id+"/comment_content:"+edit_comment.getText().toString());
		DE.serverCall("circle/pub_comment", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
				// Every reply, success or not, goes to message 2 with the server's description,
				// since success is decided by comparing that text.
				Message msg = Message.obtain();
				msg.what = 2;	
				msg.obj = desc;				
				Log.d("debug", String.valueOf(code));
				Log.d("debug",msg.obj.toString() );
				mHandler.sendMessage(msg);
				return false;
		}
	});
	}
	
	
	 //刷新评论
	public void getDetailData() {
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params=new HashMap<String, Object>();
		params.put("activity_id", activity_id);
		DE.serverCall("circle/activity_comment", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
				Message msg = Message.obtain();
				Log.d("debug", "FLAG------data="+data);
				Log.d("debug", "FLAG------code="+code);
				// Null data is reported as message 5; otherwise the returned list of maps is
				// appended and message 4 redraws the list.
				if(data==null){
					msg.what=5;
				}else{
					mCommenttList.addAll((List<Map<String,Object>>)data);
					msg.what = 4;
				}
				// The description goes with both messages, but only message 5 shows it.
				msg.obj = desc;
				mHandler.sendMessage(msg);
				return false;
			}
		});
	}
}
