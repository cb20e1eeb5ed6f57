/*
 * Tests the treat list, treat detail and sign-up flow, and holds helpers used by the other treat
 * tests. openFromHome presets location, city and a list constant, then opens the list from the
 * home screen. openTreat taps a row by treat id. dialogClick and dialogType work on dialogs. row
 * finds server rows by key-value pairs. TreatListActivity.mTreatList and curPage are static fields
 * read directly. The tests cover signing up, commenting and paging with next; the end of the list;
 * asking a member without a gender for one; and the login and empty-field checks.
 */
package com.lanbetra.xikou.ui.activity.treat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.views.pulltorefresh.PullToRefreshListView;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.Map;

public class TreatListActivityTest extends AppTestBase {

	/** The treat list as the home screen's treat entry opens it in 长沙市, loaded afresh. */
	static TreatListActivity openFromHome() {
		// The GPS values and the saved currentCity set up the home screen and the list for that
		// city before anything is built.
		DE.setUserGpsX("28.19");
		DE.setUserGpsY("112.98");
		SharedPreferencesConfig.saveStringConfig(RuntimeEnvironment.getApplication(), "currentCity", "长沙市");
		// mTreatList_T is static, so it is reset to 0 on every open rather than once.
		Constant.mTreatList_T = 0;
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(home, R.id.iv_treat);
		TreatListActivity list = Robolectric.buildActivity(TreatListActivity.class, nextStarted(home)).setup().get();
		// The list is ready once its loading view is GONE.
		waitFor(() -> list.findViewById(R.id.linear_loading).getVisibility() == View.GONE);
		return list;
	}

	static int indexOf(List<Map<String, Object>> rows, String key, String value) {
		for (int i = 0; i < rows.size(); i++) {
			if (value.equals(rows.get(i).get(key))) {
				return i;
			}
		}
		// A missing value fails the test with a key=value message rather than returning -1.
		throw new AssertionError(key + "=" + value + " is not listed");
	}

	static void dialogClick(Dialog dialog, int id) {
		// Advancing the main looper by one second runs any delayed work due in that time before
		// the click. The idle afterwards runs what the click queued.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		dialog.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Only the text is set; no looper work is run, so any reaction waits for the following
	 * dialogClick.
	 */
	static void dialogType(Dialog dialog, int id, String text) {
		((TextView) dialog.findViewById(id)).setText(text);
	}

	/** Opens the listed treat of the id the way a tap on its row does. */
	static TreatDetailActivity openTreat(TreatListActivity list, String id) {
		// The treat's index in the static mTreatList is passed as the click position on the
		// pull-to-refresh list's inner ListView.
		int row = indexOf(TreatListActivity.mTreatList, "id", id);
		ListView listView = ((PullToRefreshListView) list.findViewById(R.id.pulllist)).getRefreshableView();
		listView.performItemClick(null, row, row);
		TreatDetailActivity detail = Robolectric.buildActivity(TreatDetailActivity.class, nextStarted(list)).setup().get();
		// The detail is ready once its comment list has an adapter.
		waitFor(() -> ((ListView) detail.findViewById(R.id.listview_comment)).getAdapter() != null);
		return detail;
	}

	private static String comments(TreatDetailActivity detail) {
		ListView list = (ListView) detail.findViewById(R.id.listview_comment);
		StringBuilder texts = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each comment_content is followed by "|", so two comments "a" and "b" give "a|b|" and
			// an empty list gives "".
			texts.append(((Map<?, ?>) list.getAdapter().getItem(i)).get("comment_content")).append('|');
		}
		return texts.toString();
	}

	private static Map<String, Object> row(String table, String... keyValues) {
		for (Map<String, Object> row : server.state().table(table)) {
			boolean all = true;
			// Arguments are read as key, value pairs, and a row is returned only if every pair
			// matches. An odd number of arguments throws ArrayIndexOutOfBoundsException, and no
			// pairs match the first row.
			for (int i = 0; i < keyValues.length; i += 2) {
				all &= keyValues[i + 1].equals(row.get(keyValues[i]));
			}
			if (all) {
				return row;
			}
		}
		// null means no row matched, which tests use to assert that nothing was stored.
		return null;
	}

