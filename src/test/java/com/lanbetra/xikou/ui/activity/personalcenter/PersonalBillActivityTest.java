/*
 * Checks the gold bill. Gold spent on a payment appears under the expense tab, a friend's
 * commission appears under the income tab, and the rules page states the rate.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import static com.lanbetra.xikou.ui.activity.detail.DetailSteps.pay;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.listed;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.merchant;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.rowView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordDiscActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

public class PersonalBillActivityTest extends AppTestBase {

	/**
	 * Returns the first list item whose given key and gold field both match, or null when none
	 * does. The tests wait on and assert that null.
	 */
	private static Map<?, ?> gold(ListView list, String key, String value, String gold) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Map<?, ?> item = (Map<?, ?>) list.getAdapter().getItem(i);
			if (value.equals(item.get(key)) && gold.equals(item.get("gold"))) {
				return item;
			}
		}
		return null;
	}

	@Test
	public void goldSpentOnAPaymentAndAFriendsCommissionAreListedUnderTheirTabs() {
		login("13900000001", "123456");
		// The first user pays 100 with no gold, and the merchant confirms it. This earns the
		// second user a commission of 5% of 100, the +5 looked for below.
		String friends = pay("1", "100", "0");
		merchant("confirmpay", friends);
		login("13800000000", "123456");
		// The second user then pays 100 and spends 5 gold, which is the −5 entry.
		pay("1", "100", "5");

		// The bill takes the name, gold and avatar from these extras, so its header shows the 50
		// passed here.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PersonalBillActivity.class);
		intent.putExtra("user_name", "喜扣体验用户");
		intent.putExtra("user_gold", "50");
		intent.putExtra("user_avatar", server.baseUrl() + "img/user1_avatar.png");
		PersonalBillActivity bill = Robolectric.buildActivity(PersonalBillActivity.class, intent).setup().get();
		assertEquals("50金币", text(bill, R.id.tv_gold));
		ListView list = (ListView) bill.findViewById(R.id.morecomment_listview);
		// Before any tab is picked, both entries are listed together.
		waitFor(() -> gold(list, "shoper_name", "老街坊火锅", "-5") != null && gold(list, "username", "吃货小王", "+5") != null);

		// The expense tab drops the income entry, and its disappearance marks the reload as done.
		click(bill, R.id.linear_expend);
		waitFor(() -> gold(list, "username", "吃货小王", "+5") == null);
		Map<?, ?> spent = gold(list, "shoper_name", "老街坊火锅", "-5");
		assertEquals("-5金币", ((TextView) rowView(list, spent).findViewById(R.id.gold)).getText().toString());

		click(bill, R.id.linear_income);
		waitFor(() -> gold(list, "username", "吃货小王", "+5") != null);
		assertNull(gold(list, "shoper_name", "老街坊火锅", "-5"));
		TextView commission = (TextView) rowView(list, gold(list, "username", "吃货小王", "+5")).findViewById(R.id.tv_CompanyName);
		assertEquals("好友吃货小王消费提成", commission.getText().toString());

		// The rules page opens with type gb and states the 5% commission that produced the +5
		// above.
		click(bill, R.id.tv_showDisc);
		Intent rules = nextStarted(bill);
		assertEquals("gb", rules.getStringExtra("type"));
		SpentRecordDiscActivity disc = Robolectric.buildActivity(SpentRecordDiscActivity.class, rules).setup().get();
		assertEquals("金币说明", text(disc, R.id.common_title_tx));
		assertTrue(text(disc, R.id.tv_disc).contains("实付金额5%的金币提成"));
	}
}
