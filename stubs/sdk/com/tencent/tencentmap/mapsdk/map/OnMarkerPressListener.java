/*
 * Stand-in for the Tencent map SDK's marker tap listener (no registry serves it).
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.Marker;

public interface OnMarkerPressListener {
	void onMarkerPressed(Marker marker);
}
