/*
 * Drives the membership-card screens against the server's tables. One test applies for a card from
 * the card list, checks the row's button and the stored member row, then follows on to the user's
 * own card list and from there to the shop's detail. The other adds a member row after the list
 * has loaded, so the server refuses the application; it then opens the user's card list with the
 * login cleared. Each test first deletes the member row it is about to create, so the apply button
 * starts in its unapplied state.
 */
package com.lanbetra.xikou.ui.activity.couponclubcard;

import static com.lanbetra.xikou.ui.activity.couponclubcard.CouponOrderTest.confirm;
import static com.lanbetra.xikou.ui.activity.couponclubcard.CouponOrderTest.shownRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MembershipCardOrderTest extends AppTestBase {

	/** Opens the card list as the personal centre's membership entry does. */
	private static MembershipCardOrder openCards() {
		// The static city is set before the activity is built, so it is already in place when
		// setup() runs the activity's creation.
		MainActivity.initCity = "长沙市";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MembershipCardOrder.class);
		return Robolectric.buildActivity(MembershipCardOrder.class, intent).setup().get();
	}

	/**
	 * Finds the row whose shop-name view shows the given text and returns that row's membership
	 * button. Calling it again after the list refreshes gets the current row, not a stale view.
	 */
	private static Button applyButton(MembershipCardOrder cards, String shop) {
		ListView list = (ListView) cards.findViewById(R.id.morecomment_listview);
		return (Button) shownRow(list, R.id.tv_CompanyName, shop).findViewById(R.id.bt_toVIP);
	}

	@Test
	public void aCardIsAppliedForAndThenListedInMyCards() {
		login("13900000001", "123456");
		// Deletes any earlier membership of user 2 in store 2, the pair this test applies for. The
		// first assertion then sees the free-join label whatever the table held before.
		server.state().table("members").removeIf(m -> "2".equals(m.get("userid")) && "2".equals(m.get("store_id")));
		MembershipCardOrder cards = openCards();
		Button apply = applyButton(cards, "湘味小馆");
		assertEquals("免费成为会员", apply.getText().toString());
		apply.performClick();
		confirm();
		waitForToast("申请成功,可以去我的会员卡查看");
		// The button is looked up again because the list is redrawn after a successful
		// application. The old reference need not show the new disabled "already a member" label.
		Button applied = applyButton(cards, "湘味小馆");
		assertEquals("已成为会员", applied.getText().toString());
		assertFalse(applied.isEnabled());
		List<Map<String, Object>> joined = server.state().findAll("members", "userid", "2");
		// The newest member row of user 2 must point at store 2, the shop just joined.
		assertEquals("2", joined.get(joined.size() - 1).get("store_id"));

		click(cards, R.id.bt_selectRecord);
		MyMembershipCardOrder mine = Robolectric.buildActivity(MyMembershipCardOrder.class, nextStarted(cards)).setup().get();
		ListView list = (ListView) mine.findViewById(R.id.morecomment_listview);
		View row = shownRow(list, R.id.tv_CompanyName, "湘味小馆");
		assertEquals("湘菜", ((TextView) row.findViewById(R.id.tv_shoperClass)).getText().toString());
		// The own-card list holds one row per member row of user 2, so its count equals the
		// table's.
		assertEquals(joined.size(), list.getAdapter().getCount());
		list.performItemClick(row, 0, 0);
		Intent shop = nextStarted(mine);
		assertEquals(ShopDetailActivity.class.getName(), shop.getComponent().getClassName());
		// The detail is opened with the store id passed as company_id.
		assertEquals("2", shop.getStringExtra("company_id"));
	}

	@Test
	public void aRefusedApplicationShowsTheServersMessageAndMyCardsNeedALogin() {
		login("13900000002", "123456");
		// As in the first test, any membership of user 3 in store 3 is removed before the list
		// loads, so the row offers to join.
		server.state().table("members").removeIf(m -> "3".equals(m.get("userid")) && "3".equals(m.get("store_id")));
		MembershipCardOrder cards = openCards();
		Button apply = applyButton(cards, "巷口臭豆腐");
		// meanwhile the user joins the shop from its detail page
		server.state().table("members").add(new HashMap<String, Object>(Map.of(
				"userid", "3", "store_id", "3", "grade", "1", "cardnumber", "XK000300003", "createtime", "")));
		// The list still offers to join, but the server now finds the row added above. It answers
		// with its already-a-member message, and the button stays enabled because nothing new was
		// joined.
		apply.performClick();
		confirm();
		waitForToast("您已经是巷口臭豆腐的会员了");
		assertTrue(apply.isEnabled());

		// Clearing the stored id and password logs the user out. The own-card list must then
		// finish itself and start the login screen.
		DE.setUserId("");
		DE.setUserPassword("");
		MyMembershipCardOrder mine = Robolectric.buildActivity(MyMembershipCardOrder.class).setup().get();
		waitFor(mine::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted(mine).getComponent().getClassName());
	}
}
