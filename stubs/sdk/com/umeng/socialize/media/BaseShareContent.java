/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The text, title, link and image of one platform's share, kept in memory.
 */
package com.umeng.socialize.media;

public abstract class BaseShareContent implements UMediaObject {

	private String shareContent;
	private String title;
	private String targetUrl;
	private UMImage shareImage;

	public void setShareContent(String shareContent) {
		this.shareContent = shareContent;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setTargetUrl(String targetUrl) {
		this.targetUrl = targetUrl;
	}

	public void setShareImage(UMImage shareImage) {
		this.shareImage = shareImage;
	}
}
