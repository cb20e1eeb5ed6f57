/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The WeChat platform handler (chat, or moments after setToCircle(true)); it keeps the app id and
 * secret and its switches.
 */
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {

	private final String appId;
	private final String appSecret;
	private boolean toCircle = false;
	private boolean compressToast = true;

	public UMWXHandler(Context context, String appId, String appSecret) {
		this.appId = appId;
		this.appSecret = appSecret;
	}

	public void setToCircle(boolean toCircle) {
		this.toCircle = toCircle;
	}

	public void showCompressToast(boolean show) {
		this.compressToast = show;
	}
}
