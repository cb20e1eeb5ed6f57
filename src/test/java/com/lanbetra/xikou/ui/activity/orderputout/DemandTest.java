/*
 * Tests the demand feature, where a user publishes a dining request that shops may accept. A form
 * opened from the home screen is filled in, checked with an SMS code read back from the test
 * server, and confirmed. The user's records then lead to the shops that accepted, and one of them
 * is chosen. The helpers open the form once its spinners have data, fill it in and submit it
 * through the confirmation dialog. The checks read the server's tables directly, and a merchant
 * call from another test class plays the shop's part.
 */
package com.lanbetra.xikou.ui.activity.orderputout;

import static com.lanbetra.xikou.ui.activity.roar.SendRoarTest.merchant;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListView;
import android.widget.Spinner;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class DemandTest extends AppTestBase {

	/**
	 * The city and GPS values are static state read by the app, so they are set again before each
	 * test.
	 */
	@Before
	public void placeTheUser() {
		MainActivity.initCity = "长沙市";
		DE.setUserGpsX("28.1963");
		DE.setUserGpsY("112.9771");
	}

	/**
	 * Opens the form the way the home screen does. It then waits until the sub-class spinner has
	 * items and the area spinner has an adapter, so no test types into a form whose choices are
	 * still loading.
	 */
	private static PutOutUserNeedMain openForm() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(home, R.id.iv_outputNeed);
		Intent intent = nextStarted(home);
		assertEquals(PutOutUserNeedMain.class.getName(), intent.getComponent().getClassName());
		PutOutUserNeedMain form = Robolectric.buildActivity(PutOutUserNeedMain.class, intent).setup().get();
		Spinner sub = (Spinner) form.findViewById(R.id.spinner_funSubClass);
		Spinner area = (Spinner) form.findViewById(R.id.spinner_showArea);
		waitFor(() -> sub.getAdapter() != null && sub.getAdapter().getCount() > 0 && area.getAdapter() != null);
		return form;
	}

	/** Fills the form for tomorrow evening, asks for a code and returns it. */
	private static String fill(PutOutUserNeedMain form, String mobile) {
		type(form, R.id.et_username, "王先生");
		type(form, R.id.et_phoneNo, mobile);
		click(form, R.id.bt_sendYZM);
		waitForToast("验证码已发送，请注意查收短信,请稍后!");
		// The date is tomorrow, typed without zero padding. Calendar months start at 0, so a month
		// index of 2 is typed as 3.
		Calendar tomorrow = Calendar.getInstance();
		tomorrow.add(Calendar.DAY_OF_MONTH, 1);
		type(form, R.id.et_showSelectDate, tomorrow.get(Calendar.YEAR) + "-" + (tomorrow.get(Calendar.MONTH) + 1) + "-"
				+ tomorrow.get(Calendar.DAY_OF_MONTH));
		type(form, R.id.et_showSelectTime, "19:30");
		type(form, R.id.et_userNum, "4");
		type(form, R.id.et_money, "300");
		type(form, R.id.et_need_desc, "靠窗的位置");
		// The code returned is the last one the server sent to that number. It is read only after
		// the sent toast has shown.
		return server.lastSmsCode(mobile);
	}

	/**
	 * Submitting shows a confirmation, and only its positive button sends the demand.
	 */
	private static void submit(PutOutUserNeedMain form) {
		click(form, R.id.bt_submit);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Publishes a demand and has store 2 accept it through the merchant endpoint. It then follows
	 * the public records, the user's own records and the accepting shops, and picks that shop.
	 */
	@Test
	public void aDemandPublishedIsListedAndAShopThatAcceptedItIsChosen() throws Exception {
		login("13900000001", "123456");
		PutOutUserNeedMain form = openForm();
		type(form, R.id.et_code, fill(form, "13900000001"));
		submit(form);
		waitForToast("发送需求成功");
		List<Map<String, Object>> demands = server.state().table("demands");
		Map<String, Object> demand = demands.get(demands.size() - 1);
		assertEquals("1", demand.get("class_id"));
		assertEquals("10", demand.get("s_class_id"));
		// The typed 300 is stored with two decimals, as 300.00.
		assertEquals("300.00", demand.get("consumption_money"));
		// Store 2's acceptance of this need_id must get a JSON reply carrying err_code 0.
		assertTrue(merchant("demand/accept", "need_id=" + demand.get("need_id") + "&store_id=2").contains("\"err_code\":0"));

		// A successful send opens the public demand records.
		PutOutUserOrder records = Robolectric.buildActivity(PutOutUserOrder.class, nextStarted(form)).setup().get();
		ListView list = (ListView) records.findViewById(R.id.morecomment_listview);
		waitFor(() -> list.getAdapter().getCount() > 0);
		assertEquals("王先生", ((Map<?, ?>) list.getAdapter().getItem(0)).get("member_name"));
		click(records, R.id.bt_selectRecord);
		MyPutOutUserOrder mine = Robolectric.buildActivity(MyPutOutUserOrder.class, nextStarted(records)).setup().get();
		ListView myList = (ListView) mine.findViewById(R.id.morecomment_listview);
		waitFor(() -> myList.getAdapter().getCount() > 0);
		// The user's own record counts 1, the single shop that accepted.
		assertEquals("1", ((Map<?, ?>) myList.getAdapter().getItem(0)).get("count"));
		// Tapping the record passes its need_id to the list of accepting shops.
		myList.performItemClick(null, 0, 0);
		Intent shopsIntent = nextStarted(mine);
		assertEquals(demand.get("need_id"), shopsIntent.getStringExtra("need_id"));

		PutOutAcceptShoperList shops = Robolectric.buildActivity(PutOutAcceptShoperList.class, shopsIntent).setup().get();
		ListView shopList = (ListView) shops.findViewById(R.id.morecomment_listview);
		waitFor(() -> shopList.getAdapter().getCount() > 0);
		assertEquals("湘味小馆", ((Map<?, ?>) shopList.getAdapter().getItem(0)).get("store_name"));
		shopList.getAdapter().getView(0, null, shopList).findViewById(R.id.bt_selectShop).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForToast("下单成功");
		// Choosing the shop moves the demand to status 2 and sets flag 1 on its acceptance row.
		assertEquals("2", demand.get("status"));
		assertEquals("1", server.state().findAll("demand_accepts", "need_id", (String) demand.get("need_id")).get(0).get("flag"));
	}

	/**
	 * Validation runs in order. The name is checked first, then the money, and last the SMS code,
	 * which only the server checks.
	 */
	@Test
	public void aDemandNeedsItsFieldsAndTheRightSmsCode() {
		login("13900000002", "123456");
		PutOutUserNeedMain form = openForm();
		click(form, R.id.bt_submit);
		assertEquals("请输入您的姓名！", ShadowToast.getTextOfLatestToast());
		// The demand count before any valid submit is compared at the end to show that nothing was
		// stored.
		int before = server.state().table("demands").size();
		String code = fill(form, "13900000002");
		type(form, R.id.et_money, "");
		click(form, R.id.bt_submit);
		assertEquals("请输入合法的消费金额！", ShadowToast.getTextOfLatestToast());
		type(form, R.id.et_money, "300");
		// Makes a code that always differs from the real one by adding one and wrapping to four
		// digits. For example, 0417 becomes 0418 and 9999 becomes 0000.
		type(form, R.id.et_code, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		submit(form);
		waitForToast("发送需求失败了[验证码错误]请重试！");
		assertEquals(before, server.state().table("demands").size());
	}

	/**
	 * Without a network the form is built directly and its choices never load, so a filled-in
	 * submit reports that setup failed and that the input was saved.
	 */
	@Test
	public void offlineAFilledFormSaysItsChoicesDidNotLoad() {
		login("13900000002", "123456");
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the connectivity service reports that the device is
		// offline.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		PutOutUserNeedMain form = Robolectric.buildActivity(PutOutUserNeedMain.class).setup().get();
		type(form, R.id.et_username, "王先生");
		type(form, R.id.et_showSelectDate, "2099-1-1");
		type(form, R.id.et_showSelectTime, "19:30");
		type(form, R.id.et_userNum, "4");
		type(form, R.id.et_money, "300");
		click(form, R.id.bt_submit);
		assertEquals("初始化失败，输入数据已保存,请退出重试！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myDemandsAskAGuestToLogInAndADemandNoShopTookDoesNotOpen() {
		// Clearing the stored id and password makes the user a guest. The records page then
		// finishes and opens the login screen.
		DE.setUserId("");
		DE.setUserPassword("");
		PutOutUserOrder records = Robolectric.buildActivity(PutOutUserOrder.class).setup().get();
		waitFor(records::isFinishing);
		assertEquals(LoginActivity.class.getName(), nextStarted(records).getComponent().getClassName());

		login("13800000000", "123456");
		// The demand is inserted with status 1 and no acceptance rows. nextId gives it an unused
		// need_id.
		server.state().insert("demands", "need_id", server.state().nextId("demands", "need_id"), "userid", "1",
				"member_name", "李女士", "mobile", "13800000000", "class_id", "1", "s_class_id", "11", "number", "2",
				"consumption_money", "100.00", "consumption_time", "2099-01-01 12:00:00", "area_name", "长沙市",
				"mall_id", "0", "need_desc", "", "createtime", "2026-12-01 10:00:00", "status", "1");
		MyPutOutUserOrder mine = Robolectric.buildActivity(MyPutOutUserOrder.class).setup().get();
		ListView myList = (ListView) mine.findViewById(R.id.morecomment_listview);
		waitFor(() -> myList.getAdapter().getCount() > 0);
		myList.performItemClick(null, 0, 0);
		// With no shop taking the demand, the tap only shows a toast and starts nothing.
		assertEquals("暂时没人接单！", ShadowToast.getTextOfLatestToast());
		assertEquals(null, nextStarted(mine));
	}
}
