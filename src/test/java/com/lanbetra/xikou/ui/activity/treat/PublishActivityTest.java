/*
 * Tests publishing a treat and choosing its restaurant by area or by cuisine. pickTime drives the
 * date dialog and then the time dialog that the time button opens. rows reads an adapter view's
 * backing list so items can be found by field value. The publish test checks the server's new
 * treats row, returns the result to the list it was started from, and confirms the chosen
 * restaurant is followed. The cuisine test opens the place picker on its own and checks that only
 * matching restaurants are listed.
 */
package com.lanbetra.xikou.ui.activity.treat;

import static com.lanbetra.xikou.ui.activity.treat.TreatListActivityTest.indexOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.main.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;
import java.util.Map;

public class PublishActivityTest extends AppTestBase {

	/** Picks the date, then the time, in the dialogs the time button opens. */
	static void pickTime(Activity publish, int year, int month, int day, int hour, int minute) {
		// The month is zero-based, as the platform date picker uses: (2030, 0, 18, 19, 30) becomes
		// "2030-01-18 19:30" on the button.
		click(publish, R.id.btn_time);
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(year, month, day);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling after the date confirmation lets its callback open the time picker, so the next
		// getLatestDialog returns that picker and not the date dialog.
		shadowOf(Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(hour, minute);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(android.widget.AdapterView<?> view) {
		// This works only for adapters of the app's Adapter type; the double cast through List<?>
		// turns its list into rows of maps.
		return (List<Map<String, Object>>) (List<?>) ((com.lanbetra.xikou.ui.adapter.Adapter<?>) view.getAdapter()).getList();
	}

	@Test
	public void aTreatPublishedAtARestaurantPickedByAreaIsListedAndItsRestaurantFollowed() {
		login("13800000000", "123456");
		TreatListActivity list = TreatListActivityTest.openFromHome();
		click(list, R.id.btn_publish);
		// The publish screen is started for a result. The intent is kept so that the result can
		// later be delivered back to the list.
		ShadowActivity.IntentForResult forResult = shadowOf(list).getNextStartedActivityForResult();
		PublishActivity publish = Robolectric.buildActivity(PublishActivity.class, forResult.intent).setup().get();
		type(publish, R.id.edit_title, "周五下班涮火锅");
		((RadioButton) publish.findViewById(R.id.check_AA)).setChecked(true);
		pickTime(publish, 2030, 0, 18, 19, 30);
		assertEquals("2030-01-18 19:30", text(publish, R.id.btn_time));

		click(publish, R.id.btn_place);
		RendezvousActivity place = Robolectric.buildActivity(RendezvousActivity.class, nextStarted(publish)).setup().get();
		GridView areas = (GridView) place.findViewById(R.id.hot_shop_grid);
		// The area grid loads asynchronously, so the test waits for an adapter with at least one
		// cell before searching it.
		waitFor(() -> areas.getAdapter() != null && areas.getAdapter().getCount() > 0);
		assertEquals("长沙市", text(place, R.id.current_address));
		int area = indexOf(rows(areas), "area_name", "五一广场");
		areas.performItemClick(null, area, area);
		Intent byArea = nextStarted(place);
		// The restaurant screen is opened with tag 1 for a pick by area, and tag 2 for a pick by
		// cuisine in the other test.
		assertEquals(1, byArea.getIntExtra("tag", 0));
		RestaurantActivity restaurants = Robolectric.buildActivity(RestaurantActivity.class, byArea).setup().get();
		ListView shops = (ListView) restaurants.findViewById(R.id.listview_restaurant);
		waitFor(() -> shops.getAdapter() != null);
		assertEquals(1, shops.getAdapter().getCount());
		shops.getAdapter().getView(0, null, shops).findViewById(R.id.btn_to_eat).performClick();
		// The to-eat button closes both the restaurant list and the place picker, and puts the
		// store name on the publish screen's place button.
		assertTrue(restaurants.isFinishing() && place.isFinishing());
		assertEquals("老街坊火锅", text(publish, R.id.btn_place));

		((CheckBox) publish.findViewById(R.id.check_follow)).setChecked(true);
		click(publish, R.id.publish_btn);
		// The publish screen finishes on success; the toast is read only after that.
		waitFor(publish::isFinishing);
		assertEquals("发布成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(publish).getResultCode());
		List<Map<String, Object>> treats = server.state().table("treats");
		// The new treat is taken as the last row of the treats table.
		Map<String, Object> made = treats.get(treats.size() - 1);
		// The fields are joined with "|" for one assertion. AA comes from the radio button, the
		// time from pickTime, and the contact is the account's mobile. The object field keeps its
		// default value.
		assertEquals("1|1|AA|不限|2030-01-18 19:30|13800000000", made.get("userid") + "|" + made.get("store_id") + "|"
				+ made.get("treat_type") + "|" + made.get("treat_object") + "|" + made.get("treat_time") + "|" + made.get("contact_me"));

		// Delivering RESULT_OK to the list makes it reload. The test waits until the static
		// mTreatList holds the new treat at position 0.
		shadowOf(list).receiveResult(forResult.intent, Activity.RESULT_OK, null);
		waitFor(() -> !TreatListActivity.mTreatList.isEmpty() && made.get("id").equals(TreatListActivity.mTreatList.get(0).get("id")));
		assertEquals("周五下班涮火锅", TreatListActivity.mTreatList.get(0).get("title"));

		MyCareActivity care = Robolectric.buildActivity(MyCareActivity.class).setup().get();
		ListView followed = (ListView) care.findViewById(R.id.my_care_list);
		waitFor(() -> followed.getAdapter() != null);
		// The followed restaurant is expected as the last row of the care list.
		assertEquals("老街坊火锅", ((Map<?, ?>) followed.getAdapter().getItem(followed.getAdapter().getCount() - 1))
				.get("store_name"));
	}

	@Test
	public void aCuisineListsOnlyItsRestaurants() {
		login("13800000000", "123456");
		// initCity is a static field on MainActivity. It is set directly because this test builds
		// the place picker without going through the home screen.
		MainActivity.initCity = "长沙市";
		RendezvousActivity place = Robolectric.buildActivity(RendezvousActivity.class).setup().get();
		GridView cuisines = (GridView) place.findViewById(R.id.greens_type);
		waitFor(() -> cuisines.getAdapter() != null && cuisines.getAdapter().getCount() > 0);
		int hunan = indexOf(rows(cuisines), "name", "湘菜");
		cuisines.performItemClick(null, hunan, hunan);
		Intent byCuisine = nextStarted(place);
		// A cuisine pick starts the restaurant screen with tag 2.
		assertEquals(2, byCuisine.getIntExtra("tag", 0));
		RestaurantActivity restaurants = Robolectric.buildActivity(RestaurantActivity.class, byCuisine).setup().get();
		ListView shops = (ListView) restaurants.findViewById(R.id.listview_restaurant);
		waitFor(() -> shops.getAdapter() != null);
		assertEquals(1, shops.getAdapter().getCount());
		assertEquals("湘味小馆", ((Map<?, ?>) shops.getAdapter().getItem(0)).get("store_name"));
	}
}
