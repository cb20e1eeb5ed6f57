package com.lanbetra.xikou.utils;

import java.util.regex.Pattern;

public class PhoneUtils {
	private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

	/**
	 * A mainland mobile number: 11 digits starting with 13 to 19.
	 */
	public static boolean isPhoneNum(String number) {
		return number != null && MOBILE.matcher(number).matches();
	}
}
