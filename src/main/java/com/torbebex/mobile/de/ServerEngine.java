package com.torbebex.mobile.de;

import com.lanbetra.xikou.properties.Constant;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.RequestParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.protocol.RequestProxyAuthentication;
import org.apache.http.impl.client.DefaultHttpClient;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Sends a command to the server as a form POST to base + "vapi/" + name, a file as multipart, and
 * hands the reply to HttpResponseHandler. The base is the system property xikou.server when it is
 * set, else Constant.httpStr (Constant.httpStr3 in test mode). Every call carries the user's token
 * and, unless the caller names one, the user id.
 */
public class ServerEngine {
	private static AsyncHttpClient client = new AsyncHttpClient();
	private static ObjectMapper mapper = new ObjectMapper();
	private static String encryption = "";
	/**
	 * The handlers of the calls under way. loopj hands answers to a handler on the caller's thread
	 * through a weak reference, so each is kept here until its answer has been handled.
	 */
	private static final Set<HttpResponseHandler> PENDING = Collections
			.synchronizedSet(new HashSet<HttpResponseHandler>());

	static {
		// loopj shares one HttpContext among all calls, and the proxy interceptor reads the
		// connection kept there: another call's, possibly released meanwhile, which failed this
		// call ("Connection has been shut down"). The app uses no proxy.
		((DefaultHttpClient) client.getHttpClient()).removeRequestInterceptorByClass(RequestProxyAuthentication.class);
	}

	public static void setEncryption(String mode) {
		encryption = mode;
	}

	public static String getEncryption() {
		return encryption;
	}

	public static Object serverCall(String name, Map<String, Object> params,
			ServerCallback callback) {
		return post(name, params, null, null, callback, true);
	}

	public static Object serverCall(String name, Map<String, Object> params,
			String filename, File file, ServerCallback callback) {
		return post(name, params, filename, file, callback, true);
	}

	public static void sendAudioToShops(String name, Map<String, Object> params,
			File audio, ServerCallback callback) {
		post(name, params, "audiofile", audio, callback, false);
	}

	public static void uploadFillLog(String name, String field, File file, ServerCallback callback) {
		post(name, null, field, file, callback, false);
	}

	public static void uploadFillImage(String name, String field, File file, ServerCallback callback) {
		post(name, null, field, file, callback, false);
	}

	public static void uploadFillLicense(String name, String field, File file, ServerCallback callback) {
		post(name, null, field, file, callback, false);
	}

	public static void uploadFilltaxpic(String name, String field, File file, ServerCallback callback) {
		post(name, null, field, file, callback, false);
	}

	public static void uploadFillOrganization(String name, String field, File file, ServerCallback callback) {
		post(name, null, field, file, callback, false);
	}

	private static Object post(String name, Map<String, Object> params, String field, File file,
			ServerCallback callback, boolean cache) {
		RequestParams request = new RequestParams();
		if (params != null) {
			for (Map.Entry<String, Object> entry : params.entrySet()) {
				if (entry.getValue() != null) {
					request.put(entry.getKey(), String.valueOf(entry.getValue()));
				}
			}
		}
		if (params == null || params.get("token") == null || "".equals(params.get("token"))) {
			request.put("token", text(DE.getUserPassword()));
		}
		if (params == null || !params.containsKey("userid")) {
			request.put("userid", text(DE.getUserId()));
		}
		if (file != null) {
			try {
				request.put(field, file);
			} catch (Exception e) {
				if (callback != null) {
					callback.serverCallback(name, null, false, -1, null, params);
				}
				return null;
			}
		}
		HttpResponseHandler handler = new HttpResponseHandler() {
			@Override
			public void onFinish() {
				PENDING.remove(this);
			}
		};
		PENDING.add(handler);
		handler.setCallName(name);
		handler.setCallParams(params);
		handler.setCallback(callback);
		handler.setCache(cache);
		return client.post(baseUrl() + "vapi/" + name, request, handler);
	}

	private static String baseUrl() {
		String server = System.getProperty("xikou.server");
		if (server != null && server.length() > 0) {
			return server.endsWith("/") ? server : server + "/";
		}
		return DE.getifTest() ? Constant.httpStr3 + "/" : Constant.httpStr;
	}

	private static String text(String value) {
		return value == null ? "" : value;
	}

	@SuppressWarnings("unchecked")
	public static Map<String, Object> decodeCmd(String response) {
		try {
			return mapper.readValue(response, HashMap.class);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Keeps the last good reply of a command in the user's cache folder, under a name made from
	 * the command and its parameters.
	 */
	public static void writeDataToCache(String name, Map<String, Object> params, String response) {
		try {
			String key = name.replace('/', '_') + "_"
					+ Integer.toHexString(String.valueOf(params).hashCode());
			StorageEngine.createPath(DE.getCachePath());
			FileOutputStream out = new FileOutputStream(new File(DE.getCachePath(), key));
			try {
				out.write(response.getBytes("UTF-8"));
			} finally {
				out.close();
			}
		} catch (Exception e) {
		}
	}
}
