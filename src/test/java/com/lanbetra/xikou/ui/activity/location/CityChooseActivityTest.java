/*
 * Picks cities in the chooser and checks how each caller receives the choice. The home screen
 * re-reads a saved preference when it restarts. Other callers are told apart by the tag_activity
 * extra and get a restarted screen, a static field, or an activity result. The home test stops the
 * home screen while the chooser runs and restarts it afterwards, as returning from the chooser
 * would.
 */
package com.lanbetra.xikou.ui.activity.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

public class CityChooseActivityTest extends AppTestBase {

	/**
	 * Taps the chooser row whose item array holds the city at index 1 and returns the chooser. A
	 * null tag sends no extra, which is how the home screen calls it. A city that is not in the
	 * adapter fails the test.
	 */
	private static CityChooseActivity choose(String tag, String city) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CityChooseActivity.class);
		if (tag != null) {
			intent.putExtra("tag_activity", tag);
		}
		CityChooseActivity activity = Robolectric.buildActivity(CityChooseActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (city.equals(((String[]) list.getAdapter().getItem(i))[1])) {
				list.performItemClick(null, i, i);
				return activity;
			}
		}
		throw new AssertionError(city + " is not listed");
	}

	@Test
	public void theOpenHomeScreenShowsTheChosenCityAndOnlyItsAreas() {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity home = controller.get();
		GridView areas = (GridView) home.findViewById(R.id.main_grid_area);
		// The starting city has six areas. The count drops to three for the chosen city and to
		// none for a city without areas.
		waitFor(() -> areas.getAdapter().getCount() == 6);
		home.findViewById(R.id.lyt_main_city).performClick();
		assertEquals(CityChooseActivity.class.getName(), nextStarted(home).getComponent().getClassName());

		// The home screen is stopped before the chooser runs, so its restart path, which reads the
		// saved currentCity, runs on return.
		controller.pause().stop();
		CityChooseActivity chooser = choose(null, "株洲市");
		// Once a city is tapped, the chooser finishes itself and saves the city under currentCity.
		assertEquals(true, chooser.isFinishing());
		assertEquals("株洲市", SharedPreferencesConfig.getStringConfig(chooser, "currentCity"));
		controller.restart().start().resume();
		assertEquals("株洲市", text(home, R.id.currentCity));
		waitFor(() -> areas.getAdapter().getCount() == 3);
		assertEquals("神农城", ((Map<?, ?>) areas.getAdapter().getItem(0)).get("area_name"));

		// the chosen area is highlighted on the home grid
		areas.performItemClick(null, 1, 1);
		// A fresh row view is built from the adapter after the tap, so the check reads the
		// highlight the adapter now gives position 1.
		View row = areas.getAdapter().getView(1, null, areas).findViewById(R.id.tx_item_prolist_filter_name);
		assertEquals(R.drawable.shoptype_child_item_choosed_bg, shadowOf(row.getBackground()).getCreatedFromResId());

		controller.pause().stop();
		choose(null, "湘潭市");
		controller.restart().start().resume();
		waitFor(() -> areas.getAdapter().getCount() == 0);
	}

	@Test
	public void eachKindOfCallerGetsTheCityItsWay() {
		Intent reopen = shadowOf(choose("1", "湘潭市")).getNextStartedActivity();
		assertEquals("com.lanbetra.xikou.ui.activity.orderputout.PutOutUserNeedMain", reopen.getComponent().getClassName());
		assertEquals("湘潭市", reopen.getStringExtra("mainAddress"));
		// Masking with the flag isolates the single-top bit from any other flags that are set.
		assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, reopen.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP);

		choose("2", "岳阳市");
		// Tag "2" only writes the city to Constant.updateUserCity.
		assertEquals("岳阳市", Constant.updateUserCity);

		Activity rendezvous = choose("3", "常德市");
		// Tag "3" returns result code 5 and tag "5" returns result code 3, each with the city in
		// mainAddress.
		assertEquals(5, shadowOf(rendezvous).getResultCode());
		assertEquals("常德市", shadowOf(rendezvous).getResultIntent().getStringExtra("mainAddress"));

		Activity merchant = choose("5", "郴州市");
		assertEquals(3, shadowOf(merchant).getResultCode());
		assertEquals("郴州市", shadowOf(merchant).getResultIntent().getStringExtra("mainAddress"));
		// Tag "5" returns the city without saving it as the current city.
		assertEquals("", SharedPreferencesConfig.getStringConfig(merchant, "currentCity"));
	}
}
