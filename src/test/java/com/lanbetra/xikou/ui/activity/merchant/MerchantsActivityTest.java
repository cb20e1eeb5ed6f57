/*
 * Drives the merchant circle from its home screen entry. Members view and comment on activities
 * and apply to settle in with five photos; once approved, they publish activities as a store.
 * openCircle waits for the settle-in state code, which decides where the merchant button leads. In
 * these tests 1001 leads to the login when logged out, 2 to the application form, 1 to a pending
 * toast, and 0 to publishing. Photos are supplied by answering the gallery pick with a file the
 * test writes itself.
 */
package com.lanbetra.xikou.ui.activity.merchant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

public class MerchantsActivityTest extends AppTestBase {

	/** The circle as the home screen's entry opens it, once the settle-in state has come back. */
	private static MerchantsActivity openCircle(int isRuzhu) {
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		home.findViewById(R.id.iv_businessArea).performClick();
		MerchantsActivity circle = Robolectric.buildActivity(MerchantsActivity.class, nextStarted(home)).setup().get();
		ListView list = (ListView) circle.findViewById(R.id.listview_merchant);
		// The circle is ready only when the adapter is set, the state code matches and the
		// description text has loaded. An expected code that never comes makes the wait endless.
		waitFor(() -> list.getAdapter() != null && circle.is_ruzhu_code == isRuzhu && circle.descInfo.length() > 0);
		return circle;
	}

