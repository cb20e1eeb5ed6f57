package com.torbebex.mobile.de;

import java.util.HashMap;
import java.util.Map;

/**
 * One row of a DBArray: column name to text.
 */
public class DBRecord {
	private Map<String, String> columns = new HashMap<String, String>();

	public String getString(String column) {
		return columns.get(column);
	}
}
