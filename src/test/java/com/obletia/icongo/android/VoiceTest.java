/*
 * Drives the voice screen from end to end. Each test logs in and opens SphinxActivity from the
 * main screen, then feeds Robolectric's recorder a fixed byte stream through say. It then polls
 * two things until they settle: the server's stored state for aircon 1001 and the text views on
 * the screen. Results arrive after the action returns, so each check after a press or key goes
 * through waitFor rather than asserting at once.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.CloudControlActivity;
import com.obletia.icongo.android.controller.activity.ControlNavActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;
import com.obletia.icongo.android.controller.activity.SphinxActivity;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;

/** Voice control: what the microphone hears turns the current aircon on or off. */
public class VoiceTest extends AppTestBase {

	/**
	 * Set inside the recorder source after its first read. That read happens off the test thread
	 * while speak polls the flag, hence volatile.
	 */
	private volatile boolean said;

	@Test
	public void sayingOnTurnsTheAirconOn() throws Exception {
		MainNavActivity main = loginWithAircon();
		SphinxActivity voice = openVoice(main);
		assertEquals("客厅空调", text(voice, R.id.tv_name));
		speak(voice, "开空调");
		// status() reads the server's copy, so this proves the command reached the cloud and did
		// not only change the screen.
		waitFor(() -> status() == 1);
		waitFor(() -> "开空调".equals(text(voice, R.id.tv_resault)));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The power icon is checked on a newly opened control screen, by the resource id its
		// drawable came from.
		assertEquals(R.drawable.machine_on_normal, power(control(main)));
	}

	@Test
	public void volumeUpHearsOffAndTurnsTheAirconOff() throws Exception {
		// Starts the seed aircon as on, so that status() reading 0 afterwards can only come from
		// the recognized command.
		server.aircons.states.get("1001").put("status", 1);
		MainNavActivity main = loginWithAircon();
		SphinxActivity voice = openVoice(main);
		// The source must be in place before the key press starts listening.
		say("关机");
		voice.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		waitFor(() -> status() == 0);
		assertEquals(R.drawable.machine_off_normal, power(control(main)));
	}

	@Test
	public void otherWordsChangeNothing() throws Exception {
		SphinxActivity voice = openVoice(loginWithAircon());
		speak(voice, "打开空调");
		waitFor(() -> "打开空调".equals(text(voice, R.id.tv_resault)));
		// A phrase close to the command must not trigger it. The pause gives a wrongly sent
		// command time to arrive before both checks, which cover the server and the app's own
		// aircon object.
		Thread.sleep(300);
		waitFor(() -> true);
		assertEquals(0, status());
		assertEquals(0, app.getCurrentSelectedAircon().getStatus());
	}

	@Test
	public void withoutCurrentAirconNoNameShows() throws Exception {
		// A plain login with no saved selection, so no aircon becomes current even though the
		// account has one.
		MainNavActivity main = login("13800138000", "123456");
		// Waits for the list to load, so the empty name cannot come from data that is still
		// loading.
		waitFor(() -> app.getAircons().size() == 1);
		SphinxActivity voice = openVoice(main);
		assertEquals("", text(voice, R.id.tv_name));
	}

	@Test
	public void silenceClosesTheDialogWithoutCommand() throws Exception {
		SphinxActivity voice = openVoice(loginWithAircon());
		// null makes every microphone read all zeros, which is silence from the start.
		speak(voice, null);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals("", text(voice, R.id.tv_resault));
		assertEquals(0, status());
	}

	/** The threads running a recognizer's loop. */
	private static Set<Thread> recognizers() {
		Set<Thread> threads = new HashSet<Thread>();
		for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			for (StackTraceElement f : t.getValue()) {
				// A thread counts when any frame of its current stack is run on a class whose name
				// ends in .RecognizerTask, whatever the thread is called.
				if (f.getClassName().endsWith(".RecognizerTask") && f.getMethodName().equals("run"))
					threads.add(t.getKey());
			}
		}
		return threads;
	}

	@Test
	public void closingTheScreenEndsItsRecognizer() throws Exception {
		MainNavActivity main = loginWithAircon();
		// Recognizer threads that already exist are recorded, so only the one this screen starts
		// is followed.
		Set<Thread> before = recognizers();
		main.onSpeechClick(null);
		// Built by hand from the started intent, so the test holds the controller and can pause,
		// stop and destroy the screen.
		ActivityController<SphinxActivity> c = Robolectric.buildActivity(SphinxActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		Set<Thread> mine = new HashSet<Thread>();
		// The set grows across polls, because the new thread may show up only after setup returns.
		waitFor(() -> {
			mine.addAll(recognizers());
			mine.removeAll(before);
			return !mine.isEmpty();
		});
		c.get().onClose(null);
		c.pause().stop().destroy();
		// Passes once the first new recognizer thread has ended. Any others in the set are not
		// checked.
		waitFor(() -> !mine.iterator().next().isAlive());
	}

	/** Logs in as a user who chose the seed aircon before, so it is the current one. */
	private MainNavActivity loginWithAircon() {
		// The saved name selects the current aircon. commit writes synchronously, so the value is
		// in place before login begins.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("selectname", "客厅空调").commit();
		MainNavActivity main = login("13800138000", "123456");
		waitFor(() -> app.getCurrentSelectedAircon() != null);
		return main;
	}

	private SphinxActivity openVoice(MainNavActivity main) {
		main.onSpeechClick(null);
		return next(main, SphinxActivity.class);
	}

	/** Opens the control screen from the main screen's control menu, once it lets the user in. */
	private CloudControlActivity control(MainNavActivity main) {
		// The menu may start nothing until the aircon data has loaded, so the click is repeated on
		// every poll. peek leaves the queued intent in place for next to take.
		waitFor(() -> {
			main.onMenuControlClick(null);
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		ControlNavActivity nav = next(main, ControlNavActivity.class);
		nav.onControlClick(null);
		return next(nav, CloudControlActivity.class);
	}

	/** The microphone hears "SAY:" and the text once (nothing when null), then silence. */
	private void say(String text) {
		// The bytes are the UTF-8 text behind the SAY: prefix. For example, "关机" becomes "SAY:关机"
		// in UTF-8, and null gives an empty array.
		byte[] voice = text == null ? new byte[0] : ("SAY:" + text).getBytes(StandardCharsets.UTF_8);
		said = false;
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int size, boolean blocking) {
				// Every read is zero-filled first. Only the first read carries the phrase, cut to
				// the buffer size, and every later read is silence.
				Arrays.fill(b, off, off + size, (byte) 0);
				if (!said)
					System.arraycopy(voice, 0, b, off, Math.min(voice.length, size));
				else
					try {
						// Later reads pause 10 ms so the recognizer loop does not spin on endless
						// silence. An interrupt only ends the pause.
						Thread.sleep(10);
					} catch (InterruptedException e) {
					}
				said = true;
				// Always reports a full buffer, so the reader never sees a short or failed read.
				return size;
			}
		});
	}

	/** Holds the speak button while the microphone hears the text, then lets go. */
	private void speak(SphinxActivity voice, String text) {
		say(text);
		View b = voice.findViewById(R.id.btn_speak);
		// The release waits until the phrase has been read, so listening never stops before it is
		// heard.
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		waitFor(() -> said);
		b.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	private int status() {
		// optInt gives 0 when status is missing.
		return server.aircons.states.get("1001").optInt("status");
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static int power(CloudControlActivity control) {
		return shadowOf(((ImageButton) control.findViewById(R.id.imgbtn_machin_on_off)).getDrawable()).getCreatedFromResId();
	}
}
