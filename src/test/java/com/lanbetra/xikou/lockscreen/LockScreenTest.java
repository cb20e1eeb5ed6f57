/*
 * Tests the screen the app opens when the phone's screen turns off. screenOff broadcasts
 * ACTION_SCREEN_OFF and returns the next started activity, network fakes the active connection,
 * and slide drags the knob with touch events. The lock tests save LOCK first, wait for 长沙市 and its
 * ad 3, then read the server's lockslides rows: touch "1" after a left slide that opens the ad's
 * shop, "2" after a right slide that pays coins.
 */
package com.lanbetra.xikou.lockscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.DataString;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.List;
import java.util.Map;

public class LockScreenTest extends AppTestBase {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Static, so it is set anew before each test; the tests expect 长沙市 and its ads.
		MainActivity.initCity = "长沙市";
	}

	/** Turns the screen off, as the phone's power key does; returns the screen the app opened. */
	private Intent screenOff() {
		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// Idling runs the broadcast's receivers on the main looper; null comes back when none of
		// them started an activity.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	private void network(int type) {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Robolectric's connectivity shadow then reports a connected active network of the type
		// passed, TYPE_MOBILE or TYPE_WIFI.
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Drags the slider's knob to one end of the bar and lets go. */
	private static void slide(LockScreen lock, boolean toLeft) {
		View bar = lock.findViewById(R.id.slider_layout);
		View knob = lock.findViewById(R.id.slider_icon);
		// Touches the knob's centre, moves to 10 px from the chosen end of the bar, and lifts
		// there, the events 100 ms apart.
		float y = (knob.getTop() + knob.getBottom()) / 2f;
		float end = toLeft ? 10 : bar.getWidth() - 10;
		long t = SystemClock.uptimeMillis();
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, (knob.getLeft() + knob.getRight()) / 2f, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, end, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, end, y, 0));
	}

	/** The slides reported over the ad: the server's state lives as long as the test run. */
	private static List<Map<String, Object>> slides(String adid) {
		return server.state().findAll("lockslides", "adid", adid);
	}

	@Test
	public void withLockOnTheScreenTurningOffShowsTheCityAdsAndSlidingLeftOpensTheAdsShop() {
		SharedPreferencesConfig.saveBoolConfig(app, "LOCK", true);
		Intent intent = screenOff();
		assertEquals(LockScreen.class.getName(), intent.getComponent().getClassName());
		LockScreen lock = Robolectric.buildActivity(LockScreen.class, intent).setup().get();
		waitFor(() -> text(lock, R.id.currentCity).equals("长沙市"));
		assertEquals(DataString.StringData(), text(lock, R.id.currDate));
		// the last of 长沙市's ads is ad 3, of shop 13 (ad 4 is 株洲市's)
		waitFor(() -> "3".equals(lock.ad_id));

		// Counts the reports before the slide, so the new row is the one at index reported.
		int reported = slides("3").size();
		slide(lock, true);
		waitFor(() -> slides("3").size() == reported + 1);
		// The shop's intent is read only once the lock screen is finishing.
		waitFor(lock::isFinishing);
		Intent shop = nextStarted(lock);
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("13", shop.getStringExtra("company_id"));
		assertEquals("1", slides("3").get(reported).get("touch"));
	}

	@Test
	public void withLockOffTheScreenTurningOffShowsNothing() {
		// With LOCK never saved, as with it saved false, no activity starts.
		assertNull(screenOff());
		SharedPreferencesConfig.saveBoolConfig(app, "LOCK", false);
		assertNull(screenOff());
	}

	@Test
	public void withAdsOnlyOnWifiTheAdsComeOnWifiAndSlidingRightUnlocksForCoins() {
		login("13900000001", "123456");
		SharedPreferencesConfig.saveBoolConfig(app, "LOCK", true);
		SharedPreferencesConfig.saveBoolConfig(app, "LOCK_ONLY_WIFI", true);
		network(ConnectivityManager.TYPE_MOBILE);
		// On mobile data with LOCK_ONLY_WIFI set, the city still loads but no ad does, so ad_id
		// stays empty.
		ActivityController<LockScreen> controller = Robolectric.buildActivity(LockScreen.class, screenOff()).setup();
		LockScreen lock = controller.get();
		waitFor(() -> text(lock, R.id.currentCity).equals("长沙市"));
		assertEquals("", lock.ad_id);

		network(ConnectivityManager.TYPE_WIFI);
		// After the switch to Wi-Fi, a pause and resume is what brings the ad in.
		controller.pause().resume();
		waitFor(() -> "3".equals(lock.ad_id));
		Map<String, Object> user = server.state().find("users", "mobile", "13900000001");
		// The user's kb field is the coin balance, kept as text; the unlock must add exactly 3 to
		// it.
		long coins = Long.parseLong((String) user.get("kb"));
		int reported = slides("3").size();
		slide(lock, false);
		waitForToast("解锁成功，获得3个喜扣币");
		assertEquals(String.valueOf(coins + 3), user.get("kb"));
		assertEquals("2", slides("3").get(reported).get("touch"));
		// A right slide only unlocks; no screen is opened.
		assertNull(nextStarted(lock));
	}
}
