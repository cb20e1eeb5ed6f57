/*
 * Tests the takeout menu and order confirmation screens, and provides static helpers that other
 * takeout tests reuse. openMenu reaches the menu through the takeout list. showClass, row and add
 * locate and operate dish rows by their menu_products_name. fillForm fills the confirmation
 * screen, and orders reads the server's takeout_orders rows for a user. One test orders two dishes
 * and follows the order into the server table and the order list. The other checks the login
 * requirement, the minimum-price gate, an empty address and a wrong verification code.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalTime;
import java.util.List;
import java.util.Map;

public class TakeShoperFoodlistActivityTest extends AppTestBase {

	/** The menu of 湘味小馆 as its order button in the takeout list opens it. */
	static TakeShoperFoodlistActivity openMenu() {
		TakeOutList list = TakeOutListTest.openFromHome();
		TakeOutListTest.tapOrder(list, "湘味小馆");
		TakeShoperFoodlistActivity menu = Robolectric.buildActivity(TakeShoperFoodlistActivity.class, nextStarted(list)).setup().get();
		// openMenu returns only after the dish adapter reports exactly 2 rows, so callers can rely
		// on a loaded list.
		waitFor(() -> dishes(menu).getAdapter().getCount() == 2);
		return menu;
	}

	/**
	 * Callers use this list both for click positions and to read row maps by adapter position.
	 */
	static ListView dishes(TakeShoperFoodlistActivity menu) {
		return (ListView) menu.findViewById(R.id.listview_showFoodDetail);
	}

	/** Shows the dishes of the class at that place in the class list. */
	static void showClass(TakeShoperFoodlistActivity menu, int position) {
		((ListView) menu.findViewById(R.id.listview_showFoodClass)).performItemClick(null, position, 0);
		// Idling the main looper runs the queued work of the class click, so the dish adapter
		// shows the new class before the caller reads it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static int row(TakeShoperFoodlistActivity menu, String dish) {
		ListView dishes = dishes(menu);
		// The scan returns the first adapter position whose menu_products_name matches. A dish
		// that is not listed fails the test instead of returning -1.
		for (int i = 0; i < dishes.getAdapter().getCount(); i++) {
			if (dish.equals(((Map<?, ?>) dishes.getAdapter().getItem(i)).get("menu_products_name"))) {
				return i;
			}
		}
		throw new AssertionError("no dish " + dish);
	}

	/** Taps the plus button of the dish's row. */
	static void add(TakeShoperFoodlistActivity menu, String dish) {
		ListView dishes = dishes(menu);
		// The row view is built fresh from the adapter with no recycled view, rather than taken
		// from the screen, and its plus button is clicked there.
		dishes.getAdapter().getView(row(menu, dish), null, dishes).findViewById(R.id.bt_add).performClick();
	}

	/** A delivery time ten minutes from now, today (after 23:48 the test waits for the next day). */
	static String deliveryTime() {
		// While the clock is past 23:48, the loop sleeps in 5-second steps; for example, at 23:50
		// it waits until midnight. This way, ten minutes ahead always stays on the same day.
		while (LocalTime.now().isAfter(LocalTime.of(23, 48))) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				// An interrupt during the wait aborts the test instead of being swallowed.
				throw new IllegalStateException(e);
			}
		}
		LocalTime at = LocalTime.now().plusMinutes(10);
		// The hour is unpadded and the minute is padded to two digits: at 9:05 the result is
		// "9:15", and at 13:57 it is "14:07".
		return at.getHour() + ":" + String.format("%02d", at.getMinute());
	}

	/** Fills the order form as a user does; the code is the one the SMS stand-in sent, unless given. */
	static void fillForm(MakeSureActivity_new sure, String address, String code) {
		click(sure, R.id.bt_AddressChoose);
		type(sure, R.id.eidt_address, address);
		click(sure, R.id.common_address_ok);
		type(sure, R.id.tv_orderTime, deliveryTime());
		click(sure, R.id.btn_get_identifycode);
		// The code is read only after the send toast has appeared. lastSmsCode is then looked up
		// for the number shown in edit_phone.
		waitForToast("验证码已发送，请注意查收短信,请稍后!");
		// A null code means the last code the server holds for that number is typed. Any other
		// value is typed as given, which lets a test enter a wrong code.
		type(sure, R.id.verification_code, code != null ? code : server.lastSmsCode(text(sure, R.id.edit_phone)));
	}

	static List<Map<String, Object>> orders(String userid) {
		// Tests compare this list's size before and after submitting, so a new order shows up as
		// the row at the old size.
		return server.state().findAll("takeout_orders", "userid", userid);
	}

	@Test
	public void twoDishesOrderedFromTheMenuAreListedInMyOrdersWithTheirTotal() {
		login("13900000001", "123456");
		TakeShoperFoodlistActivity menu = openMenu();
		assertEquals("湘味小馆", text(menu, R.id.common_title_tx));
		// the class popup switches the dishes as the class list does
		click(menu, R.id.linear_sort_type);
		// The popup list's third entry must narrow the dishes to a single row, the same as picking
		// that class in the class list.
		menu.sort_listView.performItemClick(null, 2, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, dishes(menu).getAdapter().getCount());
		assertEquals("米饭", ((Map<?, ?>) dishes(menu).getAdapter().getItem(0)).get("menu_products_name"));
		showClass(menu, 1);
		add(menu, "农家小炒肉");
		showClass(menu, 2);
		add(menu, "米饭");
		// After two dishes the menu shows a total of 24.0 and a count of 2, and the price label
		// switches from the shortfall text to the ready text.
		assertEquals("24.0", text(menu, R.id.tv_total_price));
		assertEquals("2", text(menu, R.id.tv_showBuyNum));
		assertEquals("选好了", text(menu, R.id.tv_lowMoney));

		click(menu, R.id.linear_send);
		Intent form = nextStarted(menu);
		assertEquals(MakeSureActivity_new.class.getName(), form.getComponent().getClassName());
		MakeSureActivity_new sure = Robolectric.buildActivity(MakeSureActivity_new.class, form).setup().get();
		// The confirmation screen shows 27.0, which is 3.0 above the menu total. The server stores
		// the price as "27" with no decimals.
		assertEquals("27.0", text(sure, R.id.tv_total_price));
		// The account logged in here stores its takeout orders under userid 2.
		int before = orders("2").size();
		fillForm(sure, "芙蓉区五一大道1号", null);
		assertEquals("芙蓉区五一大道1号", text(sure, R.id.text_address));
		click(sure, R.id.btn_sure);
		waitForToast("发布成功！");
		assertEquals(View.VISIBLE, sure.findViewById(R.id.make_over_view).getVisibility());
		assertEquals("湘味小馆", text(sure, R.id.shop_name));

		// The new order is expected at index before, which holds only if new orders are appended
		// to the end of the table.
		Map<String, Object> order = orders("2").get(before);
		assertEquals("27", order.get("tprice"));
		assertEquals("已提交", order.get("status"));
		assertEquals("芙蓉区五一大道1号", order.get("address"));

		click(sure, R.id.common_title_ok);
		Intent mine = nextStarted(sure);
		assertEquals(MyOrderActivity.class.getName(), mine.getComponent().getClassName());
		// The title button on the finished order closes the takeout list (through its static
		// instance), the menu and the confirmation screen together.
		assertTrue(TakeOutList.instance.isFinishing() && menu.isFinishing() && sure.isFinishing());
		MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class, mine).setup().get();
		ListView rows = (ListView) orders.findViewById(R.id.morecomment_listview);
		waitFor(() -> rows.getAdapter().getCount() == before + 1);
		View newest = rows.getAdapter().getView(0, null, rows);
		assertEquals("湘味小馆", ((android.widget.TextView) newest.findViewById(R.id.tv_shopername)).getText().toString());
		// Row 0 is the new order; the money label prefixes the stored "27" with the currency sign
		// and a space.
		assertEquals("￥ 27", ((android.widget.TextView) newest.findViewById(R.id.tv_money)).getText().toString());
		assertEquals("订单状态：等待商家接单", ((android.widget.TextView) newest.findViewById(R.id.tv_showOrderState)).getText().toString());
	}

	@Test
	public void anOrderNeedsALoginTheMinimumAnAddressAndTheRightCode() {
		// Clearing the stored user id and password in DE leaves the app logged out.
		DE.setUserId("");
		DE.setUserPassword("");
		TakeShoperFoodlistActivity menu = openMenu();
		showClass(menu, 2);
		add(menu, "米饭");
		// With only the rice in the cart, the label shows a shortfall of 18.0.
		assertEquals("差18.0元起送", text(menu, R.id.tv_lowMoney));
		click(menu, R.id.linear_send);
		assertEquals(LoginActivity.class.getName(), nextStarted(menu).getComponent().getClassName());

		login("13900000002", "123456");
		click(menu, R.id.linear_send);
		// Once logged in, the send button still starts nothing while the cart is below the
		// minimum.
		assertEquals(null, nextStarted(menu));

		showClass(menu, 0);
		add(menu, "剁椒鱼头");
		click(menu, R.id.linear_send);
		MakeSureActivity_new sure = Robolectric.buildActivity(MakeSureActivity_new.class, nextStarted(menu)).setup().get();
		int before = orders("3").size();
		fillForm(sure, "", null);
		click(sure, R.id.btn_sure);
		// The empty address is refused locally by a toast, so the test reads it at once without
		// waiting.
		assertEquals("请输入接餐地址！", ShadowToast.getTextOfLatestToast());

		String sent = server.lastSmsCode("13900000002");
		// The wrong code is whichever of "0000" and "1111" differs from the sent one, so it is
		// wrong whatever the server generated.
		fillForm(sure, "岳麓区麓山南路2号", sent.equals("0000") ? "1111" : "0000");
		click(sure, R.id.btn_sure);
		waitForToast("验证码错误");
		assertEquals(before, orders("3").size());

		// Logging out while the confirmation screen is open makes the next submit open the login
		// screen instead of sending.
		DE.setUserId("");
		DE.setUserPassword("");
		click(sure, R.id.btn_sure);
		assertEquals(LoginActivity.class.getName(), nextStarted(sure).getComponent().getClassName());
	}
}
