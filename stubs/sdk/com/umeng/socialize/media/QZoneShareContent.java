/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The QQ zone share content.
 */
package com.umeng.socialize.media;

public class QZoneShareContent extends BaseShareContent {
}
