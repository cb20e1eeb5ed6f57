/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The service keeps the share text, the share media and its settings in memory. No share service
 * exists here, so nothing is ever sent anywhere.
 */
package com.umeng.socialize.controller;

import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.media.UMediaObject;

import java.util.HashMap;
import java.util.Map;

public class UMSocialService {

	private final String descriptor;
	private final SocializeConfig config = new SocializeConfig();
	/** One media per kind (WeChat, moments, QQ, ...): a later one of the same kind replaces it. */
	private final Map<Class<?>, UMediaObject> shareMedia = new HashMap<Class<?>, UMediaObject>();
	private String shareContent;

	UMSocialService(String descriptor) {
		this.descriptor = descriptor;
	}

	public void setShareContent(String content) {
		this.shareContent = content;
	}

	public void setShareMedia(UMediaObject media) {
		if (media != null) {
			shareMedia.put(media.getClass(), media);
		}
	}

	public SocializeConfig getConfig() {
		return config;
	}
}
