/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * An image to share, named by a drawable resource id of the app.
 */
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage implements UMediaObject {

	private final int resId;

	public UMImage(Context context, int resId) {
		this.resId = resId;
	}
}
