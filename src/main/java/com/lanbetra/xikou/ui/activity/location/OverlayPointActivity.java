/*
 * Shows one marker on a Tencent map at the latitude and longitude passed in the intent, titled
 * with the conmanyname extra. It also forwards the activity's lifecycle calls to the MapView.
 */
package com.lanbetra.xikou.ui.activity.location;

import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.OverlayItem;

/**
 * 地图上标出商家的位置
 */
public class OverlayPointActivity extends BaseActivity {
	private MapView mapView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_overlay_layout);
		CharSequence name = getIntent().getCharSequenceExtra("conmanyname");
		((TextView) findViewById(R.id.common_title_tx)).setText(name);
		mapView = (MapView) findViewById(R.id.mapviewOverlay);
		mapView.onCreate(savedInstanceState);
		// GeoPoint takes integer microdegrees, so 30.5 becomes 30500000. A missing extra defaults
		// to 0, which puts the point at latitude 0, longitude 0.
		GeoPoint point = new GeoPoint((int) (getIntent().getDoubleExtra("latitude", 0) * 1E6),
				(int) (getIntent().getDoubleExtra("longitude", 0) * 1E6));
		mapView.add(new OverlayItem(point, name == null ? "" : name.toString(), "",
				getResources().getDrawable(R.drawable.mark_location)));
		mapView.getController().animateTo(point);
		mapView.getController().setZoom(16);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		mapView.onPause();
	}

	@Override
	protected void onDestroy() {
		// The map view is destroyed before the activity's own teardown in super.onDestroy().
		mapView.onDestroy();
		super.onDestroy();
	}
}
