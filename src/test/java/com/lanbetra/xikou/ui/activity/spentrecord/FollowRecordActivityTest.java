/*
 * Checks the followed-shops screen for two accounts. The first has three follows, and the test
 * asserts their rows, their order and the click-through to the shop detail. The second has none
 * and must show the empty page. Screens are opened and rows rendered through the helpers of
 * SpentRecordActivityTest.
 */
package com.lanbetra.xikou.ui.activity.spentrecord;

import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.open;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.rowView;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class FollowRecordActivityTest extends AppTestBase {

	@Test
	public void theShopsIFollowAreListedLatestFirstAndARowOpensTheShop() {
		login("13800000000", "123456");
		FollowRecordActivity follows = open(FollowRecordActivity.class);
		ListView list = (ListView) follows.findViewById(R.id.morecomment_listview);
		// Waiting on the count rather than a fixed delay lets the asynchronous load finish.
		waitFor(() -> list.getAdapter().getCount() == 3);
		// The row is inflated fresh from the adapter, so its text views can be read without the
		// list being laid out.
		View first = rowView(list, (Map<?, ?>) list.getAdapter().getItem(0));
		assertEquals("江畔牛排西餐厅", ((TextView) first.findViewById(R.id.tx_item_follow_name)).getText().toString());
		assertEquals("岳麓区潇湘中路210号", ((TextView) first.findViewById(R.id.tx_item_follow_address)).getText().toString());
		assertEquals("麦田咖啡", ((Map<?, ?>) list.getAdapter().getItem(1)).get("name"));
		assertEquals("湘味小馆", ((Map<?, ?>) list.getAdapter().getItem(2)).get("name"));

		// The click passes the rendered row and position 0, so the started intent carries the
		// first shop's company_id.
		list.performItemClick(first, 0, 0);
		Intent shop = nextStarted(follows);
		assertEquals("4", shop.getStringExtra("company_id"));
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, shop).setup().get();
		waitFor(() -> text(detail, R.id.prodetail_shopname_tx).equals("江畔牛排西餐厅"));
	}

	@Test
	public void withNoFollowsTheEmptyPageShows() {
		login("13900000002", "123456");
		FollowRecordActivity follows = open(FollowRecordActivity.class);
		waitFor(() -> follows.findViewById(R.id.morecomment_no_data_page).getVisibility() == View.VISIBLE);
		// The adapter exists but holds nothing, so its count is 0.
		assertEquals(0, ((ListView) follows.findViewById(R.id.morecomment_listview)).getAdapter().getCount());
	}
}
