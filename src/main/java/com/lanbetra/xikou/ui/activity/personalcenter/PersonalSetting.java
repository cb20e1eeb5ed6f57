/*
 * Shows and edits the user's profile. onCreate loads it through the "user/info" server call, and
 * tapping a row opens a dialog (name, industry, sex, birthday) or the city chooser; these change
 * only the on-screen TextViews. Server callbacks and row taps both post to mHandler, so UI changes
 * run on the main thread, and each handled message also re-applies the shared
 * Constant.updateUserCity to the residence row. Save reads the current TextView texts into a
 * "user/saveinfo" request, and any reply toasts its description and closes the screen.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.location.CityChooseActivity;
import com.lanbetra.xikou.utils.ComponentValue;
import com.lanbetra.xikou.utils.StringUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.torbebex.mobile.de.DE;
import com.torbebex.mobile.de.ServerCallback;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * 用户设置
 */
public class PersonalSetting extends BaseActivity {
    /**
     * The visible row values; saveInfo reads these rather than the newX fields, so whatever is
     * displayed is what gets sent.
     */
    private TextView txtNickName, txtSex, txtResidence, txtmobile, txtIndustry,
            txtBirthday;
    /**
     * Scratch values written by the dialogs and the date picker; saveInfo only logs newNickname,
     * newIndustry and birthday, and re-reads sex from txtSex before using it.
     */
    String newNickname = "", newIndustry, sex, birthday;
    private Button btn_saveInfo;
    private RelativeLayout layout_modify_add, layout_Birthday,
            layout_modify_mobile;
    /**
     * Input field of whichever text dialog was opened last; the name and industry dialogs both
     * overwrite it, and their confirm buttons read it at click time.
     */
    EditText editText;
    private static final int DATE_DIALOG_ID = 1;
    /**
     * Birthday in Calendar form: mMonth is zero-based, so updateDisplay adds one when formatting.
     */
    private int mYear;
    private int mMonth;
    private int mDay;
    private String mainAddress;
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    showProgress();
                    break;
                case 1:
                    closeProgress();
                    try {
                        @SuppressWarnings("unchecked")
                        HashMap<String, Object> datamap = (HashMap<String, Object>) msg.obj;
                        Log.i("dev_personSeting", "datamap:" + datamap);

                        String nickName = StringUtil.Object2String(datamap
                                .get("name"));
                        txtNickName.setText(nickName);
                        txtSex.setText(StringUtil.Object2String(datamap
                                .get("sex")));
                        // This server address is replaced straight away by showCurrentCity at the
                        // end of handleMessage whenever Constant.updateUserCity is non-empty.
                        txtResidence.setText(StringUtil.Object2String(datamap
                                .get("address")));
                        txtmobile.setText(StringUtil.Object2String(datamap
                                .get("mobile")));
                        txtIndustry.setText(StringUtil.Object2String(datamap
                                .get("industry")));
                        // This runs after onCreate's setDateTime because the message is queued to
                        // the main thread, so the loaded birth date replaces the current date
                        // written there; mYear, mMonth and mDay are not updated from it.
                        txtBirthday.setText(StringUtil.Object2String(datamap
                                .get("borndate")));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastManager.getInstance(PersonalSetting.this)
                                .showToast("获取用户信息失败");
                    }
                    break;
                case 2:
                case 1003:
                    closeProgress();
                    ToastManager.getInstance(PersonalSetting.this).showToast(
                            StringUtil.Object2String(msg.obj));
                    break;
                case 3:
                    closeProgress();
                    ToastManager.getInstance(PersonalSetting.this).showToast(
                            StringUtil.Object2String(msg.obj));
                    // Reached for every save reply, success or not, since saveInfo's callback
                    // always sends code 3.
                    PersonalSetting.this.finish();
                    break;
                case 4:
                    showDialog(DATE_DIALOG_ID);
                    break;
                case 6:
                    showEditNameDialog();
                    break;
                case 7:
                    showEditIndustryDialog();
                    break;
                case 8:
                    showEditSexDialog();
                    break;
                default:
                    break;
            }
            // Runs after every message, including 0 and the dialog openers, so the residence row
            // keeps following Constant.updateUserCity whenever it is non-empty.
            showCurrentCity();
        }
    };

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.user_setting);

        ((TextView) findViewById(R.id.common_title_tx)).setText("修改基本信息");

        // findView has to run first: addListener and setDateTime dereference the views it assigns,
        // and the handler messages queued by initData read them once onCreate returns.
        findView();
        initData();
        addListener();
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // Writes the current date into txtBirthday and birthday as a placeholder until the
        // user/info reply arrives.
        setDateTime();

    }

    public void findView() {

        txtNickName = (TextView) findViewById(R.id.txtAccount);
        txtSex = (TextView) findViewById(R.id.txtSex);
        txtResidence = (TextView) findViewById(R.id.txtAdd);
        txtmobile = (TextView) findViewById(R.id.txtmobile);
        txtIndustry = (TextView) findViewById(R.id.txtindustry);
        txtBirthday = (TextView) findViewById(R.id.txtBirthday);
        layout_modify_add = (RelativeLayout) findViewById(R.id.layout_modify_add);
        layout_Birthday = (RelativeLayout) findViewById(R.id.layout_Birthday);
        layout_modify_mobile = (RelativeLayout) findViewById(R.id.layout_modiyMobile);
        btn_saveInfo = (Button) findViewById(R.id.btn_saveInfo);
        // These copy the layout's initial texts, since no server data has arrived at this point.
        newIndustry = txtIndustry.getText().toString();
        sex = txtSex.getText().toString();
    }

    private void addListener() {

        layout_modify_add.setOnClickListener(listener);
        btn_saveInfo.setOnClickListener(listener);
        layout_Birthday.setOnClickListener(listener);
        findViewById(R.id.layout_account).setOnClickListener(listener);
        findViewById(R.id.layout_industry).setOnClickListener(listener);
        findViewById(R.id.layout_modify_sex).setOnClickListener(listener);

    }

    private void setDateTime() {
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        updateDisplay();
    }

    /**
     * Stores the picked date and reformats the row; months arrive zero-based, matching
     * Calendar.MONTH.
     */
    private DatePickerDialog.OnDateSetListener DateSetListener = new DatePickerDialog.OnDateSetListener() {
        public void onDateSet(DatePicker view, int year, int monthOfYear,
                              int dayOfMonth) {
            mYear = year;
            mMonth = monthOfYear;
            mDay = dayOfMonth;

            updateDisplay();
        }
    };

    /**
     * Taps that open dialogs go through mHandler rather than calling the dialog methods directly,
     * so the handler's trailing showCurrentCity also runs for them.
     */
    private View.OnClickListener listener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.layout_account:
                    mHandler.sendEmptyMessage(6);
                    break;

                case R.id.layout_modify_sex:
                    mHandler.sendEmptyMessage(8);
                    break;

                case R.id.layout_industry:
                    mHandler.sendEmptyMessage(7);
                    break;

                case R.id.layout_Birthday:
                    mHandler.sendEmptyMessage(4);
                    break;

                case R.id.layout_modify_add:                       //修改地址
                    Intent intent1 = new Intent(PersonalSetting.this,
                            CityChooseActivity.class);
                    // The chooser is started without a result; the chosen city comes back through
                    // Constant.updateUserCity, which onResume reads.
                    intent1.putExtra("tag_activity", "2");
                    startActivity(intent1);
                    break;

                case R.id.layout_modiyMobile:
                    mHandler.sendEmptyMessage(5);
                    break;
                case R.id.btn_saveInfo:
                    saveInfo();
                    break;

            }

        }
    };

    private void updateDisplay() {    //更新生日
        // Formats year-month-day with zero padding: mMonth 8 and mDay 7 give month 09 and day 07,
        // while mMonth 10 gives 11 unpadded.
        txtBirthday.setText(new StringBuilder()
                .append(mYear)
                .append("-")
                .append((mMonth + 1) < 10 ? ("0" + (mMonth + 1)) : (mMonth + 1))
                .append("-")
                .append((mDay < 10) ? ("0" + mDay) : mDay));
        // birthday mirrors the row text; saveInfo sends the row text itself.
        birthday = txtBirthday.getText().toString();
    }

    /**
     * 初始化加载数据
     */

    public void initData() {
        // Message 0 shows progress; every callback branch below sends 1, 2 or 1003, and each of
        // those closes it.
        mHandler.sendEmptyMessage(0);
        try {
            DE.serverCall("user/info", null, new ServerCallback() {

                @Override
                public boolean serverCallback(String name, Object data,
                                              boolean success, int code, String desc,
                                              Map<String, Object> request_params) {
                    if (success) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = data;
                        mHandler.sendMessage(msg);
                    } else if (code == 1001) {
                        Message msg = Message.obtain();
                        msg.obj = desc;
                        msg.what = 1003;
                        mHandler.sendMessage(msg);
                    } else {
                        Message msg = Message.obtain();
                        msg.obj = desc;
                        msg.what = 2;
                        mHandler.sendMessage(msg);
                    }
                    return false;
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // Covers an exception thrown by the serverCall invocation itself; reply failures
            // arrive through the callback branches instead.
            ToastManager.getInstance(this).showToast("数据加载失败,请稍候再试");
        }

    }

    @Override
    protected void onResume() {

        // Refreshes the residence row when returning from CityChooseActivity, which shares the
        // chosen city through Constant.updateUserCity.
        showCurrentCity();

        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void showCurrentCity() {
        getIntent();
        mainAddress = Constant.updateUserCity;

        Log.i("", "当前城市1：" + mainAddress);
        // An empty value leaves the current row text, such as the server address, in place.
        if (!"".equals(mainAddress)) {

            txtResidence.setText(mainAddress);

        }

    }


    @Override
    protected Dialog onCreateDialog(int id) {
        // Returns null for unknown ids; only DATE_DIALOG_ID is requested, via message 4.
        Dialog dialog = null;
        switch (id) {
            case DATE_DIALOG_ID:
                // Activity caches dialogs opened with showDialog and calls onCreateDialog once per
                // id, so the picker's starting date is whatever mYear, mMonth and mDay held on the
                // first open.
                dialog = new DatePickerDialog(this, DateSetListener, mYear,
                        mMonth, mDay);
                break;

        }
        return dialog;
    }


    public void showEditNameDialog() {//修改昵称

        AlertDialog.Builder dialog = new AlertDialog.Builder(PersonalSetting.this);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout layout = (LinearLayout) li.inflate(R.layout.dialogview, null);
        dialog.setTitle("请输入新的昵称：");
        dialog.setView(layout);
        editText = (EditText) layout.findViewById(R.id.edit_text);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The name changes only when ComponentValue.ifInputIsNoNull accepts the field;
                // otherwise the dialog closes with the row unchanged.
                if (ComponentValue.ifInputIsNoNull(editText)) {
                    newNickname = editText.getText().toString();
                    Log.d("dev", "newNickname:" + newNickname.toString());

                    // Only the row text changes; nothing is sent to the server until saveInfo.
                    txtNickName.setText(newNickname);
                }
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.show();

    }

    public void showEditIndustryDialog() {//修改职业
        AlertDialog.Builder dialog = new AlertDialog.Builder(PersonalSetting.this);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final LinearLayout layout = (LinearLayout) li.inflate(R.layout.dialogview, null);
        dialog.setTitle("请输入新的职业信息：");
        dialog.setView(layout);
        editText = (EditText) layout.findViewById(R.id.edit_text);
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // No emptiness check here: confirming with an empty field clears the industry row,
                // and that empty text is sent on save.
                newIndustry = editText.getText().toString();
                Log.d("dev", "newIndustry:" + newIndustry.toString());

                txtIndustry.setText(newIndustry);

            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.show();
    }

    public void modifySex() {

        final CharSequence[] items = {"男", "女", "Blue"};

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Pick a color");
        builder.setSingleChoiceItems(items, -1,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        txtSex.setText(items[item]);
                    }
                });
        builder.create();

    }

    public void showEditSexDialog() {//修改性别

        AlertDialog.Builder dialog = new AlertDialog.Builder(PersonalSetting.this);
        LayoutInflater li = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final LinearLayout layout = (LinearLayout) li.inflate(R.layout.dialog_modify_sex, null);
        dialog.setTitle("请选择：");
        dialog.setView(layout);
        RadioGroup group = (RadioGroup) layout.findViewById(R.id.radioGroup);
        RadioButton radioMale = (RadioButton) layout.findViewById(R.id.radioMale);
        // Pre-selecting male and copying its label means confirming without touching the group
        // still yields a value; each later check change replaces sex with the chosen button's
        // label.
        radioMale.setChecked(true);
        sex = radioMale.getText().toString();
        group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int radioButtonId = group.getCheckedRadioButtonId();
                RadioButton rb = (RadioButton) layout.findViewById(radioButtonId);
                sex = rb.getText().toString();
            }
        });
        dialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // Cancel leaves txtSex alone even though sex may already hold the dialog's pick;
                // saveInfo re-reads sex from txtSex, so that leftover is not sent.
                txtSex.setText(sex);

            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        dialog.show();
    }

    public void saveInfo() {

        // Shows progress; the save callback's code 3 closes it.
        mHandler.sendEmptyMessage(0);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("address", txtResidence.getText().toString());
        params.put("borndate", txtBirthday.getText().toString()); //生日
        params.put("username", txtNickName.getText().toString());
        // Labels map to codes: 男 gives 1 and 女 gives 2; any other text, such as an empty row,
        // sends no sex key at all.
        sex = txtSex.getText().toString();
        if (sex.equals("男")) {
            params.put("sex", 1);

        } else if (sex.equals("女")) {
            params.put("sex", 2);

        }
        // the displayed value also covers industry loaded from the server
        params.put("industry", txtIndustry.getText().toString());
        Log.i("per", txtResidence.getText().toString() + "/" + birthday + "/" + newNickname + "/" + newIndustry);

        // The callback ignores success and code, so a failed save also toasts desc and finishes
        // the activity.
        DE.serverCall("user/saveinfo", params, new ServerCallback() {

            @Override
            public boolean serverCallback(String name, Object data, boolean success,
                                          int code, String desc, Map<String, Object> request_params) {
                Message msg = Message.obtain();
                Log.i("dev_personSeting", "data:" + data);
                msg.what = 3;
                msg.obj = desc;
                mHandler.sendMessage(msg);
                return false;
            }
        });


    }

}
