/*
 * Renders the list rows for sent or grabbed orders and handles the actions inside each row, where
 * every row is a map with string keys. getView picks the layout and the time field from the static
 * FavorableOrderActivity.onclick_type. It then turns the numeric "states" value into status images
 * and an optional cancel button that opens OrderManageActivity. The call icon confirms and then
 * dials the store number. The play button hands the row to doListen, which plays the row's audio
 * through one MediaPlayer shared by all rows. A coupon request reports back through mHandler, and
 * toRoundBitmap crops a bitmap to a rounded square.
 */
package com.lanbetra.xikou.ui.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.roar.FavorableOrderActivity;
import com.lanbetra.xikou.ui.activity.roar.OrderManageActivity;
import com.lanbetra.xikou.ui.views.MyDialog;
import com.lanbetra.xikou.utils.AppDaoUtil;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageDownLoader;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public class FavorableOrderAdapter extends Adapter<Map<String, Object>> {

    /**
     * Overwritten on every getView call, so after a pass it holds the thumbnail address of the
     * last row bound.
     */
    String imageThumbUrl;
    /**
     * Shared by every row. doListen creates it lazily, and closing the playback dialog releases it
     * and sets it back to null, so at most one instance exists at a time.
     */
    private MediaPlayer mediaPlayer = null;
    /**
     * Set true while a playback dialog is being set up, and false once the dialog callback starts
     * loading audio or the dialog closes; within this class only the log line in doListen reads
     * it.
     */
    boolean ifOpenMedia = false;//判断是够在播放语音

    public FavorableOrderAdapter(Context mContext) {
        super(mContext);
        mImageLoader = new ImageLoader(mContext);
    }

    private ImageLoader mImageLoader; //图片加载工具

    private ImageDownLoader mImageDownLoader;

    public ImageLoader getImageLoader() {
        return mImageLoader;
    }

    /**
     * Inflates a fresh row on each call and ignores the passed convertView. An onclick_type of 2
     * gives item_roar_order; any other value gives item_roar_order2, which has the tip strip.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final HashMap<String, Object> map = mList.get(position);

        if (FavorableOrderActivity.onclick_type == 2) {//已抢
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_roar_order, null);
        } else {//已发
            convertView = LayoutInflater.from(mContext).inflate(R.layout.item_roar_order2, null);
            LinearLayout linear_tip = (LinearLayout) convertView.findViewById(R.id.linear_tip);
            TextView tv_tip = (TextView) convertView.findViewById(R.id.tv_tip);
            try {
                // The tip strip shows only when the value is neither empty nor "0", so a tip of 5
                // reads "5¥"; any exception while reading it hides the strip.
                String tip = StringUtil.Object2String(map.get("tip"));
                if ((!tip.equals("")) && (!tip.equals("0"))) {
                    linear_tip.setVisibility(View.VISIBLE);
                    tv_tip.setText(tip + "¥");
                } else {
                    linear_tip.setVisibility(View.GONE);
                }

            } catch (Exception e) {
                linear_tip.setVisibility(View.GONE);
            }
        }
        ImageView iv_shoppng = (ImageView) convertView.findViewById(R.id.iv_shoppng);
        ImageView iv_call = (ImageView) convertView.findViewById(R.id.iv_call);
        ImageView iv_order_state = (ImageView) convertView.findViewById(R.id.iv_order_state);//订单状态
        ImageView iv_order_stateto = (ImageView) convertView.findViewById(R.id.iv_order_stateto);//订单状态
        ImageView iv_timeflag = (ImageView) convertView.findViewById(R.id.iv_timeflag);
        RelativeLayout rl_layout = (RelativeLayout) convertView.findViewById(R.id.rl_layout);

        TextView tv_CompanyName = (TextView) convertView.findViewById(R.id.tv_CompanyName);
        TextView tv_address = (TextView) convertView.findViewById(R.id.tv_address);//地址
        TextView tv_orderTime = (TextView) convertView.findViewById(R.id.tv_orderTime);//发单抢单时间
        TextView tv_orderState = (TextView) convertView.findViewById(R.id.tv_orderState);//待确认按钮
        TextView tv_audiotime = (TextView) convertView.findViewById(R.id.tv_audiotime);//语音时长
        Button bt_openMedia = (Button) convertView.findViewById(R.id.bt_openMedia);

        // Stays -1 when "states" is missing or is not an integer, which falls outside 0..2 below
        // and hides the status views.
        int orderState = -1;

        try {
            orderState = Integer.valueOf(StringUtil.Object2String(map.get("states")));
        } catch (Exception e) {
        }
        String temp_time;
        // Only onclick_type 1 uses the send time and icon; every other value, including 2, uses
        // the grab time, and the chosen time also drives the 24-hour check for state 2.
        if (FavorableOrderActivity.onclick_type == 1) {
            iv_timeflag.setImageResource(R.drawable.roar_sendtime);
            temp_time = StringUtil.Object2String(map.get("addtime"));
        } else {
            iv_timeflag.setImageResource(R.drawable.roar_robtime);
            temp_time = StringUtil.Object2String(map.get("rob_time"));
        }

        // Appends an apostrophe after the duration, so a value of 12 shows as 12'.
        tv_audiotime.setText(StringUtil.Object2String(map.get("audiotime")) + "'");


        try {

            //更新订单操作状态
            if (orderState < 3 && orderState > -1) {
                // For states 0 to 2 the status image is shown and the text button starts disabled;
                // only state 2 can enable it again.
                iv_order_state.setVisibility(View.VISIBLE);
                tv_orderState.setEnabled(false);

                rl_layout.setVisibility(View.VISIBLE);
                iv_order_stateto.setVisibility(View.GONE);

                switch (orderState) {
                    case 0://已关闭
                        tv_orderState.setVisibility(View.GONE);
                        iv_order_state.setImageResource(R.drawable.roar_order_state5);
                        break;
                    case 1://已成交
                        // For state 1 the whole rl_layout block is hidden and iv_order_stateto is
                        // shown in its place.
                        rl_layout.setVisibility(View.GONE);
                        iv_order_stateto.setVisibility(View.VISIBLE);

                        tv_orderState.setVisibility(View.GONE);
                        iv_order_state.setImageResource(R.drawable.roar_order_state2);
                        break;
                    case 2://待确认
                        tv_orderState.setVisibility(View.GONE);
                        iv_order_state.setImageResource(R.drawable.roar_order_state1);
                        // temp_time is the send or grab time chosen above. The row gets a red,
                        // enabled cancel button only when decideDateifIs24Hour returns true;
                        // otherwise the button stays hidden and disabled.
                        boolean ifCan = DateUtil.decideDateifIs24Hour(temp_time);
                        if (ifCan) {//在24小时之内
                            tv_orderState.setTextColor(mContext.getResources().getColor(R.color.red));
                            tv_orderState.setText("取消订单");
                            tv_orderState.setEnabled(true);
                            tv_orderState.setVisibility(View.VISIBLE);

                        }
                        break;
                }
            } else {
                tv_orderState.setVisibility(View.GONE);
                iv_order_state.setVisibility(View.GONE);
            }

        } catch (Exception e) {

        }

        // A view that is disabled or gone gets no clicks, so this fires only for state 2 inside
        // the 24-hour window; the row map and its position go to OrderManageActivity.
        tv_orderState.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(mContext, OrderManageActivity.class);
                Bundle bundle = new Bundle();
                // This works because the row is a HashMap, which is Serializable; its values must
                // be serializable as well for the intent to be delivered.
                bundle.putSerializable("map", map);
                intent.putExtra("bundle", bundle);
                intent.putExtra("selectposition", position);
                mContext.startActivity(intent);
            }
        });

        tv_CompanyName.setText(StringUtil.Object2String(map.get("store_name")));
        tv_address.setText(StringUtil.Object2String(map.get("address")));
        String time = temp_time;
        tv_orderTime.setText(time);


        // dealShoperPicture combines the logo and pic values into the address that the loader
        // shows in iv_shoppng.
        imageThumbUrl = AppDaoUtil.dealShoperPicture(StringUtil.Object2String(
                map.get("logo")), StringUtil.Object2String(map.get("pic")));

        mImageLoader.DisplayImage(imageThumbUrl, iv_shoppng, false);

        iv_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                try {
                    // A missing "mobile" key makes toString throw, and the catch below swallows
                    // it, so no dialog appears; the number must also pass PhoneUtils.isPhoneNum.
                    if (!(map.get("mobile").toString().equals("")) && PhoneUtils.isPhoneNum(map.get("mobile").toString())) {

                        // Cancel only closes the dialog. setCancelable(false) stops back presses
                        // and outside taps from dismissing it, so the user must pick one of the
                        // two buttons.
                        new AlertDialog.Builder(mContext)
                                .setMessage("Tel:" + map.get("mobile"))
                                .setTitle("你将拨打商家电话？")
                                .setNegativeButton("取消", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {

                                    }
                                })
                                .setPositiveButton("确定", new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        Intent intent = new Intent();
                                        // The CALL action dials at once instead of opening the
                                        // dialer, and it needs the CALL_PHONE permission.
                                        intent.setAction("android.intent.action.CALL");
                                        intent.setData(Uri.parse("tel:" + StringUtil.Object2String(map.get("mobile"))));

                                        mContext.startActivity(intent); //拨打电话
                                    }
                                }).setCancelable(false).show();
                    }
                } catch (Exception e) {

                }
            }
        });


        bt_openMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doListen(map);
            }
        });


        return convertView;
    }


    /**
     * Opens a dialog that cannot be cancelled. The dialog's compare callback does the actual load
     * and start, and the close button releases the player.
     */
    private void doListen(final HashMap<String, Object> map) {

        // Lazy creation keeps one player for all rows; the stream type is set only here, before
        // any data source is set.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        Log.i("click", "click...." + ifOpenMedia);

        // An audiofile value containing ".png" counts as unreadable, so only a toast is shown and
        // nothing plays.
        if (StringUtil.Object2String(map.get("audiofile")).contains(".png")) {
            ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
        } else {

            try {
                ifOpenMedia = true;
                final MyDialog dialog = new MyDialog(mContext);
                dialog.setOnShowCompareListener(new MyDialog.OnShowCompareListener() {
                    @Override
                    public void compareListener() {

                        ifOpenMedia = false;
                        // reset() returns the player to the idle state, the only state in which
                        // setDataSource is allowed, so a second play on the same player does not
                        // throw IllegalStateException.
                        mediaPlayer.reset();

                        try {
                            String sourse = StringUtil.Object2String(map.get("audiofile"));
                            Log.d("aaa",sourse);
                            mediaPlayer.setDataSource(sourse);
                            // prepare() is synchronous, so start() runs only after the source has
                            // loaded. Any failure in these calls closes the dialog and shows the
                            // same read-failure toast.
                            mediaPlayer.prepare();
                            mediaPlayer.start();
                        } catch (IllegalArgumentException e) {
                            e.printStackTrace();
                            dialog.dismiss();
                            ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
                        } catch (SecurityException e) {

                            e.printStackTrace();
                            dialog.dismiss();
                            ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
                        } catch (IllegalStateException e) {

                            e.printStackTrace();
                            dialog.dismiss();
                            ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
                        } catch (IOException e) {

                            e.printStackTrace();
                            dialog.dismiss();
                            ToastManager.getInstance(mContext).showToast("语音文件读取失败！");
                        }
                    }
                });

                dialog
                        .setMessage("正在试听...")
                        .setPositiveButton("关闭语音",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface arg0, int arg1) {
                                        if (mediaPlayer != null) {
                                            // release() frees the player. The next doListen call
                                            // creates a new one before loading a new source.
                                            mediaPlayer.release();
                                            mediaPlayer = null;
                                        }
                                        ifOpenMedia = false;
                                    }
                                }).setCancelable(false).show();
            } catch (Exception e) {
                // If building or showing the dialog throws, the flag is cleared so it does not
                // stay true.
                ifOpenMedia = false;

                e.printStackTrace();
            }
        }

    }


    /**
     * Sends message 0 first, which mHandler ignores, then asks the server to send the coupon. The
     * callback posts 1 when success is true and code is 0, and posts 2 with the server description
     * otherwise, so the toasts run on the handler's thread.
     */
    private void getCoupon(String coupon_id, final int position) {
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("coupon_id", coupon_id);
        DE.serverCall("coupon/sendmsg", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data, boolean success, int code, String desc, Map<String, Object> request_params) {

                Log.i("ProductDetailPages", success + "   " + code + "   " + data);

                if (success && code == 0) {//领取成功
                    mHandler.sendEmptyMessage(1);
                } else {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = desc;
                    mHandler.sendMessage(msg);
                }

                return false;
            }
        });
    }

    /**
     * Created at field initialization with no looper argument, so it is bound to the looper of the
     * thread that builds the adapter.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Sets the global accepted flag before the success toast.
                    Constant.ifHasAccept = true;
                    ToastManager.getInstance(mContext).showToast("领取成功,已向你手机发送信息，请稍后..");
                    break;
                case 2:
                    try {
                        // Shows the server description when there is one, and falls back to the
                        // generic failure text when it is null or reading it throws.
                        if (msg.obj != null) {
                            ToastManager.getInstance(mContext).showToast("" + msg.obj.toString());
                        } else {
                            ToastManager.getInstance(mContext).showToast("领取失败");
                        }
                    } catch (Exception e) {
                        ToastManager.getInstance(mContext).showToast("领取失败");
                    }


                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Center-crops a landscape bitmap to a square the size of its height, or keeps the top square
     * of a portrait bitmap. It then clips the result to a rounded rectangle with a fixed 20-pixel
     * corner radius. For 200x100, clip is 50, so src (50,0,150,100) fills a 100x100 output; for
     * 100x300, src is (0,0,100,100).
     */
    public Bitmap toRoundBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float roundPx;
        float left, top, right, bottom, dst_left, dst_top, dst_right, dst_bottom;
        if (width <= height) {
            roundPx = width / 2;
            top = 0;
            bottom = width;
            left = 0;
            right = width;
            height = width;
            dst_left = 0;
            dst_top = 0;
            dst_right = width;
            dst_bottom = width;
        } else {
            roundPx = height / 2;
            // The difference is halved in integer arithmetic before widening, so an odd difference
            // loses half a pixel: 201x100 gives clip 50 and a source 101 pixels wide scaled into
            // 100.
            float clip = (width - height) / 2;
            left = clip;
            right = width - clip;
            top = 0;
            bottom = height;
            width = height;
            dst_left = 0;
            dst_top = 0;
            dst_right = height;
            dst_bottom = height;
        }

        Bitmap output = Bitmap.createBitmap(width,
                height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final int color = 0xff424242;
        final Paint paint = new Paint();

        final Rect src = new Rect((int) left, (int) top, (int) right, (int) bottom);
        final Rect dst = new Rect((int) dst_left, (int) dst_top, (int) dst_right, (int) dst_bottom);
        final RectF rectF = new RectF(dst);

        paint.setAntiAlias(true);

        // Clearing to transparent and then drawing the opaque rounded rectangle builds a mask.
        // With SRC_IN the bitmap keeps only pixels inside that mask, so the corners stay
        // transparent and the gray never shows.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        // 按照固定值来画圆角
        canvas.drawRoundRect(rectF, 20, 20, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, src, dst, paint);
        return output;
    }

}
