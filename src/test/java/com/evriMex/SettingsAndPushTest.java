/*
 * Drives the app's settings, About screen, in-app browser, purchase screen, profile photo picker
 * and push-message receiver through Robolectric, then checks stored preferences, started intents,
 * dialogs and the portal server's replies. setUp replaces AsyncTask's default executor so that
 * each task runs on the thread pool and records a completion flag. waitForTasks and waitFor poll
 * those flags, or a condition, while draining the main looper, so background results reach the UI
 * before assertions run. Most tests read and write the private "globalSettings" preferences, and
 * many first create a fresh portal user over HTTP so the app's requests carry a valid token.
 * tearDown restores the serial executor and clears the billing helper's purchases so no state
 * carries over between tests.
 */
package com.evriMex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.evriMex.Entities.DatabaseHelper;
import com.evriMex.android.trivialdrivesample.util.IabHelper;
import com.evriMex.externelServiceTasks.CheckPaymentTask;

import jalteVia.JalteVia;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/**
 * Settings, About, the in-app browser, purchases (billing stand-in), the profile photo and push
 * messages, through the real screens, receiver and tasks against the running stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAndPushTest {

	/**
	 * Base of the portal endpoints the helpers call directly over HTTP; if nothing listens on this
	 * port, newUser, post and unreadOfClara throw a connection error.
	 */
	private static final String API = "http://127.0.0.1:8088/api/";
	/**
	 * The application shared by the screens under test and the helpers; its preferences and its
	 * shadow's queues of started activities and services are what most assertions read.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * One flag per task handed to the default executor since setUp. It is copy-on-write because
	 * execute may be called from any thread while waitForTasks copies the list.
	 */
	private final List<AtomicBoolean> tasks = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		// Android runs the AsyncTasks of an app that targets SDK 12 or lower side by side (ActivityThread sets
		// the pool executor); each one's end is noted here
		AsyncTask.setDefaultExecutor(task -> {
			// A fresh flag per task, added before the task is queued, so waitForTasks also sees
			// tasks that have not started yet.
			AtomicBoolean done = new AtomicBoolean();
			tasks.add(done);
			// The pool lets tasks run side by side, so a task blocked on the network does not hold
			// back tasks queued after it.
			AsyncTask.THREAD_POOL_EXECUTOR.execute(() -> {
				try {
					task.run();
				} finally {
					// Set in finally so a task that throws still counts as finished; otherwise
					// waitForTasks would poll for the full ten seconds and then fail.
					done.set(true);
				}
			});
		});
		// Clears purchases marked by an earlier test, so a product does not already appear as
		// bought when the shop screen loads.
		IabHelper.clearPurchasesForTest();
		// the main menu's tutorial has been seen for this version
		settings().edit().putString("tutorialOpened", app.getString(R.string.current_version_text)).commit();
	}

	@After
	public void tearDown() {
		// Restores the serial executor so later tests do not keep adding flags to this instance's
		// list.
		AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
		IabHelper.clearPurchasesForTest();
	}

	/* ---------------- settings ---------------- */

	@Test
	public void settingsStoreTheChosenIntsAndShowThemAsSummaries() throws Exception {
		// setup() runs create, start and resume, so the preference list view exists before the
		// helpers click on it.
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// Indexes are positions in each list dialog; the summaries asserted below show index 1 of
		// tourSharing reads "Friends" and index 0 of units reads "Miles".
		choose(prefs, "tourSharing", 1);
		choose(prefs, "units", 0);
		choose(prefs, "temp_unit", 0);
		choose(prefs, "batteryMonitor", 1);
		choose(prefs, "wiki", 1);
		// Drains the queue of started services, so the next call returns only what the push choice
		// starts.
		startedServices(); // forgets the requests sent so far
		choose(prefs, "pushNotification", 0);
		// Choosing index 0 ("On") for push is expected to start exactly one registration service
		// intent.
		assertEquals(Arrays.asList("com.google.android.c2dm.intent.REGISTER"), startedServices());
		clickPref(prefs, "BatteryMinLevel");
		AlertDialog levelDialog = ShadowAlertDialog.getLatestAlertDialog();
		// The SeekBar is found by walking the dialog's views by type; its progress of 35 is what
		// ends up stored under BatteryMinLevel.
		find(levelDialog.getWindow().getDecorView(), SeekBar.class).setProgress(35);
		press(levelDialog, DialogInterface.BUTTON_POSITIVE);

		SharedPreferences sh = settings();
		assertEquals(1, sh.getInt("tourSharing", -1));
		assertEquals(0, sh.getInt("units", -1));
		assertEquals(0, sh.getInt("temp_unit", -1));
		assertEquals(1, sh.getInt("batteryMonitor", -1));
		assertEquals(1, sh.getInt("wiki", -1));
		assertEquals(0, sh.getInt("pushNotification", -1));
		assertEquals(35, sh.getInt("BatteryMinLevel", -1));
		// Expected to be 0 even though 35 is stored, because batteryMonitor holds index 1, which
		// the summaries show as "Off".
		assertEquals(0, Prefs.getBatteryLevelValue(sh, true)); // the monitor is off
		// The stored ints are list indexes, so 0 selects the first entry: miles, Fahrenheit and
		// push on.
		assertTrue(Prefs.isMilesUnit(sh) && Prefs.isFahrenheitUnit(sh) && Prefs.isPushNotificatinOn(sh));

		// Same order as the keys in summaries(): tourSharing, units, temp_unit, batteryMonitor,
		// BatteryMinLevel, wiki, pushNotification.
		List<String> shown = Arrays.asList("Friends", "Miles", "Fahrenheit", "Off", "35", "Off", "On");
		assertEquals(shown, summaries(prefs));
		// the screen opened again shows what is stored
		assertEquals(shown, summaries(Robolectric.buildActivity(Prefs.class).setup().get()));
	}

	@Test
	public void openingSettingsFollowsTheStoredPushChoice() throws Exception {
		// the list last showed "On", but push was switched off since
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("pushNotification", "On").commit();
		// The int in globalSettings is expected to win over the list's own string, so 1 shows
		// "Off" and opening the screen sends no registration.
		settings().edit().putInt("pushNotification", 1).commit();
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		assertEquals("Off", summary(prefs, "pushNotification"));
		assertFalse(startedServices().contains("com.google.android.c2dm.intent.REGISTER"));
	}

	@Test
	public void socialSwitchesOpenTheirSignInAndOffRemovesTheToken() throws Exception {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		String[][] lists = {{"fours", "FoursquareAuthentication"}, {"facebook", "FacebookAuthentication"},
				{"twitter", "TwitterAuthentication"}, {"qype", "QypeAuthentication"}};
		for (String[] list : lists) {
			choose(prefs, list[0], 0);
			// Choosing 0 ("On") starts the matching sign-in screen and stores 0 at once, before
			// any sign-in completes.
			assertEquals("com.evriMex." + list[1], shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
			assertEquals(0, settings().getInt(list[0], -1));
		}

		// signed in everywhere (what the sign-in screens store), then switched off again
		settings().edit().putString("foursquareAuthCode", "f").putString("facebookAuthCode", "fb")
				.putString("twitterAuthenticationKey", "t").putString("twitterAuthenticationKeySecret", "ts")
				.putString("qypeAuthenticationKey", "q").putString("qypeAuthenticationKeySecret", "qs").commit();
		// Index 1 switches each list off; the token removal below is expected to follow from this
		// alone.
		for (String[] list : lists)
			choose(prefs, list[0], 1);
		waitForTasks(); // the cookies are cleared (there are no portal ones to keep)
		// Each earlier getNextStartedActivity call consumed one intent, so null here shows that
		// none of the "Off" choices started a screen.
		assertNull(shadowOf(prefs).getNextStartedActivity());
		for (String[] list : lists)
			assertEquals(1, settings().getInt(list[0], -1));
		// contains() rather than a value check: each token key must be removed, not merely
		// emptied.
		for (String token : new String[] {"foursquareAuthCode", "facebookAuthCode", "twitterAuthenticationKey",
				"twitterAuthenticationKeySecret", "qypeAuthenticationKey", "qypeAuthenticationKeySecret"})
			assertFalse(token, settings().contains(token));
	}

	@Test
	public void aSocialListWithoutTokenIsStoredAsOffAndOneWithTokenShowsOn() throws Exception {
		// fours is on without a token; facebook is on and has its token.
		settings().edit().putInt("fours", 0).putInt("facebook", 0).putString("facebookAuthCode", "fb").commit();
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// Opening the screen rewrites fours from 0 to 1, because no foursquareAuthCode is stored.
		assertEquals(1, settings().getInt("fours", -1));
		assertEquals("Off", summary(prefs, "fours"));
		assertEquals("On", summary(prefs, "facebook"));
		// detectIsOn agrees with the rewritten state for a list without a token.
		assertFalse(Prefs.detectIsOn(settings(), "fours", Prefs.DEFAULT_FOURSQUARE));
	}

	@Test
	public void testModeDisablesTheSocialListsAndAsksToRegister() throws Exception {
		settings().edit().putBoolean("TestMode", true).commit();
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// In TestMode the screen opens straight into a dialog asking the user to register.
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.register_need_message), shadowOf(alert).getMessage());
		// The negative button leads to the login screen.
		press(alert, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());

		for (String key : new String[] {"wiki", "fours", "facebook", "twitter", "qype"}) {
			clickPref(prefs, key);
			// The latest dialog is still the register prompt, so tapping a disabled preference
			// opened no list.
			assertSame(alert, ShadowAlertDialog.getLatestAlertDialog()); // no list opens
		}
		// Lists that are not social remain usable in TestMode.
		assertTrue(prefs.findPreference("units").isEnabled());
	}

	@Test
	public void settingsItemsOpenTheirScreens() throws Exception {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// Each pair holds a preference key and the name of the string resource whose URL the
		// browser should receive.
		String[][] links = {{"FAQPref", "FAQ_link"}, {"policyPref", "policy_link"}, {"servTermsPref", "service_terms_link"}};
		for (String[] link : links) {
			clickPref(prefs, link[0]);
			Intent browser = shadowOf(prefs).getNextStartedActivity();
			assertEquals(CustomBrowserActivity.class.getName(), browser.getComponent().getClassName());
			// The resource is looked up by name so the loop can handle every pair; a missing name
			// gives id 0, and getString then throws.
			assertEquals(app.getString(app.getResources().getIdentifier(link[1], "string", "com.evriMex")),
					browser.getStringExtra("url_key"));
		}
		clickPref(prefs, "FullTutorialPref");
		Intent tutorial = shadowOf(prefs).getNextStartedActivity();
		assertEquals(TutorialActivity.class.getName(), tutorial.getComponent().getClassName());
		// The defaults are chosen opposite to the expected values, so each assertion proves the
		// extra was actually sent.
		assertFalse(tutorial.getBooleanExtra("isUpdate", true));
		assertTrue(tutorial.getBooleanExtra("isSetting", false));
		clickPref(prefs, "UpdateTutorialPref");
		assertTrue(shadowOf(prefs).getNextStartedActivity().getBooleanExtra("isUpdate", false));

		clickPref(prefs, "imprintPref");
		Intent imprint = shadowOf(prefs).getNextStartedActivity();
		// Builds the imprint screen from the exact intent the preference sent.
		Activity imprintScreen = Robolectric.buildActivity(ImprintActivity.class, imprint).setup().get();
		assertTrue(texts(imprintScreen.getWindow().getDecorView()).contains(app.getString(R.string.imprint_statment)));

		clickPref(prefs, "FunFeatures");
		assertEquals(RegisterForExtraFeatures.class.getName(), shadowOf(prefs).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void extractDbCopiesTheDatabaseToExternalStorage() throws Exception {
		// Opening the database forces the file to exist, so there is something to copy.
		new DatabaseHelper(app).getWritableDatabase(); // the app's database
		File db = app.getDatabasePath("evriMex.db");
		File copy = new File(Environment.getExternalStorageDirectory(), "evriMex.db");
		// Removes any copy left by an earlier run, so the length comparison below cannot pass on
		// stale data.
		copy.delete();
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		clickPref(prefs, "extractDB");
		// The copy runs in the background; its success dialog is the signal that it has finished.
		waitFor(() -> app.getString(R.string.database_saved_msg).equals(latestMessage()));
		assertTrue(db.length() > 0);
		// Equal lengths stand in as the check that the whole file was copied.
		assertEquals(db.length(), copy.length());
	}

	/* ---------------- About ---------------- */

	@Test
	public void aboutShowsTheHelpPageAndItsButtonsWork() throws Exception {
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		WebView help = about.findViewById(R.id.about_view_text);
		// The help text is loaded as data, not from a URL.
		assertEquals(app.getString(R.string.help_html_text), shadowOf(help).getLastLoadData().data);
		// Calling the client directly simulates tapping a mail link inside the help page.
		shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "mailto:support@tourportal.example");
		Intent mail = shadowOf(about).getNextStartedActivity();
		// The mail is wrapped in a chooser whose EXTRA_INTENT is the SEND intent.
		assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
		Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("support@tourportal.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		// An ordinary web link is handed to a VIEW intent instead of loading in the page.
		shadowOf(help).getWebViewClient().shouldOverrideUrlLoading(help, "http://www.tourportal.example/help");
		assertEquals(Intent.ACTION_VIEW, shadowOf(about).getNextStartedActivity().getAction());

		about.findViewById(R.id.email_option_button).performClick();
		send = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(app.getString(R.string.about_email_body_text), send.getStringExtra(Intent.EXTRA_TEXT));

		for (int rate : new int[] {R.id.rate_option_button, R.id.rating_option_button}) {
			// Each button starts from "not rated yet" and must set appRatedBefore on its own.
			settings().edit().remove("appRatedBefore").commit();
			about.findViewById(rate).performClick();
			Intent store = shadowOf(about).getNextStartedActivity();
			assertEquals(app.getString(R.string.rate_application_url), store.getDataString());
			assertTrue(settings().getBoolean("appRatedBefore", false));
		}

		// Facebook and Twitter are off in the settings
		assertFalse(about.findViewById(R.id.facebook_option_button).isEnabled());
		assertFalse(about.findViewById(R.id.twitter_option_button).isEnabled());
	}

	@Test
	public void aboutFacebookAndTwitterButtonsOpenThePostScreenWhenSwitchedOn() throws Exception {
		// 0 means on for these lists, which enables both buttons.
		settings().edit().putInt("facebook", 0).putInt("twitter", 0).commit();
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.facebook_option_button).performClick();
		Intent post = shadowOf(about).getNextStartedActivity();
		assertEquals(FaceTwittPost.class.getName(), post.getComponent().getClassName());
		// The char extra tells the post screen where to send; the default ' ' makes a missing
		// extra fail.
		assertEquals('f', post.getCharExtra("sendTo", ' '));
		about.findViewById(R.id.twitter_option_button).performClick();
		assertEquals('t', shadowOf(about).getNextStartedActivity().getCharExtra("sendTo", ' '));
	}

	/* ---------------- in-app browser ---------------- */

	@Test
	public void browserOpensItsPageAndFollowsItsMenu() throws Exception {
		Intent community = new Intent(app, CustomBrowserActivity.class).putExtra("url_key", CustomBrowserActivity.portalURL3);
		CustomBrowserActivity browser = Robolectric.buildActivity(CustomBrowserActivity.class, community).setup().get();
		ShadowWebView page = shadowOf((WebView) browser.findViewById(R.id.custom_web_view));
		assertEquals(CustomBrowserActivity.portalURL3, page.getLastLoadedUrl());
		// Gives the page some history before the back menu item is tapped.
		page.setCanGoBack(true);
		shadowOf(browser).clickMenuItem(R.id.browser_back_item);
		shadowOf(browser).clickMenuItem(R.id.browser_refrsh_item);
		// Back and refresh each reach the WebView exactly once.
		assertEquals(1, page.getGoBackInvocations());
		assertEquals(1, page.getReloadInvocations());
	}

	@Test
	public void browserWithoutNetworkSaysSoAndLoadsNothing() throws Exception {
		// A null active network means the device is offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Intent help = new Intent(app, CustomBrowserActivity.class).putExtra("url_key", app.getString(R.string.help_link_text));
		CustomBrowserActivity browser = Robolectric.buildActivity(CustomBrowserActivity.class, help).setup().get();
		assertEquals(app.getString(R.string.no_internet_message), latestMessage());
		// Offline, the page is never loaded; only the message is shown.
		assertNull(shadowOf((WebView) browser.findViewById(R.id.custom_web_view)).getLastLoadedUrl());
	}

	@Test
	public void signingOutOfTwitterClearsCookiesButKeepsThePortalOnes() throws Exception {
		CookieManager cookies = CookieManager.getInstance();
		// One portal cookie and one cookie under the sign-in link, so the test can tell which ones
		// survive.
		cookies.setCookie(CustomBrowserActivity.portalURL4, "portal_session=tok-1");
		cookies.setCookie(TwitterAuthentication.firstLink, "twitter_session=abc");
		settings().edit().putInt("twitter", 0).putString("twitterAuthenticationKey", "t").commit();
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		choose(prefs, "twitter", 1);
		// Cookie clearing happens in the background, so the test waits until the portal cookie
		// remains and the other one is gone.
		waitFor(() -> cookies.getCookie(CustomBrowserActivity.portalURL4) != null
				&& cookies.getCookie(TwitterAuthentication.firstLink) == null);
		// Read through portalURL rather than portalURL4, so the kept cookie is visible under both
		// portal addresses.
		assertEquals("portal_session=tok-1", cookies.getCookie(CustomBrowserActivity.portalURL));
	}

	/* ---------------- purchases ---------------- */

	@Test
	public void purchaseScreenListsTheProductsAndBuyIsAnsweredUnpaid() throws Exception {
		// A fresh user, so the portal calls the shop makes carry a valid token.
		newUser();
		RegisterForExtraFeatures shop = Robolectric.buildActivity(RegisterForExtraFeatures.class).setup().get();
		// Captured while the products load; it must be dismissed once the list arrives.
		Dialog spinner = ShadowDialog.getLatestDialog();
		View fun = shop.findViewById(R.id.fun_features_container);
		// Waits until the product container has been filled from the background load.
		waitFor(() -> texts(fun).size() > 0);
		// texts skips buttons, so each container yields title, price, description and payment
		// status, in that order.
		assertEquals(Arrays.asList("Fun features", "2.99 €", "Unlocks the fun features of the app.", "Not paid"), texts(fun));
		assertEquals(Arrays.asList("No ads", "1.99 €", "Removes the banner ads from every screen.", "Not paid"),
				texts(shop.findViewById(R.id.no_ads_container)));
		assertFalse(spinner.isShowing());

		fun.findViewById(R.id.buy_now).performClick();
		assertEquals(View.VISIBLE, shop.findViewById(R.id.details_view).getVisibility());
		assertEquals(app.getString(R.string.funf_purchase_details_url),
				shadowOf((WebView) shop.findViewById(R.id.purchase_details)).getLastLoadedUrl());
		shop.findViewById(R.id.buy_now_btn).performClick();
		// No purchase is marked, so the buy flow ends unpaid: nothing is stored and ads stay on.
		idle();
		assertFalse(settings().getBoolean("funFeaturesPayment", false));
		assertEquals("Not paid", texts(fun).get(3));
		assertTrue(JalteVia.isAdsEnabled(app));
	}

	@Test
	public void testModeListsOnlyTheSuperTestProduct() throws Exception {
		// In TestMode only the test product's container is filled; the other two stay empty.
		settings().edit().putBoolean("TestMode", true).commit();
		RegisterForExtraFeatures shop = Robolectric.buildActivity(RegisterForExtraFeatures.class).setup().get();
		View test = shop.findViewById(R.id.test_user_container);
		waitFor(() -> texts(test).size() > 0);
		assertEquals("Super test user", texts(test).get(0));
		assertEquals(0, texts(shop.findViewById(R.id.fun_features_container)).size());
		assertEquals(0, texts(shop.findViewById(R.id.no_ads_container)).size());
	}

	@Test
	public void aBoughtProductIsStoredConfirmedByThePortalAndOpensItsGate() throws Exception {
		newUser();
		RegisterForExtraFeatures shop = Robolectric.buildActivity(RegisterForExtraFeatures.class).setup().get();
		View noAds = shop.findViewById(R.id.no_ads_container);
		waitFor(() -> texts(noAds).size() > 0);
		assertTrue(JalteVia.isAdsEnabled(app));
		// Marked as bought before the tap, so the billing helper reports a successful purchase.
		IabHelper.setPurchasedForTest(RegisterForExtraFeatures.NO_ADS_PRODUCT_ID);
		noAds.findViewById(R.id.buy_now).performClick();
		shop.findViewById(R.id.buy_now_btn).performClick();
		// The confirmed flag is set last, after the portal replies, so waiting on it covers every
		// earlier step.
		waitFor(() -> settings().getBoolean("noAdsPaymentConfirmed", false));
		assertTrue(settings().getBoolean("noAdsPayment", false));
		assertEquals("Paid", texts(noAds).get(3));
		// A paid product can no longer be bought, and the no-ads purchase turns ads off.
		assertFalse(noAds.findViewById(R.id.buy_now).isEnabled());
		assertFalse(JalteVia.isAdsEnabled(app));
		// Buying one product leaves the other untouched.
		assertFalse(settings().getBoolean("funFeaturesPayment", false));
	}

	@Test
	public void anUnconfirmedPaymentIsSentAgainUntilThePortalConfirmsIt() throws Exception {
		newUser();
		RegisterForExtraFeatures shop = Robolectric.buildActivity(RegisterForExtraFeatures.class).setup().get();
		View fun = shop.findViewById(R.id.fun_features_container);
		waitFor(() -> texts(fun).size() > 0);
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Kept so the connection can be restored later.
		NetworkInfo online = network.getActiveNetworkInfo();
		// Offline, the purchase is stored locally but cannot be confirmed with the portal.
		shadowOf(network).setActiveNetworkInfo(null);
		IabHelper.setPurchasedForTest(RegisterForExtraFeatures.FUN_FEATURES_PRODUCT_ID);
		fun.findViewById(R.id.buy_now).performClick();
		shop.findViewById(R.id.buy_now_btn).performClick();
		waitFor(() -> settings().getBoolean("funFeaturesPayment", false));
		assertFalse(settings().getBoolean("funFeaturesPaymentConfirmed", false));

		// the next app start finds the purchase and tells the portal
		shadowOf(network).setActiveNetworkInfo(online);
		// With the network back, the check task sends the stored purchase and receives the
		// confirmation.
		new CheckPaymentTask(app).execute();
		waitFor(() -> settings().getBoolean("funFeaturesPaymentConfirmed", false));
	}

	/* ---------------- profile photo ---------------- */

	@Test
	public void aPhotoFromTheGalleryIsPostedAndKeptByThePortal() throws Exception {
		// The token is needed to read this user's portal home page below.
		String token = newUser();
		ProfilePicActivity activity = pickPhoto(true);
		waitFor(() -> app.getString(R.string.profile_pic_upload_successfull).equals(latestMessage()));

		String home = get("http://www.tourportal.example/members/home?access_token=" + token);
		// The home page is expected to show the uploaded photo under a numbered path.
		Matcher img = Pattern.compile("/profile-photo/\\d+\\.jpg").matcher(home);
		assertTrue(img.find());
		byte[] photo = bytes("http://www.tourportal.example" + img.group());
		Bitmap kept = BitmapFactory.decodeByteArray(photo, 0, photo.length);
		// The kept image keeps the picked 64x48 size.
		assertEquals(64, kept.getWidth());
		assertEquals(48, kept.getHeight());
		// The success dialog's positive button closes the screen.
		press(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void aPhotoFromAProviderWithoutAFilePathIsPostedToo() throws Exception {
		newUser();
		pickPhoto(false);
		waitFor(() -> app.getString(R.string.profile_pic_upload_successfull).equals(latestMessage()));
	}

	@Test
	public void aPhotoThePortalRefusesIsReportedAsFailed() throws Exception {
		// A token the portal does not know, so the upload is refused.
		settings().edit().putString("CMTAuthenticationToken", "tok-nobody").commit();
		pickPhoto(true);
		waitFor(() -> app.getString(R.string.profile_pic_upload_failed).equals(latestMessage()));
	}

	/* ---------------- push messages ---------------- */

	@Test
	public void mainMenuAsksOnceForPushAndYesRegisters() throws Exception {
		newUser();
		// The main menu asks about push as soon as it opens, once the tutorial is marked as seen
		// in setUp.
		ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class).setup();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(app.getString(R.string.start_push_notif_alert_message), shadowOf(ask).getMessage());
		// Drains earlier service starts, so only the one caused by Yes is counted.
		startedServices();
		press(ask, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("com.google.android.c2dm.intent.REGISTER"), startedServices());
		assertEquals(0, settings().getInt("pushNotification", -1));

		// A pause and resume must not ask again: the latest dialog is still the same one.
		menu.pause().resume();
		assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void registrationRepliesStoreAndSendTheIdOrAskAgain() throws Exception {
		newUser();
		// Set to true so the test can see the replies below reset it.
		settings().edit().putBoolean("askedToUsePushNotify", true).commit();
		// An "unregistered" reply comes first; the following registration_id reply is still stored
		// and sent to the portal.
		registration("unregistered", "com.evriMex");
		registration("registration_id", "reg-ok");
		waitForTasks();
		assertEquals("reg-ok", settings().getString("c2dm_registeration_id", null));
		assertTrue(settings().getBoolean("askedToUsePushNotify", false)); // the portal took it

		// With an unknown token the portal refuses the id, which resets the asked flag in the
		// background, hence the waitFor.
		settings().edit().putString("CMTAuthenticationToken", "tok-nobody").commit();
		registration("registration_id", "reg-refused");
		waitFor(() -> !settings().getBoolean("askedToUsePushNotify", true));

		settings().edit().putBoolean("askedToUsePushNotify", true).commit();
		// An error reply resets the flag right away and leaves the last stored id in place.
		registration("error", "SERVICE_NOT_AVAILABLE");
		assertFalse(settings().getBoolean("askedToUsePushNotify", true));
		assertEquals("reg-refused", settings().getString("c2dm_registeration_id", null));
	}

	@Test
	public void aFailedRegistrationAsksAgainWhenTheMainMenuResumes() throws Exception {
		newUser();
		settings().edit().putBoolean("askedToUsePushNotify", true).commit();
		// The failed registration resets the asked flag, so the menu opened next shows the push
		// question again.
		registration("error", "PHONE_REGISTRATION_ERROR");
		Robolectric.buildActivity(MainMenu.class).setup();
		assertEquals(app.getString(R.string.start_push_notif_alert_message), latestMessage());
	}

	@Test
	public void aPushMessageShowsANotificationThatOpensTheUpdates() throws Exception {
		newUser();
		// A push message with text and an unread count, addressed to this app's receiver.
		app.sendBroadcast(fromGoogle("RECEIVE")
				.putExtra("message", "Anna commented on your tour").putExtra("unread", "1"));
		idle();
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification note = shadowOf(notes).getAllNotifications().get(0);
		assertEquals("Anna commented on your tour", shadowOf(note).getContentText());

		// the app is not running: the tap opens the main menu, which opens the updates page once
		Intent tap = shadowOf(note.contentIntent).getSavedIntent();
		assertEquals(MainMenu.class.getName(), tap.getComponent().getClassName());
		ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class, tap).setup();
		// Read from the application's queue, where the menu's start of the updates page is
		// recorded.
		Intent updates = shadowOf(app).getNextStartedActivity();
		assertEquals(CustomBrowserActivity.UpdatesURL, updates.getStringExtra("url_key"));
		// Recreating the menu opens no second updates page, so the notification's request is
		// handled only once.
		menu.recreate();
		assertNull(shadowOf(app).getNextStartedActivity());

		Robolectric.buildActivity(CustomBrowserActivity.class, updates).setup();
		// Opening the updates page clears the notification.
		assertEquals(0, shadowOf(notes).getAllNotifications().size());

		// the app is running: the tap opens the updates page itself
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName("com.evriMex", MainMenu.class.getName());
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		app.sendBroadcast(fromGoogle("RECEIVE").putExtra("message", "again"));
		idle();
		// The new message's notification is read again from the first entry.
		tap = shadowOf(shadowOf(notes).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(CustomBrowserActivity.class.getName(), tap.getComponent().getClassName());
		assertTrue(tap.getBooleanExtra("showUpdates", false));
	}

	@Test
	public void theMainMenuShowsTheUnreadCountFromThePortal() throws Exception {
		// Clara's unread updates come from her friend, the test user
		post(API + "post-activity-v2", "access_token=tok-test-0001&type=comment&message=i8 unread count");
		settings().edit().putString("CMTAuthenticationToken", "tok-clara-0004").commit();
		int before = unreadOfClara();
		assertTrue(before > 0);
		registration("registration_id", "reg-clara");
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		TextView count = menu.findViewById(R.id.updates_count);
		// Waits until the menu's count reaches the value read earlier.
		waitFor(() -> Integer.parseInt(count.getText().toString()) >= before);
		// Bounded above by a fresh read, so updates added in the meantime do not fail the check.
		assertTrue(Integer.parseInt(count.getText().toString()) <= unreadOfClara());
	}

	/* ---------------- helpers ---------------- */

	private SharedPreferences settings() {
		// The same private preference file the app uses, so values written here are the ones the
		// screens read.
		return app.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
	}

	private static void idle() {
		// Runs every message queued on the main looper, including results that tasks post back
		// from the pool.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls every 50 ms for up to 10 s, idling the looper each round; a condition that turns
		// true after 120 ms takes about three rounds, and a timeout fails the final assertion
		// without a message.
		for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** waits until the background parts of the tasks started so far have run, then delivers their results */
	private void waitForTasks() throws InterruptedException {
		// A snapshot, so tasks started by results delivered later are not waited on here.
		List<AtomicBoolean> started = new ArrayList<>(tasks);
		waitFor(() -> started.stream().allMatch(AtomicBoolean::get));
		// One more idle once all flags are set, so results posted just before each finally block
		// are delivered.
		idle();
	}

	private static void press(AlertDialog dialog, int button) {
		// getButton returns null if the dialog has no such button, which would throw here.
		dialog.getButton(button).performClick();
		idle();
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no alert has been shown yet; a dialog without a message gives the text "null".
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void clickPref(Prefs prefs, String key) {
		ListView list = prefs.getListView();
		// Clicks every entry whose key matches, using the position as the id; if no key matches,
		// nothing is clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		idle();
	}

	/** taps the list preference, then the entry at index in its dialog */
	private static void choose(Prefs prefs, String key, int index) {
		clickPref(prefs, key);
		// Relies on clickPref having opened this list's dialog; if it did not, an older dialog
		// would receive the tap.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
		idle();
	}

	private static String summary(Prefs prefs, String key) {
		// A preference without a summary yields "null"; an unknown key throws.
		return String.valueOf(prefs.findPreference(key).getSummary());
	}

	private static List<String> summaries(Prefs prefs) {
		List<String> summaries = new ArrayList<>();
		for (String key : new String[] {"tourSharing", "units", "temp_unit", "batteryMonitor", "BatteryMinLevel", "wiki", "pushNotification"})
			summaries.add(summary(prefs, key));
		return summaries;
	}

	private List<String> startedServices() {
		List<String> actions = new ArrayList<>();
		// Empties the queue, so each call returns only the services started since the previous
		// call.
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; )
			actions.add(i.getAction());
		return actions;
	}

	/** a broadcast of Google's push service to this app */
	private static Intent fromGoogle(String action) {
		// The package and category restrict delivery to this app's receiver.
		return new Intent("com.google.android.c2dm.intent." + action).setPackage("com.evriMex").addCategory("com.evriMex");
	}

	private void registration(String extra, String value) {
		// The receiver runs on the main looper, so idling here completes its synchronous part.
		app.sendBroadcast(fromGoogle("REGISTRATION").putExtra(extra, value));
		idle();
	}

	/** picks a 64x48 picture from the gallery, or from a provider without a file path, and confirms it */
	private ProfilePicActivity pickPhoto(boolean onDisk) throws Exception {
		((CMTActivityBase) app).getTourDBController(); // made when the main menu opens
		ProfilePicActivity activity = Robolectric.buildActivity(ProfilePicActivity.class).setup().get();
		activity.findViewById(R.id.pick_cmd).performClick();
		// The pick button starts the content picker for a result.
		Intent gallery = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		// A solid red 64x48 picture compressed as a JPEG at quality 90.
		Bitmap picture = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		picture.eraseColor(Color.RED);
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
		Uri picked;
		if (onDisk) {
			// the gallery's picture, as the media store keeps it
			ContentValues image = new ContentValues();
			image.put(MediaStore.Images.Media.DISPLAY_NAME, "me.jpg");
			image.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			// Inserting gives a media-store row whose DATA column holds the file path, and the
			// JPEG is written to that path.
			picked = app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
			Cursor row = app.getContentResolver().query(picked, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
			row.moveToFirst();
			File file = new File(row.getString(0));
			row.close();
			// The parent directories may not exist yet.
			file.getParentFile().mkdirs();
			try (OutputStream out = new FileOutputStream(file)) {
				jpeg.writeTo(out);
			}
		} else {
			// a cloud drive's picture: no file path, only its content
			picked = Uri.parse("content://com.example.drive/photo/3");
			// A DATA column holding null makes the app read the picture from the content stream
			// instead of a file.
			RoboCursor noPath = new RoboCursor();
			noPath.setColumnNames(List.of(MediaStore.Images.Media.DATA));
			noPath.setResults(new Object[][] {{null}});
			shadowOf(app.getContentResolver()).setCursor(picked, noPath);
			shadowOf(app.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
		}
		// Delivers the picked Uri as the picker's result.
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(picked));
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// A confirmation is asked before the upload starts.
		assertEquals(app.getString(R.string.sure_to_cont), shadowOf(confirm).getMessage());
		press(confirm, DialogInterface.BUTTON_POSITIVE);
		return activity;
	}

	private static <T extends View> T find(View view, Class<T> type) {
		// Depth-first search that also checks the view itself; returns the first match or null.
		if (type.isInstance(view))
			return type.cast(view);
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			T found = find(((ViewGroup) view).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Buttons extend TextView, so they are excluded here to keep their labels out of the
		// product texts.
		if (view instanceof TextView && !(view instanceof Button))
			texts.add(((TextView) view).getText().toString());
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
		return texts;
	}

	/** a new portal user (its token stored as the app's login does) */
	private String newUser() throws Exception {
		// nanoTime makes the email unique on each call, so create-user never meets an existing
		// account.
		String email = "i8-" + System.nanoTime() + "@tourportal.test";
		// The portal's reply is JSON whose access_token field holds the new user's token.
		String token = new JSONObject(post(API + "create-user", "user_name=" + email + "&email=" + email + "&password=secret1"))
				.getString("access_token");
		settings().edit().putString("CMTAuthenticationToken", token).commit();
		return token;
	}

	private int unreadOfClara() throws Exception {
		// The count comes back as a string in the "message" field.
		return Integer.parseInt(new JSONObject(post(API + "get-notifications-count", "access_token=tok-clara-0004")).getString("message"));
	}

	private static String post(String url, String body) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// setDoOutput makes this a POST carrying the form-encoded body.
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes("UTF-8"));
		// Reading the response sends the request; an error status makes getInputStream throw.
		return new String(read(c.getInputStream()), "UTF-8");
	}

	private static String get(String url) throws Exception {
		return new String(bytes(url), "UTF-8");
	}

	private static byte[] bytes(String url) throws Exception {
		return read(new URL(url).openStream());
	}

	private static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Copies the whole stream into memory before closing it.
		in.transferTo(out);
		in.close();
		return out.toByteArray();
	}
}
