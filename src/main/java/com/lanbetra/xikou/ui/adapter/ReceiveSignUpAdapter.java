/*
 * Binds a list of sign-up records, each a string-keyed map, to rows that show a greeting, avatar,
 * name, gender icon, relative sign-up time and phone, with a button to confirm one person for the
 * appointment. Each row's button state depends on the record's is_timeout and appointmentSuccess
 * flags, and on whether any record is already confirmed. That last point is tracked both by the
 * static ifHasSelectUser and by a scan of the list. Pressing confirm opens a two-button dialog,
 * and accepting sends treat/confirmation through DE.serverCall. The callback reports back through
 * mHandler messages, which show or close a progress dialog, toast the outcome and, on success,
 * pass the row position to the registered OnConfirmAppointmentListener.
 */
package com.lanbetra.xikou.ui.adapter;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.utils.AndroidUtil;
import com.lanbetra.xikou.utils.DateUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.ImageLoader;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

public class ReceiveSignUpAdapter extends Adapter<Map<String, Object>> {
    Context mcontext;
    /**
     * Static, so every instance shares it. The constructor resets it to false, and getView sets it
     * true on meeting a confirmed, unexpired record; rows drawn after that get a disabled confirm
     * button.
     */
    public static boolean ifHasSelectUser = false;

    // 确认约会成功后的回调接口
    public interface OnConfirmAppointmentListener {
        /**
         * Receives the position of the row whose confirmation the server accepted; it is called
         * from mHandler when message 1 arrives.
         */
        public void selectAppointmentUser(int position);
    }

