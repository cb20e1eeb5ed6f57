/*
 * Supplies a list of five rows, each inflated from the treat item layout. getView looks up the
 * row's views into a ViewHolder but sets no text or image on them, so each row shows the layout as
 * inflated. getItem defers to the inherited adapter, and the item id is the position itself.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;

import java.util.Map;

public class MyIntroducedAdapter extends Adapter<Map<String,Object>> {

	public MyIntroducedAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}

	@Override
	public int getCount() {
		// The count ignores the inherited list, so the list view always asks for positions 0 to 4,
		// whatever data has been set.
		return 5;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder v = null;

		// Only a missing convertView is inflated; a recycled view is returned as it is.
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.treat_item_view, null);
		}

		if (v == null) {
			v = new ViewHolder();
			v.txtTreatTitle = (TextView) convertView
					.findViewById(R.id.treat_title);
			v.imgAvator = (ImageView) convertView.findViewById(R.id.img_avator);
			v.name = (TextView) convertView.findViewById(R.id.tv_name);
			v.sex = (TextView) convertView.findViewById(R.id.tv_sex);
			v.age = (TextView) convertView.findViewById(R.id.tv_age);
			v.txtDateTime = (TextView) convertView
					.findViewById(R.id.txtDateTime);
			v.txtPeoples = (TextView) convertView.findViewById(R.id.txtPeoples);
			v.txtDistance = (TextView) convertView
					.findViewById(R.id.txtDistance);
			v.txtPosition = (TextView) convertView
					.findViewById(R.id.txtPosition);
			v.imgRestaurant = (ImageView) convertView
					.findViewById(R.id.imgRestaurant);
			v.txtRestaurant = (TextView) convertView
					.findViewById(R.id.txtRestaurant);

		} else {
			v = (ViewHolder) convertView.getTag();
		}

		return convertView;

	}

	/**
	 * Holds the row's view references; txtCommentNum and txtViewNum are never looked up by
	 * getView.
	 */
	public final class ViewHolder {
		ImageView imgAvator;
		TextView name;
		TextView sex;
		TextView age;
		TextView txtTreatTitle;
		TextView txtDateTime;
		TextView txtPeoples;
		TextView txtDistance;
		TextView txtPosition;
		ImageView imgRestaurant;
		TextView txtRestaurant;
		TextView txtCommentNum;
		TextView txtViewNum;

	}

}
