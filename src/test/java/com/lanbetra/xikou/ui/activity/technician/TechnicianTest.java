/*
 * Tests the technician flow from a shop's detail screen: the technician list, the detail screen,
 * booking with an SMS code, the booking list and commenting. technician() walks from a company's
 * shop detail to one technician's detail screen. booking() opens and fills the booking form
 * without requesting a code or submitting. submit() taps the form's button and confirms the alert
 * it raises. The tests cover a complete booking and a single comment, the booking form's field
 * checks and code refusal, and the login redirect for a guest. The booking and comment tables held
 * by the test server are shared across the steps of each test.
 */
package com.lanbetra.xikou.ui.activity.technician;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.detail.ShopDetailActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class TechnicianTest extends AppTestBase {

	/** The shop detail's technician button, then the technician at the position of the list. */
	static TechnicianDetailActivity technician(String companyId, int position) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShopDetailActivity.class);
		intent.putExtra("company_id", companyId);
		ShopDetailActivity detail = Robolectric.buildActivity(ShopDetailActivity.class, intent).setup().get();
		// The shop name fills asynchronously; waiting for it ensures the detail has loaded before
		// its technician button is tapped.
		waitFor(() -> text(detail, R.id.prodetail_shopname_tx).length() > 0);
		click(detail, R.id.prodetail_business_btn);
		TechnicianListActivity list = Robolectric.buildActivity(TechnicianListActivity.class, nextStarted(detail)).setup().get();
		GridView grid = (GridView) list.findViewById(R.id.gv_technician_list);
		// Waiting for more cells than position ensures the requested cell exists before it is
		// built and clicked.
		waitFor(() -> grid.getAdapter().getCount() > position);
		// A freshly built cell view is passed along with position, which serves as both the click
		// position and the row id.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		// The detail activity is built from the intent the list started, so it receives whatever
		// extras the grid click put there.
		return Robolectric.buildActivity(TechnicianDetailActivity.class, nextStarted(list)).setup().get();
	}

	/** The booking screen of the technician, filled in up to the SMS code. */
	static TechnicianOrderActivity booking(TechnicianDetailActivity technician, String name, String people, String mobile) {
		click(technician, R.id.btn_technician_order);
		TechnicianOrderActivity order = Robolectric.buildActivity(TechnicianOrderActivity.class, nextStarted(technician)).setup().get();
		type(order, R.id.et_technician_order_name, name);
		type(order, R.id.et_technician_order_number, people);
		type(order, R.id.et_technician_order_phone, mobile);
		// The returned form has no code typed, so callers decide whether to request one, type a
		// wrong one or leave it empty.
		return order;
	}

	static void submit(TechnicianOrderActivity order) {
		click(order, R.id.btn_technician_order);
		// The button tap must raise a confirmation alert; the positive button of the most recent
		// alert is the one that sends the booking.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void aBookingMadeFromTheShopDetailIsListedAndCanBeCommentedOnOnce() {
		login("13900000001", "123456");
		TechnicianDetailActivity technician = technician("5", 0);
		assertEquals("小李", text(technician, R.id.tv_technician_name));
		// Company 5's first technician shows three production views and two existing comments.
		assertEquals(3, ((LinearLayout) technician.findViewById(R.id.ll_technician_detail_productions)).getChildCount());
		ListView comments = (ListView) technician.findViewById(R.id.lv_technician_comment);
		waitFor(() -> comments.getAdapter().getCount() == 2);

		TechnicianOrderActivity order = booking(technician, "王先生", "2", "13900000001");
		// The sent count is taken before the code request, and the test waits for it to grow, so
		// lastSmsCode then returns the code from this request.
		int sent = smsSent("13900000001");
		click(order, R.id.btn_technician_order_getidentifycode);
		waitFor(() -> smsSent("13900000001") > sent);
		type(order, R.id.et_technician_order_identifycode, server.lastSmsCode("13900000001"));
		submit(order);
		waitForToast("预约成功，请等待商家确认");
		// A successful booking closes the form.
		assertTrue(order.isFinishing());

		// The booking list needs no extras; it shows the logged-in user's single booking.
		TechnicianOrderListActivity bookings = Robolectric.buildActivity(TechnicianOrderListActivity.class).setup().get();
		ListView list = (ListView) bookings.findViewById(R.id.lv_technician_order_list);
		waitFor(() -> list.getAdapter().getCount() == 1);
		View first = row(list, 0);
		assertEquals("技师名称:小李", ((TextView) first.findViewById(R.id.tv_technician_order_name)).getText().toString());
		assertEquals("预约人数:2", ((TextView) first.findViewById(R.id.tv_technician_order_num)).getText().toString());
		assertEquals("商家:悦足足道", ((TextView) first.findViewById(R.id.tv_technician_order_storename)).getText().toString());
		first.findViewById(R.id.btn_technician_order_comment).performClick();
		// The comment intent is kept so the same screen can be opened a second time, after the
		// list has disabled its button.
		Intent toComment = nextStarted(bookings);
		TechnicianCommentActivity comment = Robolectric.buildActivity(TechnicianCommentActivity.class, toComment).setup().get();
		click(comment, R.id.btn_tech_comment_submit);
		// The checks run in order: cost first, then content. Each refusal is a toast raised
		// locally, read without waiting.
		assertEquals("消费金额不能为空!", ShadowToast.getTextOfLatestToast());
		((RatingBar) comment.findViewById(R.id.rb_tech_comment_all)).setRating(3);
		type(comment, R.id.et_tech_comment_cost, "98");
		click(comment, R.id.btn_tech_comment_submit);
		assertEquals("评论内容不能为空!", ShadowToast.getTextOfLatestToast());
		type(comment, R.id.et_tech_comment_content, "准时，手法专业。");
		click(comment, R.id.btn_tech_comment_submit);
		waitForToast("评论成功，感谢您的评价");
		assertTrue(comment.isFinishing());

		TechnicianOrderListActivity again = Robolectric.buildActivity(TechnicianOrderListActivity.class).setup().get();
		ListView list2 = (ListView) again.findViewById(R.id.lv_technician_order_list);
		waitFor(() -> list2.getAdapter().getCount() == 1);
		Button done = (Button) row(list2, 0).findViewById(R.id.btn_technician_order_comment);
		// Once commented, the row's button changes label and stops being clickable.
		assertEquals("已评论", done.getText().toString());
		assertFalse(done.isClickable());
		// Reopening the comment screen with the saved intent skips the disabled button, so the
		// refusal comes from the server's single-comment check.
		TechnicianCommentActivity twice = Robolectric.buildActivity(TechnicianCommentActivity.class, toComment).setup().get();
		type(twice, R.id.et_tech_comment_cost, "98");
		type(twice, R.id.et_tech_comment_content, "再评一次");
		click(twice, R.id.btn_tech_comment_submit);
		waitForToast("该预约已评论过了");

		TechnicianDetailActivity reread = technician("5", 0);
		ListView comments2 = (ListView) reread.findViewById(R.id.lv_technician_comment);
		// Reloading through the whole path shows three comments, with the new one at position 0
		// under the commenting account's username.
		waitFor(() -> comments2.getAdapter().getCount() == 3);
		assertEquals("准时，手法专业。", ((Map<?, ?>) comments2.getAdapter().getItem(0)).get("swc_content"));
		assertEquals("吃货小王", ((Map<?, ?>) comments2.getAdapter().getItem(0)).get("username"));
	}

	@Test
	public void theBookingChecksItsFieldsAndRefusesAMissingOrWrongCode() {
		login("13800000000", "123456");
		TechnicianDetailActivity technician = technician("12", 0);
		// Company 12's first technician is opened here.
		assertEquals("Tony", text(technician, R.id.tv_technician_name));
		// The first options item opens a share dialog, and tapping its message view completes the
		// share with a coin reward toast.
		technician.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST));
		ShadowDialog.getLatestDialog().findViewById(R.id.tv_message).performClick();
		waitForToast("分享成功，获得5个喜扣币");
		TechnicianOrderActivity order = booking(technician, "", "1", "13800000000");
		click(order, R.id.btn_technician_order);
		assertEquals("请输入预约姓名", ShadowToast.getTextOfLatestToast());
		type(order, R.id.et_technician_order_name, "李女士");
		// A single space counts as no number and gets the same refusal as an empty field.
		type(order, R.id.et_technician_order_number, " ");
		click(order, R.id.btn_technician_order);
		assertEquals("请输入预约人数", ShadowToast.getTextOfLatestToast());
		type(order, R.id.et_technician_order_number, "1");
		type(order, R.id.et_technician_order_phone, "12345");
		click(order, R.id.btn_technician_order);
		// "12345" has too few digits and is refused as a mobile number.
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

		type(order, R.id.et_technician_order_phone, "13800000000");
		// Submitting with no code raises the code toast, and the form still closes.
		submit(order);
		waitForToast("请输入验证码");
		assertTrue(order.isFinishing());

		TechnicianOrderActivity wrong = booking(technician, "李女士", "1", "13800000000");
		int sent = smsSent("13800000000");
		click(wrong, R.id.btn_technician_order_getidentifycode);
		waitFor(() -> smsSent("13800000000") > sent);
		String code = server.lastSmsCode("13800000000");
		// The wrong code is chosen as whichever of "0000" and "1111" differs from the sent code.
		type(wrong, R.id.et_technician_order_identifycode, code.equals("0000") ? "1111" : "0000");
		submit(wrong);
		waitForToast("验证码错误");
		// No booking row exists for userid 1, the account logged in here.
		assertTrue(server.state().table("bookings").stream().noneMatch(b -> "1".equals(b.get("userid"))));
	}

	@Test
	public void withoutALoginBookingAndCommentingOpenTheLoginScreen() {
		// No login is made in this test, so booking from the second technician goes straight to
		// the login screen.
		TechnicianDetailActivity technician = technician("5", 1);
		click(technician, R.id.btn_technician_order);
		assertEquals(LoginActivity.class.getName(), nextStarted(technician).getComponent().getClassName());

		// The comment screen is opened directly with technician_id and yuyue_id extras rather than
		// through the booking list. Its submit button must still redirect to login.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), TechnicianCommentActivity.class);
		intent.putExtra("technician_id", "2");
		intent.putExtra("yuyue_id", "1");
		TechnicianCommentActivity comment = Robolectric.buildActivity(TechnicianCommentActivity.class, intent).setup().get();
		click(comment, R.id.btn_tech_comment_submit);
		assertEquals(LoginActivity.class.getName(), nextStarted(comment).getComponent().getClassName());
	}
}
