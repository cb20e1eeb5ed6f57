/*
 * Tests the takeout shop list opened from the home screen, and the quick-order search.
 * openFromHome clears the shared static list, sets the user's GPS position and follows the home
 * screen's intent, tapping reload once if the first load fails. names and rows read the
 * pull-to-refresh list's adapter, and tapOrder renders one row to press its order label. The tests
 * cover filtering by class, sorting, searching by name, opening details and menus, and closed
 * shops, all against the stub's five shops.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TakeOutListTest extends AppTestBase {

	/** The takeout list as the home screen's takeout entry opens it, near 五一广场 in 长沙. */
	static TakeOutList openFromHome() {
		// The list is static in Constant, so rows left by an earlier test are cleared before the
		// screen loads.
		Constant.mTakeOutList.clear();
		// The position is stored through DE before MainActivity is built, so it is in place when
		// the list loads.
		DE.setUserGpsX("28.1956");
		DE.setUserGpsY("112.9770");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(main, R.id.iv_takeOut);
		Intent intent = nextStarted(main);
		assertEquals(TakeOutList.class.getName(), intent.getComponent().getClassName());
		TakeOutList list = Robolectric.buildActivity(TakeOutList.class, intent).setup().get();
		// Stops waiting when shops arrive or when the failure panel shows, whichever comes first.
		waitFor(() -> names(list).size() > 0 || list.findViewById(R.id.linear_showFail).isShown());
		if (names(list).isEmpty()) {
			// a dropped connection shows the retry panel; the user taps it
			click(list, R.id.iv_reloadData);
			waitFor(() -> names(list).size() > 0);
		}
		return list;
	}

	static ListView rows(TakeOutList list) {
		// The pull-to-refresh wrapper holds the inner ListView whose adapter carries the rows.
		return ((PullToRefreshListView) list.findViewById(R.id.pulllist)).getRefreshableView();
	}

	static List<String> names(TakeOutList list) {
		List<String> names = new ArrayList<String>();
		ListView rows = rows(list);
		// Before an adapter is set this yields an empty list rather than failing, so waits can
		// poll it from the start.
		for (int i = 0; rows.getAdapter() != null && i < rows.getAdapter().getCount(); i++) {
			names.add((String) ((Map<?, ?>) rows.getAdapter().getItem(i)).get("store_name"));
		}
		return names;
	}

	/** Taps the order label of the row of that shop. */
	static void tapOrder(TakeOutList list, String shop) {
		ListView rows = rows(list);
		// The shop must be listed, since indexOf would give -1 and getView would then fail.
		int position = names(list).indexOf(shop);
		rows.getAdapter().getView(position, null, rows).findViewById(R.id.tv_ifwork).performClick();
	}

	@Test
	public void aShopIsFoundByClassAndByNameAndOpensItsDetailOrItsMenu() {
		TakeOutList list = openFromHome();
		assertEquals(List.of("老街坊火锅", "麦田咖啡", "湘味小馆", "巷口臭豆腐", "江畔牛排西餐厅"), names(list));
		// The nearest shop is listed at 0.1 km from the position set in openFromHome.
		assertEquals("0.1km", ((TextView) rows(list).getAdapter().getView(0, null, rows(list))
				.findViewById(R.id.distance)).getText().toString());

		click(list, R.id.linear_menu_type);
		ListView classes = (ListView) list.menuPopupWindow.getContentView().findViewById(R.id.menu_type_list);
		// The class popup fills asynchronously, and six entries are expected before tapping.
		waitFor(() -> classes.getAdapter().getCount() == 6);
		// Position 2 narrows the list to the single hotpot shop, and position 5 brings back all
		// five.
		classes.performItemClick(null, 2, 0);
		waitFor(() -> names(list).equals(List.of("老街坊火锅")));
		assertEquals("火锅", text(list, R.id.tv_menu_type));
		classes.performItemClick(null, 5, 0);
		waitFor(() -> names(list).size() == 5);

		click(list, R.id.linear_sort_type);
		ListView sorts = (ListView) list.sortPopupWindow.getContentView().findViewById(R.id.menu_type_list);
		// The second sort entry, labelled by minimum order price, is expected to move a different
		// shop to the top.
		sorts.performItemClick(null, 1, 0);
		waitFor(() -> names(list).get(0).equals("巷口臭豆腐"));
		assertEquals("起送价", text(list, R.id.tv_sort_type));

		list.switchSearch(null);
		type(list, R.id.et_shoperName, "湘味");
		list.searchShoper(null);
		waitFor(() -> names(list).equals(List.of("湘味小馆")));

		// Tapping the row opens the shop detail with ordering turned off, while the order label
		// below opens the menu instead.
		rows(list).performItemClick(null, 0, 0);
		Intent detail = nextStarted(list);
		assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("company_id"));
		assertFalse(detail.getBooleanExtra("canOrder", true));

		tapOrder(list, "湘味小馆");
		Intent menu = nextStarted(list);
		assertEquals(TakeShoperFoodlistActivity.class.getName(), menu.getComponent().getClassName());
		assertEquals("2", menu.getStringExtra("company_id"));
		// The menu screen receives the minimum order price and the delivery fee as strings, along
		// with the shop's phone.
		assertEquals("20", menu.getStringExtra("sendingFee"));
		assertEquals("3", menu.getStringExtra("deliveryFee"));
		assertEquals("13907310002", menu.getStringExtra("mobile"));
		// Tapping order also leaves the chosen shop in the static Constant.selectTakeoutShoper.
		assertEquals("湘味小馆", Constant.selectTakeoutShoper.get("store_name"));
	}

	@Test
	public void aClosedShopShowsItsRestAndCannotBeOrderedFrom() {
		TakeOutList list = openFromHome();
		ListView rows = rows(list);
		View closed = rows.getAdapter().getView(names(list).indexOf("江畔牛排西餐厅"), null, rows);
		assertEquals("休息中", ((TextView) closed.findViewById(R.id.tv_ifwork)).getText().toString().trim());
		closed.findViewById(R.id.tv_ifwork).performClick();
		// A closed shop's label starts no screen.
		assertEquals(null, nextStarted(list));

		// Shop 4's menu is opened directly with hand-built extras, to check the closed-shop hint
		// on that screen as well.
		Intent intent = new Intent(list, TakeShoperFoodlistActivity.class);
		intent.putExtra("sendingFee", "80");
		intent.putExtra("deliveryFee", "8");
		intent.putExtra("company_id", "4");
		intent.putExtra("stars", "0.0");
		TakeShoperFoodlistActivity menu = Robolectric.buildActivity(TakeShoperFoodlistActivity.class, intent).setup().get();
		waitFor(() -> text(menu, R.id.tv_showhintinfo).equals("商家休息中，暂不接单"));
		// The dish list stays hidden while the shop is closed.
		assertEquals(View.GONE, menu.findViewById(R.id.linear_showlist).getVisibility());
	}

	@Test
	public void theQuickOrderJumpsToTheMenuOfTheFirstShopFound() {
		// The static city is set before the screen is built.
		MainActivity.initCity = "长沙市";
		QuickPlaceOrderActivity quick = Robolectric.buildActivity(QuickPlaceOrderActivity.class).setup().get();
		// the user types in the search field, which keeps the focus
		shadowOf(quick).setCurrentFocus(quick.findViewById(R.id.et_searchEt));
		type(quick, R.id.et_searchEt, "臭豆腐");
		click(quick, R.id.img_searcher);
		// Polls the started intents until one opens the menu of shop 3, the shop found for the
		// typed text.
		waitFor(() -> {
			Intent next = nextStarted(quick);
			return next != null && "3".equals(next.getStringExtra("company_id"))
					&& TakeShoperFoodlistActivity.class.getName().equals(next.getComponent().getClassName());
		});

		type(quick, R.id.et_searchEt, "江畔");
		click(quick, R.id.img_searcher);
		// A match that is not open gives a toast and no menu.
		waitForToast("当前店铺未营业！");
		type(quick, R.id.et_searchEt, "炎帝");
		click(quick, R.id.img_searcher);
		waitForToast("没有搜到对应商家");
		// After the two failed searches, no screen has been started.
		assertTrue(nextStarted(quick) == null);
	}
}
