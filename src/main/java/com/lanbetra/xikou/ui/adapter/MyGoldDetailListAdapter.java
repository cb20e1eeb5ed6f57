/*
 * Binds each gold-coin record to a newly inflated row showing a name, the time, the amount with 金币
 * after it and, for some records, a thumbnail. The row's cost_class picks the layout. Class 1
 * keeps the shoper name and loads the shop logo. Class 2 swaps the name for a friend-commission
 * line, with the username in red HTML, and loads that friend's avatar. Images load through the
 * ImageLoader created in the constructor.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.text.Html;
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

public class MyGoldDetailListAdapter extends Adapter<Map<String, Object>> {

	private ImageLoader mImageLoader;

	private ImageDownLoader mImageDownLoader;

	public ImageLoader getImageLoader() {
		return mImageLoader;
	}

	public MyGoldDetailListAdapter(Context mContext) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
	}

	String imageThumbUrl;

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		HashMap<String, Object> map = mList.get(position);
		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_gold_detail, null);
		ImageView iv_shoppng = (ImageView) convertView.findViewById(R.id.iv_shoppng);

		TextView tv_CompanyName = (TextView) convertView.findViewById(R.id.tv_CompanyName);

		TextView tv_usertime = (TextView) convertView.findViewById(R.id.tv_usertime);

		TextView gold = (TextView) convertView.findViewById(R.id.gold);
		try {
			tv_CompanyName.setText(StringUtil.Object2String(map.get("shoper_name")));

			tv_usertime.setText(StringUtil.Object2String(map.get("cost_time")));

			// A cost_class that does not parse as an integer throws, and the catch then leaves the
			// image and amount unset, while the name and time set above stay.
			int cost_class = Integer.valueOf(StringUtil.Object2String(map.get("cost_class")));

			String goldvalue = StringUtil.Object2String(map.get("gold")) + "金币";

			if (cost_class == 1) {
				imageThumbUrl = StringUtil.Object2String(map.get("shoper_logo"));
			} else if (cost_class == 2) {
				String values = "<font color=\"#FF0000\">" + StringUtil.Object2String(map.get("username")) + "</font>";
				tv_CompanyName.setText(Html.fromHtml("好友" + values + "消费提成"));
				imageThumbUrl = StringUtil.Object2String(map.get("avatar"));

			}
			// Only classes 1 and 2 load an image, so imageThumbUrl, a field shared by all rows, is
			// read only after one of the branches above has set it for this row.
			if (cost_class == 1 || cost_class == 2) {
				mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);
			}
			gold.setText(goldvalue);
		} catch (Exception e) {

		}
		return convertView;
	}

}
