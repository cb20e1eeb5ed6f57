/*
 * Creates a directory, with any missing parents, unless it already exists.
 */
package com.torbebex.mobile.de;

import java.io.File;

public class StorageEngine {

	public static void createPath(String dir) {
		File file = new File(dir);
		if (!file.exists()) {
			file.mkdirs();
		}
	}
}
