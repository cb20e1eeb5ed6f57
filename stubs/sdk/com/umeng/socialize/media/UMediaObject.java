/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * Whatever a share can carry.
 */
package com.umeng.socialize.media;

public interface UMediaObject {
}
