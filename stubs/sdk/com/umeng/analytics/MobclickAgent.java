/*
 * Stand-in for the Umeng analytics SDK (no registry serves it), with only the members the app
 * calls. No analytics service exists here, so nothing is recorded or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onResume(Context context, String appKey, String channel) {
	}

	public static void onPause(Context context) {
	}
}
