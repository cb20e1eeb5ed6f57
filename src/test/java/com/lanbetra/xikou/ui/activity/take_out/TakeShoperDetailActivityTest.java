/*
 * Checks the shop detail screen and the per-dish rating flow, both reached from the menu that
 * TakeShoperFoodlistActivityTest.openMenu opens. Each result is compared with rows in the test
 * server's tables. The first test follows the shop-info tap to the detail activity and matches its
 * comment list against the stored comments of store 2. The second shows that a dish can be rated
 * only after an order for it has been placed, delivered and set to status 3. It then checks that
 * the new rating is stored and listed first.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.RatingBar;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

public class TakeShoperDetailActivityTest extends AppTestBase {

	@Test
	public void theShopChosenInTheListShowsItsReviewsNewestFirst() {
		TakeShoperFoodlistActivity menu = TakeShoperFoodlistActivityTest.openMenu();
		click(menu, R.id.linear_shopinfo);
		Intent intent = nextStarted(menu);
		assertEquals(TakeShoperDetailActivity.class.getName(), intent.getComponent().getClassName());
		TakeShoperDetailActivity detail = Robolectric.buildActivity(TakeShoperDetailActivity.class, intent).setup().get();
		assertEquals("湘味小馆", text(detail, R.id.tv_shopname));
		List<Map<String, Object>> stored = server.state().findAll("takeout_shop_comments", "store_id", "2");
		ListView list = (ListView) detail.findViewById(R.id.morecomment_listview);
		// The list fills asynchronously, so the test polls until the adapter count equals the
		// number of stored rows before reading any item.
		waitFor(() -> list.getAdapter().getCount() == stored.size());
		// The last stored row must appear at adapter position 0, so the list runs in reverse of
		// table order: with three stored comments, table index 2 shows first.
		assertEquals(stored.get(stored.size() - 1).get("comment"), ((Map<?, ?>) list.getAdapter().getItem(0)).get("comment"));
	}

	@Test
	public void aDishIsRatedOnlyOnceItsOrderHasArrived() {
		login("13900000002", "123456");
		TakeShoperFoodlistActivity menu = TakeShoperFoodlistActivityTest.openMenu();
		ListView dishes = TakeShoperFoodlistActivityTest.dishes(menu);
		dishes.performItemClick(null, TakeShoperFoodlistActivityTest.row(menu, "小炒黄牛肉"), 0);
		ListView comments = (ListView) menu.dialog_comment.findViewById(R.id.morecomment_listview);
		// The stored rating count is taken before anything is submitted, so later checks can
		// expect exactly one more row.
		int rated = server.state().findAll("takeout_food_comments", "food_id", "202").size();
		waitFor(() -> comments.getAdapter().getCount() == rated);
		menu.dialog_comment.findViewById(R.id.linear_takeoutComment).performClick();
		// Without an order for this dish, the comment entry only raises the refusal toast and no
		// rating form appears.
		waitForToast("您还没有吃过这道菜，外卖送达后才能评价");

		// Placing an order, then the stub delivery call, then status 3 puts an order for dish 202
		// at store 2 into the state the rating check accepts. All three calls come from
		// MyOrderActivityTest.
		String id = MyOrderActivityTest.placeOrder("2", "202", 1);
		MyOrderActivityTest.call("stub/takeout/deliver", "order_id", id);
		MyOrderActivityTest.call("vapi/takeout/set_status", "order_id", id, "status", "3");
		menu.dialog_comment.findViewById(R.id.linear_takeoutComment).performClick();
		// The form dialog is read from the activity's field once it is showing, and the check also
		// guards against the field still being null.
		waitFor(() -> menu.dialog_commentdetatil != null && menu.dialog_commentdetatil.isShowing());
		Dialog form = menu.dialog_commentdetatil;
		((RatingBar) form.findViewById(R.id.rb_userRating)).setRating(4);
		((android.widget.EditText) form.findViewById(R.id.et_speed)).setText("25");
		((android.widget.EditText) form.findViewById(R.id.et_userComment)).setText("牛肉很嫩");
		form.findViewById(R.id.bt_commitComment).performClick();
		waitForToast("提交成功");
		List<Map<String, Object>> stored = server.state().findAll("takeout_food_comments", "food_id", "202");
		assertEquals(rated + 1, stored.size());
		// The new row is appended at index rated, and setRating(4) is stored as the string "4.0".
		assertEquals("4.0", stored.get(rated).get("rating"));

		// Tapping the dish again reloads the dialog's comment list; the new comment must appear at
		// position 0 with the logged-in user's name.
		dishes.performItemClick(null, TakeShoperFoodlistActivityTest.row(menu, "小炒黄牛肉"), 0);
		waitFor(() -> comments.getAdapter().getCount() == rated + 1);
		assertEquals("牛肉很嫩", ((Map<?, ?>) comments.getAdapter().getItem(0)).get("evaluateComment"));
		assertTrue(((Map<?, ?>) comments.getAdapter().getItem(0)).get("userName").equals("阿兰"));
	}
}
