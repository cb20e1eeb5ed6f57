/*
 * Follows a comment from the shop detail's comment button through the comment form and back. The
 * form receives the store id; submitting finishes it with a thanks toast and starts the detail
 * again with the same id. There the comment count has risen by one and the new text is shown as
 * the latest comment, and the full comment list contains it too. The count read at the start is
 * the baseline for both later checks.
 */
package com.lanbetra.xikou.ui.activity.detail;

import static com.lanbetra.xikou.ui.activity.detail.ShopDetailActivityTest.open;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RatingBar;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class CommentActivityTest extends AppTestBase {

	@Test
	public void aCommentSentFromTheShopIsListedAfterwards() {
		login("13900000001", "123456");
		ShopDetailActivity detail = open("3");
		// Baseline read from the detail's counter. Later waits expect count + 1, so a counter of 4
		// must become 5.
		int count = Integer.parseInt(text(detail, R.id.prodetail_commet_count_tx));
		click(detail, R.id.comment_btn);
		Intent write = nextStarted(detail);
		assertEquals("3", write.getStringExtra("store_id"));
		CommentActivity comment = Robolectric.buildActivity(CommentActivity.class, write).setup().get();
		assertEquals("巷口臭豆腐", text(comment, R.id.shopname));
		// All four rating bars and the overall radio choice are set before the text, so the form
		// is complete when submitted.
		for (int bar : new int[] { R.id.serviceRB, R.id.tasteRB, R.id.environmentRB, R.id.environmentXJB }) {
			((RatingBar) comment.findViewById(bar)).setRating(4);
		}
		((RadioButton) comment.findViewById(R.id.comment_all_my)).setChecked(true);
		type(comment, R.id.commentTV, "外酥里嫩，辣椒水很香");
		click(comment, R.id.submit);
		waitFor(comment::isFinishing);
		assertEquals("评论成功，感谢您的点评", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		Intent back = nextStarted(comment);
		assertEquals("3", back.getStringExtra("company_id"));

		ShopDetailActivity again = Robolectric.buildActivity(ShopDetailActivity.class, back).setup().get();
		// Polls, because the reopened detail loads its data after setup. The counter must read
		// exactly one more than at the start.
		waitFor(() -> text(again, R.id.prodetail_commet_count_tx).equals(String.valueOf(count + 1)));
		assertEquals("外酥里嫩，辣椒水很香", text(again, R.id.tx_item_comment_content));
		click(again, R.id.tx_prodetail_comment_more);
		MoreCommentActivity more = Robolectric.buildActivity(MoreCommentActivity.class, nextStarted(again)).setup().get();
		ListView list = (ListView) more.findViewById(R.id.morecomment_listview);
		waitFor(() -> list.getAdapter().getCount() == count + 1);
		boolean listed = false;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Every row is scanned, since the new comment's position in the list is not asserted.
			listed |= "外酥里嫩，辣椒水很香".equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("comment_content"));
		}
		assertEquals(true, listed);
	}
}
