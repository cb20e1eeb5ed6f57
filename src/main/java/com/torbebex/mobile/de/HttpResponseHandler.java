/*
 * Receives replies from the asynchronous HTTP library for one named server call, whose name,
 * parameters, callback and cache flag are set before the request. onSuccess strips a byte order
 * mark and, on a new thread, decodes the reply with ServerEngine.decodeCmd. It then maps err_code,
 * err_msg and data onto ServerCallback, clears the stored login on code 1001 and caches successful
 * replies when asked. onFailure reports code -1 with no data.
 */
package com.torbebex.mobile.de;

import android.annotation.SuppressLint;
import android.util.Log;

import com.loopj.android.http.AsyncHttpResponseHandler;

import java.text.SimpleDateFormat;
import java.util.Map;

public class HttpResponseHandler extends AsyncHttpResponseHandler {
	private static SimpleDateFormat format = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss");
	/**
	 * When true, successful replies are written to the cache under this call's name and
	 * parameters.
	 */
	private boolean needCache = false;
	private ServerCallback callback;
	private String callName;
	private Map<String, Object> callParams;

	public HttpResponseHandler() {

	}

	public void setCache(boolean flag) {
		needCache = flag;
	}

	public void setCallback(ServerCallback callback) {
		this.callback = callback;
	}

	public void setCallName(String name) {
		this.callName = name;
	}

	public void setCallParams(Map<String, Object> params) {
		this.callParams = params;
	}

	@Override
	public void onSuccess(String response) {
		// An empty body is reported as code -2 with no data, on the thread that delivered it.
		if (response.length() == 0) {
			if (callback != null) {
				callback.serverCallback(callName, null, false, -2, null,
						callParams);
			}
		} else {
			// A leading U+FEFF byte order mark is dropped so decodeCmd sees the JSON text itself.
			if (response.charAt(0) == 0xfeff) {
				response = response.substring(1);
			}
			final String response_string = response;
			Log.i("outputLogss", "response-->..:" + callName + ":"
					+ response_string);
			// Decoding, the callback and caching all run on this new thread, not on the thread
			// that called onSuccess.
			Thread thread = new Thread(new Runnable() {
				@Override
				@SuppressLint("SimpleDateFormat")
				public void run() {
					boolean success = false;
					Map<String, Object> responses = ServerEngine
							.decodeCmd(response_string);
					Log.i("outputLogss", "response-->" + responses);
					// A reply that decodeCmd cannot turn into a map is reported as code -2.
					if (responses == null) {
						if (callback != null) {
							callback.serverCallback(callName, null, false, -2,
									null, callParams);
						}
					} else {
						// Success needs err_code to read as 0, whether it is 0 or "0"; a missing
						// err_code leaves code at -1 and success false.
						if (responses.get("err_code") != null
								&& Integer.parseInt(""
										+ responses.get("err_code")) == 0) {
							success = true;
						}
						int code = -1;
						String desc = "";
						if (responses.get("err_code") != null) {
							code = Integer.parseInt(""
									+ responses.get("err_code"));
						}
						if (responses.get("err_msg") != null) {
							desc = (String) responses.get("err_msg");
						}
						// Clears the login through the public setters, so a pending isUpLoad makes
						// only the id write be skipped.
						if (code == 1001) {
							// 1001 未登录
							DE.setUserId("");
							DE.setUserPassword("");
						}
						if (callback != null) {
							callback.serverCallback(callName,
									responses.get("data"), success, code,
									desc, callParams);
						}
						// Caching happens after the callback and only for successful replies,
						// keeping the undecoded response text.
						if (success && needCache) {
							ServerEngine.writeDataToCache(callName,
									callParams, response_string);
						}
					}
				}
			});
			thread.start();
		}
	}

	@Override
	public void onFailure(Throwable throwable) {
		// Transport failures give code -1 with no data and no description.
		Log.i("outputLog", "response error:" + throwable.toString() + "..."
				+ callback);
		if (callback != null) {
			callback.serverCallback(callName, null, false, -1, null, callParams);
		}
	}
}
