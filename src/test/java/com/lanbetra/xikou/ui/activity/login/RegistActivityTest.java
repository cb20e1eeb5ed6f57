/*
 * Registers an account in two steps. The mobile and password get a code texted. Then the code, a
 * nickname and a gallery avatar complete the sign-up and log the user in. The second test covers a
 * mobile that is already registered, a code replaced by a resent one, and a wrong code; none of
 * these finishes the screen or logs anyone in.
 */
package com.lanbetra.xikou.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.widget.PopupWindow;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.io.FileOutputStream;
import java.util.Map;

public class RegistActivityTest extends AppTestBase {

	@Test
	public void registerWithTheSmsCodeAndAnAvatarThenLogInWithTheNewAccount() throws Exception {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.regist_usernam_input_et, "13700000001");
		type(regist, R.id.regist_password_input_et, "abcdef");
		click(regist, R.id.regist_btn);
		// The code field shows only after the mobile has been accepted and a code sent.
		waitFor(() -> regist.findViewById(R.id.linear_yzm).getVisibility() == View.VISIBLE);

		click(regist, R.id.iv_takePhoto);
		PopupWindow popup = shadowOf(regist.getApplication()).getLatestPopupWindow();
		popup.getContentView().findViewById(R.id.btn_pick_photo).performClick();
		// The photo popup starts a gallery pick for a result, with an output Uri for the cropped
		// image.
		ShadowActivity.IntentForResult pick = shadowOf(regist).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		Uri cropped = pick.intent.getParcelableExtra("output");
		// The test writes an 8 by 8 PNG at that Uri's path, so the activity finds an image there
		// when the OK result arrives.
		FileOutputStream out = new FileOutputStream(cropped.getPath());
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(regist).receiveResult(pick.intent, Activity.RESULT_OK, new Intent());

		type(regist, R.id.regist_yzm_input_et, server.lastSmsCode("13700000001"));
		type(regist, R.id.regist_usernick_input_et, "新用户");
		click(regist, R.id.regist_btn_submit);
		// Submitting both finishes the screen and logs the new user in, so the wait needs both.
		waitFor(() -> regist.isFinishing() && DE.isLogin());
		assertEquals("注册成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		String userId = DE.getUserId();
		Map<String, Object> user = server.state().table("users").stream()
				.filter(u -> "13700000001".equals(u.get("mobile"))).findFirst().get();
		assertEquals(userId, user.get("userid"));
		assertEquals("新用户", user.get("nick"));
		// The server stores the avatar under a path starting with /upload/.
		assertTrue(String.valueOf(user.get("avatar")).startsWith("/upload/"));

		// A fresh login with the chosen password returns the same user id.
		login("13700000001", "abcdef");
		assertEquals(userId, DE.getUserId());
	}

	@Test
	public void aTakenMobileAndAWrongOrStaleCodeAreRefused() {
		RegistActivity regist = Robolectric.buildActivity(RegistActivity.class).setup().get();
		type(regist, R.id.regist_usernam_input_et, "13800000000");
		type(regist, R.id.regist_password_input_et, "abcdef");
		click(regist, R.id.regist_btn);
		waitForToast("该手机号已注册，请直接登录");
		// A taken mobile stops at the first step, and the code field stays hidden.
		assertEquals(View.GONE, regist.findViewById(R.id.linear_yzm).getVisibility());

		type(regist, R.id.regist_usernam_input_et, "13700000002");
		int sent = smsSent("13700000002");
		click(regist, R.id.regist_btn);
		waitFor(() -> smsSent("13700000002") > sent);
		String first = server.lastSmsCode("13700000002");
		// The second step is ready once the entered mobile appears in tv_user_number; only then is
		// the resend control used.
		waitFor(() -> text(regist, R.id.tv_user_number).equals("13700000002"));
		click(regist, R.id.textGetIdentifyCode);
		// Resending replaces the code, so the first code becomes stale.
		waitFor(() -> !first.equals(server.lastSmsCode("13700000002")));
		String second = server.lastSmsCode("13700000002");

		type(regist, R.id.regist_yzm_input_et, first);
		click(regist, R.id.regist_btn_submit);
		// A stale code and a wrong code get different messages.
		waitForToast("验证码已失效，请重新获取");
		// Types 4321 if the current code is 1234 and 1234 otherwise, so the typed code is always
		// wrong.
		type(regist, R.id.regist_yzm_input_et, second.equals("1234") ? "4321" : "1234");
		click(regist, R.id.regist_btn_submit);
		waitForToast("验证码错误");
		assertFalse(regist.isFinishing());
		assertNotEquals(first, second);
		assertFalse(DE.isLogin());
	}
}
