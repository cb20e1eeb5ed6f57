/*
 * Deletes the plain files directly inside the image cache folder. Subfolders and their contents
 * stay, and a missing folder does nothing.
 */
package com.lanbetra.xikou.utils.imagecache;

import android.content.Context;

import java.io.File;

/**
 * 图片缓存：清除 FileManager 目录中保存的图片
 */
public class FileHelper {

	public static void cleanCache(Context context) {
		File[] files = new File(FileManager.getSaveFilePath()).listFiles();
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isFile()) {
				file.delete();
			}
		}
	}
}
