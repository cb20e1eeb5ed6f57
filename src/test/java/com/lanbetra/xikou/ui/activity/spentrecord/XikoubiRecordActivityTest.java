/*
 * Checks the coin record screen. A payment's coin deduction appears in the first tab. The
 * registration gift appears only after switching to the my_jilu4 tab, which also still lists the
 * payment. Rows are found by their mark text through the shared listed and rowView helpers.
 */
package com.lanbetra.xikou.ui.activity.spentrecord;

import static com.lanbetra.xikou.ui.activity.detail.DetailSteps.pay;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.listed;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.open;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.rowView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class XikoubiRecordActivityTest extends AppTestBase {

	@Test
	public void aPaymentsCoinsAreListedInTheWeekAndOlderRecordsOnlyUnderAll() {
		login("13800000000", "123456");
		pay("1", "100", "0");
		XikoubiRecordActivity coins = open(XikoubiRecordActivity.class);
		ListView list = (ListView) coins.findViewById(R.id.morecomment_listview);
		waitFor(() -> listed(list, "mark", "在老街坊火锅消费抵扣") != null);
		// The first tab button reads as the past week.
		assertEquals("近一周", coins.btn1.getText().toString());
		TextView amount = (TextView) rowView(list, listed(list, "mark", "在老街坊火锅消费抵扣")).findViewById(R.id.item_discount_num);
		// Paying 100 at shop 1 is listed as a deduction of 12 coins.
		assertEquals("-12", amount.getText().toString());
		assertNull(listed(list, "mark", "注册赠送"));

		click(coins, R.id.my_jilu2);
		// Waits for the loading dialog to close, so the check below reads the loaded my_jilu2 list
		// rather than the previous one.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(listed(list, "mark", "注册赠送"));
		click(coins, R.id.my_jilu4);
		waitFor(() -> listed(list, "mark", "注册赠送") != null);
		// The registration gift shows as a credit of 150 with a plus sign.
		assertEquals("+150", ((TextView) rowView(list, listed(list, "mark", "注册赠送")).findViewById(R.id.item_discount_num)).getText().toString());
		assertNotNull(listed(list, "mark", "在老街坊火锅消费抵扣"));
	}
}
