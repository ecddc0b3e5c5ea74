/*
 * Exercises the waypoint screens (my location, picture, comment, share) and posting to the portal,
 * Facebook and Twitter through the real activities, listeners and tasks. MarienplatzGeocoder
 * replaces Geocoder, so every reverse lookup returns one fixed German address. Positions enter
 * through fix, which simulates a location on the LocationManager shadow and idles the main looper.
 * setUp resets ORMLite, gives AsyncTasks a fresh single-thread executor and registers the media
 * provider. logIn and signIn go through the real login screen, settings screen and sign-in web
 * view, and their results are read back over HTTP (http, portalPosts, tweets, facebookFeed,
 * redirect) with waitFor polling.
 */
package com.evriMex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.Preference;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.Weather;
import com.evriMex.externelServiceTasks.FacebookTwitterPosterTask;
import com.google.android.maps.MapView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import jalteVia.JalteVia;

/**
 * Waypoints during a tour (my location, picture, comment, share) and posting to the portal, Facebook and
 * Twitter, through the real screens, listeners and tasks against the running stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WaypointsAndPostingTest.MarienplatzGeocoder.class)
public class WaypointsAndPostingTest {

	/**
	 * Stored latitudes are compared with these within 1e-6.
	 */
	private static final double LAT = 48.137154, LNG = 11.575490; // Marienplatz; nearest weather station EDMO, 13 °C

	private CMTActivityBase app;
	private SharedPreferences settings;

	@Before
	public void setUp() {
		OpenHelperManager.setHelper(null); // ORMLite keeps its helper in a static field: a new database for each test
		// AsyncTasks run in order on a worker of this test's own, so a task another test left waiting cannot hold them
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		// The application, cast to the app's base class whose controller and temp objects the
		// tests read.
		app = (CMTActivityBase) RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		// Creates the database controller before any test calls TourDBController.getInstance().
		app.getTourDBController();
		// the media store of the Android versions the app was written for (API 8-10), which takes the file path
		// (_data) an app gives it; Robolectric's own media store refuses that as Android 10+ does
		ShadowContentResolver.registerProviderInternal("media", null);
	}

	@Test
	public void myLocationFromTheMenuSavesAManualWaypointAndLeadsToCheckin() throws Exception {
		Tour tour = startTour();
		settings.edit().putString(JalteVia.tutorialOpened, app.getString(R.string.current_version_text)).commit(); // seen
		MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
		menu.findViewById(R.id.location).performClick();
		Intent next = shadowOf(menu).getNextStartedActivity();
		assertEquals(CurrentLocationActivity.class.getName(), next.getComponent().getClassName());
		CurrentLocationActivity screen = Robolectric.buildActivity(CurrentLocationActivity.class, next).setup().get();
		Button save = screen.findViewById(R.id.location_save_waypoint_button);
		// Save stays disabled until a position has arrived.
		assertFalse(save.isEnabled());

		Location fix = fix(LAT, LNG);
		// The screen shows the geocoder's second address line and country, a newline, then the
		// first line; temperature and address come from separate lookups, so the test waits for
		// both.
		waitFor(() -> text(screen, R.id.location_temperature_text).equals("13.0 \u00b0C")
				&& text(screen, R.id.location_time_altitude_address).equals("80331 Munich, Germany\nMarienplatz 1"));
		assertTrue(save.isEnabled());
		// One overlay marks the current position on the map.
		assertEquals(1, ((MapView) screen.findViewById(R.id.location_mapView)).getOverlays().size());

		screen.findViewById(R.id.location_checkin_button).performClick();
		assertEquals(CheckinTabs.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		// Check-in hands the position over through the application's temp object.
		assertEquals(fix, app.getTempObject2());

		save.performClick();
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.comment_popup_comment)).setText("Glockenspiel at noon");
		// A touch-down on the fourth star sets the rating to 4.
		touch(popup.findViewById(R.id.rating_start_4));
		popup.findViewById(R.id.comment_popup_ok_button).performClick();
		waitFor(screen::isFinishing);

		WayPointComment comment = TourDBController.getInstance().getCommentDao().queryForAll().get(0);
		assertEquals("Glockenspiel at noon", comment.getCommentText());
		assertEquals(4f, comment.getCommentRate(), 0f);
		// Saving from my-location marks the waypoint manual, unlike a comment saved on the comment
		// screen.
		assertTrue(comment.isManualWayPoint());
		WayPoint wp = TourDBController.getInstance().getWayPointForWayPoint(comment.getWaypoint().getWaypointID());
		assertEquals(LAT, wp.getLocationLat(), 1e-6);
		// The city field takes the second address line and the street field the first.
		assertEquals("80331 Munich", wp.getLocationCity());
		assertEquals("Marienplatz 1", wp.getLocationStreet());
		Weather weather = TourDBController.getInstance().getWeatherForWayPoint(wp);
		assertEquals(13f, weather.getWeatheTemperature(), 0f);
		assertEquals("partly_cloudy", weather.getWeatherPicture());
		// The saved waypoint raised the tour's waypoint count from 0 to 1.
		assertEquals(1, TourDBController.getInstance().getTourByTourID(tour.getTourID()).getTourWayPointCount());
	}

	@Test
	public void myLocationWithoutAnAccurateFixInTimeFallsBackToTheLastInaccurateOne() throws Exception {
		startTour();
		CurrentLocationActivity screen = Robolectric.buildActivity(CurrentLocationActivity.class).setup().get();
		// A 400 m accuracy is too coarse, so the screen keeps waiting for a better position.
		Location rough = fix(LAT, LNG, 400); // beyond the accuracy a fix needs
		assertFalse(screen.findViewById(R.id.location_save_waypoint_button).isEnabled());

		// The 20 s limit gives the screen's 15 s wait some margin.
		waitFor(() -> screen.findViewById(R.id.location_save_waypoint_button).isEnabled(), 20000); // the 15 s wait
		// After the wait the coarse position is the one used.
		assertEquals(rough, app.getTempObject2());
		waitFor(() -> text(screen, R.id.location_temperature_text).equals("13.0 \u00b0C"));
		// Giving up also unregisters the screen's location listener.
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void myLocationOnAPausedTourTakesTheLastWaypointWithoutWaitingForAFix() throws Exception {
		startTour();
		// Stores a waypoint for the position before the screen opens.
		TourDBController.getInstance().getWaypointObject(fix(LAT, LNG));
		// State 1 pauses the tour, so the screen takes the stored waypoint instead of asking for a
		// position.
		TourDBController.getInstance().setTourState(1);
		CurrentLocationActivity screen = Robolectric.buildActivity(CurrentLocationActivity.class).setup().get();
		// Save is enabled at once and no listener is ever registered.
		assertTrue(screen.findViewById(R.id.location_save_waypoint_button).isEnabled());
		assertEquals(LAT, screen.getLocation().getLatitude(), 1e-6);
		assertTrue(shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).getLocationUpdateListeners().isEmpty());
		waitFor(() -> text(screen, R.id.location_time_altitude_address).equals("80331 Munich, Germany\nMarienplatz 1"));
	}

	@Test
	public void capturedPictureIsSavedWithItsCommentOnANewWaypoint() throws Exception {
		Tour tour = startTour();
		PictureActivity screen = Robolectric.buildActivity(PictureActivity.class).setup().get();
		screen.findViewById(R.id.capture_cmd).performClick();
		ShadowActivity.IntentForResult camera = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The image row is inserted before the camera starts, so the camera gets a target path;
		// the row carries that path and the JPEG MIME type.
		ContentValues row = shadowOf(app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(screen.selectedImagePath, row.getAsString(MediaStore.Images.ImageColumns.DATA));
		assertEquals("image/jpeg", row.getAsString(MediaStore.Images.ImageColumns.MIME_TYPE));

		// The camera result has no data intent; the picture path comes from the screen's
		// selectedImagePath.
		shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null);
		Dialog popup = ShadowDialog.getLatestDialog();
		((EditText) popup.findViewById(R.id.comment_popup_comment)).setText("Town hall");
		popup.findViewById(R.id.comment_popup_ok_button).performClick();
		// The position arrives only after the popup is confirmed, so the new waypoint waits for
		// it.
		fix(LAT, LNG);
		// Finishing, weather and address are written at different times, so the test waits for all
		// three.
		waitFor(() -> screen.isFinishing() && weatherOfLastWaypoint() != null && lastWaypoint().getLocationCity() != null);

		WayPointPicture picture = TourDBController.getInstance().getPictureDao().queryForAll().get(0);
		assertEquals("Town hall", picture.getPictureComment());
		assertEquals(screen.selectedImagePath, picture.getPicturePath());
		assertEquals(screen.imageName, picture.getPictureName());
		assertEquals(lastWaypoint().getWaypointID(), picture.getWaypoint().getWaypointID());
		assertEquals(LAT, lastWaypoint().getLocationLat(), 1e-6);
		assertEquals("Marienplatz 1", lastWaypoint().getLocationStreet());
		assertEquals(13f, weatherOfLastWaypoint().getWeatheTemperature(), 0f);
		// The saved picture raised the tour's picture count to 1.
		assertEquals(1, TourDBController.getInstance().getTourByTourID(tour.getTourID()).getTourPictureCount());
	}

	@Test
	public void pickedPictureTakesItsGalleryPathOrIsCopiedAndACancelledPickClosesTheScreen() throws Exception {
		startTour();
		TourDBController.getInstance().getWaypointObject(fix(LAT, LNG)); // a waypoint of the last 30 s is used again
		PictureActivity screen = Robolectric.buildActivity(PictureActivity.class).setup().get();
		screen.findViewById(R.id.pick_cmd).performClick();
		ShadowActivity.IntentForResult gallery = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
		assertEquals("image/*", gallery.intent.getType());
		// The picked content URI is answered by a cursor whose DATA column gives a file path.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		RoboCursor cursor = new RoboCursor();
		cursor.setColumnNames(List.of(MediaStore.Images.Media.DATA));
		cursor.setResults(new Object[][] {{"/sdcard/DCIM/isar.jpg"}});
		shadowOf(app.getContentResolver()).setCursor(picked, cursor);

		shadowOf(screen).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picked));
		ShadowDialog.getLatestDialog().findViewById(R.id.comment_popup_ok_button).performClick();
		waitFor(screen::isFinishing);
		WayPointPicture picture = TourDBController.getInstance().getPictureDao().queryForAll().get(0);
		// A gallery path is kept as it is, and the name is its last path segment.
		assertEquals("/sdcard/DCIM/isar.jpg", picture.getPicturePath());
		assertEquals("isar.jpg", picture.getPictureName());

		// a cloud drive's picture has no file path: it is copied into the images folder
		PictureActivity cloud = Robolectric.buildActivity(PictureActivity.class).setup().get();
		cloud.findViewById(R.id.pick_cmd).performClick();
		Uri drive = Uri.parse("content://com.example.drive/photo/3");
		RoboCursor noPath = new RoboCursor();
		noPath.setColumnNames(List.of(MediaStore.Images.Media.DATA));
		// A null DATA value means there is no file path, so the screen copies the stream instead.
		noPath.setResults(new Object[][] {{null}});
		shadowOf(app.getContentResolver()).setCursor(drive, noPath);
		// These three bytes are the content that the copy must reproduce.
		shadowOf(app.getContentResolver()).registerInputStream(drive, new ByteArrayInputStream(new byte[] {1, 2, 3}));
		shadowOf(cloud).receiveResult(shadowOf(cloud).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(drive));
		ShadowDialog.getLatestDialog().findViewById(R.id.comment_popup_ok_button).performClick();
		waitFor(cloud::isFinishing);
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(cloud.selectedImagePath).toPath()));

		PictureActivity again = Robolectric.buildActivity(PictureActivity.class).setup().get();
		again.findViewById(R.id.pick_cmd).performClick();
		// A cancelled pick finishes the screen without saving.
		shadowOf(again).receiveResult(shadowOf(again).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
		assertTrue(again.isFinishing());
		// Two pictures are saved: the gallery pick and the copied one; the cancelled pick adds
		// none.
		assertEquals(2, TourDBController.getInstance().getPictureDao().countOf());
	}

	@Test
	public void commentOnTourIsSavedOnANewWaypointAndPostedToThePortal() throws Exception {
		String token = logIn();
		Tour tour = startTour();
		CommentActivity screen = Robolectric.buildActivity(CommentActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.last_waypoint_comment)).setText("Beer garden " + token);
		touch(screen.findViewById(R.id.rating_start_5));
		screen.findViewById(R.id.comments_save_button).performClick();
		// The position arrives after save, so the comment waits for it before it is stored.
		fix(LAT, LNG);
		waitFor(screen::isFinishing);

		WayPointComment comment = TourDBController.getInstance().getCommentDao().queryForAll().get(0);
		assertEquals("Beer garden " + token, comment.getCommentText());
		assertEquals(5f, comment.getCommentRate(), 0f);
		// A comment from the comment screen is not a manual waypoint.
		assertFalse(comment.isManualWayPoint());
		assertEquals(LAT, TourDBController.getInstance().getWayPointForWayPoint(comment.getWaypoint().getWaypointID()).getLocationLat(), 1e-6);
		assertEquals(1, TourDBController.getInstance().getTourByTourID(tour.getTourID()).getTourCommentCont());
		// On a tour, the portal post is prefixed with "tour_comment_on:".
		waitFor(() -> portalPosts(token).contains("tour_comment_on: Beer garden " + token));
	}

	@Test
	public void commentOffTourSavesNothingButPostsWithTheAddressAndWeatherOfAFreshFix() throws Exception {
		String token = logIn();
		CommentActivity screen = Robolectric.buildActivity(CommentActivity.class).setup().get();
		Button save = screen.findViewById(R.id.comments_save_button);
		screen.findViewById(R.id.portal_post_button).performClick(); // no tour and no posting target: nothing to save
		assertFalse(save.isEnabled());
		screen.findViewById(R.id.portal_post_button).performClick();
		// The second tap turns portal posting back on, which gives save a target again.
		assertTrue(save.isEnabled());

		((EditText) screen.findViewById(R.id.last_waypoint_comment)).setText("Sunday walk " + token);
		save.performClick();
		fix(LAT, LNG);
		waitFor(screen::isFinishing);
		// Off tour, the post carries the city and weather of the new position in a small tag.
		waitFor(() -> portalPosts(token).contains("tour_comment_off: Sunday walk " + token
				+ " <small>80331 Munich 13 \u00b0C, partly cloudy</small>"));
		// Off tour, nothing is written to the database.
		assertEquals(0, TourDBController.getInstance().getCommentDao().countOf());
	}

	@Test
	public void commentOffTourWithoutAFixSaysSoAndPostsNothing() throws Exception {
		String token = logIn();
		// With location disabled no position can come, so the screen reports the failure.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(false);
		CommentActivity screen = Robolectric.buildActivity(CommentActivity.class).setup().get();
		((EditText) screen.findViewById(R.id.last_waypoint_comment)).setText("Lost " + token);
		screen.findViewById(R.id.comments_save_button).performClick();
		waitFor(() -> app.getString(R.string.failed_to_get_gps_point).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Confirming the failure message finishes the screen once the looper runs.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(screen.isFinishing());
		assertFalse(portalPosts(token).contains("Lost " + token));
	}

	@Test
	public void twitterAndFacebookSignInFromSettingsStoreTheTokensAndSendThemToThePortal() throws Exception {
		String token = logIn();
		// Signs in to both networks, so their tokens exist in settings.
		signIn("twitter");
		signIn("facebook");
		String twitter = settings.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY, null);
		String facebook = settings.getString(FacebookAuthentication.GLOBAL_SETTINGS_KEY, null);
		assertTrue(twitter.startsWith("at-") && facebook.startsWith("fb-"));
		// After a sign-in the network's list preference holds index 0; signing out sets it to 1.
		assertEquals(0, settings.getInt("twitter", -1));
		assertEquals(0, settings.getInt("facebook", -1));
		// The portal must hold the Twitter token together with its secret under the provider name
		// "Twitter_Android".
		String tokens = "\"provider\":\"Twitter_Android\",\"token\":\"" + twitter + "\",\"token_secret\":\""
				+ settings.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY_SECRET, null) + "\"";
		// Both tokens reach the portal asynchronously after sign-in, so the test polls until both
		// appear.
		waitFor(() -> portal("get-tokens", token).contains(tokens)
				&& portal("get-tokens", token).contains("\"provider\":\"facebook\",\"token\":\"" + facebook + "\""));

		choose(Robolectric.buildActivity(Prefs.class).setup().get(), "facebook", 1); // signing out
		assertFalse(settings.contains(FacebookAuthentication.GLOBAL_SETTINGS_KEY));
		assertEquals(1, settings.getInt("facebook", -1));
	}

	@Test
	public void sharingTheFixPostsItMailsItAndRecordsTheShare() throws Exception {
		String token = logIn();
		signIn("facebook");
		signIn("twitter");
		Tour tour = startTour();
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class).setup().get();
		Button share = screen.findViewById(R.id.share_button);
		assertFalse(share.isEnabled()); // no fix yet
		fix(LAT, LNG);
		waitFor(() -> text(screen, R.id.share_temperature_text).equals("13.0 \u00b0C")
				&& text(screen, R.id.share_time_altitude_address).equals("80331 Munich, Germany,Marienplatz 1"));
		assertEquals(1, ((MapView) screen.findViewById(R.id.share_mapView)).getOverlays().size());
		((EditText) screen.findViewById(R.id.share_Comment)).setText("Glockenspiel " + token);
		// Turns on mailing as well, so sharing also starts a mail chooser.
		screen.findViewById(R.id.email_button).performClick();
		share.performClick();
		waitFor(screen::isFinishing);

		// One share row is saved with both network flags set.
		WayPointLocationShared shared = TourDBController.getInstance().getSharedDao().queryForAll().get(0);
		assertEquals("Glockenspiel " + token, shared.getLocationSharedComment());
		assertTrue(shared.isLocationSharedIsFacebook() && shared.isLocationSharedIsTwitter());
		assertEquals(LAT, TourDBController.getInstance().getWayPointForWayPoint(shared.getWaypoint().getWaypointID()).getLocationLat(), 1e-6);
		assertEquals(1, TourDBController.getInstance().getTourByTourID(tour.getTourID()).getTourLocationSharedCount());

		// The mail intent arrives wrapped in a chooser under EXTRA_INTENT.
		Intent mail = shadowOf(screen).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals(app.getString(R.string.share_email_subject_text), mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("I am on my tour \"Isar ride\" : Glockenspiel " + token
				+ "\nhttp://www.tourportal.example/maps/location?long=" + LNG + "&lat=" + LAT + "\n\nDuration : "));

		// The portal escapes the quotes around the tour name as &quot; in its HTML.
		waitFor(() -> portalPosts(token).contains("shared_location: Here I am on my tour &quot;Isar ride&quot; : Glockenspiel " + token
				+ " <small>80331 Munich 13 \u00b0C, partly cloudy</small>"));
		String facebook = settings.getString(FacebookAuthentication.GLOBAL_SETTINGS_KEY, null);
		// Facebook gets the text without the portal's prefix; the quotes are escaped in the JSON.
		waitFor(() -> facebookFeed(facebook).contains("\"message\":\"I am on my tour \\\"Isar ride\\\" : Glockenspiel " + token + "\""));
		String link = JalteVia.getLocationURLOnCMTMaps(app, screen.getLocation());
		// The Facebook post's link is the maps URL, its caption the weather and its name the city.
		assertTrue(facebookFeed(facebook).contains("\"link\":\"" + link + "\",\"caption\":\"13 \u00b0C, partly cloudy\",\"name\":\"80331 Munich\""));
		String twitter = settings.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY, null);
		waitFor(() -> tweets(twitter).contains("On tour: Glockenspiel " + token + " at http://goo.gl/"));
		Matcher shortLink = Pattern.compile("at (http://goo.gl/\\w+)").matcher(tweets(twitter));
		assertTrue(shortLink.find());
		// The tweet's short link must redirect to the same maps URL that Facebook received.
		assertEquals(link, redirect(shortLink.group(1)));
	}

	@Test
	public void tweetOfAShareCarriesTheShortenedLinkOfTheLiveTourPage() throws Exception {
		logIn();
		signIn("twitter");
		Tour tour = startTour();
		// A live-tracked tour with a GUID changes the tweet's link to the live tour page.
		tour.setLiveTracked(true);
		tour.setGUID("a1b2-c3d4-" + System.nanoTime());
		TourDBController.getInstance().updateTour(tour);
		ShareActivity screen = Robolectric.buildActivity(ShareActivity.class).setup().get();
		fix(LAT, LNG);
		// The comment is far longer than a tweet, so it has to be cut.
		String comment = "Up the tower of Saint Peter: three hundred steps, then a view over the roofs of the old town, the Frauenkirche and, far to the south, the Alps";
		((EditText) screen.findViewById(R.id.share_Comment)).setText(comment);
		screen.findViewById(R.id.share_button).performClick();
		waitFor(screen::isFinishing);

		String twitter = settings.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY, null);
		waitFor(() -> tweets(twitter).contains("On tour: Up the tower"));
		// Captures the whole tweet text, the cut comment before "...", and the short link.
		Matcher tweet = Pattern.compile("\"text\":\"(On tour: (.*)\\.\\.\\. at (http://goo.gl/\\w+))\"").matcher(tweets(twitter));
		assertTrue(tweet.find());
		// The text is cut so that the tweet, including "... at " and the link, is exactly 140
		// characters.
		assertEquals(140, tweet.group(1).length());
		assertTrue(comment.startsWith(tweet.group(2)));
		// The target is the live-tracking URL plus the GUID with each '-' replaced by 'x', e.g.
		// "a1b2-c3d4-5" becomes "a1b2xc3d4x5".
		assertEquals(app.getString(R.string.live_tracking_url) + tour.getGUID().replace('-', 'x'), redirect(tweet.group(3)));
	}

	@Test
	public void freePostFromAboutGoesToTwitterOrFacebookAsTypedThenBackToTheMenu() throws Exception {
		String token = logIn();
		signIn("twitter");
		signIn("facebook");
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
		about.findViewById(R.id.twitter_option_button).performClick();
		FaceTwittPost post = Robolectric.buildActivity(FaceTwittPost.class, shadowOf(about).getNextStartedActivity()).setup().get();
		String typed = "Servus from the Viktualienmarkt " + token + ", where the maypole stands among the stalls; the beer garden"
				+ " opens at ten. Then on along the Isar to the English Garden"; // 171 characters
		((EditText) post.findViewById(R.id.post_message)).setText(typed);
		post.findViewById(R.id.comments_send_button).performClick();
		// Sending returns to the main menu at once, without waiting for the post.
		assertEquals(MainMenu.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		// The 171-character text is cut to its first 137 characters plus "...", which makes 140.
		waitFor(() -> tweets(settings.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY, null))
				.contains("\"text\":\"" + typed.substring(0, 137) + "...\""));

		about.findViewById(R.id.facebook_option_button).performClick();
		post = Robolectric.buildActivity(FaceTwittPost.class, shadowOf(about).getNextStartedActivity()).setup().get();
		((EditText) post.findViewById(R.id.post_message)).setText("Hello from Munich " + token);
		post.findViewById(R.id.comments_send_button).performClick();
		assertEquals(MainMenu.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
		waitFor(() -> facebookFeed(settings.getString(FacebookAuthentication.GLOBAL_SETTINGS_KEY, null)) // the text alone
				.contains("\"message\":\"Hello from Munich " + token + "\",\"picture\":\"\",\"link\":\"\",\"caption\":\"\",\"name\":\"\""));
	}

	@Test
	public void composedTweetKeepsItsLinkAndTrailingTextWithin140Characters() throws Exception {
		logIn();
		signIn("twitter");
		String twitter = settings.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY, null);
		Location at = fix(LAT, LNG);
		String start = "Off on my tour - tour \"Along the Isar from the Marienplatz past the Deutsches Museum and the Flaucher up to the weir\",";
		// A Twitter post with a location, the city and trailing text; the start is long enough to
		// force cutting.
		new FacebookTwitterPosterTask(app, "TWITTER").post(start, at, "", "", "Munich", 0, " - 12.5 km in 1:05 h");

		waitFor(() -> tweets(twitter).contains("Off on my tour"));
		// The expected form is the cut start ending in "...", then the trailing text kept whole,
		// then the short link; quotes appear JSON-escaped.
		Matcher tweet = Pattern.compile("\"text\":\"(Off on my tour - tour \\\\\"Along the Isar .*\\.\\.\\. - 12\\.5 km in 1:05 h (http://goo.gl/\\w+))\"")
				.matcher(tweets(twitter));
		assertTrue(tweets(twitter), tweet.find());
		// Unescaping the quotes first gives the length that Twitter counts.
		assertEquals(140, tweet.group(1).replace("\\\"", "\"").length());
		// The short link must redirect to the maps URL of the posted position.
		assertEquals(JalteVia.getLocationURLOnCMTMaps(app, at), redirect(tweet.group(2)));
	}

	@Test
	public void postingTogglesStartFromTheLastChoiceAndSettingsOpenForANetworkThatIsOff() throws Exception {
		logIn();
		signIn("facebook");
		startTour();
		TourDBController.getInstance().getWaypointObject(fix(LAT, LNG));
		// The existing waypoint is reused, so the save needs no new position.
		TourDBController.getInstance().setTourState(1); // paused: a comment is saved at once
		CommentActivity first = Robolectric.buildActivity(CommentActivity.class).setup().get();
		// Signed in to Facebook with no earlier choice, the Facebook toggle starts on.
		assertTrue(first.isPostedToFacebook()); // signed in, nothing chosen yet
		// Twitter has no sign-in, so its toggle opens Settings instead of switching on.
		first.findViewById(R.id.twitter_button).performClick();
		assertEquals(Prefs.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		first.findViewById(R.id.facebook_button).performClick();
		// Turns off both Facebook and portal posting before saving.
		first.findViewById(R.id.portal_post_button).performClick();
		((EditText) first.findViewById(R.id.last_waypoint_comment)).setText("Quiet please");
		first.findViewById(R.id.comments_save_button).performClick();
		waitFor(first::isFinishing);

		// A new comment screen starts from the choices saved last time, so all three toggles are
		// off.
		CommentActivity second = Robolectric.buildActivity(CommentActivity.class).setup().get();
		assertFalse(second.isPostedToFacebook());
		assertFalse(second.isAutoPostOn());
		assertFalse(second.isPostedToTwitter());
	}

	@Test
	public void testModeLeavesThePortalToggleOffSoNothingIsSavedOffTour() throws Exception {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.test_mode_button).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Accepting the warning starts the test-user login; the flag shows when it has finished.
		waitFor(() -> settings.getBoolean(JalteVia.TestMode, false));

		CommentActivity screen = Robolectric.buildActivity(CommentActivity.class).setup().get();
		assertFalse(screen.isAutoPostOn());
		screen.findViewById(R.id.portal_post_button).performClick();
		// In test mode a tap cannot switch portal posting on, so off tour there is nothing to
		// save.
		assertFalse(screen.isAutoPostOn());
		assertFalse(screen.findViewById(R.id.comments_save_button).isEnabled());
	}

	@Test
	public void nothingIsPostedOffline() throws Exception {
		logIn();
		signIn("twitter");
		String twitter = settings.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY, null);
		// A null active network makes the app treat the device as offline.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		FacebookTwitterPosterTask offline = new FacebookTwitterPosterTask(app, "TWITTER");
		offline.post("Offline " + twitter, null, "", "", "", 1, "");
		// The task has to finish before the timeline is read, or an empty result would prove
		// nothing.
		waitFor(() -> offline.getStatus() == AsyncTask.Status.FINISHED);
		// An empty JSON array means no tweet was sent.
		assertEquals("[]", tweets(twitter));
	}

	/* ---------------- helpers ---------------- */

	/** a running bicycle tour, stored as SubmitNewTour's StoreTour stores it */
	private static Tour startTour() {
		// State 4 marks the tour as running; the rate starts at 0.
		Tour tour = new Tour().setTourName("Isar ride").setTourStartDate(new Date()).setTourState(4).setTourRate(0f);
		tour.setTourCategory("Bicycle");
		TourDBController.getInstance().setTour(tour);
		return tour;
	}

	/** a GPS fix of 10 m, delivered as the location manager delivers it */
	private Location fix(double lat, double lng) {
		// 10 m is accurate enough for the screens to accept the position at once.
		return fix(lat, lng, 10);
	}

	private Location fix(double lat, double lng, float accuracy) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lng);
		fix.setAccuracy(accuracy);
		// Stamps both the wall-clock and the elapsed-realtime time, as a location delivered by the
		// manager carries them.
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		// Delivers the position to every registered listener through the location manager's
		// shadow.
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		// Listener callbacks and anything they post run on the main looper, so it is idled before
		// returning.
		shadowOf(Looper.getMainLooper()).idle();
		return fix;
	}

	/**
	 * With nanoTime, this counter keeps each account's email unique within the JVM.
	 */
	private static int users;

	/** a new account on the stand-in server, logged in on the app's login screen; returns its portal token */
	private String logIn() throws Exception {
		String email = "i5-" + System.nanoTime() + "-" + (++users) + "@tourportal.test";
		// In the form body, "+" decodes to a space in the user name.
		http("http://127.0.0.1:8088/api/create-user", "user_name=Waypoint+Tester&email=" + email + "&password=secret1");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.email_entry)).setText(email);
		((EditText) login.findViewById(R.id.password_entry)).setText("secret1");
		login.findViewById(R.id.login_button).performClick();
		// The token appears only after the login task has answered.
		waitFor(() -> settings.contains("CMTAuthenticationToken"));
		return settings.getString("CMTAuthenticationToken", null);
	}

	/** switches the network on in Settings and signs in on the page its sign-in screen shows */
	private void signIn(String network) throws Exception {
		Prefs prefs = Robolectric.buildActivity(Prefs.class).setup().get();
		// Index 0 switches the network on and opens its sign-in screen; index 1 signs out.
		choose(prefs, network, 0);
		Intent next = shadowOf(prefs).getNextStartedActivity();
		// The sign-in activity differs per network, so its class is loaded by name from the
		// intent.
		Activity screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		WebView web = screen.findViewById(R.id.authenticationWebView);
		// Fetches the page that the web view last loaded and takes its first link.
		Matcher allow = Pattern.compile("href=\"([^\"]*)\"").matcher(http(shadowOf(web).getLastLoadedUrl(), null));
		assertTrue(allow.find());
		String back = allow.group(1).replace("&amp;", "&"); // the page's Allow link leads back to the app
		// Feeds the callback URL to the web view's client as if the page had navigated there,
		// which lets the screen read the tokens and finish.
		shadowOf(web).getWebViewClient().onPageStarted(web, back, null);
		shadowOf(web).getWebViewClient().onPageFinished(web, back);
		waitFor(screen::isFinishing);
	}

	/** taps the list preference, then the entry at index in its dialog */
	private static void choose(Prefs prefs, String key, int index) {
		ListView list = prefs.getListView();
		// Finds the list preference by key and clicks it, which opens its dialog.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (key.equals(((Preference) list.getAdapter().getItem(i)).getKey()))
				list.performItemClick(null, i, i);
		shadowOf(Looper.getMainLooper()).idle();
		// Clicks the entry in the dialog's list; idling afterwards lets the preference change run.
		ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, index, index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** the activities the portal shows on the home page of the user of this token */
	private static String portalPosts(String token) {
		return http("http://www.tourportal.example/members/home?access_token=" + token, null);
	}

	/** an action of the portal's API for the user of this token */
	private static String portal(String action, String token) {
		// A POST with the token as the form body.
		return http("http://127.0.0.1:8088/api/" + action, "access_token=" + token);
	}

	/** the tweets the stand-in Twitter keeps for this account token */
	private static String tweets(String token) {
		return http("https://api.twitter.com/1.1/statuses/user_timeline.json?oauth_token=" + token, null);
	}

	/** the posts the stand-in Facebook keeps for this account token */
	private static String facebookFeed(String token) {
		return http("https://graph.facebook.com/me/feed?access_token=" + token, null);
	}

	/** where a short link leads */
	private static String redirect(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so the Location header shows the target; it is null when
		// there is no redirect.
		conn.setInstanceFollowRedirects(false);
		return conn.getHeaderField("Location");
	}

	private static String http(String url, String form) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			if (form != null) {
				conn.setDoOutput(true);
				try (OutputStream out = conn.getOutputStream()) {
					out.write(form.getBytes(StandardCharsets.UTF_8));
				}
			}
			// Error statuses return their body instead of throwing, so callers can check text
			// either way.
			try (InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream()) {
				return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			// Unchecked, so these helpers can be called inside BooleanSupplier lambdas.
			throw new UncheckedIOException(e);
		}
	}

	private static WayPoint lastWaypoint() {
		// The no-argument lookup returns the tour's latest waypoint, or null if there is none yet.
		return TourDBController.getInstance().getWaypointObject();
	}

	private static Weather weatherOfLastWaypoint() {
		// Returns null until a waypoint exists, which waitFor reads as not yet ready.
		return lastWaypoint() == null ? null : TourDBController.getInstance().getWeatherForWayPoint(lastWaypoint());
	}

	private static void touch(View star) {
		// A single touch-down at (0, 0) is enough for a rating star to take its value.
		star.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
	}

	private static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** runs the main looper until the condition holds (background tasks post their results to it), at most 10 s */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		waitFor(condition, 10000);
	}

	private static void waitFor(BooleanSupplier condition, long millis) throws InterruptedException {
		// The condition is checked before any sleep; otherwise the loop polls every 50 ms, idles
		// the looper and fails with "timed out" once the limit passes.
		for (long end = System.currentTimeMillis() + millis; !condition.getAsBoolean(); ) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** the host's Geocoder: every position is on Marienplatz */
	@Implements(Geocoder.class)
	public static class MarienplatzGeocoder {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lng, int max) {
			Address address = new Address(Locale.GERMANY);
			address.setCountryName("Germany");
			address.setCountryCode("DE");
			address.setAddressLine(0, "Marienplatz 1");
			address.setAddressLine(1, "80331 Munich");
			address.setAddressLine(2, "Germany");
			return List.of(address);
		}
	}
}
