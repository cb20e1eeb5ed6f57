package com.lanbetra.xikou.ui.activity.detail;

import android.content.Intent;
import android.widget.RadioButton;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** A payment and a comment made on the shop's screens, for the tests of the screens that list them. */
public class DetailSteps extends AppTestBase {

	/** Pays the amount at the shop, using the gold; returns the new record's id. */
	public static String pay(String storeId, String money, String gold) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserPayActivity.class);
		intent.putExtra("store_id", storeId);
		UserPayActivity pay = Robolectric.buildActivity(UserPayActivity.class, intent).setup().get();
		waitFor(() -> text(pay, R.id.tv_account_balance_xkbi).length() > 0);
		type(pay, R.id.et_consume_allmoney, money);
		type(pay, R.id.et_consume_bdz_money, "0");
		pay.calculate(null);
		waitFor(() -> pay.dialog_calc != null && pay.dialog_calc.isShowing());
		((TextView) pay.dialog_calc.findViewById(R.id.et_consume_gold)).setText(gold);
		pay.dialog_calc.findViewById(R.id.dialog_button_ok).performClick();
		waitFor(pay::isFinishing);
		List<Map<String, Object>> payments = server.state().table("payments");
		return (String) payments.get(payments.size() - 1).get("id");
	}

	/** Comments on the shop from its detail screen, rating everything the same. */
	public static void comment(String storeId, float rating, String content) {
		ShopDetailActivity detail = ShopDetailActivityTest.open(storeId);
		click(detail, R.id.comment_btn);
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, nextStarted(detail)).setup().get();
		for (int bar : new int[] { R.id.serviceRB, R.id.tasteRB, R.id.environmentRB, R.id.environmentXJB }) {
			((RatingBar) comment.findViewById(bar)).setRating(rating);
		}
		((RadioButton) comment.findViewById(R.id.comment_all_my)).setChecked(true);
		type(comment, R.id.commentTV, content);
		click(comment, R.id.submit);
		waitFor(comment::isFinishing);
	}
}
