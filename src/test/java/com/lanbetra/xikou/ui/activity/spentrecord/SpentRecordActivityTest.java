/*
 * Tests the spending-record screen and holds helpers shared by the other record tests. merchant
 * plays the shop through the stub server, and row reads server tables. open builds a screen with
 * an explicit intent, while listed and rowView find and render list rows. A payment made through
 * DetailSteps.pay is followed across the unconfirmed, confirmed and closed tabs. Each record
 * screen is also checked to send the user to login once the token no longer holds.
 */
package com.lanbetra.xikou.ui.activity.spentrecord;

import static com.lanbetra.xikou.ui.activity.detail.DetailSteps.pay;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.CommentActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivityTest;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.personalcenter.Comment_Notes_Activity;
import com.lanbetra.xikou.ui.activity.personalcenter.PushNotesActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class SpentRecordActivityTest extends AppTestBase {

	/** What the shop does at /stub/user/<action> with the record's id. */
	public static void merchant(String action, String id) {
		try {
			// Posts only id=<id>, while the action in the path names the shop's step, such as
			// confirmpay or closepay.
			HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + "stub/user/" + action).openConnection();
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(("id=" + id).getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = http.getInputStream()) {
				String answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
				// The response text is the assertion message, so a failing call shows what the
				// server answered.
				assertTrue(answer, answer.contains("\"err_code\":0"));
			}
		} catch (java.io.IOException e) {
			// Wrapping the checked exception lets tests call this without declaring throws.
			throw new IllegalStateException(e);
		}
	}

	public static Map<String, Object> row(String table, String key, String value) {
		// Returns the first row whose key equals value. With no match, Optional.get throws
		// NoSuchElementException, and value must not be null.
		return server.state().table(table).stream().filter(r -> value.equals(r.get(key))).findFirst().get();
	}

	public static <T extends Activity> T open(Class<T> screen) {
		// Builds the screen with an explicit intent that names the screen itself.
		return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).setup().get();
	}

	/** The row of the list whose key holds the value, or null. */
	public static Map<?, ?> listed(ListView list, String key, String value) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(i);
			// Matches with equals, so the first of several equal rows wins.
			if (value.equals(item.get(key))) {
				return item;
			}
		}
		return null;
	}

	public static View rowView(ListView list, Map<?, ?> item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Compares by identity, so item must be the very map this adapter holds now. A map
			// taken before the list reloaded will not match and ends in the AssertionError.
			if (list.getAdapter().getItem(i) == item) {
				// Passing no convertView inflates a fresh row from the item's current data.
				return list.getAdapter().getView(i, null, list);
			}
		}
		throw new AssertionError("not listed: " + item);
	}

	@Test
	public void aPaymentIsListedUnconfirmedThenCommentedOnceTheShopConfirmsIt() {
		login("13800000000", "123456");
		String id = pay("1", "200", "0");
		SpentRecordActivity records = open(SpentRecordActivity.class);
		ListView list = (ListView) records.findViewById(R.id.spentrecord_listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// The first tab shown does not list a payment the shop has not yet confirmed.
		assertEquals(null, listed(list, "id", id));

		click(records, R.id.linear_non_purchase);
		waitFor(() -> listed(list, "id", id) != null);
		View unconfirmed = rowView(list, listed(list, "id", id));
		assertEquals("老街坊火锅", ((TextView) unconfirmed.findViewById(R.id.item_record_name)).getText().toString());
		assertEquals("200", ((TextView) unconfirmed.findViewById(R.id.item_cost_money)).getText().toString());
		// Paying 200 at shop 1 is listed with 176 in the discount column.
		assertEquals("176", ((TextView) unconfirmed.findViewById(R.id.item_discount_money)).getText().toString());
		assertEquals("未确认", ((TextView) unconfirmed.findViewById(R.id.tv_trade_statu)).getText().toString());

		// Once the shop confirms, the same id is expected under the confirmed tab.
		merchant("confirmpay", id);
		click(records, R.id.linear_has_purchase);
		// listed and rowView are re-run on every poll because the list replaces its items when the
		// tab reloads.
		waitFor(() -> listed(list, "id", id) != null && ((TextView) rowView(list, listed(list, "id", id))
				.findViewById(R.id.tv_trade_statu)).getText().toString().equals("已确认"));
		View confirmed = rowView(list, listed(list, "id", id));
		assertEquals("点评", ((TextView) confirmed.findViewById(R.id.tv_dianping)).getText().toString());
		confirmed.findViewById(R.id.tv_dianping).performClick();
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, nextStarted(records)).setup().get();
		assertEquals("老街坊火锅", text(comment, R.id.shopname));
		// All four rating bars are set to five before submitting.
		for (int bar : new int[] { R.id.serviceRB, R.id.tasteRB, R.id.environmentRB, R.id.environmentXJB }) {
			((RatingBar) comment.findViewById(bar)).setRating(5);
		}
		((RadioButton) comment.findViewById(R.id.comment_all_my)).setChecked(true);
		type(comment, R.id.commentTV, "会员价划算，毛肚新鲜");
		click(comment, R.id.submit);
		waitFor(comment::isFinishing);
		assertEquals("1", row("payments", "id", id).get("commented"));

		// The comment screen opened from shop 3's detail page shows that shop's name, not the one
		// just commented on.
		ShopDetailActivity shop = ShopDetailActivityTest.open("3");
		click(shop, R.id.comment_btn);
		CommentActivity onShop = Robolectric.buildActivity(CommentActivity.class, nextStarted(shop)).setup().get();
		assertEquals("巷口臭豆腐", text(onShop, R.id.shopname));
	}

	@Test
	public void aRecordTheShopClosesIsListedClosedAndItsCoinsComeBack() {
		login("13900000002", "123456");
		// A members row linking user 3 to store 2 is added straight into server state before
		// paying at store 2.
		server.state().table("members").add(new java.util.HashMap<String, Object>(Map.of(
				"userid", "3", "store_id", "2", "grade", "1", "cardnumber", "XK-C", "createtime", "")));
		// kb is stored as a string and parsed so balances can be compared before and after.
		int coins = Integer.parseInt((String) row("users", "userid", "3").get("kb"));
		String id = pay("2", "100", "0");
		// Paying 100 at store 2 takes 15 coins, so a balance of 150 would drop to 135; closing the
		// payment must put all 15 back.
		assertEquals(coins - 15, Integer.parseInt((String) row("users", "userid", "3").get("kb")));
		merchant("closepay", id);
		assertEquals(coins, Integer.parseInt((String) row("users", "userid", "3").get("kb")));

		SpentRecordActivity records = open(SpentRecordActivity.class);
		ListView list = (ListView) records.findViewById(R.id.spentrecord_listview);
		// the first tab's list has come in before the user turns to the closed ones
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		click(records, R.id.linear_close_purchase);
		waitFor(() -> listed(list, "id", id) != null);
		assertEquals("交易已关闭", ((TextView) rowView(list, listed(list, "id", id)).findViewById(R.id.tv_trade_statu)).getText().toString());
	}

	@Test
	public void withAStaleTokenTheRecordScreensOpenTheLoginScreen() {
		for (Class<? extends Activity> screen : List.of(SpentRecordActivity.class, XikoubiRecordActivity.class,
				FollowRecordActivity.class, Comment_Notes_Activity.class, PushNotesActivity.class)) {
			// Logs in on every pass because the previous pass ends logged out.
			login("13900000001", "123456");
			// The stored password is what requests send as the token, as in
			// MyOrderActivityTest.call, so replacing it makes the session stale.
			DE.setUserPassword("stale");
			Activity records = open(screen);
			waitFor(records::isFinishing);
			// The screen's class name is the failure message, telling which of the five screens
			// did not redirect.
			assertEquals(screen.getName(), LoginActivity.class.getName(), nextStarted(records).getComponent().getClassName());
			// Being sent to login also leaves the app logged out.
			assertFalse(DE.isLogin());
		}
	}
}