	@Test
	public void aMemberOpensATreatSignsUpCommentsAndPagesOn() {
		login("13900000001", "123456");
		TreatListActivity list = openFromHome();
		assertTrue(visibleTexts(list).contains("火锅AA局，差一位"));
		// Only treats for the chosen city are listed; titles from elsewhere must be absent.
		assertTrue(!visibleTexts(list).contains("株洲吃火锅") && !visibleTexts(list).contains("牛排约会"));
		// The hit count is read before the detail opens, because opening it must raise the count
		// by exactly one.
		long hits = Long.parseLong((String) row("treats", "id", "2").get("hits_num"));

		TreatDetailActivity detail = openTreat(list, "2");
		assertEquals("火锅AA局，差一位", text(detail, R.id.treat_title));
		assertEquals("老街坊火锅(天心区黄兴南路步行街12号)", text(detail, R.id.txtPosition));
		assertEquals(String.valueOf(hits + 1), row("treats", "id", "2").get("hits_num"));
		// The sign-up label contains inner spaces, and the check matches them exactly.
		assertEquals("报    名", text(detail, R.id.btn_signUp));

		click(detail, R.id.btn_signUp);
		Dialog signUp = ShadowDialog.getLatestDialog();
		// The mobile field of the sign-up dialog is prefilled with the logged-in account's number.
		assertEquals("13900000001", ((TextView) signUp.findViewById(R.id.edit_mobile)).getText().toString());
		dialogType(signUp, R.id.edit_greetings, "我能吃辣，算我一个");
		dialogClick(signUp, R.id.dialog_button_ok);
		waitForToast("报名成功，请等待对方确认");
		assertEquals("您已报名完成", text(detail, R.id.btn_signUp));
		// The sign row is stored under userid 2, the account logged in here, with the greeting and
		// the prefilled number.
		Map<String, Object> sign = row("treat_signs", "treat_id", "2", "userid", "2");
		assertEquals("我能吃辣，算我一个", sign.get("greetings"));
		assertEquals("13900000001", sign.get("contact_method"));

		click(detail, R.id.imgBtn_send_comment);
		Dialog comment = ShadowDialog.getLatestDialog();
		dialogType(comment, R.id.edit_greetings, "毛肚要多点");
		dialogClick(comment, R.id.dialog_button_ok);
		waitFor(() -> comments(detail).contains("毛肚要多点"));
		// After the comment, the count reads 1 and the sign-up label stays as signed up.
		assertEquals("1", text(detail, R.id.comment_num));
		assertEquals("您已报名完成", text(detail, R.id.btn_signUp));

		// next is the index just after treat 2 in the static list. The next button must start the
		// detail of that treat, with its id as an int treatId extra, and finish the current
		// detail.
		int next = indexOf(TreatListActivity.mTreatList, "id", "2") + 1;
		click(detail, R.id.btn_next_path);
		Intent nextTreat = nextStarted(detail);
		assertEquals(Integer.parseInt((String) TreatListActivity.mTreatList.get(next).get("id")),
				nextTreat.getIntExtra("treatId", 0));
		assertTrue(detail.isFinishing());
	}

	@Test
	public void nextOnTheLastTreatSaysThereAreNoMore() {
		TreatListActivity list = openFromHome();
		List<Map<String, Object>> treats = TreatListActivity.mTreatList;
		TreatDetailActivity last = openTreat(list, (String) treats.get(treats.size() - 1).get("id"));
		click(last, R.id.btn_next_path);
		waitForToast("没有更多数据了！");
		// On the last treat, next raises the no-more toast, starts nothing and leaves curPage at
		// 2.
		assertEquals(2, TreatListActivity.curPage);
		assertEquals(null, shadowOf(last).getNextStartedActivity());
	}

