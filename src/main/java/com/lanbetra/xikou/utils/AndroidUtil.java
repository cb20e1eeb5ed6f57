package com.lanbetra.xikou.utils;

import android.content.Context;

/**
 * The display size, and conversion between the GCJ-02 coordinates of the location service and
 * BD-09 coordinates (the result is {longitude, latitude}).
 */
public class AndroidUtil {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public static double[] Convert_GCJ02_To_BD09(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}

	/** The download task the treat screens keep a field of: this package's DownloadAsyncTask. */
	public static class DownLoadAsyncTask extends DownloadAsyncTask {
	}

	/** 屏幕宽度（像素） */
	public static int getDisplayMetricsWith(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	/** 屏幕高度（像素） */
	public static int getDisplayMetricsHeight(Context context) {
		return context.getResources().getDisplayMetrics().heightPixels;
	}

	public static double[] Convert_BD09_To_GCJ02(double lat, double lng) {
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.cos(theta), z * Math.sin(theta) };
	}
}
