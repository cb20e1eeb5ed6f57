package com.lanbetra.xikou.utils;

import com.torbebex.mobile.de.DE;

import java.text.DecimalFormat;

/**
 * Distances in kilometres, as text.
 */
public class MapUtils {
	private static final double EARTH_RADIUS = 6378137.0;

	/** From the user's position to (lat, lng); "" while the position is unknown. */
	public static String getDistance(double lat, double lng) {
		try {
			double userLat = Double.parseDouble(DE.getUserGpsX());
			double userLng = Double.parseDouble(DE.getUserGpsY());
			double a = Math.toRadians(userLat) - Math.toRadians(lat);
			double b = Math.toRadians(userLng) - Math.toRadians(lng);
			double s = 2 * Math.asin(Math.sqrt(Math.pow(Math.sin(a / 2), 2) + Math.cos(Math.toRadians(userLat))
					* Math.cos(Math.toRadians(lat)) * Math.pow(Math.sin(b / 2), 2)));
			return toDistance(s * EARTH_RADIUS);
		} catch (Exception e) {
			return "";
		}
	}

	/** Metres as kilometres with two decimals, e.g. 1500 as "1.50" and 500 as ".50". */
	public static String toDistance(double metres) {
		return new DecimalFormat("#.00").format(metres / 1000);
	}
}
