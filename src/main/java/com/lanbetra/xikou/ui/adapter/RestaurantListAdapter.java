/*
 * Binds restaurant records, each a string-keyed map, to freshly inflated rows that show a photo,
 * name, spend per person, distance and address. The photo comes from ImageDownLoader's cache,
 * keyed by the URL's last path segment, or else from an async download. Tapping a row's btn_to_eat
 * stores the store id and name in PublishActivity's static fields and sets its txtStor text. It
 * then finishes the RestaurantActivity and RendezvousActivity instances.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.treat.PublishActivity;
import com.lanbetra.xikou.ui.activity.treat.RendezvousActivity;
import com.lanbetra.xikou.ui.activity.treat.RestaurantActivity;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;

import java.util.Map;

public class RestaurantListAdapter extends Adapter<Map<String, Object>> {
    public LayoutInflater mInflater;
    private ImageDownLoader imageDownLoader;
    /**
     * These view fields are reassigned on every getView call, so they refer only to the row bound
     * most recently.
     */
    ImageView proPic;
    TextView name, tx_person_consume, tv_distance;
    TextView address;
    LinearLayout btn_to_eat;

    public RestaurantListAdapter(Context mContext) {
        super(mContext);
        mInflater = LayoutInflater.from(mContext);
        imageDownLoader = new ImageDownLoader(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Map<String, Object> map = mList.get(position);
        // A new row is inflated on each call and convertView is not reused, so the view fields
        // always point at this row's widgets.
        convertView = mInflater.inflate(R.layout.item_listview_restaurant, null);
        proPic = (ImageView) convertView.findViewById(R.id.img_item_prolist);
        name = (TextView) convertView.findViewById(R.id.tx_item_prolist_name);
        tx_person_consume = (TextView) convertView.findViewById(R.id.tx_person_consume);
        tv_distance = (TextView) convertView.findViewById(R.id.tv_distance);
        address = (TextView) convertView.findViewById(R.id.tx_item_prolist_address);
        btn_to_eat = (LinearLayout) convertView.findViewById(R.id.btn_to_eat);

        Log.i("restaurant_", "map.get('pic'):" + map.get("pic"));

        String imageThumbUrl = StringUtil.Object2String(map.get("pic"));
        // The cache key is the text after the last slash, e.g. a/b/c.jpg gives c.jpg. With no
        // slash, lastIndexOf returns -1 and the whole string is used.
        Bitmap bitmap = imageDownLoader.showCacheBitmap(imageThumbUrl.substring(imageThumbUrl.lastIndexOf("/") + 1));
        if (bitmap != null) {
            proPic.setImageBitmap(bitmap);
        } else {
            // 异步加载完成时写入本行的图片控件
            final ImageView rowPic = proPic;
            // The callback uses the local rowPic rather than the proPic field, because a later
            // getView call may have pointed proPic at another row by the time the download
            // finishes.
            imageDownLoader.downloadImage(imageThumbUrl, new ImageDownLoader.onImageLoaderListener() {
                @Override
                public void onImageLoader(Bitmap bitmap, String url) {
                    if (rowPic != null && bitmap != null) {
                        rowPic.setImageBitmap(bitmap);
                    }
                }
            });
        }

        try {
            String strDistance = StringUtil.Object2String(map.get("distance"));
            Long rr = Long.valueOf(strDistance);
            // Divides by 100, rounds, then divides by 10, which gives the value over 1000 to one
            // decimal: 1250 gives 12.5, which rounds to 13 and shows as 1.3km. A non-numeric value
            // makes valueOf throw, and 未知 is shown.
            double dis = (double) Math.round(((double) rr) / 100) / 10;
            tv_distance.setText(dis + "km");
        } catch (Exception e) {
            tv_distance.setText("未知");
        }

        tx_person_consume.setText(StringUtil.Object2String(map.get("person_consume")));
        name.setText(StringUtil.Object2String(map.get("store_name")));
        address.setText("地址：" + StringUtil.Object2String(map.get("address")));

        btn_to_eat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String store_id = StringUtil.Object2String(map.get("store_id"));
                String store_name = StringUtil.Object2String(map.get("store_name"));
                Log.i("restaurant----", "store_id:" + store_id + "/store_name:" + store_name);
                // The store fields are set before the two activities finish.
                // PublishActivity.txtStor, RestaurantActivity.instance and
                // RendezvousActivity.instance must be non-null at this point, or the click throws.
                PublishActivity.store_id = store_id;
                PublishActivity.store_name = store_name;
                PublishActivity.txtStor.setText(store_name);
                RestaurantActivity.instance.finish();
                RendezvousActivity.instance.finish();

            }
        });
        return convertView;
    }

}