	/** Picks a picture from the gallery for the slot, as the photo popup does. */
	private static void pickPhoto(Activity activity, int slot) throws Exception {
		click(activity, slot);
		PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		// The started intent is read for its Uri. nextStarted then takes that same intent off the
		// queue, so later checks see only the next activity started.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		nextStarted(activity);
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		File file = new File(((Uri) pick.intent.getParcelableExtra("output")).getPath());
		// The output directory may not exist yet, so it is created before writing.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// Writes a 30 by 20 JPEG where the cropped image is expected, then delivers the OK result.
		Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());
	}

	@Test
	public void anActivityOfTheCircleIsViewedAndCommentedOn() {
		member("13600000045");
		MerchantsActivity circle = openCircle(2);
		ListView list = (ListView) circle.findViewById(R.id.listview_merchant);
		int row = 0;
		// Finds the row of activity 2 by its ID field rather than by position.
		while (!"2".equals(((Map<?, ?>) list.getAdapter().getItem(row)).get("ID"))) {
			row++;
		}
		assertEquals("湘味小馆", ((Map<?, ?>) list.getAdapter().getItem(row)).get("store_name"));
		Map<String, Object> act = server.state().find("activities", "ID", "2");
		// Hits are read before the detail opens. The view adds one, so 41 stored hits would show
		// as 42.
		long hits = Long.parseLong((String) act.get("hits"));

		list.performItemClick(null, row, row);
		MerchantDetailActivity detail = Robolectric.buildActivity(MerchantDetailActivity.class, nextStarted(circle))
				.setup().get();
		waitFor(() -> text(detail, R.id.activity_title).equals("湘菜品鉴会"));
		assertEquals("芙蓉区五一大道88号", text(detail, R.id.activity_address));
		assertEquals("浏览数：" + (hits + 1), text(detail, R.id.view_num));

		detail.findViewById(R.id.comment_num).performClick();
		MerchantDetailComment comments = Robolectric.buildActivity(MerchantDetailComment.class, nextStarted(detail))
				.setup().get();
		// An activity with no comments shows the empty-list toast first.
		waitForToast("暂无评论，快来抢沙发吧");
		type(comments, R.id.edit_comment, "剁椒鱼头很好吃");
		click(comments, R.id.imgBtn_send_comment);
		waitForToast("评论成功！");
		ListView rows = (ListView) comments.findViewById(R.id.listview_comment);
		// Once the list reloads, the new comment is its only row.
		waitFor(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 1);
		assertEquals("剁椒鱼头很好吃", ((Map<?, ?>) rows.getAdapter().getItem(0)).get("comment_content"));
	}

	@Test
	public void loggedOutTheMerchantButtonLeadsToTheLogin() {
		// This test never logs in, so the circle reports 1001.
		MerchantsActivity circle = openCircle(1001);
		circle.findViewById(R.id.btn_merchant).performClick();
		assertEquals(LoginActivity.class.getName(), nextStarted(circle).getComponent().getClassName());
	}

	@Test
	public void aMemberSettlesInWithFivePhotosAndIsAStoreOnceApproved() throws Exception {
		member("13600000046");
		MerchantsActivity circle = openCircle(2);
		circle.findViewById(R.id.btn_merchant).performClick();
		MerchantEnterActivity enter = Robolectric.buildActivity(MerchantEnterActivity.class, nextStarted(circle))
				.setup().get();
		// Calls the submit handler directly with a null view; the first missing item it reports is
		// the logo.
		enter.btnSureOnClick(null);
		assertEquals("请上传logo", ShadowToast.getTextOfLatestToast());

		pickPhoto(enter, R.id.layout_logo);
		waitFor(() -> enter.merchantLogo != null);
		pickPhoto(enter, R.id.layout_merchant_img);
		waitFor(() -> enter.merchantImage != null);
		pickPhoto(enter, R.id.layout_license);
		waitFor(() -> enter.lincense != null);
		enter.btnSureOnClick(null);
		// With the logo, shop image and license in place, the tax registration picture is the next
		// one required.
		assertEquals("请上传税务登记图片", ShadowToast.getTextOfLatestToast());
		pickPhoto(enter, R.id.layout_tax_registration);
		waitFor(() -> enter.taxpic != null);
		pickPhoto(enter, R.id.layout_institution_code);
		waitFor(() -> enter.organization != null);
		// After the fifth photo, the img_add3 marker is hidden.
		assertEquals(View.INVISIBLE, enter.findViewById(R.id.img_add3).getVisibility());

		type(enter, R.id.edit_merchant_account, "yuhu_tea");
		type(enter, R.id.edit_merchant_pwd, "654321");
		type(enter, R.id.edit_merchant_name, "雨湖茶舍");
		type(enter, R.id.edit_merchant_contact, "周老板");
		type(enter, R.id.edit_address, "雨湖区建设路9号");
		enter.findViewById(R.id.cityTextView).performClick();
		ShadowActivity.IntentForResult city = shadowOf(enter).getNextStartedActivityForResult();
		nextStarted(enter);
		// The chooser is opened with tag "5" and answered as it answers that tag: result code 3,
		// with the city in mainAddress.
		assertEquals("5", city.intent.getStringExtra("tag_activity"));
		shadowOf(enter).receiveResult(city.intent, 3, new Intent().putExtra("mainAddress", "湘潭市"));
		assertEquals("湘潭市", text(enter, R.id.cityTextView));
		// The category and area spinners load for the chosen city and must be filled before
		// submitting.
		waitFor(() -> ((android.widget.Spinner) enter.findViewById(R.id.spinner_funClass)).getCount() > 0
				&& ((android.widget.Spinner) enter.findViewById(R.id.spinner_showArea)).getCount() > 0);
		enter.btnSureOnClick(null);
		waitFor(enter::isFinishing);
		assertEquals("入驻申请已提交，请等待审核", ShadowToast.getTextOfLatestToast());
		Map<String, Object> application = server.state().find("store_applications", "mobile", "13600000046");
		assertEquals("湘潭市", application.get("location_c"));
		for (String key : new String[] {"logo", "pic", "license", "taxpic", "organization"}) {
			String path = (String) application.get(key);
			// Each of the five stored paths starts with /upload/. Stripping that prefix gives the
			// name the server state keeps the upload under.
			assertNotNull(key, server.state().upload(path.substring("/upload/".length())));
		}

		// pending: the button only says so
		MerchantsActivity pending = openCircle(1);
		pending.findViewById(R.id.btn_merchant).performClick();
		assertEquals("您的入驻申请正在审核中，请耐心等待", ShadowToast.getTextOfLatestToast());
		// A pending application only shows a toast; no activity is started.
		assertNull(nextStarted(pending));

		// Calls the test server's approval endpoint over HTTP and reads the body to the end, so
		// the approval is done before logging in.
		InputStream in = new URL(server.baseUrl() + "stub/circle/approve?mobile=13600000046").openStream();
		in.readAllBytes();
		in.close();
		// Logging in again refreshes the saved is_store flag to 1.
		login("13600000046", "123456");
		assertEquals(1, SharedPreferencesConfig.getIntConfig(RuntimeEnvironment.getApplication(), "is_store"));
		MerchantsActivity settled = openCircle(0);
		settled.findViewById(R.id.btn_merchant).performClick();
		assertEquals(MerchantPublishActivity.class.getName(), nextStarted(settled).getComponent().getClassName());
	}

	@Test
	public void aStorePublishesAnActivityThatTheCircleListsFirst() throws Exception {
		// This member is already a store with store 3, so the circle reports 0 and the button
		// opens publishing.
		member("13600000047", "is_store", "1", "store_id", "3");
		MerchantsActivity circle = openCircle(0);
		circle.findViewById(R.id.btn_merchant).performClick();
		MerchantPublishActivity publish = Robolectric.buildActivity(MerchantPublishActivity.class, nextStarted(circle))
				.setup().get();
		publish.btnSureOnClick(null);
		assertEquals("请至少上传一张活动相关的图片", ShadowToast.getTextOfLatestToast());

		pickPhoto(publish, R.id.add_pic1);
		// Adding the first picture reveals the second picture slot.
		waitFor(() -> publish.findViewById(R.id.add_pic2).getVisibility() == View.VISIBLE);
		type(publish, R.id.title, "开业酬宾");
		type(publish, R.id.activity_description, "全场饮品八折");
		type(publish, R.id.edit_merchant_contact, "陈店长");
		type(publish, R.id.edit_merchant_mobile, "13600000047");
		type(publish, R.id.edit_do_business_time, "本周末");
		type(publish, R.id.editAddress, "开福区湘江中路1号");
		publish.btnSureOnClick(null);
		waitForToast("发布成功");

		MerchantsActivity again = openCircle(0);
		ListView list = (ListView) again.findViewById(R.id.listview_merchant);
		// The newly published activity is the first row of the reloaded circle.
		assertEquals("全场饮品八折", ((Map<?, ?>) list.getAdapter().getItem(0)).get("activity_content"));

		// a stale session sends the next upload to the login
		DE.setUserPassword("stale-token");
		pickPhoto(publish, R.id.add_pic2);
		// Peeking leaves the intent queued, so nextStarted can take it and check its target.
		waitFor(() -> shadowOf(publish).peekNextStartedActivity() != null);
		assertEquals(LoginActivity.class.getName(), nextStarted(publish).getComponent().getClassName());
		assertTrue(!DE.isLogin());
	}
}
