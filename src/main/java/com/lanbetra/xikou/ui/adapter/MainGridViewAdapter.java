/*
 * Builds grid cells for the main screen, each made of a button whose background drawable is looked
 * up by name and a text label; a new cell is inflated on every call.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.lanbetra.xikou.R;

import java.util.HashMap;

public class MainGridViewAdapter extends Adapter<HashMap<String, String>> {

	public MainGridViewAdapter(Context mContext) {
		super(mContext);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grideview_main, null);
		Button button = (Button) convertView.findViewById(R.id.btn_item_main_function);
		TextView name = (TextView) convertView.findViewById(R.id.tx_item_main_function);
		HashMap<String, String> map = mList.get(position);
		// imageId is a drawable resource name resolved at run time; getIdentifier returns 0 when
		// no drawable has that name, and setBackgroundResource(0) then leaves the button with no
		// background.
		int img_res = mContext.getResources().getIdentifier(map.get("imageId"), "drawable", mContext.getPackageName());
		String text = map.get("className");
		button.setBackgroundResource(img_res);
		name.setText(text);
		return convertView;
	}

}
