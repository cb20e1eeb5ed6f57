/*
 * Binds a food menu list of product rows and category header rows, told apart by the ifMainClass
 * value, and keeps each product's order count in the row map's buyNum entry. The plus and minus
 * buttons update buyNum and the shown count themselves. They then report the direction and the
 * unit price to the onNumberClick listener, which can keep a running total. Because the count
 * lives in the map, a row scrolled away and back shows its updated count.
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

public class TaskoutFoodListAdapter extends Adapter<Map<String, Object>> {

    /**
     * Must be set before any plus or minus click, since both handlers call it without a null
     * check.
     */
    private onNumberClick onNumbClickListener;
    private ImageLoader mImageLoader;

    public void setonNumbClickListener(onNumberClick onum) {
        this.onNumbClickListener = onum;
    }

    public interface onNumberClick {
        /**
         * isAdd is true for one more item and false for one fewer; price is that product's
         * menu_products_price parsed as a double.
         */
        void onNumbClickHappen(boolean isAdd, double price);
    }

    public TaskoutFoodListAdapter(Context mContext) {
        super(mContext);
        mImageLoader = new ImageLoader(mContext);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> map = mList.get(position);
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
            convertView.setTag(holder);
        } else {
            // The holder field is reassigned on every later getView call, which is why the
            // listeners below capture rowHolder instead.
            holder = (ViewHolder) convertView.getTag();
        }
        // views of this row, used by its click listeners
        final ViewHolder rowHolder = holder;

        // Values ending in 0 mark product rows, so "0" and "10" both qualify. Any other value
        // shows the className header followed by two spaces.
        if (map.get("ifMainClass").toString().endsWith("0")) {
            holder.relative_content.setVisibility(View.VISIBLE);
            holder.tv_className.setVisibility(View.GONE);
            holder.linear_showOperate.setVisibility(View.VISIBLE);
            holder.text_price.setText("¥ " + map.get("menu_products_price").toString());
            holder.text_monthNum.setText("月售" + map.get("month_sale").toString());
            holder.tv_CompanyName.setText(map.get("menu_products_name").toString());
            mImageLoader.DisplayImage(map.get("menu_products_pic").toString(), holder.iv_shoppng, false);
            // buyNum must be integer text. At 0 the minus button and count start hidden, and the
            // click handlers below show or hide them as the count crosses zero.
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

                    // For example, buyNum "2" with price "12.5" shows 3, stores "3" in the map,
                    // and calls the listener with true and 12.5. The minus button and count are
                    // then shown, since the count is at least 1.
                    int num = Integer.valueOf(map.get("buyNum").toString()); //原来的数量
                    double price = Double.valueOf(map.get("menu_products_price").toString());
                    rowHolder.text_mount.setText("" + (num + 1)); //数量加1
                    map.put("buyNum", (num + 1) + "");
                    onNumbClickListener.onNumbClickHappen(true, price);
                    rowHolder.bt_minus.setVisibility(View.VISIBLE); //显示减号按钮
                    rowHolder.text_mount.setVisibility(View.VISIBLE); //显示数量
                }
            });

            holder.bt_minus.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    int num = Integer.valueOf(map.get("buyNum").toString()); //原来的数量
                    // The guard keeps the count at zero or above. With buyNum "1", the row shows
                    // 0, stores "0", reports false with the price, then hides the minus button and
                    // count. With buyNum "0", nothing changes and nothing is reported.
                    if (num > 0) {
                        rowHolder.text_mount.setText("" + (num - 1)); //数量减1
                        double price = Double.valueOf(map.get("menu_products_price").toString());
                        map.put("buyNum", (--num) + "");
                        onNumbClickListener.onNumbClickHappen(false, price);
                        if (num == 0) {
                            rowHolder.bt_minus.setVisibility(View.GONE); //隐藏减号按钮
                            rowHolder.text_mount.setVisibility(View.GONE); //隐藏数量
                        }
                    }
                }
            });
        } else {
            holder.relative_content.setVisibility(View.GONE);

            holder.tv_className.setVisibility(View.VISIBLE);
            holder.linear_showOperate.setVisibility(View.GONE);
            holder.tv_className.setText(map.get("className").toString() + "  ");
        }
        return convertView;

    }

    static class ViewHolder {
        TextView tv_className;
        LinearLayout linear_showOperate;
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
