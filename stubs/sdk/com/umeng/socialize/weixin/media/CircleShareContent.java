/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The WeChat moments share content.
 */
package com.umeng.socialize.weixin.media;

import com.umeng.socialize.media.BaseShareContent;

public class CircleShareContent extends BaseShareContent {
}
