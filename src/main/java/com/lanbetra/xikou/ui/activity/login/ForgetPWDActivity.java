/*
 * Runs a three-page password reset: the user enters a mobile number, requests a verification code,
 * enters it, then submits a new password. Pages 2 and 3 are layouts slid in by openAnimal and
 * removed by closeAnimal, with nowAnimalsPage tracking the top page and cantouch blocking touches
 * while a slide runs. One shared click listener validates input and calls getIdentifyCode or
 * resetPwd. Their server callbacks post numbered messages to mHandler, which updates progress,
 * pages and toasts. A 60-second TimeCount locks the code button after each successful code
 * request.
 */
package com.lanbetra.xikou.ui.activity.login;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds the views of all three pages from one layout; setupView must run before addListener and
 * before any click, since the listener, handler and timer read these fields directly.
 */
public class ForgetPWDActivity extends BaseActivity {
    private EditText etMobile;
    private Button bt_hint;
    private Button bt_updatepwd;
    private EditText etIdentifyCode;
    private Button btnGetIdentifyCode;
    private TimeCount timeCount;
    /**
     * Set by the code-request callback to the outcome of the last request, and read by mHandler
     * when a code-request reply arrives.
     */
    private boolean getYZMSuccess = false;
    private Button btnResetPassword;
    private TextView userPhone;

    private Button regist_btn_submit;
    private LinearLayout linear_forgetpwdpage2;
    private LinearLayout linear_forgetpwdpage3;
    private Animation left_to_right;
    private Animation right_to_left;
    private CheckBox check_showpwd;

    /**
     * False from the start to the end of a page slide; while it is false, dispatchTouchEvent drops
     * every touch.
     */
    private boolean cantouch = true;
    private Animation.AnimationListener anlisteners = new Animation.AnimationListener() {

        @Override
        public void onAnimationStart(Animation arg0) {
            cantouch = false;
        }

        @Override
        public void onAnimationRepeat(Animation arg0) {

        }

        @Override
        public void onAnimationEnd(Animation arg0) {
            cantouch = true;
            if (nowAnimalsPage == 2) {
                tv_user_number.setText(etMobile.getText().toString());
            }
            if(nowAnimalsPage ==3){
                userPhone.setText(etMobile.getText().toString());
            }
        }
    };

