/*
 * Robolectric tests of the shop list reached from the home screen's class grid. openFromHome waits
 * for the class tree and the home grids, taps the first class and returns the list once its shops
 * have loaded. The tests filter by area, sort, pull up past the last page and check the empty and
 * offline panels. They also tap each tab indicator to check that it becomes the current tab.
 */
package com.lanbetra.xikou.ui.activity.productList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TabHost;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class ProductListActivityTest extends AppTestBase {

	/**
	 * Gathers each shop's name from mProList, keeping list order, so tests can compare as a set or
	 * as an exact order.
	 */
	private static List<String> names(ProductListActivity list) {
		List<String> names = new ArrayList<String>();
		for (Map<String, Object> shop : list.mProList) {
			names.add((String) shop.get("name"));
		}
		return names;
	}

	private static void pick(ListView listView, String key, String value) {
		// Advancing the main looper by one second lets pending delayed posts fill the filter list
		// before it is searched.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		for (int i = 0; i < listView.getAdapter().getCount(); i++) {
			if (value.equals(((Map<?, ?>) listView.getAdapter().getItem(i)).get(key))) {
				// Clicks only the first row whose key matches and stops; when no row matches it
				// throws an AssertionError naming the value.
				listView.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError(value + " is not listed");
	}

	private ProductListActivity openFromHome() {
		// The home grids can only be built once DE holds the children of class "0", so the test
		// waits for that first.
		waitFor(() -> DE.getChildrensFromClassId("0") != null);
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		GridView areas = (GridView) home.findViewById(R.id.main_grid_area);
		waitFor(() -> areas.getAdapter().getCount() > 0);
		GridView classes = (GridView) home.findViewById(R.id.gridview_main_content);
		// The first class in the grid must be the food class, and tapping it starts the shop list.
		assertEquals("美食", ((Map<?, ?>) classes.getAdapter().getItem(0)).get("className"));
		classes.performItemClick(null, 0, 0);
		ProductListActivity list = Robolectric.buildActivity(ProductListActivity.class, nextStarted(home)).setup().get();
		waitFor(() -> !list.mProList.isEmpty());
		return list;
	}

	@Test
	public void aClassAndAnAreaNarrowTheShopsAndASortOrdersThem() {
		ProductListActivity list = openFromHome();
		assertEquals(new HashSet<String>(Arrays.asList("老街坊火锅", "湘味小馆", "巷口臭豆腐", "江畔牛排西餐厅")),
				new HashSet<String>(names(list)));

		TabHost tabs = (TabHost) list.findViewById(android.R.id.tabhost);
		tabs.setCurrentTabByTag("area");
		ListView areas = (ListView) list.findViewById(R.id.prolist_area_filter_listview);
		pick(areas, "area_name", "五一广场");
		// Picking one area cuts the four shops down to one, and the all-area entry brings all four
		// back.
		waitFor(() -> names(list).equals(Arrays.asList("老街坊火锅")));

		tabs.setCurrentTabByTag("area");
		pick(areas, "area_name", "全区域");
		waitFor(() -> list.mProList.size() == 4);
		tabs.setCurrentTabByTag("sort");
		pick((ListView) list.findViewById(R.id.prolist_sort_filter_listview), "region_name", "人均消费");
		// The sort entry orders the four shops into the exact sequence checked here.
		waitFor(() -> names(list).equals(Arrays.asList("巷口臭豆腐", "湘味小馆", "老街坊火锅", "江畔牛排西餐厅")));
	}

	@Test
	public void pullingUpPastTheLastPageAddsNoShops() {
		ProductListActivity list = openFromHome();
		PullToRefreshListView pull = (PullToRefreshListView) list.findViewById(R.id.pulllist);
		// Child 2 of the pull list is the footer that shows while more shops load.
		View footer = pull.getChildAt(2);
		long t = SystemClock.uptimeMillis();
		// The finger goes down at y 400 and moves up through 300 to 100, a 300 px upward drag,
		// then lifts at 100.
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 300, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, 100, 100, 0));
		pull.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, 100, 100, 0));
		// The footer is visible while the load runs and hides once it returns; the list must still
		// hold the same four distinct shops.
		assertEquals(View.VISIBLE, footer.getVisibility());
		waitFor(() -> footer.getVisibility() == View.GONE);
		assertEquals(4, list.mProList.size());
		assertEquals(4, new HashSet<String>(names(list)).size());
	}

	@Test
	public void anEmptyResultShowsNoDataAndNoNetworkShowsTheFailurePanel() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListActivity.class);
		// An empty class id and area, with initCity set to a city that has no shops, yield an
		// empty result and the retry hint.
		intent.putExtra("classId", "");
		intent.putExtra("className", "全部分类");
		intent.putExtra("areaName", "");
		MainActivity.initCity = "岳阳市";
		ProductListActivity empty = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
		waitFor(() -> empty.findViewById(R.id.linear_showFail).getVisibility() == View.VISIBLE);
		assertEquals("没有搜索到数据,点击重试！", text(empty, R.id.tv_showhintinfo));

		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Without an active network, the screen shows the failure panel and its hint and toasts a
		// failure before any load.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		ProductListActivity offline = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get();
		assertEquals(View.VISIBLE, offline.findViewById(R.id.linear_showFail).getVisibility());
		assertEquals("网络连接失败,请设置网络!", text(offline, R.id.tv_showhintinfo));
		assertEquals("获取数据失败，请检查你的网络", ShadowToast.getTextOfLatestToast());
	}

	/** Lays the tab's indicator out and taps its middle; Robolectric keeps it outside the TabWidget. */
	private static void tapIndicator(TabHost tabs, String tag, boolean asTabWidgetWould) {
		TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(tabs)).getSpecByTag(tag);
		View indicator = ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getIndicatorAsView();
		// With the flag set, the indicator gets the click listener a TabWidget would add; without
		// it, only the indicator's own listeners can change the tab.
		if (asTabWidgetWould) {
			indicator.setOnClickListener(v -> tabs.setCurrentTabByTag(tag));
		}
		// Measuring and laying out at exactly 240x80 puts the tap at (120, 40) in the middle,
		// inside the view's bounds.
		indicator.measure(View.MeasureSpec.makeMeasureSpec(240, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
		indicator.layout(0, 0, 240, 80);
		long t = SystemClock.uptimeMillis();
		indicator.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 40, 0));
		indicator.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 120, 40, 0));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void aTapOnTheAreaOrSortTabSelectsItAndTheTypeTabKeepsItsButton() {
		ProductListActivity list = openFromHome();
		TabHost tabs = (TabHost) list.findViewById(android.R.id.tabhost);
		tapIndicator(tabs, "area", true);
		assertEquals("area", tabs.getCurrentTabTag());
		tapIndicator(tabs, "sort", true);
		assertEquals("sort", tabs.getCurrentTabTag());
		// The type tab is tapped without the added listener, so its indicator's own button must
		// select it.
		tapIndicator(tabs, "type", false);
		assertEquals("type", tabs.getCurrentTabTag());
	}
}