    private LayoutInflater mInflater;
    Dialog dialog;
    private ImageLoader mImageLoader;
    AndroidUtil.DownLoadAsyncTask asyncTask = null;
    /**
     * The server callback writes this just before sending message 1, so the handler reports the
     * row that was confirmed; it starts at 0.
     */
    private int selectPostion = 0;
    /**
     * Message 0 shows the progress dialog, 1 closes it and reports success, and 1010 closes it and
     * toasts msg.obj (the server's desc) when present. Routing through this handler runs the
     * dialog and toast work on the handler's looper thread rather than directly inside the server
     * callback.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    showProgress();
                    break;
                case 1:
                    closeProgress();
                    try {
                        // If no listener has been set this call throws and the exception is
                        // swallowed, so the success toast is skipped as well.
                        confirmAppointment.selectAppointmentUser(selectPostion);
                        ToastManager.getInstance(mContext).showToast("确定约会成功,你们可以私下联系哦!");
                    } catch (Exception e) {
                    }
                    break;
                case 1010:
                    closeProgress();
                    if (msg.obj != null) {
                        ToastManager.getInstance(mContext).showToast(msg.obj + "");
                    }
                    break;
            }

        }
    };

    OnConfirmAppointmentListener confirmAppointment;

    public void setOnConfirmAppointmentListener(OnConfirmAppointmentListener listener) {
        this.confirmAppointment = listener;
    }

    /**
     * Resets the shared ifHasSelectUser so a new adapter starts with no confirmed user until
     * getView finds one.
     */
    public ReceiveSignUpAdapter(Context mContext) {
        super(mContext);
        ifHasSelectUser = false;
        mInflater = LayoutInflater.from(mContext);
        mImageLoader = new ImageLoader(mContext);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @SuppressWarnings({"unchecked", "static-access"})
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final Map<String, Object> map = mList.get(position);
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.treat_item_signup, null);
        }

        if (holder == null) {
            holder = new ViewHolder();
            // 问候语
            holder.tv_greetings = (TextView) convertView.findViewById(R.id.tv_greetings);
            // 头像
            holder.imgAvator = (ImageView) convertView.findViewById(R.id.img_avator);
            // 用户名
            holder.name = (TextView) convertView.findViewById(R.id.username);
            // 性别
            holder.sex = (ImageView) convertView.findViewById(R.id.sex);
            // 报名时间
            holder.txtDateTime = (TextView) convertView.findViewById(R.id.signup_time);
            // 电话
            holder.mobile = (TextView) convertView.findViewById(R.id.mobile);
            // 按钮
            holder.btn_ok = (Button) convertView.findViewById(R.id.btn_ok);
        }
        // 报名时间
        try {
            // addtime_unix is parsed as a long and turned into a time relative to now; a missing
            // or non-numeric value throws and leaves the text blank.
            long add_time = Long.parseLong(StringUtil.Object2String(map.get("addtime_unix")));
            holder.txtDateTime.setText(DateUtil.getSignUpTimeToNow(add_time));
        } catch (Exception e) {
            holder.txtDateTime.setText("");
        }

        // 问候语
        try {
            String grs = StringUtil.Object2String(map.get("greetings"));
            holder.tv_greetings.setText(grs);
        } catch (Exception e) {
        }
        // 用户名
        String username = StringUtil.Object2String(map.get("nickname"));
        // Blank names and the literal text "null" both show the placeholder 神秘人.
        if (username.trim().length() == 0 || username.trim().equals("null")) {
            holder.name.setText("神秘人");
        } else {
            holder.name.setText(username);
        }

        // 电话
        String mobile = StringUtil.Object2String(map.get("mobile"));

        // 性别
        int gen = -1;
        try {
            // gender is cast to String, so another type throws; null or a non-number also throws,
            // leaving gen at -1.
            gen = Integer.parseInt((String) map.get("gender"));
        } catch (Exception e) {
        }
        // 1 selects icon_treat_male, while 2 and every other value, including -1, select
        // icon_treat_male1; the icon is made visible in all three cases.
        if (gen == 1) {
            holder.sex.setVisibility(View.VISIBLE);
            holder.sex.setImageResource(R.drawable.icon_treat_male);
        } else if (gen == 2) {
            holder.sex.setVisibility(View.VISIBLE);
            holder.sex.setImageResource(R.drawable.icon_treat_male1);
        } else {
            holder.sex.setVisibility(View.VISIBLE);
            holder.sex.setImageResource(R.drawable.icon_treat_male1);
        }
        // 设置头像
        try {
            // A missing avatar makes toString throw, and the image call is then skipped.
            mImageLoader.DisplayImage(map.get("avatar").toString(), holder.imgAvator, false);
        } catch (Exception e) {
        }

        // 过期
        String atag = StringUtil.Object2String(map.get("is_timeout"));
        // An expired record disables the button and hides the phone, whatever its
        // appointmentSuccess value.
        if (atag.equals("true")) {
            holder.btn_ok.setText("已过期");
            holder.btn_ok.setBackgroundResource(R.drawable.transparency);
            holder.btn_ok.setEnabled(false);
            holder.mobile.setEnabled(false);
            holder.mobile.setText("暂无联系");
            holder.btn_ok.setTextColor(mContext.getResources().getColor(R.color.title_foot_color));
        } else {
            String successTag = StringUtil.Object2String(map.get("appointmentSuccess"));
            if (successTag.equals("true")) {
                // Setting the shared flag here disables the confirm button on pending rows drawn
                // after this one, while hasSelectedUser covers rows drawn before it.
                ifHasSelectUser = true;
                holder.btn_ok.setText("已确认");
                holder.btn_ok.setEnabled(false);
                holder.btn_ok.setBackgroundResource(R.drawable.btn_green);
                holder.mobile.setEnabled(true);
                holder.mobile.setText(mobile);
            } else {
                holder.mobile.setEnabled(false);
                try {
                    // Masks an 11-digit number down to its first three and last four digits, e.g.
                    // 12345678901 becomes 123****8901. A string shorter than 11 characters makes
                    // substring throw, and 未知 is shown instead.
                    holder.mobile.setText(mobile.substring(0, 3) + "****" + mobile.substring(7, 11));
                } catch (Exception e) {
                    holder.mobile.setText("未知");
                }
                holder.btn_ok.setText("确认");
                // Only one user can be confirmed: once any unexpired record in the list is marked
                // successful, every pending row's button is disabled.
                if (ifHasSelectUser || hasSelectedUser()) {
                    holder.btn_ok.setEnabled(false);
                } else {
                    holder.btn_ok.setEnabled(true);
                }
                holder.btn_ok.setBackgroundResource(R.drawable.btn_org);
            }
            holder.btn_ok.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        // The listener captures this row's map and position, so the dialog acts on the record that
        // was shown when the row was bound.
        holder.btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each press stores a new dialog in the shared field, and the OK and cancel
                // handlers dismiss whichever dialog the field holds at that moment.
                dialog = new Dialog(mContext, R.style.MyDialog);
                dialog.setContentView(R.layout.treatselect_dialog);
                TextView tvSure = (TextView) dialog.findViewById(R.id.dialog_button_ok);
                TextView tvCancel = (TextView) dialog.findViewById(R.id.dialog_button_cancel);
                tvSure.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View arg0) {
                        // treat_id and member_id are passed as appointid and userid, which
                        // selectAppointment sends under the keys treat_id and userid.
                        selectAppointment(StringUtil.Object2String(map.get("treat_id")), StringUtil.Object2String(map.get("member_id")),
                                position);
                        dialog.dismiss();
                    }
                });
                tvCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        dialog.dismiss();
                    }
                });
                // Not cancelable, so the back key does not close it; only the two buttons do.
                dialog.setCancelable(false);
                dialog.show();
            }
        });
        return convertView;
    }

    @SuppressWarnings("unchecked")
    private boolean hasSelectedUser() {
        for (int i = 0; i < mList.size(); i++) {
            Map<String, Object> m = mList.get(i);
            if (!StringUtil.Object2String(m.get("is_timeout")).equals("true")
                    && StringUtil.Object2String(m.get("appointmentSuccess")).equals("true")) {
                return true;
            }
        }
        return false;
    }

    private void selectAppointment(String appointid, String userid, final int position) {
        Map<String, Object> param = new HashMap<String, Object>();
        param.put("userid", userid);
        param.put("treat_id", appointid);
        // Message 0 shows the spinner before the request starts, and the callback's message 1 or
        // 1010 later closes it.
        mHandler.sendEmptyMessage(0);
        try {
            DE.serverCall("treat/confirmation", param, new ServerCallback() {
                @Override
                public boolean serverCallback(String name, Object data, boolean success, int code, String desc,
                                              Map<String, Object> requestParams) {
                    // Code 0 counts as success; any other code forwards desc to be toasted.
                    if (code == 0) {
                        selectPostion = position;
                        mHandler.sendEmptyMessage(1);
                    } else {
                        Message msg = new Message();
                        msg.obj = desc;
                        msg.what = 1010;
                        mHandler.sendMessage(msg);
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final class ViewHolder {
        TextView tv_greetings;
        ImageView imgAvator;
        TextView name;
        ImageView sex;
        TextView txtDateTime;
        TextView mobile;
        Button btn_ok;
    }

    ProgressDialog myProgressDialog = null;

    void showProgress() {
        // The dialog is built once and reused, and the isShowing check keeps it from being shown a
        // second time while it is already up.
        if (myProgressDialog == null) {
            myProgressDialog = new ProgressDialog(mContext);
            myProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            myProgressDialog.setMessage("提交请求中...");
            // The back key can dismiss it, but touches outside it cannot.
            myProgressDialog.setCancelable(true);
            myProgressDialog.setCanceledOnTouchOutside(false);
        }
        if (!myProgressDialog.isShowing()) {
            myProgressDialog.show();
        }
    }

    void closeProgress() {
        try {
            // Does nothing if the dialog was never created or is already hidden; an exception from
            // dismiss is printed and not rethrown.
            if (myProgressDialog != null && myProgressDialog.isShowing()) {
                myProgressDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
