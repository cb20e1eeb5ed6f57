/*
 * Exercises paying at a shop and sharing it, comparing the user's coin balance (the kb column of
 * users) and the payments table before and after. The detail's pay dialog is used in two presses
 * of one button: the first asks for a quote and fills in the cash and coin figures, the second
 * submits. The user-pay screen does the same through calculate and its confirm dialog. Sharing
 * twice checks that the credit named in the toast is what the balance gains, and that a repeat
 * share adds nothing.
 */
package com.lanbetra.xikou.ui.activity.detail;

import static com.lanbetra.xikou.ui.activity.detail.ShopDetailActivityTest.open;
import static com.lanbetra.xikou.ui.activity.detail.ShopDetailActivityTest.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;

public class PayAndShareTest extends AppTestBase {

	/**
	 * Reads the user's coin balance, stored as a string; callers parse it to compare numbers.
	 */
	private static String kb(String userId) {
		return (String) row("users", "userid", userId).get("kb");
	}

	private static long payments(String userId) {
		// Counts that user's payment records, so a new payment shows as a rise of exactly one.
		return server.state().table("payments").stream().filter(p -> userId.equals(p.get("userid"))).count();
	}

	private static void dialogClick(Dialog dialog, int id) {
		// Runs the main looper for one second of simulated time so posted work on the dialog has
		// finished before the click lands.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		dialog.findViewById(id).performClick();
	}

	@Test
	public void aPaymentIsQuotedThenPaidAndTheCoinsAndRecordsChange() {
		login("13800000000", "123456");
		int coins = Integer.parseInt(kb("1"));
		long records = payments("1");
		ShopDetailActivity detail = open("1");
		click(detail, R.id.pay_btn);
		Dialog pay = detail.baseDialog;
		// The dialog's available-coins field must show the stored balance with the unit suffix
		// before any amount is entered.
		waitFor(() -> ((TextView) pay.findViewById(R.id.shopdetail_pay_kyxkb)).getText().toString().equals(coins + "个"));

		((TextView) pay.findViewById(R.id.shopdetail_pay_should)).setText("100");
		// The first press quotes. For 100 the dialog must show ¥88 to pay and 12 coins to deduct,
		// and 88 + 12 = 100.
		dialogClick(pay, R.id.shopdetail_pay_btn);
		waitFor(() -> ((TextView) pay.findViewById(R.id.shopdetail_pay_fkjr)).getText().toString().equals("￥88元"));
		assertEquals("12个", ((TextView) pay.findViewById(R.id.shopdetail_pay_kcxkb)).getText().toString());

		// The second press submits. The dialog closes, the balance drops by the quoted 12, and one
		// payment of money 100 with status 0 is stored.
		dialogClick(pay, R.id.shopdetail_pay_btn);
		waitForToast("提交成功，请联系商家确认消费！");
		assertFalse(pay.isShowing());
		assertEquals(String.valueOf(coins - 12), kb("1"));
		assertEquals(records + 1, payments("1"));
		Map<String, Object> last = server.state().table("payments").get(server.state().table("payments").size() - 1);
		assertEquals("100", last.get("money"));
		assertEquals("0", last.get("status"));
	}

	@Test
	public void aWrongAmountIsRefusedAndMissingCoinsAreReported() {
		login("13900000001", "123456");
		ShopDetailActivity detail = open("1");
		click(detail, R.id.pay_btn);
		Dialog pay = detail.baseDialog;
		((TextView) pay.findViewById(R.id.shopdetail_pay_should)).setText("0100");
		// An amount typed with a leading zero is refused with a toast asking for a correct amount.
		dialogClick(pay, R.id.shopdetail_pay_btn);
		assertEquals("尊敬的客户，请输入正确的消费金额！", ShadowToast.getTextOfLatestToast());

		login("13900000002", "123456");
		// Gives user 3 a grade-3 card at store 9 before the detail opens. The quote for 5000 then
		// comes to ¥3500, and the second press reports too few coins and closes the dialog.
		server.state().table("members").add(new java.util.HashMap<String, Object>(Map.of(
				"userid", "3", "store_id", "9", "grade", "3", "cardnumber", "XK-T", "createtime", "")));
		ShopDetailActivity dear = open("9");
		click(dear, R.id.pay_btn);
		Dialog expensive = dear.baseDialog;
		((TextView) expensive.findViewById(R.id.shopdetail_pay_should)).setText("5000");
		dialogClick(expensive, R.id.shopdetail_pay_btn);
		waitFor(() -> ((TextView) expensive.findViewById(R.id.shopdetail_pay_fkjr)).getText().toString().equals("￥3500元"));
		dialogClick(expensive, R.id.shopdetail_pay_btn);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("喜扣币余额不足"));
		assertFalse(expensive.isShowing());
	}

	@Test
	public void sharingAShopCreditsTheRewardTheServerReports() {
		login("13900000002", "123456");
		int coins = Integer.parseInt(kb("3"));
		ShopDetailActivity detail = open("7");
		click(detail, R.id.common_function_btn);
		// Shares the shop. The toast names the coins credited, and the rise in kb must be positive
		// and appear in that toast.
		dialogClick(detail.baseDialog, R.id.tv_message);
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("喜扣币"));
		String reward = ShadowToast.getTextOfLatestToast();
		int credited = Integer.parseInt(kb("3")) - coins;
		assertTrue(reward, credited > 0 && reward.contains(String.valueOf(credited)));

		click(detail, R.id.common_function_btn);
		dialogClick(detail.baseDialog, R.id.tv_message);
		// A second share waits for any different toast. The balance must still be only the first
		// credit above the start.
		waitFor(() -> !reward.equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(coins + credited, Integer.parseInt(kb("3")));
	}

	@Test
	public void theUserPayScreenQuotesAndPaysWithCoins() {
		login("13800000000", "123456");
		int coins = Integer.parseInt(kb("1"));
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPayActivity.class);
		intent.putExtra("store_id", "1");
		UserPayActivity pay = Robolectric.buildActivity(UserPayActivity.class, intent).setup().get();
		// The user-pay screen must show the same stored balance before an amount is typed.
		waitFor(() -> text(pay, R.id.tv_account_balance_xkbi).equals(coins + "个"));
		type(pay, R.id.et_consume_allmoney, "200");
		type(pay, R.id.et_consume_bdz_money, "0");
		pay.calculate(null);
		waitFor(() -> pay.dialog_calc != null && pay.dialog_calc.isShowing());
		// For 200 with 0 in the second amount field, the dialog asks for 24 coins. Confirming then
		// deducts exactly 24 from kb.
		assertEquals("需要喜扣币：24", ((TextView) pay.dialog_calc.findViewById(R.id.tv_consume_result_needxikoubi)).getText().toString());
		pay.dialog_calc.findViewById(R.id.dialog_button_ok).performClick();
		waitFor(pay::isFinishing);
		assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
		assertEquals(String.valueOf(coins - 24), kb("1"));
	}
}
