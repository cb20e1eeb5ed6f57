/*
 * Stand-in for the Umeng social SDK (no registry serves it), with only the members the app calls.
 * The switch is kept; nothing here writes a log.
 */
package com.umeng.socialize.utils;

public class Log {

	public static boolean LOG = false;
}
