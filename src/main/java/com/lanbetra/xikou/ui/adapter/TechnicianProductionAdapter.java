/*
 * Fills a grid with one picture per cell, loading each entry's "pic" URL through ImageLoader into
 * a recycled cell view. The constructor keeps the list it is given in its own field, or an empty
 * list when given null, and getView reads that list by position.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TechnicianProductionAdapter extends Adapter<HashMap<String, Object>>{
	private ImageLoader mImageLoader;
	private List<Map<String, Object>> list = null;
	
	public TechnicianProductionAdapter(Context mContext,List<Map<String, Object>> list,GridView gv) {
		super(mContext);
		mImageLoader = new ImageLoader(mContext);
		setData(list);
		
	}
	private void setData(List<Map<String, Object>> list) {
			if (list != null) {
			this.list = list;
			} else {
			this.list = new ArrayList<Map<String, Object>>();
			}
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		HashMap<String,Object>map=mList.get(position);
		if(convertView==null)
			convertView=LayoutInflater.from(mContext).inflate(
					R.layout.item_grideview_technician_production, null);		
		ImageView imageView=(ImageView)convertView.findViewById(R.id.iv_item_technician_productin);
		// Position is looked up both in this list and in the inherited mList above, so both need
		// at least position + 1 entries; a missing "pic" throws on toString.
		mImageLoader.DisplayImage(list.get(position).get("pic").toString(), imageView, false);
		Log.i("", "--->list.get(position).t(\"pic\")ge:"+list.get(position).get("pic"));
		return convertView;
	}

}
