/*
 * Exchanges points for goods through the list and detail screens against the test server, then
 * checks the balance, the stock, the points record and the exchange notes. The goods land in the
 * static Constant.mProList_jifenduihuan list, which the helpers both wait on and search by name,
 * so the list is cleared before each test. The detail page keeps the points it was opened with, so
 * one case shows the server refusing an exchange the page allowed. Another shows the page refusing
 * on its own. Logged-out users are sent to the login from both the exchange button and the points
 * record.
 */
package com.lanbetra.xikou.ui.activity.jifenexchange;

import static com.lanbetra.xikou.ui.activity.couponclubcard.CouponOrderTest.confirm;
import static com.lanbetra.xikou.ui.activity.couponclubcard.CouponOrderTest.shownRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.activity.personalcenter.Goods_Notes_Activity;
import com.lanbetra.xikou.ui.activity.spentrecord.JifengRecordActivity;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.torbebex.mobile.de.DE;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class JinfenExchangeOrderTest extends AppTestBase {

	/**
	 * Reads the user's points straight from the server's users table, as the string stored there.
	 */
	private static String points(String userId) {
		return (String) server.state().find("users", "userid", userId).get("jifen");
	}

	private static String field(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Before
	public void notCached() {
		Constant.mProList_jifenduihuan.clear();
		MainActivity.initCity = "长沙市";
	}

	private static JinfenExchangeOrder open(Intent intent) {
		JinfenExchangeOrder goods = Robolectric.buildActivity(JinfenExchangeOrder.class, intent).setup().get();
		waitFor(() -> !Constant.mProList_jifenduihuan.isEmpty());
		return goods;
	}

	/** Opens the good's detail as a tap on its row does. */
	private static ProductDetailPage detail(JinfenExchangeOrder goods, String name) {
		ListView list = ((PullToRefreshListView) goods.findViewById(R.id.pulllist)).getRefreshableView();
		int index = -1;
		// Finds the good's position in the static list; if a name appears twice, the last match
		// wins. That position is then tapped as the list row, so the rows must appear in the same
		// order as the list.
		for (int i = 0; i < Constant.mProList_jifenduihuan.size(); i++) {
			if (name.equals(Constant.mProList_jifenduihuan.get(i).get("goods_name"))) {
				index = i;
			}
		}
		list.performItemClick(null, index, index);
		// The detail is built from the intent the row tap started. It counts as ready once its
		// title shows the good's name.
		ProductDetailPage page = Robolectric.buildActivity(ProductDetailPage.class, nextStarted(goods)).setup().get();
		waitFor(() -> text(page, R.id.tv_shopname).equals(name));
		return page;
	}

	@Test
	public void anItemIsExchangedFromTheHomeScreenThePointsDropAndTheExchangeIsListed() {
		login("13800000000", "123456");
		int before = Integer.parseInt(points("1"));
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(home, R.id.iv_exchange);
		JinfenExchangeOrder goods = open(nextStarted(home));
		assertEquals(4, Constant.mProList_jifenduihuan.size());

		ProductDetailPage page = detail(goods, "中杯拿铁一杯");
		// The list hands the user's current points to the detail as a string in the "jifen" extra.
		assertEquals(String.valueOf(before), page.getIntent().getStringExtra("jifen"));
		assertEquals("100", text(page, R.id.tv_exchangePrice));
		assertEquals("麦田咖啡", text(page, R.id.tv_companyName));
		assertEquals(2, ((LinearLayout) page.findViewById(R.id.linear_showCompanyImage)).getChildCount());
		click(page, R.id.bt_jinfenExchange);
		// confirm answers the confirmation dialog that the exchange button raises.
		confirm();
		waitForToast("兑换成功,已向你手机发送兑换码，请稍后..");
		// The coffee costs 100 points, so a balance of 500 would read "400" afterwards.
		assertEquals(String.valueOf(before - 100), points("1"));
		// One exchange leaves good 1 with a stock of 19 in the server state.
		assertEquals("19", server.state().find("duihuan_goods", "goods_id", "1").get("goods_number"));

		click(goods, R.id.bt_selectRecord);
		JifengRecordActivity record = Robolectric.buildActivity(JifengRecordActivity.class, nextStarted(goods)).setup().get();
		View spent = shownRow((ListView) record.findViewById(R.id.morecomment_listview), R.id.item_record_name, "兑换商品：中杯拿铁一杯");
		assertEquals("-100", field(spent, R.id.item_discount_num));

		Intent notes = new Intent(RuntimeEnvironment.getApplication(), Goods_Notes_Activity.class);
		Goods_Notes_Activity exchanges = Robolectric.buildActivity(Goods_Notes_Activity.class, notes).setup().get();
		ListView list = (ListView) exchanges.findViewById(R.id.listnote_notes_listview);
		View row = shownRow(list, R.id.goods_notes_goods, "商品：中杯拿铁一杯");
		assertEquals("未兑换", field(row, R.id.goods_notes_state));
		// The exchange code shown in the notes equals the last SMS code the test server holds for
		// that phone.
		assertEquals(server.lastSmsCode("13800000000"), field(row, R.id.goods_notes_number));
		assertEquals("店铺：麦田咖啡", field(row, R.id.goods_notes_storename));
	}

	@Test
	public void anItemCostingMorePointsThanTheUserHasIsNotExchanged() {
		login("13900000001", "123456");
		// Sets the balance to 40 in the server state after login. The water exchange from the list
		// then leaves 10, so the water costs 30.
		server.state().find("users", "userid", "2").put("jifen", "40");
		JinfenExchangeOrder goods = open(new Intent(RuntimeEnvironment.getApplication(), JinfenExchangeOrder.class));
		ListView list = ((PullToRefreshListView) goods.findViewById(R.id.pulllist)).getRefreshableView();
		// The exchange button inside the list row exchanges without opening the detail.
		shownRow(list, R.id.tv_shopname, "矿泉水一箱").findViewById(R.id.bt_jinfenExchange).performClick();
		confirm();
		waitForToast("兑换成功,已向你手机发送兑换码，请稍后..");
		assertEquals("10", points("2"));

		// the detail page still holds the 40 points the list showed: the server refuses
		ProductDetailPage water = detail(goods, "矿泉水一箱");
		click(water, R.id.bt_jinfenExchange);
		confirm();
		waitForToast("兑换失败:积分不足，当前只有10积分");
		assertEquals("10", points("2"));

		ProductDetailPage coffee = detail(goods, "中杯拿铁一杯");
		// Clears earlier dialogs, so the null check below proves that this click raised none.
		ShadowAlertDialog.reset();
		click(coffee, R.id.bt_jinfenExchange);
		// The page holds 40 points and the price is 100, so the page refuses by itself: a toast
		// and no dialog.
		assertEquals("你的积分不足，无法兑换！", ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void thePointsRecordOpensInACityWithNothingToExchange() {
		login("13800000000", "123456");
		MainActivity.initCity = "北京市";
		// Built without open, because in this city the list stays empty and open's wait would
		// never end. The fail layout appearing marks the load as finished.
		JinfenExchangeOrder goods = Robolectric.buildActivity(JinfenExchangeOrder.class).setup().get();
		waitFor(() -> goods.findViewById(R.id.linear_showFail).getVisibility() == View.VISIBLE);
		click(goods, R.id.bt_selectRecord);
		assertEquals(JifengRecordActivity.class.getName(), nextStarted(goods).getComponent().getClassName());
	}

	@Test
	public void exchangingAndThePointsRecordNeedALogin() {
		// Empty id and password leave DE logged out for the screens below.
		DE.setUserId("");
		DE.setUserPassword("");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailPage.class);
		intent.putExtra("goods_id", "2");
		// The detail is opened directly with good 2 and zero points, instead of through the list.
		intent.putExtra("jifen", "0");
		ProductDetailPage page = Robolectric.buildActivity(ProductDetailPage.class, intent).setup().get();
		waitFor(() -> text(page, R.id.tv_shopname).equals("矿泉水一箱"));
		click(page, R.id.bt_jinfenExchange);
		assertEquals(LoginActivity.class.getName(), nextStarted(page).getComponent().getClassName());

		JifengRecordActivity record = Robolectric.buildActivity(JifengRecordActivity.class).setup().get();
		// The points record finishes itself and starts the login.
		waitFor(record::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted(record).getComponent().getClassName());
	}
}
