/*
 * Binds each recommended user's map to a newly inflated row: display name, grade, gender text and
 * icon, avatar, and a line with the total trade count. When the username is empty, the masked
 * mobile number is shown instead. All binding runs in one try block with an empty catch. An
 * exception there leaves the remaining fields of that row at their layout defaults, and the row is
 * still returned.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class MyRecommendListAdapter extends Adapter<Map<String, Object>> {

	private ImageLoader mImageLoader;

	private ImageDownLoader mImageDownLoader;

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public MyRecommendListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	String imageThumbUrl;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HashMap<String, Object> map = mList.get(position);
		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_recommend_detail, null);
		ImageView iv_userAvatar = (ImageView) convertView.findViewById(R.id.iv_userAvatar);
		ImageView iv_usersex = (ImageView) convertView.findViewById(R.id.iv_usersex);

		TextView tv_userName = (TextView) convertView.findViewById(R.id.tv_userName);

		TextView tv_userGrade = (TextView) convertView.findViewById(R.id.tv_userGrade);
		TextView tv_usersex = (TextView) convertView.findViewById(R.id.tv_usersex);
		TextView tv_roar_trade_num = (TextView) convertView.findViewById(R.id.tv_roar_trade_num);

		try {
			String temp_username = StringUtil.Object2String(map.get("username"));
			String temp_mobile = StringUtil.Object2String(map.get("mobile"));
			// Keeps the first 3 and last 4 characters, e.g. "13812345678" becomes "138****5678".
			// The mask is made only when there is no username, as it is shown only then; a mobile
			// of fewer than 4 characters is shown as it is.
			String temp_mobile2 = (!temp_username.equals("") || temp_mobile.length() < 4) ? temp_mobile : temp_mobile.substring(0, 3) + "****" + temp_mobile.substring(temp_mobile.length() - 4, temp_mobile.length());
			tv_userName.setText(temp_username.equals("") ? temp_mobile2 : temp_username);

			tv_userGrade.setText(StringUtil.Object2String(map.get("grade")));

			tv_usersex.setText(StringUtil.Object2String(map.get("gender")));

			// The avatar string goes to the ImageLoader as it is; there is no presence check,
			// unlike the membership list's logo.
			mImageLoader.DisplayImage(StringUtil.Object2String(map.get("avatar")), iv_userAvatar, false);
			// Only the exact text 男 picks icon_treat_male; any other gender value, including an
			// empty one, gets icon_treat_male1.
			if (StringUtil.Object2String(map.get("gender")).equals("男")) {
				iv_usersex.setImageResource(R.drawable.icon_treat_male);
			} else {
				iv_usersex.setImageResource(R.drawable.icon_treat_male1);
			}
			// For example, a roar_trade_num of 12 shows as 总交易12次.
			tv_roar_trade_num.setText("总交易" + StringUtil.Object2String(map.get("roar_trade_num")) + "次");
		} catch (Exception e) {

		}
		return convertView;
	}

}
