package com.lanbetra.xikou.application;

import android.app.Application;
import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.torbebex.mobile.de.DE;

/**
 * The process: sets up DE (the server layer and the user's folders) and the image loader.
 */
public class XiKouApplication extends Application {
	private static XiKouApplication instance;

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
		if (!ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
		}
	}

	public String getVersionCode(Context context) {
		try {
			return String.valueOf(context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode);
		} catch (Exception e) {
			return "";
		}
	}
}
