package com.lanbetra.xikou.utils;

import android.util.Log;

/**
 * One place for the exceptions that the screens catch and do not otherwise handle: they are
 * written to the log with their stack trace.
 */
public class ExceptionUtils {

	private static final String TAG = "ExceptionUtils";

	public static void handleException(Exception e) {
		if (e == null) {
			return;
		}
		Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
