/*
 * Tests the personal centre reached from the home screen's user tab. Logged out, it only offers
 * the login. Logged in, it shows the member's balances, opens the right screen for each row,
 * replaces the avatar, and shows the logged-out view again after a logout in settings. The order
 * management screen is checked the same way, row by row. A row is checked by clicking its view and
 * reading the class name of the intent it started.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.couponclubcard.MembershipCardOrder;
import com.lanbetra.xikou.ui.activity.groupbuy.orderlist.GroupOrderListActivity;
import com.lanbetra.xikou.ui.activity.jifenexchange.JinfenExchangeOrder;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.ui.activity.orderfood.FoodOrderListActivity;
import com.lanbetra.xikou.ui.activity.roar.FavorableOrderActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.FollowRecordActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.JifengRecordActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.SpentRecordActivity;
import com.lanbetra.xikou.ui.activity.spentrecord.XikoubiRecordActivity;
import com.lanbetra.xikou.ui.activity.take_out.MyOrderActivity;
import com.lanbetra.xikou.ui.activity.technician.TechnicianOrderListActivity;
import com.lanbetra.xikou.ui.activity.treat.MyTreatActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

public class PersonalCenterActivityTest extends AppTestBase {

	/** The personal centre as the home screen's "我的" tab opens it. */
	static ActivityController<PersonalCenterActivity> openFromHome() {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.bt_tab_user).performClick();
		// Returns the controller rather than the activity, so a test can pause and resume the
		// centre later.
		return Robolectric.buildActivity(PersonalCenterActivity.class, nextStarted(home)).setup();
	}

	/**
	 * If the click started nothing, nextStarted gives null and reading its component throws,
	 * failing the test.
	 */
	private static String opened(Activity from, int row) {
		click(from, row);
		Intent next = nextStarted(from);
		return next.getComponent().getClassName();
	}

	/**
	 * Without a login, the no-login panel shows, and both it and an order row lead to the login
	 * screen.
	 */
	@Test
	public void loggedOutItOffersTheLoginAndEveryRowLeadsThere() {
		PersonalCenterActivity hub = openFromHome().get();
		assertEquals(View.VISIBLE, hub.findViewById(R.id.linear_personal_no_login).getVisibility());
		assertEquals(View.GONE, hub.findViewById(R.id.linear_personal_yi_login).getVisibility());
		assertEquals(LoginActivity.class.getName(), opened(hub, R.id.linear_personal_no_login));
		assertEquals(LoginActivity.class.getName(), opened(hub, R.id.linear_order_guanli));
	}

	@Test
	public void loggedInItShowsTheBalancesOpensEachRowAndTakesANewAvatar() throws Exception {
		// The returned map is the member's stored record, and its avatar field is checked after
		// the upload.
		Map<String, Object> user = member("13600000042");
		ActivityController<PersonalCenterActivity> controller = openFromHome();
		PersonalCenterActivity hub = controller.get();
		waitFor(() -> text(hub, R.id.personal_name_tx).equals("用户0042"));
		assertEquals("30", text(hub, R.id.personal_xikoubi_num));
		assertEquals("80", text(hub, R.id.personal_jifeng_num));
		// The badge counts messages whose userid is empty. The count is taken from server state,
		// so it follows the seeded data.
		long unread = server.state().table("messages").stream().filter(m -> "".equals(m.get("userid"))).count();
		assertEquals("消息(" + unread + ")", text(hub, R.id.personal_xiaoxi));

		click(hub, R.id.linear_mygold);
		Intent bill = nextStarted(hub);
		assertEquals(PersonalBillActivity.class.getName(), bill.getComponent().getClassName());
		// The gold balance and the name reach the bill as string extras.
		assertEquals("12", bill.getStringExtra("user_gold"));
		assertEquals("用户0042", bill.getStringExtra("user_name"));
		// Each row view is paired with the activity it must open, and the loop clicks them in
		// turn.
		Object[][] rows = { { R.id.linear_xikoubi, XikoubiRecordActivity.class },
				{ R.id.personal_jifeng_view, JifengRecordActivity.class },
				{ R.id.personal_favor_view, FollowRecordActivity.class },
				{ R.id.personal_comment_view, Comment_Notes_Activity.class },
				{ R.id.personal_xiaoxi, PushNotesActivity.class }, { R.id.linear_activities, PushActivitiesActivity.class },
				{ R.id.linear_jifenduihuan, JinfenExchangeOrder.class }, { R.id.linear_huiyuanka, MembershipCardOrder.class },
				{ R.id.linear_order_guanli, OrderManageActivity.class }, { R.id.linear_xiaofeijilu, SpentRecordActivity.class },
				{ R.id.linear_myFriends, PersonalMyRecommendActivity.class }, { R.id.linear_erweima, AboutUsQRcode.class },
				{ R.id.linear_qingkegerne, MyTreatActivity.class }, { R.id.linear_setting, SettingActivity.class } };
		for (Object[] row : rows) {
			assertEquals(((Class<?>) row[1]).getName(), opened(hub, (Integer) row[0]));
		}

		click(hub, R.id.personal_head_set);
		PopupWindow popup = shadowOf(hub.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		// The pick intent names, in EXTRA_OUTPUT, the file where the cropped image is expected.
		ShadowActivity.IntentForResult pick = shadowOf(hub).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File cropped = new File(((Uri) pick.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		FileOutputStream out = new FileOutputStream(cropped);
		// Writing an 18 by 18 PNG to that path gives the result handler an image to upload.
		Bitmap.createBitmap(18, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// Delivering RESULT_OK for the pick makes the centre read that file and upload it.
		shadowOf(hub).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
		waitForToast("头像上传成功");
		// The avatar becomes a path under /upload/, and the rest of that path names a file the
		// server now holds.
		assertTrue(((String) user.get("avatar")).startsWith("/upload/"));
		assertNotNull(server.state().upload(((String) user.get("avatar")).substring("/upload/".length())));
		// The head image shown is the same bitmap as the static head_static field.
		assertEquals(PersonalCenterActivity.head_static,
				((BitmapDrawable) ((ImageView) hub.findViewById(R.id.personal_head_set)).getDrawable()).getBitmap());

		// logging out from the settings leaves the centre logged out
		click(hub, R.id.linear_setting);
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, nextStarted(hub)).setup().get();
		click(settings, R.id.tuichu);
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main-thread work queued by the logout.
		shadowOf(Looper.getMainLooper()).idle();
		// The centre stays open while the logout happens in another activity, so it is paused and
		// resumed before its panels are checked.
		controller.pause().resume();
		assertEquals(View.VISIBLE, hub.findViewById(R.id.linear_personal_no_login).getVisibility());
	}

	@Test
	public void eachRowOfMyOrdersOpensItsListOnceLoggedIn() {
		// As a guest, the first order row leads to the login screen.
		OrderManageActivity orders = Robolectric.buildActivity(OrderManageActivity.class).setup().get();
		assertEquals(LoginActivity.class.getName(), opened(orders, R.id.layout_show_group_order));

		// Once this member is logged in, each row opens its own order list.
		member("13600000043");
		Object[][] rows = { { R.id.layout_show_group_order, GroupOrderListActivity.class },
				{ R.id.layout_show_technician_order, TechnicianOrderListActivity.class },
				{ R.id.layout_show_food_order, FoodOrderListActivity.class },
				{ R.id.layout_show_waimai_order, MyOrderActivity.class },
				{ R.id.layout_roar_order, FavorableOrderActivity.class },
				{ R.id.layout_xiaofei_order, SpentRecordActivity.class },
				{ R.id.layout_exchange_order, Goods_Notes_Activity.class } };
		for (Object[] row : rows) {
			assertEquals(((Class<?>) row[1]).getName(), opened(orders, (Integer) row[0]));
		}
	}
}