    /**
     * One listener for four buttons, dispatching on the view id; each network action first checks
     * that the device is online.
     */
    private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {

            switch (v.getId()) {
                case R.id.login_forget_pwd:
                    if (!NetworkUtil.isOnline(ForgetPWDActivity.this)) {
                        ToastManager.getInstance(ForgetPWDActivity.this).showToast("网络没有连接");
                        break;
                    }
                    // Page 1 requires exactly 11 characters after trimming: an 11-digit entry
                    // requests a code, while 10 digits only shows the toast.
                    if ((etMobile.getText().toString().trim() != null && etMobile.getText().toString().trim().length() == 11 && !"".equals(etMobile.getText().toString().trim()))) {
                        getIdentifyCode();

                    } else {
                        ToastManager.getInstance(getBaseContext()).showToast("请输入正确的手机号码");
                    }
                    break;
                // 点击获取验证码
                case R.id.btn_forgetpwd_get_identifycode:
                    if (!NetworkUtil.isOnline(ForgetPWDActivity.this)) {
                        ToastManager.getInstance(ForgetPWDActivity.this).showToast("网络没有连接");
                        break;
                    }
                    // The resend on page 2 uses PhoneUtils.isPhoneNum instead of the length check.
                    // The "sent" toast shows as soon as the request starts, before the server
                    // answers.
                    if (!PhoneUtils.isPhoneNum(etMobile.getText().toString().trim())) {
                        ToastManager.getInstance(getBaseContext()).showToast(
                                "请输入正确的手机号码");
                    } else {
                        getIdentifyCode();
                        ToastManager.getInstance(ForgetPWDActivity.this).showToast("获取验证码信息已发送");
                    }
                    break;
                case R.id.regist_btn_submit:
                    // Only checks that the code is non-empty; the code itself is sent with the new
                    // password in resetPwd and judged by the server there.
                    if ((etIdentifyCode.getText().toString().trim() != null && etIdentifyCode.getText().toString().trim().length() != 0 && !"".equals(etIdentifyCode.getText().toString().trim()))) {
                        openAnimal(linear_forgetpwdpage3);
                    } else {
                        ToastManager.getInstance(getBaseContext()).showToast("请输入验证码");
                    }
                    break;
                case R.id.bt_updatepwd:
                    // Case 3 of mHandler relabels this button after a successful reset, so the
                    // same button first submits the password and later closes the screen.
                    if (bt_updatepwd.getText().toString().contains("完成")) {
                        finish();
                    } else {
                        // 访问接口
                        if (!NetworkUtil.isOnline(ForgetPWDActivity.this)) {
                            ToastManager.getInstance(ForgetPWDActivity.this).showToast("网络没有连接");
                            break;
                        }
                        // Requires a trimmed length of at least 6, so " abcde" (5 after trimming)
                        // stops here; resetPwd then checks the untrimmed length against 6 to 32.
                        if (etPwd.getText().toString().trim() != null && etPwd.getText().toString().trim().length() >= 6 && !"".equals(etIdentifyCode.getText().toString().trim())) {
                            resetPwd();
                        } else {
                            ToastManager.getInstance(getBaseContext()).showToast("请按格式输入新密码！");
                        }
                    }
                    break;

            }

        }

    };
    private EditText etPwd;
    /**
     * Page currently on top, from 1 to 3; openAnimal and closeAnimal keep it within that range.
     */
    int nowAnimalsPage = 1;

    private TextView tv_user_number;

    /**
     * Built in a field initializer while the activity is constructed, so it is bound to the main
     * thread's looper. Its cases can therefore touch views from whatever thread the server
     * callbacks run on.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            // Code 0 starts any request, codes 1 and 2 end a code request, and codes 3 and 6 end a
            // reset request.
            switch (msg.what) {
                case 0:

                    showProgress();

                    break;
                case 1:

                    closeProgress();
                    // getYZMSuccess is cleared by a failed request, so a failure shows the
                    // server message instead of moving on to page 2.
                    if (getYZMSuccess) {
                        openAnimal(linear_forgetpwdpage2);
                    } else {
                        if (!StringUtil.isBlank(msg.obj)) {

                            ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());

                        }
                    }
                    break;

                case 2:
                    closeProgress();
                    // Starts the 60-second lockout of the code button, then slides in page 2.
                    timeCount.start();
                    openAnimal(linear_forgetpwdpage2);
                    break;

                case 3:
                    closeProgress();

                    if (StringUtil.Object2String(msg.obj) != null && !"".equals(StringUtil.Object2String(msg.obj))) {

                        ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());
                    }
                    // After success, bt_hint is revealed and the submit button is relabelled, so
                    // its next press finishes the activity.
                    bt_hint.setVisibility(View.VISIBLE);
                    bt_updatepwd.setText("完成");

                    break;
                case 6:
                    closeProgress();
                    if (!StringUtil.isBlank(msg.obj)) {

                        ToastManager.getInstance(getBaseContext()).showToast(msg.obj.toString());

                    }
                    break;

            }

        }
    };

    /**
     * Prefills the mobile field from SharedPreferencesConfig. The same listener is attached to
     * both slide animations, so either direction toggles cantouch and refreshes the labels.
     */
    private void setupView() {

        String user = SharedPreferencesConfig.readStringConfig(this);

        etMobile = (EditText) findViewById(R.id.regist_usernam_input_et);
        etMobile.setText(user);
        userPhone = ((TextView) findViewById(R.id.userPhone));
        etIdentifyCode = (EditText) findViewById(R.id.regist_yzm_input_et);
        etPwd = ((EditText) findViewById(R.id.login_forget_password_input_et));

        bt_hint = ((Button) findViewById(R.id.bt_hint));
        bt_updatepwd = ((Button) findViewById(R.id.bt_updatepwd));
        check_showpwd = ((CheckBox) findViewById(R.id.check_showpwd));
        btnGetIdentifyCode = (Button) findViewById(R.id.btn_forgetpwd_get_identifycode);
        btnResetPassword = (Button) findViewById(R.id.login_forget_pwd);
        regist_btn_submit = (Button) findViewById(R.id.regist_btn_submit);
        linear_forgetpwdpage2 = (LinearLayout) findViewById(R.id.linear_forgetpwdpage2);
        linear_forgetpwdpage3 = ((LinearLayout) findViewById(R.id.linear_forgetpwdpage3));

        tv_user_number = ((TextView) this.findViewById(R.id.tv_user_number));
        right_to_left = AnimationUtils.loadAnimation(this, R.anim.yzm_right_to_left);
        right_to_left.setAnimationListener(anlisteners);

        left_to_right = AnimationUtils.loadAnimation(this, R.anim.yzm_left_to_right);
        left_to_right.setAnimationListener(anlisteners);
        check_showpwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean bool) {
                Log.i("InputType", bool + "");
                // Both input types include TYPE_CLASS_TEXT because a text variation flag only
                // applies together with a class; unchecking restores masked input.
                if (bool) {
                    etPwd.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                } else {
                    etPwd.setInputType((InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT));
                }
            }
        });
    }

    /**
     * Returning false while cantouch is false drops the event before any view sees it, so taps
     * during a slide can't start another page change. Otherwise the window's views get the event
     * first, and onTouchEvent handles what they leave.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (!cantouch) {
            return false;
        }

        if (getWindow().superDispatchTouchEvent(ev)) {
            return true;
        }
        return onTouchEvent(ev);
    }

    private void addListener() {

        // check_showpwd is wired in setupView; these four buttons share the one click listener.
        btnGetIdentifyCode.setOnClickListener(listener);
        btnResetPassword.setOnClickListener(listener);
        regist_btn_submit.setOnClickListener(listener);
        bt_updatepwd.setOnClickListener(listener);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_forgetpwd);

        // 60000 ms in total with a tick every 1000 ms, giving sixty one-second steps.
        timeCount = new TimeCount(60000, 1000);// 构造CountDownTimer对象
        setupView();
        addListener();

    }

    @Override
    protected void onDestroy() {
        // Cancelling stops onTick and onFinish from writing to the code button after the activity
        // is destroyed.
        timeCount.cancel();
        super.onDestroy();
    }

    @Override
    public void leftbuttonclick(View view) {
        switch (view.getId()) {
            case R.id.common_login_back_btn:
                // On page 2, back hides page 3 and slides page 2 out to reach page 1. On page 3 it
                // removes only page 3, returning to page 2. On page 1 it closes the activity.
                if (nowAnimalsPage == 2) {
                    linear_forgetpwdpage3.setVisibility(View.GONE);
                    closeAnimal(linear_forgetpwdpage2);
                    linear_forgetpwdpage2.setVisibility(View.GONE);
                } else if (nowAnimalsPage == 3) {
                    closeAnimal(linear_forgetpwdpage3);
                    linear_forgetpwdpage3.setVisibility(View.GONE);
                }else if(nowAnimalsPage==1){
                    finish();
                }
                break;

        }

    }

    /*
    打开动画
     */
    private void openAnimal(View view) {

        // The page is made visible before its slide-in starts; the counter stops at 3.
        view.setVisibility(View.VISIBLE);
        view.startAnimation(right_to_left);
        if (nowAnimalsPage < 3) {
            nowAnimalsPage += 1;
        }
    }

    private void closeAnimal(View view) {

        // Starts the slide-out, then hides the view and lowers the counter, never below 1.
        view.startAnimation(left_to_right);
        view.setVisibility(View.GONE);
        if (nowAnimalsPage > 1) {
            nowAnimalsPage -= 1;
        }
    }

    /**
     * 获取验证码
     */
    private void getIdentifyCode() {
        // Sends the mobile number with a fixed source tag to user/yzhm, after message 0 shows
        // progress. The callback records the outcome in getYZMSuccess, then posts 2 on success or
        // 1 with the server's description on failure.
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", etMobile.getText().toString());
        params.put("source", "zhaohui");
        mHandler.sendEmptyMessage(0);
        DE.serverCall("user/yzhm", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data, boolean ok, int code, String desc, Map<String, Object> request_params) {
                Log.i("user/yzhm", data + "-" + code);
                if (ok) {
                    getYZMSuccess = true;
                    Message msg = Message.obtain();
                    // Concatenating with an empty string turns a null desc into the text "null"
                    // instead of leaving obj null.
                    msg.obj = "" + desc;
                    msg.what = 2;
                    mHandler.sendMessage(msg);
                } else {
                    getYZMSuccess = false;
                    Message msg = Message.obtain();
                    msg.obj = "" + desc;
                    msg.what = 1;
                    mHandler.sendMessage(msg);

                }
                return false;
            }
        });
    }

    /**
     * 对输入的内容进行检查
     *
     * @return boolean
     */
    private boolean checkInput() {
        // Checks for an 11-character mobile and a non-empty code and shows a toast for each
        // failure, so one call can show both toasts; returns true only when both pass.
        boolean flag = true;
        if ((etMobile.getText().toString().trim() == null || etMobile.getText().toString().trim().length() != 11 || "".equals(etMobile.getText().toString().trim()))) {
            ToastManager.getInstance(getBaseContext()).showToast("请输入正确的手机号码");
            flag = false;
        }
        if (etIdentifyCode.getText().toString().trim() == null || etIdentifyCode.getText().toString().trim().length() == 0 || "".equals(etIdentifyCode.getText().toString().trim())) {
            ToastManager.getInstance(getBaseContext()).showToast("请输入验证码");
            flag = false;
        }
        return flag;
    }

    /**
     * 重新设置密码
     */
    private void resetPwd() {

        // Accepts 6 to 32 characters of the untrimmed password: 6 passes, while 33 shows the
        // length toast and sends no request.
        if (etPwd.getText().toString().length() > 5 && etPwd.getText().toString().length() <= 32) {
            mHandler.sendEmptyMessage(0);
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("mobile", this.etMobile.getText().toString());
            params.put("npwd", this.etPwd.getText().toString());
            params.put("yzm", this.etIdentifyCode.getText().toString());
            DE.serverCall("user/resetpwd", params, new ServerCallback() {
                @Override
                public boolean serverCallback(String name, Object object, boolean ok, int code, String desc, Map<String, Object> request_params) {
                    if (ok) {
                        Message msg = Message.obtain();

                        // desc is passed unchanged here; case 3 skips its toast when desc converts
                        // to null or an empty string.
                        msg.obj = desc;
                        msg.what = 3;
                        mHandler.sendMessage(msg);
                    } else {

                        Message msg = Message.obtain();
                        msg.obj = "" + desc;
                        msg.what = 6;
                        mHandler.sendMessage(msg);
                    }

                    return false;
                }
            });

        } else {
            ToastManager.getInstance(getBaseContext()).showToast("输入的密码位数不对！(6-32位密码)");
        }

    }

    /**
     * Inner class, so its callbacks update btnGetIdentifyCode of the enclosing activity directly.
     */
    class TimeCount extends CountDownTimer {
        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        @Override
        public void onFinish() {// 计时完毕时触发
            btnGetIdentifyCode.setText("重新验证");
            btnGetIdentifyCode.setClickable(true);
        }

        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            // Each tick keeps the button unclickable until onFinish re-enables it with a retry
            // label. Integer division drops the fraction, so 59400 ms left shows "59秒".
            btnGetIdentifyCode.setClickable(false);
            btnGetIdentifyCode.setText(millisUntilFinished / 1000 + "秒");
        }

    }

}
