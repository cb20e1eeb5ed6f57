/*
 * Robolectric tests of the push-message screens. Each test first clears the static message caches
 * in Constant. The first test opens activity details from the list and checks that the shared
 * unread counter in PersonalCenterActivity drops only once per message, and that the fake server
 * records each read. The second test checks which messages the note list shows for another user,
 * along with their read flags.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.listed;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.open;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.rowView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.Constant;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class PushActivitiesActivityTest extends AppTestBase {

	@Before
	public void dropTheCachedMessages() {
		Constant.mPushNotesList.clear();
		Constant.mPushNotesList_T = 0;
		Constant.mPushActivitiesList.clear();
		Constant.mPushActivitiesList_T = 0;
	}

	private static boolean read(String userid, String id) {
		// Passes only if the fake server's message_reads table has a row pairing this user id with
		// this message id.
		return server.state().table("message_reads").stream()
				.anyMatch(r -> userid.equals(r.get("userid")) && id.equals(r.get("msg_id")));
	}

	private static PushActivityDetail openDetail(PushActivitiesActivity activities, ListView list, String id) {
		// Clicks every row whose map has the wanted id, then takes the next started intent and
		// checks that it carries the same id before building the detail screen from it.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (id.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("id"))) {
				list.performItemClick(null, i, 0);
			}
		}
		Intent intent = nextStarted(activities);
		assertEquals(id, intent.getStringExtra("id"));
		return Robolectric.buildActivity(PushActivityDetail.class, intent).setup().get();
	}

	@Test
	public void readingAnActivityLowersTheUnreadCountOnceAndMarksItRead() throws Exception {
		login("13800000000", "123456");
		// Seeding 3 lets the test watch the counter fall 3 to 2 on the first read and to 1 on the
		// second.
		PersonalCenterActivity.msg_not_read_nums = 3;
		PushActivitiesActivity activities = open(PushActivitiesActivity.class);
		ListView list = (ListView) activities.findViewById(R.id.morecomment_listview);
		waitFor(() -> list.getAdapter().getCount() == 3);
		assertEquals("3", ((Map<?, ?>) list.getAdapter().getItem(0)).get("id"));
		// Message 4 must not be in this user's activity list.
		assertNull(listed(list, "id", "4"));
		View first = rowView(list, (Map<?, ?>) list.getAdapter().getItem(0));
		assertEquals("湘味小馆", ((TextView) first.findViewById(R.id.tv_CompanyName)).getText().toString());
		// An unread row shows the iv_ifread marker.
		assertEquals(View.VISIBLE, first.findViewById(R.id.iv_ifread).getVisibility());

		PushActivityDetail detail = openDetail(activities, list, "3");
		assertEquals("湘味小馆新菜上线", text(detail, R.id.tv_actitle));
		waitFor(() -> PersonalCenterActivity.msg_not_read_nums == 2);
		assertEquals(true, read("1", "3"));

		// Reopening message 3 must not lower the count again; opening message 2 lowers it once
		// more.
		openDetail(activities, list, "3");
		openDetail(activities, list, "2");
		waitFor(() -> read("1", "2") && PersonalCenterActivity.msg_not_read_nums <= 1);
		// The pause gives a late second decrement time to land, so the exact check of 1 catches a
		// duplicate.
		Thread.sleep(300);
		assertEquals(1, PersonalCenterActivity.msg_not_read_nums);
	}

	@Test
	public void theMessageListHoldsExpiredMessagesTooWithWhatIRead() {
		login("13900000001", "123456");
		PushNotesActivity notes = open(PushNotesActivity.class);
		ListView list = (ListView) notes.findViewById(R.id.morecomment_listview);
		waitFor(() -> list.getAdapter().getCount() == 4);
		// The note list keeps message 4 and reports is_read as "1" for message 2 and "0" for
		// message 5, while message 3 is absent.
		assertEquals("麦田咖啡开业酬宾", listed(list, "id", "4").get("title"));
		assertEquals("1", listed(list, "id", "2").get("is_read"));
		assertEquals("0", listed(list, "id", "5").get("is_read"));
		assertNull(listed(list, "id", "3"));
	}
}
