/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The QQ share content.
 */
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
}
