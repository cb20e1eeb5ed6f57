/*
 * Shows one activity's details. onCreate binds the views, reads the activity id from the act_id
 * extra and calls getDetailData, which shows progress and requests the detail from the server. The
 * callback stores the returned map in detail_content and signals the handler, which fills the text
 * views and loads one or two images; on failure the handler closes progress and toasts the
 * server's description instead. Tapping the comment count opens the comment screen for the same
 * id.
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
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class MerchantDetailActivity extends BaseActivity {
	/**
	 * Assigned by the server callback just before message 1 is sent; the handler reads every
	 * displayed field from it, so message 1 must only follow a successful assignment.
	 */
	HashMap<String, Object> detail_content; 
	private ImageLoader mImageLoader;
	ImageView activity_img2;
	
	/**
	 * Stays 0 if getIntent returns null.
	 */
	int activity_id;
	
	TextView txtComment;//评论
	ImageView imageView;
	
	TextView activity_title;
	TextView merchantName;//商户名称
	TextView activity_time;
	TextView activity_address;
	TextView merchant_tel;//商户电话
	TextView activity_content;
	TextView activity_contact;//商户联系人
	TextView view_num,comment_num;//浏览数、评论数
	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showProgress();
				break;
			case 2:
				closeProgress();
				Toast.makeText(MerchantDetailActivity.this, StringUtil.Object2String(msg.obj), Toast.LENGTH_SHORT).show();
				break;
			case 1:
				closeProgress();
				activity_title.setText(StringUtil.Object2String(detail_content.get("activity_name")));
				merchantName.setText(StringUtil.Object2String(detail_content.get("store_name")));
				activity_time.setText(StringUtil.Object2String(detail_content.get("activity_time")));
				activity_address.setText(StringUtil.Object2String(detail_content.get("address")));
				merchant_tel.setText(StringUtil.Object2String(detail_content.get("mobile")));
				activity_content.setText(StringUtil.Object2String(detail_content.get("activity_content")));
				activity_contact.setText(StringUtil.Object2String(detail_content.get("contacts")));
				view_num.setText(StringUtil.Object2String("浏览数："+detail_content.get("hits_num")));
				comment_num.setText("评论数:"+StringUtil.Object2String(detail_content.get("comment_num")));
				String fileName ="";
				// pics holds comma-separated image paths. split always yields at least one
				// element, so pics[0] is always loaded, appended to the image host.
				String strImg = StringUtil.Object2String(detail_content.get("pics"));
				String[] pics = strImg.split(",");
				fileName="http://img.example"+pics[0];
				Log.i("debug", "fileName:" + fileName);
				Log.i("debug", "pics大小:" + pics.length);
				mImageLoader.DisplayImage(fileName,
						imageView, false);
				// This check reduces to exactly two paths: "a.jpg,b.jpg" loads both images, while
				// one or three paths load only the first.
				if(pics.length>1&&pics.length==2){
					mImageLoader.DisplayImage("http://img.example"+pics[1],
							activity_img2, false);
				}
				
				break;
			default:					 
				break;
			}
		}
	};
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.merchant_detail);
		
		mImageLoader = new ImageLoader(this); 
		
		
	    // Views are bound before the request starts, so the handler can fill them when the reply
	    // arrives.
	    findView();
	    
	    Intent intent=getIntent();
	    if (intent!=null)
		{
	    	activity_id = intent.getExtras().getInt("act_id");
		}
	    getDetailData();
	    // txtComment and comment_num are bound to the same view id, so this listener sits on the
	    // comment-count text.
	    txtComment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
			    Intent intent = new Intent(MerchantDetailActivity.this, MerchantDetailComment.class);
			    intent.putExtra("activity_id",activity_id);
				startActivity(intent);
			}
		});
	}
	
	public void findView() {
		txtComment = (TextView)findViewById(R.id.comment_num);
		activity_title = (TextView)findViewById(R.id.activity_title);
		merchantName  = (TextView)findViewById(R.id.merchantName);
		activity_time = (TextView)findViewById(R.id.activity_time);
		activity_address = (TextView)findViewById(R.id.activity_address);
		merchant_tel = (TextView)findViewById(R.id.merchant_tel);
		activity_content = (TextView)findViewById(R.id.activity_content);
		activity_contact = (TextView)findViewById(R.id.activity_contact);
		view_num=(TextView)findViewById(R.id.view_num);
		comment_num = (TextView)findViewById(R.id.comment_num);
		imageView = (ImageView)findViewById(R.id.activity_img);
		activity_img2 = (ImageView)findViewById(R.id.activity_img2);
	  }
	@Override
	protected void onResume() {
		Log.d("", "FLAG onResume");
		super.onResume();
		
	}
	@Override
	protected void onPause() {
		Log.d("", "FLAG onPause");
		super.onPause();
		// Closing progress here keeps the dialog from staying up after the screen leaves the
		// foreground.
		closeProgress();
	}
	
	//刷新详情页面
	public void getDetailData() {
		// Message 0 shows the progress indicator; message 1 or 2 from the callback closes it.
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params=new HashMap<String, Object>();
		// Sends the logged-in user's id along with the activity id.
		params.put("member_id", DE.getUserId());
		params.put("activity_id", activity_id);
		Log.d("debug", "member_id"+DE.getUserId()+"activity_id"+activity_id);
		DE.serverCall("circle/activitydetail",params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
				if( success ){
				Log.d("debug", "FLAG------MerchantDetail="+data);
				Log.d("debug", "FLAG------code="+code);
					// On failure a separate message closes the progress dialog and shows the
					// reason.
					detail_content = (HashMap)data;
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.obtainMessage(2, desc).sendToTarget();
				}
				return false;
			}
		});
	}
}
