/*
 * On each screen-off broadcast, opens LockScreen only when the stored LOCK flag is true.
 */
package com.lanbetra.xikou.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanbetra.xikou.lockscreen.LockScreen;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;

/**
 * 监听屏幕关闭：设置中打开了广告锁屏（LOCK，默认关闭）时显示锁屏
 */
public class ScreenOffReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (SharedPreferencesConfig.getBoolConfig(context, "LOCK", false)) {
			Intent lock = new Intent(context, LockScreen.class);
			// The receiver's context is not an activity, so starting one from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			lock.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(lock);
		}
	}
}
