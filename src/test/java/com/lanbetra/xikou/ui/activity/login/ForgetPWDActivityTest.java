/*
 * Resets a password through the three-page forgot-password screen using the SMS code. It then
 * shows the old password failing and the new one working, and a second test shows a wrong code
 * leaving the password unchanged. The first test registers its own account through direct server
 * calls.
 */
package com.lanbetra.xikou.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.utils.LoginUtil;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class ForgetPWDActivityTest extends AppTestBase {

	@Test
	public void resetThePasswordWithTheSmsCodeThenLogInWithTheNewOne() {
		String mobile = "13600000001";
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("mobile", mobile);
		// Counting texts before the request lets the wait detect the new text rather than an older
		// one.
		int sent = smsSent(mobile);
		DE.serverCall("user/smscode", params, null);
		waitFor(() -> smsSent(mobile) > sent);
		params.put("password", "oldpass");
		// The registration uses the code just texted, read back from the test server.
		params.put("yzm", server.lastSmsCode(mobile));
		DE.serverCall("user/registersave", params, null);
		waitFor(() -> server.state().table("users").stream().anyMatch(u -> mobile.equals(u.get("mobile"))));

		ForgetPWDActivity forget = Robolectric.buildActivity(ForgetPWDActivity.class).setup().get();
		type(forget, R.id.regist_usernam_input_et, mobile);
		click(forget, R.id.login_forget_pwd);
		waitFor(() -> forget.findViewById(R.id.linear_forgetpwdpage2).getVisibility() == View.VISIBLE);
		type(forget, R.id.regist_yzm_input_et, server.lastSmsCode(mobile));
		click(forget, R.id.regist_btn_submit);
		// The third page shows straight after submit, with no wait.
		assertEquals(View.VISIBLE, forget.findViewById(R.id.linear_forgetpwdpage3).getVisibility());
		type(forget, R.id.login_forget_password_input_et, "newpass");
		click(forget, R.id.bt_updatepwd);
		waitForToast("密码重置成功，请用新密码登录");
		assertEquals("完成", text(forget, R.id.bt_updatepwd));

		// Logs out and saves the old password as the remembered account, so LoginUtil.login tries
		// that password.
		DE.setUserId("");
		DE.setUserPassword("");
		SharedPreferencesConfig.saveStringConfig(forget, "mobile", mobile);
		SharedPreferencesConfig.saveStringConfig(forget, "userpwd", "oldpass");
		final Message[] answer = new Message[1];
		LoginUtil.login(forget, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// The message is copied because Android recycles a Message once handleMessage
				// returns.
				answer[0] = Message.obtain(msg);
			}
		}, 1, 2);
		waitFor(() -> answer[0] != null);
		// A what of 2 is the failure value passed as the last argument, and obj carries the error
		// text.
		assertEquals(2, answer[0].what);
		assertEquals("密码错误，请重新输入", answer[0].obj);
		assertFalse(DE.isLogin());
		login(mobile, "newpass");
	}

	@Test
	public void aWrongCodeDoesNotChangeThePassword() {
		ForgetPWDActivity forget = Robolectric.buildActivity(ForgetPWDActivity.class).setup().get();
		type(forget, R.id.regist_usernam_input_et, "13900000002");
		int sent = smsSent("13900000002");
		click(forget, R.id.login_forget_pwd);
		waitFor(() -> smsSent("13900000002") > sent);
		String code = server.lastSmsCode("13900000002");
		// Types 4321 if the sent code is 1234 and 1234 otherwise, so the typed code always differs
		// from the real one.
		type(forget, R.id.regist_yzm_input_et, code.equals("1234") ? "4321" : "1234");
		click(forget, R.id.regist_btn_submit);
		type(forget, R.id.login_forget_password_input_et, "another");
		click(forget, R.id.bt_updatepwd);
		waitForToast("验证码错误");
		// Logging in with the original password shows the reset did not go through.
		login("13900000002", "123456");
	}
}
