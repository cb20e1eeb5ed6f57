/*
 * Stand-in for the Tencent map SDK's marker (no registry serves it): a position and a snippet;
 * no info window is drawn.
 */
package com.tencent.mapsdk.raster.model;

public class Marker {
	private LatLng position;
	private String snippet;

	public Marker(LatLng position) {
		this.position = position;
	}

	public LatLng getPosition() {
		return position;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public void showInfoWindow() {
	}
}
