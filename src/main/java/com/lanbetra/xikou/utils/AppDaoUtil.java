package com.lanbetra.xikou.utils;

import android.util.Log;

public class AppDaoUtil {

	/**
	 * 处理商家图片：返回第一个非空的图片地址
	 */
	public static String dealShoperPicture(String... strings) {
		String shoperPicUrl = "";
		try {
			// Returns "" when no argument is non-empty. Null entries are skipped. A null array
			// throws, which is swallowed, so "" is returned.
			for (int i = 0; i < strings.length; i++) {
				if (strings[i] == null) {
					continue;
				}
				Log.i("infos", strings[i]);

				if (!strings[i].equals("")) {
					shoperPicUrl = strings[i];
					break;
				}
			}
			Log.i("infos", "=====================");
		} catch (Exception e) {
		}

		return shoperPicUrl;
	}

}
