/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * A platform handler. addToSocialSDK only marks it as added, in memory; no platform client exists
 * here, so a handler never opens anything.
 */
package com.umeng.socialize.sso;

public abstract class UMSsoHandler {

	private boolean added = false;

	public void addToSocialSDK() {
		added = true;
	}
}
