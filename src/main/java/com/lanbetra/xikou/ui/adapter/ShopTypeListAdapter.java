/*
 * Renders a category row for either a first-level or a second-level list, as chosen by
 * isSuperList, and highlights the row whose classId equals choosedItem. First-level rows get an
 * icon looked up by a name built from classId; second-level rows hide the icon and also switch the
 * text color when chosen.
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

import java.util.HashMap;

/**
 * 有两级列表，通过isSuperList属性来区分显示为第一级还是第二级
 *
 */
public class ShopTypeListAdapter extends Adapter<HashMap<String, String>> {

	/**
	 * Compared by equals against each row's classId; the empty default highlights no row unless a
	 * classId is itself empty.
	 */
	public String choosedItem = "";
	public boolean isSuperList = true;

	public ShopTypeListAdapter(Context context) {
		super(context);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		final HashMap<String, String> map = mList.get(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.item_listview_shoptype_framgent, null);
		}
		
		ImageView img = (ImageView) convertView.findViewById(R.id.img_shoptype_framgent);
		TextView name = (TextView) convertView.findViewById(R.id.tx_shoptype_name);
		// Reset on every bind because a recycled view may still carry the selected color from
		// another row.
		name.setTextColor(mContext.getResources().getColor(R.color.shoptype_nomal_text_color));
		String id = map.get("classId");
		
		/** 作两级处理 **/
		Log.i("", "--->classId" + id);
		if (!isSuperList) {	// 二级列表
			img.setVisibility(View.GONE);
			if (choosedItem.equals(id)) {	// 选中时颜色显示
				convertView.setBackgroundResource(R.drawable.shoptype_child_item_choosed_bg);
				name.setTextColor(mContext.getResources().getColor(R.color.shoptype_sel_text_color));
			} else { // 正常颜色显示
				convertView.setBackgroundResource(R.drawable.shoptype_child_item_normal_bg);
			}
		} else {	// 第一级列表
			if (choosedItem.equals(id)) { // 选中颜色显示
				convertView.setBackgroundResource(R.drawable.shoptype_super_item_choosed_bg);
			}
			else { // 正常颜色显示
				convertView.setBackgroundResource(R.drawable.shoptype_super_item_normal_bg);
			}
			Log.i("typelistlog", "return" + id);
			// classId "3" looks up drawable prolist_type_btn_selector_3; getIdentifier returns 0
			// when no such drawable exists.
			int draw = mContext.getResources().getIdentifier("prolist_type_btn_selector_" + id, "drawable", 
					mContext.getPackageName());
			img.setImageResource(draw);
		}
		
		name.setText(map.get("className"));
		return convertView;
	}
}
