/*
 * Stand-in for the Umeng update SDK (no registry serves it): an update check's answer. The
 * stand-in never has an update, so it carries nothing.
 */
package com.umeng.update;

public class UpdateResponse {
}
