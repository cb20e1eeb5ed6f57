/*
 * Collects a store review (four star ratings, a three-level satisfaction choice and free text) and
 * posts it through the "user/dianping" server call. A submit click passes a network check to
 * submitComment, which builds the parameters, validates them and calls DE.serverCall. The callback
 * reports back to mHandler with message codes: 0 shows progress, 1 means success, 2 means the
 * server refused, and 1001 means the call itself threw. On success the handler copies the returned
 * record and the local inputs into the static commentmap, opens ShopDetailActivity and finishes.
 * The static ifxiaofei flag, set outside this class, chooses whether the store and order ids come
 * from SpentRecordActivity's static fields or from this activity's intent extras.
 */
package com.lanbetra.xikou.ui.activity.detail;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 评论Activity
 *
 */
public class CommentActivity extends BaseActivity {
	private RadioGroup comment_all;
	private RatingBar environmentBar, serviceBar, tasteBar,price_performance_ratio;
	private EditText etCommentContent;
	private Button btnSubmit;
	/**
	 * Replaced by the server's response map after a successful submit; handler case 1 reads
	 * createtime, username and count from it.
	 */
	private Map<String, Object> dianpin_map = new HashMap<String, Object>();
	private String store_id = "";
	private String store_name = "";
	private String token = "";
	/**
	 * When true, the comment is tied to an order: submitComment sends comment_types 2 with
	 * SpentRecordActivity's order_id and company_id, and the shop name and return company id also
	 * come from there; otherwise comment_types 1 is sent with store_id.
	 */
	public static boolean ifxiaofei =false;
	/**
	 * Static snapshot of the comment just posted, filled in handler case 1 and cleared in every
	 * onCreate, so other screens can read it after this activity has finished.
	 */
	public static HashMap<String, Object> commentmap =new HashMap<String, Object>();

	private void setupView() {
		comment_all =(RadioGroup) findViewById(R.id.comment_all);
		price_performance_ratio=(RatingBar)findViewById(R.id.environmentXJB);
		serviceBar = (RatingBar) findViewById(R.id.serviceRB);
		tasteBar = (RatingBar) findViewById(R.id.tasteRB);
		environmentBar = (RatingBar) findViewById(R.id.environmentRB);
		etCommentContent = (EditText) findViewById(R.id.commentTV);
		btnSubmit = (Button) findViewById(R.id.submit);
	}

	private void addListener() {
		btnSubmit.setOnClickListener(clickListener);
		
	}

