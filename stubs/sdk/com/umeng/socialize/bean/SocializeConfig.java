/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * A service's settings, kept in memory: the platforms taken off its share list.
 */
package com.umeng.socialize.bean;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class SocializeConfig {

	private final Set<SHARE_MEDIA> removedPlatforms = EnumSet.noneOf(SHARE_MEDIA.class);

	public void removePlatform(SHARE_MEDIA... platforms) {
		if (platforms != null) {
			Collections.addAll(removedPlatforms, platforms);
		}
	}
}
