/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The QQ platform handler; it keeps the app id and key it is given.
 */
package com.umeng.socialize.sso;

import android.app.Activity;

public class UMQQSsoHandler extends UMSsoHandler {

	private final String appId;
	private final String appKey;

	public UMQQSsoHandler(Activity activity, String appId, String appKey) {
		this.appId = appId;
		this.appKey = appKey;
	}
}
