/*
 * Opens whichever activity the merged manifest registers as launcher and lets it run for two fixed
 * seconds. It then prints the server's URL and every visible non-empty text in the view tree,
 * indented one space per nesting level. It asserts nothing; its output is a way to look at the
 * first screen.
 */
package com.obletia.icongo.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

/**
 * The start: the cloud stand-in on a free loopback port, the app pointed at it, and the manifest's
 * launcher screen opened under Robolectric; prints what the screen shows.
 */
public class Start extends AppTestBase {

	@Test
	public void start() throws Exception {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		// Takes the first match. If the manifest declares no launcher, get(0) throws and the test
		// fails.
		ResolveInfo launcher = app.getPackageManager().queryIntentActivities(main, 0).get(0);
		Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
		Activity screen = start(type, main);
		long settled = System.currentTimeMillis() + 2000;
		// The wait is on the clock, not on a condition, so whatever the screen loads at start has
		// two seconds to arrive before printing.
		waitFor(() -> System.currentTimeMillis() > settled);
		System.out.println("cloud stand-in: " + server.url() + ", launcher: " + type.getSimpleName());
		print(screen.getWindow().getDecorView(), "");
	}

	private static void print(View v, String indent) {
		// An invisible or gone view is skipped together with all of its children.
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(indent + ((TextView) v).getText());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent + " ");
		}
	}
}
