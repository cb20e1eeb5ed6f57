/*
 * Drives the app's launch under Robolectric against the stub server. The splash pager is moved to
 * its last page, and its clickable children are clicked until MainActivity is started. The home
 * screen is built only once DE holds the class tree, and is then checked against the seed city,
 * class and area texts.
 */
package com.lanbetra.xikou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.widget.GridView;

import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.activity.welcome.SplashActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The app's start, as the README runs it: the launcher, then the home screen with the server's
 * classes and areas. Each screen that opens is printed with its visible texts.
 */
public class AppStartTest extends AppTestBase {

	@Test
	public void launcherLeadsToTheHomeScreenWithTheServersClassesAndAreas() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		System.out.println("[screen] SplashActivity: " + visibleTexts(splash));
		ViewPager pager = (ViewPager) splash.findViewById(R.id.vPage_introduce);
		// Jumps to the last intro page; idling the main looper lets the pager lay out that page
		// before its children are looked at.
		pager.setCurrentItem(pager.getAdapter().getCount() - 1);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicks every child of the pager that has a click listener, whichever of them starts the
		// next screen.
		for (int i = 0; i < pager.getChildCount(); i++) {
			if (pager.getChildAt(i).hasOnClickListeners()) {
				pager.getChildAt(i).performClick();
			}
		}
		Intent intent = nextStarted(splash);
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());

		// Waits until DE has root classes, those with parent "0", so the home screen is built with
		// the class tree already loaded.
		waitFor(() -> DE.getChildrensFromClassId("0") != null);
		MainActivity home = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		GridView areas = (GridView) home.findViewById(R.id.main_grid_area);
		// The area grid fills from a server answer after setup, so it is polled until it has rows.
		waitFor(() -> areas.getAdapter().getCount() > 0);
		String texts = visibleTexts(home);
		System.out.println("[screen] MainActivity: " + texts);
		assertEquals("长沙市", MainActivity.initCity);
		assertTrue(texts, texts.contains("长沙市") && texts.contains("美食") && texts.contains("五一广场"));
	}
}
