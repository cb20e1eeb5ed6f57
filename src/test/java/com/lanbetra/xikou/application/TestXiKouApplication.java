package com.lanbetra.xikou.application;

import com.lanbetra.xikou.AppTestBase;

/**
 * Robolectric's test application: points the app at the stub server before it starts.
 */
public class TestXiKouApplication extends XiKouApplication {

	@Override
	public void onCreate() {
		AppTestBase.ensureServer();
		super.onCreate();
	}
}
