/*
 * Lets the user drag a map marker to a point and passes that point to RoarMainActivity. onCreate
 * places a draggable marker at fixed starting coordinates. The drag-end callback stores the
 * marker's new position in lat and lng. The sure button sends lat and lng as extras and finishes.
 * The MapView's lifecycle follows the activity's through the onResume, onPause and onDestroy
 * overrides.
 */
package com.lanbetra.xikou.ui.activity.roar;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.BaseActivity;
import com.lanbetra.xikou.utils.ToastManager;
import com.tencent.mapsdk.raster.model.GeoPoint;
import com.tencent.mapsdk.raster.model.Marker;
import com.tencent.tencentmap.mapsdk.map.MapController;
import com.tencent.tencentmap.mapsdk.map.MapView;
import com.tencent.tencentmap.mapsdk.map.OnMarkerDragedListener;
import com.tencent.tencentmap.mapsdk.map.OverlayItem;

public class ChooseLatLngActivity extends BaseActivity implements OnMarkerDragedListener{
	MapView mapview;
	private MapController mapController;
	private Double lat,lng;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setroar);
		mapview = (MapView) findViewById(R.id.mapview);
		mapview.onCreate(savedInstanceState);
		Log.i("locations", ".....");
		mapController = mapview.getController();
		mapController.setOnMarkerDragListener(this);
		
		Drawable marker = getResources().getDrawable(R.drawable.red_location);
		lat = 28.214751;
		lng = 112.977341;
		// GeoPoint takes integer microdegrees, so 28.214751 becomes 28214751; the cast drops any
		// digits past the sixth.
		GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (lng * 1E6));
		OverlayItem oiDrag = new OverlayItem(point, "您的位置", "", marker);
		oiDrag.setDragable(true);
		mapview.add(oiDrag);
		mapview.getController().animateTo(point);
		mapview.getController().setZoom(12);
		TextView sure = (TextView) findViewById(R.id.set_latlng_sure);
        sure.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Log.d("onclick", "sure_click");
                set_latlng_sure(v);
			}
		});
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the Back key, so Back does not close this screen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		mapview.onResume();
	}

	@Override
	protected void onPause() {
		// The map is paused and destroyed before the activity's own teardown, the reverse of the
		// order used in onResume.
		mapview.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		mapview.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onMarkerDrag(Marker marker) {
		
	}

	@Override
	public void onMarkerDragEnd(Marker marker) {
		// The snippet shows the new position as text in the info window opened below; lat and lng
		// now hold what set_latlng_sure will send.
		marker.setSnippet(marker.getPosition().toString());
		lng = marker.getPosition().getLongitude(); 
		lat= marker.getPosition().getLatitude();
		marker.showInfoWindow();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
		
	}
	
	public void set_latlng_sure(View view)
	{
		if (lat != null&&lng!=null) {
			Intent intent = new Intent(this, RoarMainActivity.class);
			// Both values go out as Double extras under the keys latitude and longitude.
			intent.putExtra("latitude", lat);
			intent.putExtra("longitude", lng);
			startActivity(intent);
			finish();
		}else
		ToastManager.getInstance(this).showToast("请长按图标选择位置");
	}
}
