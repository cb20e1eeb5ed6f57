package com.lanbetra.xikou.myservice;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.utils.LoginUtil;
import com.lanbetra.xikou.utils.StringUtil;
import com.torbebex.mobile.de.DE;

/**
 * Logs in at start with the saved mobile and password, then stops. A session that was ended
 * (DE's user id stored as "") stays ended until the user logs in again.
 */
public class LoginService extends Service {

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			stopSelf();
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (StringUtil.isBlank(SharedPreferencesConfig.getStringConfig(this, "mobile"))
				|| StringUtil.isBlank(SharedPreferencesConfig.getStringConfig(this, "userpwd"))
				|| "".equals(DE.getUserId())) {
			stopSelf();
		} else {
			LoginUtil.login(this, handler, 1, 2);
		}
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
