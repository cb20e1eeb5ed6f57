/*
 * Logs in three ways: through the login screen, through the start-up login service using saved
 * preferences, and again after a changed token ends the session. A refused login leaves the saved
 * password empty, and a successful one stores it.
 */
package com.lanbetra.xikou.ui.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;


import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.myservice.LoginService;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


public class LoginActivityTest extends AppTestBase {

	@Test
	public void aWrongPasswordIsRefusedAndTheRightOneLogsIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		type(login, R.id.login_usernam_input_et, "13900000001");
		type(login, R.id.login_password_input_et, "654321");
		click(login, R.id.login_btn);
		waitForToast("密码错误，请重新输入");
		assertFalse(login.isFinishing());
		assertFalse(DE.isLogin());
		// The refused password is not remembered.
		assertEquals("", SharedPreferencesConfig.getStringConfig(login, "userpwd"));

		type(login, R.id.login_password_input_et, "123456");
		click(login, R.id.login_btn);
		waitFor(login::isFinishing);
		assertEquals("登录成功", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
		assertEquals("2", DE.getUserId());
		assertTrue(DE.isLogin());
		assertEquals("123456", SharedPreferencesConfig.getStringConfig(login, "userpwd"));
	}

	@Test
	public void theLoginServiceLogsInWithTheSavedAccountAtStart() {
		SharedPreferencesConfig.saveStringConfig(RuntimeEnvironment.getApplication(), "mobile", "13900000002");
		SharedPreferencesConfig.saveStringConfig(RuntimeEnvironment.getApplication(), "userpwd", "123456");
		// Starting the service is enough to log in with the saved mobile and password; that mobile
		// belongs to user 3.
		Robolectric.buildService(LoginService.class).create().startCommand(0, 1);
		waitFor(DE::isLogin);
		assertEquals("3", DE.getUserId());
	}

	@Test
	public void aStaleTokenEndsTheSessionAndTheLoginUtilLogsInAgain() {
		login("13900000002", "123456");
		// The value DE holds as the password serves here as the session token. Appending a
		// character makes it differ from the one the login produced.
		String token = DE.getUserPassword();
		DE.setUserPassword(token + "x");
		// Any server call made with the changed token ends the session and clears the user id.
		DE.serverCall("index/shopdesc", null, null);
		waitFor(() -> !DE.isLogin());
		assertEquals("", DE.getUserId());

		login("13900000002", "123456");
		assertEquals("3", DE.getUserId());
	}
}
