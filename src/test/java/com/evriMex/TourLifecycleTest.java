/*
 * Runs the app's tour lifecycle end to end under Robolectric: each test drives the real activities
 * and the GPS service with simulated location fixes, battery broadcasts and network states, then
 * checks the database through TourDBController and the HTML pages and JSON answers of a local HTTP
 * server. The fields hold the shared state: the settings, the database controller, the service
 * controller gps and the running position lat/lng, which moveAndFix moves on. Start intents the
 * app sends to the service wait in Robolectric's queue until deliverStarts hands them over, so
 * tests call it after each action that starts, pauses or resumes tracking. Background tasks post
 * their results to the main looper, so waitFor and most helpers idle it, and waitingTimeIsUp
 * interrupts AnotherWaiter threads to cut their 30 s wait short.
 */
package com.evriMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSystemClock;

import jalteVia.JalteVia;

import com.evriMex.Entities.DatabaseHelper;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.TourTeamMember;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.android.trivialdrivesample.util.IabHelper;
import com.evriMex.externelServiceTasks.CheckIfTestUser;
import com.evriMex.externelServiceTasks.CheckLogAllowedTask;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * New tour, start, recording with the GPS service, pause/resume/battery/auto-resume, end tour with its
 * uploads, quick start, live tracking and the tour team, through the real activities, listeners, service and database
 * against the running stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourLifecycleTest.AddressBook.class)
public class TourLifecycleTest {

	/**
	 * The application object, cast to the app's base class, which supplies the tour database
	 * controller and the system services the shadows work on.
	 */
	private CMTActivityBase app;
	/**
	 * The "globalSettings" preferences the app reads at run time, among them the login token, the
	 * tour sharing choice, the test mode and payment flags.
	 */
	private SharedPreferences settings;
	private TourDBController db;
	/**
	 * Stays null until deliverStarts builds the service from the first start intent; it is reset
	 * to null whenever the service is destroyed.
	 */
	private ServiceController<GPSBackgroundService> gps;
	/**
	 * Running start id for startCommand, raised once for each delivered intent so that no two
	 * start commands share an id.
	 */
	private int starts;

