/*
 * Checks that BootBroadcastReceiver initialises ImageLoader on boot only once the autostart
 * preference has been saved as true.
 */
package com.lanbetra.xikou.broadcast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class BootBroadcastReceiverTest extends AppTestBase {

	@Test
	public void bootInitialisesTheAppOnlyWhenAutostartIsSet() {
		Intent boot = new Intent(Intent.ACTION_BOOT_COMPLETED);
		// Destroying the loader first makes isInited false, so each assertion shows what the
		// receiver itself did.
		ImageLoader.getInstance().destroy();
		new BootBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
		assertFalse(ImageLoader.getInstance().isInited());

		SharedPreferencesConfig.saveBoolConfig(RuntimeEnvironment.getApplication(), Constant.ISAUTOSTART, true);
		new BootBroadcastReceiver().onReceive(RuntimeEnvironment.getApplication(), boot);
		assertTrue(ImageLoader.getInstance().isInited());
	}
}
