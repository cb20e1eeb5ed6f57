/*
 * Binds each followed-store row into a recycled item layout, where a row is a map with name,
 * discount, phone, address, icon and star values. Text fields go through StringUtil.Object2String,
 * the icon goes through the adapter's own ImageLoader, and the star value goes into a RatingBar.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class FollowRecordAdapter extends Adapter<Map<String, Object>> {

    public FollowRecordAdapter(Context mContext) {
        super(mContext);
        mImageLoader = new ImageLoader(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> map = mList.get(position);

        // Inflates only when no view is passed in. Every field below is set on each call, which
        // overwrites values left from the row the view showed before.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_follow_record, null);
        }
        ImageView proPic = (ImageView) convertView.findViewById(R.id.tx_item_follow_img);//展示图片
        TextView name = (TextView) convertView.findViewById(R.id.tx_item_follow_name);//名称
        TextView ratio = (TextView) convertView.findViewById(R.id.tx_item_follow_discount);//折扣
        TextView phone = (TextView) convertView.findViewById(R.id.tx_item_follow_phone);//电话
        TextView address = (TextView) convertView.findViewById(R.id.tx_item_follow_address);//地址
        RatingBar totalRatingbar = (RatingBar) convertView.findViewById(R.id.tx_item_follow_star);//星级


        name.setText(StringUtil.Object2String(map.get("name")));
        ratio.setText(StringUtil.Object2String(map.get("silverDiscount")));//折扣
        phone.setText(StringUtil.Object2String(map.get("telephone")));
        address.setText(StringUtil.Object2String(map.get("addr")));
        //加载图片

        mImageLoader.DisplayImage(StringUtil.Object2String(map.get("icon")), proPic, false);

        try {
            // A missing star key gives the string "null", which parseFloat rejects, so such rows
            // and any other non-numeric value show 0 stars; "3.5" sets a rating of 3.5.
            String oo = "" + map.get("star");
            totalRatingbar.setRating(Float.parseFloat(oo.toString()));
        } catch (Exception e) {

            totalRatingbar.setRating(0);
            e.printStackTrace();
        }

        return convertView;
    }

    private ImageLoader mImageLoader;
}
