/*
 * Tests the coupon screen, CouponOrder, against the stub server with the device placed at 麦田咖啡 in
 * 长沙市. The before-step empties Constant.mCouponList; open builds the screen and waits for that
 * list to fill, and names reads it in order. Claims are made from the list and from
 * CouponDetailPage, each confirmed in a dialog and checked in the server's coupons and
 * coupon_claims rows. The points record is opened too, also in a city with no coupons.
 */
package com.lanbetra.xikou.ui.activity.couponclubcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.activity.personalcenter.PushNotesActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.JifengRecordActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.torbebex.mobile.de.DE;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

public class CouponOrderTest extends AppTestBase {

	/** The shown row of the list whose text view id reads text, once it is shown. */
	public static View shownRow(ListView list, int id, String text) {
		// The lambda cannot assign a local, so the row it finds is passed out through an
		// AtomicReference.
		AtomicReference<View> found = new AtomicReference<View>();
		waitFor(() -> {
			// Only rows the ListView has laid out are its children, so a coupon scrolled out of
			// view is never found and waitFor fails after its 30 seconds.
			for (int i = 0; i < list.getChildCount(); i++) {
				// Rows without that text view give null and are skipped.
				TextView view = (TextView) list.getChildAt(i).findViewById(id);
				if (view != null && text.equals(view.getText().toString())) {
					found.set(list.getChildAt(i));
					return true;
				}
			}
			return false;
		});
		return found.get();
	}

	/** Presses the confirm button of the dialog just shown. */
	public static void confirm() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A dialog that is not showing fails the test here instead of having its button pressed.
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	private static List<Object> names() {
		List<Object> names = new ArrayList<Object>();
		for (Map<String, Object> coupon : Constant.mCouponList) {
			names.add(coupon.get("coupon_name"));
		}
		return names;
	}

	private static Map<String, Object> coupon(String id) {
		return server.state().find("coupons", "coupon_id", id);
	}

	@Before
	public void atMaitianCafe() {
		// the device stands at 麦田咖啡 in 长沙市; the coupon list is not cached yet
		DE.setUserGpsX("28.1972");
		DE.setUserGpsY("112.9760");
		// The list is static and outlives a test; emptying it makes open wait for this test's own
		// server answer.
		Constant.mCouponList.clear();
	}

	private CouponOrder open(Intent intent) {
		CouponOrder coupons = Robolectric.buildActivity(CouponOrder.class, intent).setup().get();
		waitFor(() -> !Constant.mCouponList.isEmpty());
		return coupons;
	}

	@Test
	public void theHomeScreenListsTheCityCouponsNearestFirstAndOneIsClaimedBySms() {
		login("13900000002", "123456");
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(home, R.id.iv_coupon);
		CouponOrder coupons = open(nextStarted(home));
		// The seed coupons of 长沙市, nearest to the device first.
		assertEquals(List.of("麦田咖啡买一送一", "老街坊火锅50元代金券", "湘味小馆全单8.8折", "欢唱KTV午场半价"), names());

		// download_count is kept as text on the server; a claim adds one to it.
		long claimed = Long.parseLong((String) coupon("3").get("download_count"));
		ListView list = ((PullToRefreshListView) coupons.findViewById(R.id.pulllist)).getRefreshableView();
		View row = shownRow(list, R.id.tv_CompanyName, "麦田咖啡买一送一");
		// The device stands at 麦田咖啡, so the distance reads 0.0km.
		assertEquals("0.0km", ((TextView) row.findViewById(R.id.distance)).getText().toString());
		row.findViewById(R.id.bt_coupon).performClick();
		confirm();
		waitForToast("领取成功,已向你手机发送信息，请稍后..");
		assertEquals(String.valueOf(claimed + 1), coupon("3").get("download_count"));
		// 13900000002 is userid 3 in the seed data; its first claim must be of coupon 3.
		Map<String, Object> claim = server.state().findAll("coupon_claims", "userid", "3").get(0);
		assertEquals("3", claim.get("coupon_id"));
		// The claim's code is the one the server sent to the mobile by SMS.
		assertEquals(server.lastSmsCode("13900000002"), claim.get("code"));

		click(coupons, R.id.bt_selectRecord);
		Intent record = nextStarted(coupons);
		assertEquals(JifengRecordActivity.class.getName(), record.getComponent().getClassName());
		// The points record receives the user's jifen from the server as an extra.
		assertEquals(server.state().find("users", "userid", "3").get("jifen"), record.getStringExtra("jifen"));
	}

	@Test
	public void thePointsRecordOpensInACityWithNoCoupons() {
		login("13900000002", "123456");
		// 北京市 has no seed coupons, so the screen ends on its fail panel, yet the record button
		// still works.
		MainActivity.initCity = "北京市";
		CouponOrder coupons = Robolectric.buildActivity(CouponOrder.class).setup().get();
		waitFor(() -> coupons.findViewById(R.id.linear_showFail).getVisibility() == View.VISIBLE);
		click(coupons, R.id.bt_selectRecord);
		assertEquals(JifengRecordActivity.class.getName(), nextStarted(coupons).getComponent().getClassName());
	}

	@Test
	public void theDetailShowsTheCouponAndItsShopAndClaimsItOnce() {
		login("13800000000", "123456");
		Constant.mPushNotesList_T = 0;
		ListView messages = (ListView) SpentRecordActivityTest.open(PushNotesActivity.class).findViewById(R.id.morecomment_listview);
		// The messages are waited for before the coupon screen opens, so their answer is not
		// pending during it.
		waitFor(() -> messages.getAdapter().getCount() > 0);
		CouponOrder coupons = open(new Intent(RuntimeEnvironment.getApplication(), CouponOrder.class));
		// performItemClick takes the position directly, so the row need not be shown; it is the
		// coupon's index in mCouponList.
		int index = names().indexOf("老街坊火锅50元代金券");
		ListView list = ((PullToRefreshListView) coupons.findViewById(R.id.pulllist)).getRefreshableView();
		list.performItemClick(null, index, index);
		Intent intent = nextStarted(coupons);
		// The coupon of 老街坊火锅 is id 1, and its shop is id 1 as well.
		assertEquals("1", intent.getStringExtra("coupon_id"));
		CouponDetailPage detail = Robolectric.buildActivity(CouponDetailPage.class, intent).setup().get();
		assertEquals("老街坊火锅50元代金券", text(detail, R.id.tv_CompanyName));
		assertEquals("老街坊火锅", text(detail, R.id.tv_shopname));
		assertEquals("天心区黄兴南路步行街12号", text(detail, R.id.tv_CompanyAdress));

		click(detail, R.id.linear_show_seller_detail);
		Intent shop = nextStarted(detail);
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		assertEquals("1", shop.getStringExtra("company_id"));

		click(detail, R.id.bt_getCouponInfo);
		confirm();
		waitForToast("领取成功,已向你手机发送信息，请稍后..");
		// A second claim of the same coupon is refused, and the server keeps a single claim row
		// for the user.
		click(detail, R.id.bt_getCouponInfo);
		confirm();
		waitForToast("您已领取过该优惠券，请查看短信");
		assertEquals(1, server.state().findAll("coupon_claims", "userid", "1").size());

		// Clearing the id and token logs the user out, so the claim button opens LoginActivity and
		// nothing starts after it.
		DE.setUserId("");
		DE.setUserPassword("");
		click(detail, R.id.bt_getCouponInfo);
		assertEquals(LoginActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
		assertNull(nextStarted(detail));
	}
}
