/*
 * Binds one consumption record per row: store, amounts, discount, time, status and a comment link.
 * Status "0" shows unconfirmed, "1" confirmed with a comment link, and any other value closed. For
 * a confirmed record not yet commented, tapping the link writes the store name, order id and
 * company id into static fields of SpentRecordActivity and sets CommentActivity.ifxiaofei before
 * starting CommentActivity. The row image background is picked from the day flag that DateUtil
 * returns for createtime.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.CommentActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivity;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 消费记录适配器
 * 
 */
public class SpentRecordAdapter extends Adapter<Map<String, Object>> {

	/**
	 * Holds the same context as mContext and is used only to read string resources.
	 */
	Context tContext = null;

	public SpentRecordAdapter(Context context) {
		super(context);
		tContext = context;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final HashMap<String, Object> map = (HashMap<String, Object>) mList
				.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_spent_record, null);
		}

		TextView name = (TextView) convertView
				.findViewById(R.id.item_record_name);
		TextView cost = (TextView) convertView
				.findViewById(R.id.item_cost_money);
		TextView discount = (TextView) convertView
				.findViewById(R.id.item_discount_money);
		TextView ratio = (TextView) convertView
				.findViewById(R.id.item_discount_num);
		TextView time = (TextView) convertView
				.findViewById(R.id.item_record_time);
		ImageView image = (ImageView) convertView
				.findViewById(R.id.image_showrecord);
		TextView states = (TextView) convertView
				.findViewById(R.id.tv_trade_statu);
		TextView tv_dianping = (TextView) convertView
				.findViewById(R.id.tv_dianping);
		TextView tvNoDisCountMoney = (TextView) convertView
				.findViewById(R.id.item_no_discount_money);

		name.setText(StringUtil.Object2String(map.get("store_name")));
		cost.setText(StringUtil.Object2String(map.get("money")));
		discount.setText(StringUtil.Object2String(map.get("zkmoney")));
		ratio.setText(StringUtil.Object2String(map.get("zhekou")));
		time.setText(StringUtil.Object2String(map.get("createtime")));
		// status is compared as a string, so a numeric 0 value must convert to "0" to match.
		if (StringUtil.Object2String(map.get("status")).equals("0")) {
			states.setText("未确认");
			tv_dianping.setVisibility(View.GONE);
		} else if (StringUtil.Object2String(map.get("status")).equals("1")) {
			states.setText("已确认");
			tv_dianping.setVisibility(View.VISIBLE);
			final String pinglun = StringUtil.Object2String(map
					.get("commented"));
			if (pinglun != null) {
				// "0" means not yet commented; any other value shows the already-commented text
				// with a no-op listener.
				if (pinglun.equals("0")) {
					tv_dianping.setText(tContext.getResources().getString(
							R.string.spentrecord_dianp));
					tv_dianping.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The values travel through static fields rather than Intent extras,
							// so they hold whatever the last tapped row wrote.
							CommentActivity.ifxiaofei = true;
							SpentRecordActivity.store_name = StringUtil
									.Object2String(map.get("store_name"));
							SpentRecordActivity.order_id = StringUtil
									.Object2String(map.get("id"));
							SpentRecordActivity.company_id = StringUtil
									.Object2String(map.get("company_id"));
							mContext.startActivity(new Intent(mContext,
									CommentActivity.class));
						}
					});

				} else {
					tv_dianping.setText(tContext.getResources().getString(
							R.string.spentrecord_hasdianp));
					// The empty listener replaces one that a recycled view may still hold from an
					// uncommented row, so tapping does nothing here.
					tv_dianping.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {

						}
					});
				}
			}
		} else {
			states.setText("交易已关闭");
			tv_dianping.setVisibility(View.GONE);
		}

		tvNoDisCountMoney.setText(StringUtil.Object2String(map.get("bdzmoney")));
		// Flag 1 selects the today background, 2 yesterday, 3 earlier, and any other value the
		// default.
		int timeFlag = DateUtil.decideDateifIsToday(StringUtil.Object2String(map
				.get("createtime")));

		// A background is set on every branch, so a recycled view never keeps another row's day
		// image.
		if (timeFlag == 1)
			image.setBackgroundResource(R.drawable.user_recorddate_todaybg);

		else if (timeFlag == 2)
			image.setBackgroundResource(R.drawable.user_recorddate_yesterdaybg);

		else if (timeFlag == 3)
			image.setBackgroundResource(R.drawable.user_recorddate_befordaybg);
		else
			image.setBackgroundResource(R.drawable.user_recorddatebg);

		return convertView;
	}
}
