/*
 * Base for the Robolectric app tests. Before each test it starts a CloudServer, stores its url()
 * under "url" in the app's "settings" preferences and calls InitHttp, so the app's requests go to
 * that server. After each test it settles outstanding work and stops the server. Replies come back
 * on worker threads, so the helpers pump the main looper in a polling loop instead of idling once.
 * Activities are started through Robolectric controllers, which are kept so the activities can be
 * resumed later, and they are driven by setting text and performing clicks.
 */
package com.obletia.icongo.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obletia.icongo.android.controller.activity.CairconApplication;
import com.obletia.icongo.android.controller.activity.ControlNavActivity;
import com.obletia.icongo.android.controller.activity.LoginPageActivity;
import com.obletia.icongo.android.controller.activity.MainNavActivity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stub.cloud.CloudServer;

/** Starts the cloud stand-in for each test, points the app at it, and drives screens as a user would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected CloudServer server;
	protected CairconApplication app;

	@Before
	public void startServer() throws Exception {
		server = CloudServer.start(0);
		app = (CairconApplication) RuntimeEnvironment.getApplication();
		// The URL is written synchronously with commit before InitHttp runs.
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("url", server.url()).commit();
		app.InitHttp();
	}

	@After
	public void stopServer() {
		// Replies still on their way would land in the next test's main looper.
		settle();
		server.stop();
	}

	/** Runs the main looper until the condition holds, as replies arrive from worker threads. */
	public static void waitFor(BooleanSupplier condition) {
		// The condition is checked again after every idle and 10 ms sleep, so a condition with
		// side effects (such as a click) repeats on each pass. After 10 s it fails with "timed
		// out". The final idle runs work posted just as the condition became true.
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out");
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until no screen's request is on its way and every reply has landed. */
	public static void settle() {
		// Both must hold at once, because a worker may still post its reply after the looper has
		// gone idle.
		waitFor(() -> !requesting() && shadowOf(Looper.getMainLooper()).isIdle());
	}

	/** Whether a thread is sending a request or handing back its reply, or was just started and runs nothing yet. */
	private static boolean requesting() {
		for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
			if (t.getValue().length == 0 && t.getKey().getName().startsWith("Thread-"))
				return true;
			for (StackTraceElement f : t.getValue()) {
				// A frame of a class ending in $ExcuteThread, or of
				// CairconApplication.dispatchCommand, anywhere on a stack counts as a request on
				// its way.
				if (f.getClassName().endsWith("$ExcuteThread") || f.getClassName().endsWith(".CairconApplication") && f.getMethodName().equals("dispatchCommand"))
					return true;
			}
		}
		return false;
	}

	/** The threads of java.util.Timer objects now running. */
	public static Set<Thread> timerThreads() {
		Set<Thread> threads = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// java.util.Timer names its threads Timer-N by default, so these are the running
			// timers; ControlTest compares two snapshots to find a screen's timer.
			if (t.getName().startsWith("Timer-"))
				threads.add(t);
		}
		return threads;
	}

	/**
	 * Filled by start and read by resume. An activity not started through start has no entry, and
	 * resume would then fail with a NullPointerException.
	 */
	private static final Map<Activity, ActivityController<?>> controllers = new HashMap<Activity, ActivityController<?>>();

	public static <T extends Activity> T start(Class<T> type, Intent intent) {
		ActivityController<T> controller = Robolectric.buildActivity(type, intent);
		T activity = controller.setup().get();
		controllers.put(activity, controller);
		return activity;
	}

	/** Brings a started screen back to the front, as when the screen above it closes. */
	public static void resume(Activity a) {
		controllers.get(a).pause().resume();
	}

	/** Opens the screen that the given one started last, checking its class. */
	public static <T extends Activity> T next(Activity from, Class<T> type) {
		// getNextStartedActivity consumes the intent, so each started screen can be opened only
		// once; the class check catches a wrong screen.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertNotNull("no screen started", intent);
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return start(type, intent);
	}

	public static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	public static void click(Activity a, int id) {
		View v = a.findViewById(id);
		assertNotNull("no view", v);
		v.performClick();
	}

	/** Clicks the shown view that carries this text, as a user taps a button by its label. */
	public static void clickText(Activity a, String text) {
		View v = find(a.getWindow().getDecorView(), text);
		assertNotNull("no view with text " + text, v);
		v.performClick();
	}

	private static View find(View v, String text) {
		// Searches depth-first in child order and returns the first TextView, buttons included,
		// whose text is exactly equal.
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Logs in with the seed aircon remembered as the selected one and opens the control hub. */
	public ControlNavActivity controlNav() {
		app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("selectname", "客厅空调").commit();
		MainNavActivity main = login("13800138000", "123456");
		// The click repeats on every waitFor pass until the main screen starts an activity,
		// because that screen refuses while its lists are still loading. peekNextStartedActivity
		// leaves the intent in place for next.
		waitFor(() -> {
			main.onMenuControlClick(null);
			return shadowOf(main).peekNextStartedActivity() != null;
		});
		return next(main, ControlNavActivity.class);
	}

	/** Logs in from the launcher screen and opens the main screen. */
	public MainNavActivity login(String phone, String password) {
		LoginPageActivity login = start(LoginPageActivity.class, null);
		type(login, R.id.et_account, phone);
		type(login, R.id.et_password, password);
		clickText(login, "登录");
		waitFor(() -> app.getLogin());
		MainNavActivity main = next(login, MainNavActivity.class);
		// The user acts on the main screen once its lists have landed.
		settle();
		return main;
	}
}
