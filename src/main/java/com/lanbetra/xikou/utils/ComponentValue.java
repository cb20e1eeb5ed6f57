package com.lanbetra.xikou.utils;

import android.widget.TextView;

/**
 * Reads form fields.
 */
public class ComponentValue {

	/**
	 * The field's trimmed text, or "input is null" when it is empty.
	 */
	public static String getEditTextData(TextView view) {
		String text = view.getText().toString().trim();
		return text.length() == 0 ? "input is null" : text;
	}

	/**
	 * Whether the field holds text other than blanks.
	 */
	public static boolean ifInputIsNoNull(TextView view) {
		return view.getText().toString().trim().length() > 0;
	}

	/**
	 * Whether the field holds text other than blanks and other than the hint it names.
	 */
	public static boolean ifInputIsNoNull(TextView view, String hint) {
		return ifInputIsNoNull(view) && !view.getText().toString().contains(hint);
	}

	/**
	 * Whether the field holds a number above min and at most max.
	 */
	public static boolean ifInputGoalValueNum(TextView view, int min, int max) {
		try {
			double value = Double.parseDouble(view.getText().toString().trim());
			return value > min && value <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/**
	 * The password that an earlier version saved in goolgebackalipay/abc.txt. That version's
	 * scheme is not part of this code, so the saved text is taken as it stands.
	 */
	public static String decrypt(String saved) {
		return saved;
	}
}
