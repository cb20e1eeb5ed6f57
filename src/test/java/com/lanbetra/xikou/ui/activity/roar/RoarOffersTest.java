/*
 * Robolectric tests of the offer screens reached from RoarMainActivity, run against the fake
 * server's roar tables. Before each test the location statics are set to fixed coordinates and a
 * city. One flow grabs an offer, finds it in the user's orders and cancels it, then checks the
 * offer counter and that a second grab is refused. Other tests cover reporting a shop, complaint
 * text, an order too old to cancel, the guest path and the offline panel.
 */
package com.lanbetra.xikou.ui.activity.roar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.LocationService;
import com.torbebex.mobile.de.DE;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class RoarOffersTest extends AppTestBase {

	@Before
	public void placeTheUser() {
		LocationService.latitude = "28.1963";
		LocationService.longitude = "112.9771";
		MainActivity.initCity = "长沙市";
	}

	private static FavorableListActivity openOffers() {
		// Offers are opened the way a user reaches them, through the button on the main screen and
		// the intent it starts.
		RoarMainActivity main = Robolectric.buildActivity(RoarMainActivity.class).setup().get();
		click(main, R.id.bt_seePrivilege);
		return Robolectric.buildActivity(FavorableListActivity.class, nextStarted(main)).setup().get();
	}

	private static View row(ListView list, int position) {
		// Building the row with a null convert view gives a fresh view bound to that position, so
		// its buttons act on that item.
		return list.getAdapter().getView(position, null, list);
	}

	private static Map<String, Object> offer(String roraid) {
		// Reads the fake server's offer row whose roraid matches, so tests can check be_robnum
		// directly.
		return server.state().find("roar_offers", "roraid", roraid);
	}

	@Test
	public void anOfferGrabbedAppearsInMyRoarOrdersAndIsCancelled() {
		login("13900000001", "123456");
		FavorableListActivity offers = openOffers();
		ListView list = (ListView) offers.findViewById(R.id.morecomment_listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("湘味小馆", ((Map<?, ?>) list.getAdapter().getItem(1)).get("store_name"));
		row(list, 1).findViewById(R.id.bt_getCoupon).performClick();
		// Each grab needs the confirm dialog's OK button.
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		waitForToast("抢单成功！");
		// A grab raises offer 2's be_robnum to "1", and the list then opens the order screen with
		// isOrder set.
		assertEquals("1", offer("2").get("be_robnum"));
		Intent mine = nextStarted(offers);
		assertEquals(true, mine.getBooleanExtra("isOrder", false));

		FavorableOrderActivity orders = Robolectric.buildActivity(FavorableOrderActivity.class, mine).setup().get();
		ListView grabbed = (ListView) orders.findViewById(R.id.morecomment_listview);
		waitFor(() -> grabbed.getAdapter().getCount() > 0);
		assertEquals("湘味小馆", ((Map<?, ?>) grabbed.getAdapter().getItem(0)).get("store_name"));
		View cancel = row(grabbed, 0).findViewById(R.id.tv_orderState);
		// A fresh grab shows its cancel control.
		assertEquals(View.VISIBLE, cancel.getVisibility());
		cancel.performClick();
		OrderManageActivity manage = Robolectric.buildActivity(OrderManageActivity.class, nextStarted(orders)).setup().get();
		assertEquals("商家：湘味小馆", text(manage, R.id.tv_shopername));
		click(manage, R.id.bt_cancelOrder);
		waitForToast("订单取消成功！");
		assertEquals(true, manage.isFinishing());
		// Cancelling sets the grab's states to "0", drops be_robnum back to "0" and finishes the
		// manage screen.
		assertEquals("0", server.state().findAll("roar_grabs", "roraid", "2").get(0).get("states"));
		assertEquals("0", offer("2").get("be_robnum"));

		click(offers, R.id.bt_roarClass2);
		// The second class shows only offer 4; switching back to the first class restores the
		// earlier rows.
		waitFor(() -> list.getAdapter().getCount() == 1 && "4".equals(((Map<?, ?>) list.getAdapter().getItem(0)).get("roraid")));
		click(offers, R.id.bt_roarClass1);
		assertEquals("湘味小馆", ((Map<?, ?>) list.getAdapter().getItem(1)).get("store_name"));
		row(list, 1).findViewById(R.id.bt_getCoupon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		// A second grab of the same offer is refused and leaves be_robnum unchanged.
		waitForToast("您已经抢过这个优惠了");
		assertEquals("0", offer("2").get("be_robnum"));
		// A freshly opened list shows only offer 1, so the offer already grabbed is no longer
		// listed.
		ListView offeredNow = (ListView) openOffers().findViewById(R.id.morecomment_listview);
		waitFor(() -> offeredNow.getAdapter().getCount() > 0);
		assertEquals(1, offeredNow.getAdapter().getCount());
		assertEquals("1", ((Map<?, ?>) offeredNow.getAdapter().getItem(0)).get("roraid"));
	}

	@Test
	public void aShopIsReportedFromItsOfferAndAComplaintNeedsAReason() {
		login("13900000002", "123456");
		FavorableListActivity offers = openOffers();
		ListView list = (ListView) offers.findViewById(R.id.morecomment_listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		row(list, 0).findViewById(R.id.tv_operate).performClick();
		ListView reasons = ShadowAlertDialog.getLatestAlertDialog().getListView();
		// Picking list item 2 stores reporttype "3" against store 1 in roar_complaints.
		reasons.performItemClick(null, 2, 2);
		waitForToast("举报成功！");
		List<Map<String, Object>> reports = server.state().table("roar_complaints");
		Map<String, Object> report = reports.get(reports.size() - 1);
		assertEquals("1", report.get("storeid"));
		assertEquals("3", report.get("reporttype"));

		row(list, 0).findViewById(R.id.bt_getCoupon).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		waitForToast("抢单成功！");
		FavorableOrderActivity orders = Robolectric.buildActivity(FavorableOrderActivity.class, nextStarted(offers)).setup().get();
		ListView grabbed = (ListView) orders.findViewById(R.id.morecomment_listview);
		waitFor(() -> grabbed.getAdapter().getCount() > 0);
		row(grabbed, 0).findViewById(R.id.tv_orderState).performClick();
		OrderManageActivity manage = Robolectric.buildActivity(OrderManageActivity.class, nextStarted(orders)).setup().get();
		// The second radio button opens the complaint panel; the one-character reason is rejected
		// with a toast, and the longer one is stored with reporttype "5".
		click(manage, R.id.radioButton2);
		assertEquals(View.VISIBLE, manage.findViewById(R.id.linear_complain).getVisibility());
		type(manage, R.id.et_reason, "差");
		click(manage, R.id.bt_complain);
		assertEquals("请仔细描述下原因！", ShadowToast.getTextOfLatestToast());
		type(manage, R.id.et_reason, "到店后说优惠已经结束");
		click(manage, R.id.bt_complain);
		waitForToast("投诉已受理！");
		report = reports.get(reports.size() - 1);
		assertEquals("5", report.get("reporttype"));
		assertEquals("到店后说优惠已经结束", report.get("reason"));
	}

	@Test
	public void anOrderOlderThan24HoursCannotBeCancelled() {
		login("13900000001", "123456");
		// 25 hours back, 25 x 3600 x 1000 = 90,000,000 ms, puts the grab one hour past the 24-hour
		// limit.
		String old = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).format(new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
		// The grab is inserted straight into the server with states "2" and the user id "2".
		Map<String, Object> grab = server.state().insert("roar_grabs", "id", server.state().nextId("roar_grabs", "id"),
				"roraid", "6", "userid", "2", "storeid", "14", "rob_time", old, "states", "2");
		Intent mine = new Intent(RuntimeEnvironment.getApplication(), FavorableOrderActivity.class).putExtra("isOrder", true);
		FavorableOrderActivity orders = Robolectric.buildActivity(FavorableOrderActivity.class, mine).setup().get();
		ListView grabbed = (ListView) orders.findViewById(R.id.morecomment_listview);
		waitFor(() -> grabbed.getAdapter().getCount() > 0);
		int at = 0;
		// The list order is not fixed, so the loop steps until it reaches the inserted grab's id;
		// if the id is absent it runs past the end and the adapter lookup fails.
		while (!grab.get("id").equals(((Map<?, ?>) grabbed.getAdapter().getItem(at)).get("id"))) {
			at++;
		}
		View row = row(grabbed, at);
		// The cancel control is hidden for the old order, yet the click below still opens the
		// manage screen.
		assertEquals(View.GONE, row.findViewById(R.id.tv_orderState).getVisibility());

		row.findViewById(R.id.tv_orderState).performClick();
		OrderManageActivity manage = Robolectric.buildActivity(OrderManageActivity.class, nextStarted(orders)).setup().get();
		click(manage, R.id.bt_cancelOrder);
		// The cancel is refused and the grab's states stay "2".
		waitForToast("订单取消失败！");
		assertEquals("2", grab.get("states"));
	}

	@Test
	public void myRoarOrdersAskAGuestToLogIn() {
		// Empty user id and password make the user a guest, so the orders button leads to
		// LoginActivity.
		DE.setUserId("");
		DE.setUserPassword("");
		RoarMainActivity main = Robolectric.buildActivity(RoarMainActivity.class).setup().get();
		click(main, R.id.bt_roarOrder);
		assertEquals(LoginActivity.class.getName(), nextStarted(main).getComponent().getClassName());
	}

	@Test
	public void withoutNetworkTheOffersSayHowToGetThem() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		// Without an active network the offer list toasts, shows the failure panel and sets its
		// network hint.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		FavorableListActivity offers = Robolectric.buildActivity(FavorableListActivity.class).setup().get();
		assertEquals("网络连接失败！", ShadowToast.getTextOfLatestToast());
		assertEquals("网络连接失败,请设置网络!", text(offers, R.id.tv_showhintinfo));
		assertEquals(View.VISIBLE, offers.findViewById(R.id.linear_showFail).getVisibility());
	}
}
