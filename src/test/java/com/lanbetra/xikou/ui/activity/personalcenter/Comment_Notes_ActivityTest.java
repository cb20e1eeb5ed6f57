/*
 * Checks that a comment sent from a shop's detail page comes first among the user's comment notes,
 * showing the shop, the text and the rating. The expected row count is the number of stored
 * comments with userid 2, counted after the new one is added. The wait therefore ends only once
 * the list holds all of them.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import static com.lanbetra.xikou.ui.activity.detail.DetailSteps.comment;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.open;
import static com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivityTest.rowView;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;

import org.junit.Test;

import java.util.Map;

public class Comment_Notes_ActivityTest extends AppTestBase {

	@Test
	public void aCommentSentFromAShopsDetailIsFirstAmongMyComments() {
		login("13900000001", "123456");
		comment("6", 4, "巨幕效果震撼，爆米花好吃");
		long mine = server.state().table("comments").stream().filter(c -> "2".equals(c.get("userid"))).count();

		Comment_Notes_Activity notes = open(Comment_Notes_Activity.class);
		ListView list = (ListView) notes.findViewById(R.id.listnote_notes_listview);
		waitFor(() -> list.getAdapter().getCount() == mine);
		View first = rowView(list, (Map<?, ?>) list.getAdapter().getItem(0));
		assertEquals("店铺：星光影城", ((TextView) first.findViewById(R.id.comment_notes_storename)).getText().toString());
		assertEquals("巨幕效果震撼，爆米花好吃", ((TextView) first.findViewById(R.id.comment_notes_comment)).getText().toString());
		// A rating of 4 shows as 4.0星 under the service label.
		assertEquals("服务\n4.0星", ((TextView) first.findViewById(R.id.comment_notes_tab1)).getText().toString());
	}
}
