package com.lanbetra.xikou.utils;

public class StringUtil {

	/**
	 * The text of a value read from a server map: "" for null.
	 */
	public static String Object2String(Object value) {
		return value == null ? "" : value.toString();
	}

	public static boolean isBlank(Object value) {
		return value == null || value.toString().trim().length() == 0;
	}
}
