package com.lanbetra.xikou.shake;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

public class ShakeActivityTest extends AppTestBase {

	/** Opens the shake screen from the home screen's tab, on a phone with an accelerometer. */
	private static ShakeActivity openFromHome() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.bt_tab_shake);
		Intent intent = nextStarted(main);
		assertEquals(ShakeActivity.class.getName(), intent.getComponent().getClassName());
		ShakeActivity shake = Robolectric.buildActivity(ShakeActivity.class, intent).setup().get();
		waitFor(() -> DE.getUserGpsX() != null);
		// the beep loads off the main thread; a user's first shake comes after it is ready
		waitFor(() -> !((Map<?, ?>) ReflectionHelpers.getField(shake, "soundPoolMap")).isEmpty());
		return shake;
	}

	private static void chooseCategory(ShakeActivity shake, int item) {
		click(shake, R.id.btn_shake_class);
		PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		menu.getContentView().findViewById(item).performClick();
	}

	/** A hard shake of the phone; the result comes once the two-second animation is over. */
	private static void shake() {
		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(accelerometer).setValues(new float[] { 18f, 12f, 9.8f }).setTimestamp(1).build());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	@Test
	public void aShakeInACategoryShowsANearbyShopWhoseCardOpensItsDetail() {
		ShakeActivity shake = openFromHome();
		chooseCategory(shake, R.id.linear_xiuxian);
		assertEquals("休闲", text(shake, R.id.tv_hint_select_class_info));
		shake();
		waitFor(() -> shake.findViewById(R.id.linear_shake_detail).getVisibility() == View.VISIBLE);
		String name = text(shake, R.id.tv_shake_name1);

		click(shake, R.id.linear1);
		Intent detail = nextStarted(shake);
		assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
		Map<String, Object> shop = server.state().find("shops", "store_id", detail.getStringExtra("company_id"));
		assertEquals(name, shop.get("name"));
		// 休闲 asks for classes 3 and 5; the shops of those within 5 km of the phone are 5, 7 and 8
		assertTrue(Arrays.asList("5", "7", "8").contains(shop.get("store_id")));
	}

	@Test
	public void aShakeWithNoShopOfTheCategoryNearbySaysNothingWasFound() {
		ShakeActivity shake = openFromHome();
		// the one shop of 购物 in the city is 11 km away
		chooseCategory(shake, R.id.linear_gouwu);
		shake();
		waitForToast("抱歉，没有摇到什么东西!");
		assertEquals("", text(shake, R.id.tv_shake_name1));
		assertEquals(null, nextStarted(shake));
	}
}