	@Test
	public void aMemberWithoutAGenderIsAskedForOneWhenSigningUp() {
		// The new user has an empty sex field. Copying user 2's stored password lets the same
		// login password work without knowing how passwords are stored.
		server.state().insert("users", "userid", "31", "mobile", "13700000031", "password",
				row("users", "userid", "2").get("password"), "nick", "新来的", "avatar", "", "sex", "");
		login("13700000031", "123456");
		TreatListActivity list = openFromHome();
		TreatDetailActivity detail = openTreat(list, "2");
		click(detail, R.id.btn_signUp);
		Dialog signUp = ShadowDialog.getLatestDialog();
		dialogType(signUp, R.id.edit_greetings, "你好");
		dialogClick(signUp, R.id.dialog_button_ok);
		// With no gender on record, the OK button opens the activity's baseDialog, and no sign row
		// is written yet.
		waitFor(() -> detail.baseDialog != null && detail.baseDialog.isShowing());
		assertEquals(null, row("treat_signs", "treat_id", "2", "userid", "31"));

		detail.baseDialog.findViewById(R.id.rb_woman).performClick();
		dialogClick(detail.baseDialog, R.id.btn_sex_up);
		waitForToast("报名成功，请等待对方确认");
		// Choosing the woman option stores gender "2" on the new sign row.
		assertEquals("2", row("treat_signs", "treat_id", "2", "userid", "31").get("gender"));
	}

	@Test
	public void aGuestIsSentToLoginAndEmptyFieldsAreRefused() {
		DE.setUserId("");
		DE.setUserPassword("");
		TreatListActivity list = openFromHome();
		click(list, R.id.btn_publish);
		assertEquals(LoginActivity.class.getName(), nextStarted(list).getComponent().getClassName());
		TreatDetailActivity guest = openTreat(list, "1");
		click(guest, R.id.btn_signUp);
		assertEquals(LoginActivity.class.getName(), nextStarted(guest).getComponent().getClassName());
		click(guest, R.id.imgBtn_send_comment);
		assertEquals(LoginActivity.class.getName(), nextStarted(guest).getComponent().getClassName());
		// Opening the personal treat centre without a login redirects to the login screen at once.
		MyTreatActivity mine = Robolectric.buildActivity(MyTreatActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), nextStarted(mine).getComponent().getClassName());

		login("13900000001", "123456");
		// The list is reopened after login because the earlier one was opened while logged out.
		TreatDetailActivity detail = openTreat(openFromHome(), "1");
		click(detail, R.id.btn_signUp);
		Dialog signUp = ShadowDialog.getLatestDialog();
		dialogClick(signUp, R.id.dialog_button_ok);
		assertEquals("请输入问候语", ShadowToast.getTextOfLatestToast());
		dialogType(signUp, R.id.edit_greetings, "你好");
		dialogType(signUp, R.id.edit_mobile, "12345");
		dialogClick(signUp, R.id.dialog_button_ok);
		assertEquals("请输入正确的电话号码!", ShadowToast.getTextOfLatestToast());
		// The refused dialog stays open so the user can correct the number.
		assertTrue(signUp.isShowing());
		click(detail, R.id.imgBtn_send_comment);
		dialogClick(ShadowDialog.getLatestDialog(), R.id.dialog_button_ok);
		assertEquals("请输入留言内容!", ShadowToast.getTextOfLatestToast());
		// None of the refused attempts wrote a sign row for treat 1.
		assertEquals(null, row("treat_signs", "treat_id", "1", "userid", "2"));

		// The publish screen is built with no intent. Its checks run in order: title, then time,
		// then place. The screen stays open after each refusal.
		Activity publish = Robolectric.buildActivity(PublishActivity.class).setup().get();
		click(publish, R.id.publish_btn);
		assertEquals("请输入请客主题", ShadowToast.getTextOfLatestToast());
		type(publish, R.id.edit_title, "吃个饭");
		click(publish, R.id.publish_btn);
		assertEquals("请选择请客时间", ShadowToast.getTextOfLatestToast());
		PublishActivityTest.pickTime(publish, 2030, 0, 15, 19, 30);
		click(publish, R.id.publish_btn);
		assertEquals("请选择请客地点", ShadowToast.getTextOfLatestToast());
		assertTrue(!publish.isFinishing());
	}
}
