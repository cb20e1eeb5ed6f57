/*
 * Runs the order-submission screen for a group-buy item. The item name, price, id, remaining stock
 * and per-person limit arrive as intent extras, and the add and minus buttons keep the quantity
 * and total price within those limits. The submit button checks, in order, network, stock, phone,
 * code and stored login before asking for confirmation and posting the order. Server callbacks
 * never touch views directly: they post numbered messages to mHandler, which shows toasts, toggles
 * the progress view, retries after re-login, or finishes the activity. A 60-second TimeCount locks
 * the get-code button after each code request.
 */
package com.lanbetra.xikou.ui.activity.groupbuy;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.LoginUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.PhoneUtils;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * @类描述 <团购页-> 提交订单>
 */
public class GroupCommitActivity extends BaseActivity {

    private TextView tvShopName, tvGroupNumber, tvTotalMoney, tvSurplusNum;
    private String shopName = "", unitPrice;
    private EditText etMobile, etIdentifyCode;
    private Button btnGetIdenCode, btnGroupCommit;

    private String group_id = "";
    private ImageButton btnAdd, btnDown;

    /**
     * Holds the quantity from the last add or minus click; each click first re-reads it from
     * tvGroupNumber, so the displayed text is the real source of the amount submitted.
     */
    private int curGroupCount = 1;// 当前购买团购的分数
    private TimeCount timeCount;
    /**
     * Checked before surplus_number on each add click, so the per-person message wins when both
     * are exceeded.
     */
    private int group_limit;//限制每人只能购买的团购数
    private int surplus_number;//剩余的团购分数

    /**
     * Kept so the mHandler case that re-logs in can pass this activity as the context.
     */
    Context con;

    /**
     * <获取控件对象>
     */
    private void setupView() {
        tvShopName = (TextView) findViewById(R.id.tv_group_commit_shop_name);
        tvGroupNumber = (TextView) findViewById(R.id.tv_group_commit_number);
        tvTotalMoney = (TextView) findViewById(R.id.tv_group_commit_total_money);
        tvSurplusNum = (TextView) findViewById(R.id.tv_group_commit_surplus_number);
        etMobile = (EditText) findViewById(R.id.et_group_commit_mobile);
        etIdentifyCode = (EditText) findViewById(R.id.et_group_commit_identifycode);
        btnGetIdenCode = (Button) findViewById(R.id.btn_group_commit_get_identifycode);
        btnGroupCommit = (Button) findViewById(R.id.btn_group_commit);
        btnAdd = (ImageButton) findViewById(R.id.btn_group_commit_add);
        btnDown = (ImageButton) findViewById(R.id.btn_group_commit_down);
    }

    /**
     * <添加监听器>
     */
    private void addListener() {
        btnGetIdenCode.setOnClickListener(listener);
        btnGroupCommit.setOnClickListener(listener);
    }

