/*
 * Tests the takeout order list. Orders are placed straight through the app's API with call and
 * placeOrder, and moved on with the stub's deliver action. They are then handled from the screen,
 * where one row button opens the comment screen, the close dialog or the complaint dialog
 * depending on the order's state. After each step the row is rendered again and the server's
 * takeout_orders row is checked. The second test shows a close refused after the shop has sent the
 * order, and a stale token leading to login.
 */
package com.lanbetra.xikou.ui.activity.take_out;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.torbebex.mobile.de.DE;

import org.codehaus.jackson.map.ObjectMapper;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class MyOrderActivityTest extends AppTestBase {

	/** Posts a form to the stub server as the logged-in user and returns its answer. */
	static Map<?, ?> call(String path, String... keyValues) {
		try {
			// Every request starts with the token taken from the stored password, so call only
			// works while a user is logged in.
			StringBuilder form = new StringBuilder("token=" + DE.getUserPassword());
			// Arguments come in key, value pairs, and a trailing key without a value is dropped.
			// Values are URL-encoded, but keys are sent as given.
			for (int i = 0; i + 1 < keyValues.length; i += 2) {
				form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], "UTF-8"));
			}
			HttpURLConnection http = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
			http.setDoOutput(true);
			try (OutputStream out = http.getOutputStream()) {
				out.write(form.toString().getBytes(StandardCharsets.UTF_8));
			}
			try (InputStream in = http.getInputStream()) {
				// The JSON answer is parsed into a Map with the Jackson ObjectMapper. Any failure
				// on the way, including an error status, becomes an IllegalStateException.
				return new ObjectMapper().readValue(in, Map.class);
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Orders one dish of a shop with a fresh SMS code, as the order form does; returns the order id. */
	static String placeOrder(String storeId, String foodId, int count) {
		// The logged-in user's mobile is read from server state, because the SMS code is issued
		// and looked up by it.
		String mobile = server.state().find("users", "userid", DE.getUserId()).get("mobile").toString();
		// Requests a code first, so lastSmsCode below returns a code issued for this mobile.
		call("vapi/demand/sendmsg", "mobile", mobile);
		// content is a JSON array holding one dish, with its id and quantity as strings. For
		// example, food 302 with count 2 gives one entry with buyNum "2".
		Map<?, ?> answer = call("vapi/takeout/add_outorder", "store_id", storeId, "menu_orderlist_mobile", mobile,
				"menu_orderlist_address", "天心区解放西路9号", "deliveryTime", "12:30", "ifNeedBill", "0",
				"IdentifyCode", server.lastSmsCode(mobile),
				"content", "[{\"menu_products_id\":\"" + foodId + "\",\"buyNum\":\"" + count + "\"}]");
		assertEquals("发布成功！", answer.get("err_msg"));
		// The new order's id is read from data.order_id.
		return ((Map<?, ?>) answer.get("data")).get("order_id").toString();
	}

	static Map<String, Object> order(String id) {
		return server.state().find("takeout_orders", "id", id);
	}

	static MyOrderActivity openOrders() {
		MyOrderActivity orders = Robolectric.buildActivity(MyOrderActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MyOrderActivity.class)).setup().get();
		// Counts this user's orders on the server first and waits for the list to show that many,
		// so callers start from a fully loaded list.
		int mine = server.state().findAll("takeout_orders", "userid", DE.getUserId()).size();
		waitFor(() -> rows(orders).getAdapter().getCount() == mine);
		return orders;
	}

	static ListView rows(MyOrderActivity orders) {
		return (ListView) orders.findViewById(R.id.morecomment_listview);
	}

	/** The row of the order, as the list shows it now. */
	static View row(MyOrderActivity orders, String id) {
		ListView rows = rows(orders);
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Rows are matched by menu_orderlist_id and rendered from current data, so callers
			// fetch the row again after each change.
			if (id.equals(((Map<?, ?>) rows.getAdapter().getItem(i)).get("menu_orderlist_id"))) {
				return rows.getAdapter().getView(i, null, rows);
			}
		}
		throw new AssertionError("no order " + id);
	}

	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void anOrderIsConfirmedAndCommentedAnotherClosedWithAReasonAThirdComplainedOf() {
		login("13800000000", "123456");
		// Places three orders at shop 3: one of food 301 and two identical ones of food 302, each
		// with its own SMS code.
		String eaten = placeOrder("3", "301", 1);
		String unwanted = placeOrder("3", "302", 2);
		String wrong = placeOrder("3", "302", 2);
		// Only eaten and wrong are delivered, so unwanted keeps its earlier status and its button
		// opens the close dialog below.
		call("stub/takeout/deliver", "order_id", eaten);
		call("stub/takeout/deliver", "order_id", wrong);
		MyOrderActivity orders = openOrders();
		assertEquals("￥ 17", text(row(orders, eaten), R.id.tv_money));

		// The over button of a delivered order opens baseDialog, where confirming arrival
		// completes the order.
		row(orders, eaten).findViewById(R.id.tv_showOrder_over).performClick();
		orders.baseDialog.findViewById(R.id.btn_arrive).performClick();
		waitFor(() -> text(row(orders, eaten), R.id.tv_showOrderState).equals("订单状态：已完成"));
		assertEquals("已完成", order(eaten).get("status"));

		// On a completed order the iv_pinglun button opens the comment screen instead of a dialog.
		row(orders, eaten).findViewById(R.id.iv_pinglun).performClick();
		Intent comment = nextStarted(orders);
		assertEquals(TakeoutPinglunActivity.class.getName(), comment.getComponent().getClassName());
		TakeoutPinglunActivity pinglun = Robolectric.buildActivity(TakeoutPinglunActivity.class, comment).setup().get();
		LinearLayout dishes = (LinearLayout) pinglun.findViewById(R.id.linear_addFoodPinglun);
		assertEquals("臭豆腐(大份)", text(dishes.getChildAt(0), R.id.tv_foodName));
		type(pinglun, R.id.et_shoperComment, "送得很快");
		((EditText) dishes.getChildAt(0).findViewById(R.id.et_foodContent)).setText("还是热的");
		click(pinglun, R.id.bt_submitComment);
		waitForToast("评论成功");
		assertEquals("1", order(eaten).get("commented"));
		assertTrue(server.state().findAll("takeout_shop_comments", "store_id", "3").stream().anyMatch(c -> "送得很快".equals(c.get("comment"))));
		// The shop comment and the dish comment are stored in separate tables, keyed by store and
		// by food.
		assertTrue(server.state().findAll("takeout_food_comments", "food_id", "301").stream().anyMatch(c -> "还是热的".equals(c.get("content"))));

		// For the undelivered order, iv_pinglun opens baseDialog2, the close dialog.
		row(orders, unwanted).findViewById(R.id.iv_pinglun).performClick();
		orders.baseDialog2.findViewById(R.id.bt_close).performClick();
		// An empty reason is refused with a prompt toast, and the order stays open until a reason
		// is given.
		assertEquals("请输入关闭原因", ShadowToast.getTextOfLatestToast());
		((EditText) orders.baseDialog2.findViewById(R.id.et_userclose)).setText("不想要了");
		orders.baseDialog2.findViewById(R.id.bt_close).performClick();
		waitForToast("操作成功，该订单已关闭");
		assertEquals("订单已被用户关闭；原因：不想要了", text(row(orders, unwanted), R.id.tv_showOrder_intro));
		assertEquals("用户关闭", order(unwanted).get("status"));
		assertEquals("不想要了", order(unwanted).get("close_reason"));

		// For the delivered order, the same button opens baseDialog1, the complaint dialog.
		row(orders, wrong).findViewById(R.id.iv_pinglun).performClick();
		((EditText) orders.baseDialog1.findViewById(R.id.et_userComplain)).setText("送错了菜");
		orders.baseDialog1.findViewById(R.id.bt_complain).performClick();
		waitForToast("投诉成功");
		// A fresh screen is opened to read the row, so the text comes from a new load of the list.
		assertEquals("您已提交投诉！投诉理由：送错了菜", text(row(openOrders(), wrong), R.id.tv_showOrder_intro));
		assertEquals("已投诉", order(wrong).get("status"));

		// Registers an activity for the call intent so the package manager has something to
		// resolve it to.
		Intent call = new Intent(Intent.ACTION_CALL, Uri.parse("tel:13907310003"));
		ResolveInfo dialer = new ResolveInfo();
		dialer.activityInfo = new ActivityInfo();
		dialer.activityInfo.packageName = "com.android.phone";
		dialer.activityInfo.name = "com.android.phone.Dialer";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(call, dialer);
		row(orders, wrong).findViewById(R.id.iv_call).performClick();
		// The call asks for confirmation first, and the positive button places it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the posted work so the started call intent is recorded before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent dial = nextStarted(orders);
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:13907310003", dial.getDataString());
	}

	@Test
	public void anOrderTheShopHasSentCannotBeClosedAndAStaleSessionLeadsToTheLoginScreen() {
		login("13800000000", "123456");
		String id = placeOrder("2", "201", 1);
		// The list is opened before delivery, so the row still offers closing after the shop marks
		// the order sent.
		MyOrderActivity orders = openOrders();
		call("stub/takeout/deliver", "order_id", id);
		row(orders, id).findViewById(R.id.iv_pinglun).performClick();
		((EditText) orders.baseDialog2.findViewById(R.id.et_userclose)).setText("等太久了");
		orders.baseDialog2.findViewById(R.id.bt_close).performClick();
		// The server refuses the close, and the order keeps its delivering status.
		waitForToast("订单配送中，不能关闭");
		assertEquals("配送中", order(id).get("status"));

		DE.setUserPassword("stale");
		// Built without an intent; with the stale token it finishes and starts the login screen.
		MyOrderActivity again = Robolectric.buildActivity(MyOrderActivity.class).setup().get();
		waitFor(again::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}
}
