/*
 * Binds each comment map to a row showing avatar, name, time and content, and reuses convertView
 * when the list offers one. The avatar view is reset to the default picture before ImageLoader is
 * asked for the URL, so a recycled row does not keep the previous row's picture while the new one
 * loads.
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
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.Map;

/**
 * 请客详情的评论列表（treat/treat_detail 的评论：member_name、avatar、comment_content、createtime）
 */
public class CommentAdapter extends Adapter<Map<String, Object>> {
	private LayoutInflater mInflater;
	private ImageLoader mImageLoader;

	public CommentAdapter(Context mContext) {
		super(mContext);
		mInflater = LayoutInflater.from(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Map<String, Object> map = mList.get(position);
		if (convertView == null) {
			// Inflated without a parent, so the list sizes the row itself.
			convertView = mInflater.inflate(R.layout.item_treat_detail_comment, null);
		}
		ImageView avatar = (ImageView) convertView.findViewById(R.id.img_avator);
		// The reset must come before DisplayImage; if it came after, it would overwrite an image
		// that the loader sets right away.
		avatar.setImageResource(R.drawable.user_photo);
		mImageLoader.DisplayImage(StringUtil.Object2String(map.get("avatar")), avatar, false);
		// When the converted name is an empty string, the row shows 神秘人 instead of a blank.
		String name = StringUtil.Object2String(map.get("member_name"));
		((TextView) convertView.findViewById(R.id.tv_name)).setText(name.length() == 0 ? "神秘人" : name);
		((TextView) convertView.findViewById(R.id.tv_comment_time)).setText(StringUtil.Object2String(map.get("createtime")));
		((TextView) convertView.findViewById(R.id.tv_comment_content)).setText(StringUtil.Object2String(map.get("comment_content")));
		return convertView;
	}
}
