/*
 * Stand-in for the Tencent map SDK's marker item (no registry serves it).
 */
package com.tencent.tencentmap.mapsdk.map;

import android.graphics.drawable.Drawable;

import com.tencent.mapsdk.raster.model.GeoPoint;

/**
 * Holds a marker's point and title, which MapView lists as text.
 */
public class OverlayItem {
	private final GeoPoint point;
	private final String title;
	private boolean dragable;

	public OverlayItem(GeoPoint point, String title, String snippet, Drawable marker) {
		this.point = point;
		this.title = title;
	}

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this(point, title, snippet, null);
	}

	public void setDragable(boolean dragable) {
		this.dragable = dragable;
	}

	public GeoPoint getPoint() {
		return point;
	}

	public String getTitle() {
		return title;
	}
}
