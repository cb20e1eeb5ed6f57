/*
 * Binds one record per recycled row: its mark text, the kb amount with a sign, the raw createtime
 * string, and a date badge chosen by how DateUtil classifies that same string.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.util.Log;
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

/**
 * 币值变动记录列表
 * 
 */
public class XikoubiRecordAdapter extends Adapter<Map<String, Object>> {

	public XikoubiRecordAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String, Object> map = mList.get(position);
		if (convertView == null)
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_xikoubi_record, null);

		TextView name = (TextView) convertView
				.findViewById(R.id.item_record_name);
		TextView ratio = (TextView) convertView
				.findViewById(R.id.item_discount_num);
		TextView time = (TextView) convertView
				.findViewById(R.id.item_record_time);
		ImageView image = (ImageView) convertView
				.findViewById(R.id.image_showrecord);
		name.setText(StringUtil.Object2String(map.get("mark")));
		String kb=StringUtil.Object2String(map.get("kb"));
		// An amount without "-" gets a "+" prefix, so "20" shows "+20", "-5" stays as is, and an
		// empty value shows "+".
		if(!kb.contains("-")){
			kb="+" + kb;
		}
		ratio.setText(kb);
		Log.i("PutOutUserOrder", "" + map.get("createtime"));
		time.setText(StringUtil.Object2String(map.get("createtime")));

		// The DateUtil result picks the badge: 1, 2 and 3 select the todaybg, yesterdaybg and
		// befordaybg backgrounds, and any other result uses the plain user_recorddatebg.
		int timeFlag = DateUtil.decideDateifIsToday(StringUtil
				.Object2String(map.get("createtime")));
		if (timeFlag == 1) {
			image.setBackgroundResource(R.drawable.user_recorddate_todaybg);
		} else if(timeFlag == 2){
			image.setBackgroundResource(R.drawable.user_recorddate_yesterdaybg);
		} else if(timeFlag == 3){
			image.setBackgroundResource(R.drawable.user_recorddate_befordaybg);
		} else {
			image.setBackgroundResource(R.drawable.user_recorddatebg);
		}
		return convertView;
	}

}
