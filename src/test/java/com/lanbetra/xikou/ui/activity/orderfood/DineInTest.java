/*
 * Drives the dine-in ordering flow end to end under Robolectric against the test server. A shop's
 * detail page opens an order dialog, and its party size and seating choice start the menu
 * activity. Dishes are added there and then committed, and the saved order is read back from the
 * order list. The static helpers open the dialog and work the views of the latest dialog and of
 * adapter-backed lists. Each test chains activities by building the intent the previous one
 * started, and server tables are read directly to check what a commit stored.
 */
package com.lanbetra.xikou.ui.activity.orderfood;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.adapter.Adapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;

public class DineInTest extends AppTestBase {

	/** The shop detail of the company with its dine-in dialog open. */
	static ShopDetailActivity orderDialog(String companyId) {
		// The shop detail is started with the company id as an extra. The order button is pressed
		// only once the shop name text is filled in, which these tests take as the sign that the
		// detail has loaded.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class);
		intent.putExtra("company_id", companyId);
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
		waitFor(() -> text(detail, R.id.prodetail_shopname_tx).length() > 0);
		click(detail, R.id.prodetail_order_btn);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		return detail;
	}

	/**
	 * Writes text into a view found in the most recently shown dialog, so it reaches the order
	 * dialog only while that is the latest one. The view must be a TextView or the cast fails.
	 */
	static void dialogType(ShopDetailActivity detail, int id, String text) {
		((TextView) ShadowDialog.getLatestDialog().findViewById(id)).setText(text);
	}

	/**
	 * Presses a view of the latest dialog. The shop-name click goes to the activity behind the
	 * dialog first, and the dialog is looked up after it.
	 */
	static void dialogClick(ShopDetailActivity detail, int id) {
		click(detail, R.id.prodetail_shopname_tx);
		ShadowDialog.getLatestDialog().findViewById(id).performClick();
	}

	/** The row of the list, bound by its adapter. */
	static View row(ListView list, int position) {
		// Passing null as the view to recycle makes the adapter build and bind a new row from its
		// current data, so the list never needs laying out on screen. A row fetched again after a
		// change shows that change.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * Reads the adapter's backing list, which must be an Adapter whose items are maps with a name
	 * key, and returns the first position whose name matches. A name that is not listed fails the
	 * test with the name as its message.
	 */
	static int position(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (name.equals(((Map<?, ?>) ((Adapter<?>) list.getAdapter()).getList().get(i)).get("name"))) {
				return i;
			}
		}
		throw new AssertionError(name);
	}

	/**
	 * Two tripe at 38 and one other dish at 12.5 make a menu total of 2 × 38 + 12.5 = 88.5. Taking
	 * both tripe off on the commit page leaves 12.5, the amount the stored order and the order
	 * list must then show.
	 */
	@Test
	public void aDishOrderedFromTheShopDetailAppearsInMyDineInOrdersWithItsTotal() {
		login("13800000000", "123456");
		ShopDetailActivity detail = orderDialog("1");
		dialogType(detail, R.id.et_food_order_pernum, "3");
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_box).performClick();
		dialogClick(detail, R.id.btn_food_order);
		// The box choice in the dialog reaches the menu as canwei 1, together with the shop's
		// phone number.
		Intent toMenu = nextStarted(detail);
		assertEquals(OrderFoodActivity.class.getName(), toMenu.getComponent().getClassName());
		assertEquals(1, toMenu.getIntExtra("canwei", 0));
		assertEquals("13907310001", toMenu.getStringExtra("phone"));

		OrderFoodActivity menu = Robolectric.buildActivity(OrderFoodActivity.class, toMenu).setup().get();
		ListView foods = (ListView) menu.findViewById(R.id.orderfood_fooddetail_listview);
		// Shop 1 has eight dishes, and waiting for all eight keeps the positions looked up below
		// fixed.
		waitFor(() -> foods.getAdapter().getCount() == 8);
		int tripe = position(foods, "鲜毛肚");
		// The same bound row is pressed twice, so the tripe count goes 0, 1, 2. The row is kept as
		// the view of the long press below.
		View tripeRow = row(foods, tripe);
		tripeRow.findViewById(R.id.bt_add).performClick();
		tripeRow.findViewById(R.id.bt_add).performClick();
		row(foods, position(foods, "冬瓜片")).findViewById(R.id.bt_add).performClick();
		assertEquals("已选3  ¥88.5", text(menu, R.id.orderfood_count_total_tx));
		ListView kinds = (ListView) menu.findViewById(R.id.orderfood_kind_listview);
		assertEquals("2", ((TextView) row(kinds, 1).findViewById(R.id.itme_orderfood_number)).getText().toString());

