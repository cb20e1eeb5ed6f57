package com.torbebex.mobile.de;

import java.util.HashMap;
import java.util.Map;

/**
 * A named table of DBRecords kept in memory, found by name and looked up by id.
 */
public class DBArray {
	private static Map<String, DBArray> arrays = new HashMap<String, DBArray>();
	private Map<String, DBRecord> records = new HashMap<String, DBRecord>();

	public static synchronized DBArray getArrayFromName(String name) {
		DBArray array = arrays.get(name);
		if (array == null) {
			array = new DBArray();
			arrays.put(name, array);
		}
		return array;
	}

	public DBRecord getFromId(String id) {
		return records.get(id);
	}
}
