/*
 * Stand-in for the Umeng update SDK (no registry serves it), with only the members the app calls.
 * No update service exists here, so a check always answers "no update" (status 1) to the listener.
 */
package com.umeng.update;

import android.content.Context;

public class UmengUpdateAgent {
	private static UmengUpdateListener listener;

	public static void setUpdateListener(UmengUpdateListener updateListener) {
		listener = updateListener;
	}

	public static void forceUpdate(Context context) {
		if (listener != null) {
			listener.onUpdateReturned(1, null);
		}
	}

	public static void showUpdateDialog(Context context, UpdateResponse response) {
	}
}
