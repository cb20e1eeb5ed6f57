/*
 * Searches for a word, follows the result to the shop detail, and checks that a new search screen
 * lists the word both in the user's history and among the hot words. The city sent with the search
 * comes from MainActivity.initCity.
 */
package com.lanbetra.xikou.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.productList.SearchResultActivity;
import com.lanbetra.xikou.ui.views.FlowLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class SearchActivityTest extends AppTestBase {

	/**
	 * Compares the word with each child's text, so every child of the flow layout must be a
	 * TextView.
	 */
	private static boolean shows(FlowLayout words, String word) {
		for (int i = 0; i < words.getChildCount(); i++) {
			if (word.equals(((TextView) words.getChildAt(i)).getText().toString())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void aSearchFindsShopsByNameAndRecordsTheWordInTheHistory() {
		login("13900000001", "123456");
		MainActivity.initCity = "长沙市";
		SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
		type(search, R.id.et_searchEt, "火锅");
		click(search, R.id.img_searcher_t);
		Intent intent = nextStarted(search);
		assertEquals(SearchResultActivity.class.getName(), intent.getComponent().getClassName());
		// The search passes the home city on in the city extra.
		assertEquals("长沙市", intent.getStringExtra("city"));

		SearchResultActivity result = Robolectric.buildActivity(SearchResultActivity.class, intent).setup().get();
		ListView list = (ListView) result.findViewById(R.id.search_result_list);
		waitFor(() -> list.getAdapter().getCount() > 0);
		// Exactly one shop in the city matches the word.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("老街坊火锅", ((Map<?, ?>) list.getAdapter().getItem(0)).get("name"));
		list.performItemClick(null, 0, 0);
		Intent detail = nextStarted(result);
		assertEquals(ShopDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Tapping the result opens the shop detail with the shop's id in company_id.
		assertEquals("1", detail.getStringExtra("company_id"));

		SearchActivity again = Robolectric.buildActivity(SearchActivity.class).setup().get();
		FlowLayout history = (FlowLayout) again.findViewById(R.id.fl_layout_userSearch);
		FlowLayout hot = (FlowLayout) again.findViewById(R.id.fl_layout_hotSearch);
		// The history loads after the screen opens, so the test waits for it. The hot words are
		// then checked at once.
		waitFor(() -> shows(history, "火锅"));
		assertTrue(shows(hot, "火锅"));
		assertEquals("搜索记录", text(again, R.id.tv_usersearch));
	}
}
