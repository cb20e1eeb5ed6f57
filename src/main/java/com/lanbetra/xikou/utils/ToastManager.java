package com.lanbetra.xikou.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows messages in one Toast, so a new message replaces the one on screen.
 */
public class ToastManager {
	private static ToastManager instance;
	private Context context;
	private Toast toast;

	public static synchronized ToastManager getInstance(Context context) {
		if (instance == null) {
			instance = new ToastManager();
		}
		instance.context = context.getApplicationContext();
		return instance;
	}

	public void showToast(String message) {
		showToast(message, Toast.LENGTH_SHORT);
	}

	public void showToast(String message, int duration) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(context, message, duration);
		toast.show();
	}
}
