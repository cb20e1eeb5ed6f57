/*
 * Both checks read the active network from ConnectivityManager, and a missing network or one not
 * connected counts as offline.
 */
package com.lanbetra.xikou.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtil {

	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Null when the device has no default network.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 当前网络类型：-1 无网络，1 移动网络，2 WiFi */
	public static int getAPNType(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			return -1;
		}
		// Any connected type other than WiFi gives 1, not only mobile data.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
	}
}
