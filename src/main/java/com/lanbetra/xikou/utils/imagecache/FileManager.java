/*
 * Gives the picture cache directory on external storage, or an empty string when external storage
 * is not mounted.
 */
package com.lanbetra.xikou.utils.imagecache;

import android.os.Environment;

public class FileManager {

	public static String getSaveFilePath() {
		if (FileManager.hasSDCard()) {
			return Environment.getExternalStorageDirectory().getAbsolutePath()
					+ "/" + "com.xikou/pic" + "/";
		} else
			return "";
	}

	public static boolean hasSDCard() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}
}
