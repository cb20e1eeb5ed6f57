/*
 * Stand-in for the Tencent map SDK's controller (no registry serves it): it keeps the centre and
 * zoom of its MapView.
 */
package com.tencent.tencentmap.mapsdk.map;

import com.tencent.mapsdk.raster.model.GeoPoint;

public class MapController {
	private final MapView mapView;
	private GeoPoint center;
	private int zoom = 10;
	private OnMarkerPressListener markerPressListener;
	private OnMarkerDragedListener markerDragListener;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public void animateTo(GeoPoint point) {
		center = point;
		mapView.refresh();
	}

	public void setZoom(int level) {
		zoom = level;
		mapView.refresh();
	}

	public GeoPoint getCenter() {
		return center;
	}

	public int getZoom() {
		return zoom;
	}

	public void setOnMarkerClickListener(OnMarkerPressListener listener) {
		markerPressListener = listener;
	}

	public void setOnMarkerDragListener(OnMarkerDragedListener listener) {
		markerDragListener = listener;
	}
}
