/*
 * Lets the user rate the merchant and each dish of an order, then sends everything as one JSON
 * string to "takeout/submit_takeout_comment". onCreate inflates one row per entry of
 * MyOrderActivity.listmap into linear_addFoodPinglun. submitComment, a click handler, calls
 * getSubmitData, which reads every row back into JSON and sets shoperValue and foodComment as side
 * effects that submitComment then checks. The server reply code is forwarded to mHandler, which
 * shows toasts and closes the screen on success.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 点击评价外卖跳到的评论界面
 */
public class TakeoutPinglunActivity extends BaseActivity{
	List<Map<String, Object>> listmap=new ArrayList<Map<String,Object>>();	
	/**
	 * Not assigned in this class; whatever value it holds at submit time is sent as takeoutId.
	 */
	public static String menu_orderlist_id="";  //记录当前点餐的编号信息
	
	private RatingBar rb_shoperRating;  //当前店家的评分
	private EditText et_shoperComment; // 店家的评价
	private LinearLayout linear_addFoodPinglun; 
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_takepingjiadetail);
		
		// Each entry needs a "menu_products_name" value, or toString in the loop below throws and
		// onCreate fails.
		listmap=MyOrderActivity.listmap; //获取店家以及所选的相关food信息
		
		rb_shoperRating=(RatingBar)findViewById(R.id.rb_shoperRating);
		et_shoperComment=(EditText)findViewById(R.id.et_shoperComment);
		linear_addFoodPinglun=(LinearLayout)findViewById(R.id.linear_addFoodPinglun); //动态添加来餐的信息
		
		//初始化动态控件
		for(int i=0;i<listmap.size();i++){
			getLayoutInflater();
			View convertView = LayoutInflater.from(TakeoutPinglunActivity.this).inflate(R.layout.item_foodcontent, null);
			//取得控件
			TextView tv_foodName=(TextView)convertView.findViewById(R.id.tv_foodName); //菜的名称
			
			tv_foodName.setText(listmap.get(i).get("menu_products_name").toString()); //传入外卖名称信息
			linear_addFoodPinglun.addView(convertView); //将动态添加的评论信息添加至布局中
		}
	}
	
	//提交评论信息
	String shoperValue="";  //商家评论信息，注意：必填信息
	String foodComment="";  //食物评论信息
	/**
	 * The merchant text is checked first, then that at least one dish has a comment; only when
	 * both pass is the JSON sent, with page 1.
	 */
	public void submitComment(View v){
		//拼接需要提交的评论信息
		String result=getSubmitData();
		if(!shoperValue.equals("")){
			if(!foodComment.equals("")){
				submit_takeout_comment(1,result); //提交外卖评论的信息
				Log.i("shoperComment",result);
			}else{
				ToastManager.getInstance(this).showToast("请至少评价一个菜!");
			}
		}else{
			ToastManager.getInstance(this).showToast("请输入针对商家的评价!");
		}
	
		
	}
	
	//通过页面的控件拼接评论需要提交的字符串数据
	String getSubmitData(){
		String result="";
		try{
			JSONObject JsonInfo=new JSONObject();
			shoperValue=et_shoperComment.getText().toString();  //记录商家评论信息
			
			JsonInfo.put("shoperComment", shoperValue);  //商家的评论信息
			JsonInfo.put("takeoutId", menu_orderlist_id); //商家点餐的编号信息
			JsonInfo.put("amountScore",rb_shoperRating.getRating()); //获取当前商家总评分信息
			JsonInfo.put("shoperComment",et_shoperComment.getText().toString()); //商家总评论信息
			// If a later put throws, the empty catch returns this plain merchant text instead of
			// JSON.
			result=et_shoperComment.getText().toString();
			foodComment="";
			JSONArray arr = new JSONArray();  
			
			// Builds one JSON object per inflated row, at the row's own index, so the array order
			// matches the dish order on screen.
			for(int i=0;i<linear_addFoodPinglun.getChildCount();i++){
				//取得动态添加的控件
				View child = linear_addFoodPinglun.getChildAt(i);
				TextView tv_foodName=(TextView)child.findViewById(R.id.tv_foodName); //取得菜的名称
				RatingBar rb_userRating=(RatingBar)child.findViewById(R.id.rb_userRating); //菜的评分
				EditText et_foodContent=(EditText)child.findViewById(R.id.et_foodContent); //菜的评论内容
				
				JSONObject subJson = new JSONObject();  
				subJson.put("foodName", tv_foodName.getText().toString());  //餐的名称
				subJson.put("userRating", rb_userRating.getRating());      //餐的评分
				subJson.put("foodContent", et_foodContent.getText().toString());     //餐的评论信息
				arr.put(i, subJson); 
				
				// Keeps the first dish comment whose trimmed text is non-blank. The field is
				// reset on each build, so an earlier submit does not carry over.
				if(foodComment.trim().equals("")){ //检测 用户至少对当前order中有一个food进行评论
					foodComment=et_foodContent.getText().toString().trim();
				}
			}

			// The result looks like
			// {"shoperComment":"…","takeoutId":"…","amountScore":4.0,"value":[{"foodName":"…","userRating":5.0,"foodContent":"…"}]}.
			JsonInfo.put("value", arr);
			result=JsonInfo.toString();
		}catch(Exception e){
			
		}
		Log.i("waimai", result);
		//先建一个json对象，再把每个菜的评价放进array，最后将array塞到json对象里
		return result;
	}
	
	 /**
	  * Codes: 0 shows progress, 1 is success and closes the screen, and 1021 means this order was
	  * already reviewed.
	  */
	 @SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {

		    public void handleMessage(Message msg) {
		        switch (msg.what) {
		        	case 0: 
						showProgress();   //显示正在加载的圆环图片
						break;
	                case 1: 	
	                	closeProgress();
	                	ToastManager.getInstance(TakeoutPinglunActivity.this).showToast("评论成功");
	                	finish();
	                	break;
	                case 1021: 
	                	closeProgress();
	                	ToastManager.getInstance(TakeoutPinglunActivity.this).showToast("你已经评价过了！");
	                	break;
					// Other forwarded server codes, and 1000 from a thrown call, end here and
					// close the spinner.
					default: 
						closeProgress();
						break;
		 		}
		    }
	};
	
	//提交评论的信息
	private synchronized void submit_takeout_comment(final int page,final String result) {
		if (NetworkUtil.isOnline(this)) {
				mHandler.sendEmptyMessage(0);
				final Map<String, Object> params = new HashMap<String, Object>();
				params.put("page", page);
				params.put("pagesize", 5);
				params.put("data", result);
				try {
				DE.serverCall("takeout/submit_takeout_comment", params, new ServerCallback() {

					public boolean serverCallback(String name, Object data,
							boolean success, int code, String desc,
							Map<String, Object> request_params) {
						Log.i("takeout/submit_takeout_comment",""+data);
						if (code == 0) {
							mHandler.sendEmptyMessage(1);
						}else{
							// Non-zero server codes become the message code, e.g. 1021 triggers
							// the already-reviewed toast.
							mHandler.sendEmptyMessage(code);
						}
						return false;
					}

				});
				} catch (Exception e) {
					mHandler.sendEmptyMessage(1000);
				}
		}else{
			ToastManager.getInstance(this).showToast("网络连接异常，数据初始化失败！");
		}
	}
	
	
}
