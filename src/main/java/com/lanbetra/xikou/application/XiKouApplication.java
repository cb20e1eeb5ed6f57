/*
 * On start, keeps a static handle to this application, hands DE the context and the version code,
 * and then runs DE's initUserDir and reload. It then sets up the shared image loader and registers
 * the screen-off receiver. Each of these steps runs at most once per process object.
 */
package com.lanbetra.xikou.application;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanbetra.xikou.broadcast.ScreenOffReceiver;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torbebex.mobile.de.DE;

/**
 * The process: sets up DE (the server layer and the user's folders), the image loader and the
 * screen-off receiver that shows the lock screen.
 */
public class XiKouApplication extends Application {
	/**
	 * Set in onCreate, so getInstance returns null until the platform has called onCreate.
	 */
	private static XiKouApplication instance;
	private ScreenOffReceiver screenOffReceiver;

	public static XiKouApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initDE();
		initConfig();
	}

	public void initDE() {
		DE.setApplicationContext(this);
		DE.setAppVersion(getVersionCode(this));
		DE.initUserDir();
		DE.reload();
	}

	public void initConfig() {
		// The isInited check turns a repeated initConfig call into a no-op for the loader.
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
		// The null check keeps one registration. ACTION_SCREEN_OFF is delivered only to receivers
		// registered in code, so a manifest entry would not do this.
		if (screenOffReceiver == null) {
			screenOffReceiver = new ScreenOffReceiver();
			registerReceiver(screenOffReceiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
		}
	}

	public String getVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			// Any lookup failure yields an empty string, which DE then receives as the version.
			return "";
		}
	}
}
