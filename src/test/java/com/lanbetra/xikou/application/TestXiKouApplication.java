package com.lanbetra.xikou.application;

import com.lanbetra.xikou.AppTestBase;

/**
 * Robolectric's test application: points the app at a stub server with the seed data before it starts.
 */
public class TestXiKouApplication extends XiKouApplication {

	@Override
	public void onCreate() {
		AppTestBase.freshServer();
		super.onCreate();
	}
}
