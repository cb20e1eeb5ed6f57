/*
 * Stand-in for the Tencent map SDK's map view (no registry serves it). No map is drawn: the view
 * keeps its markers and centre and shows them as text.
 */
package com.tencent.tencentmap.mapsdk.map;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.TextView;

import com.tencent.mapsdk.raster.model.GeoPoint;

import java.util.ArrayList;
import java.util.List;

public class MapView extends TextView {
	private final MapController controller = new MapController(this);
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}

	public MapController getController() {
		return controller;
	}

	public void add(OverlayItem item) {
		items.add(item);
		refresh();
	}

	void refresh() {
		StringBuilder text = new StringBuilder();
		GeoPoint center = controller.getCenter();
		if (center != null) {
			text.append(String.format("地图中心 %.6f, %.6f 缩放 %d", center.getLatitudeE6() / 1E6,
					center.getLongitudeE6() / 1E6, controller.getZoom()));
		}
		for (OverlayItem item : items) {
			text.append("\n● ").append(item.getTitle() == null ? "" : item.getTitle()).append(String.format(" (%.6f, %.6f)",
					item.getPoint().getLatitudeE6() / 1E6, item.getPoint().getLongitudeE6() / 1E6));
		}
		setText(text);
	}
}
