/*
 * On a broadcast, reads the ISAUTOSTART boolean preference and, only when it is true, calls initDE
 * and then initConfig on the application singleton. Any exception thrown by these calls is caught
 * and dropped.
 */
package com.lanbetra.xikou.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.lanbetra.xikou.application.XiKouApplication;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;

/**
 * 监听机器启动
 */
public class BootBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            boolean iSAutoStart = SharedPreferencesConfig.getBoolConfig(context,
                    "ISAUTOSTART");
            if (iSAutoStart) {
                XiKouApplication.getInstance().initDE();
                XiKouApplication.getInstance().initConfig();
                Log.v("", "FLAG -- 开机自动服务自动启动.....");
            }
        } catch (Exception e) {

        }
    }

}