	/**
	 * Only the submit button uses this listener; when offline it shows a toast and sends nothing.
	 */
	private OnClickAvoidForceListener clickListener = new OnClickAvoidForceListener() {

		@Override
		public void onClickAvoidForce(View v) {
			switch (v.getId()) {
			case R.id.submit:
				if (NetworkUtil.isOnline(CommentActivity.this))
					submitComment();
				else
					ToastManager.getInstance(CommentActivity.this)
							.showToast("\u8bf7\u68c0\u67e5\u4f60\u7684\u7f51\u7edc");
				break;
	
			default:
				break;
			}
		}
	};

	
	/** 评论等级   */
	int commnentradio =0;
	
	
	/**
	 * Built with the no-argument constructor while the activity is being constructed, so it is
	 * bound to that thread's looper; server callbacks post codes here instead of touching views
	 * directly.
	 */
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
				if (msg.obj != null)
					ToastManager.getInstance(CommentActivity.this).showToast(
							msg.obj + "", Toast.LENGTH_SHORT);
				try {
					Intent intent = new Intent(CommentActivity.this,
							ShopDetailActivity.class);
					intent.putExtra("company_id", ifxiaofei ? SpentRecordActivity.company_id : store_id);
					
					// createtime is read as seconds and multiplied by 1000 before formatting, e.g.
					// 1500000000 becomes 1500000000000 ms; a non-numeric value makes Long.valueOf
					// throw, the catch skips starting ShopDetailActivity, and finish still runs.
					String time = StringUtil.Object2String(dianpin_map.get("createtime"));
					 // 提交时间
					 time = DateUtil.format(Long.valueOf(time)*1000);
					 String username = StringUtil.Object2String(dianpin_map.get("username"));
					 Log.i("contentlog", time+"/"+(TextUtils.isEmpty(username)?"\u533f\u540d":username)+"/"+StringUtil.Object2String(dianpin_map.get("count"))+"/"+commnentradio+"/"+etCommentContent.getText().toString());
					 commentmap.put("createtime", time);
					 // An empty username is stored as a fixed placeholder label, the same one used
					 // in the log line above.
					 commentmap.put("username", (TextUtils.isEmpty(username)?"\u533f\u540d":username));
					 commentmap.put("count", StringUtil.Object2String(dianpin_map.get("count")));
					 commentmap.put("amount_score", commnentradio);
					 commentmap.put("comment_content", etCommentContent.getText().toString());
					startActivity(intent);
				} catch (Exception e) {
				
					Log.i("contentlog", e.toString()+".");
				}
				// Runs whether or not the try block above threw, so the screen closes on every
				// success reply.
				finish();
				break;
			case 2:
				closeProgress();
				if (msg.obj != null)
					ToastManager.getInstance(CommentActivity.this).showToast(
							msg.obj + "", Toast.LENGTH_SHORT);
				else
					ToastManager.getInstance(CommentActivity.this).showToast(
							"\u8bc4\u8bba\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5");
				break;
			case 1001:
				closeProgress();
				ToastManager.getInstance(CommentActivity.this).showToast(
						"\u8bc4\u8bba\u5931\u8d25\uff0c\u8bf7\u7a0d\u5019\u518d\u8bd5");
				break;
			default:
				break;

			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_comment);
		
		// Clears the shared snapshot so data from an earlier submit does not remain in the static
		// map.
		commentmap.clear();
		
		Intent intent = getIntent();
		
		// The incoming intent is retargeted to LoginActivity, so its extras go along with it;
		// setup here continues afterwards, and the extras are still readable below.
		if(!DE.isLogin()){
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}
	
		if (intent != null) {
			store_id = intent.getStringExtra("store_id");
			store_name = intent.getStringExtra("store_name");
		}
		
	if(ifxiaofei){
		((TextView)findViewById(R.id.shopname)).setText(SpentRecordActivity.store_name);
	}else{
		((TextView)findViewById(R.id.shopname)).setText(store_name);
	}	

		setupView();
		addListener();

	}

	private void submitComment() {
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("token", token);
		Log.i("user/dianping", "token:" + (TextUtils.isEmpty(token) ? "" : "***"));
		params.put("userid", DE.getUserId());
		Log.i("user/dianping", "userid:" + DE.getUserId());
		if(ifxiaofei){
			params.put("comment_types", 2);
			params.put("orderid", SpentRecordActivity.order_id);
			params.put("companyid", SpentRecordActivity.company_id);
			Log.i("user/dianping", "comment_types:2");
			Log.i("user/dianping", "orderid:" + SpentRecordActivity.order_id);
			Log.i("user/dianping", "companyid:" +SpentRecordActivity.company_id);
		}else{
			params.put("comment_types", 1);
			params.put("companyid", store_id);
			Log.i("user/dianping", "comment_types:1");
			Log.i("user/dianping", "companyid:" + store_id);
		}
		
		
		
		// If no button is checked the id matches no case, and commnentradio keeps its previous
		// value, which is 0 on the first submit.
		switch (comment_all.getCheckedRadioButtonId()) {
		case R.id.comment_all_my:
			commnentradio = 3;
			break;
		case R.id.comment_all_yb:
			commnentradio = 2;
			break;
		case R.id.comment_all_bmy:
			commnentradio = 1;
			break;

		default:
			break;
		}
		
		
		params.put("service", serviceBar.getRating());
		params.put("taste", tasteBar.getRating());
		params.put("environment", environmentBar.getRating());
		params.put("price_performance_ratio", price_performance_ratio.getRating());
		//单选 3 - 满意  2- 一般 1 - 不满意
		params.put("comment_all", commnentradio);
		
		
		params.put("comment_content", etCommentContent
				.getText() == null ? "" : etCommentContent.getText()
				.toString());
		
		Log.i("user/dianping", "service/"+serviceBar.getRating()
				+"  taste/"+tasteBar.getRating()
				+"  environment/"+environmentBar.getRating()
				+"  price_performance_ratio/"+price_performance_ratio.getRating()
				+"  comment_all/"+commnentradio+"  ");
		Log.i("user/dianping", "comment:"+ (etCommentContent.getText() == null ? "" : etCommentContent.getText().toString()));
		// Validation runs after params are built; the request is sent only when a level is set and
		// the text has at least one non-whitespace character.
		if(commnentradio ==0){
			ToastManager.getInstance(this).showToast("\u8bf7\u9009\u62e9\u6ee1\u610f\u5ea6!");
		}else if(etCommentContent.getText().toString().trim().length()<1){
			ToastManager.getInstance(this).showToast("\u8bc4\u8bba\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a!");
		}else{
		// Progress opens here; every later path sends 1, 2 or 1001, and each of those closes it.
		mHandler.sendEmptyMessage(0);
		try {
			DE.serverCall("user/dianping", params, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("user/dianping", "reuqest_params:" + request_params
							+ "/" + data + "/" + code + "/" + desc);
					try {
						Message msg = Message.obtain();
						msg.obj = desc;
						if (success) {
							// If data is not a map, the cast throws and the outer catch sends a
							// bare code 2, which shows the default failure toast.
							dianpin_map = (Map<String, Object>) data;
							Log.i("", "desc:" + desc);
							msg.what = 1;
							mHandler.sendMessage(msg);
							
						} else {
							msg.what = 2;
							mHandler.sendMessage(msg);
						}
						try {
							// Asks the server to clear its cache after either outcome, with no
							// parameters and no callback; any exception here is only logged.
							DE.serverCall("index/clear_memcache", null, null);
						} catch (Exception e) {
							Log.i("user/dianping", e.toString());
						}
					} catch (Exception e) {
						mHandler.sendEmptyMessage(2);
					}

					return false;
				}
			});
		} catch (Exception e) {
			Log.i("user/dianping", e.toString());
			e.printStackTrace();
			mHandler.sendEmptyMessage(1001);
		}
		}
	}

	/**
	 * Calls user/dianping with no parameters and only logs the reply.
	 */
	public void getXiKouBi() {
		try {
			DE.serverCall("user/dianping", null, new ServerCallback() {
				@Override
				public boolean serverCallback(String name, Object data,
						boolean success, int code, String desc,
						Map<String, Object> request_params) {
					Log.i("user/dianping", "reuqest_params:" + request_params
							+ "/" + data + "/" + code + "/" + desc);
					return false;
				}
			});
		} catch (Exception e) {
			Log.i("user/dianping", e.toString());
			e.printStackTrace();
		}
	}

}
