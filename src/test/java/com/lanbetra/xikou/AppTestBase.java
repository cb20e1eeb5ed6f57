package com.lanbetra.xikou;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanbetra.xikou.properties.SharedPreferencesConfig;
import com.lanbetra.xikou.stubserver.State;
import com.lanbetra.xikou.stubserver.StubServer;
import com.lanbetra.xikou.utils.LoginUtil;
import com.torbebex.mobile.de.DE;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric against the stub server: started here in-process, unless the
 * system property xikou.server already names one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static StubServer server;

	/** Each test starts on the seed data: a new stub server, unless xikou.server names another one. */
	public static synchronized void freshServer() {
		if (server != null && server.baseUrl().equals(System.getProperty("xikou.server"))) {
			server.stop();
			server = null;
			System.clearProperty("xikou.server");
		}
		ensureServer();
	}

	/** Lets the test's server calls and their answers end, so that none of them lands in the next test. */
	@After
	public void settle() {
		long deadline = System.currentTimeMillis() + 5000;
		while (busy() && System.currentTimeMillis() < deadline) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** Whether a thread other than this one is in a server call or its answer. */
	private static boolean busy() {
		for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
			if (thread.getKey() != Thread.currentThread() && inServerCall(thread.getValue())) {
				return true;
			}
		}
		return false;
	}

	/** Frames of a server call or its answer: the HTTP client, the data engine, an AsyncTask. */
	private static boolean inServerCall(StackTraceElement[] frames) {
		for (StackTraceElement frame : frames) {
			String name = frame.getClassName();
			if (name.startsWith("com.loopj.") || name.startsWith("com.torbebex.") || name.startsWith("android.os.AsyncTask")) {
				return true;
			}
		}
		return false;
	}

	public static synchronized void ensureServer() {
		String given = System.getProperty("xikou.server");
		if (server != null || (given != null && !given.isEmpty())) {
			return;
		}
		try {
			server = StubServer.start(0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		System.setProperty("xikou.server", server.baseUrl());
	}

	/**
	 * Runs the main looper, letting time pass, until the condition holds. A condition that throws
	 * counts as not yet holding, as a list it reads may be mid-refill by a server answer.
	 */
	protected static void waitFor(BooleanSupplier condition) {
		long deadline = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			RuntimeException thrown = null;
			try {
				if (condition.getAsBoolean()) {
					return;
				}
			} catch (RuntimeException e) {
				thrown = e;
			}
			if (System.currentTimeMillis() > deadline) {
				if (thrown != null) {
					throw thrown;
				}
				fail("timed out waiting; last toast: " + ShadowToast.getTextOfLatestToast());
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** How many SMS codes the server has sent to the mobile. */
	protected static int smsSent(String mobile) {
		return server.state().findAll("sms", "mobile", mobile).size();
	}

	protected static void waitForToast(String text) {
		waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	protected static void type(Activity activity, int id, String text) {
		((TextView) activity.findViewById(id)).setText(text);
	}

	/** Clicks a view a second after the last click, as a user would (the app drops double taps). */
	protected static void click(Activity activity, int id) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	protected static Intent nextStarted(Activity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/** Logs in the way the app does on start: the saved mobile and password through LoginUtil. */
	protected static void login(String mobile, String password) {
		DE.setUserId("");
		DE.setUserPassword("");
		SharedPreferencesConfig.saveStringConfig(RuntimeEnvironment.getApplication(), "mobile", mobile);
		SharedPreferencesConfig.saveStringConfig(RuntimeEnvironment.getApplication(), "userpwd", password);
		LoginUtil.login(RuntimeEnvironment.getApplication(), new Handler(), 1, 2);
		waitFor(DE::isLogin);
	}

	/** A new member of the server (password 123456), with the given fields changed, logged in. */
	protected static Map<String, Object> member(String mobile, Object... fields) {
		ensureServer();
		Map<String, Object> user = server.state().insert("users", "userid", server.state().nextId("users", "userid"),
				"mobile", mobile, "password", State.hash("123456"), "nick", "用户" + mobile.substring(7), "avatar", "",
				"sex", "男", "address", "长沙市", "industry", "", "borndate", "", "kb", "30", "gold", "12", "jifen", "80",
				"is_store", "0", "is_member", "1", "store_id", "", "store_info", "");
		for (int i = 0; i + 1 < fields.length; i += 2) {
			user.put(String.valueOf(fields[i]), String.valueOf(fields[i + 1]));
		}
		login(mobile, "123456");
		return user;
	}

	/** The texts a user sees on the screen, in order. */
	protected static String visibleTexts(Activity activity) {
		StringBuilder out = new StringBuilder();
		collect(activity.getWindow().getDecorView(), out);
		return out.toString().trim();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append(" | ");
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), out);
			}
		}
	}
}
