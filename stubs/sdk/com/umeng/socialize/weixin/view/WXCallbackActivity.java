/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The base of the app's WeChat callback screen (wxapi.WXEntryActivity), which the WeChat client
 * opens after a share. No WeChat client exists here, so there is no answer to handle: the screen
 * closes at once.
 */
package com.umeng.socialize.weixin.view;

import android.app.Activity;
import android.os.Bundle;

public class WXCallbackActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
