/*
 * Lists stores' membership cards and lets the user apply for one from each row. A row with status
 * 1 shows a disabled joined button; any other row gets an enabled button that, when online, opens
 * a confirm dialog and calls getVip with the row's store_id and position. The server callback
 * posts to mHandler, which either passes the position to the ApplyforCard listener or shows the
 * failure text.
 */
package com.lanbetra.xikou.ui.adapter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * 会员卡列表的adapter
 *
 */
public class MembershipCardListAdapter extends Adapter<Map<String, Object>> {

	private ImageLoader mImageLoader;
	private int po;
	/**
	 * Message codes: 0 is sent at request start and does nothing. 1 calls applySuccess(msg.arg1), so a
	 * listener must be set before any application succeeds. 2 shows msg.obj, the server text; if
	 * that is null, toString throws and the fixed failure toast is shown instead.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				break;
			case 1:
				applyforCard.applySuccess(msg.arg1);
				break;
			case 2:
				if (msg != null) {
					try {
						ToastManager.getInstance(mContext).showToast(msg.obj.toString());
					} catch (Exception e) {
						ToastManager.getInstance(mContext).showToast("申请失败!");
					}
				}
				break;
			}
		};
	};
	/**
	 * Called after a successful application; position is the row index captured when that row was
	 * bound.
	 */
	public interface ApplyforCard {
		void applySuccess(int position);
	}
	private ApplyforCard applyforCard;
	/**
	 * Only one listener is held, so a later call replaces the earlier one.
	 */
	public void setOnApplyforCardListener(ApplyforCard applyforCard){
		this.applyforCard = applyforCard;
	}
	public MembershipCardListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	@SuppressLint("ResourceAsColor")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = mList.get(position);
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_membershipcard, null);
		}
		ImageView iv_shoppng = (ImageView) convertView.findViewById(R.id.iv_shoppng);
		TextView tv_CompanyName = (TextView) convertView.findViewById(R.id.tv_CompanyName);
		TextView tv_cardnumber = (TextView) convertView.findViewById(R.id.tv_cardnumber);
		TextView tv_discount = (TextView) convertView.findViewById(R.id.tv_discount);
		TextView tv_adress = (TextView) convertView.findViewById(R.id.tv_adress);
		Button bt_toVIP = (Button) convertView.findViewById(R.id.bt_toVIP);
		// status must be an Integer: a null value throws NullPointerException on unboxing, and any
		// other type throws ClassCastException. Because convertView is reused, both branches set
		// the background, enabled state, text color and label, so nothing from a previous row
		// remains.
		if ((Integer)map.get("status") == 1) {
			bt_toVIP.setBackgroundResource(R.drawable.shape_linear_bg03);
			bt_toVIP.setEnabled(false);
			bt_toVIP.setTextColor(Color.WHITE);
			bt_toVIP.setText("已成为会员");
		}else {
			bt_toVIP.setBackgroundResource(R.drawable.shape_linear_bg01);
			bt_toVIP.setEnabled(true);
			bt_toVIP.setTextColor(Color.RED);
			bt_toVIP.setText("免费成为会员");
		}
		tv_cardnumber.setText(StringUtil.Object2String(map.get("cardnumber")));
		tv_CompanyName.setText(StringUtil.Object2String(map.get("store_name")));
		tv_adress.setText(StringUtil.Object2String(map.get("address")));
		// member_zk3 and card_pic are read with toString rather than Object2String, so they must
		// be present or NullPointerException is thrown.
		tv_discount.setText(map.get("member_zk3").toString());
		mImageLoader.DisplayImage(map.get("card_pic").toString(), iv_shoppng, false);
		// A new listener is set on every bind, so a reused button always acts on the current map
		// and position.
		bt_toVIP.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When offline, the click only shows a toast; the dialog and the request are
				// skipped.
				if (NetworkUtil.isOnline(mContext)) {
					new AlertDialog.Builder(mContext)
					.setTitle("你将申请该店铺会员？").setMessage("【申请成功后，到店铺即可享受优惠】")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								getVip(StringUtil.Object2String(map.get("store_id")),position);
							}
						}).setNegativeButton("取消", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						}).setCancelable(false).show();
				}else {
					ToastManager.getInstance(mContext).showToast("网络连接失败！");
				}
			}
		});
		return convertView;
	}
	/**
	 * Sends store_id to coupon/applycard. On success the row index goes to the handler in the message;
	 * on failure the server text goes in the message.
	 */
	private void getVip(String store_id,final int postion){
		mHandler.sendEmptyMessage(0);
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("store_id",store_id);
		DE.serverCall("coupon/applycard",
				params, new ServerCallback() {

					@Override
					public boolean serverCallback(String path, Object resultObj,
							boolean res, int errCode, String desc,
							Map<String, Object> params) {
						// Success needs both res true and errCode 0; the position travels in arg1
						// because handleMessage cannot reach this parameter.
						if (res && errCode == 0) {
							po = postion;
							mHandler.sendMessage(Message.obtain(mHandler, 1, postion, 0));
						} else {
							Message msg = Message.obtain(mHandler, 2, desc);
							mHandler.sendMessage(msg);
						}
						return false;
					}
				});
	}

}
