/*
 * Checks two app-wide behaviours under Robolectric. The first launches the app's launcher intent
 * and follows the splash screen, which finishes and starts the login form after a delay. The
 * second feeds a crash straight into CustomExceptionHandler and checks the result. The handler
 * must record a flag in the settings, append the stack trace to a log file on external storage,
 * and pass the exception to the default handler that was in place before it.
 */
package com.evriMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jalteVia.CustomExceptionHandler;
import jalteVia.JalteVia;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherShowsSplashThenTheLoginForm() throws Exception {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.evriMex");
		assertEquals(SplashScreenActivity.class.getName(), launch.getComponent().getClassName());
		SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launch).setup().get();
		assertNotNull(TourDBController.getInstance());

		Intent next = null;
		// The splash hands over on the main looper, so this polls in 100 ms steps, idling the
		// looper each time, for at most 10000 ms (100 rounds), until an activity start is
		// recorded.
		for (int waited = 0; next == null && waited < 10000; waited += 100) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertTrue(splash.isFinishing());
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
		assertTrue(login.findViewById(R.id.email_entry) instanceof EditText);
		assertTrue(login.findViewById(R.id.password_entry) instanceof EditText);
		for (int id : new int[] { R.id.login_button, R.id.new_account_button, R.id.test_mode_button })
			assertTrue(((Button) login.findViewById(id)).isShown());
	}

	@Test
	public void crashIsLoggedFlaggedAndHandedOn() throws Exception {
		// The test expects the handler to pass the crash to whatever default handler was installed
		// when it was built, so this recorder is made the default first.
		Thread.UncaughtExceptionHandler previous = (t, e) -> handedOn = e;
		Thread.setDefaultUncaughtExceptionHandler(previous);
		CustomExceptionHandler handler = new CustomExceptionHandler();
		RuntimeException crash = new RuntimeException("boom");

		handler.uncaughtException(Thread.currentThread(), crash);

		assertSame(crash, handedOn);
		assertTrue(JalteVia.getSharedPrefrenceBool(RuntimeEnvironment.getApplication(), "isApp_crashed_before", false));
		// The expected text is the exception's toString, class name then message, as written with
		// its stack trace.
		File log = new File(Environment.getExternalStorageDirectory(), "EvriMexLog/crashLog.txt");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("java.lang.RuntimeException: boom"));
	}

	/**
	 * Instance field written by the recorder lambda, which captures this test object.
	 */
	private Throwable handedOn;
}
