/*
 * Binds one food order per row into a recycled row layout, reading every value from the inherited
 * mList maps through StringUtil.Object2String. The binding shows the order status (colour and
 * label), number, times, store, a dish summary built by getMapToStr, the party size, the message,
 * and a call icon that dials the order's or the store's phone after a confirm dialog. Timestamps
 * arrive in seconds and are multiplied by 1000 for DateUtil.format. The whole bind sits in a try
 * that swallows exceptions, so a bad field stops binding at that point and the view is returned as
 * far as it got. The field mobile is shared by every row and is rewritten on each bind.
 */
package com.lanbetra.xikou.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

public class FoodOrderListAdapter extends Adapter<Map<String, Object>> {

	/**
	 * Holds the phone of the row bound last; it is recomputed in every getView, so it never
	 * describes a row other than the current one during binding.
	 */
	String mobile = "";

    public FoodOrderListAdapter(Context mContext) {
        super(mContext);

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        try {
            final HashMap<String, Object> map = mList.get(position);

            // Views are recycled, so every branch below must set each view's text, colour and
            // visibility explicitly, or values from a previously bound order would show through.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_food_order, null);
            }
            TextView tvOrderDaodian = (TextView) convertView.findViewById(R.id.tv_food_order_daodian);
            TextView tvOrder_name = (TextView) convertView.findViewById(R.id.tv_food_order_name);
            TextView tv_orderstate = (TextView) convertView.findViewById(R.id.tv_orderstate);
            TextView tvOrderNum = (TextView) convertView.findViewById(R.id.tv_food_order_number);
            TextView tvOrderTprice = (TextView) convertView.findViewById(R.id.tv_food_order_money);
            TextView tvOrderCreaTime = (TextView) convertView.findViewById(R.id.tv_food_order_createtime);
            TextView tvOrderStoreName = (TextView) convertView.findViewById(R.id.tv_food_order_storename);
            TextView tvOrderContent = (TextView) convertView.findViewById(R.id.tv_food_order_content);
            TextView tvOrderTime = (TextView) convertView.findViewById(R.id.tv_food_order_time);
            TextView tvOrderPnum = (TextView) convertView.findViewById(R.id.tv_food_order_pnum);
            TextView tvOrderMess = (TextView) convertView.findViewById(R.id.tv_food_order_message);
            Button btnState = (Button) convertView.findViewById(R.id.btn_order_state);
            ImageView iv_callshoper = (ImageView) convertView.findViewById(R.id.iv_callshoper);

            String orderstate = "";
            // On first use the layout's original ColorStateList is stored in the tag, so the
            // fallback branch can restore it after a recycled row was painted red, green or gray.
            if (tv_orderstate.getTag() == null) {
                tv_orderstate.setTag(tv_orderstate.getTextColors());
            }
            // Status codes 1 to 4 each set a label and a colour. Any other value leaves the label
            // empty in the layout's own colour.
            if (StringUtil.Object2String(map.get("menu_orderlist_status")).equals("1")) {
                orderstate = "等待确认";
                tv_orderstate.setTextColor(Color.RED);
            } else if (StringUtil.Object2String(map.get("menu_orderlist_status")).equals("2")) {
                orderstate = "正在处理";
                tv_orderstate.setTextColor(mContext.getResources().getColor(R.color.green1));
            } else if (StringUtil.Object2String(map.get("menu_orderlist_status")).equals("3")) {
                orderstate = "订单完成";
                tv_orderstate.setTextColor(Color.GRAY);
            } else if (StringUtil.Object2String(map.get("menu_orderlist_status")).equals("4")) {
                orderstate = "已被取消";
                tv_orderstate.setTextColor(Color.GRAY);
            } else {
                tv_orderstate.setTextColor((ColorStateList) tv_orderstate.getTag());
            }
            tv_orderstate.setText("订单状态：" + orderstate);
            tvOrderNum.setText("订单号：" + StringUtil.Object2String(map.get("menu_orderlist_id")));
            String createtime = StringUtil.Object2String(map.get("menu_orderlist_createtime"));
            // Seconds to milliseconds, e.g. "1500000000" becomes 1500000000000; an empty or
            // non-numeric value throws NumberFormatException, which the outer catch swallows and
            // leaves the rest of the row unbound.
            long now = Long.parseLong(createtime) * 1000L;
            tvOrderCreaTime.setText("下单时间：" + DateUtil.format(now));
            tvOrderStoreName.setText("商家：" + StringUtil.Object2String(map.get("store_name")));
            // Unchecked cast: the content must be a list of maps carrying name, price and num keys
            // for getMapToStr.
            List<Map<String, Object>> contentMap = (List<Map<String, Object>>) map.get("menu_orderlist_content");
            // A null or empty dish list hides the dish name, content and price views and shows the
            // daodian view instead; each branch sets all four, which keeps recycled rows
            // consistent.
            if (null != contentMap && contentMap.size() != 0) {
                tvOrder_name.setVisibility(View.VISIBLE);
                tvOrderContent.setVisibility(View.VISIBLE);
                tvOrderTprice.setVisibility(View.VISIBLE);
                tvOrderDaodian.setVisibility(View.GONE);
                // The yuan sign follows the amount, e.g. "25" shows as "25¥".
                tvOrderTprice.setText(StringUtil.Object2String(map.get("menu_orerlist_tprice")) + "¥");
                tvOrderContent.setText(getMapToStr(contentMap));
            } else {
                tvOrderContent.setVisibility(View.GONE);
                tvOrderTprice.setVisibility(View.GONE);
                tvOrder_name.setVisibility(View.GONE);
                tvOrderDaodian.setVisibility(View.VISIBLE);
            }
            String time = StringUtil.Object2String(map.get("menu_orerlist_grubtime"));
            long now2 = Long.parseLong(time) * 1000L;
            tvOrderTime.setText("就餐时间：" + DateUtil.format(now2));
            tvOrderPnum.setText("就餐人数：" + StringUtil.Object2String(map.get("menu_orerlist_pnum")));
            tvOrderMess.setText("留言信息：" + StringUtil.Object2String(map.get("menu_orerlist_message")));
            
            // Only status 0 and 1 set the button text; for other statuses the button keeps
            // whatever text it already had.
            String state = StringUtil.Object2String(map.get("menu_orderlist_status"));
            if("0".equals(state)){
            	btnState.setText("未提交");
            }else if("1".equals(state)){
            	btnState.setText("已提交");
            }

            
            // The order's own mobile is preferred; the store telephone is used only when the order
            // mobile is empty.
            if (!StringUtil.Object2String(map.get("menu_orerlist_mobile")).equals("")) {
                mobile = StringUtil.Object2String(map.get("menu_orerlist_mobile"));
            } else {
                mobile = StringUtil.Object2String(map.get("telephone"));
            }
            if (!mobile.equals("")) {
                // keep this row's number; the field is overwritten by every bound row
                final String phone = mobile;
                iv_callshoper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // This try covers only building and showing the dialog; the call intent
                        // runs later from the positive button, outside it.
                        try {
                            // Opens the dialog only when this row's number is non-empty.
                            if (!phone.equals("")) {
                                // Not cancelable, so the user must choose cancel, which does
                                // nothing, or confirm, which places the call.
                                new AlertDialog.Builder(mContext).setMessage("Tel:" + phone)
                                        .setTitle("你将拨打商家电话？")
                                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                            }
                                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Intent intent = new Intent();
                                        // ACTION_CALL dials immediately without the dialer
                                        // confirming, so the app needs the CALL_PHONE permission
                                        // for startActivity to succeed.
                                        intent.setAction(Intent.ACTION_CALL);
                                        intent.setData(Uri.parse("tel:" + phone));
                                        mContext.startActivity(intent);
                                    }
                                }).setCancelable(false).show();
                            }
                        } catch (Exception e) {

                        }

                    }

                });
            } else {
                // Clearing the listener stops a recycled icon from dialing the number of the order
                // it showed before.
                iv_callshoper.setOnClickListener(null);
            }

        } catch (Exception e) {
        }
        return convertView;
    }


    /**
     * Parses a JSON object whose values are per-dish JSON objects and, for each inner entry,
     * appends a labelled value when the key is num, menu_products_price or menu_products_name,
     * then a newline after every inner entry whatever its key, so unrelated keys yield blank
     * lines.
     */
    private String getJsonToMap(String menuContent) {
        StringBuilder sb = new StringBuilder();
        JSONObject jsonObject = JSONObject.fromObject(menuContent);
        Map<String, Object> mapJson = JSONObject.fromObject(jsonObject);
        for (Map.Entry<String, Object> entry : mapJson.entrySet()) {
            Object strval1 = entry.getValue();
            JSONObject jsonObjectStrval1 = JSONObject.fromObject(strval1);
            Map<String, Object> mapJsonObjectStrval1 = JSONObject.fromObject(jsonObjectStrval1);
            for (Map.Entry<String, Object> entry1 : mapJsonObjectStrval1.entrySet()) {
                if ("num".equals(entry1.getKey())) {
                    sb.append("  数量:").append(entry1.getValue());
                }
                if ("menu_products_price".equals(entry1.getKey())) {
                    sb.append("  价格:").append(entry1.getValue());
                }
                if ("menu_products_name".equals(entry1.getKey())) {
                    sb.append("  菜名:").append(entry1.getValue());
                }
                sb.append("\n");
            }

        }
        Log.i("", "--->sb.toString():" + sb.toString());
        return sb.toString();
    }

    /**
     * Each dish adds three labelled lines plus a blank line, e.g. {name:"A", price:"10", num:"2"}
     * gives "  菜名:A\n  价格:10\n  数量:2\n\n"; an empty list gives "" and a missing key appends the
     * text "null".
     */
    public String getMapToStr(List<Map<String, Object>> maplist) {
        StringBuilder sb = new StringBuilder();
        for (Map<String, Object> map : maplist) {
            sb.append("  菜名:").append(map.get("name")).append("\n");
            sb.append("  价格:").append(map.get("price")).append("\n");
            sb.append("  数量:").append(map.get("num")).append("\n");
            sb.append("\n");

        }
        Log.i("", "--->sb.toString():" + sb.toString());
        return sb.toString();
    }
}
