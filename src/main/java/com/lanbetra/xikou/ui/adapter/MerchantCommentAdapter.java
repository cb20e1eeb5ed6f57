/*
 * Shows each comment map's member_name, comment_content and createtime as plain text in a reused
 * row, with no avatar. Each value goes through StringUtil.Object2String before it is displayed.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 商圈活动的评论列表：评论人、内容、时间
 */
public class MerchantCommentAdapter extends Adapter<Map<String, Object>> {

	public MerchantCommentAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated from the adapter's context without a parent.
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_merchant_comment, null);
		}
		// The rows are the base class's list of HashMap, so each entry is read directly as a map
		// by key.
		HashMap<String, Object> comment = mList.get(position);
		((TextView) convertView.findViewById(R.id.tx_item_comment_comment_name)).setText(StringUtil
				.Object2String(comment.get("member_name")));
		((TextView) convertView.findViewById(R.id.tx_item_comment_content)).setText(StringUtil
				.Object2String(comment.get("comment_content")));
		((TextView) convertView.findViewById(R.id.tx_item_comment_time)).setText(StringUtil
				.Object2String(comment.get("createtime")));
		return convertView;
	}
}
