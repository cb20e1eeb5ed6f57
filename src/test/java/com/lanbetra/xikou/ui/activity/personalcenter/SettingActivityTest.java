/*
 * Robolectric tests of the settings screen and the profile editor. They cover the preference
 * switches, clearing the image cache, the update and about entries, and editing the nickname, sex
 * and city and reading them back from the fake server. They also cover logging out on both paths,
 * with and without a running LoginService. Dialogs are answered through confirm, and the
 * logged-out state is checked by starting LoginService directly and watching it stop itself.
 */
package com.lanbetra.xikou.ui.activity.personalcenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.myservice.LoginService;
import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.ui.activity.location.CityChooseActivity;
import com.lanbetra.xikou.ui.activity.login.LoginActivity;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.LoginUtil;
import com.lanbetra.xikou.utils.imagecache.FileManager;
import com.torbebex.mobile.de.DE;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Map;

public class SettingActivityTest extends AppTestBase {

	/**
	 * Presses the positive button of the most recent dialog, then drains the main looper so that
	 * work posted by the button runs before the next assertion.
	 */
	private static void confirm() {
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The start's LoginService, with the account still saved, ends at once without logging in. */
	private static void assertTheNextStartStaysLoggedOut() {
		// The saved password must still be present, so the service's early stop shows the
		// logged-out state and not a missing account.
		assertFalse(SharedPreferencesConfig.getStringConfig(RuntimeEnvironment.getApplication(), "userpwd").isEmpty());
		LoginService start = Robolectric.buildService(LoginService.class).create().startCommand(0, 1).get();
		assertTrue(shadowOf(start).isStoppedBySelf());
		assertFalse(DE.isLogin());
	}

	@Test
	public void theSwitchesAreKeptAndTheImageCacheIsCleared() throws Exception {
		// A fresh settings screen starts with the lock switch off and auto launch on.
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		CheckBox lock = (CheckBox) settings.findViewById(R.id.chkbox_ad);
		assertFalse(lock.isChecked());
		assertTrue(((CheckBox) settings.findViewById(R.id.auto_launch)).isChecked());
		// Each switch click is written to shared preferences at once, under LOCK and
		// LOCK_ONLY_WIFI.
		lock.performClick();
		settings.findViewById(R.id.chkbox_adwifi).performClick();
		assertTrue(SharedPreferencesConfig.getBoolConfig(settings, "LOCK", false));
		assertTrue(SharedPreferencesConfig.getBoolConfig(settings, "LOCK_ONLY_WIFI", false));

		// With storage reported as mounted, FileManager's save path is used; a file placed there
		// must be gone after the cache is cleared.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File cached = new File(FileManager.getSaveFilePath(), "shop1_logo.png");
		cached.getParentFile().mkdirs();
		assertTrue(cached.createNewFile());
		click(settings, R.id.cleanCache);
		assertFalse(cached.exists());
		assertEquals("清除成功", ShadowToast.getTextOfLatestToast());

		click(settings, R.id.updateAuto);
		assertEquals("没有更新", ShadowToast.getTextOfLatestToast());

		click(settings, R.id.aboutUs);
		assertEquals(AboutUsQRcode.class.getName(), nextStarted(settings).getComponent().getClassName());
	}

	@Test
	public void myInfoIsEditedSavedAndReadBack() {
		// The map member returns is later checked for the saved nick, sex and address, so the save
		// must write into it.
		Map<String, Object> user = member("13600000040");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		click(settings, R.id.updateBasicInfo);
		Intent open = nextStarted(settings);
		PersonalSetting edit = Robolectric.buildActivity(PersonalSetting.class, open).setup().get();
		waitFor(() -> text(edit, R.id.txtmobile).equals("13600000040"));
		assertEquals("用户0040", text(edit, R.id.txtAccount));

		edit.findViewById(R.id.layout_account).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog name = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) name.findViewById(R.id.edit_text)).setText("新昵称");
		confirm();
		edit.findViewById(R.id.layout_modify_sex).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		((RadioButton) ShadowAlertDialog.getLatestDialog().findViewById(R.id.radioFemale)).setChecked(true);
		confirm();

		edit.findViewById(R.id.layout_modify_add).performClick();
		Intent chooser = nextStarted(edit);
		// The city chooser is opened with tag_activity "2".
		assertEquals("2", chooser.getStringExtra("tag_activity"));
		CityChooseActivity city = Robolectric.buildActivity(CityChooseActivity.class, chooser).setup().get();
		ListView cities = (ListView) city.findViewById(R.id.listView);
		for (int i = 0; i < cities.getAdapter().getCount(); i++) {
			// Each city adapter item is a String array that holds the city name at index 1.
			if ("株洲市".equals(((String[]) cities.getAdapter().getItem(i))[1])) {
				cities.performItemClick(null, i, i);
			}
		}
		// The chosen city appears only when the editor resumes, so the test calls onResume itself.
		edit.onResume();
		assertEquals("株洲市", text(edit, R.id.txtAdd));

		click(edit, R.id.btn_saveInfo);
		// A successful save finishes the editor and shows a toast.
		waitFor(edit::isFinishing);
		assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
		assertEquals("新昵称", user.get("nick"));
		assertEquals("女", user.get("sex"));
		assertEquals("株洲市", user.get("address"));

		// A new editor built from the same intent reloads from the server, which proves the edits
		// were stored.
		PersonalSetting again = Robolectric.buildActivity(PersonalSetting.class, open).setup().get();
		waitFor(() -> text(again, R.id.txtAccount).equals("新昵称"));
		assertEquals("女", text(again, R.id.txtSex));
	}

	@Test
	public void loggingOutEndsTheSessionOnlineAndLoggedIn() {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		member("13600000041");
		SettingActivity settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
		android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
		// With no active network, logout only shows the network toast; the saved network info is
		// then put back.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		click(settings, R.id.tuichu);
		assertEquals("请检查你的网络", ShadowToast.getTextOfLatestToast());
		shadowOf(connectivity).setActiveNetworkInfo(online);

		click(settings, R.id.tuichu);
		// After logout is confirmed, the next start must stay logged out and the screen opens
		// MainActivity.
		confirm();
		assertTheNextStartStaysLoggedOut();
		assertEquals(MainActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		// While logged out, switching account only asks for a login, and changing the password
		// sends the user to LoginActivity and finishes settings.
		click(settings, R.id.changelogin);
		assertEquals("请先登录", ShadowToast.getTextOfLatestToast());
		click(settings, R.id.updatePwd);
		assertEquals(LoginActivity.class.getName(), nextStarted(settings).getComponent().getClassName());
		assertTrue(settings.isFinishing());

		login("13600000041", "123456");
		SettingActivity again = Robolectric.buildActivity(SettingActivity.class).setup().get();
		// This path starts LoginService first, so logging out must also stop that service, set
		// LoginUtil.relogin and open LoginActivity.
		again.startService(new Intent(again, LoginService.class));
		again.exitnowuser(null);
		confirm();
		assertTheNextStartStaysLoggedOut();
		assertTrue(LoginUtil.relogin);
		assertEquals(LoginService.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		assertEquals(LoginActivity.class.getName(), nextStarted(again).getComponent().getClassName());
	}
}