    /**
     * @see BaseActivity#onCreate(Bundle savedInstanceState)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_commit_new);
        TextView tv = (TextView) findViewById(R.id.common_title_tx);
        tv.setText("提交订单");
        con = this;

        setupView();
        addListener();
        // Sets a 60000 ms countdown with a 1000 ms tick, so the get-code button stays locked for
        // about a minute after each request.
        timeCount = new TimeCount(60000, 1000);

        shopName = getIntent().getStringExtra("group_name");
        unitPrice = getIntent().getStringExtra("price");
        group_id = getIntent().getStringExtra("group_id");
        // Both stock figures must arrive as integer strings; parseInt throws if either extra is
        // absent or not numeric, and onCreate fails.
        surplus_number = Integer.parseInt(getIntent().getStringExtra("surplus_number"));
        group_limit = Integer.parseInt(getIntent().getStringExtra("group_limit"));
        Log.i("","-->shopName:"+shopName+"-->unitPrice:"+unitPrice+"-->group_id:"+group_id);
        Log.i("","--->surplus_number:"+surplus_number+"--->group_limit:"+group_limit);

        tvShopName.setText("" + shopName);
        // Shows unit price times quantity as a float; for example, price "12.5" with quantity 1
        // shows "12.5", and with quantity 3 shows "37.5".
        tvTotalMoney.setText("" + Float.parseFloat(unitPrice) * curGroupCount);
        tvSurplusNum.setText("可以购买的数量:" + surplus_number);
        
        // With no stock left the quantity shows 0, the phone field is not prefilled and no add or
        // minus listeners are attached, so the quantity can't change.
        if (surplus_number == 0) {
            tvGroupNumber.setText("0");
            ToastManager.getInstance(this).showToast("团购数量不足");
        } else {

            String mobile = SharedPreferencesConfig.getStringConfig(this, "mobile");
            etMobile.setText(mobile);//默认为当前存在的手机号码

            btnAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The increment is applied to a copy before the checks; on a rejected click
                    // the display and total stay as they were.
                    curGroupCount = Integer.parseInt(tvGroupNumber.getText()
                            .toString().trim());
                    ++curGroupCount;

                    // Example: limit 2, stock 5, showing 2: the count becomes 3, which exceeds 2,
                    // so only the limit toast appears and "2" stays shown.
                    if (curGroupCount > group_limit) {
                        ToastManager.getInstance(GroupCommitActivity.this).showToast("每人最多只能买" + group_limit + "个", 0);
                    } else if (curGroupCount > surplus_number) {
                        ToastManager.getInstance(GroupCommitActivity.this).showToast("本次团购剩余" + surplus_number + "个", 0);
                    } else {
                        tvGroupNumber.setText("" + curGroupCount);

                        tvTotalMoney.setText(""
                                + Float.parseFloat(unitPrice) * curGroupCount);
                        tvTotalMoney.invalidate();
                        tvGroupNumber.invalidate();

                        Log.i("", "--->curGroupCount:" + curGroupCount);
                    }
                }
            });

            btnDown.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    curGroupCount = Integer.parseInt(tvGroupNumber.getText()
                            .toString().trim());
                    // Keeps the quantity at 1 or more; at 1 the click just rewrites "1", and the
                    // total is then recomputed for that value.
                    if (curGroupCount > 1) {
                        --curGroupCount;
                        tvGroupNumber.setText("" + curGroupCount);
                    } else {
                        tvGroupNumber.setText("1");
                    }

                    Log.i("--->", "--Down->curGroupCount:" + curGroupCount);
                    tvTotalMoney.setText(""
                            + Float.parseFloat(unitPrice) * curGroupCount);
                    tvTotalMoney.invalidate();
                    tvGroupNumber.invalidate();
                }
            });
        }

    }

    /**
     * Handles both action buttons; each branch checks network first, then stock, and only then the
     * form fields.
     */
    private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {
        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.btn_group_commit_get_identifycode:
                    if (NetworkUtil.isOnline(GroupCommitActivity.this)) {
                        if (surplus_number==0){
                            tvGroupNumber.setText("0");
                            ToastManager.getInstance(GroupCommitActivity.this).showToast("团购数量不足");
                        }else {
                            if (PhoneUtils.isPhoneNum(etMobile.getText().toString().trim())) {
                                /** 获取短信验证码 */
                                getPhoneIdenCode();
                                // The countdown starts as soon as the request is sent, whether or
                                // not the server later succeeds.
                                timeCount.start();
                            } else {
                                ToastManager.getInstance(GroupCommitActivity.this).showToast("请输入正确的手机号");
                            }
                        }
                    } else {
                        ToastManager.getInstance(GroupCommitActivity.this).showToast("网络无连接", Toast.LENGTH_LONG);
                    }
                    break;
                case R.id.btn_group_commit:
                    if (NetworkUtil.isOnline(GroupCommitActivity.this)) {
                        if (surplus_number==0){
                            tvGroupNumber.setText("0");
                            ToastManager.getInstance(GroupCommitActivity.this).showToast("团购数量不足");
                        }else {
                            // Both fields are only checked for being non-empty here; the phone
                            // format is checked only when a code is requested.
                            if (etMobile.getText().toString().trim() == null || "".equals(etMobile.getText().toString().trim())
                                    || etMobile.getText().toString().trim().length() == 0) {
                                ToastManager.getInstance(GroupCommitActivity.this).showToast("请输入手机号");
                            } else {
                                if(etIdentifyCode.getText().toString().trim() == null || "".equals(etIdentifyCode.getText().toString().trim())
                                        || etIdentifyCode.getText().toString().trim().length() == 0) {
                                    ToastManager.getInstance(GroupCommitActivity.this).showToast("请输入验证码");
                                } else {
                                    // A blank stored password stops the flow here, before the
                                    // confirmation dialog can open.
                                    if (checklogin()) {
                                        showCommitDialog();
                                    } // else: checklogin() has already opened the login screen
                                }
                            }
                        }
                    } else {
                        ToastManager.getInstance(GroupCommitActivity.this).showToast("网络无连接", Toast.LENGTH_LONG);
                    }
                    break;
            }
        }
    };

    /**
     * Runs on the main thread, so it performs all UI work triggered by the server callbacks. The
     * message codes are 0 to show progress, 1 for a code-request reply, 2 and 3 for order success
     * and failure, and 4 to 6 for the re-login round trip.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 0:
                    showProgress();
                    break;
                case 1://获取短信验证码任务成功
                    // Shows the server's description text as a toast once the code request
                    // succeeds.
                    if (StringUtil.Object2String(msg.obj.toString()) != null || !"".equals(StringUtil.Object2String(msg.obj))) {
                        ToastManager.getInstance(GroupCommitActivity.this).showToast(StringUtil.Object2String(msg.obj));
                    }
                    break;
                case 2://团购请求成功
                    closeProgress();
                    try {
                        // If msg.obj is null, toString throws and the catch shows the generic
                        // failure toast instead; on the normal path the activity closes after the
                        // toast.
                        if (StringUtil.Object2String(msg.obj.toString()) != null || !"".equals(StringUtil.Object2String(msg.obj))) {
                            ToastManager.getInstance(GroupCommitActivity.this).showToast(StringUtil.Object2String(msg.obj));
                            finish();
                        }
                    } catch (Exception e) {
                        ToastManager.getInstance(GroupCommitActivity.this).showToast("抢购失败");
                    }
                    break;
                case 3://团购请求失败
                    closeProgress();
                    try {
                        if (StringUtil.Object2String(msg.obj.toString()) != null || !"".equals(StringUtil.Object2String(msg.obj))) {
                            ToastManager.getInstance(GroupCommitActivity.this).showToast(StringUtil.Object2String(msg.obj));
                        }
                    } catch (Exception e) {
                        ToastManager.getInstance(GroupCommitActivity.this).showToast("抢购失败");
                    }
                    break;
                // Posted when the order call returns code 1001. The login helper gets this handler
                // and the codes 5 and 6, which the cases below handle.
                case 4:
                    LoginUtil.login(con, mHandler, 5, 6);
                    break;
                // Sends the same order again with the current field values.
                case 5:
                    groupCommit();
                    break;
                // Hides the progress view that groupCommit opened before the failed re-login.
                case 6:
                    closeProgress();
                    ToastManager.getInstance(GroupCommitActivity.this).showToast("获取登陆信息失败，请重新登陆");
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 获取短信验证码的任务
     */
    public void getPhoneIdenCode() {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("mobile", etMobile.getText().toString().trim());
        // Only a successful reply is reported; on failure no message is posted and the countdown
        // still runs.
        DE.serverCall("index/sendmsg", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data,
                                          boolean success, int code, String desc,
                                          Map<String, Object> request_params) {
                Log.i("","--->request_params:"+request_params);
                if (success) {//请求成功,获取短信验证码成功
                    android.os.Message msg = Message.obtain(mHandler, 1, desc);
                    mHandler.sendMessage(msg);
                }
                return false;
            }
        });
    }

    /**
     * Sends the order: it posts message 0 to show progress, then sends the id, name, quantity
     * text, phone and code. The result comes back to mHandler as message 2, 3 or 4.
     */
    private void groupCommit() {
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("group_id", group_id);
        params.put("group_name", tvShopName.getText().toString());
        // The quantity sent is the displayed text, so it always matches what the add and minus
        // buttons last allowed.
        params.put("group_number", tvGroupNumber.getText().toString().trim());
        params.put("mobile", etMobile.getText().toString().trim());
        params.put("code", etIdentifyCode.getText().toString().trim());

        DE.serverCall("index/groupcommit", params, new ServerCallback() {
            @Override
            public boolean serverCallback(String name, Object data,
                                          boolean success, int code, String desc,
                                          Map<String, Object> request_params) {
                // Code 1001 is tested before the success flag, so it always leads to a re-login
                // and retry rather than a success or failure toast.
                if (code == 1001) {
                    mHandler.sendEmptyMessage(4);
                } else {
                    if (!success) {
                        android.os.Message msg = Message.obtain(mHandler, 3, desc);
                        mHandler.sendMessage(msg);
                    } else {
                        //团购请求成功
                        Log.i("GroupCommitActivity", "--->request_params:" + request_params);
                        Log.i("GroupCommitActivity", "--->data:" + data);
                        Log.i("GroupCommitActivity", "--->data:" + desc);
                        android.os.Message msg = Message.obtain(mHandler, 2, desc);
                        mHandler.sendMessage(msg);
                    }
                }
                return false;
            }
        });

    }

    /**
     * Asks for confirmation before the order is sent; only the positive button calls groupCommit.
     */
    public void showCommitDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle("提示:");
        dialog.setMessage("确认提交团购订单吗？");
        dialog.create();
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // 执行提交团购请求
                groupCommit();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Treats a blank stored password as logged out: it opens LoginActivity and returns false, so
     * the caller stops without showing the dialog.
     */
    protected boolean checklogin() {
        String password = DE.getUserPassword();
        if (StringUtil.isBlank(password)) {
            Intent intent = new Intent(this,LoginActivity.class);
            startActivity(intent);
            return false;
        }
        
        return true;
    }

	/**
	 * Catches Back on key-down and asks before leaving. Returning true consumes the key, so the
	 * activity closes only through the dialog's confirm button.
	 */
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		 if (keyCode == KeyEvent.KEYCODE_BACK) {
			 if (event.getAction() == KeyEvent.ACTION_DOWN) {
			    	
				 AlertDialog.Builder dialog = new AlertDialog.Builder(GroupCommitActivity.this);
				 dialog.setMessage("操作尚未完成，确定放弃？");
				 dialog.create();
				 dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			        	 GroupCommitActivity.this.finish();
			         }
			     });
				 dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			         public void onClick(DialogInterface dialog, int which) {
			             dialog.dismiss();
			         }
			     });
				 dialog.show();
			    	
			    	
			        return true;
			    }
			}
        return super.onKeyDown(keyCode, event);
    }
	
    /**
     * Cancels the countdown so no tick or finish callback updates the button after the activity is
     * destroyed.
     */
    @Override
    protected void onDestroy() {
        if (timeCount != null) {
            timeCount.cancel();
        }
        super.onDestroy();
    }

    /**
     * Drives the get-code button during the lock period and releases it when the time is up.
     */
    class TimeCount extends CountDownTimer {

        public TimeCount(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);// 参数依次为总时长,和计时的时间间隔
        }

        /**
         * Makes the button clickable again and changes its label so the user can request a new
         * code.
         */
        @Override
        public void onFinish() {// 计时完毕时触发
            btnGetIdenCode.setText("重新验证");
            btnGetIdenCode.setClickable(true);

        }

        /**
         * Each tick keeps the button locked and shows whole seconds left; for example, 45000 ms
         * left shows "45秒".
         */
        @Override
        public void onTick(long millisUntilFinished) {// 计时过程显示
            btnGetIdenCode.setClickable(false);
            btnGetIdenCode.setText(millisUntilFinished / 1000 + "秒");
        }
    }
}
