/*
 * Walks group-buy deals through listing, detail, buying, order states and comments, checking the
 * server's deals, tuanorders and comments tables at each step. detail builds the deal screen and
 * waits for its name; commit reaches the commit screen through a deal detail's buy button. submit
 * requests an SMS code, types the one the server recorded unless a code is given, and confirms.
 * shopSets calls the server's state endpoint to do what only a shop could, and tab switches the
 * order list's pager and waits for a row count.
 */
package com.lanbetra.xikou.ui.activity.groupbuy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.groupbuy.orderlist.GroupOrderListActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class GroupBuyTest extends AppTestBase {

	/**
	 * Same lookup as the detail tests: the first matching row, or NoSuchElementException when none
	 * matches.
	 */
	static Map<String, Object> row(String table, String key, String value) {
		return server.state().table(table).stream().filter(r -> value.equals(r.get(key))).findFirst().get();
	}

	/** Opens the deal's detail as the list and the order lists do, once it has loaded. */
	static GroupBuyDetailActivity detail(Intent intent) {
		GroupBuyDetailActivity detail = Robolectric.buildActivity(GroupBuyDetailActivity.class, intent).setup().get();
		// The deal's name is filled only after the server answers, so a non-empty name means the
		// detail has loaded.
		waitFor(() -> text(detail, R.id.tv_groupdetail_name).length() > 0);
		return detail;
	}

	/** The commit screen as the detail's buy button opens it. */
	static GroupCommitActivity commit(String groupId) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupBuyDetailActivity.class);
		intent.putExtra("group_id", groupId);
		GroupBuyDetailActivity detail = detail(intent);
		click(detail, R.id.btn_groupdetail_buy);
		// Builds the commit screen from the intent the buy button started, so it receives the
		// deal's extras exactly as the app passes them.
		return Robolectric.buildActivity(GroupCommitActivity.class, nextStarted(detail)).setup().get();
	}

	/** Asks for a code, types the one "sent" (or the given one) and confirms the order. */
	static void submit(GroupCommitActivity commit, String code) {
		click(commit, R.id.btn_group_commit_get_identifycode);
		String mobile = text(commit, R.id.et_group_commit_mobile);
		// The toast quotes the mobile field's number. Waiting for it makes sure the code was sent
		// before the server's last code for that number is read.
		waitForToast("验证码已发送到" + mobile + "，10分钟内有效");
		// Null means the server's last code for the mobile, a valid one; passing a code lets a
		// test force a wrong one.
		type(commit, R.id.et_group_commit_identifycode, code != null ? code : server.lastSmsCode(mobile));
		click(commit, R.id.btn_group_commit);
		// Ordering asks for confirmation in an alert; its positive button sends the order.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void aDealOpenedFromTheShopsListIsBought() {
		login("13800000000", "123456");
		Intent fromShop = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class);
		fromShop.putExtra("company_id", "1");
		ShopDetailActivity shop = Robolectric.buildActivity(ShopDetailActivity.class, fromShop).setup().get();
		// The group-buy entry's label must name the shop's deal count, 2 here, before it is
		// clicked.
		waitFor(() -> text(shop, R.id.tv_shopdetail_tuangou).equals("查看商家2团购信息"));
		click(shop, R.id.prodetail_tuangou_layout);
		GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, nextStarted(shop)).setup().get();
		ListView rows = ((com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView) list
				.findViewById(R.id.pulllist)).getRefreshableView();
		waitFor(() -> rows.getAdapter().getCount() >= 2);
		assertEquals("双人牛油火锅套餐", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("group_name"));
		assertEquals("四人毛肚鸭肠欢聚套餐", ((Map<?, ?>) rows.getAdapter().getItem(1)).get("group_name"));
		// Clicking the first row opens the deal of group 1, which the seeded data lists first.
		rows.performItemClick(null, 0, 0);

		GroupBuyDetailActivity detail = detail(nextStarted(list));
		// Stock left before buying, so the check after the purchase can expect it to fall by the
		// number bought.
		int left = Integer.parseInt((String) row("deals", "group_id", "1").get("surplus_number"));
		assertEquals("双人牛油火锅套餐", text(detail, R.id.tv_groupdetail_name));
		// The price line shows ¥128 against the original ¥198 with the discount; 128 / 198 ≈ 0.65,
		// shown as 6.5折.
		assertEquals("¥128  原价¥198  6.5折", text(detail, R.id.tv_groupdetail_price));
		assertEquals("老街坊火锅  天心区黄兴南路步行街12号", text(detail, R.id.location));
		click(detail, R.id.layout_groupdetail_phone);
		assertEquals("tel:0731-81001111", nextStarted(detail).getDataString());
		click(detail, R.id.btn_groupdetail_buy);
		// The buy intent carries group id, price, remaining stock and the per-person limit, which
		// the commit screen uses to cap the count.
		Intent buy = nextStarted(detail);
		assertEquals("1", buy.getStringExtra("group_id"));
		assertEquals("128", buy.getStringExtra("price"));
		assertEquals(String.valueOf(left), buy.getStringExtra("surplus_number"));
		assertEquals("2", buy.getStringExtra("group_limit"));

		GroupCommitActivity commit = Robolectric.buildActivity(GroupCommitActivity.class, buy).setup().get();
		assertEquals("13800000000", text(commit, R.id.et_group_commit_mobile));
		// A second add would exceed the limit of 2. It is refused with a toast, the count stays 2,
		// and the total is 2 × 128 = 256.0.
		click(commit, R.id.btn_group_commit_add);
		click(commit, R.id.btn_group_commit_add);
		assertEquals("每人最多只能买2个", ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(commit, R.id.tv_group_commit_number));
		assertEquals("256.0", text(commit, R.id.tv_group_commit_total_money));
		submit(commit, null);
		waitFor(commit::isFinishing);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("抢购成功"));
		// Stock falls by 2, and one order of 2 at 256 with state 1 is stored for user 1.
		assertEquals(String.valueOf(left - 2), row("deals", "group_id", "1").get("surplus_number"));
		Map<String, Object> order = row("tuanorders", "group_id", "1");
		assertEquals("1", order.get("userid"));
		assertEquals("2", order.get("number"));
		assertEquals("256", order.get("price"));
		assertEquals("1", order.get("state"));

		// Calling onResume again makes the screen re-read the deal. Its remaining line must then
		// show the stock less 2.
		detail.onResume();
		waitFor(() -> text(detail, R.id.tv_groupdetail_number).contains("剩余" + (left - 2)));
	}

	/** What only the shop does: marks my order used (3) or void (2). */
	static void shopSets(String orderId, String state) throws Exception {
		// Calls the server's state endpoint directly; the JSON answer must contain err_code 0.
		java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(server.baseUrl()
				+ "stub/orderlist/tuanstate?order_id=" + orderId + "&state=" + state).openConnection();
		assertTrue(new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"err_code\":0"));
	}

	/** The list of the order list's tab (0 unpaid, 1 finished, 2 void) once it has loaded. */
	static ListView tab(GroupOrderListActivity orders, int tab, int rows) {
		// Tabs 0 and 1 click the unpaid and finished headers; any other value clicks the void
		// header.
		orders.findViewById(tab == 0 ? R.id.tv_weikukuan : tab == 1 ? R.id.tv_finish : R.id.tv_cancel).performClick();
		// ViewPager pages are tagged android:switcher:<pager id>:<position>, so the tab's page is
		// found by its position.
		Fragment page = orders.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.viewPager_group_orderlist + ":" + tab);
		ListView list = (ListView) page.getView().findViewById(R.id.lv_group_order_list);
		waitFor(() -> list.getAdapter().getCount() == rows);
		return list;
	}

	@Test
	public void aBoughtDealIsInMyUnpaidOrdersThenFinishedAndCommentedOn() throws Exception {
		login("13900000001", "123456");
		submit(commit("3"), null);
		waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("抢购成功"));
		String orderId = (String) row("tuanorders", "group_id", "3").get("order_id");

		GroupOrderListActivity orders = Robolectric.buildActivity(GroupOrderListActivity.class).setup().get();
		ListView unpaid = tab(orders, 0, 1);
		// getView builds a fresh row from the adapter, so its texts can be checked without laying
		// out the list.
		View item = unpaid.getAdapter().getView(0, null, unpaid);
		assertEquals("商家:湘味小馆", ((TextView) item.findViewById(R.id.tv_group_order_name)).getText().toString());
		assertEquals("未支付", ((TextView) item.findViewById(R.id.tv_group_order_zhifu)).getText().toString());
		// An unpaid order keeps its comment button invisible; INVISIBLE keeps the button's space.
		assertEquals(View.INVISIBLE, item.findViewById(R.id.btn_group_order_comment).getVisibility());
		unpaid.performItemClick(item, 0, 0);
		assertEquals("3", nextStarted(orders).getStringExtra("group_id"));

		// State 3 marks the order used. The list screen is rebuilt because the old one still holds
		// the earlier data.
		shopSets(orderId, "3");
		orders = Robolectric.buildActivity(GroupOrderListActivity.class).setup().get();
		// The unpaid tab must now be empty and the finished tab must hold this order.
		tab(orders, 0, 0);
		ListView finished = tab(orders, 1, 1);
		item = finished.getAdapter().getView(0, null, finished);
		assertEquals("已消费", ((TextView) item.findViewById(R.id.tv_group_order_zhifu)).getText().toString());
		item.findViewById(R.id.btn_group_order_comment).performClick();
		Intent write = nextStarted(orders);
		assertEquals(orderId, write.getStringExtra("order_id"));
		// The comment intent carries the order id and the deal's store id, 2 for group 3.
		assertEquals("2", write.getStringExtra("store_id"));

		GroupCommentActivity comment = Robolectric.buildActivity(GroupCommentActivity.class, write).setup().get();
		// All four rating bars are set to 5 before the text.
		for (int bar : new int[] { R.id.rb_group_comment_all, R.id.rb_group_comment_shop, R.id.rb_group_comment_service,
				R.id.rb_group_comment_xjb }) {
			((RatingBar) comment.findViewById(bar)).setRating(5);
		}
		type(comment, R.id.et_group_comment_content, "鱼头很嫩，团购很划算");
		click(comment, R.id.btn_group_order_submit);
		waitFor(comment::isFinishing);
		assertEquals("评论成功，感谢您的点评", ShadowToast.getTextOfLatestToast());
		// Commenting sets the order's comment_status to 1, and the stored comment's comment_all
		// must read 3 after these ratings.
		assertEquals("1", row("tuanorders", "order_id", orderId).get("comment_status"));
		assertEquals("3", row("comments", "comment_content", "鱼头很嫩，团购很划算").get("comment_all"));

		orders = Robolectric.buildActivity(GroupOrderListActivity.class).setup().get();
		finished = tab(orders, 1, 1);
		// On a rebuilt list, the finished order's comment button must now read as already
		// commented.
		assertEquals("已评论", ((TextView) finished.getAdapter().getView(0, null, finished)
				.findViewById(R.id.btn_group_order_comment)).getText().toString());
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupBuyDetailActivity.class);
		intent.putExtra("group_id", "3");
		GroupBuyDetailActivity detail = detail(intent);
		// The deal detail shows the latest comment as the user's name, a colon and the text.
		assertEquals("吃货小王：鱼头很嫩，团购很划算", text(detail, R.id.tv_groupdetail_comment));
		click(detail, R.id.groupdetail_comment_layout);
		GroupMoreCommentActivity more = Robolectric.buildActivity(GroupMoreCommentActivity.class, nextStarted(detail))
				.setup().get();
		ListView all = (ListView) more.findViewById(R.id.morecomment_listview);
		waitFor(() -> all.getAdapter().getCount() > 0);
		assertEquals("鱼头很嫩，团购很划算", ((Map<?, ?>) all.getAdapter().getItem(0)).get("content"));
	}

	@Test
	public void buyingChecksTheStockTheSmsCodeAndWhatIAlreadyBought() {
		login("13900000002", "123456");
		// Group 2 has one left, so adding is refused with a toast naming the remaining stock, and
		// the count stays 1.
		GroupCommitActivity lastOne = commit("2");
		click(lastOne, R.id.btn_group_commit_add);
		assertEquals("本次团购剩余1个", ShadowToast.getTextOfLatestToast());
		assertEquals("1", text(lastOne, R.id.tv_group_commit_number));

		GroupCommitActivity steak = commit("4");
		// Picks a code different from the last one sent. The order must fail with the wrong-code
		// toast and store nothing for group 4.
		submit(steak, "0000".equals(server.lastSmsCode("13900000002")) ? "1111" : "0000");
		waitForToast("验证码错误");
		assertTrue(server.state().table("tuanorders").stream().noneMatch(o -> "4".equals(o.get("group_id"))));
		// Submitting again with the real code succeeds and the screen finishes.
		submit(steak, null);
		waitFor(steak::isFinishing);

		GroupCommitActivity again = commit("4");
		// A second purchase of group 4 hits the per-person limit of 1. The table must still hold
		// only one order for it.
		submit(again, null);
		waitForToast("每人最多只能买1个，您已买过1个");
		assertEquals(1, server.state().table("tuanorders").stream().filter(o -> "4".equals(o.get("group_id"))).count());
	}

	@Test
	public void withoutALoginBuyingAndMyGroupOrdersOpenTheLoginScreen() {
		// Logged out, committing an order starts the login screen instead of ordering, and so does
		// opening the order list.
		DE.setUserId("");
		DE.setUserPassword("");
		GroupCommitActivity commit = commit("3");
		type(commit, R.id.et_group_commit_mobile, "13900000003");
		type(commit, R.id.et_group_commit_identifycode, "1234");
		click(commit, R.id.btn_group_commit);
		assertEquals(LoginActivity.class.getName(), nextStarted(commit).getComponent().getClassName());

		GroupOrderListActivity orders = Robolectric.buildActivity(GroupOrderListActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(orders).getComponent().getClassName());
	}
}
