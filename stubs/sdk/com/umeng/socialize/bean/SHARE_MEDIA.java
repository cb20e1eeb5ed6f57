/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The platforms the app names.
 */
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	RENREN, DOUBAN
}
