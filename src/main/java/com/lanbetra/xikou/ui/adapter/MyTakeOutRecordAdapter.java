/*
 * Binds take-out order records to rows showing status, order time, total price, store name and
 * picture, and reports row actions to the host through the onNumberClick listener. The complaint
 * flag is checked first, then the status text. Together they decide which note, action icon and
 * tv_showOrder_over button are visible, and which code a click reports. A call icon appears when
 * the row has a mobile number and asks for confirmation before dialing. setonNumbClickListener
 * must be called before any action is tapped, since the click handlers call the listener directly.
 * getSelectOrder reads the order items from the map field, which getView sets to the row it bound
 * last.
 */
package com.lanbetra.xikou.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.take_out.TakeoutPinglunActivity;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyTakeOutRecordAdapter extends Adapter<Map<String, Object>> {

    private ImageLoader mImageLoader;

    public MyTakeOutRecordAdapter(Context mContext) {
        super(mContext);
        mImageLoader = new ImageLoader(mContext);
    }

    // 定义接口
    public interface onNumberClick {
        /**
         * The action codes are 2 for a submitted order (已提交), 0 for an order in delivery (配送中) and
         * 1 for a completed order (已完成) that has not been commented on. onOverClickHappen reports
         * a tap on tv_showOrder_over of an order in delivery.
         */
        public void onNumbClickHappen(int position, int stty);

        public void onOverClickHappen(int position);
    }

    private onNumberClick onNumbClickListener;
    /**
     * Holds the row getView bound last; the click handlers use the final position parameter
     * instead, so they are not affected when this field is overwritten.
     */
    HashMap<String, Object> map = null;

    // 定义方法，传入接口引用
    public void setonNumbClickListener(onNumberClick onum) {
        this.onNumbClickListener = onum;
    }

    String phone = "";

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        map = mList.get(position);
        convertView = LayoutInflater.from(mContext).inflate(R.layout.item_listview_takeoutrecord, null);
        ImageView iv_pinglun = (ImageView) convertView.findViewById(R.id.iv_pinglun);
        ImageView iv_shoperpic = (ImageView) convertView.findViewById(R.id.iv_shoperpic);
        ImageView iv_call = (ImageView) convertView.findViewById(R.id.iv_call);

        TextView tv_showOrderState = (TextView) convertView.findViewById(R.id.tv_showOrderState);

        TextView tv_sendOrderTime = (TextView) convertView.findViewById(R.id.tv_sendOrderTime);

        TextView tv_money = (TextView) convertView.findViewById(R.id.tv_money);

        TextView tv_shopername = (TextView) convertView.findViewById(R.id.tv_shopername);

        TextView tv_shoperIntro = (TextView) convertView.findViewById(R.id.tv_showOrder_intro);
        TextView tv_showOrder_over = (TextView) convertView.findViewById(R.id.tv_showOrder_over);

        String status = StringUtil.Object2String(map.get("menu_orderlist_status"));

        // The status 已提交 is shown as 等待商家接单 and any other status as it is; a complaint below
        // replaces this text.
        tv_showOrderState.setText("订单状态：" + (status.equals("已提交") ? "等待商家接单" : status));

        tv_sendOrderTime.setText("下单时间：" + StringUtil.Object2String(map.get("menu_orderlist_createtime")));

        tv_money.setText(StringUtil.Object2String("￥ " + map.get("menu_orerlist_tprice")));
        tv_shopername.setText(StringUtil.Object2String(map.get("store_name")));
        // Each row starts from a new inflation with these defaults: the action icon hidden but
        // still taking space, and the over button removed. The branches below reveal what each
        // state needs.
        iv_pinglun.setVisibility(View.INVISIBLE);
        tv_showOrder_over.setVisibility(View.GONE);
        String comp = StringUtil.Object2String(map.get("is_complain"));

        // An is_complain of 1 takes priority over every status, so an order with a complaint never
        // gets an action icon or over button.
        if (comp.equals("1")) {
            tv_shoperIntro.setVisibility(View.VISIBLE);
            tv_showOrderState.setText("您已投诉商家");
            tv_shoperIntro.setText("您已提交投诉！投诉理由：" + StringUtil.Object2String(map.get("complain_reason")));
        } else if (status.equals("已提交")) {

            tv_shoperIntro.setVisibility(View.GONE);
            // A submitted order shows the forgetpwd_pressed icon, and a click on it reports code
            // 2.
            iv_pinglun.setImageResource(R.drawable.forgetpwd_pressed);
            iv_pinglun.setVisibility(View.VISIBLE);

            iv_pinglun.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    onNumbClickListener.onNumbClickHappen(position, 2);
                }
            });
        } else if (status.equals("配送中")) {
            // For an order in delivery the icon is shown only when is_complain is exactly 0. Its
            // listener is attached either way, but an INVISIBLE view receives no clicks.
            if (comp.equals("0")) {
                iv_pinglun.setImageResource(R.drawable.user_list_order);
                iv_pinglun.setVisibility(View.VISIBLE);
            }

            tv_shoperIntro.setVisibility(View.GONE);
            tv_showOrder_over.setVisibility(View.VISIBLE);
            tv_showOrder_over.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNumbClickListener.onOverClickHappen(position);

                }
            });
            iv_pinglun.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {

                    onNumbClickListener.onNumbClickHappen(position, 0);
                }
            });

        } else if (status.equals("已完成")) {

            tv_shoperIntro.setText("外卖已经送达");
            tv_shoperIntro.setVisibility(View.VISIBLE);
            // A completed order shows the icon with its layout image only when commented is 0, and
            // a click reports code 1.
            if (StringUtil.Object2String(map.get("commented")).equals("0")) {
                iv_pinglun.setVisibility(View.VISIBLE);

                iv_pinglun.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {

                        onNumbClickListener.onNumbClickHappen(position, 1);
                    }
                });
            }
        } else if (status.equals("用户关闭")) {
            // Closed orders show close_reason after a prefix that says whether the user or the
            // shop closed them.
            tv_shoperIntro.setVisibility(View.VISIBLE);
            tv_shoperIntro.setText("订单已被用户关闭；原因：" + StringUtil.Object2String(map.get("close_reason")));
        } else if (status.equals("商家关闭")) {
            tv_shoperIntro.setVisibility(View.VISIBLE);
            tv_shoperIntro.setText("订单已被商家关闭；原因：" + StringUtil.Object2String(map.get("close_reason")));
        } else if (status.equals("已投诉")) {
            tv_shoperIntro.setVisibility(View.VISIBLE);
            tv_shoperIntro.setText("您已提交投诉！投诉理由：" + StringUtil.Object2String(map.get("close_reason")));
        }


        try {
            phone = StringUtil.Object2String(map.get("mobile"));
        } catch (Exception e) {
        }
        // Without a mobile number the call icon is removed, so its listener cannot fire.
        if (phone.equals("")) {
            iv_call.setVisibility(View.GONE);
        } else {
            iv_call.setVisibility(View.VISIBLE);
        }
        // Keep this row's number; the field is overwritten as other rows are bound
        final String callPhone = phone;
        iv_call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Confirming starts android.intent.action.CALL with a tel: URI, which dials at
                // once and needs the CALL_PHONE permission. Cancelling does nothing, and
                // setCancelable(false) stops the back key from closing the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext).setMessage("Tel:" + callPhone)
                        .setTitle("你将拨打商家电话？")
                        .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                Intent intent = new Intent();
                                intent.setAction("android.intent.action.CALL");
                                intent.setData(Uri.parse("tel:" + callPhone));
                                mContext.startActivity(intent);
                            }

                        }).setCancelable(false);
                builder.show();
            }

        });

        mImageLoader.DisplayImage((StringUtil.Object2String(map.get("pic"))), iv_shoperpic, false);
        return convertView;
    }

	/**
	 * Adds one map per ordered item to listmap, with buyNum, menu_products_name and
	 * menu_products_price as strings. It also stores the order id in TakeoutPinglunActivity's
	 * static menu_orderlist_id.
	 */
	private void getSelectOrder(int position, List<Map<String, Object>> listmap) {


        try {
            String data = map.get("menu_orderlist_content").toString();
            TakeoutPinglunActivity.menu_orderlist_id = map.get("menu_orderlist_id").toString();
            // Removing backslashes turns escaped JSON text into a plain array, so
            // [{\"buyNum\":\"2\"}] becomes [{"buyNum":"2"}]. Wrapping that as {"value": ...} lets
            // JSONObject parse it and hand the array back.
            data = data.replace("\\", "");
            JSONObject json = new JSONObject("{\"value\":" + data + "}");
            JSONArray array = (JSONArray) json.get("value");
            for (int i = 0; i < array.length(); i++) {

                Map<String, Object> map = new HashMap<String, Object>();

                JSONObject ob = (JSONObject) array.get(i);

                // A missing key throws JSONException, which the catch below logs. Parsing stops
                // there, and items already added stay in listmap.
                map.put("buyNum", ob.get("buyNum").toString());
                map.put("menu_products_name", ob.get("menu_products_name").toString());
                map.put("menu_products_price", ob.get("menu_products_price").toString());

                listmap.add(map);
            }


        } catch (JSONException e1) {
            e1.printStackTrace();
        }


    }

}
