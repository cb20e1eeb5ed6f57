/*
 * Binds group-buy comment rows into a recycled layout, showing the commenter's name, the comment
 * time and the text. Usernames that PhoneUtils recognises as phone numbers are partly masked, and
 * the createtime in seconds is scaled to milliseconds for DateUtil.format.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class GroupCommentListAdapter extends Adapter<Map<String, Object>>{

	public GroupCommentListAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final HashMap<String, Object> map = mList.get(position);
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_group_comment, null);
		}
		TextView tvName = (TextView) convertView.findViewById(R.id.tv_item_group_comment_name);
		TextView tvCreaTime = (TextView) convertView.findViewById(R.id.tv_item_group_comment_createtime);
		TextView tvContent = (TextView) convertView.findViewById(R.id.tv_item_group_comment_content);
		
		String username = StringUtil.Object2String(map.get("username"));
		if(PhoneUtils.isPhoneNum(username)){
			// Keeps the first three characters and everything from index 7, e.g. "13812345678"
			// becomes "138****5678"; both substring calls need at least seven characters.
			tvName.setText(username.substring(0, 3)+"****"+username.substring(7, username.length()));
		}else{
			tvName.setText(username);
		}
		
		String createtime = StringUtil.Object2String(map.get("createtime"));
		// Long.parseLong returns a long, so the multiplication is done in long arithmetic and
		// cannot overflow int.
		long now = Long.parseLong(createtime)*1000;
		tvCreaTime.setText(DateUtil.format(now));
		
		tvContent.setText(StringUtil.Object2String(map.get("content")));
		return convertView;
	}

}
