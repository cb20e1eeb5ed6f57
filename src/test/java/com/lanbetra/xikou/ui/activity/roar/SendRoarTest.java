/*
 * Drives the roar flow end to end under Robolectric against the stub server. A scripted microphone
 * source feeds the recorder, and each activity is built from the intent the previous one started.
 * The server's tables are then read back to check what arrived. merchant acts for the shop side
 * over HTTP, and holdToRecord turns a press-and-hold into touch events. placeTheUser fixes the
 * static location and city before every test, and clearTheMicrophone removes the fake source
 * afterwards so no later test reads from it.
 */
package com.lanbetra.xikou.ui.activity.roar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lanbetra.xikou.AppTestBase;
import com.lanbetra.xikou.R;
import com.lanbetra.xikou.ui.activity.main.MainActivity;
import com.lanbetra.xikou.utils.LocationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

public class SendRoarTest extends AppTestBase {

	/** Plays the merchant: POSTs the form to the stub server's /stub/<module>/<action> and returns the answer. */
	public static String merchant(String path, String form) throws Exception {
		// The base URL comes from the xikou.server system property, so it must end with a slash.
		// The raw response body is returned and the caller decides what counts as success.
		// HttpURLConnection throws from getInputStream on an error status, which reaches the
		// caller as the declared Exception.
		HttpURLConnection conn = (HttpURLConnection) new URL(System.getProperty("xikou.server") + "stub/" + path)
				.openConnection();
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.getBytes(StandardCharsets.UTF_8));
		out.close();
		return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Holds the record button for a while, then lets it go. */
	static void holdToRecord(SendAudioActivity send, long millis) throws InterruptedException {
		View button = send.findViewById(R.id.iv_mediaRecorder);
		long down = SystemClock.uptimeMillis();
		// Both events share one down time and a fixed point inside the button, so the view sees a
		// single gesture lasting millis.
		button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// This is a real sleep, not a looper advance, because the audio source paces itself with
		// Thread.sleep and the recorder needs wall-clock time to collect data.
		Thread.sleep(millis);
		button.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 10, 10, 0));
		// Runs whatever the release posted to the main thread before the caller looks for the next
		// dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Before
	public void placeTheUser() {
		LocationService.latitude = "28.1963";
		LocationService.longitude = "112.9771";
		MainActivity.initCity = "长沙市";
	}

	@After
	public void clearTheMicrophone() {
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void aRecordedRoarReachesTheServerAsMp3AndTheShopThatTakesItIsOffered() throws Exception {
		login("13900000001", "123456");
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// The sample counter is kept across reads, so each buffer continues the sine wave
			// where the last one stopped.
			private int t;

			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Writes 16-bit little-endian samples of a 440 Hz tone at 8000 Hz, low byte first;
				// the i + 1 < size bound leaves an odd last byte unwritten. For example, t = 5
				// gives 8000·sin(2π·440·5/8000) = 8000·sin(1.728) ≈ 7901.
				for (int i = 0; i + 1 < size; i += 2, t++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / 8000.0));
					buffer[offset + i] = (byte) s;
					buffer[offset + i + 1] = (byte) (s >> 8);
				}
				// At 16000 bytes a second, a read of size bytes takes size/16 ms, so a 3200-byte
				// request waits 200 ms; an interrupt ends the read with 0 bytes.
				try {
					Thread.sleep(size / 16); // 8000 samples of 2 bytes a second, as a microphone gives them
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
		MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
		click(home, R.id.iv_roar);
		Intent roar = nextStarted(home);
		assertEquals(RoarMainActivity.class.getName(), roar.getComponent().getClassName());
		RoarMainActivity main = Robolectric.buildActivity(RoarMainActivity.class, roar).setup().get();
		click(main, R.id.bt_roar);
		SendAudioActivity send = Robolectric.buildActivity(SendAudioActivity.class, nextStarted(main)).setup().get();

		// Holds for 2.6 seconds of real time, about 20800 samples at 8000 a second, before
		// releasing.
		holdToRecord(send, 2600);
		// The class-and-tip dialog is recognised by its et_tip field, not just by being the latest
		// dialog, so an earlier dialog without that field does not end the wait.
		waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.et_tip) != null);
		Dialog choose = ShadowDialog.getLatestDialog();
		((RadioButton) choose.findViewById(R.id.rb_roarclass1)).setChecked(true);
		((TextView) choose.findViewById(R.id.et_tip)).setText("5");
		choose.findViewById(R.id.dialog_button_ok).performClick();
		// Waits for a different dialog with an OK button, the confirmation that follows sending.
		waitFor(() -> ShadowDialog.getLatestDialog() != choose && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok) != null);

		// The newest row of the roars table is taken as the one this test sent.
		List<Map<String, Object>> roars = server.state().table("roars");
		Map<String, Object> sent = roars.get(roars.size() - 1);
		assertEquals("1", sent.get("consumeclass"));
		assertEquals("5", sent.get("tip"));
		assertEquals("2", sent.get("userid"));
		// The row's audiofile names the upload, which is read back from server state.
		byte[] mp3 = server.state().upload((String) sent.get("audiofile"));
		assertTrue(mp3.length > 100);
		// An MPEG audio frame begins with a sync byte of 0xFF, so this checks the upload is MP3
		// frames rather than the raw PCM that was recorded.
		assertEquals((byte) 0xFF, mp3[0]);

		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		Intent wait = nextStarted(send);
		assertEquals(sent.get("roarid"), wait.getStringExtra("roarid"));
		// The shop with store_id 2 accepts through the stub before the waiting screen is built, so
		// that screen finds an accepting shop.
		assertTrue(merchant("rora/accept", "roarid=" + sent.get("roarid") + "&store_id=2").contains("\"err_code\":0"));

		WaitShopsActivity waiting = Robolectric.buildActivity(WaitShopsActivity.class, wait).setup().get();
		// The waiting and selection screens each finish themselves after starting the next one, so
		// the test waits for finishing and then takes the intent they started.
		waitFor(waiting::isFinishing);
		Intent select = nextStarted(waiting);
		assertEquals(RoarSelectShopsActivity.class.getName(), select.getComponent().getClassName());
		RoarSelectShopsActivity choice = Robolectric.buildActivity(RoarSelectShopsActivity.class, select).setup().get();
		waitFor(choice::isFinishing);
		AcceptShopDetailActivity shop = Robolectric.buildActivity(AcceptShopDetailActivity.class, nextStarted(choice))
				.setup().get();
		assertEquals("湘味小馆", text(shop, R.id.tv_shoperName));
		RoarMainActivity map = Robolectric.buildActivity(RoarMainActivity.class).setup().get();
		waitFor(() -> text(map, R.id.mapviewOverlay).contains("湘味小馆"));

		click(shop, R.id.tv_undoFavorable);
		ShadowDialog.getLatestDialog().findViewById(R.id.dialog_button_ok).performClick();
		waitForToast("取消成功!");
		// sent is the map fetched from the table earlier, so this passes only if the server
		// changed that same row in place when the offer was withdrawn.
		assertEquals("0", sent.get("states"));
	}

	@Test
	public void withNoRecordingTheSendingDialogDoesNotStayUp() {
		// Clearing the static recordAudioFile makes RoarSelectShopsActivity start with nothing
		// recorded.
		SendAudioActivity.recordAudioFile = null;
		Robolectric.buildActivity(RoarSelectShopsActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Passes when no dialog was ever shown or when the latest one has been dismissed.
		assertFalse(ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void aFailedRecordingIsReported() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				// Every read fails, so the recorder never receives any audio.
				return AudioRecord.ERROR_INVALID_OPERATION;
			}
		});
		SendAudioActivity send = Robolectric.buildActivity(SendAudioActivity.class).setup().get();
		holdToRecord(send, 2600);
		waitForToast("录制失败，请重试！");
	}
}
