/*
 * Builds a settings screen that shows the app version, ties three check boxes to boolean
 * SharedPreferencesConfig keys, and ties a radio group to DE.setifTest. Clicks on the settings
 * rows all go through one shared listener, which opens other screens, clears the cache, starts an
 * Umeng update check or shows confirmation dialogs. The switch-account and logout actions, and
 * exitnowuser, first check NetworkUtil.isOnline and then DE.isLogin before building a dialog,
 * which is kept in the dialog field. onCreate attaches every listener. It also reads the MIUI
 * version through getprop to decide whether the app-details row becomes visible.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.myservice.LoginService;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.ui.activity.login.ForgetPWDActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.listener.OnClickAvoidForceListener;
import com.lanbetra.xikou.utils.LoginUtil;
import com.lanbetra.xikou.utils.NetworkUtil;
import com.lanbetra.xikou.utils.ToastManager;
import com.lanbetra.xikou.utils.imagecache.FileHelper;
import com.torbebex.mobile.de.DE;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class SettingActivity extends BaseActivity {

    /**
     * Holds the most recent confirmation dialog from any of the three dialog paths; each new
     * dialog replaces the reference, and the button callbacks act on their own DialogInterface
     * argument rather than on this field.
     */
    private AlertDialog dialog;
    private RadioGroup gb_test;

    /**
     * One listener serves all clickable rows and dispatches on the view id. It only receives
     * clicks from the ids registered at the end of onCreate, so a new row needs both a case here
     * and a setOnClickListener call there.
     */
    private OnClickAvoidForceListener listener = new OnClickAvoidForceListener() {

        @Override
        public void onClickAvoidForce(View v) {
            switch (v.getId()) {
                case R.id.updatePwd: {
                    Intent intent;
                    // When DE.isLogin() is false the user is sent to LoginActivity instead, and
                    // this screen is finished so that backing out of login does not return here.
                    if (!DE.isLogin()) {
                        intent = new Intent(SettingActivity.this,
                                LoginActivity.class);
                        // finish() only marks the activity for closing, so the startActivity call
                        // below still runs from this instance.
                        finish();
                    } else {
                        intent = new Intent(SettingActivity.this,
                                ForgetPWDActivity.class);
                    }
                    startActivity(intent);
                }

                break;
                // Same gate as the password row: LoginActivity plus finish() when DE.isLogin() is
                // false, and PersonalSetting otherwise.
                case R.id.updateBasicInfo: {
                    Intent intent;
                    if (!DE.isLogin()) {
                        intent = new Intent(SettingActivity.this,
                                LoginActivity.class);
                        finish();
                    } else {
                        intent = new Intent(SettingActivity.this,
                                PersonalSetting.class);
                    }
                    startActivity(intent);
                }

                break;
                case R.id.cleanCache:
                    // The success toast is shown right after the call without checking any result
                    // from cleanCache.
                    FileHelper.cleanCache(SettingActivity.this);
                    ToastManager.getInstance(SettingActivity.this).showToast(
                            "清除成功", Toast.LENGTH_LONG);
                    break;
                case R.id.updateAuto:
                    // No toast is shown here; the outcome arrives in the UmengUpdateListener
                    // registered in onCreate, which turns the status code into a dialog or toast.
                    UmengUpdateAgent.forceUpdate(SettingActivity.this);

                    break;
                case R.id.aboutUs:
                    startActivity(new Intent(SettingActivity.this, AboutUsQRcode.class));
                    break;
                case R.id.about_float:
                    // This row is hidden unless onCreate found MIUI 5 or later, so this case is
                    // reachable only on those systems.
                    showInstalledAppDetails();
                    break;
                // The network check comes before the DE.isLogin() check, so an offline user sees
                // the network toast even when DE.isLogin() would be false.
                case R.id.changelogin:
                    if (NetworkUtil.isOnline(SettingActivity.this)) {
                        if (DE.isLogin()) {

                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    SettingActivity.this);
                            builder.setMessage("确定切换其他账户登录？");
                            builder.setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();

                                        }
                                    });
                            // Confirming only opens LoginActivity; unlike the logout paths it
                            // passes nothing to the DE setters and leaves this screen on the back
                            // stack.
                            builder.setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            Intent intent = new Intent(
                                                    SettingActivity.this,
                                                    LoginActivity.class);
                                            startActivity(intent);

                                        }
                                    });
                            dialog = builder.create();
                            dialog.show();
                        } else {
                            ToastManager.getInstance(SettingActivity.this).showToast(
                                    "请先登录", Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastManager.getInstance(SettingActivity.this).showToast(
                                "请检查你的网络", Toast.LENGTH_LONG);
                    }
                    break;
                // Logout from the settings row passes empty strings to DE.setUserId and
                // DE.setUserPassword, then opens MainActivity without finishing this screen. The
                // exitnowuser method takes a different route to LoginActivity.
                case R.id.tuichu:
                    if (NetworkUtil.isOnline(SettingActivity.this)) {
                        if (DE.isLogin()) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(
                                    SettingActivity.this);
                            builder.setMessage("确定要退出当前登录吗？");
                            builder.setNegativeButton("取消",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            dialog.dismiss();

                                        }
                                    });
                            builder.setPositiveButton("确定",
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {

                                            DE.setUserId("");
                                            DE.setUserPassword("");
                                            startActivity(new Intent(
                                                    SettingActivity.this,
                                                    MainActivity.class));
                                        }
                                    });
                            dialog = builder.create();
                            dialog.show();
                        } else {
                            ToastManager.getInstance(SettingActivity.this).showToast(
                                    "请先登录", Toast.LENGTH_LONG);
                        }
                    } else {
                        ToastManager.getInstance(SettingActivity.this).showToast(
                                "请检查你的网络", Toast.LENGTH_LONG);
                    }
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * Builds the text for the version label: for a versionName v it returns "当前版本：" + v, and
     * onCreate wraps that in parentheses as "(当前版本：v)". Any exception, including
     * NameNotFoundException, gives "当前版本：未知" instead, so the label is never left blank.
     */
    private String getVersion() {
        String version = "";
        try {
            PackageManager pm = getPackageManager();
            PackageInfo packageInfo = pm.getPackageInfo(getPackageName(), 0);
            version = packageInfo.versionName;
            version = "当前版本：" + version;
        } catch (Exception e) {
            e.printStackTrace();
            version = "当前版本：未知";
        }

        return version;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to run before setContentView, or the framework rejects the
        // call; the screen takes its title from common_title_tx in the layout instead.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_setting);
        ((TextView) findViewById(R.id.common_title_tx)).setText("设置");
        ((TextView) findViewById(R.id.tv_current_version))
                .setText("(" + getVersion() + ")");

        gb_test = (RadioGroup) findViewById(R.id.gb_test);
        CheckBox cb = (CheckBox) findViewById(R.id.chkbox_ad);
        // The listener is attached before setChecked below, so restoring the stored value also
        // fires it and writes that same value back under "LOCK".
        cb.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferencesConfig.saveBoolConfig(SettingActivity.this,
                        "LOCK", isChecked);

            }
        });
        // "LOCK" defaults to false when nothing is stored yet.
        cb.setChecked(SharedPreferencesConfig.getBoolConfig(this, "LOCK",
                false));
        CheckBox auto_launch = (CheckBox) findViewById(R.id.auto_launch);
        auto_launch.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferencesConfig.saveBoolConfig(SettingActivity.this,
                        "ISAUTOSTART", isChecked);

            }
        });
        // "ISAUTOSTART" defaults to true, so auto launch appears checked on first use.
        auto_launch.setChecked(SharedPreferencesConfig.getBoolConfig(this, "ISAUTOSTART",
                true));


        CheckBox cbadwifi = (CheckBox) findViewById(R.id.chkbox_adwifi);
        cbadwifi.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                SharedPreferencesConfig.saveBoolConfig(SettingActivity.this,
                        "LOCK_ONLY_WIFI", isChecked);

            }
        });

        // getMIUISDKVersion returns -1 when the MIUI property is absent or empty, which keeps the
        // row below hidden.
        int SDKVer = getMIUISDKVersion();

        // The app details entry is only shown on MIUI 5 and later
        if (SDKVer != -1 && SDKVer >= 5) {
            findViewById(R.id.about_float).setVisibility(View.VISIBLE);
        }

        // This read uses the two-argument getBoolConfig, so the value used when "LOCK_ONLY_WIFI"
        // was never saved comes from SharedPreferencesConfig rather than from this call.
        cbadwifi.setChecked(SharedPreferencesConfig.getBoolConfig(this,
                "LOCK_ONLY_WIFI"));

        findViewById(R.id.updatePwd).setOnClickListener(listener);
        findViewById(R.id.updateAuto).setOnClickListener(listener);
        findViewById(R.id.about_float).setOnClickListener(listener);
        findViewById(R.id.aboutUs).setOnClickListener(listener);
        findViewById(R.id.updateBasicInfo).setOnClickListener(
                listener);
        findViewById(R.id.tuichu)
                .setOnClickListener(listener);
        findViewById(R.id.changelogin)
                .setOnClickListener(listener);
        findViewById(R.id.cleanCache).setOnClickListener(
                listener);

        // The listener is registered on UmengUpdateAgent as a whole rather than passed with the
        // forceUpdate call in the click handler; status codes other than 0 to 3 are ignored.
        UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
            @Override
            public void onUpdateReturned(int updateStatus,
                                         UpdateResponse updateInfo) {
                switch (updateStatus) {
                    case 0: // has update
                        UmengUpdateAgent.showUpdateDialog(SettingActivity.this,
                                updateInfo);
                        break;
                    case 1: // has no update
                        Toast.makeText(SettingActivity.this, "没有更新", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 2: // none wifi
                        Toast.makeText(SettingActivity.this, "没有wifi连接， 只在wifi下更新", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 3: // time out
                        Toast.makeText(SettingActivity.this, "超时", Toast.LENGTH_SHORT)
                                .show();
                        break;
                    default:
                        break;
                }
            }
        });


        // Switching between test and production mode clears the cache first
        gb_test.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                FileHelper.cleanCache(SettingActivity.this);
                if (checkedId == R.id.rb_opentest) {
                    DE.setifTest(true);
                } else if (checkedId == R.id.rb_closetest) {
                    DE.setifTest(false);
                }
            }
        });
        // Restores the radio selection from DE.getifTest(): true checks rb_opentest and false
        // checks rb_closetest.
        if (DE.getifTest()) {
            ((RadioButton) findViewById(R.id.rb_opentest)).setChecked(true);
        } else {
            ((RadioButton) findViewById(R.id.rb_closetest)).setChecked(true);
        }
    }

    /**
     * Opens the system application-details page for this package by using a "package:<name>" URI
     * with ACTION_APPLICATION_DETAILS_SETTINGS.
     */
    public void showInstalledAppDetails() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Returns the digit taken from the MIUI version name, or -1 when getSystemProperty gives null
     * or an empty string. For example, a property value of "V8" yields the substring "8" and
     * returns 8, which makes the app-details row visible.
     */
    public int getMIUISDKVersion() {
        int MUVersion = -1;

        String MUSystem = getSystemProperty();
        // Takes the single digit following "V" in the MIUI version name
        if (MUSystem != null && !MUSystem.equalsIgnoreCase("")) {
            MUSystem = MUSystem.substring(MUSystem.indexOf("V") + 1,
                    MUSystem.indexOf("V") + 2);
            System.out.println("MUSystem:" + MUSystem);

            MUVersion = Integer.valueOf(MUSystem);
        }

        return MUVersion;
    }

    /**
     * Runs getprop as a child process and returns only the first line of its output. An
     * IOException while starting the process or reading it gives null, and on devices without the
     * property the line is empty or null; getMIUISDKVersion treats both as -1.
     */
    public String getSystemProperty() {
        BufferedReader input = null;
        java.lang.Process p = null;
        try {
            p = Runtime.getRuntime().exec(
                    "getprop ro.miui.ui.version.name");
            input = new BufferedReader(new InputStreamReader(p.getInputStream()),
                    1024);
            // Only one line is read because getprop prints a single property value; the read
            // blocks until the process writes a line or closes its output.
            String line = input.readLine();
            input.close();
            return line;
        } catch (IOException e) {
            Log.e("", "Unable to read sysprop ro.miui.ui.version.name", e);
            return null;
        } finally {
            // The finally block runs on both the return and the exception path. It destroys the
            // child process and closes the reader again, and a second close on an already closed
            // BufferedReader has no effect.
            if (p != null) {
                p.destroy();
            }
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e("", "Exception while closing InputStream", e);
                }
            }
        }

    }

    /**
     * The View parameter matches the signature of a click handler; the method applies the same
     * online-then-DE.isLogin() gating as the logout row but performs a fuller logout.
     */
    public void exitnowuser(View view) {
        if (NetworkUtil.isOnline(SettingActivity.this)) {
            if (DE.isLogin()) {

                AlertDialog.Builder builder = new AlertDialog.Builder(
                        SettingActivity.this);
                builder.setMessage("确定要退出当前登录吗？");
                builder.setNegativeButton("取消",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();

                            }
                        });
                builder.setPositiveButton("确定",
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {

                                // Unlike the logout row, this confirmation also sets
                                // LoginUtil.relogin, stops LoginService, and finishes this screen
                                // before opening LoginActivity, so the settings screen is not left
                                // on the back stack.
                                DE.setUserId("");
                                DE.setUserPassword("");
                                LoginUtil.relogin = true;
                                stopService(new Intent(SettingActivity.this, LoginService.class));
                                finish();
                                startActivity(new Intent(SettingActivity.this, LoginActivity.class));
                            }
                        });
                dialog = builder.create();
                dialog.show();

            } else {
                ToastManager.getInstance(SettingActivity.this).showToast("请先登录",
                        Toast.LENGTH_LONG);
            }
        } else {
            ToastManager.getInstance(SettingActivity.this).showToast("请检查你的网络",
                    Toast.LENGTH_LONG);
        }

    }

}
