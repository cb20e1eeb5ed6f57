/*
 * Opens a shop's deal list the way the shop detail opens it, waits for the deals to load, and
 * reads the list footer to check when pulling up offers another page. Store "1" has two deals and
 * its footer shows the no-more-data text, while a seeded store with thirty deals hides the footer.
 */
package com.lanbetra.xikou.ui.activity.groupbuy;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class GroupListActivityTest extends AppTestBase {

	/** The footer of a shop's deal list, opened as the shop's detail opens it, once the deals are shown. */
	private static TextView footerOfDeals(String storeId, int count) {
		// The store_id extra selects whose deals load. The count must equal the loaded total
		// exactly, or the condition given to waitFor is never met.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), GroupListActivity.class);
		intent.putExtra("store_id", storeId);
		GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class, intent).setup().get();
		PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.pulllist);
		waitFor(() -> pull.getRefreshableView().getAdapter().getCount() == count);
		// The footer is read as the pull-to-refresh view's child at index 2, so this depends on
		// that child order.
		return (TextView) pull.getChildAt(2);
	}

	@Test
	public void onlyAFullPageOffersMoreToPullUp() {
		ensureServer();
		assertEquals("没有更多数据了", footerOfDeals("1", 2).getText().toString());

		// Seeds shop 901 into the server state, then thirty deals with group ids 900 to 929 (900 +
		// i for i from 0 to 29).
		server.state().insert("shops", "store_id", "901", "name", "整页团购商家", "city", "湘潭市", "lat", "27.83", "lng", "112.94");
		for (int i = 0; i < 30; i++) {
			server.state().insert("deals", "group_id", String.valueOf(900 + i), "store_id", "901", "group_name", "团购" + i,
					"group_price", "10", "orgprice", "20", "buyer_num", "0", "surplus_number", "5", "group_limit", "1");
		}
		assertEquals(View.GONE, footerOfDeals("901", 30).getVisibility());
	}
}
