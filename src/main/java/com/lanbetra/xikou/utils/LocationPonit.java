package com.lanbetra.xikou.utils;

/**
 * A location fix as text; "0.0" means no fix.
 */
public class LocationPonit {
	public String latitude = "0.0";
	public String longitude = "0.0";
}
