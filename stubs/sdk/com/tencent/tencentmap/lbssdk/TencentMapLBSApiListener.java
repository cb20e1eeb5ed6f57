/*
 * Stand-in for the Tencent LBS SDK's listener (no registry serves it): the constructor and the
 * two callbacks the app overrides.
 */
package com.tencent.tencentmap.lbssdk;

public abstract class TencentMapLBSApiListener {
	final int reqGeoType;
	final int reqLevel;
	final int reqDelay;

	public TencentMapLBSApiListener(int reqGeoType, int reqLevel, int reqDelay) {
		this.reqGeoType = reqGeoType;
		this.reqLevel = reqLevel;
		this.reqDelay = reqDelay;
	}

	public abstract void onLocationUpdate(TencentMapLBSApiResult result);

	public void onStatusUpdate(int state) {
	}
}
