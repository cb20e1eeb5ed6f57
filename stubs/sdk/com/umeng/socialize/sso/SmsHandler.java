/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The SMS platform handler.
 */
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {

	public SmsHandler() {
	}
}
