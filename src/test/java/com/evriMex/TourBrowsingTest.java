/*
 * The tests write tours, waypoints and their entries straight into the app's own database through
 * the DAOs of TourDBController. They then build the screens with Robolectric, drive them by
 * clicks, long presses and menu calls, and assert on views, started intents, dialogs and rows read
 * back from the database. Work that the screens hand to background tasks is awaited by polling a
 * condition while idling the main looper. Tests that reach the portal first create a new account
 * over HTTP and store its token where the app reads it. The ORMLite helper, the AsyncTask executor
 * and the test purchases are process-wide, so setUp and tearDown reset them around every test.
 */
package com.evriMex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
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
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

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
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import jalteVia.JalteVia;

import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.Entities.Weather;
import com.evriMex.android.trivialdrivesample.util.IabHelper;
import com.evriMex.externelServiceTasks.CheckLogAllowedTask;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.evriMex.serviceModel.TourTrackDataGrouper;
import com.google.android.maps.MapView;
import com.j256.ormlite.android.apptools.OpenHelperManager;

/**
 * Browsing stored tours - the archive, the tour tabs (track, log, statistics, animation), entry details, and
 * the archive's long-press actions (upload, delete, rename, GPX and link mail) - through the real screens, listeners,
 * tasks and database, against the running stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TourBrowsingTest.ClearableTabHost.class)
public class TourBrowsingTest {

	/** Robolectric's TabHost keeps its tabs aside and cannot clear them, which TourTabsActivity does once the tour is loaded */
	@Implements(TabHost.class)
	public static class ClearableTabHost extends ShadowTabHost {
		/**
		 * Robolectric injects the TabHost this shadow stands for, so its child views can be
		 * cleared too.
		 */
		@RealObject
		private TabHost tabHost;

		/**
		 * Without this override, rebuilding the tabs would add specs beside the old ones, and
		 * getSpecByTag could return a stale tab.
		 */
		@Implementation
		protected void clearAllTabs() {
			// Empties the list of specs that ShadowTabHost keeps for getSpecByTag; it is read by
			// field name, so a renamed field in Robolectric makes ReflectionHelpers throw here.
			ReflectionHelpers.<List<?>>getField(this, "tabSpecs").clear();
			// Drops the tab views from the real host so that only the tabs added after clearing
			// remain.
			tabHost.removeAllViews();
		}
	}

	/**
	 * MINUTE is a long, so START = 29000000 × 60000 = 1.74e12 ms is worked out in long arithmetic
	 * without int overflow; every tour time is START plus whole minutes.
	 */
	private static final long MINUTE = 60000, START = 29000000 * MINUTE;
	/**
	 * The application object, cast to CMTActivityBase because the test reads its database
	 * controller and its temp object.
	 */
	private CMTActivityBase app;
	/**
	 * The app's "globalSettings" preferences, where the tests store the login token and read the
	 * flags the screens set.
	 */
	private SharedPreferences settings;
	private TourDBController db;

	/**
	 * Runs before every test; the helper reset and the executor swap both affect the whole
	 * process.
	 */
	@Before
	public void setUp() {
		// ORMLite keeps one helper per process; dropping it gives this test the database of its own application
		OpenHelperManager.setHelper(null);
		app = (CMTActivityBase) RuntimeEnvironment.getApplication();
		settings = app.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		db = app.getTourDBController();
		// as Android does for apps with targetSdkVersion <= 12 (this one has 10): tasks run side by side, so the
		// 30 s AnotherWaiter of the purchase screen does not hold back the others
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Puts the process-wide state back so that no test depends on the one before it.
	 */
	@After
	public void tearDown() {
		AsyncTask.setDefaultExecutor(AsyncTask.SERIAL_EXECUTOR);
		// A purchase marked in the animation test would otherwise unlock paid features in later
		// tests.
		IabHelper.clearPurchasesForTest();
	}

	/* ---------------- archive ---------------- */

	@Test
	public void archiveListsToursNewestFirstAndDropsAbandonedOlderOnes() throws Exception {
		// Stores three tours: an older one with entries forced back to started, an ended one and a
		// newer running one. The archive is expected to list two of them and to delete the older
		// started tour.
		Tour abandoned = storeTourWithEntries("abandoned", START);
		abandoned.setTourState(Tour.TOUR_STARTED);
		db.updateTourGeneral(abandoned);
		// The ended tour runs from minute 1000 to minute 1090, so its row shows a duration of
		// 01:30:00.
		Tour ended = storeTour("ended", Tour.TOUR_FINISHED, START + 1000 * MINUTE, START + 1090 * MINUTE);
		ended.setTotalDistance(12345.0);
		ended.setTourIsUpload(true);
		db.updateTourGeneral(ended);
		storeWaypoint(ended, 48.1, 11.5, 0, 0, START + 1001 * MINUTE);
		// A started tour with no end date; as the newest it is expected at the top, with a red
		// icon, an info text and no arrow.
		Tour running = storeTour("running", Tour.TOUR_STARTED, START + 2000 * MINUTE, null);
		storeWaypoint(running, 48.1, 11.5, 0, 0, START + 2001 * MINUTE);

		TourArchieveActivity archive = Robolectric.buildActivity(TourArchieveActivity.class).setup().get();
		ListView list = archive.getListView();
		// The archive fills its list in the background, so the test waits for two rows rather than
		// reading them right away.
		waitFor(() -> list.getAdapter().getCount() == 2);

		View active = row(list, 0), older = row(list, 1);
		assertEquals("running", text(active, R.id.row_text));
		assertEquals(R.drawable.bicycle_red, iconOf(active, R.id.row_icon));
		assertEquals(View.VISIBLE, active.findViewById(R.id.info_text).getVisibility());
		assertEquals(View.GONE, active.findViewById(R.id.arrow_button).getVisibility());
		assertEquals("ended", text(older, R.id.row_text));
		assertEquals(R.drawable.bicycle_green, iconOf(older, R.id.row_icon));
		// The details row joins the start day, the distance and the duration: 12345 m is shown as
		// 12.35 km, and 1090 − 1000 = 90 minutes as 01:30:00.
		assertEquals(day(START + 1000 * MINUTE) + ", 12.35 km, 01:30:00", text(older, R.id.row_text_details_info));
		assertEquals(View.VISIBLE, older.findViewById(R.id.arrow_button).getVisibility());
		// the abandoned tour went with everything it recorded
		assertNull(db.getTourByTourID(abandoned.getTourID()));
		assertEquals(0, db.getWayPointsForTour(abandoned.getTourID()).size());
		// Of the three tours only the abandoned one had comments, pictures, places, shared
		// locations, weather or statuses, so every one of these tables must now be empty.
		assertEquals(0, db.getCommentDao().countOf() + db.getPictureDao().countOf() + db.getPOIDao().countOf()
				+ db.getSharedDao().countOf() + db.getWeatherDao().countOf() + db.getWaypointStatusDao().countOf());
	}

	@Test
	public void emptyArchiveSaysSo() throws Exception {
		// With nothing stored, the archive shows a toast once its background load finishes, so the
		// test waits for a toast before it reads the text.
		TourArchieveActivity archive = Robolectric.buildActivity(TourArchieveActivity.class).setup().get();
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(archive.getString(R.string.empty_archive_message), ShadowToast.getTextOfLatestToast());
		assertEquals(0, archive.getListView().getAdapter().getCount());
	}

	/* ---------------- tour tabs ---------------- */

	@Test
	public void rowTapOpensTheTourTabsOnTheTrack() throws Exception {
		Tour tour = storeTourWithEntries("Munich loop", START);
		TourArchieveActivity archive = Robolectric.buildActivity(TourArchieveActivity.class).setup().get();
		ListView list = archive.getListView();
		waitFor(() -> list.getAdapter().getCount() == 1);

		// Clicks the first row, the only tour; the intent it starts is picked up from the
		// archive's shadow.
		list.performItemClick(row(list, 0), 0, 0);
		Intent opened = shadowOf(archive).getNextStartedActivity();
		assertEquals(TourTabsActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(tour.getTourID(), opened.getIntExtra("Tour_ID_KEY", -1));

		TourTabsActivity tabs = Robolectric.buildActivity(TourTabsActivity.class, opened).setup().get();
		// The tab specs live in the shadow, and the test inspects them through it.
		ShadowTabHost host = Shadow.extract(tabs.getTabHost());
		assertEquals(TourTrackActivity.class.getName(), tabIntent(tabs, "track").getComponent().getClassName());
		assertEquals(TourLog.class.getName(), tabIntent(tabs, "log").getComponent().getClassName());
		assertEquals(TourStatisticsActivity.class.getName(), tabIntent(tabs, "statistics").getComponent().getClassName());
		// The tour is neither uploaded nor paid for, so no animation tab is built.
		assertNull(host.getSpecByTag("animation"));
		assertEquals(TourTabsActivity.TRACK_TAB, tabs.getTabHost().getCurrentTab());
		// Once the tabs are set up, the latest dialog the screen showed is expected to be
		// dismissed.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void onTourButtonsOpenTheTabsOnTheirTab() throws Exception {
		// The only stored tour is the one the on-tour buttons are expected to open.
		Tour tour = storeTourWithEntries("Munich loop", START);
		OnTourActivity onTour = Robolectric.buildActivity(OnTourActivity.class).setup().get();
		onTour.findViewById(R.id.tour_book).performClick();
		Intent book = shadowOf(onTour).getNextStartedActivity();
		// Each click records its own started intent, so both are read before either is checked.
		onTour.findViewById(R.id.statistics).performClick();
		Intent statistics = shadowOf(onTour).getNextStartedActivity();
		assertEquals(tour.getTourID(), book.getIntExtra("Tour_ID_KEY", -1));

		// The same tabs screen opens on the log tab for the tour-book button and on the statistics
		// tab for the statistics button, so the tab must come from the intent.
		assertEquals(TourTabsActivity.LOG_TAB, Robolectric.buildActivity(TourTabsActivity.class, book).setup().get().getTabHost().getCurrentTab());
		assertEquals(TourTabsActivity.STATISTICS_TAB, Robolectric.buildActivity(TourTabsActivity.class, statistics).setup().get().getTabHost().getCurrentTab());
	}

	/* ---------------- track ---------------- */

	@Test
	public void trackDrawsThePathAndAMarkerPerWaypointAndStepsThroughThem() throws Exception {
		// Opens the track tab of a stored tour with four waypoints and checks the map overlays. It
		// then steps the balloon through the markers, and follows the balloon's arrow to the
		// detail screens.
		Tour tour = storeTourWithEntries("Munich loop", START);
		TourTrackActivity track = openTab(openTabs(tour, 0), "track", TourTrackActivity.class);
		MapView map = (MapView) track.findViewById(R.id.map_view);
		// The overlays are added after a background load; the first is the drawn path and the
		// second holds the markers.
		waitFor(() -> map.getOverlays().size() == 2);
		assertTrue(map.getOverlays().get(0) instanceof MapPathOverlay);
		TourActivitiesItemizedOverlay markers = (TourActivitiesItemizedOverlay) map.getOverlays().get(1);
		assertEquals(4, markers.size()); // first, second, third waypoint and the end

		// The end button moves the balloon to the last marker, whose date is the end status at
		// minute 90.
		track.findViewById(R.id.go_end_button).performClick();
		assertEquals(minute(START + 90 * MINUTE), balloonDate(map));
		// One step back reaches the third waypoint, whose balloon shows minute 59, the time of its
		// picture, the earlier of its two entries (the place follows at minute 61).
		track.findViewById(R.id.go_prev_button).performClick();
		assertEquals(minute(START + 59 * MINUTE), balloonDate(map));
		// The start button jumps to the first marker, which holds the start status at minute 1.
		track.findViewById(R.id.go_start_button).performClick();
		assertEquals(minute(START + MINUTE), balloonDate(map));

		// the first waypoint holds the start and a comment: its log opens
		balloonArrow(map).performClick();
		// That marker holds two entries, so its arrow opens a log limited to that waypoint instead
		// of a single entry.
		Intent waypointLog = shadowOf(track).getNextStartedActivity();
		assertEquals(TourLog.class.getName(), waypointLog.getComponent().getClassName());
		assertEquals("NAVIGATION_WAYPOINT", waypointLog.getStringExtra("NAVIGATION_TYPE"));
		TourLog log = Robolectric.buildActivity(TourLog.class, waypointLog).setup().get();
		// Only the start and the comment belong to the first waypoint. The comment title is cut to
		// its first 20 characters, "Coffee at the river ", and etc_text is appended.
		assertEquals(Arrays.asList(track.getString(R.string.tour_log_tour_started), "Coffee at the river " + track.getString(R.string.etc_text)), titles(log));

		// a tap on the marker of the shared location shows its balloon, whose arrow opens that entry
		markers.onTap(1);
		// Index 1 is the second waypoint, whose only entry is the location shared at minute 32.
		assertEquals(minute(START + 32 * MINUTE), balloonDate(map));
		balloonArrow(map).performClick();
		assertEquals(TourLogLocationSharedActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
		// Index 3 is the end marker; its arrow is expected to open the plain entry screen.
		markers.onTap(3);
		balloonArrow(map).performClick();
		assertEquals(TourLogActivitiesActivity.class.getName(), shadowOf(track).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void trackMenuFollowsTheTourStateAndRefreshRedrawsTheMap() throws Exception {
		// Three tours, one for each menu variant: an ended and uploaded tour, an ended tour not
		// uploaded, and a started tour.
		Tour uploaded = storeTourWithEntries("uploaded", START);
		uploaded.setTourIsUpload(true);
		db.updateTourGeneral(uploaded);
		Tour kept = storeTourWithEntries("kept", START + 1000 * MINUTE);
		Tour running = storeTourWithEntries("running", START + 2000 * MINUTE);
		running.setTourState(Tour.TOUR_STARTED);
		db.updateTourGeneral(running);

		// An uploaded tour offers refresh, delete, GPX mail and link mail, in that order.
		assertEquals(Arrays.asList(R.id.refresh_menu_refresh, R.id.track_menu_delete, R.id.track_menu_send_gpx, R.id.track_menu_send_link),
				menuOf(openTab(openTabs(uploaded, 0), "track", TourTrackActivity.class)));
		// A started tour offers only refresh.
		assertEquals(Arrays.asList(R.id.refresh_menu_refresh), menuOf(openTab(openTabs(running, 0), "track", TourTrackActivity.class)));
		TourTrackActivity track = openTab(openTabs(kept, 0), "track", TourTrackActivity.class);
		// An ended tour that was not uploaded offers refresh, delete, upload and rename.
		assertEquals(Arrays.asList(R.id.refresh_menu_refresh, R.id.track_menu_delete, R.id.track_menu_upload, R.id.track_menu_rename), menuOf(track));

		MapView map = (MapView) track.findViewById(R.id.map_view);
		waitFor(() -> map.getOverlays().size() == 2);
		// Refresh reloads the track in the background behind a dialog; when the dialog closes, the
		// map must still have its four markers.
		shadowOf(track).clickMenuItem(R.id.refresh_menu_refresh);
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertEquals(4, ((TourActivitiesItemizedOverlay) map.getOverlays().get(1)).size());
	}

	/* ---------------- log ---------------- */

	@Test
	public void logListsTheEntriesInTimeOrderAndOpensThem() throws Exception {
		// The log tab is tab 1; its rows are sorted by time across all entry tables, not grouped
		// by table.
		Tour tour = storeTourWithEntries("Munich loop", START);
		TourLog log = openTab(openTabs(tour, 1), "log", TourLog.class);
		// Expected order by minute: start 1, comment 2, shared location 32, picture 59, place 61,
		// end 90.
		assertEquals(Arrays.asList(log.getString(R.string.tour_log_tour_started), "Coffee at the river " + log.getString(R.string.etc_text),
				"Look where I am", log.getString(R.string.tour_log_picture_title), "Marienplatz", log.getString(R.string.tour_log_tour_ended)), titles(log));
		ListView list = log.getListView();
		// A row's date comes from its own entry, so the comment row shows minute 2 down to the
		// second.
		assertEquals(second(START + 2 * MINUTE), text(row(list, 1), R.id.tourlog_row_date_text));

		list.performItemClick(row(list, 1), 1, 1);
		assertEquals(TourLogActivitiesActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
		// The log hands the tapped entry to the detail screen through the application's temp
		// object, not through the intent; here that is the comment, with its full text.
		assertEquals("Coffee at the river bank", ((WayPointComment) ((TourActivitiesDataModel) app.getTempObject()).getData()).getCommentText());
		list.performItemClick(row(list, 2), 2, 2);
		assertEquals(TourLogLocationSharedActivity.class.getName(), shadowOf(log).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void logDeletesAnEntryAfterConfirmingAndLowersTheTourCounter() throws Exception {
		// Deletes two entries in two ways: the long-press menu and the delete buttons of edit
		// mode. Each must remove the row, delete the database entry and lower the tour's counter
		// for that kind.
		Tour tour = storeTourWithEntries("Munich loop", START);
		TourLog log = openTab(openTabs(tour, 1), "log", TourLog.class);
		ListView list = log.getListView();

		// long press on the comment
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 1), 1, 1);
		// The first item of the long-press menu is delete; it opens a confirmation dialog instead
		// of deleting at once.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		assertEquals(log.getString(R.string.delete_alert_msg), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		press(AlertDialog.BUTTON_POSITIVE);
		// The counter starts at 1, as storeTourWithEntries sets it, and the update runs in the
		// background, so the test waits for it to reach 0.
		waitFor(() -> db.getTourByTourID(tour.getTourID()).getTourCommentCont() == 0);
		assertEquals(0, db.getCommentDao().countOf());
		// Six rows minus the comment leave five.
		assertEquals(5, list.getAdapter().getCount());

		// edit mode: a delete button on every row but the tour's own states
		shadowOf(log).clickMenuItem(R.id.log_menu_edit);
		// Row 0 is the tour's start state, which must not be deletable.
		assertEquals(View.GONE, row(list, 0).findViewById(R.id.delete_button).getVisibility());
		// With the comment gone, the picture has moved from row 3 up to row 2.
		View picture = row(list, 2);
		assertEquals(log.getString(R.string.tour_log_picture_title), text(picture, R.id.tourlog_row_text));
		picture.findViewById(R.id.delete_button).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> db.getTourByTourID(tour.getTourID()).getTourPictureCount() == 0);
		assertEquals(0, db.getPictureDao().countOf());
		// Only the two states, the shared location and the place remain.
		assertEquals(Arrays.asList(log.getString(R.string.tour_log_tour_started), "Look where I am", "Marienplatz", log.getString(R.string.tour_log_tour_ended)), titles(log));
	}

	/* ---------------- entry details ---------------- */

	@Test
	public void placeAndPictureDetailsShowWhatWasRecorded() throws Exception {
		// Row 4 is the place and row 3 the picture, in the time order the log uses.
		Tour tour = storeTourWithEntries("Munich loop", START);
		TourLog log = openTab(openTabs(tour, 1), "log", TourLog.class);
		TourLogActivitiesActivity place = openEntry(log, 4, TourLogActivitiesActivity.class);
		View screen = place.getWindow().getDecorView();
		assertEquals(place.getString(R.string.tour_log_checkin_title), place.getTitle().toString());
		// The weather fills in after a background load, so the test waits for some temperature
		// text before checking it.
		waitFor(() -> text(screen, R.id.temperature_text).length() > 0);
		assertEquals("18.5 \u00B0C", text(screen, R.id.temperature_text));
		// The address joins the waypoint's city, country and street with commas.
		assertEquals("Munich, Germany, Marienplatz", text(screen, R.id.time_altitude_address));
		// The place was stored with source 2, and the test expects this logo for it.
		assertEquals(R.drawable.qype, iconOf(screen, R.id.POI_logo_image));
		assertEquals("Marienplatz Marienplatz 1, Munich", text(screen, R.id.poi_preview_spotName));
		// The place's own comment is shown in the editable comment field.
		assertEquals("Good spot", ((EditText) place.findViewById(R.id.comment_text)).getText().toString());

		TourLogActivitiesActivity picture = openEntry(log, 3, TourLogActivitiesActivity.class);
		assertEquals(picture.getString(R.string.tour_log_picture_title), picture.getTitle().toString());
		// photo writes a 40 × 30 bitmap, so a width of 40 shows the stored file was loaded as it
		// was.
		assertEquals(40, ((BitmapDrawable) ((ImageView) picture.findViewById(R.id.activity_image)).getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void detailSavesTheEditedCommentAndTheTourStartComment() throws Exception {
		// Covers three save paths: a comment saved in the background, the start comment kept on
		// the tour itself, and a picture whose rating must survive a save without a rating bar.
		Tour tour = storeTourWithEntries("Munich loop", START);
		// The setter returns the picture, so the changed object can be handed straight to update;
		// the rating of 4 is checked again at the end.
		db.getPictureDao().update(db.getPictureDao().queryForAll().get(0).setPictureRate(4));
		TourLog log = openTab(openTabs(tour, 1), "log", TourLog.class);

		TourLogActivitiesActivity comment = openEntry(log, 1, TourLogActivitiesActivity.class);
		((EditText) comment.findViewById(R.id.comment_text)).setText("Best coffee in town");
		comment.findViewById(R.id.activity_save_button).performClick();
		// Saving closes the screen at once, while the database write finishes later, so the test
		// waits on the database value.
		assertTrue(comment.isFinishing());
		waitFor(() -> commentText().equals("Best coffee in town"));

		// Row 0, the start state, edits the tour's start comment, which loads in after the screen
		// opens.
		TourLogActivitiesActivity start = openEntry(log, 0, TourLogActivitiesActivity.class);
		EditText startComment = (EditText) start.findViewById(R.id.comment_text);
		waitFor(() -> "Off we go".equals(startComment.getText().toString()));
		startComment.setText("Off we go, at last");
		start.findViewById(R.id.activity_save_button).performClick();
		// Read right after the click with no waiting, so this save must complete before
		// performClick returns.
		assertEquals("Off we go, at last", db.getTourByTourID(tour.getTourID()).getTourStartComment());

		// a picture shows no rating bar: saving its comment keeps its rating
		TourLogActivitiesActivity picture = openEntry(log, 3, TourLogActivitiesActivity.class);
		((EditText) picture.findViewById(R.id.comment_text)).setText("The towers");
		picture.findViewById(R.id.activity_save_button).performClick();
		// The picture's comment is saved in the background and is read back through its own DAO.
		waitFor(() -> "The towers".equals(db.getPictureDao().queryForAll().get(0).getPictureComment()));
		// The rating set before the screen opened must come back unchanged as 4.
		assertEquals(4f, db.getPictureDao().queryForAll().get(0).getPictureRate(), 0);
	}

	@Test
	public void sharedLocationDetailShowsWherePostedAndSavesFromItsMenu() throws Exception {
		// Row 2 is the shared location; its screen saves from an options menu instead of a save
		// button.
		Tour tour = storeTourWithEntries("Munich loop", START);
		TourLogLocationSharedActivity shared = openEntry(openTab(openTabs(tour, 1), "log", TourLog.class), 2, TourLogLocationSharedActivity.class);
		View screen = shared.getWindow().getDecorView();
		// The posted time is the entry's timestamp, minute 32, to the minute.
		assertEquals(shared.getString(R.string.posted_text) + " " + minute(START + 32 * MINUTE), text(screen, R.id.posted_time_text));
		assertEquals(R.drawable.facebook, iconOf(screen, R.id.facebook_image));
		// The entry was stored as posted to Facebook only, so the Twitter icon is the disabled
		// one.
		assertEquals(R.drawable.twitter_diabled, iconOf(screen, R.id.twitter_image));
		// The address loads after the screen opens, and the test waits for it before editing the
		// comment.
		waitFor(() -> text(screen, R.id.time_altitude_address).startsWith("Munich"));

		((EditText) shared.findViewById(R.id.comment_text)).setText("Look, the Isar");
		// The options menu is built on a RoboMenu and its save item is passed straight to
		// onOptionsItemSelected, so no real menu has to be opened.
		RoboMenu menu = new RoboMenu(shared);
		shared.onCreateOptionsMenu(menu);
		shared.onOptionsItemSelected(menu.findItem(R.id.log_activity_menu_save));
		waitFor(() -> "Look, the Isar".equals(sharedComment()));
	}

	@Test
	public void entriesOfAnUploadedTourCannotBeSaved() throws Exception {
		// Marking the tour uploaded must lock its entries, which shows as a disabled save button.
		Tour tour = storeTourWithEntries("Munich loop", START);
		tour.setTourIsUpload(true);
		db.updateTourGeneral(tour);
		TourLogActivitiesActivity comment = openEntry(openTab(openTabs(tour, 1), "log", TourLog.class), 1, TourLogActivitiesActivity.class);
		// Checked right after setup, with no wait for background loading.
		assertFalse(comment.findViewById(R.id.activity_save_button).isEnabled());
	}

	/* ---------------- statistics ---------------- */

	@Test
	public void statisticsShowTheTourInTheUnitsOfTheSettings() throws Exception {
		// Stores known totals on the tour and checks the statistics rows as text, first in
		// kilometres and Celsius and then in miles and Fahrenheit after a refresh.
		Tour tour = storeTourWithEntries("Munich loop", START);
		// With 30 of the 90 minutes paused, the expected moving time is 01:00:00.
		tour.setTourAutoGPS(true).setTourTotalPausedTime(30 * MINUTE);
		tour.setTotalDistance(12345.0);
		tour.setMaxSpeed(10f);
		tour.setMinAltitude(500f);
		tour.setMaxAltitude(520f);
		tour.setMinTemperature(12.5f);
		tour.setMaxTemperature(18.5f);
		db.updateTourGeneral(tour);
		TourStatisticsActivity statistics = openTab(openTabs(tour, 2), "statistics", TourStatisticsActivity.class);
		// Start and end dates are formatted in the default time zone, as the screen is expected to
		// show them.
		SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		// 10 m/s × 3.6 = 36.0 km/h for the maximum speed; the average, 12.345 km over one moving
		// hour, is shown as 12.35 km/h.
		assertEquals(Arrays.asList(format.format(new Date(START)), format.format(new Date(START + 90 * MINUTE)), "01:30:00 h", "01:00:00 h",
				"12.35 km", "36.0 km/h", "12.35 km/h", "Min: 500.0m\nMax: 520.0m", "Min: 12.5 \u00B0C\nMax: 18.5 \u00B0C"), rows(statistics));

		// Unit 0 stands for miles and temperature unit 0 for Fahrenheit, as the trailing comment
		// says; a refresh redraws the rows in those units.
		settings.edit().putInt(Prefs.UNITS, 0).putInt(Prefs.TEMPRETURE_UNIT, 0).commit(); // miles, Fahrenheit
		shadowOf(statistics).clickMenuItem(R.id.refresh_menu_refresh);
		// Worked values: 12.345 km ≈ 7.67 mi, 36 km/h ≈ 22.37 mi/h, 500 m ≈ 1640.42 feet, 520 m ≈
		// 1706.04 feet, and 12.5 °C = 54.5 °F and 18.5 °C = 65.3 °F, shown rounded as 55 and 65.
		assertEquals(Arrays.asList("7.67 mi", "22.37 mi/h", "7.67 mi/h", "Min: 1640.42feet\nMax: 1706.04feet", "Min: 55 \u00B0F\nMax: 65 \u00B0F"),
				rows(statistics).subList(4, 9));
	}

	@Test
	public void statisticsOfAnOldTourAreComputedFromItsWaypointsAndKept() throws Exception {
		// A max speed of −1 marks the tour as lacking statistics, so the tab must work them out
		// from the waypoints and store them on the tour.
		Tour tour = storeTourWithEntries("Munich loop", START);
		tour.setMaxSpeed(-1f); // recorded before the statistics columns existed
		db.updateTourGeneral(tour);
		TourStatisticsActivity statistics = openTab(openTabs(tour, 2), "statistics", TourStatisticsActivity.class);

		Tour kept = db.getTourByTourID(tour.getTourID());
		// The waypoint speeds are 5, 8, 6 and 0, so the maximum is 8.
		assertEquals(8f, kept.getMaxSpeed(), 0);
		assertEquals(500f, kept.getMinAltitude(), 0);
		assertEquals(520f, kept.getMaxAltitude(), 0);
		// The altitudes run 500 → 520 → 510 → 505, so the climb is 20 and the descent 10 + 5 = 15.
		assertEquals(20f, kept.getElevationUp(), 0);
		assertEquals(15f, kept.getElevationDown(), 0);
		// The only weather entry read 18.5, so the minimum and the maximum are both 18.5.
		assertEquals(18.5f, kept.getMaxTemperature(), 0);
		assertEquals(18.5f, kept.getMinTemperature(), 0);
		assertTrue(kept.getTotalDistance() > 5000 && kept.getTotalDistance() < 6000); // three legs of about 1.9 km
		// 8 m/s × 3.6 = 28.8 km/h, read from the same rows the screen shows.
		assertEquals("28.8 km/h", rows(statistics).get(5));
		assertEquals("Min: 500.0m\nMax: 520.0m", rows(statistics).get(7));
	}

	/* ---------------- animation ---------------- */

	@Test
	public void animationTabIsForPaidUploadedToursAndShowsThePortalsAnimation() throws Exception {
		// The tab needs both an uploaded tour and a paid feature; each is checked alone before
		// they are combined.
		String token = logIn();
		Tour tour = storeTourWithEntries("Isar ride", START);
		uploadFromTheArchive(tour);
		// Uploaded but not yet paid for: no animation tab, even when tab 3 is asked for.
		assertNull(((ShadowTabHost) Shadow.extract(openTabs(tour, 3).getTabHost())).getSpecByTag("animation"));

		RegisterForExtraFeatures shop = Robolectric.buildActivity(RegisterForExtraFeatures.class).setup().get();
		View fun = shop.findViewById(R.id.fun_features_container);
		// The purchase screen fills its product list in the background, so the test waits until
		// its buy button exists.
		waitFor(() -> fun.findViewById(R.id.buy_now) != null);
		// Marks the product as bought in the test billing helper, so the purchase flow finds it
		// already owned.
		IabHelper.setPurchasedForTest(RegisterForExtraFeatures.FUN_FEATURES_PRODUCT_ID);
		fun.findViewById(R.id.buy_now).performClick();
		shop.findViewById(R.id.buy_now_btn).performClick();
		// The purchase ends with the fun-features flag in the settings, which is what the tabs
		// screen reads.
		waitFor(() -> settings.getBoolean("funFeaturesPayment", false));

		Tour notUploaded = storeTourWithEntries("not uploaded", START + 1000 * MINUTE);
		// Paid for but not uploaded: still no animation tab.
		assertNull(((ShadowTabHost) Shadow.extract(openTabs(notUploaded, 3).getTabHost())).getSpecByTag("animation"));
		TourTabsActivity tabs = openTabs(tour, 3);
		// Paid for and uploaded, with tab 3 asked for, the screen opens on the animation tab.
		assertEquals(TourTabsActivity.ANIMATION_TAB, tabs.getTabHost().getCurrentTab());
		TourAnimationActivity animation = openTab(tabs, "animation", TourAnimationActivity.class);
		String url = shadowOf((android.webkit.WebView) animation.findViewById(R.id.tour_animation_web_view)).getLastLoadedUrl();
		// The URL joins the configured animation address with the login token and the tour's start
		// and end, each in UTC and URL-encoded.
		assertEquals(animation.getString(R.string.tour_animation_url) + "access_token=" + token + "&start_date=" + utc(START) + "&end_date=" + utc(START + 90 * MINUTE), url);
		String page = get(url);
		// The page is fetched from the server and must name the tour and its four waypoints.
		assertTrue(page, page.contains("Tour animation") && page.contains("Isar ride") && page.contains("4 points"));
	}

	/* ---------------- long press in the archive ---------------- */

	@Test
	public void longPressUploadsTheTourItsPictureAndItsLog() throws Exception {
		// Uploads go to the server under a newly created account.
		logIn();
		new CheckLogAllowedTask(app).execute();
		// The task asks the server whether the log may be sent and stores the answer in the
		// settings; the upload only sends the log once this flag is set.
		waitFor(() -> settings.getBoolean("is_tour_log_switched", false));
		Tour tour = storeTourWithEntries("Alpine ride", START);
		// Writes a line to the tour's log file so that there is a log to upload.
		JalteVia.writeInLogFile(app, "test", "TourBrowsingTest", "a line of the tour's log", tour.getTourID());

		uploadFromTheArchive(tour);
		Tour uploaded = db.getTourByTourID(tour.getTourID());
		assertEquals(2, uploaded.getUploadState()); // the file, picture 0 and the log
		// Builds the tour-book link from the tour and the "at", "st" and "et" parameter names,
		// then fetches it from the server.
		String book = get(JalteVia.constructPortalUrl(app, tour.getTourID(), app.getString(R.string.tour_book_url), new String[] { "at", "st", "et" }));
		// The picture is expected under the portal ID that the server gave the tour, at index 0.
		assertTrue(book, book.contains("Alpine ride") && book.contains("/photo/" + uploaded.getTourPortalID() + "/0.jpg") && book.contains("4 points"));
	}

	@Test
	public void longPressUploadsATourWithoutPicturesAndItsLogAndShowsTheResult() throws Exception {
		logIn();
		new CheckLogAllowedTask(app).execute();
		waitFor(() -> settings.getBoolean("is_tour_log_switched", false));
		Tour tour = storeTourWithEntries("Alpine ride", START);
		// Removes the only picture and sets the tour's counter to match, so the upload goes from
		// the tour file straight to the log.
		db.getPictureDao().delete(db.getPictureDao().queryForAll());
		db.updateTourGeneral(tour.setTourPictureCount(0));

		uploadFromTheArchive(tour);
		// With no picture, the finished upload stops at state 1, one step below the state 2 of the
		// test above.
		assertEquals(1, db.getTourByTourID(tour.getTourID()).getUploadState()); // the file, then the log
		// The result dialog names the tour between the two localized parts of its message.
		waitFor(() -> dialogShowing(app.getString(R.string.word_tour_text) + " Alpine ride " + app.getString(R.string.successful_upload_state_text)));
	}

	@Test
	public void anUploadCutOffAtThePicturesGoesOnFromThereLater() throws Exception {
		// Starts with the network present for the tour file and removes it before the pictures, so
		// that the upload stops partway.
		logIn();
		Tour tour = storeTourWithEntries("Alpine ride", START);
		ConnectivityManager network = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		android.net.NetworkInfo online = network.getActiveNetworkInfo();
		shadowOf(network).setActiveNetworkInfo(null); // the pictures need a connection

		// Row 0, item 0 is upload.
		TourArchieveActivity archive = longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// The upload has to reach the pictures and find no connection before this dialog appears,
		// so the test waits for it.
		waitFor(() -> dialogShowing(archive.getString(R.string.upload_alert_message)));
		press(AlertDialog.BUTTON_NEGATIVE); // later
		Tour stopped = db.getTourByTourID(tour.getTourID());
		// Only the tour file went through, so the state stays at 0 and the tour is not marked
		// uploaded.
		assertEquals(0, stopped.getUploadState());
		assertFalse(stopped.isTourIsUpload());
		// The portal ID comes from the part that did go through and must be reused when the upload
		// resumes.
		String portalID = stopped.getTourPortalID();

		shadowOf(network).setActiveNetworkInfo(online);
		// The same long press again, now with a connection, resumes at the pictures.
		uploadFromTheArchive(stopped);
		Tour uploaded = db.getTourByTourID(tour.getTourID());
		assertEquals(1, uploaded.getUploadState());
		// Resuming must reuse the portal ID and not create a second tour on the server.
		assertEquals(portalID, uploaded.getTourPortalID());
		String book = get(JalteVia.constructPortalUrl(app, tour.getTourID(), app.getString(R.string.tour_book_url), new String[] { "at", "st", "et" }));
		assertEquals(1, book.split("Alpine ride").length - 1); // the tour file was not sent twice
		// The picture arrived under the portal ID kept from the first attempt.
		assertTrue(book.contains("/photo/" + portalID + "/0.jpg"));
	}

	@Test
	public void testModeOffersToRegisterInsteadOfUploading() throws Exception {
		// Test mode is turned on through the login screen and confirmed in its dialog; the setting
		// is written in the background.
		Tour tour = storeTourWithEntries("Alpine ride", START);
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.test_mode_button).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		waitFor(() -> settings.getBoolean(JalteVia.TestMode, false));

		// In test mode, upload from the archive asks the user to register instead of uploading.
		TourArchieveActivity archive = longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Checked at once, with no wait, so this dialog comes up without any background work.
		assertTrue(dialogShowing(archive.getString(R.string.upload_register_need)));
		press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(LoginActivity.class.getName(), shadowOf(archive).getNextStartedActivity().getComponent().getClassName());
		// The tour is left at upload state −1, so no upload step ran.
		assertEquals(-1, db.getTourByTourID(tour.getTourID()).getUploadState());

		RoboMenu menu = new RoboMenu(app);
		openTab(openTabs(tour, 0), "track", TourTrackActivity.class).onCreateOptionsMenu(menu);
		// The track menu still lists upload, but disabled while test mode is on.
		assertFalse(menu.findItem(R.id.track_menu_upload).isEnabled());
	}

	@Test
	public void longPressDeletesTheTourWithAllItRecordedAndNothingElse() throws Exception {
		// Deletes the older of two tours, each with the full set of entries, and checks that the
		// newer tour's rows are all still there.
		Tour older = storeTourWithEntries("older", START);
		Tour newer = storeTourWithEntries("newer", START + 1000 * MINUTE);
		// The older tour lists second, at row 1, because the archive shows the newest first.
		TourArchieveActivity archive = longPress(1);
		// For a tour that was not uploaded, item 1 is delete.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertTrue(dialogShowing(archive.getString(R.string.delete_tour_text) + " older"));
		press(AlertDialog.BUTTON_POSITIVE);
		// The row leaves the list at once, before the database delete finishes.
		assertEquals(1, archive.getListView().getAdapter().getCount());

		waitFor(() -> db.getTourByTourID(older.getTourID()) == null);
		assertEquals(0, db.getWayPointsForTour(older.getTourID()).size());
		// Each remaining count is what one storeTourWithEntries call creates: four waypoints, one
		// entry of each kind and two statuses.
		assertEquals(4, db.getWayPointsForTour(newer.getTourID()).size());
		assertEquals(1, db.getCommentDao().countOf());
		assertEquals(1, db.getPictureDao().countOf());
		assertEquals(1, db.getPOIDao().countOf());
		assertEquals(1, db.getSharedDao().countOf());
		assertEquals(1, db.getWeatherDao().countOf());
		assertEquals(2, db.getWaypointStatusDao().countOf());
	}

	@Test
	public void longPressRenamesTheTour() throws Exception {
		Tour tour = storeTourWithEntries("Munich loop", START);
		TourArchieveActivity archive = longPress(0);
		// For a tour that was not uploaded, item 2 is rename; its dialog's view is an edit field
		// filled with the current name.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		assertTrue(dialogShowing(archive.getString(R.string.rename_dialog_text)));
		EditText name = (EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
		assertEquals("Munich loop", name.getText().toString());
		name.setText("Munich in the rain");
		press(AlertDialog.BUTTON_POSITIVE);
		// Read without waiting, so the new name is written to the database before the button click
		// returns.
		assertEquals("Munich in the rain", db.getTourByTourID(tour.getTourID()).getTourName());
		ListView list = archive.getListView();
		// The list redraws a little later, so the test waits for the first row to show the new
		// name.
		waitFor(() -> "Munich in the rain".equals(text(row(list, 0), R.id.row_text)));
	}

	@Test
	public void longPressOnAnUploadedTourMailsItsGpxOrItsLink() throws Exception {
		// The token matters for the link mail, whose body carries it.
		String token = logIn();
		Tour tour = storeTourWithEntries("Munich loop", START);
		tour.setTourIsUpload(true);
		db.updateTourGeneral(tour);

		TourArchieveActivity archive = longPress(0);
		// For an uploaded tour, item 1 mails the GPX file; writing the file happens in the
		// background before any mail is started.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		waitFor(() -> shadowOf(archive).peekNextStartedActivity() != null);
		// The started intent is a chooser, and the mail intent itself travels in its EXTRA_INTENT.
		Intent gpxMail = shadowOf(archive).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, gpxMail.getAction());
		File gpx = new File(Environment.getExternalStorageDirectory(), "EvriMexLog/tour.gpx");
		// The GPX is written to a fixed path in EvriMexLog on external storage and attached as a
		// file URI.
		assertEquals("file://" + gpx.getAbsolutePath(), gpxMail.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		String written = new String(Files.readAllBytes(gpx.toPath()), StandardCharsets.UTF_8);
		// Four track points, one for each waypoint; splitting on "<trkpt " gives one more piece
		// than there are matches.
		assertEquals(4, written.split("<trkpt ").length - 1);
		// The third waypoint, 48.12 / 11.54, written with its coordinates as attributes.
		assertTrue(written.contains("<trkpt lat=\"48.12\" lon=\"11.54\">"));

		// A new archive, because the first one has already started an activity.
		TourArchieveActivity again = longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		Intent linkMail = shadowOf(again).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		String body = linkMail.getStringExtra(Intent.EXTRA_TEXT);
		// The body carries the tour-book link with the token and the tour's start and end in UTC.
		assertTrue(body, body.contains(app.getString(R.string.tour_book_url) + "at=" + token + "&st=" + utc(START) + "&et=" + utc(START + 90 * MINUTE)));
	}

	@Test
	public void aGpxThatCouldNotBeWrittenIsNotMailed() throws Exception {
		Tour tour = storeTourWithEntries("Munich loop", START);
		tour.setTourIsUpload(true);
		tour.setTourState(Tour.TOUR_BATTERY_PAUSED); // only ended tours are written as GPX
		db.updateTourGeneral(tour);
		// A newer tour lists above this one, which puts the paused tour at row 1.
		storeTourWithEntries("newer", START + 1000 * MINUTE);
		TourArchieveActivity archive = longPress(1);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		// The test waits for the archive to finish writing and close its dialog; only then does
		// the missing mail intent mean anything.
		waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertNull(shadowOf(archive).getNextStartedActivity());
	}

	/* ---------------- rules ---------------- */

	@Test
	public void adjacentEntriesOfOneWaypointAreGroupedAndTheLastWaypointEndsTheTrack() throws Exception {
		// A started tour with three waypoints, none of them holding any entry.
		Tour tour = storeTour("running", Tour.TOUR_STARTED, START, null);
		WayPoint first = storeWaypoint(tour, 48.10, 11.50, 0, 0, START);
		WayPoint second = storeWaypoint(tour, 48.11, 11.52, 0, 0, START + MINUTE);
		WayPoint last = storeWaypoint(tour, 48.12, 11.54, 0, 0, START + 2 * MINUTE);
		// The grouper input lists entries for the first, first, second and first waypoint again,
		// with types 1 to 4.
		List<TourActivitiesDataModel> entries = Arrays.asList(entry(first, 1), entry(first, 2), entry(second, 3), entry(first, 4));

		// The grouper is given last as its second argument, the waypoint that closes the track.
		List<TourActivitiesDataModel> grouped = new TourTrackDataGrouper(null, last).groupData(entries);
		assertEquals(4, grouped.size());
		// The first two entries share a waypoint and are next to each other, so they merge into
		// one MIXED group that holds both.
		assertEquals(TourActivitiesDataModel.MIXED, grouped.get(0).getType());
		assertEquals(entries.subList(0, 2), grouped.get(0).getData());
		assertEquals(TourActivitiesDataModel.COMMENT, grouped.get(1).getType());
		assertEquals(first.getWaypointID(), grouped.get(2).getWaypointID()); // not adjacent: not merged
		// After the input, the grouper adds an EMPTY entry at the last waypoint, so the track
		// reaches its end even though no entry was recorded there.
		assertEquals(TourActivitiesDataModel.EMPTY, grouped.get(3).getType());
		assertEquals(last.getWaypointID(), grouped.get(3).getWaypointID());
		// The added entry carries the last waypoint's location; latitude 48.12 comes straight from
		// the point.
		assertEquals(48.12, grouped.get(3).getLocation().getLatitude(), 0);
	}

	/* ---------------- helpers ---------------- */

	private Tour storeTour(String name, int state, long start, Long end) throws Exception {
		// Setters chain, each returning the tour; a null end leaves the tour without an end date,
		// as a running tour has.
		Tour tour = new Tour().setTourName(name).setTourState(state).setTourStartDate(new Date(start)).setTourEndDate(end == null ? null : new Date(end));
		// The archive icons expected in these tests are bicycle icons, matching this category.
		tour.setTourCategory("Bicycle");
		// Starts every tour as not uploaded at all; the upload tests watch this state change.
		tour.setUploadState(Tour.TOUR_TOTALY_NOT_UPLOADED);
		// Creating the row through the DAO gives the tour its ID, which the later calls and
		// intents use.
		db.getTourDao().create(tour);
		return tour;
	}

	private WayPoint storeWaypoint(Tour tour, double lat, double lng, double altitude, float speed, long time) throws Exception {
		// Each waypoint has the same address fields, which the detail screens join into "Munich,
		// Germany, Marienplatz".
		WayPoint point = new WayPoint().setLocationLat(lat).setLocationLong(lng).setLocationAltitude(altitude).setLocationSpeed(speed).setTimeStamp(time)
				.setLocationCity("Munich").setLocationCountry("Germany").setLocationStreet("Marienplatz").setTour(tour);
		db.getWaypointDao().create(point);
		return point;
	}

	/**
	 * an ended tour of four waypoints: the start and a comment at the first, a shared location at the second, a
	 * picture and a place (with the weather) at the third, the end at the fourth
	 */
	private Tour storeTourWithEntries(String name, long start) throws Exception {
		// The tour runs 90 minutes; the last waypoint and the end status both fall on that end
		// time.
		Tour tour = storeTour(name, Tour.TOUR_FINISHED, start, start + 90 * MINUTE);
		WayPoint first = storeWaypoint(tour, 48.10, 11.50, 500, 5, start + MINUTE);
		// The altitudes 500, 520, 510, 505 and speeds 5, 8, 6, 0 are the inputs to the statistics
		// worked out in the tests.
		WayPoint second = storeWaypoint(tour, 48.11, 11.52, 520, 8, start + 30 * MINUTE);
		WayPoint third = storeWaypoint(tour, 48.12, 11.54, 510, 6, start + 58 * MINUTE);
		WayPoint last = storeWaypoint(tour, 48.13, 11.56, 505, 0, start + 90 * MINUTE);
		db.getWaypointStatusDao().create(new WayPointStatus().setStatus(Tour.TOUR_STARTED).setTimestamp(start + MINUTE).setWaypoint(first));
		db.getCommentDao().create(new WayPointComment().setCommentText("Coffee at the river bank").setCommentRate(4).setTimeStamp(start + 2 * MINUTE).setWaypoint(first));
		db.getSharedDao().create(new WayPointLocationShared().setLocationSharedComment("Look where I am").setLocationSharedIsFacebook(true)
				.setLocationSharedTimeStamp(start + 32 * MINUTE).setWaypoint(second));
		// The picture is a real JPEG file, named after the tour, so that the detail screen and the
		// upload have something to read.
		db.getPictureDao().create(new WayPointPicture().setPicturePath(photo(name)).setPictureTimeStamp(start + 59 * MINUTE).setWaypoint(third));
		// The place is a minute after the picture at the same waypoint, which fixes their order in
		// the log.
		db.getPOIDao().create(new WayPointPOI().setPOIName("Marienplatz").setPOIAddress("Marienplatz 1, Munich").setPOISource(2).setPOIType("2").setPOIComment("Good spot")
				.setPOITimeStamp(start + 61 * MINUTE).setWaypoint(third));
		db.getWeatherDao().create(new Weather().setWeatheTemperature(18.5f).setWeatherPicture("sunny").setWaypoint(third));
		db.getWaypointStatusDao().create(new WayPointStatus().setStatus(Tour.TOUR_FINISHED).setTimestamp(start + 90 * MINUTE).setWaypoint(last));
		tour.setTourStartComment("Off we go");
		// The counters match the entries just created; the delete and upload tests rely on them
		// starting at 1.
		tour.setTourCommentCont(1).setTourLocationSharedCount(1).setTourPictureCount(1).setTourPOICount(1);
		db.updateTourGeneral(tour);
		return tour;
	}

	/** a photo file as the camera leaves it */
	private static String photo(String name) throws Exception {
		// Spaces in the tour name become underscores in the file name, so "Munich loop" is written
		// as Munich_loop.jpg.
		File file = new File(Environment.getExternalStorageDirectory(), name.replace(' ', '_') + ".jpg");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// A 40 × 30 image compressed as JPEG at quality 90, which gives the width of 40
			// checked in the picture detail test.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return file.getAbsolutePath();
	}

	private static TourActivitiesDataModel entry(WayPoint point, int type) {
		// A bare log entry with a type, a waypoint ID and a location, enough for the grouper.
		TourActivitiesDataModel entry = new TourActivitiesDataModel();
		entry.setType(type);
		entry.setWaypointID(point.getWaypointID());
		// setLocation takes longitude first, then latitude.
		entry.setLocation(point.getLocationLong(), point.getLocationLat());
		return entry;
	}

	/** the tabs of a tour as the archive opens them */
	private TourTabsActivity openTabs(Tour tour, int tab) {
		// Tab 0 is the track, 1 the log, 2 the statistics and 3 the animation, as the tests here
		// use them.
		Intent intent = new Intent(app, TourTabsActivity.class).addCategory(Intent.CATEGORY_TAB).putExtra("Tour_ID_KEY", tour.getTourID())
				.putExtra("Tour_Category_KEY", tour.getTourCategory()).putExtra("TAB_TYPE_KEY", tab).putExtra("POSITION_ON_LIST", 0);
		return Robolectric.buildActivity(TourTabsActivity.class, intent).setup().get();
	}

	private static Intent tabIntent(TourTabsActivity tabs, String tag) {
		ShadowTabHost host = Shadow.extract(tabs.getTabHost());
		// The content intent of the tab with the given tag, read from the shadow tab spec.
		return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(host.getSpecByTag(tag))).getContentAsIntent();
	}

	private static <T extends android.app.Activity> T openTab(TourTabsActivity tabs, String tag, Class<T> screen) {
		// Builds the screen of a tab from its content intent, as the tab host would start it.
		return Robolectric.buildActivity(screen, tabIntent(tabs, tag)).setup().get();
	}

	/** taps a row of the log and opens the screen it starts */
	private static <T extends android.app.Activity> T openEntry(TourLog log, int position, Class<T> screen) {
		ListView list = log.getListView();
		// Row position is passed as both position and ID.
		list.performItemClick(row(list, position), position, position);
		Intent started = shadowOf(log).getNextStartedActivity();
		// Fails here if the tapped row opens a different screen than the caller expects.
		assertEquals(screen.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(screen, started).setup().get();
	}

	/** the archive with a long press on one of its rows */
	private static TourArchieveActivity longPress(int position) throws Exception {
		TourArchieveActivity archive = Robolectric.buildActivity(TourArchieveActivity.class).setup().get();
		ListView list = archive.getListView();
		// The archive loads its tours in the background, so this waits until the wanted row
		// exists.
		waitFor(() -> list.getAdapter().getCount() > position);
		// The listener must return true, meaning it handled the press and showed its item menu.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position, position));
		return archive;
	}

	private void uploadFromTheArchive(Tour tour) throws Exception {
		// Row 0 only, so the tour being uploaded must be the newest in the archive.
		longPress(0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		// Waits until the tour is marked uploaded in the database, so tests that call this see the
		// finished upload.
		waitFor(() -> db.getTourByTourID(tour.getTourID()).isTourIsUpload());
	}

	private static List<String> titles(TourLog log) {
		ListView list = log.getListView();
		List<String> titles = new java.util.ArrayList<String>();
		// Collects every row's title in list order, as the log shows them.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			titles.add(text(row(list, i), R.id.tourlog_row_text));
		return titles;
	}

	private static List<String> rows(TourStatisticsActivity statistics) {
		ListView list = statistics.getListView();
		List<String> rows = new java.util.ArrayList<String>();
		// Collects the statistics rows' text in list order; the statistics tests compare against
		// these strings.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(text(row(list, i), R.id.row_text));
		return rows;
	}

	private static List<Integer> menuOf(TourTrackActivity track) {
		// Builds the track menu on a RoboMenu and returns the item IDs in the order they were
		// added.
		RoboMenu menu = new RoboMenu(track);
		track.onCreateOptionsMenu(menu);
		List<Integer> ids = new java.util.ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++)
			ids.add(menu.getItem(i).getItemId());
		return ids;
	}

	private String commentText() throws Exception {
		// Reads the first comment row; the tests here store a single comment.
		return db.getCommentDao().queryForAll().get(0).getCommentText();
	}

	private String sharedComment() throws Exception {
		// Reads the first shared-location row; the tests here store a single one.
		return db.getSharedDao().queryForAll().get(0).getLocationSharedComment();
	}

	private static String balloonDate(MapView map) {
		// The balloon is the map's first child view, and its date is the selected marker's time.
		return text(map.getChildAt(0), R.id.date_text);
	}

	private static View balloonArrow(MapView map) {
		return map.getChildAt(0).findViewById(R.id.arrow_button);
	}

	private static View row(ListView list, int position) {
		// Asks the adapter for the row at position with no view to recycle, so the text is read
		// from the adapter, not from the list's children.
		return list.getAdapter().getView(position, null, list);
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static int iconOf(View view, int id) {
		// The resource the drawable was created from, which the tests compare to the expected
		// drawable.
		return shadowOf(((ImageView) view.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static String day(long time) {
		// Day format as the archive's details row shows it, in the default time zone.
		return new SimpleDateFormat("dd.MM.yyyy").format(new Date(time));
	}

	private static String minute(long time) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(time));
	}

	private static String second(long time) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm:ss").format(new Date(time));
	}

	/** a date as the portal links carry it: UTC, URL-encoded */
	private static String utc(long time) {
		// The portal links carry dates in UTC, whatever the device's time zone is.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		// The one-argument URLEncoder.encode turns the space into "+" and each colon into %3A.
		return java.net.URLEncoder.encode(format.format(new Date(time)));
	}

	/**
	 * Static, because JUnit makes a new test object per test; the count keeps emails apart even if
	 * nanoTime repeats.
	 */
	private static int users;

	/** a fresh account on the stand-in server, so that no other test's state matters; its token is stored as at login */
	private String logIn() throws Exception {
		// nanoTime plus the counter make every run's address new, so "create-user" never finds the
		// account already there.
		String email = "i6-" + System.nanoTime() + "-" + (++users) + "@tourportal.test";
		// A POST of form fields to the configured API address.
		HttpURLConnection conn = (HttpURLConnection) new URL(app.getString(R.string.application_api_url) + "/api/create-user").openConnection();
		conn.setDoOutput(true);
		try (OutputStream out = conn.getOutputStream()) {
			out.write(("user_name=" + email + "&email=" + email + "&password=pass123").getBytes(StandardCharsets.UTF_8));
		}
		// The server's JSON reply carries the new account's access token.
		String token = new JSONObject(get(conn)).getString("access_token");
		// The app reads the token from this setting, as it would after a real login.
		settings.edit().putString("CMTAuthenticationToken", token).commit();
		return token;
	}

	private static String get(String url) throws Exception {
		// A plain GET of the URL.
		return get((HttpURLConnection) new URL(url).openConnection());
	}

	private static String get(HttpURLConnection conn) throws Exception {
		// Reads the whole reply as UTF-8; a non-2xx status makes getInputStream throw, which fails
		// the test.
		try (InputStream in = conn.getInputStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/** a button of the latest dialog; the dialog hands the click to its listener through the main looper */
	private static void press(int button) {
		// Presses a button on the newest alert dialog, so a test must press before it opens
		// another dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static boolean dialogShowing(String message) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// A missing message becomes "null" through String.valueOf, which never equals an expected
		// message, so no null check is needed.
		return dialog != null && dialog.isShowing() && message.equals(String.valueOf(shadowOf(dialog).getMessage()));
	}

	/** lets background tasks finish and their results reach the main looper, for at most thirty seconds */
	private static void waitFor(Condition condition) throws Exception {
		// Checks the condition first and returns at once if it holds. Otherwise it sleeps 50 ms
		// and idles the looper until the condition holds or 30000 ms have passed.
		for (long end = System.currentTimeMillis() + 30000; !condition.holds() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The condition is checked once more after the deadline, so a task that finishes during
		// the last sleep still counts.
		assertTrue("timed out", condition.holds());
	}

	/**
	 * Lets the conditions call DAOs and other code that throws checked exceptions.
	 */
	private interface Condition {
		boolean holds() throws Exception;
	}
}
