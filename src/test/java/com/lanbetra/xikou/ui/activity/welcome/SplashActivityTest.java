/*
 * Robolectric tests of the splash screen's two start paths. On a first start the four-page guide
 * stays until its last page is tapped, which opens MainActivity with isSplash set, finishes the
 * splash and stores false under IS_FIRST. With the current version code stored under
 * LOOK_INTRDOUCE_VERSION, MainActivity opens once the main looper has idled one second, without
 * isSplash. Time only moves when a test idles the main looper.
 */
package com.lanbetra.xikou.ui.activity.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.application.XiKouApplication;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

public class SplashActivityTest extends AppTestBase {

	@Test
	public void firstStartShowsFourGuidePagesAndTheLastOpensMainOnce() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		ViewPager pager = (ViewPager) splash.findViewById(R.id.vPage_introduce);
		assertEquals(View.GONE, splash.findViewById(R.id.spalsh_img).getVisibility());
		assertEquals(4, pager.getAdapter().getCount());
		// Idling twice the later-start delay shows that the guide does not move on by time alone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull("the guide stays until its last page is tapped", nextStarted(splash));

		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		lastPage(pager).performClick();
		Intent intent = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("isSplash", false));
		assertTrue(splash.isFinishing());
		// Passing true as the default means only a stored false makes this pass.
		assertFalse(SharedPreferencesConfig.getBoolConfig(splash, Constant.IS_FIRST, true));
	}

	@Test
	public void laterStartOpensMainAfterTheTimer() {
		// This activity is only built, not created, to lend its Application, so the version is
		// stored before the splash below runs onCreate.
		SplashActivity probe = Robolectric.buildActivity(SplashActivity.class).get();
		SharedPreferencesConfig.saveStringConfig(probe.getApplication(), Constant.LOOK_INTRDOUCE_VERSION,
				XiKouApplication.getInstance().getVersionCode(probe.getApplication()));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertNull(nextStarted(splash));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		Intent intent = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertFalse(intent.hasExtra("isSplash"));
	}

	/**
	 * Picks the first child with a click listener, which the test takes as the last guide page; it
	 * throws when no such child is laid out yet.
	 */
	private static View lastPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				return pager.getChildAt(i);
			}
		}
		throw new AssertionError("the last guide page is not shown");
	}
}