		// a long press on a dish shows its detail
		menu.onContextItemSelected(new RoboMenuItem(1) {
			@Override
			public ContextMenu.ContextMenuInfo getMenuInfo() {
				// The activity finds the pressed dish from this menu info, so it names the tripe's
				// row, position and id. Item id 1 is the context choice under test.
				return new AdapterView.AdapterContextMenuInfo(tripeRow, tripe, tripe);
			}
		});
		// The detail screen gets the dish from the intent the menu started. Its name arrives
		// later, hence the wait before the price is read.
		FoodDetailActivity food = Robolectric.buildActivity(FoodDetailActivity.class, nextStarted(menu)).setup().get();
		waitFor(() -> text(food, R.id.tv_fooddetail_name).equals("鲜毛肚"));
		assertEquals("38", text(food, R.id.tv_fooddetail_price));

		// Tapping the running total moves to the commit page with the chosen dishes and the party
		// size of 3 typed in the dialog.
		click(menu, R.id.orderfood_count_total_tx);
		CommitOrderFoodActivity commit = Robolectric.buildActivity(CommitOrderFoodActivity.class, nextStarted(menu)).setup().get();
		assertEquals("总价：¥ 88.5", text(commit, R.id.commit_food_total_money));
		assertEquals("订餐人数：3人", text(commit, R.id.tv_commit_yuyue_pernum));
		// taking the tripe back down to none leaves the marrow alone
		ListView chosen = (ListView) commit.findViewById(R.id.commit_food_list);
		// Row 0 is the tripe at count 2. Two presses take it to 0 and drop it from the list,
		// leaving the one row at 12.5.
		row(chosen, 0).findViewById(R.id.item_down_btn).performClick();
		row(chosen, 0).findViewById(R.id.item_down_btn).performClick();
		assertEquals(1, chosen.getAdapter().getCount());
		assertEquals("总价：¥ 12.5", text(commit, R.id.commit_food_total_money));
		// Committing asks for confirmation, and only the positive button sends the order.
		click(commit, R.id.btn_orderfood_count_total);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("提交成功！");
		assertEquals(FoodOrderListActivity.class.getName(), nextStarted(commit).getComponent().getClassName());
		// A successful commit finishes the commit page, the menu and the shop detail, and opens
		// the order list.
		assertTrue(commit.isFinishing() && menu.isFinishing() && detail.isFinishing());
		// The newest row of menu_orders is the one just sent. Its table_room is 1, the same value
		// the box choice sent as canwei, and its content holds only the dish that remained.
		Map<String, Object> order = server.state().table("menu_orders").get(server.state().table("menu_orders").size() - 1);
		assertEquals("1", order.get("table_room"));
		assertEquals(1, ((List<?>) order.get("content")).size());

		FoodOrderListActivity orders = Robolectric.buildActivity(FoodOrderListActivity.class).setup().get();
		ListView list = (ListView) orders.findViewById(R.id.lv_food_order_list);
		// Once the list has loaded, row 0 is expected to be the order just sent.
		waitFor(() -> list.getAdapter().getCount() > 0);
		View first = row(list, 0);
		assertEquals("12.5¥", ((TextView) first.findViewById(R.id.tv_food_order_money)).getText().toString());
		assertEquals("商家：老街坊火锅", ((TextView) first.findViewById(R.id.tv_food_order_storename)).getText().toString());
		assertEquals("订单状态：等待确认", ((TextView) first.findViewById(R.id.tv_orderstate)).getText().toString());
		// The content text lists each dish as name, price and quantity on indented lines.
		assertTrue(((TextView) first.findViewById(R.id.tv_food_order_content)).getText().toString().contains("菜名:冬瓜片\n  价格:12.5\n  数量:1"));
		// The call button asks for confirmation with the shop's number. The positive answer starts
		// an ACTION_CALL intent with a tel: URI, checked after queued main-thread work has run.
		first.findViewById(R.id.iv_callshoper).performClick();
		assertEquals("Tel:13907310001", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent call = nextStarted(orders);
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13907310001", call.getDataString());
	}

