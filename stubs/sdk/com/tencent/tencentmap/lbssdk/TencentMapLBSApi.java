/*
 * Stand-in for the Tencent LBS location SDK (no registry serves it), with only the members the
 * app calls. It stands for the device's positioning: it reports the point given by the system
 * properties xikou.lat / xikou.lng, else a point in 长沙市, to the listener on the main thread,
 * once at once and then every interval until the updates are removed.
 */
package com.tencent.tencentmap.lbssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TencentMapLBSApi {
	private static TencentMapLBSApi instance;
	private Handler handler = new Handler(Looper.getMainLooper());
	private TencentMapLBSApiListener listener;
	private long interval = 1000L;

	public static synchronized TencentMapLBSApi getInstance() {
		if (instance == null) {
			instance = new TencentMapLBSApi();
		}
		return instance;
	}

	private final Runnable report = new Runnable() {
		@Override
		public void run() {
			TencentMapLBSApiListener current = listener;
			if (current == null) {
				return;
			}
			current.onLocationUpdate(fix(current.reqLevel));
			if (listener == current) {
				handler.postDelayed(this, interval);
			}
		}
	};

	public synchronized int requestLocationUpdate(Context context, TencentMapLBSApiListener l) {
		handler.removeCallbacks(report);
		handler = new Handler(Looper.getMainLooper());
		listener = l;
		handler.post(report);
		return 0;
	}

	public void setGPSUpdateInterval(long millis) {
		interval = millis;
	}

	public synchronized void removeLocationUpdate() {
		listener = null;
		handler.removeCallbacks(report);
	}

	private static TencentMapLBSApiResult fix(int level) {
		TencentMapLBSApiResult r = new TencentMapLBSApiResult();
		r.Latitude = Double.parseDouble(System.getProperty("xikou.lat", "28.1941"));
		r.Longitude = Double.parseDouble(System.getProperty("xikou.lng", "112.9823"));
		r.Info = level;
		r.Province = "湖南省";
		r.City = "长沙市";
		r.District = "芙蓉区";
		r.Town = "Unknown";
		r.Village = "Unknown";
		r.Street = "五一大道";
		r.StreetNo = "Unknown";
		r.Name = "五一广场";
		r.Address = r.Province + r.City + r.District + r.Street;
		return r;
	}
}
