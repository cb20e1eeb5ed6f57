/*
 * Fills a review list row from a map: a fixed reviewer name, the add_time and comment values, and
 * a star rating. A view passed back by the list is reused, and its texts and rating are reset on
 * each call.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class TakeoutShoperCommentAdapter extends Adapter<Map<String, Object>> {

    public TakeoutShoperCommentAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        map = mList.get(position);
        if (convertView == null)
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_takeoutshopercomment, null);

        TextView username = (TextView) convertView.findViewById(R.id.username);
        TextView evaluateTime = (TextView) convertView.findViewById(R.id.evaluateTime);
        TextView evaluateContent = (TextView) convertView.findViewById(R.id.evaluateContent);
        RatingBar rating = (RatingBar) convertView.findViewById(R.id.rating);
        username.setText("匿名");
        evaluateTime.setText(StringUtil.Object2String(map.get("add_time")));
        evaluateContent.setText(StringUtil.Object2String(map.get("comment")));
        try {
            // A missing rating becomes the text "null" and fails to parse, as does any non-numeric
            // text; the bar then shows 2.
            String oo1 = map.get("rating") + "";
            rating.setRating(Float.parseFloat(oo1.toString()));
        } catch (Exception e1) {
            rating.setRating(2);
            e1.printStackTrace();
        }
        return convertView;
    }

    /**
     * Holds the map of the row bound most recently; every getView call overwrites it.
     */
    HashMap<String, Object> map;

}
