/*
 * Binds one merchant record, a map of string keys to values, to a takeout list row with name,
 * monthly sales, distance, minimum order and delivery prices, hours, star rating and logo. Each
 * call inflates a fresh row, so nothing carries over from an earlier row. A status label doubles
 * as the booking button: when the record's flag_inbusy value reads "true", a click passes the row
 * position to the listener set through setlinearClickListener.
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
import com.lanbetra.xikou.utils.AppDaoUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class TakeOutAdapter extends Adapter<Map<String, Object>> {

    /**
     * Receives the row position on a booking click; it must be set before an open merchant's label
     * is clicked, because the call has no null check.
     */
    private linearClick onlinearClick;
    private ImageLoader mImageLoader;
    private ImageDownLoader mImageDownLoader;

    public void setlinearClickListener(linearClick linearClick) {
        this.onlinearClick = linearClick;
    }

    public interface linearClick {
        void onlinearClick(int pos);
    }

    public TakeOutAdapter(Context mContext) {
        super(mContext);
        mImageDownLoader = new ImageDownLoader(mContext);
        mImageLoader = new ImageLoader(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> map = mList.get(position);
        // convertView is always replaced by a new inflation, so every text and listener below is
        // set on a new view.
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_takeout, null);
        ImageView proPic = (ImageView) convertView.findViewById(R.id.merchants_image);

        TextView tvName = (TextView) convertView.findViewById(R.id.name);
        TextView tvOutPrice = (TextView) convertView.findViewById(R.id.qisong_price);
        TextView tvSendOutTime = (TextView) convertView.findViewById(R.id.send_time);
        TextView tvSendOutPrice = (TextView) convertView.findViewById(R.id.peisong_price);
        TextView tvDistance = (TextView) convertView.findViewById(R.id.distance);
        TextView tv_yueshou = (TextView) convertView.findViewById(R.id.tv_yueshou);
        TextView tv_ifwork = (TextView) convertView.findViewById(R.id.tv_ifwork);
        RatingBar tx_item_shop_star1 = (RatingBar) convertView.findViewById(R.id.tx_item_shop_star1);

        tv_yueshou.setText("月售" + StringUtil.Object2String(map.get("store_month_sale")));
        tvName.setText(StringUtil.Object2String(map.get("store_name")));

        String strDistance = StringUtil.Object2String(map.get("distance"));

        // An empty or non-numeric distance shows no distance.
        try {
            // The integer is shown divided by a thousand and rounded to one decimal. For example,
            // 2345 gives 23.45, Math.round makes that 23, and the label reads 2.3km. Likewise 1250
            // gives 12.5, which rounds up to 13, so 1.3km.
            int rr = Integer.parseInt(strDistance);
            double dis = Math.round((double) rr / 100) / 10.0;
            tvDistance.setText(dis + "km");
        } catch (Exception e) {
            tvDistance.setText("");
        }

        tvOutPrice.setText(StringUtil.Object2String(map.get("out_price")) + "元起送");
        tvSendOutPrice.setText(StringUtil.Object2String(map.get("send_out_price")) + "元配送费");
        // Only the exact text "true" counts as open; any other text takes the closed branch.
        if (StringUtil.Object2String(map.get("flag_inbusy")).equals("true")) {
            tv_ifwork.setText("  点击预订   ");
            tv_ifwork.setBackgroundColor(0xFF5BB06C);
            tv_ifwork.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    onlinearClick.onlinearClick(position);

                }
            });
        } else {
            tv_ifwork.setText("  休息中  ");
            tv_ifwork.setBackgroundColor(0xFFA8A8A8);
            // A closed merchant's label gets an empty listener, so a click there never reaches
            // onlinearClick.
            tv_ifwork.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
        }
        tvSendOutTime.setText("营业:" + StringUtil.Object2String(map.get("out_time")));
        try {
            // A missing stars value makes toString throw, and non-numeric text makes parseFloat
            // throw; either way the rating falls back to 0.
            tx_item_shop_star1.setRating(Float.parseFloat(map.get("stars").toString()));
        } catch (Exception e1) {
            tx_item_shop_star1.setRating(0);
            e1.printStackTrace();
        }
        // The logo value goes through AppDaoUtil.dealShoperPicture before loading. The result
        // stays in imageThumbUrl, which holds the URL of the row bound most recently.
        imageThumbUrl = AppDaoUtil.dealShoperPicture(StringUtil.Object2String(map.get("logo")));
        mImageLoader.DisplayImage(imageThumbUrl, proPic, false);
        return convertView;
    }

    String imageThumbUrl;
}
