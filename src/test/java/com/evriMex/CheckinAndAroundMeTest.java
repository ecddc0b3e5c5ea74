/*
 * Runs the check-in list and map, the place preview, check-in and comment box, the sign-in
 * screens, the around-me page and the background friend and category sync through real activities
 * under Robolectric. Each test checks what the screens show, what the local database holds and
 * what an HTTP server on the local host records. setUp gives every test a new ORMLite helper and a
 * thread-pool AsyncTask executor. Most tests build a running tour with startTour, open a tab's
 * activity with tab, and wait with waitFor, which idles the main looper so that AsyncTask results
 * reach the UI. The fields tabs and userName are set by placesNearMarienplatz and loggedInUser,
 * and are read later in the same test.
 */
package com.evriMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.ListPreference;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import jalteVia.JalteVia;

import com.evriMex.Entities.AroundMeOption;
import com.evriMex.Entities.Category;
import com.evriMex.Entities.Friend;
import com.evriMex.Entities.OptionGroup;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.externelServiceTasks.CategoryUpdaterTask;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Places near me, the map tab, preview and check-in, the comment box, Foursquare sign-in, around me,
 * categories and friends, through the real screens against the running stand-in server (places of
 * stubs/server/places.txt around Munich's Marienplatz).
 */
@RunWith(RobolectricTestRunner.class)
public class CheckinAndAroundMeTest {

	/**
	 * Joined into expected URLs with +, so the values appear in Java's double text, with trailing
	 * zeros dropped (11.57549).
	 */
	private static final double LAT = 48.137154, LNG = 11.575490; // Marienplatz

	private CMTActivityBase app;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		OpenHelperManager.setHelper(null); // ORMLite keeps its helper in a static field: a new database for each test
		app = (CMTActivityBase) RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		// Called only for its effect; the result is dropped, and the tests reach the controller
		// through TourDBController.getInstance().
		app.getTourDBController();
		// as Android does for apps with targetSdkVersion <= 12 (this one has 10): tasks run side by side, so the
		// 15 s AnotherWaiter does not hold back the providers
		ReflectionHelpers.callStaticMethod(AsyncTask.class, "setDefaultExecutor", ClassParameter.from(Executor.class, AsyncTask.THREAD_POOL_EXECUTOR));
	}

	@Test
	public void placesOfAllProvidersFillOneListSortedByDistanceAndRefreshAsksAgain() throws Exception {
		startTour(true);
		CheckinTabs tabs = Robolectric.buildActivity(CheckinTabs.class).setup().get();
		Checkin checkin = CheckinAndAroundMeTest.<Checkin>tab(tabs, "poi").setup().get();
		List<POIDataAdapter> places = waitForPlaces(checkin);

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		List<Integer> types = new ArrayList<>();
		// Collects each distinct provider type and checks that the distances never fall, so equal
		// distances are allowed.
		for (int i = 0; i < places.size(); i++) {
			if (!types.contains(places.get(i).getType())) types.add(places.get(i).getType());
			if (i > 0) assertTrue(places.get(i - 1).getDistance() <= places.get(i).getDistance());
		}
		assertTrue(types.containsAll(List.of(0, 1, 4))); // Foursquare, Geonames Wikipedia, Yelp
		POIDataAdapter nearest = places.get(0);
		assertEquals("Marienplatz", nearest.getName());
		POIDataAdapter venue = places.stream().filter(p -> p.getType() == 0 && p.getName().equals("Frauenkirche")).findFirst().get();
		assertEquals("Frauenplatz 12", venue.getAddress());
		// The distance may be off by at most 1 metre, in either direction.
		assertEquals(215f, venue.getDistance(), 1f);
		// Yelp has no distances: its places come last, searched at the user's position, in the order Yelp gave
		assertEquals(List.of("Marienplatz", "Café am Markt", "Frauenkirche"), places.stream().filter(p -> p.getType() == 4)
				.limit(3).map(POIDataAdapter::getName).toList());
		ListView list = checkin.getListView();
		TextView row = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.checkin_row_text);
		assertEquals("Marienplatz", row.getText().toString());

		shadowOf(checkin).clickMenuItem(R.id.refresh_menu_refresh);
		// Right after the refresh, only the provider that answers synchronously has refilled the
		// list; the next wait brings back the full count.
		assertTrue(list.getAdapter().getCount() < places.size()); // only Yelp, which answers at once, is back
		assertEquals(places.size(), waitForPlaces(checkin).size());
	}

	@Test
	public void withoutALocationTheLoadingDialogClosesWithAMessage() throws Exception {
		startTour(false);
		CheckinTabs tabs = Robolectric.buildActivity(CheckinTabs.class).setup().get();
		Checkin checkin = CheckinAndAroundMeTest.<Checkin>tab(tabs, "poi").setup().get();

		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(checkin.getString(R.string.empty_POI_message), ShadowToast.getTextOfLatestToast());
		assertEquals(0, checkin.getListView().getAdapter().getCount());
		ShadowToast.reset();
		shadowOf(checkin).clickMenuItem(R.id.refresh_menu_refresh);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(checkin.getString(R.string.empty_POI_message), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void mapShowsMePlusOneMarkerPerPlaceFollowsTheListAndATapOpensThePreview() throws Exception {
		startTour(true);
		CheckinTabs tabs = Robolectric.buildActivity(CheckinTabs.class).setup().get();
		ActivityController<Checkin> list = tab(tabs, "poi");
		List<POIDataAdapter> places = waitForPlaces(list.setup().get());
		// One marker for the user's position plus one per place whose type is not 4.
		int markers = 1 + (int) places.stream().filter(p -> p.getType() != 4).count(); // me, and no Yelp places
		File cache = new File(Environment.getDataDirectory(), "data/com.evriMex/cache/downloaded_images2");
		FilenameFilter plaza = (dir, name) -> name.endsWith("_plaza.png"); // the file is named by the URL's digest and its last part
		// Old cached icons are removed first, so finding exactly one file afterwards proves this
		// run downloaded and stored it.
		if (cache.isDirectory()) for (File cached : cache.listFiles(plaza)) cached.delete();
		tabs.getTabHost().setCurrentTab(1);
		// The list is paused by hand when the tab switches, as a real tab host would do.
		list.pause();
		ActivityController<CheckinMap> map = tab(tabs, "map");
		waitForMarkers(map.setup().get(), markers);
		// the marker's Foursquare category icon was loaded and stored, scaled, in the app's cache
		assertEquals(1, cache.listFiles(plaza).length);

		// Refresh in the list, then back to the map, which draws the new list
		tabs.getTabHost().setCurrentTab(0);
		map.pause();
		list.resume();
		shadowOf(list.get()).clickMenuItem(R.id.refresh_menu_refresh);
		waitForPlaces(list.get());
		tabs.getTabHost().setCurrentTab(1);
		list.pause();
		map.resume();
		waitForMarkers(map.get(), markers);

		// a provider answering while the map shows: drawn there, and in the list too
		new GeonamesPOI(tabs, TourDBController.getInstance().getWaypointObject().getLocationObject(), tabs.getResources()).execute();
		int articles = (int) places.stream().filter(p -> p.getType() == 1).count();
		waitForMarkers(map.get(), markers + articles);
		assertEquals(places.size() + articles, list.get().getListView().getAdapter().getCount());

		// the venue's marker lies on the article's at the same point: it comes later in the list, so it is drawn on top
		POIDataAdapter venue = null;
		// The loop keeps the last matching row, which is the one drawn on top.
		for (int i = 0; i < places.size() + articles; i++) {
			POIDataAdapter p = (POIDataAdapter) list.get().getListView().getAdapter().getItem(i);
			if (p.getType() == 0 && p.getName().equals("Frauenkirche")) venue = p;
		}
		// The tap must open the preview with the very same place object stored in the application.
		tap(map.get().getMap(), venue);
		Intent preview = shadowOf(map.get()).getNextStartedActivity();
		assertEquals(CheckinPreview.class.getName(), preview.getComponent().getClassName());
		assertSame(venue, app.getTempObject());
	}

	@Test
	public void previewShowsTheVenueAndCheckingInAtFoursquareOpensTheCommentBoxAndPostsToThePortal() throws Exception {
		loggedInUser();
		// nanoTime makes each token unique, so the server never treats it as one already seen.
		signedInToFoursquare("fsq-" + System.nanoTime());
		CheckinPreview preview = preview(placesNearMarienplatz(), POI_FOURSQUARE, "Frauenkirche");

		assertEquals("Frauenkirche\nFrauenplatz 12", ((TextView) preview.findViewById(R.id.checkin_preview_spotName)).getText().toString());
		waitFor(() -> ((ImageView) preview.findViewById(R.id.checkin_preview_spotPicture)).getDrawable() != null); // category icon
		WebView description = preview.findViewById(R.id.checkin_preview_spotInformation);
		// Calling the client directly acts as a tap on a link inside the description.
		shadowOf(description).getWebViewClient().shouldOverrideUrlLoading(description, "http://foursquare.com/");
		Intent browser = shadowOf(preview).getNextStartedActivity();
		assertEquals(CustomBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://foursquare.com/venue/muc-frauenkirche", browser.getStringExtra("url_key"));

		preview.findViewById(R.id.checkin_preview_button).performClick();
		assertEquals(preview.getString(R.string.checking_in_message), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.comment_popup_ok_button) != null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// the portal toggle starts on: the check-in is posted, and the portal's around-me page lists it
		String aroundMe = preview.getString(R.string.aroundme_link) + "long=" + LNG + "&lat=" + LAT + "&lang=en&commentedCheckin=1";
		// waitFor keeps polling the page until the posted check-in appears, since the post runs in
		// the background.
		waitFor(() -> get(aroundMe).contains("<b>" + userName + "</b>: " + preview.getString(R.string.checkin_post_message_header)
				+ " &quot;Munich walk&quot; " + preview.getString(R.string.checkin_post_message_tail) + " Frauenkirche"));
	}

	@Test
	public void backWhileCheckingInCancelsAndLeaves() throws Exception {
		signedInToFoursquare("fsq-" + System.nanoTime());
		CheckinPreview preview = preview(placesNearMarienplatz(), POI_FOURSQUARE, "Frauenkirche");

		preview.findViewById(R.id.checkin_preview_button).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		// Back goes to the progress dialog itself; the sleep and idle let any late result be
		// delivered before the checks.
		progress.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(preview.isFinishing());
		assertFalse(progress.isShowing());
		// If any dialog had opened after the cancel, it would now be the latest one.
		assertSame(progress, ShadowDialog.getLatestDialog()); // no comment box came
	}

	@Test
	public void theCommentBoxStoresTheCheckinOnTheCurrentWaypointAndCountsIt() throws Exception {
		CheckinPreview preview = preview(placesNearMarienplatz(), POI_WIKIPEDIA, "Frauenkirche");
		WebView page = preview.findViewById(R.id.wiki_view_text);
		assertEquals("http://en.wikipedia.org/wiki/Frauenkirche,_Munich", shadowOf(page).getLastLoadedUrl());

		preview.findViewById(R.id.checkin_preview_button).performClick();
		Dialog box = ShadowDialog.getLatestDialog();
		((EditText) box.findViewById(R.id.comment_popup_comment)).setText("Two towers, one dome each");
		// A touch on the fourth star sets the rating to 4.
		box.findViewById(R.id.rating_start_4).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		box.findViewById(R.id.comment_popup_ok_button).performClick();

		assertTrue(preview.isFinishing());
		assertFalse(box.isShowing());
		List<WayPointPOI> rows = TourDBController.getInstance().getPOIDao().queryForAll();
		assertEquals(1, rows.size());
		WayPointPOI row = rows.get(0);
		assertEquals("Frauenkirche", row.getPOIName());
		assertEquals("Two towers, one dome each", row.getPOIComment());
		assertEquals(4f, row.getPOIRate(), 0f);
		assertEquals(1, row.getPOISource());
		assertEquals("http://en.wikipedia.org/wiki/Frauenkirche,_Munich", row.getPOIAddress());
		assertEquals(TourDBController.getInstance().getWaypointObject().getWaypointID(), row.getWaypoint().getWaypointID());
		assertEquals(1, TourDBController.getInstance().getTourObject().getTourPOICount());
	}

	@Test
	public void checkInAnswersAreReadPerProvider() throws Exception {
		signedInToFoursquare("fsq-" + System.nanoTime());
		// Stores a Qype token and secret and sets the Qype enable flag to 0, the same value
		// signedInToFoursquare uses for Foursquare.
		settings.edit().putString(QypeAuthentication.GLOBAL_SETTINGS_KEY, "qt-" + System.nanoTime())
				.putString(QypeAuthentication.GLOBAL_SETTINGS_KEY_SECRET, "qs").putInt(Prefs.QYPE_ENABLE_FLAG, 0).commit();
		Checkin checkin = placesNearMarienplatz();
		int shown = checkin.getListView().getAdapter().getCount();
		// Relies on tabs being set by placesNearMarienplatz just above; the wait ends once the
		// extra places have been added to the list.
		new QypePOI(tabs, TourDBController.getInstance().getWaypointObject().getLocationObject()).execute();
		waitFor(() -> checkin.getListView().getAdapter().getCount() > shown);

		// Each venue is checked in twice: the server refuses the second attempt with 409, which
		// Qype shows as a duplicate and Foursquare shows as a plain failure.
		assertEquals(null, checkIn(preview(checkin, POI_QYPE, "Viktualienmarkt"))); // Qype: 201 Created
		assertEquals(checkin.getString(R.string.checked_in_duplicated_text), checkIn(preview(checkin, POI_QYPE, "Viktualienmarkt"))); // 409
		assertEquals(null, checkIn(preview(checkin, POI_FOURSQUARE, "Viktualienmarkt"))); // Foursquare: 200
		assertEquals(checkin.getString(R.string.checkin_failed_text), checkIn(preview(checkin, POI_FOURSQUARE, "Viktualienmarkt"))); // 409
	}

	@Test
	public void foursquareSignInFromSettingsExchangesTheCodeStoresAndRegistersTheTokenAndOffRemovesIt() throws Exception {
		String user = loggedInUser();
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		ListPreference fours = (ListPreference) prefs.findPreference(Prefs.FOURSQUARE_ENABLE_FLAG);
		// Entry value 0 switches the service on, which starts the sign-in activity; entry value 1
		// switches it off and removes the stored token.
		fours.getOnPreferenceChangeListener().onPreferenceChange(fours, fours.getEntryValues()[0]);
		FoursquareAuthentication signIn = Robolectric.buildActivity(FoursquareAuthentication.class, shadowOf(prefs).getNextStartedActivity()).setup().get();

		allow(signIn.findViewById(R.id.authenticationWebView));
		waitFor(() -> signIn.isFinishing() && settings.contains(FoursquareAuthentication.GLOBAL_SETTINGS_KEY));
		String token = settings.getString(FoursquareAuthentication.GLOBAL_SETTINGS_KEY, null);
		assertTrue(token.startsWith("fsq-"));
		// The token is registered with the portal in the background, so the check polls.
		waitFor(() -> serverTokens(user).contains("foursquare=" + token));

		fours.getOnPreferenceChangeListener().onPreferenceChange(fours, fours.getEntryValues()[1]);
		assertFalse(settings.contains(FoursquareAuthentication.GLOBAL_SETTINGS_KEY));
	}

	@Test
	public void qypeSignInRunsTheOAuth1DanceAndStoresAndRegistersTheTokenPairButNotOnARefusedVerifier() throws Exception {
		String user = loggedInUser();
		QypeAuthentication signIn = Robolectric.buildActivity(QypeAuthentication.class).setup().get();
		WebView web = signIn.findViewById(R.id.authenticationWebView);
		// a verifier the service refuses signs nobody in
		String refused = QypeAuthentication.firstLink + "/oauth/EvriMexGlobalImpact?oauth_token=rt-x&oauth_verifier=v-stale";
		shadowOf(web).getWebViewClient().onPageStarted(web, refused, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, refused);
		// Fails if a token was stored or if the screen closed.
		assertFalse(settings.contains(QypeAuthentication.GLOBAL_SETTINGS_KEY) || signIn.isFinishing());

		allow(web);
		String token = settings.getString(QypeAuthentication.GLOBAL_SETTINGS_KEY, null);
		assertTrue(token.startsWith("at-"));
		assertTrue(settings.getString(QypeAuthentication.GLOBAL_SETTINGS_KEY_SECRET, "").startsWith("as-"));
		assertTrue(signIn.isFinishing());
		waitFor(() -> serverTokens(user).contains("qype=" + token));
	}

	@Test
	public void aroundMeLoadsThePageAtTheFreshTourPointWithEveryOptionAndReloadsAfterAToggleOrRefresh() throws Exception {
		startTour(true);
		ActivityController<AroundMeActivity> controller = Robolectric.buildActivity(AroundMeActivity.class).setup();
		AroundMeActivity aroundMe = controller.get();
		WebView page = aroundMe.findViewById(R.id.around_me_web_view);
		String base = aroundMe.getString(R.string.aroundme_link) + "long=" + LNG + "&lat=" + LAT + "&lang=" + aroundMe.getString(R.string.current_lang);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		// The expected order of the options is the order the page URL is built in.
		assertEquals(base + "&comments=1&commentedCheckin=1&ratedCheckin=0&photos=1&Wikipedia=1&Qype=1&Weather=1", shadowOf(page).getLastLoadedUrl());
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl()); // the page has loaded
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(aroundMe).clickMenuItem(R.id.aroundme_settings_item);
		ActivityController<AroundMeOptionsActivity> options = Robolectric.buildActivity(AroundMeOptionsActivity.class, shadowOf(aroundMe).getNextStartedActivity()).setup();
		List<ToggleButton> toggles = toggles(options.get().findViewById(R.id.aroundme_setting_layout));
		assertEquals(7, toggles.size());
		// Relies on toggles returning the buttons in layout order.
		assertFalse(toggles.get(2).isChecked()); // ratedCheckin, the third of group CmytPoi
		toggles.get(2).performClick();
		options.get().onBackPressed();
		assertTrue(options.get().isFinishing());
		assertTrue(TourDBController.getInstance().getAroundMeOptionByid(3).getValue());

		// Pausing and resuming reloads the page with the changed option and shows the loading
		// dialog again.
		controller.pause().resume();
		String changed = base + "&comments=1&commentedCheckin=1&ratedCheckin=1&photos=1&Wikipedia=1&Qype=1&Weather=1";
		assertEquals(changed, shadowOf(page).getLastLoadedUrl());
		assertTrue(ShadowDialog.getLatestDialog().isShowing());

		shadowOf(page).getWebViewClient().onPageFinished(page, changed);
		shadowOf(aroundMe).clickMenuItem(R.id.aroundme_refrsh_item);
		// Refresh shows the map-loading dialog and reloads the same URL.
		assertEquals(aroundMe.getString(R.string.loading_map), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		assertEquals(changed, shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void withoutARunningTourAroundMeTakesOneFix() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		AroundMeActivity aroundMe = Robolectric.buildActivity(AroundMeActivity.class).setup().get();
		assertEquals(aroundMe.getString(R.string.getting_location_loading_text), shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(52.516275);
		fix.setLongitude(13.377704);
		fix.setTime(System.currentTimeMillis());
		// One fix is enough: the page loads at that fix and every location listener is removed
		// afterwards.
		shadowOf(locations).simulateLocation(fix);
		WebView page = aroundMe.findViewById(R.id.around_me_web_view);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(aroundMe.getString(R.string.aroundme_link) + "long=13.377704&lat=52.516275&lang="));
		assertTrue(shadowOf(locations).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void withGpsOffAroundMeSaysSo() throws Exception {
		LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// With every provider disabled, the screen shows the GPS-off alert instead of waiting for
		// a fix.
		for (String provider : locations.getAllProviders())
			shadowOf(locations).setProviderEnabled(provider, false);
		AroundMeActivity aroundMe = Robolectric.buildActivity(AroundMeActivity.class).setup().get();
		assertEquals(aroundMe.getString(R.string.gps_turned_off_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void storedOptionValuesWinOverTheServerDefaultsEvenWhenTheServerRenamesThem() throws Exception {
		OptionGroup group = new OptionGroup();
		group.setGroupID(1);
		group.setName("CmytPoi");
		TourDBController.getInstance().createOptionGroup(group);
		AroundMeOption rated = new AroundMeOption();
		rated.setOptionID(3);
		// The option is stored under its old name, so the test shows that matching is done by ID:
		// the name is updated while the user's value is kept.
		rated.setName("rated"); // renamed "ratedCheckin" on the server since
		rated.setOptionGroupID(group);
		rated.setValue(true); // switched on by the user; the server's default is off
		TourDBController.getInstance().createAroundMeOption(rated);
		AroundMeOption gone = new AroundMeOption();
		gone.setOptionID(99);
		gone.setName("gone");
		gone.setOptionGroupID(group);
		TourDBController.getInstance().createAroundMeOption(gone);
		startTour(true);

		AroundMeActivity aroundMe = Robolectric.buildActivity(AroundMeActivity.class).setup().get();
		WebView page = aroundMe.findViewById(R.id.around_me_web_view);
		waitFor(() -> shadowOf(page).getLastLoadedUrl() != null);
		assertTrue(shadowOf(page).getLastLoadedUrl().endsWith("&comments=1&commentedCheckin=1&ratedCheckin=1&photos=1&Wikipedia=1&Qype=1&Weather=1"));
		assertEquals("ratedCheckin", TourDBController.getInstance().getAroundMeOptionByid(3).getName());
		assertTrue(TourDBController.getInstance().getAroundMeOptionByid(3).getValue());
		// An option the server no longer lists is deleted.
		assertEquals(null, TourDBController.getInstance().getAroundMeOptionByid(99));
	}

	@Test
	public void friendsAndCategoriesAreBroughtInLineWithTheServerInTheBackground() throws Exception {
		// This token's user has friends with IDs 1 and 3 on the server.
		settings.edit().putString("CMTAuthenticationToken", "tok-anna-0002").commit(); // Anna, friend of users 1 and 3
		TourDBController db = TourDBController.getInstance();
		Friend renamed = new Friend();
		renamed.setFriendID(3);
		renamed.setName("Ben");
		db.createFriend(renamed);
		Friend gone = new Friend();
		gone.setFriendID(99);
		gone.setName("Former Friend");
		db.createFriend(gone);
		// Thresholds of 99 are stored so that the server's 10 and 30 visibly replace them.
		db.createCategory(new Category().setCategoryName("Walking").setCategoryMinDistance(99).setCategoryGPSAccuracy(99));
		startTour(true); // a Walking tour

		JalteVia.loadFriends(app, null); // the main menu's load, at most every two days
		new CategoryUpdaterTask(app).execute(); // as after a login or an upload
		// Both syncs run in parallel, and the wait ends only when both are done.
		waitFor(() -> db.getFriends().size() == 2 && db.getCategoryByName("Bicycle") != null);

		assertEquals("Test Tourer", db.getFriendByid(1).getName());
		assertEquals("Ben Okafor", db.getFriendByid(3).getName());
		assertEquals(null, db.getFriendByid(99));
		assertEquals(10f, db.getCategoryByName("Walking").getCategoryMinDistance(), 0f);
		assertEquals(30f, db.getCategoryByName("Walking").getCategoryGPSAccuracy(), 0f);
		// The running Walking tour picks up the new distance threshold at once.
		assertEquals(10f, db.getWAYPOINT_DISTANCE(), 0f); // the running tour's thresholds follow
	}

	/* ---------------- helpers ---------------- */

	private static final int POI_FOURSQUARE = 0, POI_WIKIPEDIA = 1, POI_QYPE = 2;
	private CheckinTabs tabs;
	private String userName;

	/** as the Foursquare sign-in and the settings leave it */
	private void signedInToFoursquare(String token) {
		// Flag value 0 means the service is enabled.
		settings.edit().putString(FoursquareAuthentication.GLOBAL_SETTINGS_KEY, token).putInt(Prefs.FOURSQUARE_ENABLE_FLAG, 0).commit();
	}

	/** taps Check in and waits for the answer: null when the comment box opens, else the alert's message */
	private static String checkIn(CheckinPreview preview) throws InterruptedException {
		preview.findViewById(R.id.checkin_preview_button).performClick();
		// The ProgressDialog is skipped; the first other dialog that shows is the answer.
		waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
		Dialog answer = ShadowDialog.getLatestDialog();
		if (answer.findViewById(R.id.comment_popup_ok_button) != null) return null;
		return shadowOf((AlertDialog) answer).getMessage().toString();
	}

	/** a running tour at Marienplatz and the list of the places near it, once all providers have answered */
	private Checkin placesNearMarienplatz() throws Exception {
		startTour(true);
		tabs = Robolectric.buildActivity(CheckinTabs.class).setup().get();
		Checkin checkin = CheckinAndAroundMeTest.<Checkin>tab(tabs, "poi").setup().get();
		waitForPlaces(checkin);
		return checkin;
	}

	/** the preview of the place tapped in the list */
	private static CheckinPreview preview(Checkin checkin, int type, String name) {
		ListView list = checkin.getListView();
		int row = 0;
		while (((POIDataAdapter) list.getAdapter().getItem(row)).getType() != type || !((POIDataAdapter) list.getAdapter().getItem(row)).getName().equals(name)) row++;
		// Both the position and the id are given as the row index.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		Intent open = shadowOf(checkin).getNextStartedActivity();
		assertEquals(CheckinPreview.class.getName(), open.getComponent().getClassName());
		return Robolectric.buildActivity(CheckinPreview.class, open).setup().get();
	}

	private static List<ToggleButton> toggles(View view) {
		List<ToggleButton> found = new ArrayList<>();
		// Walks depth-first, so the buttons come back in layout order.
		if (view instanceof ToggleButton) found.add((ToggleButton) view);
		else if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(toggles(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	/** a new portal user, logged in (the login stores the token) */
	private String loggedInUser() throws Exception {
		// nanoTime makes each name unique; the same value serves as both the user name and the
		// email.
		userName = "i7-" + System.nanoTime() + "@tourportal.example";
		String token = post("create-user", "user_name=" + userName + "&email=" + userName + "&password=pass123").getString("access_token");
		settings.edit().putString("CMTAuthenticationToken", token).commit();
		return token;
	}

	/** "provider=token" of every outside-service token the portal keeps for the user */
	private static List<String> serverTokens(String user) {
		List<String> tokens = new ArrayList<>();
		try {
			// user here is the portal access token that loggedInUser returned.
			JSONArray kept = post("get-tokens", "access_token=" + user).getJSONObject("message").getJSONArray("tokens");
			for (int i = 0; i < kept.length(); i++) tokens.add(kept.getJSONObject(i).getString("provider") + "=" + kept.getJSONObject(i).getString("token"));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		return tokens;
	}

	/** the browser's part of a sign-in: it loads the page the app opened, and its Allow link leads back to the app */
	private static void allow(WebView web) throws Exception {
		// Takes the href of the element with id "allow" and unescapes &amp; so the query string is
		// usable.
		Matcher allow = Pattern.compile("id=\"allow\" href=\"([^\"]*)\"").matcher(get(shadowOf(web).getLastLoadedUrl()));
		assertTrue(allow.find());
		String back = allow.group(1).replace("&amp;", "&");
		// Start and finish are reported in that order, as a WebView would do when following the
		// link.
		shadowOf(web).getWebViewClient().onPageStarted(web, back, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, back);
	}

	private static String get(String url) {
		// Reads the whole body as UTF-8; IOException is rethrown unchecked so that get can be used
		// inside waitFor's lambdas.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static JSONObject post(String action, String body) throws Exception {
		// Posts a form body to the API on the local test server and parses the reply as one JSON
		// object; for an error status, getInputStream throws IOException.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8088/api/" + action).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** a loaded tour (check-in is offered only then), with its first waypoint at Marienplatz or none */
	private void startTour(boolean withWaypoint) {
		Tour tour = new Tour();
		tour.setTourCategory("Walking");
		tour.setTourName("Munich walk");
		tour.setTourStartDate(new Date());
		tour.setTourState(4);
		TourDBController.getInstance().setTour(tour);
		if (withWaypoint) {
			WayPoint wp = new WayPoint();
			// The waypoint's time is now, so the tour's position counts as fresh.
			wp.setTimeStamp(System.currentTimeMillis()).setTour(tour).setLocationLat(LAT).setLocationLong(LNG);
			TourDBController.getInstance().createNewWaypoint(wp);
		}
	}

	/** the tab host's part, which Robolectric's TabHost leaves out: the tab's activity, known to the LocalActivityManager */
	@SuppressWarnings("unchecked")
	private static <T extends Activity> ActivityController<T> tab(CheckinTabs tabs, String tag) throws Exception {
		// Builds the activity behind the tab's intent and registers it under the tag in
		// LocalActivityManager's mActivities map, so the tab host can find it.
		Intent intent = shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag(tag)).getContentAsIntent();
		ActivityController<T> child = Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
		Object record = ReflectionHelpers.callConstructor(Class.forName("android.app.LocalActivityManager$LocalActivityRecord"),
				ClassParameter.from(String.class, tag), ClassParameter.from(Intent.class, intent));
		ReflectionHelpers.setField(record, "activity", child.get());
		((Map<String, Object>) ReflectionHelpers.getField(tabs.getLocalActivityManager(), "mActivities")).put(tag, record);
		return child;
	}

	/** waits until the three providers have answered (the loading dialog is gone) and returns the list shown */
	private static List<POIDataAdapter> waitForPlaces(Checkin checkin) throws InterruptedException {
		// Assumes the loading dialog is the latest dialog shown.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		List<POIDataAdapter> shown = new ArrayList<>();
		for (int i = 0; i < checkin.getListView().getAdapter().getCount(); i++)
			shown.add((POIDataAdapter) checkin.getListView().getAdapter().getItem(i));
		return shown;
	}

	private static CheckinMapOverlays waitForMarkers(CheckinMap map, int count) throws InterruptedException {
		// Waits until the first overlay holds exactly count markers and no shown dialog is still
		// open.
		waitFor(() -> !map.getMap().getOverlays().isEmpty() && ((CheckinMapOverlays) map.getMap().getOverlays().get(0)).size() == count
				&& ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing));
		return (CheckinMapOverlays) map.getMap().getOverlays().get(0);
	}

	/** a finger tap just above the anchor of the place's marker */
	private static void tap(MapView map, POIDataAdapter place) {
		// GeoPoint takes micro-degrees: 48.137154 becomes 48137154.
		Point at = map.getProjection().toPixels(new GeoPoint((int) (place.getLatitude() * 1e6), (int) (place.getLongitude() * 1e6)), new Point());
		long now = SystemClock.uptimeMillis();
		// The tap lands 2 pixels above the marker's anchor, with the up event 50 ms after the
		// down.
		map.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, at.x, at.y - 2, 0));
		map.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, at.x, at.y - 2, 0));
	}

	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The deadline is 20 s, checked in 50 ms steps; the final assert checks once more, so a
		// condition that becomes true at the deadline still passes.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(condition.getAsBoolean());
	}
}
