/*
 * Tests the personal treat centre from both sides of a sign-up. The publisher opens the received
 * sign-ups, confirms one through the shared dialog helper, and sees the server's sign row marked
 * accepted and the signer's full number revealed. The test then switches to the signer's account
 * and checks that the signer's treat detail shows the confirmation and the publisher's phone.
 * Lookups by field value use TreatListActivityTest.indexOf, so row order in the lists does not
 * matter.
 */
package com.lanbetra.xikou.ui.activity.treat;

import static com.lanbetra.xikou.ui.activity.treat.TreatListActivityTest.dialogClick;
import static com.lanbetra.xikou.ui.activity.treat.TreatListActivityTest.indexOf;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.adapter.Adapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Map;

public class MyTreatActivityTest extends AppTestBase {

	/** My treats as the personal centre's entry opens it, once its counts are shown. */
	private static MyTreatActivity open() {
		MyTreatActivity mine = Robolectric.buildActivity(MyTreatActivity.class).setup().get();
		// The screen is ready once its treat count text is filled in, which happens after its data
		// loads.
		waitFor(() -> text(mine, R.id.my_treat_num).length() > 0);
		return mine;
	}

	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> rows(ListView list) {
		// The list's backing rows are read through the app's Adapter and cast twice through
		// List<?>. Any other adapter type fails with ClassCastException.
		return (List<Map<String, Object>>) (List<?>) ((Adapter<?>) list.getAdapter()).getList();
	}

	@Test
	public void thePublisherConfirmsASignUpAndTheSignerSeesIt() {
		login("13900000002", "123456");
		MyTreatActivity mine = open();
		// The three counts are joined with "|" so one assertion checks them together: published
		// treats, own sign-ups and received sign-ups.
		assertEquals("2|0|2", text(mine, R.id.my_treat_num) + "|" + text(mine, R.id.signUp_num) + "|"
				+ text(mine, R.id.signUp2_list_num));

		click(mine, R.id.layout_rece_signUp_list);
		ReceiveSignUpListActivity received = Robolectric.buildActivity(ReceiveSignUpListActivity.class, nextStarted(mine)).setup().get();
		ListView signUps = (ListView) received.findViewById(R.id.listview_signup);
		waitFor(() -> signUps.getAdapter() != null);
		// The sign-up row is found by member_id, so its position in the list does not affect the
		// test.
		int row = indexOf(rows(signUps), "member_id", "1");
		View view = signUps.getAdapter().getView(row, null, signUps);
		// Before confirmation the signer's mobile is masked.
		assertEquals("138****0000", ((TextView) view.findViewById(R.id.mobile)).getText().toString());
		assertEquals("确认", ((Button) view.findViewById(R.id.btn_ok)).getText().toString());
		view.findViewById(R.id.btn_ok).performClick();
		// The confirm tap opens a dialog, and its OK button carries out the acceptance.
		dialogClick(ShadowDialog.getLatestDialog(), R.id.dialog_button_ok);
		waitForToast("确定约会成功,你们可以私下联系哦!");
		// The treat_signs row for treat 1 and user 1 must now have accepted set to "1".
		assertEquals("1", server.state().table("treat_signs").stream()
				.filter(s -> "1".equals(s.get("treat_id")) && "1".equals(s.get("userid"))).findFirst().get().get("accepted"));
		// The row is rebuilt from the adapter so the check sees the state after confirmation: the
		// button reads as confirmed and the full number is shown.
		view = signUps.getAdapter().getView(row, null, signUps);
		assertEquals("已确认|13800000000", ((Button) view.findViewById(R.id.btn_ok)).getText() + "|"
				+ ((TextView) view.findViewById(R.id.mobile)).getText());

		// a tap on the count opens the list as a tap beside it does
		click(mine, R.id.my_treat_num);
		assertEquals(MyIntroducedActivity.class.getName(), nextStarted(mine).getComponent().getClassName());
		click(mine, R.id.layout_mypublic);
		MyIntroducedActivity published = Robolectric.buildActivity(MyIntroducedActivity.class, nextStarted(mine)).setup().get();
		ListView publishedList = (ListView) published.findViewById(R.id.myIntroduced_list);
		waitFor(() -> publishedList.getAdapter() != null);
		assertEquals(2, publishedList.getAdapter().getCount());
		// Published treat 1 has takeOutState1 set to "1" after its sign-up was confirmed.
		assertEquals("1", rows(publishedList).get(indexOf(rows(publishedList), "id", "1")).get("takeOutState1"));

		// Logging in as the signer and reopening the screen reloads the counts for that account.
		login("13800000000", "123456");
		MyTreatActivity signer = open();
		assertEquals("1", text(signer, R.id.signUp_num));
		click(signer, R.id.layout_sinUp);
		MySignUpActivity signed = Robolectric.buildActivity(MySignUpActivity.class, nextStarted(signer)).setup().get();
		ListView signedList = (ListView) signed.findViewById(R.id.my_signUp_list);
		waitFor(() -> signedList.getAdapter() != null);
		int mineRow = indexOf(rows(signedList), "id", "1");
		signedList.performItemClick(null, mineRow, mineRow);
		TreatDetailActivity detail = Robolectric.buildActivity(TreatDetailActivity.class, nextStarted(signed)).setup().get();
		waitFor(() -> ((ListView) detail.findViewById(R.id.listview_comment)).getAdapter() != null);
		// Once accepted, the detail replaces the sign-up button text with the confirmed label and
		// shows the publisher's phone.
		assertEquals("约会已确认", text(detail, R.id.btn_signUp));
		assertEquals("13900000002", text(detail, R.id.userPhone));
	}
}
