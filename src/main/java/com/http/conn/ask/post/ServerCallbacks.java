package com.http.conn.ask.post;

/**
 * 在向服务器发出访问请求后，若有数据返回，则会通过该回调函数返回
 */
public interface ServerCallbacks {

	/**
	 * @param response_code
	 *            返回码
	 * @param response_desc
	 *            错误文字描述
	 * @param data
	 *            如果有数据需要返回，则在此字段中返回数据，否则为null
	 */
	public void serverCallback(int response_code, String response_desc,
			Object data);
}
