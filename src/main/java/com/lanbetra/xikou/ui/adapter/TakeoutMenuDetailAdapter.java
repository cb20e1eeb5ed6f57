/*
 * Binds a menu list in which each map is either a product row or a summary row, chosen by its
 * ifMainClass value, in one row layout whose sections are shown or hidden per row. Product rows
 * show price, monthly sales, name, picture and the current buyNum count. Summary rows show a dish
 * count and total from text_num and text_sum. The plus and minus buttons leave the map unchanged
 * and only report the direction and the row position to the onNumberClick listener. The shown
 * count therefore changes only when the list is bound again with new buyNum values.
 */
package com.lanbetra.xikou.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.Map;

public class TakeoutMenuDetailAdapter extends Adapter<Map<String, Object>> {

    /**
     * Must be set through setonNumbClickListener before the first plus or minus click, as the
     * buttons call it directly.
     */
    private onNumberClick onNumbClickListener;
    private ImageLoader mImageLoader;

    public void setonNumbClickListener(onNumberClick onum) {
        this.onNumbClickListener = onum;
    }

    public TakeoutMenuDetailAdapter(Context mContext) {
        super(mContext);
        mImageLoader = new ImageLoader(mContext);
    }

    public interface onNumberClick {
        /**
         * isAdd is true for the plus button and false for minus; position is the list index of the
         * product row.
         */
        void onNumbClickHeppen(boolean isAdd, int position);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    int num = 1;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> map = mList.get(position);
        // Rows are recycled: a new inflation builds a ViewHolder kept as the view's tag, and a
        // recycled view reuses it. Any visibility or text a branch depends on must therefore be
        // set again there, or the previous row's state shows through.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(
                    R.layout.item_listview_taskoutfoodlist, null);
            holder = new ViewHolder();
            holder.text_mount = (TextView) convertView.findViewById(R.id.text_mount);

            holder.text_price = (TextView) convertView.findViewById(R.id.text_price);
            holder.text_monthNum = (TextView) convertView.findViewById(R.id.text_monthNum);
            holder.tv_className = (TextView) convertView.findViewById(R.id.tv_className);
            holder.tv_CompanyName = (TextView) convertView.findViewById(R.id.tv_CompanyName);
            holder.iv_shoppng = (ImageView) convertView.findViewById(R.id.iv_shoppng);
            holder.bt_add = (ImageButton) convertView.findViewById(R.id.bt_add);
            holder.bt_minus = (ImageButton) convertView.findViewById(R.id.bt_minus);
            holder.relative_content = (RelativeLayout) convertView.findViewById(R.id.relative_content);
            holder.linear_showOperate = (LinearLayout) convertView.findViewById(R.id.linear_showOperate);
            holder.tv_className1 = (RelativeLayout) convertView.findViewById(R.id.tv_className1);

            holder.text_num = (TextView) convertView.findViewById(R.id.total_num);
            holder.text_sum = (TextView) convertView.findViewById(R.id.total_sum);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A value ending in 0 marks a product row, so "0" and also "10" take this branch, while
        // "1" gives a summary row. The value must be present, since toString is called on it.
        if (map.get("ifMainClass").toString().endsWith("0")) {
            holder.relative_content.setVisibility(View.VISIBLE);
            holder.tv_className.setVisibility(View.GONE);
            holder.tv_className1.setVisibility(View.GONE);
            holder.linear_showOperate.setVisibility(View.VISIBLE);
            holder.text_price.setText("¥ " + map.get("menu_products_price").toString());
            holder.text_monthNum.setText("月售" + map.get("month_sale").toString());
            holder.tv_CompanyName.setText(map.get("menu_products_name").toString());
            mImageLoader.DisplayImage(map.get("menu_products_pic").toString(), holder.iv_shoppng, false);
            // buyNum is stored as text and must parse as an integer. At 0 or below, the minus
            // button and count are hidden.
            int num = Integer.valueOf(map.get("buyNum").toString());
            if (num > 0) {
                holder.bt_minus.setVisibility(View.VISIBLE);
                holder.text_mount.setText("" + num);
                holder.text_mount.setVisibility(View.VISIBLE);
            } else {
                holder.bt_minus.setVisibility(View.GONE);
                holder.text_mount.setVisibility(View.GONE);
            }

            holder.bt_add.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    onNumbClickListener.onNumbClickHeppen(true, position);
                }
            });

            holder.bt_minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // The count is read again at click time from the same map, so the guard sees
                    // the latest buyNum. The listener is never told to go below zero.
                    int num = Integer.valueOf(map.get("buyNum").toString()); //原来的数量
                    if (num > 0)
                        onNumbClickListener.onNumbClickHeppen(false, position);
                }
            });
        } else {
            holder.relative_content.setVisibility(View.GONE);
            holder.tv_className1.setVisibility(View.VISIBLE);
            holder.linear_showOperate.setVisibility(View.GONE);

            // Both totals are read as text from the map and must be present.
            holder.text_num.setText("共" + map.get("text_num").toString() + "个菜|合计：");
            holder.text_sum.setText(map.get("text_sum").toString() + "");
        }
        return convertView;

    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row.
     */
    static class ViewHolder {
        TextView tv_className;
        LinearLayout linear_showOperate;

        RelativeLayout tv_className1;
        TextView text_num, text_sum;
        RelativeLayout relative_content;
        ImageView iv_shoppng;//商品图
        TextView text_monthNum;//月消量
        TextView tv_CompanyName;//商品名 
        TextView text_price;//商品价格
        TextView text_mount;//数量
        ImageButton bt_add, bt_minus;//+ -
    }

    ViewHolder holder = null;

}
