/*
 * Shows one takeout merchant's header (name, monthly sales, star rating, address, picture) from
 * the shared Constant.selectTakeoutShoper map, with a paged list of that merchant's comments
 * fetched from "takeout/get_takeoutshoper_comment". onCreate fills the header and binds the
 * adapter to the static mCommentList. It then loads page 1; pull-down, pull-up and the reload icon
 * all call getfoodCommentList. The server callback edits mCommentList and curPage, then posts
 * message codes to mHandler, which shows or hides progress, switches panels through
 * cotrolFailWidgetMiss and refreshes the adapter. The loadMore flag travels in the request params
 * and is read back from request_params to choose append or replace.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.adapter.TakeoutShoperCommentAdapter;
import com.lanbetra.xikou.ui.views.PullToRefreshView;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 外卖商家，点击查看评论以及评论详情
 */
public class TakeShoperDetailActivity extends BaseActivity{
	private PullToRefreshView mPullToRefresLayout;
	private ListView listView;
	private TakeoutShoperCommentAdapter adapter;
	/**
	 * Static, so its rows outlive this activity instance and are shared by every instance; the
	 * adapter is handed this same reference at setup and again after each successful load.
	 */
	public static ArrayList<Map<String,Object> >mCommentList=new ArrayList<Map<String,Object>>(); //放外卖商家评论的集合
	/**
	 * Store id sent with every comment request; onCreate overwrites it from the merchant map
	 * before the first request goes out.
	 */
	private String company_id = "0";
	/**
	 * Last page loaded. A successful load-more sets it to the page received, and a successful
	 * refresh resets it to 1.
	 */
	private int curPage = 1; //记录页面加载到第几页面
	private ImageView merchants_image;
	