	@Before
	public void setUp() {
		OpenHelperManager.setHelper(null); // ORMLite keeps its helper in a static field: a new database for each test
		app = (CMTActivityBase) RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		db = app.getTourDBController();
		// The framework clock is set before any activity or task reads the time.
		deviceClock();
		// as Android does for apps with targetSdkVersion <= 12 (this one has 10): tasks run side by side, so a
		// waiting AnotherWaiter does not hold back the others
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	@After
	public void tearDown() {
		if (gps != null)
			gps.destroy(); // GPSBackgroundService.serviceIns would outlive the test
		// A purchase set by setPurchasedForTest would otherwise carry into the next test.
		IabHelper.clearPurchasesForTest();
		// Puts back the serial default so that the executor change stays within this class's
		// tests.
		AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
	}

	@Test
	public void newTourPreselectsTheLastTypeAndHandsTheFormToTheStartScreen() throws Exception {
		// A finished tour (state 2) whose category the new tour screen should preselect as the
		// last type used.
		Tour last = new Tour().setTourName("last").setTourState(2).setTourStartDate(new Date());
		last.setTourCategory("Car");
		db.setTour(last);
		// Sharing index 1 is expected to select the friends entry, which is then passed on as
		// "Friends".
		settings.edit().putInt(Prefs.TOUR_SHARING, 1).commit();

		// setup() runs create, start and resume, so the form is filled in before the checks.
		NewTour newTour = Robolectric.buildActivity(NewTour.class, new Intent().putExtra("isQuickTour", false)).setup().get();
		Spinner type = (Spinner) newTour.findViewById(R.id.new_tour_type);
		String name = ((EditText) newTour.findViewById(R.id.new_tour_nameEditField)).getText().toString();
		// isNow parses the default name with the app's date format, so a name made from the
		// current date passes.
		assertTrue(name, isNow(name));
		assertEquals("Car", type.getSelectedItem());
		assertEquals(newTour.getString(R.string.prefs_tourSharingVerboseFreinds), ((Spinner) newTour.findViewById(R.id.privacy_type)).getSelectedItem());

		ToggleButton live = (ToggleButton) newTour.findViewById(R.id.new_tour_live_tracking);
		assertTrue(live.isEnabled());
		assertFalse(live.isChecked());
		// Switching live tracking on first shows the explanation; confirming keeps it on, as the
		// true extra below shows.
		live.performClick();
		assertTrue(dialogShowing(newTour.getString(R.string.explain_live_tracking)));
		press(AlertDialog.BUTTON_POSITIVE);

		newTour.findViewById(R.id.new_tour_submitButton).performClick();
		// The submit only starts the next screen; the form values travel as extras.
		Intent start = shadowOf(newTour).getNextStartedActivity();
		assertEquals(SubmitNewTour.class.getName(), start.getComponent().getClassName());
		assertEquals(name, start.getStringExtra("tourName"));
		assertEquals("Car", start.getStringExtra("tourType"));
		assertEquals("Friends", start.getStringExtra("tourPrivacy"));
		assertTrue(start.getBooleanExtra("liveTrakingStatus", false));
	}

	@Test
	public void startingATourStoresItWithItsFirstFixWeatherAndAddressStartsTrackingAndGoesLive() throws Exception {
		String token = logIn();
		Intent form = new Intent().putExtra("tourName", "Spree ride").putExtra("tourType", "Bicycle").putExtra("tourPrivacy", "Public")
				.putExtra("gpsStatus", true).putExtra("liveTrakingStatus", true);
		SubmitNewTour start = Robolectric.buildActivity(SubmitNewTour.class, form).setup().get();
		Button startButton = (Button) start.findViewById(R.id.submit_tour_start_tour_button);
		// The start button stays disabled until a fix has come in.
		assertFalse(startButton.isEnabled());

		// Accuracy 10 m counts as precise, unlike the 500 m fix of the next test.
		fix(LAT, LNG, 10);
		// Weather and address come from background tasks, so the test waits for both; the address
		// is the one AddressBook returns for every position.
		waitFor(() -> text(start, R.id.temperature_text).equals("11.0 \u00B0C") && text(start, R.id.time_altitude_address).contains("Berlin"));
		assertEquals("13405 Berlin, Germany\nSeidelstrasse 1", text(start, R.id.time_altitude_address));
		assertTrue(startButton.isEnabled());

		startButton.performClick();
		waitFor(start::isFinishing);
		Tour tour = db.getTourObject();
		assertEquals("Spree ride", tour.getTourName());
		// State 4 is the state a freshly started tour is stored in; the first waypoint carries the
		// same status.
		assertEquals(4, tour.getTourState());
		WayPoint first = db.getWaypointObject();
		assertEquals(LAT, first.getLocationLat(), 1e-4);
		assertEquals("13405 Berlin", first.getLocationCity());
		assertEquals(11f, db.getWeatherForWayPoint(first).getWeatheTemperature(), 0f);
		assertEquals(4, first.getWaypointStatus());
		// The start intent only sits in Robolectric's queue; no service exists until
		// deliverStarts.
		Intent service = shadowOf(app).getNextStartedService();
		assertEquals(GPSBackgroundService.class.getName(), service.getComponent().getClassName());
		assertFalse(service.getBooleanExtra("isPaused", true));

		String livePage = page("http://www.tourportal.example/tourbook/live-tour?id=" + tour.getGUID().replace('-', 'x'));
		assertTrue(livePage, livePage.contains("Spree ride") && livePage.contains("live now"));
		// The tour-start post is sent in the background, so the member page is polled until it
		// shows it.
		waitFor(() -> page("http://www.tourportal.example/members/home?access_token=" + token).contains("tour_start: "));
	}

	@Test
	public void theStartScreenTakesTheImpreciseFixWhenNoPreciseOneCameInTimeAndTellsWhenGpsIsOff() throws Exception {
		Intent form = new Intent().putExtra("tourName", "Late").putExtra("tourType", "Bicycle").putExtra("tourPrivacy", "Private");
		SubmitNewTour start = Robolectric.buildActivity(SubmitNewTour.class, form).setup().get();
		// A 500 m fix is too imprecise to enable the start at once; the screen waits for a better
		// one.
		fix(LAT, LNG, 500);
		Button startButton = (Button) start.findViewById(R.id.submit_tour_start_tour_button);
		assertFalse(startButton.isEnabled());
		// waitingTimeIsUp always returns true after interrupting the waiter, so the wait then
		// hangs only on the button.
		waitFor(() -> waitingTimeIsUp() && startButton.isEnabled());
		// No failure dialog, because the imprecise fix was kept when the wait ran out.
		assertFalse(dialogShowing(start.getString(R.string.failed_to_get_gps_point)));
		assertEquals(500f, start.getLocation().getAccuracy(), 0f);

		// With the location provider off, a new start screen reports it in a dialog, checked as
		// the latest dialog shown.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		Robolectric.buildActivity(SubmitNewTour.class, form).setup();
		assertTrue(dialogShowing(start.getString(R.string.gps_turned_off_message)));
	}

	@Test
	public void theServiceRecordsEachFixFarEnoughFromTheLastAsAWaypointAndSendsALivePointEveryFiveMinutes() throws Exception {
		logIn();
		startTour("Recorded", true);
		// Delivers the queued start intent, which creates the service and starts tracking.
		deliverStarts();
		assertSame(gps.get(), GPSBackgroundService.getInstance());
		String livePage = "http://www.tourportal.example/tourbook/live-tour?id=" + db.getTourObject().getGUID();

		// Two steps of 40 m, each past the 25 m waypoint distance, each 1.5 s apart, about 96
		// km/h.
		moveAndFix(40, 0);
		moveAndFix(0, 40);
		List<WayPoint> points = db.getWayPointsForTour(db.getTourID());
		// The start waypoint plus one for each of the two moves.
		assertEquals(3, points.size());
		assertEquals(LAT + 40 / M_PER_DEG_LAT, points.get(2).getLocationLat(), 1e-6);
		assertEquals(LNG + 40 / M_PER_DEG_LNG, points.get(2).getLocationLong(), 1e-6);
		// 40 m north plus 40 m east gives 80 m, within 1 m.
		assertEquals(80, db.getTourObject().getTotalDistance(), 1);
		waitFor(() -> page(livePage).contains("<p>2 points</p>")); // the start and the first waypoint
		// Moves Robolectric's clock on by five minutes so that the next waypoint is due to be sent
		// as a live point.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(5));
		moveAndFix(40, 0);
		waitFor(() -> page(livePage).contains("<p>3 points</p>"));

		// Destroying the service clears its static instance; gps is then reset so that tearDown
		// does not destroy it again.
		gps.destroy();
		assertNull(GPSBackgroundService.getInstance());
		gps = null;
	}

	@Test
	public void aFixBecomesAWaypointOnlyWhenPreciseRecentFarEnoughAndNotTooFast() throws Exception {
		logIn();
		startTour("Filtered", false);
		deliverStarts();
		int tour = db.getTourID();

		// The fixes below must come later than the start fix.
		Thread.sleep(1500);
		// Fixes go straight to the service's listener so that each filter is tried on its own.
		serviceFix(north(100), LNG, 51, System.currentTimeMillis()); // less precise than the category allows (50 m)
		serviceFix(north(100), LNG, 10, System.currentTimeMillis() - 11 * 60 * 1000); // older than 10 minutes
		serviceFix(north(20), LNG, 10, System.currentTimeMillis()); // closer than the waypoint distance (25 m)
		serviceFix(north(100000), LNG, 10, System.currentTimeMillis()); // 100 km in seconds: faster than 1000 km/h
		// Each of the four fixes was refused, leaving only the start waypoint.
		assertEquals(1, db.getWayPointsForTour(tour).size());

		serviceFix(north(100), LNG, 10, System.currentTimeMillis());
		assertEquals(2, db.getWayPointsForTour(tour).size());
	}

	@Test
	public void pauseAndResumeFromTheMainMenuStoreTheStateSwitchTheServiceAndPost() throws Exception {
		String token = logIn();
		// Battery at 80 % and discharging keeps the monitor from pausing the tour on its own.
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		startTour("Paused", false);
		MainMenu menu = mainMenu().get();
		deliverStarts();

		// The same button pauses and resumes; its text shows which comes next.
		menu.findViewById(R.id.main_menu_pauseTracking).performClick();
		// deliverStarts returns the last intent handed over, which carries the pause flag.
		assertTrue(deliverStarts().getBooleanExtra("isPaused", false));
		moveAndFix(0, 40); // the fix the pause waits for
		// State 1 is the manual pause, stored once the awaited fix has come.
		waitFor(() -> db.getTourState() == 1);
		assertEquals(menu.getString(R.string.main_menu_resume_tracking), text(menu, R.id.main_menu_pauseTrackingText));

		menu.findViewById(R.id.main_menu_pauseTracking).performClick();
		assertFalse(deliverStarts().getBooleanExtra("isPaused", true));
		moveAndFix(40, 0);
		// State 3 is the resumed tour; the resume waypoint gets its city and weather from
		// background tasks, so all three are awaited.
		waitFor(() -> db.getTourState() == 3 && db.getWaypointObject().getLocationCity() != null
				&& db.getWeatherForWayPoint(db.getWaypointObject()) != null);
		// lat is the field moveAndFix advanced, so the resume waypoint sits at the last fix.
		assertEquals(lat, db.getWaypointObject().getLocationLat(), 1e-5);
		assertEquals(menu.getString(R.string.main_menu_pause_tracking), text(menu, R.id.main_menu_pauseTrackingText));
		waitFor(() -> page("http://www.tourportal.example/members/home?access_token=" + token).contains("tour_resume: "));
		assertTrue(page("http://www.tourportal.example/members/home?access_token=" + token).contains("tour_pause: "));
	}

	@Test
	public void lowBatteryPausesTheTourWithANotificationAndChargingOffersToResumeIt() throws Exception {
		logIn();
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		startTour("Battery", false);
		MainMenu menu = mainMenu().get();
		deliverStarts();

		battery(15, BatteryManager.BATTERY_STATUS_DISCHARGING); // at or below the monitor's 20 %
		// State 5 marks the low battery pause, stored while the broadcast is handled, before the
		// service gets its intent.
		assertEquals(5, db.getTourState());
		assertTrue(deliverStarts().getBooleanExtra("isPaused", false));
		// The first notification posted, which opens the main menu when tapped.
		Notification low = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		assertEquals(app.getString(R.string.battery_low_level_message_text), shadowOf(low).getContentText());
		assertEquals(MainMenu.class.getName(), shadowOf(low.contentIntent).getSavedIntent().getComponent().getClassName());

		// Resuming by hand while the battery is still low is refused with a dialog and leaves
		// state 5.
		menu.findViewById(R.id.main_menu_pauseTracking).performClick();
		assertTrue(dialogShowing(menu.getString(R.string.resume_tour_battery_fail)));
		assertEquals(5, db.getTourState());

		// Plugging in at 16 % offers to resume.
		battery(16, BatteryManager.BATTERY_STATUS_CHARGING);
		assertTrue(dialogShowing(menu.getString(R.string.tracking_resumed_message)));
		battery(16, BatteryManager.BATTERY_STATUS_DISCHARGING); // unplugged before OK: too low to resume, and the next charge asks again
		press(AlertDialog.BUTTON_POSITIVE);
		assertTrue(dialogShowing(menu.getString(R.string.resume_tour_battery_fail)));
		assertEquals(5, db.getTourState());
		battery(17, BatteryManager.BATTERY_STATUS_CHARGING);
		assertTrue(dialogShowing(menu.getString(R.string.tracking_resumed_message)));
		// Confirming while charging resumes: the service gets a start intent without the pause
		// flag.
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(deliverStarts().getBooleanExtra("isPaused", true));
		moveAndFix(40, 0);
		waitFor(() -> db.getTourState() == 3);
	}

	@Test
	public void movingFarWhilePausedResumesTheTourAutomatically() throws Exception {
		logIn();
		battery(80, BatteryManager.BATTERY_STATUS_DISCHARGING);
		startTour("Auto", false);
		ActivityController<MainMenu> first = mainMenu();
		deliverStarts();
		first.get().findViewById(R.id.main_menu_pauseTracking).performClick();
		deliverStarts();
		moveAndFix(0, 40);
		waitFor(() -> db.getTourState() == 1);
		// The first menu is closed completely; the service keeps checking the distance on its own
		// while paused.
		first.pause().stop().destroy();
		MainMenu menu = mainMenu().get(); // opened again later, with the service still watching

		serviceFix(lat + 10100 / M_PER_DEG_LAT, lng, 10, System.currentTimeMillis()); // past the default pause distance of 10 km
		assertFalse(deliverStarts().getBooleanExtra("isPaused", true));
		moveAndFix(40, 0); // the fix the resume waits for
		// State 6 marks a resume by distance; the reopened menu shows the dialog for it.
		waitFor(() -> db.getTourState() == 6 && dialogShowing(menu.getString(R.string.auto_resumed_message)));
	}

	@Test
	public void endingATourStoresItPostsAndUploadsItsGpxPhotoAndLog() throws Exception {
		String token = logIn();
		new CheckLogAllowedTask(app).execute(); // as the main menu asks: the server allows tour logs
		waitFor(() -> settings.getBoolean("is_tour_log_switched", false));
		startTour("Ended", true);
		deliverStarts();
		moveAndFix(40, 0);
		// Attaches a photo to the last waypoint, so the upload has a photo step.
		photo();

		EndTour end = Robolectric.buildActivity(EndTour.class).setup().get();
		assertEquals("Ended", text(end, R.id.end_tour_nameEditText));
		((EditText) end.findViewById(R.id.end_tour_comment)).setText("windy");
		end.findViewById(R.id.end_tour_SubmitButton).performClick();
		// Ending waits for one more fix, which becomes the last waypoint.
		moveAndFix(0, 40); // the last fix
		waitFor(end::isFinishing);

		Tour tour = db.getTourObject();
		assertEquals(2, tour.getTourState());
		assertEquals("windy", tour.getTourEndComment());
		assertTrue(tour.isTourIsUpload());
		assertEquals(2, tour.getUploadState()); // the photo, then the log
		// The service stopped itself once the tour had ended.
		assertTrue(shadowOf(gps.get()).isStoppedBySelf());
		String home = page("http://www.tourportal.example/members/home?access_token=" + token);
		// The three points are the start, the 40 m waypoint and the last fix; the photo is listed
		// under the tour's portal id.
		assertTrue(home, home.contains("Ended (Bicycle") && home.contains("3 points)") && home.contains("/photo/" + tour.getTourPortalID() + "/0.jpg"));
		waitFor(() -> page("http://www.tourportal.example/members/home?access_token=" + token).contains("tour_finish: "));
		assertTrue(page("http://www.tourportal.example/tourbook/live-tour?id=" + tour.getGUID()).contains("finished"));
	}

	@Test
	public void theGpxHasOneSegmentPerStretchBetweenPauseAndResume() throws Exception {
		logIn();
		startTour("Segments", false);
		deliverStarts();
		moveAndFix(40, 0);
		db.setTourState(5); // a low battery pause while the manual pause waits for its fix,
		db.setTourState(1); // which then comes
		Thread.sleep(1500);
		// Handing a location to getWaypointObject stores a waypoint there, 40 m further east, as
		// the point where tracking resumes.
		db.getWaypointObject(location(lat, lng += 40 / M_PER_DEG_LNG, 10, System.currentTimeMillis())); // resumed further on
		db.setTourState(3);
		moveAndFix(40, 0);
		db.setTourState(1);
		EndTour end = Robolectric.buildActivity(EndTour.class).setup().get();
		end.findViewById(R.id.end_tour_SubmitButton).performClick();
		Thread.sleep(1500);
		// The fix comes after the end was submitted; being 500 m imprecise, it is taken only when
		// the wait runs out.
		fix(lat, lng += 40 / M_PER_DEG_LNG, 500); // ended while paused, further on, where no precise fix came in time
		waitFor(() -> waitingTimeIsUp() && end.isFinishing());

		List<WayPoint> w = db.getWayPointsForTour(db.getTourID());
		// Five waypoints: the start, 40 m north, the resume point, 40 m north again and the end
		// point.
		assertEquals(5, w.size());
		String gpx = new String(Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), "EvriMexLog/tour.gpx").toPath()), StandardCharsets.UTF_8);
		String[] segments = gpx.split("<trkseg>");
		// Splitting on the opening tag gives the text before the first segment plus the three
		// segments.
		assertEquals(4, segments.length);
		assertEquals(points(w.get(0), w.get(1), w.get(1)), points(segments[1])); // each stretch ends again at its pause point
		assertEquals(points(w.get(2), w.get(3), w.get(3)), points(segments[2]));
		assertEquals(points(w.get(4)), points(segments[3]));
		// The segments hold 3 + 3 + 1 = 7 track points, each with an elevation and a time.
		assertEquals(7, gpx.split("<ele>").length - 1);
		assertEquals(7, gpx.split("<time>").length - 1);
	}

	@Test
	public void aFailedUploadStepIsRetriedFromWhereItStopped() throws Exception {
		String token = logIn();
		startTour("Retried", false);
		deliverStarts();
		moveAndFix(40, 0);
		photo();
		EndTour end = Robolectric.buildActivity(EndTour.class).setup().get();
		online(false); // the connection drops: the photo upload asks Android for it, the GPX upload before it does not
		end.findViewById(R.id.end_tour_SubmitButton).performClick();
		moveAndFix(0, 40);
		waitFor(() -> dialogShowing(end.getString(R.string.upload_alert_message)));
		// Upload state 0 means the GPX step went through before the photo step failed.
		assertEquals(0, db.getTourObject().getUploadState()); // the GPX is up

		online(true);
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(end::isFinishing);
		// Upload state 1 after the photo; the log switch is never set in this test, so there is no
		// log step to reach 2.
		assertEquals(1, db.getTourObject().getUploadState());
		assertTrue(db.getTourObject().isTourIsUpload());
		String home = page("http://www.tourportal.example/members/home?access_token=" + token);
		// Two parts after splitting mean the tour name appears once: the retry did not post the
		// tour again.
		assertEquals(home, 2, home.split("Retried \\(").length);
		assertTrue(home.contains("/photo/" + db.getTourObject().getTourPortalID() + "/0.jpg"));
	}

	@Test
	public void aPaidUserQuickStartsATourNamedByTheDateWithTheLastTypeAndTheSharingSetting() throws Exception {
		logIn();
		Tour last = new Tour().setTourName("last").setTourState(2).setTourStartDate(new Date());
		last.setTourCategory("Hiking");
		db.setTour(last);
		// Sharing index 0 leads to the "Private" privacy checked below.
		settings.edit().putInt(Prefs.TOUR_SHARING, 0).commit();
		ActivityController<MainMenu> menu = mainMenu();
		menu.get().findViewById(R.id.new_tour).performClick();
		// An unpaid user is sent to the normal new tour screen.
		assertEquals(NewTour.class.getName(), shadowOf(menu.get()).getNextStartedActivity().getComponent().getClassName());

		RegisterForExtraFeatures shop = Robolectric.buildActivity(RegisterForExtraFeatures.class).setup().get();
		View fun = shop.findViewById(R.id.fun_features_container);
		// The buy buttons are added once the shop has loaded its products in the background.
		waitFor(() -> fun.findViewById(R.id.buy_now) != null);
		IabHelper.setPurchasedForTest(RegisterForExtraFeatures.FUN_FEATURES_PRODUCT_ID);
		fun.findViewById(R.id.buy_now).performClick();
		shop.findViewById(R.id.buy_now_btn).performClick();
		// The payment flag is stored once the purchase is processed.
		waitFor(() -> settings.getBoolean("funFeaturesPayment", false));
		menu.get().findViewById(R.id.new_tour).performClick();
		Intent quick = shadowOf(menu.get()).getNextStartedActivity();
		assertEquals(QuickStartTourActivity.class.getName(), quick.getComponent().getClassName());

		QuickStartTourActivity start = Robolectric.buildActivity(QuickStartTourActivity.class, quick).setup().get();
		start.findViewById(R.id.quick_start_tour).performClick();
		fix(LAT, LNG, 10);
		waitFor(start::isFinishing);
		Tour tour = db.getTourObject();
		// The quick start names the tour after the current date.
		assertTrue(tour.getTourName(), isNow(tour.getTourName()));
		assertEquals("Hiking", tour.getTourCategory());
		assertEquals("Private", tour.getTourPrivacy());
		assertEquals(4, tour.getTourState());
		assertEquals(LAT, db.getWaypointObject().getLocationLat(), 1e-4);
		assertFalse(deliverStarts().getBooleanExtra("isPaused", true));

		QuickStartTourActivity again = Robolectric.buildActivity(QuickStartTourActivity.class).setup().get();
		// The quick start screen can still lead to the normal new tour form, not as a quick tour.
		again.findViewById(R.id.start_tour).performClick();
		Intent normal = shadowOf(again).getNextStartedActivity();
		assertEquals(NewTour.class.getName(), normal.getComponent().getClassName());
		assertFalse(normal.getBooleanExtra("isQuickTour", true));
	}

	@Test
	public void aQuickStartWithoutAPreciseFixInTimeStartsAtTheImpreciseOne() throws Exception {
		logIn();
		QuickStartTourActivity start = Robolectric.buildActivity(QuickStartTourActivity.class).setup().get();
		start.findViewById(R.id.quick_start_tour).performClick();
		fix(LAT, LNG, 500);
		// The imprecise fix alone does not start the tour; the screen keeps waiting.
		assertFalse(start.isFinishing());
		waitFor(() -> waitingTimeIsUp() && start.isFinishing());
		assertFalse(dialogShowing(start.getString(R.string.failed_to_get_gps_point)));
		assertTrue(isNow(db.getTourObject().getTourName()));
		assertEquals(LAT, db.getWaypointObject().getLocationLat(), 1e-4);
		// Once the tour has started, the screen no longer listens for locations.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void theLiveMapListsTheFriendsTrackingLiveAndLoadsThePortalsMapForTheChosenOne() throws Exception {
		settings.edit().putString("CMTAuthenticationToken", "tok-ben-0003").commit(); // seed user 3, a friend of Anna
		// Seed user 2 starts a live tour with friends sharing through the API, so it appears in
		// the friend list.
		post("set-live-tracking-data", "access_token=tok-anna-0002&lat=48.13&long=11.58&type=start&tour_name=Isar&tour_privacy=Friends&tour_category=Bicycle");

		LiveTrackingActivity live = Robolectric.buildActivity(LiveTrackingActivity.class).setup().get();
		fix(LAT, LNG, 10);
		Spinner friends = (Spinner) live.findViewById(R.id.options_spinner);
		waitFor(() -> friends.getAdapter() != null);
		// The first entry always covers all users; friends follow from index 1.
		assertEquals(live.getString(R.string.live_tracking_all_users), friends.getAdapter().getItem(0));
		int anna = -1;
		for (int i = 1; i < friends.getAdapter().getCount(); i++)
			if (friends.getAdapter().getItem(i).equals("Anna Berg"))
				anna = i;
		assertTrue(anna > 0);

		friends.setSelection(anna);
		// The selection listener runs on the main looper, so it is idled before the map URL is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		String url = shadowOf((WebView) live.findViewById(R.id.custom_web_view)).getLastLoadedUrl();
		// The map URL is the link prefix, the fix's position, the language, the token, and the
		// friend's user id 2.
		assertEquals(live.getString(R.string.live_tracking_link) + "lng=" + LNG + "&lat=" + LAT + "&lang=" + live.getString(R.string.current_lang)
				+ "&access_token=tok-ben-0003&type=friend&ids=2", url);
		assertTrue(page(url).contains("Anna Berg: "));
	}

	@Test
	public void theTourTeamIsChosenAmongTheFriendsAndNewMembersAreToldOnLeaving() throws Exception {
		settings.edit().putString("CMTAuthenticationToken", "tok-ben-0003").commit(); // seed user 3: friends 1 and 2
		// A name unique to this run, so the notification check cannot match an earlier run.
		String name = "Team ride " + System.nanoTime();
		startTour(name, false);
		int tour = db.getTourID();

		ActivityController<TourTeamActivity> team = Robolectric.buildActivity(TourTeamActivity.class).setup();
		// The friends are loaded into the database, then shown as toggles tagged with their user
		// ids.
		waitFor(() -> db.getFriends().size() == 2 && team.get().findViewById(R.id.team_layout).findViewWithTag(2) != null);
		ToggleButton anna = (ToggleButton) team.get().findViewById(R.id.team_layout).findViewWithTag(2);
		ToggleButton test = (ToggleButton) team.get().findViewById(R.id.team_layout).findViewWithTag(1);
		// Toggling member 1 twice removes it again, leaving member 2 alone in the team.
		anna.performClick();
		test.performClick();
		test.performClick();
		List<TourTeamMember> members = db.getTeamMembersForATour(tour);
		assertEquals(1, members.size());
		assertEquals(2, members.get(0).getFriendID());

		// Leaving the screen sends the notification to the members added.
		team.get().onBackPressed();
		waitFor(() -> page("http://www.tourportal.example/activity/notifications?access_token=tok-anna-0002")
				.contains("Ben Okafor added you to the team of the tour " + name));
	}

	@Test
	public void aTestModeTourHasNoLiveTrackingNoUploadAndTheFourthAsksToRegister() throws Exception {
		settings.edit().putString("CMTAuthenticationToken", "tok-test-0001").commit(); // the test-mode user of the seed
		new CheckIfTestUser(app).execute(); // as at login
		waitFor(() -> settings.getBoolean(JalteVia.TestMode, false));

		NewTour newTour = Robolectric.buildActivity(NewTour.class, new Intent().putExtra("isQuickTour", false)).setup().get();
		ToggleButton live = (ToggleButton) newTour.findViewById(R.id.new_tour_live_tracking);
		// Test mode disables live tracking on the form.
		assertFalse(live.isEnabled());
		live.setChecked(true); // were it on
		newTour.findViewById(R.id.new_tour_submitButton).performClick();
		assertFalse(shadowOf(newTour).getNextStartedActivity().getBooleanExtra("liveTrakingStatus", true));

		// Each of three test tours ends without an upload, the upload toggle being disabled.
		for (int tour = 1; tour <= 3; tour++) {
			startTour("Test " + tour, false);
			EndTour end = Robolectric.buildActivity(EndTour.class).setup().get();
			assertFalse(end.findViewById(R.id.end_tour_uploadTourToggle).isEnabled());
			end.findViewById(R.id.end_tour_SubmitButton).performClick();
			moveAndFix(40, 0);
			waitFor(end::isFinishing);
			assertEquals(2, db.getTourState());
			assertFalse(db.getTourObject().isTourIsUpload());
		}
		MainMenu menu = mainMenu().get();
		menu.findViewById(R.id.new_tour).performClick();
		// The fourth new tour asks the test user to register instead.
		assertTrue(dialogShowing(menu.getString(R.string.test_buy_alert_msg)));
	}

	/* ---------------- helpers ---------------- */

	private static int users;

	/** a fresh account on the stand-in server, so that no other test's state matters; its token is stored as at login */
	private String logIn() throws Exception {
		// nanoTime plus a counter keeps the address unique, even for two calls in the same
		// nanosecond.
		String email = "i4-" + System.nanoTime() + "-" + (++users) + "@tourportal.test";
		// The new account's token comes from the create-user answer.
		String token = post("create-user", "user_name=" + email + "&email=" + email + "&password=pass123").getString("access_token");
		settings.edit().putString("CMTAuthenticationToken", token).commit();
		return token;
	}

	private static JSONObject post(String action, String body) throws Exception {
		// Writing a body makes the connection a POST; the answer is parsed as JSON, and any
		// failure is thrown.
		HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:8088/api/" + action).openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(body.getBytes(StandardCharsets.UTF_8));
		}
		try (InputStream in = conn.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}

	/** starts a tour through the start screen at the first fix (LAT, LNG) */
	private void startTour(String name, boolean live) throws Exception {
		// A bicycle tour shared with friends, with GPS on and live tracking as asked.
		Intent form = new Intent().putExtra("tourName", name).putExtra("tourType", "Bicycle").putExtra("tourPrivacy", "Friends")
				.putExtra("gpsStatus", true).putExtra("liveTrakingStatus", live);
		SubmitNewTour start = Robolectric.buildActivity(SubmitNewTour.class, form).setup().get();
		// A precise fix at the start position enables the start button.
		fix(LAT, LNG, 10);
		start.findViewById(R.id.submit_tour_start_tour_button).performClick();
		waitFor(start::isFinishing);
	}

	/** a tour name made of the date, as of (about) now */
	private boolean isNow(String name) throws Exception {
		// Parses with the app's date format; a name that is not such a date throws, and a date
		// within two minutes of now passes.
		long then = new SimpleDateFormat(app.getString(R.string.date_format_text)).parse(name).getTime();
		return Math.abs(System.currentTimeMillis() - then) < 2 * 60 * 1000;
	}

	/** the latitudes of the track points, as the GPX writes them */
	private static List<String> points(WayPoint... w) {
		List<String> lats = new ArrayList<>();
		for (WayPoint p : w)
			lats.add(String.valueOf(p.getLocationLat()));
		return lats;
	}

	private static List<String> points(String gpx) {
		List<String> lats = new ArrayList<>();
		// Captures the lat attribute of each track point, in the file's order.
		for (Matcher m = Pattern.compile("<trkpt lat=\"([^\"]*)\"").matcher(gpx); m.find(); )
			lats.add(m.group(1));
		return lats;
	}

	private void online(boolean on) {
		ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network reads as offline; a connected Wi-Fi network as online.
		shadowOf(connectivity).setActiveNetworkInfo(on ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
	}

	/** a photo taken on the tour (the picture screen's part): its file and its row on the last waypoint */
	private void photo() throws Exception {
		// A unique file name for each photo; the image is a 40 × 30 JPEG at quality 90.
		File file = new File(app.getExternalFilesDir(null), "photo" + System.nanoTime() + ".jpg");
		try (OutputStream out = new FileOutputStream(file)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		((DatabaseHelper) OpenHelperManager.getHelper(app)).getWaypointPicture().create(new WayPointPicture().setPicturePath(file.getPath())
				.setPictureName(file.getName()).setPictureTimeStamp(System.currentTimeMillis()).setWaypoint(db.getWaypointObject()));
		// Raises the tour's picture count, as the picture screen would.
		db.updateCurrentTourPictureCount(true);
	}

	/** the main menu of a user who has seen this version's tutorial */
	private ActivityController<MainMenu> mainMenu() {
		// Marks this version's tutorial as seen, so the menu does not open it.
		settings.edit().putString(JalteVia.tutorialOpened, app.getString(R.string.current_version_text)).commit();
		return Robolectric.buildActivity(MainMenu.class).setup();
	}

	/**
	 * Android hands the service the start intents the app sent, creating it for the first one and again after it
	 * stopped itself; returns the last intent
	 */
	private Intent deliverStarts() {
		Intent last = null;
		// Drains the queue of started services, handing each intent on in order.
		for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; last = start) {
			// A service that stopped itself is destroyed and built anew, as Android would for the
			// next start.
			if (gps != null && shadowOf(gps.get()).isStoppedBySelf()) {
				gps.destroy();
				gps = null;
			}
			// The first intent creates the service; later ones are delivered to the same instance.
			gps = (gps == null ? Robolectric.buildService(GPSBackgroundService.class, start).create() : gps.withIntent(start))
					.startCommand(0, ++starts);
		}
		return last;
	}

	/**
	 * Metres per degree near the start position: for longitude about 111200 × cos(52.56°) ≈ 67700,
	 * so 40 m east is about 0.00059°.
	 */
	private static final double LAT = 52.5588, LNG = 13.2884, M_PER_DEG_LAT = 111200, M_PER_DEG_LNG = 67700;
	/**
	 * The current position, moved on by moveAndFix and some tests.
	 */
	private double lat = LAT, lng = LNG;

	private static double north(double metres) {
		// For example north(100) is LAT + 100 / 111200, about 0.0009° north of the start.
		return LAT + metres / M_PER_DEG_LAT;
	}

	/** moves on by the given metres and reports a fix there, after long enough for a bicycle */
	private void moveAndFix(double north, double east) throws InterruptedException {
		// The pause keeps speed low: 40 m in 1.5 s is about 96 km/h.
		Thread.sleep(1500);
		lat += north / M_PER_DEG_LAT;
		lng += east / M_PER_DEG_LNG;
		fix(lat, lng, 10);
	}

	/** a location fix of the GPS provider, as Android delivers it to the listeners of that provider */
	private static void fix(double lat, double lng, float accuracy) {
		// Delivers to every listener registered for the GPS provider; idling then runs whatever
		// they posted.
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.simulateLocation(location(lat, lng, accuracy, System.currentTimeMillis()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** a fix as Android hands it to the service's listener, past the system's own time and distance filter */
	private void serviceFix(double lat, double lng, float accuracy, long time) {
		// Calls the listener directly, so LocationManager's minimum time and distance never drop
		// the fix.
		gps.get().onLocationChanged(location(lat, lng, accuracy, time));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Location location(double lat, double lng, float accuracy, long time) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(accuracy);
		location.setTime(time);
		// Keeps the framework clock on the wall clock as the test's time goes by.
		deviceClock();
		return location;
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String page(String url) {
		// The whole body as text; failures become unchecked so that waitFor's lambdas can call it.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** the host's Geocoder: one address for every position */
	@Implements(Geocoder.class)
	public static class AddressBook {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			// Three address lines and a country, whatever position is asked for.
			Address address = new Address(Locale.GERMANY);
			address.setAddressLine(0, "Seidelstrasse 1");
			address.setAddressLine(1, "13405 Berlin");
			address.setAddressLine(2, "Germany");
			address.setCountryName("Germany");
			return Collections.singletonList(address);
		}
	}

	/** the battery state Android broadcasts (sticky) */
	private void battery(int level, int status) {
		// Sticky, so receivers registered later still get the latest state; idling delivers it to
		// those registered.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
				.putExtra(BatteryManager.EXTRA_STATUS, status));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * the waiting time is up: wakes the AnotherWaiter asleep on its background thread, which then calls
	 * notifyTimeOut as after its 30 s
	 */
	private static boolean waitingTimeIsUp() {
		// Interrupts every thread that has an AnotherWaiter frame on its stack; called on each
		// poll, it interrupts again until the waiter is gone.
		Thread.getAllStackTraces().forEach((thread, stack) -> {
			if (Arrays.stream(stack).anyMatch(call -> call.getClassName().equals(AnotherWaiter.class.getName())))
				thread.interrupt();
		});
		return true;
	}

	/**
	 * Robolectric's framework clock (android.text.format.Time, which the app uses too) starts at 0: set it to the wall
	 * clock, as on a device
	 */
	private static void deviceClock() {
		// Without this, dates made by the framework would start at 0.
		SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
	}

	/** a button of the latest dialog; the dialog hands the click to its listener through the main looper */
	private static void press(int button) {
		// The button of the latest dialog, its listener run by idling the main looper.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean dialogShowing(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Only the latest dialog counts; false when there is none or it was dismissed.
		return dialog != null && dialog.isShowing() && message.equals(shadowOf(dialog).getMessage().toString());
	}

	/** runs the main looper until the condition holds (background tasks post their results to it), at most 10 s */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The condition is checked first, so a true one returns at once; otherwise it polls every
		// 50 ms, idling the main looper, and fails "timed out" after 10 s.
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}
}
