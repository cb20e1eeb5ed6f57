/*
 * Binds points-record rows into a recycled layout, showing the mark, xfjf and createtime text as
 * received. DateUtil.decideDateifIsToday turns createtime into a code, and codes 1, 2 and 3 each
 * select a dedicated background for the date image, with any other code falling back to the plain
 * one.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class JifengRecordAdapter extends Adapter<Map<String, Object>>{

	public JifengRecordAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = mList.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_jifen_record, null);
		}
		TextView name = (TextView) convertView.findViewById(R.id.item_record_name);
		TextView ratio = (TextView) convertView.findViewById(R.id.item_discount_num);
		TextView time = (TextView) convertView.findViewById(R.id.item_record_time);
		ImageView image = (ImageView)convertView.findViewById(R.id.image_showrecord);
		name.setText(StringUtil.Object2String(map.get("mark")));
		ratio.setText(StringUtil.Object2String(map.get("xfjf")));
		// createtime is shown as received, without the seconds-to-milliseconds conversion the
		// other adapters use.
		time.setText(StringUtil.Object2String(map.get("createtime")));
		
		int timeFlag = DateUtil.decideDateifIsToday(StringUtil.Object2String(map.get("createtime")));
		// Every branch sets a background, so a recycled row never keeps the previous record's date
		// image.
		if(timeFlag == 1){
			image.setBackgroundResource(R.drawable.user_recorddate_todaybg);
		}else if(timeFlag == 2){
			image.setBackgroundResource(R.drawable.user_recorddate_yesterdaybg);
		}else if(timeFlag == 3){
			image.setBackgroundResource(R.drawable.user_recorddate_befordaybg);
		}else{
			image.setBackgroundResource(R.drawable.user_recorddatebg);
		}
		return convertView;
	}

}
