/*
 * Shows the shops that have taken on a user's demand order and lets the user pick one of them.
 * getView fills each row from a map of server fields, and the row's controls open the shop's
 * details, call the shop, or, after a confirmation dialog, call getCommentList to send the choice
 * to the demand/storeselect endpoint. The reply is passed through mHandler, which records the
 * result in the static Constant.ifHasAccept and PutOutUserOrder.acceptOrder. ifHasAccept in turn
 * decides, whenever rows are next drawn, whether every select button is hidden and which row shows
 * the chosen mark. Because these flags are static, every screen that reads them shares them.
 */
package com.lanbetra.xikou.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.orderputout.PutOutUserOrder;
import com.lanbetra.xikou.utils.AppDaoUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 已经受理商家的需求适配器
 * 
 */
public class AcceptShoperlistAdapter extends Adapter<Map<String, Object>> {
	
	/**
	 * Context used to inflate rows, build dialogs and toasts, and start activities.
	 */
	private Context  mContext = null;
	private ImageLoader mImageLoader;
	/**
	 * Recomputed for each row in getView just before use, so it carries nothing from one row to
	 * the next.
	 */
	private String imageThumbUrl;
	
	public AcceptShoperlistAdapter(Context context) {
		super(context);
		mContext = context;
		mImageLoader = new ImageLoader(mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
			// Items must be HashMap instances; any other Map type fails this cast with a
			// ClassCastException. The map is final so the click listeners below read this row's
			// data.
			final HashMap<String, Object> map =(HashMap<String, Object>) mList.get(position);
			// Reuses a recycled row when one is given; every field below is set again, so nothing
			// from the row's previous item stays.
			if (convertView==null) {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_acceptshoperrecord, null);
			}
			Button bt_lookdetail=(Button)convertView.findViewById(R.id.bt_lookdetail);
			Button bt_selectShop=(Button)convertView.findViewById(R.id.bt_selectShop);
			ImageView image_selectState=(ImageView)convertView.findViewById(R.id.image_selectState);
			ImageView iv_callShoper=(ImageView)convertView.findViewById(R.id.iv_callShoper);
			ImageView iv_showShopPng=(ImageView)convertView.findViewById(R.id.iv_showShopPng);
			
			TextView tv_shopName=(TextView)convertView.findViewById(R.id.tv_shopName);
			TextView tv_shopclass=(TextView)convertView.findViewById(R.id.tv_shopclass);
			TextView tv_showPrice=(TextView)convertView.findViewById(R.id.tv_showPrice);
			TextView tv_showPhone=(TextView)convertView.findViewById(R.id.tv_showPhone);
			TextView tv_showAcceptTime=(TextView)convertView.findViewById(R.id.tv_showAcceptTime);
			TextView tv_shopAdress=(TextView)convertView.findViewById(R.id.tv_shopAdress);
			TextView tv_juli=(TextView)convertView.findViewById(R.id.tv_juli);
			
			RatingBar tx_item_shop_star1=(RatingBar)convertView.findViewById(R.id.tx_item_shop_star1);
			RatingBar tx_item_shop_star2=(RatingBar)convertView.findViewById(R.id.tx_item_shop_star2);
			RatingBar tx_item_shop_star3=(RatingBar)convertView.findViewById(R.id.tx_item_shop_star3);
			RatingBar tx_item_shop_star4=(RatingBar)convertView.findViewById(R.id.tx_item_shop_star4);
			
			tv_shopName.setText(StringUtil.Object2String(map.get("store_name")));
			tv_shopclass.setText(" "+StringUtil.Object2String(map.get("class_name"))+" ");
			tv_showPrice.setText(" "+StringUtil.Object2String(map.get("person_consume"))+"¥ ");
			
			tv_showPhone.setText(StringUtil.Object2String(map.get("mobile")));
			tv_showAcceptTime.setText(StringUtil.Object2String(map.get("createtime")));
			tv_shopAdress.setText(StringUtil.Object2String(map.get("address")));
			try {
				// The server distance is divided by 1000 for display, e.g. 2350 becomes "2.35km";
				// a value that does not parse leaves the text empty.
				double distance=Double.valueOf(StringUtil.Object2String(map.get("distance")));
				tv_juli.setText((distance/1000)+"km");
			} catch (Exception e) {
				tv_juli.setText("");
			}
			
			imageThumbUrl = AppDaoUtil.dealShoperPicture(StringUtil.Object2String(map.get("pic")));
			mImageLoader.DisplayImage(imageThumbUrl, iv_showShopPng, false);
			
			// One try covers all four bars, so a bad value in any of them resets all four to 0,
			// including bars already set.
			try {
				// A missing key gives the string "null", which fails to parse and falls into the
				// catch.
				String oo1=""+map.get("comment_service");
				tx_item_shop_star1.setRating(Float.parseFloat(oo1.toString()));
				
				String oo2=""+map.get("comment_taste");
				tx_item_shop_star2.setRating(Float.parseFloat(oo2.toString()));
				
				String oo3=""+map.get("comment_environment");
				tx_item_shop_star3.setRating(Float.parseFloat(oo3.toString()));
				
				String oo4=""+map.get("comment_price_performance_ratio");
				tx_item_shop_star4.setRating(Float.parseFloat(oo4.toString()));
				
				} catch (Exception e) {
					tx_item_shop_star1.setRating(0);
					tx_item_shop_star2.setRating(0);
					tx_item_shop_star3.setRating(0);
					tx_item_shop_star4.setRating(0);
					e.printStackTrace();
				}
			Log.i("PutOutUserOrder", map.get("flag")+":  ");
			// After a shop has been chosen, the select button is hidden on every row and only rows
			// whose flag is "1" show the chosen mark; before that, every row offers the button and
			// no mark.
			if(Constant.ifHasAccept == true){
				if(StringUtil.Object2String(map.get("flag")).equals("1")){
					image_selectState.setVisibility(View.VISIBLE);
					bt_selectShop.setVisibility(View.INVISIBLE);
				}else{
					image_selectState.setVisibility(View.INVISIBLE);
					bt_selectShop.setVisibility(View.INVISIBLE);
				}
			}else{
				image_selectState.setVisibility(View.INVISIBLE);
				bt_selectShop.setVisibility(View.VISIBLE);
			}
			// The shop's store_id is passed to the detail screen under the extra name company_id.
			bt_lookdetail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent=new Intent(mContext,ShopDetailActivity.class);
					intent.putExtra("company_id",StringUtil.Object2String(map.get("store_id")));
					mContext.startActivity(intent);
				}
			});
			bt_selectShop.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Checked again at click time, because the flag can become true after this row
					// was drawn.
					if(Constant.ifHasAccept == false){
						new AlertDialog.Builder(mContext)
						.setMessage("发送需求到此商家，完成订单？")
						.setTitle("确定下单需求")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								// Arguments go in the order need_id, then store_id, matching the
								// method's parameters.
								getCommentList(StringUtil.Object2String(map.get("need_id")),StringUtil.Object2String(map.get("store_id")));
							}
						}).setCancelable(false)
						.show();
					}else{
						ToastManager.getInstance(mContext).showToast("需求发布成功，你不能重复发布！");
					}
				}
			});
			iv_callShoper.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The dialog is offered only for numbers PhoneUtils accepts; anything else
					// shows an error toast.
					if(PhoneUtils.isPhoneNum(StringUtil.Object2String(map.get("mobile")))){
						new AlertDialog.Builder(mContext)
						.setMessage("Tel:"+StringUtil.Object2String(map.get("mobile")))
						.setTitle("你将拨打商家电话？")
						.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.setPositiveButton("确定",new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,int which) {
								Intent intent = new Intent();
								// The CALL action places the call straight away rather than
								// opening the dialer, which needs the CALL_PHONE permission.
								intent.setAction("android.intent.action.CALL");
								intent.setData(Uri.parse("tel:"+StringUtil.Object2String(map.get("mobile"))));
								mContext.startActivity(intent);
							}
						}).setCancelable(false)
						.show();
					}else{
						ToastManager.getInstance(mContext).showToast("手机号码有误！");
					}
				}
			});
		return convertView;
	}
	/**
	 * Created while the adapter is constructed, so it handles messages on that thread's Looper,
	 * whichever thread the server callback runs on. Message 1 marks the choice as made and sets
	 * acceptOrder to 2; message 2 sets acceptOrder to -1. Neither refreshes the list, so row
	 * visibility changes only when getView runs again.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				Constant.ifHasAccept=true;
				PutOutUserOrder.acceptOrder=2;//下单成功
				ToastManager.getInstance(mContext).showToast("下单成功");
				break;
			case 2:
				PutOutUserOrder.acceptOrder=-1;//下单失败
				ToastManager.getInstance(mContext).showToast("下单失败");
				break;
			}
		}
	};
	/**
	 * 选择该商家完成需求单下单
	 * @param const_id 需求单id
	 * @param cost_id 商家id
	 */
	private synchronized void getCommentList(String const_id, final String cost_id){
		mHandler.sendEmptyMessage(0);
		// The request carries only the shop id and the demand id.
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("store_id", cost_id);//商家id
		params.put("need_id", const_id);//需求单id
		DE.serverCall("demand/storeselect", params, new ServerCallback() {
			@Override
			public boolean serverCallback(String name, Object data,
					boolean success, int code, String desc,
					Map<String, Object> request_params) {
				Log.i("PutOutAcceptShoperListss", code+"");
				// Counted as success only when the call succeeded and the server code is 0; every
				// other reply is treated as a failure.
				if(success==true && code==0){
					mHandler.sendEmptyMessage(1);
				}else {
					mHandler.sendEmptyMessage(2);
				}
				return false;
			}
		});
	}
}
