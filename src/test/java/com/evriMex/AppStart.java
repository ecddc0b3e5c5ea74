/*
 * Robolectric walk through the app's first screens, printing the visible text of each. The test
 * starts the launcher activity from the package's own launch intent. After each screen it polls
 * for the next started activity and builds that activity the same way, for at most five screens.
 */
package com.evriMex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The README's start command: launches the manifest's launcher activity with its Application, as Android would,
 * follows the screens it opens and prints what each one shows. Not part of the test suite (run with -Dtest=AppStart).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

	@Test
	public void start() throws Exception {
		// The intent comes from the package manager, so the splash screen gets the same launcher
		// intent and category the manifest declares.
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evriMex");
		Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		// It stops after five screens, or as soon as a screen starts nothing within the wait
		// below.
		for (int i = 0; screen != null && i < 5; i++) {
			print(screen);
			Intent next = null;
			// It polls every 100 ms for up to 5000 ms, idling the main looper each time so that
			// posted and delayed runnables, such as a splash timer, can fire.
			for (int waited = 0; next == null && waited < 5000; waited += 100) {
				Thread.sleep(100);
				ShadowLooper.idleMainLooper();
				next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
				// A start through the application context is checked first, then one made by the
				// activity itself.
				if (next == null)
					next = shadowOf(screen).getNextStartedActivity();
			}
			// The next activity class is taken from the intent's component name, so only explicit
			// intents can be followed.
			screen = next == null ? null : (Activity) Robolectric.buildActivity(
					Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		}
	}

	static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "  ");
	}

	static void print(View view, String indent) {
		// Invisible or gone views are skipped together with all their children.
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			// An empty field shows its hint in brackets: an empty EditText with the hint "Email"
			// prints "[Email]", and one with no hint prints "[null]".
			String shown = text.getText().length() > 0 ? text.getText().toString() : "[" + text.getHint() + "]";
			System.out.println(indent + view.getClass().getSimpleName() + ": " + shown);
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent);
	}
}
