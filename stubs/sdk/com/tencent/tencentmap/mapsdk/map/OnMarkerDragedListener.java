/*
 * Stand-in for the Tencent map SDK's marker drag listener (no registry serves it).
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.Marker;

public interface OnMarkerDragedListener {
	void onMarkerDrag(Marker marker);

	void onMarkerDragEnd(Marker marker);

	void onMarkerDragStart(Marker marker);
}
