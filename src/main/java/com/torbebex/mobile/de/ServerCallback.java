package com.torbebex.mobile.de;

import java.util.Map;

/**
 * The answer to one server command. code is err_code (0 = success), -1 when the call failed and
 * -2 when the reply was empty or could not be read. It is called on a worker thread.
 */
public interface ServerCallback {
	boolean serverCallback(String name, Object data, boolean success, int code,
			String desc, Map<String, Object> request_params);
}
