package com.lanbetra.xikou.utils;

import android.content.Context;
import android.util.Log;

import com.tencent.tencentmap.lbssdk.TencentMapLBSApi;
import com.tencent.tencentmap.lbssdk.TencentMapLBSApiListener;
import com.tencent.tencentmap.lbssdk.TencentMapLBSApiResult;

/**
 * Wraps the Tencent map location SDK. init registers a LocationListener with the SDK and sets a
 * one-second GPS interval. That listener turns each SDK result into LocationPonit and city/address
 * callbacks on the caller's Loclistener, and drops results whose latitude or longitude string is
 * "0.0". After the fourth result carrying address information the listener unregisters itself, and
 * remove lets the owner unregister earlier.
 */
public class LocationUtils {

	private Context mContext;
	private LocationListener mListener;
	private Loclistener locListener;
	/**
	 * Last usable city name from an Info 3 or 4 result; it stays "" until such a result arrives.
	 */
	private String currentCity = "";
	/**
	 * Counts results with Info 1, 3 or 4 across both branches of onLocationUpdate; reaching 4
	 * stops updates.
	 */
	private int times = 0;

	public interface Loclistener {
		void onStatusUpdate(int infocode);

		void onLocationPonitUpdate(LocationPonit locac);

		void onLocationCityUpdate(String city, String detail);
	}

	public LocationUtils(Context context, int requestLevel, Loclistener loclistener) {
		this.mContext = context;
		this.locListener = loclistener;
		init(requestLevel);
	}

	public LocationUtils(Context context, Loclistener loclistener) {
		this.mContext = context;
		this.locListener = loclistener;
		init();
	}

	public void init() {
		// Uses request level 3 when the caller passes none.
		init(3);
	}

	public void init(int requestLevel) {
		mListener = new LocationListener(2, requestLevel, 1);
		// The constructors assign locListener before calling init, so the same listener is passed
		// here and is also used by onStatusUpdate.
		mListener.setMlocListener(locListener);
		int res = TencentMapLBSApi.getInstance().requestLocationUpdate(mContext, mListener);
		TencentMapLBSApi.getInstance().setGPSUpdateInterval(1000L);
		// -2 is the only return value checked; it is logged as an error and init still returns
		// normally.
		if (res == -2) {
			Log.e("LocationUtil", "Key不正确. 请在manifest文件中设置正确的Key");
		}
	}

	public void remove() {
		TencentMapLBSApi.getInstance().removeLocationUpdate();
	}

	public class LocationListener extends TencentMapLBSApiListener {
		private Loclistener mlocListener;

		public void setMlocListener(Loclistener mlocListener) {
			this.mlocListener = mlocListener;
		}

		public LocationListener(int reqGeoType, int reqLevel, int reqDelay) {
			super(reqGeoType, reqLevel, reqDelay);
		}

		@Override
		public void onLocationUpdate(TencentMapLBSApiResult locRes) {
			LocationPonit locs = new LocationPonit();
			locs.latitude = locRes.Latitude + "";
			locs.longitude = locRes.Longitude + "";
			Log.i("user_position",locs.latitude+":"+locs.longitude);
			// The coordinates are compared as strings, so only the exact text "0.0" is filtered;
			// such results also leave times unchanged.
			if(!locs.latitude.equals("0.0")&&!locs.longitude.equals("0.0")){
				
			
			if (mlocListener != null) {
				mlocListener.onLocationPonitUpdate(locs);
			}
			if (locRes.Info == 1) {
				if (mlocListener != null) {
					StringBuffer strBuilder = new StringBuffer();
					strBuilder.append(locRes.Address).append(" ");
					strBuilder.append(locRes.Name).append(" ");

					// Info 1 results pass currentCity as it stands, which is "" unless an earlier
					// Info 3 or 4 result has set it.
					mlocListener.onLocationCityUpdate(currentCity, strBuilder.toString());

				}
				// 定位结果超过3次后停止更新
				times++;
				// times starts at 0, so the fourth counted result raises it to 4 and removes
				// updates for the shared SDK instance.
				if (times > 3) {
					TencentMapLBSApi.getInstance().removeLocationUpdate();
				}
			}
			if (locRes.Info == 3 || locRes.Info == 4) {

				if (mlocListener != null) {

					// currentCity is replaced only when locRes.City is non-null, non-empty and not
					// "Unknown".
					currentCity = locRes.City != null && !"".equals(locRes.City) && !"Unknown".equals(locRes.City) ? locRes.City : currentCity;

					StringBuffer strBuilder = new StringBuffer();
					strBuilder.append(locRes.Province).append(" ");
					if (!"Unknown".equals(locRes.City))
						strBuilder.append(locRes.City).append(" ");
					if (!"Unknown".equals(locRes.District))
						strBuilder.append(locRes.District).append(" ");
					if (!"Unknown".equals(locRes.Town))
						strBuilder.append(locRes.Town).append(" ");
					if (!"Unknown".equals(locRes.Village))
						strBuilder.append(locRes.Village).append(" ");
					if (!"Unknown".equals(locRes.Street))
						strBuilder.append(locRes.Street).append(" ");
					if (!"Unknown".equals(locRes.StreetNo))
						strBuilder.append(locRes.StreetNo);
					mlocListener.onLocationCityUpdate(currentCity, strBuilder.toString());
				}
				times++;
				if (times > 3) {
					TencentMapLBSApi.getInstance().removeLocationUpdate();
				}
			}
			
			}
		}

		@Override
		public void onStatusUpdate(int infocode) {
			String strState = null;
			switch (infocode) {
			case 1:
				strState = "Gps Disabled";
				break;
			case 2:
				strState = "Gps Enabled";
				break;
			case 3:
				strState = "Wifi Disabled";
				break;
			case 4:
				strState = "Wifi Enabled";
				break;
			default:
				break;
			}
			if (strState != null) {
				Log.i("", strState);
			}
			// Forwards to the outer locListener rather than mlocListener; init sets both to the
			// same object.
			if (locListener != null) {
				locListener.onStatusUpdate(infocode);
			}
		}
	}
}
