package com.lanbetra.xikou.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * Conversion between the GCJ-02 coordinates of the location service and BD-09 coordinates. The
 * result is {longitude, latitude}.
 */
public class AndroidUtil {
	private static final double X_PI = Math.PI * 3000.0 / 180.0;

	public static double[] Convert_GCJ02_To_BD09(double lat, double lng) {
		double z = Math.sqrt(lng * lng + lat * lat) + 0.00002 * Math.sin(lat * X_PI);
		double theta = Math.atan2(lat, lng) + 0.000003 * Math.cos(lng * X_PI);
		return new double[] { z * Math.cos(theta) + 0.0065, z * Math.sin(theta) + 0.006 };
	}

	public static double[] Convert_BD09_To_GCJ02(double lat, double lng) {
		double x = lng - 0.0065;
		double y = lat - 0.006;
		double z = Math.sqrt(x * x + y * y) - 0.00002 * Math.sin(y * X_PI);
		double theta = Math.atan2(y, x) - 0.000003 * Math.cos(x * X_PI);
		return new double[] { z * Math.cos(theta), z * Math.sin(theta) };
	}

	/** The screen's width in pixels. */
	public static int getDisplayMetricsWith(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.widthPixels;
	}

	/** The screen's height in pixels. */
	public static int getDisplayMetricsHeight(Activity activity) {
		DisplayMetrics metrics = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
		return metrics.heightPixels;
	}
}
