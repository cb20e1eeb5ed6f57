/*
 * Stand-in for the Tencent XG push SDK (no registry serves it), with only the member the app
 * calls. No push service exists here, so registering does nothing.
 */
package com.tencent.android.tpush;

import android.content.Context;

public class XGPushManager {

	public static void registerPush(Context context) {
	}
}
