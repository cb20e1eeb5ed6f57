/*
 * Tests the shop detail screen and the screens it opens, against the server's tables. open builds
 * the detail for a company id and waits until the shop name is filled, since the data arrives
 * after setup. row returns the first table row whose column equals a value, and the pay tests use
 * it too. The tests cover the shown fields and links, comment filtering, joining a membership
 * twice, the login redirect when logged out, a rejected password on the seller page, and the
 * extras for takeout and a scan.
 */
package com.lanbetra.xikou.ui.activity.detail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.location.OverlayPointActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.tencent.tencentmap.mapsdk.map.MapView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class ShopDetailActivityTest extends AppTestBase {

	public static ShopDetailActivity open(String companyId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class);
		intent.putExtra("company_id", companyId);
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
		// The shop name is filled only when the server's answer has been applied, so a non-empty
		// name means the detail has loaded.
		waitFor(() -> text(detail, R.id.prodetail_shopname_tx).length() > 0);
		return detail;
	}

	static Map<String, Object> row(String table, String key, String value) {
		// findFirst().get() throws NoSuchElementException when no row matches, so a missing row
		// fails the calling test instead of yielding null.
		return server.state().table(table).stream().filter(r -> value.equals(r.get(key))).findFirst().get();
	}

	@Test
	public void theDetailShowsTheStoredShopWithItsSellerPageMicroSiteMapAndPhone() {
		ShopDetailActivity detail = open("1");
		assertEquals("老街坊火锅", text(detail, R.id.prodetail_shopname_tx));
		assertEquals("天心区黄兴南路步行街12号", text(detail, R.id.prodetail_address_map_tx));
		assertEquals("13907310001", text(detail, R.id.prodetail_phone_map_tx));
		assertEquals("8.8折", text(detail, R.id.tv_shopdetail_jinka_discount));
		// The activity records itself in the static instance field once created.
		assertEquals(ShopDetailActivity.instance, detail);

		click(detail, R.id.prodetail_sellordetail_layout);
		SellerDetailActivity seller = Robolectric.buildActivity(SellerDetailActivity.class, nextStarted(detail)).setup().get();
		// The seller page's text must equal the stored description of store 1.
		waitFor(() -> text(seller, R.id.tv_seller_detail).equals(row("shops", "store_id", "1").get("description")));

		click(detail, R.id.btn_into_weiwangzhan);
		// The micro-site link must end with the shop's token as a query parameter.
		assertTrue(nextStarted(detail).getDataString().endsWith("token=tk_hotpot01"));

		click(detail, R.id.prodetail_address_map_tx);
		Intent map = nextStarted(detail);
		assertEquals(OverlayPointActivity.class.getName(), map.getComponent().getClassName());
		// Latitude is compared with a tolerance of 1e-9 because it is a double.
		assertEquals(28.1963, map.getDoubleExtra("latitude", 0), 1e-9);
		OverlayPointActivity overlay = Robolectric.buildActivity(OverlayPointActivity.class, map).setup().get();
		assertTrue(((MapView) overlay.findViewById(R.id.mapviewOverlay)).getText().toString().contains("老街坊火锅"));

		// Registers a resolver for this exact call intent with the shadow package manager, so the
		// call the detail builds can resolve; the number must match the shop's phone.
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:13907310001"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.phone";
		dialer.activityInfo.name = "com.android.phone.Dialer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(call, dialer);
		click(detail, R.id.prodetail_phone_map_tx);
		// The phone click first shows a dialog; its call view starts the call intent checked
		// below.
		ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_dialog_call_phone).performClick();
		Intent dial = nextStarted(detail);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13907310001", dial.getDataString());
	}

	@Test
	public void allCommentsAreListedAndFilteredBySatisfaction() {
		ShopDetailActivity detail = open("4");
		String count = text(detail, R.id.prodetail_commet_count_tx);
		click(detail, R.id.tx_prodetail_comment_more);
		MoreCommentActivity more = Robolectric.buildActivity(MoreCommentActivity.class, nextStarted(detail)).setup().get();
		ListView list = (ListView) more.findViewById(R.id.morecomment_listview);
		// The full list must hold as many rows as the detail's counter says.
		waitFor(() -> list.getAdapter().getCount() == Integer.parseInt(count));
		((RadioButton) more.findViewById(R.id.my_jilu4)).setChecked(true);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertEquals("牛排偏老，价格偏贵。", ((Map<?, ?>) list.getAdapter().getItem(0)).get("comment_content"));
	}

	@Test
	public void joiningTheShopsMembershipFromTheFollowButton() {
		login("13900000001", "123456");
		ShopDetailActivity detail = open("5");
		click(detail, R.id.shopdetail_follow_btn);
		// The first confirmation adds a member row for user 2 at store 5, and the toast names the
		// card level granted.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("加入会员成功，您已成为悦足足道的金卡会员");
		assertTrue(server.state().table("members").stream()
				.anyMatch(m -> "2".equals(m.get("userid")) && "5".equals(m.get("store_id"))));

		click(detail, R.id.shopdetail_follow_btn);
		// Confirming again for the same shop gets the already-a-member message.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForToast("您已经是悦足足道的会员了");
	}

	@Test
	public void withoutALoginCommentingPayingAndJoiningOpenTheLoginScreen() {
		ShopDetailActivity detail = open("2");
		// Each of the three buttons must start the login screen when nobody is logged in. The pay
		// dialog must not be left showing afterwards.
		for (int button : new int[] { R.id.comment_btn, R.id.pay_btn, R.id.shopdetail_follow_btn }) {
			click(detail, button);
			assertEquals(LoginActivity.class.getName(), nextStarted(detail).getComponent().getClassName());
		}
		assertFalse(detail.baseDialog.isShowing());
	}

	@Test
	public void aStaleTokenOnTheSellerPageLeadsBackToTheLoginScreen() {
		login("13900000002", "123456");
		// A wrong stored password makes the seller page's request fail. The page finishes, opens
		// login, toasts that the login expired and leaves the user logged out.
		com.torbebex.mobile.de.DE.setUserPassword("stale");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), SellerDetailActivity.class);
		intent.putExtra("store_id", "1");
		SellerDetailActivity seller = Robolectric.buildActivity(SellerDetailActivity.class, intent).setup().get();
		waitFor(seller::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted(seller).getComponent().getClassName());
		assertEquals("登录已失效，请重新登录", ShadowToast.getTextOfLatestToast());
		assertFalse(com.torbebex.mobile.de.DE.isLogin());
	}

	@Test
	public void fromTakeoutTheDetailOffersNoOrderingAndAScanOpensThePayDialogAtOnce() {
		login("13800000000", "123456");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class);
		intent.putExtra("company_id", "1");
		// canOrder false must hide the order button. fromZxing set makes the pay dialog show
		// during setup, and its member-grade line then fills in for the logged-in user.
		intent.putExtra("canOrder", false);
		intent.putExtra("fromZxing", "1");
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
		assertEquals(android.view.View.GONE, detail.findViewById(R.id.prodetail_order_btn).getVisibility());
		assertTrue(detail.baseDialog.isShowing());
		waitFor(() -> ((android.widget.TextView) detail.baseDialog.findViewById(R.id.shopdetail_pay_hydj)).getText()
				.toString().startsWith("金卡会员"));
	}
}
