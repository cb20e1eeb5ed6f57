/*
 * Binds points-exchange goods rows from maps and runs the exchange flow from each row's button. A
 * click checks connectivity, then DE.isLogin(), then compares the row's jifen with goods_price; if
 * there are enough points, a confirm dialog calls jinfengExchange, which passes goods_id and a
 * quantity of 1 to DE.serverCall under duihuan/duihuancommit. The callback reports through
 * mHandler: what 1 sets Constant.ifHasAccept and shows the success toast, and what 2 shows the
 * failure text that the callback stored in the shared error field just before sending.
 */
package com.lanbetra.xikou.ui.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 积分兑换的adapter
 *
 */
@SuppressLint("ViewHolder")
public class JinfengExchangeListAdapter extends Adapter<Map<String, Object>> {

	private ImageLoader mImageLoader;
	private ImageDownLoader mImageDownLoader;
	String imageThumbUrl;
	String error ="";
	/**
	 * Created with no Looper argument, so messages run on the looper of the thread that
	 * constructed the adapter; what 0 is sent when a request starts and does nothing.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:

				break;
			case 1:
				Constant.ifHasAccept = true;
				ToastManager.getInstance(mContext).showToast("兑换成功,已向你手机发送兑换码，请稍后..");
				break;
			case 2:
				ToastManager.getInstance(mContext).showToast("兑换失败:" + error);
				break;
			}
		};
	};
	public JinfengExchangeListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = mList.get(position);
		// A fresh row is inflated on every call instead of reusing convertView, so nothing from an
		// earlier row is left on the view.
		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_jinfengexchange, null);
		ImageView iv_shoppng  = (ImageView) convertView.findViewById(R.id.iv_shoppng);
		TextView tv_shopname = (TextView) convertView.findViewById(R.id.tv_shopname);
		TextView tv_productDiscrib = (TextView) convertView.findViewById(R.id.tv_productDiscrib);
		TextView tv_exchangePrice = (TextView) convertView.findViewById(R.id.tv_exchangePrice);
		TextView tv_nowNum = (TextView) convertView.findViewById(R.id.tv_nowNum);
		TextView tv_duihuanclass = (TextView) convertView.findViewById(R.id.tv_duihuanclass);
		Button bt_jinfenExchange = (Button) convertView.findViewById(R.id.bt_jinfenExchange);
		tv_shopname.setText(StringUtil.Object2String(map.get("goods_name")));
		tv_productDiscrib.setText(StringUtil.Object2String(map.get("store_name")));
		// The price stays as text for display and for the dialog message, and is parsed only when
		// the button is clicked.
		final String price = StringUtil.Object2String(map.get("goods_price"));
		tv_exchangePrice.setText(price);
		tv_nowNum.setText(StringUtil.Object2String(map.get("goods_number")));
		// Only the exact string "0" selects in-store consumption; any other value shows home
		// delivery.
		if (StringUtil.Object2String(map.get("exchange_type")).equals("0")) {
			tv_duihuanclass.setText("到店消费");
		}else {
			tv_duihuanclass.setText("送货上门");
		}
		imageThumbUrl = StringUtil.Object2String(map.get("goods_pic"));
		mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);
		Log.i("PutOutUserOrder", map.get("avatar") + ":  ");
		bt_jinfenExchange.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (NetworkUtil.isOnline(mContext)) {
					if(!DE.isLogin()){
						/***
						 * 用户未登录处理
						 */
						Intent intent = new Intent(mContext, LoginActivity.class);
						mContext.startActivity(intent);	
					}else {
						// jifen and goods_price must both be integer strings, or Integer.valueOf
						// throws NumberFormatException. Example: jifen 500 against price 300 opens
						// the dialog, 300 against 300 also passes because the test is >=, and 200
						// against 300 shows the not-enough-points toast.
						final int jifen = Integer.valueOf(StringUtil.Object2String(map.get("jifen")));
						int jifenPriceInt = Integer.valueOf(price);
						if (jifen >= jifenPriceInt) {
							new AlertDialog.Builder(mContext).setTitle("您确定兑换此商品？")
							.setMessage("商品："+ StringUtil.Object2String(map.get("goods_name"))+"\n兑换将扣除您"+price+"积分\n【确定后请联系商家领取】")
							.setPositiveButton("确定", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// goods_id comes from the row map captured at bind time, so
									// the request targets the row whose button was pressed.
									jinfengExchange(StringUtil.Object2String(map.get("goods_id")));
								}
							}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setCancelable(false).show();
						}else {
							ToastManager.getInstance(mContext).showToast("你的积分不足，无法兑换！");
						}
					}
				}else {
					ToastManager.getInstance(mContext).showToast("网络连接失败！");
				}
				
			}
		});
		return convertView;
	}
	private void jinfengExchange(String goods_id){
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("goods_id",goods_id);
		params.put("number",1);
		DE.serverCall("duihuan/duihuancommit",
				params, new ServerCallback() {

					@Override
					public boolean serverCallback(String path, Object resultObj,
							boolean res, int errCode, String desc,
							Map<String, Object> params) {
						Log.i("ProductDetailPages",
								res + "   " + errCode + "   " + resultObj);
						// Success needs both res true and errCode 0; any other combination counts
						// as failure, with desc as the reason shown.
						if (res && errCode == 0) {
							mHandler.sendEmptyMessage(1);
						} else {
							error = desc;
							mHandler.sendEmptyMessage(2);
						}
						return false;
					}
				});
	}

}
