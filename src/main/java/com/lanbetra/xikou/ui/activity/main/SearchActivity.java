/*
 * Runs the search screen. On creation it asks the server for the user's past searches and the hot
 * keywords; the callback fills two string lists and posts message 1 to the handler, which builds
 * one clickable tag per keyword in two flow layouts. Clicking a tag, or the search button with
 * typed text, goes through searcheAction, which opens the result screen with the keyword, the
 * current city and the search class. The lists are written in the server callback and read by the
 * handler, so the message is sent only after both are filled.
 */
package com.lanbetra.xikou.ui.activity.main;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.productList.SearchResultActivity;
import com.lanbetra.xikou.ui.views.FlowLayout;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * 搜索Activity
 *
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener{
	private TextView tv_usersearch;
	private TextView tv_hotsearch;
	private EditText et_searchEt;
	private FlowLayout fl_layout_userSearch,fl_layout_hotSearch;
	private List<String> userSearchList = new ArrayList<String>();
	private List<String> hotSearchList = new ArrayList<String>();
	/**
	 * Default city, replaced by MainActivity.initCity each time a search is launched.
	 */
	private String paramCity = "长沙";
	private ListView menu_listView;
	private List<Map<String, Object>> menuList = new ArrayList<Map<String, Object>>();
	private List<TextView> butlist1;
	private List<TextView> butlist2;
	PopupWindow menuPopupWindow;
	/**
	 * Sent as the searchClass extra; nothing in this class changes it, so every search launched
	 * here passes 1.
	 */
	private int searchClass = 1;
	private TextView tv_userRecord,tv_hotRecord;
	@SuppressLint("HandlerLeak")
	int ButtonWidth=220;
	/**
	 * Created without a Looper argument, so it runs on the thread that builds the activity; it
	 * turns the fetched lists into tag views.
	 */
	private Handler mHandler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what){
			case 1:
				try{
					final Random random = new Random();//定义随机对象random
					int random_num1 = 0;
					int random_num2 = 0;
					TextView textview;
					
					// -1 when the list is empty, so no item gets highlighted
					random_num1=userSearchList.isEmpty() ? -1 : random.nextInt(userSearchList.size());
					// Two random indexes choose up to two tags to color, and the second color wins
					// if both land on the same index because it is set last. For example, with 3
					// keywords and draws of 2 and 2, tag 2 ends up in roar_title_color.
					random_num2=userSearchList.isEmpty() ? -1 : random.nextInt(userSearchList.size());

					// The heading text is set only inside this loop, so an empty list leaves the
					// user-search heading unchanged.
					for(int i=0;i<userSearchList.size();i++){
						if(userSearchList.size()!=0){
							tv_usersearch.setText("搜索记录");
						}
						textview = (TextView) LayoutInflater.from(SearchActivity.this).inflate(R.layout.flow_content, null);
						textview.setText(userSearchList.get(i));
						if(i==random_num1){
							textview.setTextColor(getResources().getColor(R.color.green1));
						}
						if(i==random_num2){
							textview.setTextColor(getResources().getColor(R.color.roar_title_color));
						}
						fl_layout_userSearch.addView(textview);
					}
					random_num1=hotSearchList.isEmpty() ? -1 : random.nextInt(hotSearchList.size());
					random_num2=hotSearchList.isEmpty() ? -1 : random.nextInt(hotSearchList.size());
					if(hotSearchList.size()!=0){
						tv_hotsearch.setText("热门词汇");
					}
					for(int i=0;i<hotSearchList.size();i++){
						textview = (TextView) LayoutInflater.from(SearchActivity.this).inflate(R.layout.flow_content, null);
						textview.setText(hotSearchList.get(i));
						if(i==random_num1){
							textview.setTextColor(getResources().getColor(R.color.green1));
						}
						if(i==random_num2){
							textview.setTextColor(getResources().getColor(R.color.roar_title_color));
						}
						fl_layout_hotSearch.addView(textview);
					}
					// Listeners are attached only after all tags are added, because
					// recordButtonListener walks the layout's current children.
					recordButtonListener(fl_layout_userSearch);
					recordButtonListener(fl_layout_hotSearch);
				}catch(Exception e){
				}
			}
		};
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_search);

		et_searchEt = (EditText) findViewById(R.id.et_searchEt);
		findViewById(R.id.img_searcher_t).setOnClickListener(this);
		fl_layout_hotSearch = (FlowLayout) findViewById(R.id.fl_layout_hotSearch);
		fl_layout_userSearch  =(FlowLayout) findViewById(R.id.fl_layout_userSearch);
		tv_usersearch = (TextView) findViewById(R.id.tv_usersearch);
		tv_hotsearch = (TextView) findViewById(R.id.tv_hotsearch);

		getUserSearchRecord();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.img_searcher_t:
			searcheAction("");
			break;
		}
	}
	/**
	 * Makes every child of the layout launch a search with its own text; each child must be a
	 * TextView or the cast throws.
	 */
	public void recordButtonListener(FlowLayout flowlayout) {
		for(int i = 0; i < flowlayout.getChildCount(); i++) {
			final TextView textview=(TextView) flowlayout.getChildAt(i);
			textview.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					searcheAction(textview.getText().toString());
				}
			});
		}
	}	
	/**
	 * Both lists are cleared at the start of the callback, so a failed call leaves them empty,
	 * sends no message and leaves the tag areas unfilled.
	 */
	private synchronized void getUserSearchRecord() {
        DE.serverCall("otherinterface/searchrecord",null,new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {
                userSearchList.clear();
                hotSearchList.clear();
                if( success ){
					try {
						Map<String,Object> map=(Map<String,Object>)data;
						Log.i("searchActivity",data.toString());
						
						// Each entry of list and hot is a map whose keywords value becomes one
						// tag; a missing key throws into the empty catch, and the entries added
						// before it are kept.
						List<Map<String,Object>> list1=(List<Map<String,Object>>)map.get("list");
						if(list1!= null){
							for(int i=0;i<list1.size();i++){
								userSearchList.add(list1.get(i).get("keywords").toString());
							}
						}
						List<Map<String,Object>> list2=(List<Map<String,Object>>)map.get("hot");
						if(list2!=null){
							for(int i=0;i<list2.size();i++){
								hotSearchList.add(list2.get(i).get("keywords").toString());
							}
						}
					} catch (Exception e) {
					}
					// Sent outside the try, so tags built from whatever was parsed still appear
					// after a parse error.
					mHandler.sendEmptyMessage(1);
                }
                return false;
            }
        });
	}
	/**
	 * An empty searchValue means the text field's content is used, while a non-empty one from a
	 * tag overrides the field. If both the argument and the field are empty, a prompt is shown
	 * instead of a search.
	 */
	private void searcheAction(String searchValue) {
		try {
			// Keyboard hiding sits in a try because getCurrentFocus can return null when no view
			// has focus.
			InputMethodManager imm = (InputMethodManager) et_searchEt
					.getContext().getSystemService(
							Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(
					getCurrentFocus().getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
		} catch (Exception e) {
		}
		if(searchValue.equals("")&&et_searchEt.getText().length() == 0){
			ToastManager.getInstance(this).showToast("请输入搜索的内容！",Toast.LENGTH_SHORT);
		}else{
			Intent intent = new Intent(this,SearchResultActivity.class);
			paramCity = MainActivity.initCity;
			if(searchValue.equals("")){
				intent.putExtra("key", et_searchEt.getText().toString());
			}else{
				intent.putExtra("key", searchValue);
			}
			intent.putExtra("city", paramCity);
			intent.putExtra("searchClass", searchClass);
			startActivity(intent);
		}
	}
	public void returnBefore(View v) {
		finish();
	}
}