	private ImageDownLoader mImageDownLoader = null;  //  下载图片
	/**
	 * Taken from the merchant's "pic" entry; the text after its last "/" is the key for the bitmap
	 * cache lookup.
	 */
	String imageThumbUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_takeshoperdetail);	
		mImageDownLoader = new ImageDownLoader(this);
		
		// Must come after mImageDownLoader is created above, because it reads the cache and may
		// start a download.
		initShoperInfo();  //初始化页面商家的信息信息
		
		mPullToRefresLayout=(PullToRefreshView)findViewById(R.id.morecomment_refresh_layout);
		listView=(ListView)findViewById(R.id.morecomment_listview);
		adapter=new TakeoutShoperCommentAdapter(this);  //初始化评论的详情适配器
		adapter.setList(mCommentList);
		listView.setAdapter(adapter);
		
		company_id = StringUtil.Object2String(Constant.selectTakeoutShoper.get("store_id")); //传入商家id信息
		Log.i("takeout/submit_takeout_comment",company_id+"/"+Constant.selectTakeoutShoper);
		
		if(NetworkUtil.isOnline(this)){
			getfoodCommentList(company_id,1, 20,false); //根据相应sotre_id 获得相关商家评论信息
		}else{
			// With false as the first flag the network-failure panel shows and the second flag is
			// not read.
			cotrolFailWidgetMiss(false,false);  //保持加载失败的状态
			ToastManager.getInstance(this).showToast("网络连接异常！");
		}

		// 顶部下拉刷新
		mPullToRefresLayout.setOnHeaderRefreshListener(new PullToRefreshView.OnHeaderRefreshListener() {
			@Override
			public void onHeaderRefresh(PullToRefreshView view) {
				if(NetworkUtil.isOnline(TakeShoperDetailActivity.this)){
					// The list is cleared only when online; offline, getfoodCommentList just
					// toasts and stops the refresh animation, so the old rows stay.
					mCommentList.clear();
					adapter.notifyDataSetChanged();
				}
				getfoodCommentList(company_id, 1, 20,false);
			}
		});

		// 底部上拉加载更多
		mPullToRefresLayout.setOnFooterRefreshListener(new PullToRefreshView.OnFooterRefreshListener() {
					@Override
					public void onFooterRefresh(PullToRefreshView view) {
						Log.d("", "FLAG---more--=setOnFooterRefreshListener");
						// Asks for the next page, e.g. 1 → 2; loadMore=true makes
						// the reply append instead of replace.
						getfoodCommentList(company_id, curPage + 1, 20,true);
					}
				});
		
		//重新加载数据
		ImageView iv_reloadData=(ImageView)findViewById(R.id.iv_reloadData);
		// The reload icon sits in the failure panel and always asks again for page 1 in replace
		// mode.
		iv_reloadData.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(NetworkUtil.isOnline(TakeShoperDetailActivity.this)){
					//重新加载
					getfoodCommentList(company_id, 1, 20,false);					
				}else{
					ToastManager.getInstance(TakeShoperDetailActivity.this).showToast("获取数据失败！请检查您的网络");
				}
			}
		});
	}
	 /**
	  * Created with the activity, so the server callback can hand UI work to it by code: 0 shows
	  * progress, 11 means the list was updated, 901 means the request or parsing failed.
	  */
	 @SuppressLint("HandlerLeak")
		private Handler mHandler = new Handler() {

		    public void handleMessage(Message msg) {
		        switch (msg.what) {
		        	case 0: 
						showProgress();   //显示正在加载的圆环图片
						break;
					case 11:
						closeProgress(); //关闭图片的显示
						// An empty list after success, e.g. a refresh returning zero comments,
						// shows the no-data panel instead of the list.
						if(mCommentList .size()==0){  //数据为空的情况
							Log.i("takeout/get_takeoutshoper_comment","ok5");
							cotrolFailWidgetMiss(true,false);
						}else{
							Log.i("takeout/get_takeoutshoper_comment","ok6");
							cotrolFailWidgetMiss(true,true);
						}
						adapter.setList(mCommentList);
						adapter.notifyDataSetChanged();
						mPullToRefresLayout.onRefreshComplete();
						break;
					case 901: 
						Log.i("takeout/get_takeoutshoper_comment","ok7");
						closeProgress();
						// On failure the current rows stay visible; the no-data panel appears only
						// if nothing is loaded yet.
						if(mCommentList .size()==0){
							cotrolFailWidgetMiss(true,false);
						}
						mPullToRefresLayout.onRefreshComplete();
						break;
					// Any other code shows the no-data panel but leaves the progress indicator and
					// refresh state as they were.
					default:
						Log.i("takeout/get_takeoutshoper_comment","ok8");
						cotrolFailWidgetMiss(true,false);
						break;
		 		}
		    }
	};
	
	//初始化商家信息
	void initShoperInfo(){
		merchants_image=(ImageView)findViewById(R.id.merchants_image);
		
		//为页面赋值信息
		if(Constant.selectTakeoutShoper.size()>0){
			//标题
			TextView common_title_tx=(TextView)findViewById(R.id.common_title_tx);
			common_title_tx.setText("外卖商家详情");
			
			//商家名称
			TextView tv_shopname=(TextView)findViewById(R.id.tv_shopname);
			tv_shopname.setText(StringUtil.Object2String(Constant.selectTakeoutShoper.get("store_name")));
			
			//销量
			TextView tv_yueshou=(TextView)findViewById(R.id.tv_yueshou);
			tv_yueshou.setText("月销:"+StringUtil.Object2String(Constant.selectTakeoutShoper.get("store_month_sale")));
			
			//等级
			try{
				RatingBar rb_star = (RatingBar) findViewById(R.id.tx_item_shop_star1);
				// A missing "stars" entry throws on toString and non-numeric text throws on parse;
				// both land in the catch and show 0 stars, while "4.5" shows 4.5.
				rb_star.setRating(Float.parseFloat(Constant.selectTakeoutShoper.get("stars").toString()));
			}catch(Exception e){
				RatingBar rb_star = (RatingBar) findViewById(R.id.tx_item_shop_star1);
				rb_star .setRating(0);  //解析失败时评分为0
				e.printStackTrace();
			}
			
			
			//地址
			if(StringUtil.Object2String(Constant.selectTakeoutShoper.get("address")).equals("")){
				TextView tv_address=(TextView)findViewById(R.id.tv_address);
				tv_address.setText("地址:暂未提供");
			}else{
				TextView tv_address=(TextView)findViewById(R.id.tv_address);
				tv_address.setText("地址:"+StringUtil.Object2String(Constant.selectTakeoutShoper.get("address")));
			}
			
			  //获得商家图片的链接
            imageThumbUrl = StringUtil.Object2String(Constant.selectTakeoutShoper.get("pic")); //获取图片的URL地址
            // For ".../img/a.jpg" the key is "a.jpg"; with no "/" lastIndexOf gives -1, so
            // substring(0) uses the whole URL.
            Bitmap bitmap = mImageDownLoader.showCacheBitmap(imageThumbUrl.substring(
                    imageThumbUrl.lastIndexOf("/") + 1)); //取最后一个"/"之后的文件名

            if (bitmap != null) {
            	merchants_image.setImageBitmap(bitmap); //有缓存这直接为页面赋值
            } else {
                mImageDownLoader.downloadImage(imageThumbUrl,
                        new ImageDownLoader.onImageLoaderListener() { //添加监听器获取网络上图片
                            @Override
                            public void onImageLoader(Bitmap bitmap, String url) {
                                // The listener may fire with a null bitmap, which leaves the image
                                // view unchanged.
                                if (merchants_image != null && bitmap != null) {
                                	merchants_image.setImageBitmap(bitmap);
                                }
                            }
                        });
            }
		}
	}
	//控制网络连接失败控件是否显示
		public void cotrolFailWidgetMiss( boolean ifConnetNet, boolean ifpostData){
				if(ifConnetNet){
					if(ifpostData){
						mPullToRefresLayout.setVisibility(View.VISIBLE);  //显示数据
						 ((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.GONE);
					}else{
						mPullToRefresLayout.setVisibility(View.GONE);
						((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_nodata);
						((TextView)findViewById(R.id.tv_showhintinfo)).setText("没有搜索到数据,点击重试！");
						 ((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
					}
				}else{
					mPullToRefresLayout.setVisibility(View.GONE);
					((TextView)findViewById(R.id.tv_showhintinfo)).setText("网络连接失败,请设置网络!");
					((ImageView)findViewById(R.id.iv_reloadData)).setImageResource(R.drawable.png_noconnet);
					//链接异常 加载图片
					((LinearLayout)findViewById(R.id.linear_showFail)).setVisibility(View.VISIBLE);
				}
		}

	
	//获得商家对应的评论详情
	private synchronized void getfoodCommentList(final String store_id,final int page,final int pageSize,final boolean loadMore) {
		if (NetworkUtil.isOnline(this)) {
			mHandler.sendEmptyMessage(0);
			final Map<String, Object> params = new HashMap<String, Object>();
			params.put("store_id", store_id);  //商家的id
			params.put("page", page);
			params.put("pagesize", pageSize);
			params.put("loadMore", loadMore);
			try {
				DE.serverCall("takeout/get_takeoutshoper_comment", params, new ServerCallback() {

					public boolean serverCallback(String name, Object data,boolean success, int code, String desc,Map<String, Object> request_params) {
						Log.i("takeout/get_takeoutshoper_comment",code+"/"+data);
						try {
							if (code == 0) {
								try{
									boolean more = true; //记录是否加载更多的信息，true为加载更多
									// A missing loadMore entry is treated as a replace, the same
									// as page 1 loads.
									if(request_params.get("loadMore")==null){
										more=false;
									}else{
										more =(Boolean) request_params.get("loadMore");
									}
									Log.i("foodEvaluate",more+"");
									
									if(more){
										Log.i("takeout/get_takeoutshoper_comment","more");
										List<Map<String, Object>> namelist = (List<Map<String, Object>>) data;
										// curPage takes the requested page even when the reply is
										// empty, so an empty page 3 makes the next pull-up ask for
										// page 4.
										curPage = page;
										if (namelist.size() != 0) {
											mCommentList.addAll(namelist);
										}
									}else{
										Log.i("takeout/get_takeoutshoper_comment","nomore");
										// Clearing happens before the cast and add; if data is
										// null, addAll throws after the clear and the inner catch
										// posts 901 with the list left empty.
										mCommentList.clear();
										curPage=1;
										List<Map<String, Object>> namelist = (List<Map<String, Object>>) data;
										mCommentList.addAll(namelist);
									}
									Log.i("takeout/get_takeoutshoper_comment","ok1");
									// Posted only after mCommentList has been updated, so the
									// handler sees the new size when choosing a panel.
									mHandler.sendEmptyMessage(11);
								}catch(Exception e){
									mHandler.sendEmptyMessage(901);
								}
							} else {
								Log.i("takeout/get_takeoutshoper_comment","ok2");
								mHandler.sendEmptyMessage(901);
							}
						}catch(Exception e){
							Log.i("takeout/get_takeoutshoper_comment","ok3");
							mHandler.sendEmptyMessage(901);
						}
						return false;
					}

				});
			} catch (Exception e) {
				Log.i("takeout/get_takeoutshoper_comment","ok4");
				mHandler.sendEmptyMessage(901);
			}
		} else {
			ToastManager.getInstance(this).showToast("网络连接异常！");
			mPullToRefresLayout.onRefreshComplete();
		}
	}
	
}
