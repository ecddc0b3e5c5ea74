/*
 * Drives the login, account creation, test-mode, main-menu, tutorial, crash-report and
 * background-load flows under Robolectric by clicking real views and pressing real dialog buttons.
 * Each test starts from setUp, which drops ORMLite's static helper and rebuilds the tour database.
 * Accounts are seeded by posting directly to the portal's HTTP API (newUser, post), and tokens are
 * put into the "globalSettings" preferences that the activities read. Background tasks post their
 * results back to the main looper, so any assertion on them goes through waitFor, which idles that
 * looper until a condition holds. dialog finds a showing AlertDialog by its message and press
 * clicks one of its buttons. To carry a flow on, each started activity is rebuilt from the
 * shadow's next-started intent.
 */
package com.evriMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.BooleanSupplier;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jalteVia.CustomExceptionHandler;
import jalteVia.JalteVia;

import com.evriMex.Entities.Friend;
import com.evriMex.Entities.Tour;
import com.google.ads.AdView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Log in, create an account, test mode, the main menu, the crash report and the background loads at the
 * main menu, through the real activities and listeners against the running stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UsersAndMainMenuTest {

	/**
	 * The application object, cast to the app's base class so the test can reach its tour database
	 * controller.
	 */
	private CMTActivityBase app;
	/**
	 * The "globalSettings" preferences, where the app keeps its authentication token, test-mode
	 * flag, tutorial marker and load dates; tests both seed it and assert on it.
	 */
	private SharedPreferences settings;

	@Before
	public void setUp() {
		OpenHelperManager.setHelper(null); // ORMLite keeps its helper in a static field: a new database for each test
		// The cast only holds because the manifest's application class is CMTActivityBase.
		app = (CMTActivityBase) RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		app.getTourDBController(); // as the splash screen does before the login screen
	}

	/* ---------------- log in ---------------- */

	@Test
	public void loginStoresTheTokenLoadsCategoriesAndTokensThenOpensTheMainMenu() throws Exception {
		String email = newUser("pass123");
		// Logs in through the API directly, so the test knows the token the app should end up
		// storing.
		String token = post("login", "email=" + email + "&password=pass123").getString("access_token");
		// Registers a foursquare token for this user, so the background load after login has
		// something to copy into "foursquareAuthCode".
		post("add-token", "access_token=" + token + "&provider=foursquare&token=fsq-" + token);

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login(login, email, "pass123");

		// The popup appears only once the login task has answered, so by then the token must
		// already be stored.
		waitFor(() -> dialog(login.getString(R.string.login_popup)) != null);
		assertEquals(token, settings.getString("CMTAuthenticationToken", null));
		// The default is true, so this only passes if the login wrote false explicitly.
		assertFalse(settings.getBoolean(JalteVia.TestMode, true));
		// The category load and the foursquare token load finish independently, so the test waits
		// for both before asserting on either.
		waitFor(() -> TourDBController.getInstance().getCategoryByName("Bicycle") != null
				&& settings.contains("foursquareAuthCode"));
		assertEquals(25f, TourDBController.getInstance().getCategoryByName("Bicycle").getCategoryMinDistance(), 0f);
		assertEquals("fsq-" + token, settings.getString("foursquareAuthCode", null));

		// The neutral button of the login popup is what starts MainMenu and finishes the login
		// screen.
		press(dialog(login.getString(R.string.login_popup)), AlertDialog.BUTTON_NEUTRAL);
		assertStarted(MainMenu.class, shadowOf(login).getNextStartedActivity());
		assertTrue(login.isFinishing());
	}

	@Test
	public void loginSendsNothingWithAnEmptyFieldAndRefusesAMalformedEmail() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		// With an empty password the click neither shows a dialog nor calls the server.
		login(login, "anna@tourportal.test", "");
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		// A malformed address is refused locally with the app's own message, and no token is ever
		// written.
		login(login, "anna.tourportal.test", "annapass");
		assertNotNull(dialog(login.getString(R.string.create_usrer_wrong_email)));
		assertFalse(settings.contains("CMTAuthenticationToken"));
	}

	@Test
	public void loginShowsTheServersRefusal() throws Exception {
		String email = newUser("pass123");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login(login, email, "wrong-password");
		// The server's refusal text is shown as the dialog message as it is.
		waitFor(() -> dialog("invalid password") != null);
		// Dismisses the first refusal so the next lookup cannot match a stale dialog.
		press(dialog("invalid password"), AlertDialog.BUTTON_POSITIVE);

		// For an unknown address the app shows its own string instead of the server's text.
		login(login, "nobody-" + email, "pass123");
		waitFor(() -> dialog(login.getString(R.string.login_invalid_email_msg)) != null);
		assertFalse(settings.contains("CMTAuthenticationToken"));
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown instanceof ProgressDialog && shown.isShowing()); // each answer closed its progress dialog
	}

	@Test
	public void aStoredTokenGoesStraightToTheMainMenu() throws Exception {
		// A stored token alone makes the login screen forward during setup, before any click.
		loggedIn();

		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		assertStarted(MainMenu.class, shadowOf(login).getNextStartedActivity());
		assertTrue(login.isFinishing());
	}

	/* ---------------- create an account ---------------- */

	@Test
	public void newAccountIsCreatedLoggedInAndLandsOnTheMainMenu() throws Exception {
		// Keeps the controller so the login screen's lifecycle can be driven again after the
		// account form closes.
		ActivityController<LoginActivity> loginScreen = Robolectric.buildActivity(LoginActivity.class).setup();
		LoginActivity login = loginScreen.get();
		login.findViewById(R.id.new_account_button).performClick();
		Intent create = shadowOf(login).getNextStartedActivity();
		assertStarted(CreateUserActivity.class, create);
		// Pauses and stops the login screen as Android does when another activity covers it, so
		// the later restart runs its token check again.
		loginScreen.pause().stop();
		CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class, create).setup().get();
		// nanoTime makes each run's address new, so the server never reports it as already
		// registered.
		String email = "i3-new-" + System.nanoTime() + "@tourportal.test";

		fill(form, email, email, "secret1", "secret1");
		// The create button stays disabled until the privacy box is ticked, even when every field
		// is valid.
		assertFalse(form.findViewById(R.id.create_account_button).isEnabled());
		form.findViewById(R.id.privacy_check_box).performClick();
		assertTrue(form.findViewById(R.id.create_account_button).isEnabled());
		form.findViewById(R.id.create_account_button).performClick();

		// The success message is the two resource strings with the email between them, each joined
		// by one space.
		String created = form.getString(R.string.user_created_body_1) + " " + email + " "
				+ form.getString(R.string.user_created_body_2);
		waitFor(() -> dialog(created) != null);
		// Compares with a fresh API login, so it relies on the server returning the same token for
		// the same account.
		assertEquals(post("login", "email=" + email + "&password=secret1").getString("access_token"),
				settings.getString("CMTAuthenticationToken", null));
		press(dialog(created), AlertDialog.BUTTON_POSITIVE);
		press(dialog(form.getString(R.string.login_popup)), AlertDialog.BUTTON_NEUTRAL);
		assertTrue(form.isFinishing());
		// A new account leaves this marker, which makes the first main menu open the new-user
		// tutorial.
		assertEquals(TutorialActivity.NEW_USER_TUTORIAL, settings.getString(JalteVia.tutorialOpened, null));

		// On resume the login screen finds the stored token and forwards to MainMenu.
		loginScreen.restart().start().resume();
		assertStarted(MainMenu.class, shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void newAccountFormIsCheckedInTheCodesOrder() throws Exception {
		CreateUserActivity form = Robolectric.buildActivity(CreateUserActivity.class).setup().get();
		// Ticks the privacy box so the button is enabled and only the field checks can stop the
		// request.
		form.findViewById(R.id.privacy_check_box).performClick();

		// An empty confirm-password field stops the click with no dialog at all.
		fill(form, "a@b.test", "a@b.test", "secret1", "");
		form.findViewById(R.id.create_account_button).performClick();
		assertTrue(ShadowDialog.getShownDialogs().isEmpty());

		String taken = newUser("pass123");
		// Each row holds email, confirm email, password, confirm password and the expected
		// message. The first row also has mismatched emails and a 3-character password, yet only
		// the format error shows, which proves the checks run in order. Five characters are
		// refused while six pass the length check, and the last row reaches the server, which
		// reports the duplicate.
		String[][] forms = {
				{ "a.b.test", "a@c.test", "123", "x", form.getString(R.string.create_usrer_wrong_email) },
				{ "a@b.test", "a@c.test", "123", "x", form.getString(R.string.create_usrer_wrong_confirmed_email) },
				{ "a@b.test", "a@b.test", "12345", "x", form.getString(R.string.create_usrer_short_password) },
				{ "a@b.test", "a@b.test", "123456", "123457", form.getString(R.string.create_usrer_wrong_confirmed_password) },
				{ taken, taken, "secret1", "secret1", "email already registered" } };
		for (String[] f : forms) {
			fill(form, f[0], f[1], f[2], f[3]);
			form.findViewById(R.id.create_account_button).performClick();
			// The duplicate-account row is answered by the server, so each row waits instead of
			// asserting at once.
			waitFor(() -> dialog(f[4]) != null);
			// Closes the dialog so the next row's lookup only sees its own message.
			press(dialog(f[4]), AlertDialog.BUTTON_POSITIVE);
		}
		assertFalse(settings.contains("CMTAuthenticationToken"));
	}

	/* ---------------- test mode ---------------- */

	@Test
	public void testModeLogsInAsTheTestUserAndLimitsTheMenu() throws Exception {
		// Test mode shows the Register button and disables friends, live tracking and the profile
		// picture.
		MainMenu menu = testModeMenu();

		assertTrue(settings.getBoolean(JalteVia.TestMode, false));
		assertTrue(menu.findViewById(R.id.Register).isShown());
		assertFalse(menu.findViewById(R.id.tour_friends).isEnabled());
		assertFalse(menu.findViewById(R.id.live_tracking).isEnabled());
		assertFalse(menu.findViewById(R.id.profilepic).isEnabled());

		// Register finishes the menu and reopens the login form.
		menu.findViewById(R.id.Register).performClick();
		assertTrue(menu.isFinishing());
		Intent login = shadowOf(menu).getNextStartedActivity();
		assertStarted(LoginActivity.class, login);
		LoginActivity form = Robolectric.buildActivity(LoginActivity.class, login).setup().get();
		assertFalse(form.isFinishing()); // test mode shows the form although a token is stored
		assertNull(shadowOf(form).getNextStartedActivity());
	}

	@Test
	public void testModeAllowsThreeToursThenAsksToRegister() throws Exception {
		MainMenu menu = testModeMenu();

		// Three tours are allowed; incTestTourCount stands in for what submitting NewTour would
		// add.
		for (int tour = 0; tour < 3; tour++) {
			menu.findViewById(R.id.new_tour).performClick();
			assertStarted(NewTour.class, shadowOf(menu).getNextStartedActivity());
			JalteVia.incTestTourCount(menu); // what submitting the new tour does
		}
		// The fourth tap starts nothing and shows the buy prompt instead.
		menu.findViewById(R.id.new_tour).performClick();

		assertNull(shadowOf(menu).getNextStartedActivity());
		assertNotNull(dialog(menu.getString(R.string.test_buy_alert_msg)));
	}

	@Test
	public void testModeWarningAndNewAccountButtonOpenTheAccountForm() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login.findViewById(R.id.test_mode_button).performClick();
		// The warning's negative button leads to account creation instead of test mode.
		press(dialog(login.getString(R.string.test_mode_start_warning)), AlertDialog.BUTTON_NEGATIVE);
		assertStarted(CreateUserActivity.class, shadowOf(login).getNextStartedActivity());

		login.findViewById(R.id.new_account_button).performClick();
		assertStarted(CreateUserActivity.class, shadowOf(login).getNextStartedActivity());
	}

	/* ---------------- main menu ---------------- */

	@Test
	public void mainMenuShowsTheCurrentTourAndStartsItsTracking() throws Exception {
		loggedIn();
		startedTour("Alpine loop");

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

		// Logged in outside test mode, every tile is visible and enabled.
		for (int id : new int[] { R.id.picture, R.id.profilepic, R.id.around_me, R.id.share, R.id.tour_archive, R.id.location,
				R.id.new_tour, R.id.main_menu_pauseTracking, R.id.comment, R.id.track, R.id.purchase, R.id.community,
				R.id.live_tracking, R.id.tour_friends })
			assertTrue(menu.findViewById(id).isShown() && menu.findViewById(id).isEnabled());
		assertFalse(menu.findViewById(R.id.Register).isShown());
		// Because a tour is running, the start/end tile offers to end it.
		assertEquals(menu.getString(R.string.main_menu_end_tour), text(menu, R.id.start_end_text));
		// These values match startedTour's counts: 5 is 2 waypoints plus 3 places, 3 and 1 are the
		// picture and comment counts, and 10 is the sum of all five counts (2+3+3+1+1).
		assertEquals("5", text(menu, R.id.location_count));
		assertEquals("3", text(menu, R.id.picture_count));
		assertEquals("1", text(menu, R.id.comment_count));
		assertEquals("10", text(menu, R.id.tour_log_count));
		assertEquals("Alpine loop", text(menu, R.id.gps_bar_tour_name));
		assertTrue(((ViewGroup) menu.findViewById(R.id.gps_layout_container)).getChildCount() > 0);
		// The ad view is the first child that the menu adds to the ads panel.
		assertTrue(((ViewGroup) menu.findViewById(R.id.ads_pannel)).getChildAt(0) instanceof AdView);
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GPSBackgroundService.class.getName(), service.getComponent().getClassName());
		// The default is true, so this proves the menu started the tracking service explicitly
		// unpaused.
		assertFalse(service.getBooleanExtra("isPaused", true));
	}

	@Test
	public void mainMenuTilesOpenTheirScreens() throws Exception {
		loggedIn();
		startedTour("Tiles");
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

		// Pairs each tile id with the screen it must open; with a tour running, new_tour opens
		// EndTour.
		Object[][] tiles = { { R.id.new_tour, EndTour.class }, { R.id.picture, PictureActivity.class },
				{ R.id.track, OnTourActivity.class }, { R.id.comment, CommentActivity.class },
				{ R.id.share, ShareActivity.class }, { R.id.location, CurrentLocationActivity.class },
				{ R.id.around_me, AroundMeActivity.class }, { R.id.tour_friends, TourTeamActivity.class },
				{ R.id.live_tracking, LiveTrackingActivity.class }, { R.id.tour_archive, TourArchieveActivity.class },
				{ R.id.profilepic, ProfilePicActivity.class }, { R.id.purchase, RegisterForExtraFeatures.class },
				{ R.id.community, CustomBrowserActivity.class } };
		for (Object[] tile : tiles) {
			menu.findViewById((Integer) tile[0]).performClick();
			assertStarted((Class<?>) tile[1], shadowOf(menu).getNextStartedActivity());
		}
		// Clicks community a second time, because the loop already took its intent off the
		// shadow's queue.
		menu.findViewById(R.id.community).performClick();
		assertEquals(CustomBrowserActivity.portalURL3, shadowOf(menu).getNextStartedActivity().getStringExtra("url_key"));
	}

	@Test
	public void mainMenuOptionsLogoAndBack() throws Exception {
		loggedIn();
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();

		// Options-menu items are clicked through the shadow; no menu needs to be opened first.
		shadowOf(menu).clickMenuItem(R.id.aux_menu_settings);
		assertStarted(Prefs.class, shadowOf(menu).getNextStartedActivity());
		shadowOf(menu).clickMenuItem(R.id.aux_menu_about);
		assertStarted(AboutActivity.class, shadowOf(menu).getNextStartedActivity());
		shadowOf(menu).clickMenuItem(R.id.aux_menu_help);
		Intent help = shadowOf(menu).getNextStartedActivity();
		assertStarted(CustomBrowserActivity.class, help);
		assertEquals(menu.getString(R.string.help_link_text), help.getStringExtra("url_key"));
		menu.findViewById(R.id.logo_image).performClick();
		assertStarted(AboutActivity.class, shadowOf(menu).getNextStartedActivity());

		menu.onBackPressed();
		// The exit confirmation's negative button is the one that finishes the menu.
		press(dialog(menu.getString(R.string.confirm_app_exit)), AlertDialog.BUTTON_NEGATIVE);
		assertTrue(menu.isFinishing());
	}

	@Test
	public void firstMainMenuAfterANewAccountShowsTheTutorialThenReturns() throws Exception {
		loggedIn();
		// Sets the marker that a newly created account leaves behind.
		settings.edit().putString(JalteVia.tutorialOpened, TutorialActivity.NEW_USER_TUTORIAL).commit();

		// Only create() runs, because the menu finishes and forwards to the tutorial inside
		// onCreate.
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).create().get();
		assertTrue(menu.isFinishing());
		Intent tutorialIntent = shadowOf(menu).getNextStartedActivity();
		assertStarted(TutorialActivity.class, tutorialIntent);
		// The redirect replaces the marker with the current version string, so the tutorial shows
		// once.
		assertEquals(menu.getString(R.string.current_version_text), settings.getString(JalteVia.tutorialOpened, null));

		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
		assertEquals(tutorial.getString(R.string.full_tutorial_header_slide1), text(tutorial, R.id.tutorial_heading));
		assertEquals(R.drawable.tutorial_a_en,
				shadowOf(((ImageView) tutorial.findViewById(R.id.tutorial_slide)).getDrawable()).getCreatedFromResId());
		int[] next = { R.string.full_tutorial_header_slide2, R.string.full_tutorial_header_slide3, R.string.full_tutorial_header_slide4,
				R.string.full_tutorial_header_slide5, R.string.full_tutorial_header_slide6 };
		// Slide changes are posted to the main looper, so it is idled after each tap before the
		// heading is read.
		for (int header : next) { // each tap on the slide shows the next one
			tutorial.findViewById(R.id.tutorial_slide).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(tutorial.getString(header), text(tutorial, R.id.tutorial_heading));
		}
		assertEquals(R.drawable.tutorial_f_en,
				shadowOf(((ImageView) tutorial.findViewById(R.id.tutorial_slide)).getDrawable()).getCreatedFromResId());
		tutorial.findViewById(R.id.tutorial_slide).performClick(); // past the last slide
		Intent back = shadowOf(tutorial).getNextStartedActivity();
		assertStarted(MainMenu.class, back);

		// With the marker now current, this menu stays open and starts nothing.
		MainMenu again = Robolectric.buildActivity(MainMenu.class, back).setup().get();
		assertFalse(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void aNewVersionShowsTheUpdateTutorial() throws Exception {
		loggedIn();
		// An older version string than the current one makes the menu open the tutorial in update
		// mode.
		settings.edit().putString(JalteVia.tutorialOpened, "0.9").commit();

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).create().get();

		Intent tutorialIntent = shadowOf(menu).getNextStartedActivity();
		assertStarted(TutorialActivity.class, tutorialIntent);
		assertTrue(tutorialIntent.getBooleanExtra("isUpdate", false));
		TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class, tutorialIntent).setup().get();
		assertEquals(tutorial.getString(R.string.update_tutorial_header_slide1), text(tutorial, R.id.tutorial_heading));
		tutorial.onBackPressed();
		// Back on the tutorial asks first; the positive answer returns to the menu.
		press(dialog(tutorial.getString(R.string.tutorial_exit_assurance)), AlertDialog.BUTTON_POSITIVE);
		assertStarted(MainMenu.class, shadowOf(tutorial).getNextStartedActivity());
	}

	/* ---------------- crash report ---------------- */

	@Test
	public void aRecordedCrashIsOfferedAndUploaded() throws Exception {
		loggedIn();
		// For the duration of the call, the default handler is swapped for one that does nothing,
		// so anything the crash handler passes on is absorbed; the previous handler is restored
		// right after.
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
		new CustomExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("i3 crash"));
		Thread.setDefaultUncaughtExceptionHandler(before);
		// The crash handler writes its log here, and the menu offers the upload when it finds the
		// log.
		File crashLog = new File(Environment.getExternalStorageDirectory(), "EvriMexLog/crashLog.txt");
		assertTrue(crashLog.exists());

		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		// Accepting the crash alert starts the upload.
		press(dialog(menu.getString(R.string.crash_alert_msg)), AlertDialog.BUTTON_POSITIVE);

		waitFor(() -> !crashLog.exists()); // FileUploader deletes it once the server has kept it
		// The default is true, so this only passes once the flag has been written back as false.
		assertFalse(settings.getBoolean("isApp_crashed_before", true));
	}

	/* ---------------- background loads ---------------- */

	@Test
	public void mainMenuLoadsFriendsAndTheLogSwitch() throws Exception {
		settings.edit().putString("CMTAuthenticationToken", "tok-anna-0002") // seed user 2: friends 1 and 3, log allowed
				.putString(JalteVia.tutorialOpened, app.getString(R.string.current_version_text)).commit();

		// No login is needed; the seeded token is enough for the menu's background loads.
		Robolectric.buildActivity(MainMenu.class).setup();

		waitFor(() -> TourDBController.getInstance().getFriends().size() == 2
				&& settings.getBoolean("is_tour_log_switched", false));
		// friendNames sorts the names, so the comparison does not depend on database order.
		assertEquals(List.of("Ben Okafor", "Test Tourer"), friendNames());
	}

	@Test
	public void friendsReloadAtMostEveryTwoDays() throws Exception {
		loggedIn();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock

		Robolectric.buildActivity(MainMenu.class).setup();
		// The first menu records when friends were loaded.
		long loaded = settings.getLong("LastFriendsLoadDate", 0);
		assertTrue(loaded > 0);

		// One day later the menu skips the reload, so the stored date stays the same.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		Robolectric.buildActivity(MainMenu.class).setup();
		assertEquals(loaded, settings.getLong("LastFriendsLoadDate", 0));

		// Three days after the first load, the two-day limit is passed and the date moves forward.
		ShadowSystemClock.advanceBy(Duration.ofDays(2));
		Robolectric.buildActivity(MainMenu.class).setup();
		assertTrue(settings.getLong("LastFriendsLoadDate", 0) > loaded);
	}

	@Test
	public void rateAndBuyRemindersComeEvery28Days() throws Exception {
		loggedIn();
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the phone's clock

		Robolectric.buildActivity(MainMenu.class).setup(); // the first time only notes the day
		// After 27 days neither reminder shows.
		ShadowSystemClock.advanceBy(Duration.ofDays(27));
		MainMenu early = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertNull(dialog(early.getString(R.string.rate_alert_message)));
		assertNull(dialog(early.getString(R.string.buy_remainder_alert_message)));

		// After 29 days in all, both reminders show on the same menu.
		ShadowSystemClock.advanceBy(Duration.ofDays(2));
		MainMenu later = Robolectric.buildActivity(MainMenu.class).setup().get();
		assertNotNull(dialog(later.getString(R.string.rate_alert_message)));
		assertNotNull(dialog(later.getString(R.string.buy_remainder_alert_message)));
	}

	/* ---------------- helpers ---------------- */

	/** the test-mode button, its warning, the test user's login and the popup, up to the main menu */
	private MainMenu testModeMenu() throws Exception {
		// Marks the current tutorial as seen, so the menu opened at the end does not divert to the
		// tutorial.
		settings.edit().putString(JalteVia.tutorialOpened, app.getString(R.string.current_version_text)).commit();
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.test_mode_button).performClick();
		// Accepting the warning logs in as the test user, and the usual login popup follows.
		press(dialog(login.getString(R.string.test_mode_start_warning)), AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> dialog(login.getString(R.string.login_popup)) != null);
		press(dialog(login.getString(R.string.login_popup)), AlertDialog.BUTTON_NEUTRAL);
		Intent menu = shadowOf(login).getNextStartedActivity();
		assertStarted(MainMenu.class, menu);
		return Robolectric.buildActivity(MainMenu.class, menu).setup().get();
	}

	/** a fresh user logged in (its token stored as UserAuthenticationTask does) who has seen this version's tutorial */
	private String loggedIn() throws Exception {
		// The token comes from a direct API login and is written into the same key that the app's
		// login task uses.
		String email = newUser("pass123");
		String token = post("login", "email=" + email + "&password=pass123").getString("access_token");
		settings.edit().putString("CMTAuthenticationToken", token)
				.putString(JalteVia.tutorialOpened, app.getString(R.string.current_version_text)).commit();
		return token;
	}

	/** a started tour (state 4) with 2 waypoints, 3 places, 3 pictures, 1 comment and 1 shared location */
	private static void startedTour(String name) {
		// The counts set here are the ones that the main-menu test reads back from its count
		// fields.
		Tour tour = new Tour().setTourName(name).setTourState(4).setTourStartDate(new Date()).setTourWayPointCount(2)
				.setTourPOICount(3).setTourPictureCount(3).setTourCommentCont(1).setTourLocationSharedCount(1);
		tour.setTourCategory("Bicycle");
		TourDBController.getInstance().setTour(tour);
	}

	/**
	 * Counts accounts made in this JVM; with nanoTime it keeps two emails apart even if both calls
	 * read the same nanoTime value.
	 */
	private static int users;

	/** a fresh account on the stand-in server (the app's email check takes top-level domains of 2 to 4 letters) */
	private static String newUser(String password) throws Exception {
		// For example "i3-<nanos>-1@..." keeps a 4-letter top-level domain, which the app's email
		// check still accepts.
		String email = "i3-" + System.nanoTime() + "-" + (++users) + "@tourportal.test";
		post("create-user", "user_name=" + email + "&email=" + email + "&password=" + password);
		return email;
	}

	private static JSONObject post(String action, String body) throws Exception {
		// Any error status makes getInputStream throw an IOException, which fails the calling
		// test.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8088/api/" + action).openConnection();
		// Enabling output turns the request into a POST carrying the form body.
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	private static void login(LoginActivity login, String email, String password) {
		((EditText) login.findViewById(R.id.email_entry)).setText(email);
		((EditText) login.findViewById(R.id.password_entry)).setText(password);
		// The fields must be set before the click, because the click reads them.
		login.findViewById(R.id.login_button).performClick();
	}

	private static void fill(CreateUserActivity form, String email, String confirmEmail, String password, String confirmPassword) {
		((EditText) form.findViewById(R.id.create_email_entry)).setText(email);
		((EditText) form.findViewById(R.id.create_confirm_email_entry)).setText(confirmEmail);
		((EditText) form.findViewById(R.id.create_password_entry)).setText(password);
		((EditText) form.findViewById(R.id.create_confirm_password_entry)).setText(confirmPassword);
	}

	/**
	 * Reads the stored friends and sorts them by natural order (the null comparator), which gives
	 * tests a stable list.
	 */
	private static List<String> friendNames() {
		List<String> names = new ArrayList<>();
		for (Friend friend : TourDBController.getInstance().getFriends())
			names.add(friend.getName());
		names.sort(null);
		return names;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static void assertStarted(Class<?> screen, Intent intent) {
		// If no activity was started, the intent is null and this throws, which fails the test.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
	}

	/** the showing dialog with this message, or null */
	private static AlertDialog dialog(String message) {
		// String.valueOf turns a null message into "null", so a dialog without a message never
		// matches a real one.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			if (shown instanceof AlertDialog && shown.isShowing()
					&& message.equals(String.valueOf(shadowOf((AlertDialog) shown).getMessage())))
				return (AlertDialog) shown;
		return null;
	}

	/** a dialog button; the dialog hands the click to its listener through the main looper */
	private static void press(AlertDialog dialog, int button) {
		// The click only queues the listener call; idling the looper runs it before the caller
		// asserts.
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** runs the main looper until the condition holds (background tasks post their results to it), at most 10 s */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before any sleep, so a condition that already holds costs
		// nothing; otherwise the loop checks every 50 ms and fails with "timed out" after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