	/**
	 * Adding a 9.9 drink to shop 1 raises its menu to nine dishes. Three drinks must show exactly
	 * 29.7, so the total may not carry the stray digits that adding 9.9 as a binary double can
	 * leave.
	 */
	@Test
	public void dishesPricedInDimesAddUpExactly() {
		login("13800000000", "123456");
		server.state().insert("menus", "id", "199", "store_id", "1", "kind", "锅底", "name", "酸梅汤", "price", "9.9",
				"logo", "", "intro", "");
		ShopDetailActivity detail = orderDialog("1");
		dialogType(detail, R.id.et_food_order_pernum, "3");
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_box).performClick();
		dialogClick(detail, R.id.btn_food_order);
		OrderFoodActivity menu = Robolectric.buildActivity(OrderFoodActivity.class, nextStarted(detail)).setup().get();
		ListView foods = (ListView) menu.findViewById(R.id.orderfood_fooddetail_listview);
		waitFor(() -> foods.getAdapter().getCount() == 9);
		View drink = row(foods, position(foods, "酸梅汤"));
		for (int i = 0; i < 3; i++) {
			drink.findViewById(R.id.bt_add).performClick();
		}
		assertEquals("已选3  ¥29.7", text(menu, R.id.orderfood_count_total_tx));
	}

	/**
	 * With no party size the dialog refuses to go on. Choosing a booking reveals the time fields,
	 * which then need a valid date and time.
	 */
	@Test
	public void theDineInDialogAsksForThePartySizeAndAValidBookingTime() throws Exception {
		ShopDetailActivity detail = orderDialog("2");
		View time = ShadowDialog.getLatestDialog().findViewById(R.id.linear_daodianshijian);
		assertEquals(View.GONE, time.getVisibility());
		dialogClick(detail, R.id.btn_food_order);
		assertEquals("请输入就餐人数", ShadowToast.getTextOfLatestToast());

		dialogType(detail, R.id.et_food_order_pernum, "4");
		ShadowDialog.getLatestDialog().findViewById(R.id.rb_yuyue).performClick();
		assertEquals(View.VISIBLE, time.getVisibility());
		dialogType(detail, R.id.et_food_order_day, "");
		dialogClick(detail, R.id.btn_food_order);
		assertEquals("请输入正确的到店日期和时间", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(detail));

		dialogType(detail, R.id.et_food_order_day, "2030-05-01");
		dialogType(detail, R.id.et_food_order_time, "18:30");
		dialogClick(detail, R.id.btn_food_order);
		Intent toMenu = nextStarted(detail);
		// The expected value is parsed in the default time zone and divided by 1000, so the extra
		// holds whole seconds since the epoch.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2030-05-01 18:30").getTime() / 1000,
				toMenu.getLongExtra("eat_time", 0));
		// A booking sends canwei 2, where the box choice sent 1. The party size travels as the
		// string that was typed.
		assertEquals(2, toMenu.getIntExtra("canwei", 0));
		assertEquals("4", toMenu.getStringExtra("pernum"));
	}

	/**
	 * No login is made in this test, so the whole flow runs as a guest.
	 */
	@Test
	public void withNoDishOrNoLoginNothingIsOrdered() {
		ShopDetailActivity detail = orderDialog("3");
		dialogType(detail, R.id.et_food_order_pernum, "1");
		dialogClick(detail, R.id.btn_food_order);
		OrderFoodActivity menu = Robolectric.buildActivity(OrderFoodActivity.class, nextStarted(detail)).setup().get();
		ListView foods = (ListView) menu.findViewById(R.id.orderfood_fooddetail_listview);
		waitFor(() -> foods.getAdapter().getCount() == 3);
		// With no dish chosen, tapping the total stays on the menu and only shows a toast.
		click(menu, R.id.orderfood_count_total_tx);
		assertEquals("你还没有选择任何菜品", ShadowToast.getTextOfLatestToast());

		row(foods, position(foods, "臭豆腐")).findViewById(R.id.bt_add).performClick();
		click(menu, R.id.orderfood_count_total_tx);
		CommitOrderFoodActivity commit = Robolectric.buildActivity(CommitOrderFoodActivity.class, nextStarted(menu)).setup().get();
		// Committing as a guest opens the login screen instead of sending.
		click(commit, R.id.btn_orderfood_count_total);
		assertEquals(LoginActivity.class.getName(), nextStarted(commit).getComponent().getClassName());

		// The order list also sends a guest to the login screen.
		FoodOrderListActivity orders = Robolectric.buildActivity(FoodOrderListActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(orders).getComponent().getClassName());
	}
}
