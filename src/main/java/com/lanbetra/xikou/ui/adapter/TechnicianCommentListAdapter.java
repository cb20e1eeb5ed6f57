/*
 * Fills a technician review row from a map with reviewer name, comment text, time and total
 * rating, reusing a view the list passes back.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.HashMap;
import java.util.Map;

public class TechnicianCommentListAdapter extends Adapter<Map<String, Object>> {

    public TechnicianCommentListAdapter(Context mContext) {
        super(mContext);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        HashMap<String, Object> map = mList.get(position);
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_technician_comment, null);
        }
        TextView name = (TextView) convertView.findViewById(R.id.tv_item_comment_technician_name);
        RatingBar totalRatingbar = (RatingBar) convertView.findViewById(R.id.rb_item_comment_technician_star);
        TextView content = (TextView) convertView.findViewById(R.id.tv_item_comment_technician_content);
        TextView date = (TextView) convertView.findViewById(R.id.tv_item_comment_technician_time);

        String username = StringUtil.Object2String(map.get("username"));
        // Names that pass PhoneUtils.isPhoneNum keep their first three characters and everything
        // from index 7, so 12345678901 becomes 123****8901.
        if (PhoneUtils.isPhoneNum(username)) {
            name.setText(username.substring(0, 3) + "****" + username.substring(7, username.length()));
        } else {
            name.setText(username);
        }
        content.setText(StringUtil.Object2String(map.get("swc_content")));

        String createtime = StringUtil.Object2String(map.get("swc_createtime"));
        // swc_createtime is taken as seconds and scaled to milliseconds for DateUtil.format, so
        // "1700" becomes 1700000. The text must be a whole number, because parseLong here sits
        // outside any try.
        long now = Long.parseLong(createtime) * 1000L;
        Log.i("createtime", createtime.toString());
        date.setText(DateUtil.format(now));
        try {
            // The value is cast to String before parsing; a missing, non-String or non-numeric
            // value lands in the catch and shows 0.
            totalRatingbar.setRating(Float.parseFloat((String) map.get("swc_totalcomment")));
        } catch (Exception e1) {
            totalRatingbar.setRating(0f);
        }
        return convertView;
    }

}
