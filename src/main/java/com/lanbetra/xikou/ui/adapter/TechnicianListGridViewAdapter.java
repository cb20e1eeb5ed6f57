/*
 * Fills a technician grid cell from a map with a head image and name, grade and price labels,
 * reusing a view the grid passes back.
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
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;

/**
 * Adapter for the GridView
 */
public class TechnicianListGridViewAdapter extends Adapter<HashMap<String, Object>> {

    /**
     * Created once in the constructor and used for every cell's head image.
     */
    private ImageLoader mImageLoader;

    public TechnicianListGridViewAdapter(Context mContext) {
        super(mContext);
        mImageLoader = new ImageLoader(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> map = mList.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_grideview_technician, null);
        }
        ImageView ivHead = (ImageView) convertView.findViewById(R.id.iv_item_technician_list_head);
        TextView tvName = (TextView) convertView.findViewById(R.id.tv_item_technician_list_name);
        TextView tvGrade = (TextView) convertView.findViewById(R.id.tv_item_technician_list_grade);
        TextView tvCost = (TextView) convertView.findViewById(R.id.tv_item_technician_list_price);
        // imgurl must be present, since toString is called on it before the loader runs.
        mImageLoader.DisplayImage(map.get("imgurl").toString(), ivHead, false);
        Log.i("", "--->imgurl:" + map.get("imgurl"));
        // Each label is empty when its value is missing; otherwise a fixed prefix comes before the
        // value's text.
        tvName.setText(map.get("name") == null ? "" : "技师:" + map.get("name").toString());
        tvGrade.setText(map.get("star") == null ? "" : "等级:" + map.get("star").toString());
        tvCost.setText(map.get("cost") == null ? "" : "价格:" + map.get("cost").toString());
        return convertView;
    }

}
