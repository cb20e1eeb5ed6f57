/*
 * Sends a form-encoded POST request on a new background thread and reports the result through a
 * ServerCallbacks. callServer only delegates to sendHttpPost. That method checks the address, then
 * starts a thread that builds form pairs with getNameValuePairList and runs the request on a fresh
 * DefaultHttpClient. The thread hands the reply body, or the failure, to an HttpResponseHandler,
 * which parses it and invokes the callback. The callback therefore runs on the worker thread,
 * except for the empty-address case, which is reported on the caller's thread.
 */
package com.http.conn.ask.post;

import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;

public class HD {
	public static void callServer(String parmterSb,
			Map<String, Object> paramter, ServerCallbacks serverCallback) {
		sendHttpPost(parmterSb, paramter, serverCallback);
	}

	
	
	/**
	 * post请求，在后台线程中执行
	 * 
	 * @param parmterSb
	 *            请求的服务器地址字符串
	 * @param paramter
	 *            请求参数
	 * @param serverCallback
	 *            回调类
	 */
	public static void sendHttpPost(final String parmterSb,
			final Map<String, Object> paramter,
			final ServerCallbacks serverCallback) {

		// An empty address is reported at once on the calling thread with code -1, and no thread
		// is started.
		if (parmterSb.equals("")) {
			serverCallback.serverCallback(-1, "", "paramer is null");
			return;
		}

		// Each call gets its own thread and its own client, so requests share nothing except the
		// callback object they were given.
		Thread thread = new Thread() {
			public void run() {
				final HttpResponseHandler handler = new HttpResponseHandler();
				handler.setServerCallback(serverCallback);
				// 取得默认的HttpClient
				HttpClient httpclient = new DefaultHttpClient();
				try {
					HttpPost httpRequest = new HttpPost(parmterSb);
					List<NameValuePair> params = getNameValuePairList(paramter);
					
					// Pairs go out as UTF-8 form encoding, e.g. {a=1, b="x y"} is sent as
					// a=1&b=x+y.
					httpRequest.setEntity(new UrlEncodedFormEntity(params,
							"UTF-8"));
					// 取得HttpResponse
					HttpResponse httpResponse = httpclient.execute(httpRequest);
					// 返回成功
					if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						// 取得返回的数据
						final String returnData = EntityUtils.toString(
								httpResponse.getEntity(), "UTF-8").replaceAll(
								"\r", "");
						// Only a 200 reply reaches responseSuccess, with carriage returns already
						// stripped, so "a\r\nb" arrives as "a\nb".
						handler.responseSuccess(returnData);
						Log.i("SearchResultActivity--->", "return");
					} else {
						// Any other status, e.g. 404, becomes an Exception reading "HTTP status
						// 404" and goes to responseFail.
						handler.responseFail(new Exception("HTTP status "
								+ httpResponse.getStatusLine().getStatusCode()));
					}
				} catch (Exception e) {
					handler.responseFail(e);
				} finally {
					// Shutdown happens after the callback has already run, on both the success and
					// failure paths.
					httpclient.getConnectionManager().shutdown();
				}
			};

		};
		thread.start();
	}

	/**
	 * Each entry becomes a pair with its value turned into text by String.valueOf, e.g. 5 becomes
	 * "5", while null values stay null. Any exception stops the loop and returns the pairs built
	 * so far, so a null map gives an empty list.
	 */
	public static List<NameValuePair> getNameValuePairList(
			Map<String, Object> paramter) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			Iterator iterator = paramter.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry entry = (Map.Entry) iterator.next();
				Object key = entry.getKey();
				Object value = entry.getValue();
				params.add(new BasicNameValuePair((String) key,
						value == null ? null : String.valueOf(value)));
			}
		} catch (Exception ex) {

		}
		return params;
	}

}
