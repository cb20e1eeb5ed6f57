/*
 * Starts LocationService against the location stub and checks that the static fields get the
 * stub's default point converted to BD-09, while DE and the preferences keep the raw one.
 */
package com.lanbetra.xikou.utils;

import static org.junit.Assert.assertEquals;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class LocationServiceTest extends AppTestBase {

	@Test
	public void serviceFillsThePositionFromTheDevice() {
		// The statics outlive a test, so resetting them keeps waitFor from passing on an earlier
		// run's values.
		LocationService.latitude = "0.0";
		LocationService.longitude = "0.0";
		LocationService.locationCity = "";
		Robolectric.buildService(LocationService.class).create().startCommand(0, 1);
		waitFor(() -> !"0.0".equals(LocationService.latitude) && "长沙市".equals(LocationService.locationCity));

		double[] bd09 = AndroidUtil.Convert_GCJ02_To_BD09(28.1941, 112.9823);
		assertEquals(String.valueOf(bd09[1]), LocationService.latitude);
		assertEquals(String.valueOf(bd09[0]), LocationService.longitude);
		assertEquals("28.1941", DE.getUserGpsX());
		assertEquals("112.9823", SharedPreferencesConfig.getStringConfig(RuntimeEnvironment.getApplication(), "longitude"));
	}
}
