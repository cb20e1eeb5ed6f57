/*
 * Turns a raw JSON reply into one ServerCallbacks call. responseSuccess reads err_code, err_msg
 * and data from the parsed map. Parse or cast errors go to responseFail, which reports code -1
 * with the exception text. setServerCallback must be called first.
 */
package com.http.conn.ask.post;

import java.util.Map;

import org.codehaus.jackson.map.ObjectMapper;

public class HttpResponseHandler {
	private static ObjectMapper mapper = new ObjectMapper();
	private ServerCallbacks serverCallback = null;

	public HttpResponseHandler() {

	}

	/**
	 * 请求成功时的回调通用处理函数
	 * 
	 * @param returnData
	 *            返回的数据
	 */
	public void responseSuccess(String returnData) {
		boolean called = false;
		try {
			Object object = null;
			if (serverCallback != null) {
				object = mapper.readValue(returnData, Map.class);
				Map<String, Object> map = (Map<String, Object>) object;
				Object ob = map.get("data");
				String err = (String) map.get("err_msg");
				// err_code must be a JSON integer; a missing or non-integer value throws here and
				// ends in responseFail.
				int code = (Integer) map.get("err_code");
				// Set just before the callback, so an exception thrown by the callback itself is
				// not reported a second time.
				called = true;
				serverCallback.serverCallback(code, err, ob);
			} else {
				serverCallback.serverCallback(-1, "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3", object);
			}
		} catch (Exception ex) {
			if (!called) {
				responseFail(ex);
			}
		}
	}

	/**
	 * 请求失败时的回调通用处理函数
	 * 
	 * @param e
	 *            请求时发生的异常
	 */
	public void responseFail(Exception e) {
		if (serverCallback != null) {
			serverCallback.serverCallback(-1, "\ufffd\ufffd\ufffd\ufffd\ufffd\ucce3", e.toString() + "");
		}
	}

	public ServerCallbacks getServerCallback() {
		return serverCallback;
	}

	public void setServerCallback(ServerCallbacks serverCallback) {
		this.serverCallback = serverCallback;
	}

}
