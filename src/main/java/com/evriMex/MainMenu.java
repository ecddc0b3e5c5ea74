/*
 * Runs the main menu screen of a tour-tracking app and drives its buttons, counters and battery
 * handling from the tour state held by the TourDBController singleton. onCreate may hand over to
 * the tutorial or the updates page and return early; otherwise it sends every button click to one
 * MainMenuListeners, loads the last tour and sets button images and counters to match. Tour states
 * -1 and 2 give the no-tour layout, 3, 4 and 6 give a pause label, and 1 and 5 give a resume
 * label. A battery receiver pauses tracking at a low level by setting state 5, and later offers a
 * resume dialog once the device charges or the level recovers. Facebook session and dialog events
 * are passed through a UiLifecycleHelper that each lifecycle override forwards to.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalteVia.JalteVia;
import jalteVia.Waiter;

import com.evriMex.Adabtors.CallBackAdapter;
import com.evriMex.DBServiceTasks.TourStatisticsDBTask;
import com.evriMex.Entities.Tour;
import com.evriMex.controllers.GeneralClickListener;
import com.evriMex.controllers.MainMenuController;
import com.evriMex.controllers.MainMenuListeners;
import com.evriMex.externelServiceTasks.CheckLogAllowedTask;
import com.evriMex.externelServiceTasks.FileUploader;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;

/**
 * updateData overrides the CallBackAdapter method; the activity also passes itself as the callback
 * to getNumberOfUpdates in onResume and to each Waiter it creates.
 */
public class MainMenu extends Activity implements CallBackAdapter {

	private static final String TAG = "FacebookLogin";

	
	/**
	 * Built first in onCreate, before any early return, because onSaveInstanceState, onPause,
	 * onResume, onActivityResult and onDestroy all call it without a null check.
	 */
	private UiLifecycleHelper uiHelper;

	/**
	 * Given to the UiLifecycleHelper so that session state changes reach onSessionStateChange with
	 * all three arguments unchanged.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state,
				Exception exception) {
			onSessionStateChange(session, state, exception);
		}

	};

	private void onSessionStateChange(Session session, SessionState state,
			Exception exception) {
		if (state.isClosed()) { //session log out
			
				}
	}
	
	/**
	 * openActiveSessionFromCache reopens a session only when a cached token exists and shows no
	 * login screen, so a user who never logged in stays logged out.
	 */
	public void loginToFacebook() {
		Session.openActiveSessionFromCache(this);
	}
	
	/**
	 * Stays null when onCreate returns early for a tutorial; onResume, updateGPSBar and
	 * onWindowFocusChanged check for null before using it.
	 */
	GPSBarAdabtor gpsBarAdabtor = null;
	/**
	 * Counter views filled by updateActivitiesCounter and hidden by checkToViewCountersOrNot
	 * whenever their text is empty or equals zero_text.
	 */
	TextView locationCount;
	TextView pictureCount;
	TextView tourDuration;
	TextView tourDistance;
	TextView logCount;
	TextView archiveCount;
	TextView updatesCount;
	TextView teamCount;
	/**
	 * Looked up in onResume, but enableDisablePauseRelatedButtons also looks it up when it is
	 * still null, because updateButtons first runs from onCreate before onResume.
	 */
	TextView pauseButtonText;
    /**
     * Set when the battery resume dialog opens and cleared only by finishBatteryResuming; until
     * then further BatteryResume calls show nothing.
     */
    private boolean isPauseMsgActive = false;
	

	/**
	 * These buttons are switched between enabled and disabled images by updateButtons and by the
	 * test-mode branch of onCreate.
	 */
	ImageButton picture, profilePic,aroundMe,share;

	TextView commentCount;
	TextView shareCount;
	ImageButton commentButton;
	ImageButton trackButton;
	ImageButton location;
	ImageButton newTourButton;
	TextView start_end_text;

	ImageButton pauseTrackingButton;
	ImageButton community;
	ImageButton liveTracking;
	ImageButton tourTeam;

	/**
	 * One listener instance handles the clicks of every menu button and also performs the
	 * battery-triggered forceResume and autoResume.
	 */
	private MainMenuListeners listener;
	/**
	 * Replaced on every updateData call, so onDestroy can cancel only the most recent Waiter.
	 */
	private Waiter waiter = null;

	/**
	 * Tag used both for the log file entries and for Logcat output.
	 */
	private static final String debug = "MAIN_MENU";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Must come before the tutorial checks, since finishing in onCreate still runs onDestroy,
		// which calls uiHelper.onDestroy.
		uiHelper = new UiLifecycleHelper(this, callback);
	    uiHelper.onCreate(savedInstanceState);
	    loginToFacebook();
	    
		// Publishes this instance so the battery receiver can reach the live menu through
		// CMTActivityBase.getMainMenu.
		CMTActivityBase.setMainMenu(this);
		SharedPreferences sh = getSharedPreferences(
				"globalSettings", MODE_PRIVATE);
		// With no stored key the default "0.0" skips the "-1" branch and, unless it equals
		// current_version_text, falls into the update-tutorial branch; only an explicit "-1" gives
		// the first-run tutorial.
		String tutorialOpenedVersion = sh.getString(
				JalteVia.tutorialOpened, "0.0");
		if (tutorialOpenedVersion.equalsIgnoreCase("-1")) {
			// The current version is stored before checking for a tutorial resource, so each
			// tutorial is offered at most once per version even when none exists for the language.
			sh.edit()
					.putString(JalteVia.tutorialOpened,
							getString(R.string.current_version_text)).commit();
			// Resource name is the prefix plus the language string, e.g. "tutorial_a_" followed by
			// current_lang.
			boolean isTutorialAvilable = TutorialActivity.isTutorialAvilable(
					getResources(),
					"tutorial_a_" + getString(R.string.current_lang));
			if (isTutorialAvilable) {
				Intent intent = new Intent(this, TutorialActivity.class);
				intent.putExtra("isUpdate", false);
				startActivity(intent);
				// Returning here leaves every view field, the GPS bar and the battery receiver
				// unset; the activity finishes without reaching onResume.
				finish();
				return;
			}
		} else if (!tutorialOpenedVersion
				.equalsIgnoreCase(getString(R.string.current_version_text))) {
			// we need to check an update tutorial
			sh.edit()
					.putString(JalteVia.tutorialOpened,
							getString(R.string.current_version_text)).commit();
			boolean isTutorialAvilable = TutorialActivity.isTutorialAvilable(
					getResources(), "tutorial_update_a_"
							+ getString(R.string.current_lang));
			if (isTutorialAvilable) {
				Intent intent = new Intent(this, TutorialActivity.class);
				intent.putExtra("isUpdate", true);
				startActivity(intent);
				finish();
				return;
			}
		}
		// The crash prompt, the rate and buy dialogs and the friends load all start before the
		// layout is set; CheckLogAllowedTask then runs as an AsyncTask.
		checkForCrashes();
		JalteVia.askToRateDialog(this);
		JalteVia.askToBuyDialog(this);
		JalteVia.loadFriends(this, null);
		CheckLogAllowedTask task = new CheckLogAllowedTask(this);
		task.execute();

		// Every findViewById call below depends on this layout being set first.
		setContentView(R.layout.main_menu_new);
		((CMTActivityBase) getApplication()).getTourDBController();

		((ImageView) findViewById(R.id.logo_image))
				.setOnClickListener(new GeneralClickListener());

		listener = new MainMenuListeners();
		picture = (ImageButton) findViewById(R.id.picture);
		picture.setOnClickListener(listener);

		profilePic = (ImageButton) findViewById(R.id.profilepic);
		profilePic.setOnClickListener(listener);
		
		aroundMe = (ImageButton) findViewById(R.id.around_me);
		aroundMe.setOnClickListener(listener);
		
		share = (ImageButton) findViewById(R.id.share);
		share.setOnClickListener(listener);

		ImageButton achive = (ImageButton) findViewById(R.id.tour_archive);
		achive.setOnClickListener(listener);

		location = (ImageButton) findViewById(R.id.location);
		location.setOnClickListener(listener);
		newTourButton = (ImageButton) findViewById(R.id.new_tour);
		newTourButton.setOnClickListener(listener);
		start_end_text = (TextView) findViewById(R.id.start_end_text);

		pauseTrackingButton = (ImageButton) findViewById(R.id.main_menu_pauseTracking);
		pauseTrackingButton.setOnClickListener(listener);
		commentButton = (ImageButton) findViewById(R.id.comment);
		commentButton.setOnClickListener(listener);
		trackButton = (ImageButton) findViewById(R.id.track);
		trackButton.setOnClickListener(listener);
		
		ImageButton purchase = (ImageButton) findViewById(R.id.purchase);
		purchase.setOnClickListener(listener);
		
		community = (ImageButton) findViewById(R.id.community);
		community.setOnClickListener(listener);
		
		liveTracking = (ImageButton) findViewById(R.id.live_tracking);
		liveTracking.setOnClickListener(listener);
		
		tourTeam = (ImageButton) findViewById(R.id.tour_friends);
		tourTeam.setOnClickListener(listener);
		
		// Outside test mode the register button and its label are hidden; in test mode register is
		// active while tour team, live tracking and profile are disabled with greyed images.
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
		if(!inTestMode) {
			ImageButton register = (ImageButton) findViewById(R.id.Register);
			register.setVisibility(ImageButton.INVISIBLE);
			((TextView)findViewById(R.id.register_text)).setVisibility(TextView.INVISIBLE);
		}else {
			ImageButton register = (ImageButton) findViewById(R.id.Register);
			register.setOnClickListener(listener);
			
			tourTeam.setEnabled(false);
			tourTeam.setImageDrawable(getResources().getDrawable(
					R.drawable.tourteam_disabled));
			
			liveTracking.setEnabled(false);
			liveTracking.setImageDrawable(getResources().getDrawable(
					R.drawable.livetracking_disabled));
			
			profilePic.setEnabled(false);
			profilePic.setImageDrawable(getResources().getDrawable(
					R.drawable.profile_disabled));
		}
		
		// The last tour must be loaded before the counters and updateButtons read the tour state
		// and tour object from TourDBController.
		MainMenuController mainMenuController = new MainMenuController(this);
		mainMenuController.checkAndLoadLastTour();
		locationCount = (TextView) findViewById(R.id.location_count);
		pictureCount = (TextView) findViewById(R.id.picture_count);
		commentCount = (TextView) findViewById(R.id.comment_count);
		shareCount = (TextView) findViewById(R.id.share_count);
		logCount = (TextView) findViewById(R.id.tour_log_count);
		archiveCount = (TextView) findViewById(R.id.archive_count);
		updatesCount = (TextView) findViewById(R.id.updates_count);
		teamCount = (TextView) findViewById(R.id.team_count);
		// Resets the stored unread count to 0 so the updates counter starts empty on each
		// creation.
		JalteVia.addParamToSharedPrefrence(this, "unreadNotificationCount", 0);
		updateActivitiesCounter();

		LinearLayout gps_layout_container = (LinearLayout) findViewById(R.id.gps_layout_container);
		gpsBarAdabtor = new GPSBarAdabtor(this, gps_layout_container);
		gpsBarAdabtor.show();
		updateButtons();

		// ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the current battery
		// state right after registering, not only on the next change.
		registerReceiver(this.mBatInfoReceiver, new IntentFilter(
				Intent.ACTION_BATTERY_CHANGED));
		// A launch without extras makes getExtras return null; the NullPointerException lands in
		// the empty catch and creation continues normally.
		try
		{
			Bundle extras = getIntent().getExtras();
			boolean isPushNotification = extras.getBoolean(PUSH_NOTIFICATION_HANDLER);
			if(isPushNotification)
			{
				// Removing the flag keeps a later reuse of the same intent from opening the
				// updates page again.
				getIntent().removeExtra(PUSH_NOTIFICATION_HANDLER);//reset the notification for future use
				Intent intent = new Intent(this, CustomBrowserActivity.class);
				intent.putExtra("url_key", CustomBrowserActivity.UpdatesURL);
				intent.putExtra("showUpdates", true);
				startActivity(intent);
				// Returning here skips paymentCheck, the duration and distance lookups and the
				// first updateData call.
				return;
			}
			
		}catch(Exception ex)
		{
			
		}
		RegisterForExtraFeatures.paymentCheck(this);
		// These two views are looked up only here, just before updateData first uses them.
		tourDuration = (TextView) findViewById(R.id.duration_text);
		tourDistance = (TextView) findViewById(R.id.distance_text);
		
		updateData();
	}
	
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
	public void onPause() {
	    super.onPause();
	    uiHelper.onPause();
	}
	
	/**
	 * The crash flag is reset before the dialog appears, so a single crash prompts only once; Yes
	 * uploads the crash log file from external storage under "save-crash-log".
	 */
	private void checkForCrashes() {
		boolean isHasCrashBefore = JalteVia.getSharedPrefrenceBool(this,
				"isApp_crashed_before", false);
		if (isHasCrashBefore) {
			JalteVia.addBoolToSharedPrefrence(this,
					"isApp_crashed_before", false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(
					getResources().getString(R.string.crash_alert_msg))
					.setTitle(getString(R.string.crash_alert_title))
					.setCancelable(false)
					.setPositiveButton(getString(R.string.yes_text),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									FileUploader fileUploader = new FileUploader(
											Environment
													.getExternalStorageDirectory()
													+ "/EvriMexLog/crashLog.txt",
											"save-crash-log", MainMenu.this);
									fileUploader.execute();
									dialog.dismiss();
								}
							})
					.setNegativeButton(getString(R.string.no_text),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	/**
	 * Replaces the default back behaviour with a choice: move the app to the background while it
	 * keeps running, or finish this activity.
	 */
	@Override
	public void onBackPressed() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources().getString(R.string.confirm_app_exit))
				.setCancelable(true)
				.setPositiveButton(
						getResources().getString(R.string.put_in_bkground),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// moveTaskToBack(true) moves the whole task back whether or not
								// this activity is its root; the login redirect flag is then
								// cleared.
								moveTaskToBack(true);
								((CMTActivityBase) getApplication()).setRedirectFromLoginToMainMenu(false);
								dialog.cancel();
							}
						})
				.setNegativeButton(
						getResources().getString(R.string.exit_app),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								JalteVia
										.writeInLogFile(MainMenu.this, false,
												debug, "onBackPressed",
												"exit application");
								exitApp();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Goes straight to Activity.finish; nothing here stops the GPS service or tracking.
	 */
	private void exitApp() {
		super.finish();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    // Both the active session and the helper receive the result, the helper together with
	    // dialogCallback for share dialogs.
	    Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	    uiHelper.onActivityResult(requestCode, resultCode, data, dialogCallback);
	}
	
	private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {
	    @Override
	    public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
	    }

	    @Override
	    public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
	    }
	};
	
	@Override
	public void onResume() {
		super.onResume();
		uiHelper.onResume();
			
		pauseButtonText = (TextView) findViewById(R.id.main_menu_pauseTrackingText);
		
		// States outside 1, 3, 4, 5 and 6 leave the label untouched here; for -1 and 2
		// updateButtons below sets the pause text.
		int tourState = TourDBController.getInstance().getTourState();
		switch (tourState) {
		case 3:
		case 4:
		case 6:
			pauseButtonText.setText(getString(R.string.main_menu_pause_tracking));
			pauseButtonText.invalidate();
			break;
			
		case 1:
		case 5:
			pauseButtonText.setText(getString(R.string.main_menu_resume_tracking));
			pauseButtonText.invalidate();
			break;
		}
		if (gpsBarAdabtor != null) {
			// Registers this activity's bar as the static last one, so that updateLastOneGps
			// refreshes it.
			GPSBarAdabtor.setLastOneGps(gpsBarAdabtor);
			gpsBarAdabtor.update();
			gpsBarAdabtor.startAnimation();
		}
		GPSBarAdabtor.updateLastOneGps();

		updateActivitiesCounter();
		
		this.updateButtons();
		((CMTActivityBase) getApplication()).setRedirectFromNewTourtoMainMenu(false);
		JalteVia.askToUsePushNotification(this , getString(R.string.start_push_notif_alert_message));
		// The stored refresh flag is read once and then reset to false, so a forced refresh of the
		// updates count happens only on the next resume.
		JalteVia.getNumberOfUpdates(this, JalteVia.getSharedPrefrenceBool(this, "refresh_updates_number", false), this);
		JalteVia.addBoolToSharedPrefrence(this, "refresh_updates_number", false);
		JalteVia.handleAds(this);
	}
	
	@Override
	public void updateData() { 
		if(!JalteVia.isAdsEnabled(this) && JalteVia.isLargeScreen(this)) {
		int tourState = TourDBController.getInstance().getTourState();
		// No tour loaded: both texts are blanked and collapsed, but a new Waiter is still started.
		if(tourState == -1 || tourState == 2){
			tourDistance.setHeight(0);
			tourDuration.setHeight(0);
			tourDuration.setText("");
			tourDistance.setText("");
			waiter = new Waiter(this,1000);
			waiter.execute();
			
		}else {
			Tour currentTour = TourDBController.getInstance().getTourObject();
			
			// Duration is the elapsed milliseconds since the tour start; a tour started 3,725,000
			// ms ago passes 3725000 to getHoursMinsSeconds.
			tourDuration.setText(TourStatisticsDBTask.getHoursMinsSeconds(System.currentTimeMillis()-
					currentTour.getTourStartDate().getTime()));
			// A null distance is replaced with 0.0 on the shared Tour object itself, not on a
			// copy, before it is formatted.
			if(currentTour.getTotalDistance()==null) {
				currentTour.setTotalDistance(0.0);
			}
			tourDistance.setText(distanceWithUnit(currentTour));
			waiter = new Waiter(this,1000);
			waiter.execute();
			// Height is restored to 70 pixels only after it has been collapsed, so repeated calls
			// do not reset it.
			if(tourDistance.getHeight()==0) {
				tourDistance.setHeight((int)(70));
				tourDuration.setHeight((int)(70));
			}
		}
		}else {
			// hide the duration and distance texts when ads are shown or the screen is small
			tourDistance.setHeight(0);
			tourDuration.setHeight(0);
		}
	}
	
	/**
	 * The unit handling lives in FormatTourTotalDistance, called with true and this activity as
	 * context.
	 */
	public String distanceWithUnit(Tour currentTour) {
		getSharedPreferences("globalSettings", MODE_PRIVATE);
		return TourStatisticsDBTask.FormatTourTotalDistance(currentTour, true, this);
	}
	
	/**
	 * The stored unread count, default 0, is turned into text by string concatenation.
	 */
	public void updateNotificationCount() {
		updatesCount.setText(getSharedPreferences("globalSettings", MODE_PRIVATE).getInt("unreadNotificationCount", 0) + "");
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.aux_menu, menu);
		return true;
	}

	/**
	 * Returns false even after starting an activity for a known item.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.aux_menu_settings:
			startActivity(new Intent(this, Prefs.class));
			break;
		case R.id.aux_menu_about:
			startActivity(new Intent(this, AboutActivity.class));
			break;
		case R.id.aux_menu_help:
			Intent intent = new Intent(this, CustomBrowserActivity.class);
			intent.putExtra("url_key", this.getString(R.string.help_link_text));
			startActivity(intent);
			break;
		}
		return false;
	}

	/**
	 * Tour state 1 or 5 means paused, so tracking restarts and true is returned; any other state
	 * pauses and returns false. The tour state itself is not changed here, so callers must update
	 * it.
	 */
	public boolean toggleTracking() {
		boolean result = false;
		Tour currentTour = TourDBController.getInstance().getTourObject();
		int tourState = currentTour.getTourState();
		boolean toPause = true;

		if ((tourState == 1)
				|| (tourState == 5)) {
			toPause = false;
		}
		GPSBackgroundService GPSService = GPSBackgroundService.getInstance();
		CMTActivityBase myApp = (CMTActivityBase) this.getApplication();
		if (toPause) {
			// When pausing with no running service, only the button changes; otherwise the service
			// stops, the app reference is cleared and runGPSService(true) is called.
			if ( GPSService != null) {
				GPSService.stopSelf();
				myApp.setGPSService(null);
				myApp.runGPSService(true);
			}
			setPauseButtonTo(1);
		} else {
			myApp.runGPSService(false);
			setPauseButtonTo(3);
			result = true;
		}

		return result;
	}

	/**
	 * Unlike toggleTracking, this never pauses: in states other than 1 and 5 it changes nothing
	 * and returns false.
	 */
	public boolean resumeTracking() {
		boolean result = true;
		Tour currentTour = TourDBController.getInstance().getTourObject();
		int tourState = currentTour.getTourState();
		boolean toResume = true;

		if ((tourState != 1)
				&& (tourState != 5)) {
			toResume = false;
			result = false;
		}

		GPSBackgroundService.getInstance();
		if (toResume) {
			CMTActivityBase myApp = (CMTActivityBase) this.getApplication();
			myApp.runGPSService(false);
			setPauseButtonTo(3);
		}

		return result;
	}

	/**
	 * Changes only the pause button image and label; the tour state in TourDBController is left as
	 * it is.
	 */
	public void setPauseButtonTo(int state) { // 3 shows pause, 1 or 5 shows resume
		enableDisablePauseRelatedButtons(state);
	}
	
	private void closeGPSService() {
		int tourState = TourDBController.getInstance().getTourState();

		if ((tourState == 4) ||
			(tourState == 3) ||	
			(tourState == 6)) {
			TourDBController.getInstance().setTourState(1);
			toggleTracking();
			GPSBackgroundService gpsService = GPSBackgroundService
					.getInstance();
			if (gpsService != null)
				gpsService.stopSelf();		
		}
	}

	/**
	 * States -1 and 2 give the no-tour layout with only the start button active; any other state
	 * shows the finish button and enables the tour actions.
	 */
	private void updateButtons() {
		int tourState = TourDBController.getInstance().getTourState();

		if (tourState == -1 || tourState == 2) {
			newTourButton.setEnabled(true);
			newTourButton.setImageDrawable(getResources().getDrawable(
					R.drawable.start_enabled));
			start_end_text.setText(R.string.main_menu_new_tour);
			newTourButton.invalidate();
			pauseTrackingButton.setEnabled(false);
			pauseTrackingButton.setImageDrawable(getResources().getDrawable(
					R.drawable.pause_disabled));
			((TextView) findViewById(R.id.main_menu_pauseTrackingText)).setText(R.string.main_menu_pause_tracking);
			trackButton.setEnabled(false);
			trackButton.setImageDrawable(getResources().getDrawable(
					R.drawable.tour_track_disabled));
			picture.setEnabled(false);
			picture.setImageDrawable(getResources().getDrawable(
					R.drawable.picture_disabled));
			share.setEnabled(false);
			share.setImageDrawable(getResources().getDrawable(
					R.drawable.share_disabled));
			
			location.setEnabled(false);
			location.setImageDrawable(getResources().getDrawable(
					R.drawable.location_disabled));
			// Passing false writes zero_text into the tour counters, which then hides them; the
			// archive and updates counters keep their values.
			unViewActivitiesCounter(false);
			tourTeam.setEnabled(false);
			tourTeam.setImageDrawable(getResources().getDrawable(
					R.drawable.tourteam_disabled));
		} else { // the data for a tour is loaded
			newTourButton.setEnabled(true);
			newTourButton.setImageDrawable(getResources().getDrawable(
					R.drawable.finish_enabled));
			start_end_text.setText(R.string.main_menu_end_tour);
			pauseTrackingButton.setEnabled(true);
			pauseTrackingButton.setImageDrawable(getResources().getDrawable(
					R.drawable.pause_enabled));
			trackButton.setEnabled(true);
			trackButton.setImageDrawable(getResources().getDrawable(
					R.drawable.tour_track_enabled));
			picture.setEnabled(true);
			picture.setImageDrawable(getResources().getDrawable(
					R.drawable.picture_enabled));
			share.setEnabled(true);
			share.setImageDrawable(getResources().getDrawable(
					R.drawable.share_enabled));

			location.setEnabled(true);
			location.setImageDrawable(getResources().getDrawable(
					R.drawable.location_enabled));
			viewActivitiesCounter();
			// For states 4 and 6 this leaves the pause image set just above and the label
			// unchanged, because only 1, 3 and 5 are handled there.
			enableDisablePauseRelatedButtons(tourState);
			SharedPreferences sh = getSharedPreferences(
					"globalSettings", MODE_PRIVATE);
			boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
			// In test mode the team button keeps the disabled image set in onCreate even while a
			// tour is loaded.
			if(!inTestMode) {
				tourTeam.setEnabled(true);
				tourTeam.setImageDrawable(getResources().getDrawable(
						R.drawable.tour_team));
			}
		}
	}

	public void updateGPSBar() {
		if (gpsBarAdabtor != null)
			gpsBarAdabtor.updateGPSBar();
	}

	/**
	 * Reads all counts from the current Tour and the tour store and writes them as text;
	 * visibility is left to checkToViewCountersOrNot.
	 */
	private void updateActivitiesCounter() {
		// With no current tour the exception lands in the empty catch after updatesCount is
		// already set, and the other counters keep their previous text.
		try {
			getSharedPreferences("globalSettings", MODE_PRIVATE);
			
				updateNotificationCount();

			Tour currentTour = TourDBController.getInstance().getTourObject();
			int manualWayPointComment = currentTour.getTourWayPointCount();
			int picCount = currentTour.getTourPictureCount();
			int comCount = currentTour.getTourCommentCont();
			int pOICount = currentTour.getTourPOICount();
			int sharedCount = currentTour.getTourLocationSharedCount();
			// The log total sums all five counts and the location counter sums waypoints and
			// points of interest: 2, 3, 4, 1 and 5 give location 5 and log 15.
			int tourLogCount = sharedCount + pOICount + comCount + picCount
					+ manualWayPointComment;
			int toursCount = TourDBController.getInstance().getToursCount();
			int teamcount = TourDBController.getInstance().getTeamMembersCount();
			locationCount.setText(manualWayPointComment + pOICount + "");
			pictureCount.setText(picCount + "");
			commentCount.setText(comCount + "");
			shareCount.setText(sharedCount + "");
			logCount.setText(tourLogCount + "");
			archiveCount.setText(toursCount + "");
			teamCount.setText(teamcount + "");
		} catch (Exception e) {
		}
	}

	/**
	 * Recomputes which counters are visible and then redraws them; any exception is swallowed.
	 */
	public void viewActivitiesCounter() {
		try {
			checkToViewCountersOrNot();
			invalidateCounersView();
		} catch (Exception e) {
		}
	}

	public void unViewActivitiesCounter(boolean leaveCounters) {
		try {
			if(!leaveCounters) {
			String zero_text  = getResources().getString(R.string.zero_text);
			locationCount.setText(zero_text);
			pictureCount.setText(zero_text);
			commentCount.setText(zero_text);
			shareCount.setText(zero_text);
			logCount.setText(zero_text);
			teamCount.setText(zero_text);
			}
			checkToViewCountersOrNot();
			invalidateCounersView();
			
		} catch (Exception e) {
		}
	}
	
	/**
	 * updatesCount is not redrawn here, although checkToViewCountersOrNot sets its visibility.
	 */
	public void invalidateCounersView() {
		try {
			locationCount.invalidate();
			pictureCount.invalidate();
			commentCount.invalidate();
			shareCount.invalidate();
			logCount.invalidate();
			archiveCount.invalidate();
			teamCount.invalidate();
		} catch (Exception e) {
		}
	}
	
	/**
	 * Each counter uses View.GONE, which frees its layout space, when its text is empty or matches
	 * zero_text ignoring case; "12" stays visible.
	 */
	public void checkToViewCountersOrNot() {
		try {
			String zeroStr = getResources().getString(R.string.zero_text);
			String tmpStr = locationCount.getText().toString();
			String emptyStr = "";
			if(tmpStr.equalsIgnoreCase(zeroStr) || tmpStr.equalsIgnoreCase(emptyStr))
				locationCount.setVisibility(View.GONE);
			else
				locationCount.setVisibility(View.VISIBLE);
			
			tmpStr = pictureCount.getText().toString();
			if(tmpStr.equalsIgnoreCase(zeroStr) || tmpStr.equalsIgnoreCase(emptyStr))
				pictureCount.setVisibility(View.GONE);
			else
				pictureCount.setVisibility(View.VISIBLE);
			
			tmpStr = commentCount.getText().toString();
			if(tmpStr.equalsIgnoreCase(zeroStr) || tmpStr.equalsIgnoreCase(emptyStr))
				commentCount.setVisibility(View.GONE);
			else
				commentCount.setVisibility(View.VISIBLE);
			
			tmpStr = updatesCount.getText().toString();
			if(tmpStr.equalsIgnoreCase(zeroStr) || tmpStr.equalsIgnoreCase(emptyStr))
				updatesCount.setVisibility(View.GONE);
			else
				updatesCount.setVisibility(View.VISIBLE);
			
			tmpStr = shareCount.getText().toString();
			if(tmpStr.equalsIgnoreCase(zeroStr) || tmpStr.equalsIgnoreCase(emptyStr))
				shareCount.setVisibility(View.GONE);
			else
				shareCount.setVisibility(View.VISIBLE);
			
			tmpStr = logCount.getText().toString();
			if(tmpStr.equalsIgnoreCase(zeroStr) || tmpStr.equalsIgnoreCase(emptyStr))
				logCount.setVisibility(View.GONE);
			else
				logCount.setVisibility(View.VISIBLE);
			
			tmpStr = archiveCount.getText().toString();
			if(tmpStr.equalsIgnoreCase(zeroStr) || tmpStr.equalsIgnoreCase(emptyStr))
				archiveCount.setVisibility(View.GONE);
			else
				archiveCount.setVisibility(View.VISIBLE);
			
			tmpStr = teamCount.getText().toString();
			if(tmpStr.equalsIgnoreCase(zeroStr) || tmpStr.equalsIgnoreCase(emptyStr))
				teamCount.setVisibility(View.GONE);
			else
				teamCount.setVisibility(View.VISIBLE);
			
		} catch (Exception e) {
		}
	}

	/**
	 * Only states 3, 1 and 5 change the image and label; every other value leaves the button as it
	 * was.
	 */
	private void enableDisablePauseRelatedButtons(int state) {
		try {

			if (pauseButtonText == null) {
				pauseButtonText = (TextView) findViewById(R.id.main_menu_pauseTrackingText);
			}
			if (state == 3) {

				pauseTrackingButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.pause_enabled));
				pauseTrackingButton.invalidate();
				pauseButtonText.setText(R.string.main_menu_pause_tracking);
				pauseButtonText.invalidate();
			} else if (state == 1 || state == 5) {

				pauseTrackingButton.setImageDrawable(getResources()
						.getDrawable(R.drawable.continue_enabled));
				pauseTrackingButton.invalidate();
				pauseButtonText.setText(R.string.main_menu_resume_tracking);
				pauseButtonText.invalidate();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Returns null instead of throwing if the system service lookup fails.
	 */
	public LocationManager getLocationManager() {
		LocationManager locationMgr;
		try {
			locationMgr = (LocationManager) this
					.getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception e) {
			locationMgr = null;
		}
		return locationMgr;
	}

	// battery handling
	public void BatteryPause() {
		JalteVia.writeInLogFile(this, false, "MAIN_MENU", "BatteryPause", "");
		Tour currentTour = TourDBController.getInstance().getTourObject();
		int tourState = TourDBController.getInstance().getTourState();

		if (currentTour != null && tourState != 1 &&
				tourState != 5) {
			// Must run before the state is set to 5: toggleTracking reads the state and would take
			// its resume branch if 5 were already stored.
			toggleTracking();
			// State 5 marks a battery pause; the receiver checks for it to offer the resume dialog
			// later.
			TourDBController.getInstance().setTourState(5);
			updateGPSBar();
		}
	}

	/**
	 * Synchronized together with isPauseMsgActive, so overlapping battery broadcasts open only one
	 * non-cancelable dialog; OK refreshes the GPS bar and asks the listener to force a resume.
	 */
	public synchronized void BatteryResume() {
		if (!isPauseMsgActive) {
			isPauseMsgActive = true;
			JalteVia.writeInLogFile(this, false, "MAIN_MENU", "BatteryResume", "");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getString(R.string.tracking_resumed_message)).setCancelable(false)
					.setPositiveButton(getString(R.string.ok_text), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
							updateGPSBar();
							listener.forceResume(MainMenu.this);
						}
					});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}
	}

	/**
	 * Resumes through the listener without any dialog, after refreshing the GPS bar.
	 */
	public synchronized void AutoResume() {
		updateGPSBar();
		listener.autoResume(this);
	}

	/**
	 * Must be called once a battery resume finishes, or later BatteryResume calls stay blocked.
	 */
	public void finishBatteryResuming() {
		JalteVia.writeInLogFile(this, false, "MAIN_MENU", "finishBatteryResuming", "");
		isPauseMsgActive = false;
	}

	/**
	 * Compares the battery level with the threshold from Prefs: charging or above it resumes a
	 * state-5 tour, at or below it with a running service pauses tracking and posts a
	 * notification.
	 */
	private BroadcastReceiver mBatInfoReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context arg0, Intent intent) {
			JalteVia.writeInLogFile(arg0, false, debug, "onReceive", "");
			// A missing level extra gives 0, which counts as at or below any non-negative
			// threshold.
			int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			SharedPreferences sh = getSharedPreferences(
					"globalSettings", MODE_PRIVATE);
			TourDBController.getInstance().getTourID();
			int lowBatteryAt = Prefs.getBatteryLevelValue(sh, true);
			boolean isCharging = false;
			int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
			if (status == BatteryManager.BATTERY_STATUS_CHARGING ||
					 status == BatteryManager.BATTERY_STATUS_FULL) {
				isCharging = true;
			}
			// With a threshold of 20, level 21 while in state 5 opens the resume dialog even when
			// not charging.
			if((isCharging || level > lowBatteryAt) && (TourDBController.getInstance().getTourState() == 5 )){
				MainMenu mainMenuIns = CMTActivityBase.getMainMenu();
				if (mainMenuIns != null) {
					mainMenuIns.BatteryResume();
				}
			}
			JalteVia.writeInLogFile(arg0, false, "MAIN_MENU", "onReceive", " battery level" + String.valueOf(level) + "% lowBatteryAt : " +
							lowBatteryAt + "isCharging : " + isCharging);
			Log.e(debug +  " battery level", String.valueOf(level) + "%"
					+ " lowBatteryAt : " + lowBatteryAt);
			Log.e(debug, "isCharging : " + isCharging + " serviceIns : " +
					GPSBackgroundService.serviceIns);
			// Level 20 with threshold 20, not charging and a running service triggers the pause
			// and the notification; the notification is posted even when no main menu is
			// registered.
			if ( (level <= lowBatteryAt) && (GPSBackgroundService.serviceIns != null) && !isCharging) {

				MainMenu mainMenuIns = CMTActivityBase.getMainMenu();
				if (mainMenuIns != null) {
					mainMenuIns.BatteryPause();
				}
				JalteVia.writeInLogFile(arg0, false, "MAIN_MENU", "onReceive", "low battery notification");
				JalteVia.showNotification(getApplicationContext(), getString(R.string.app_name) , 
						getString(R.string.battery_low_level_message_text), new Intent(getApplicationContext(), MainMenu.class), 1);
			}
		}
	};

	/**
	 * Unregistering sits in a try because an early return in onCreate can leave the receiver
	 * unregistered; the field is nulled afterwards so a second unregistration is skipped.
	 */
	@Override
	protected void onDestroy() {
		try {

			if (mBatInfoReceiver != null) {
				unregisterReceiver(mBatInfoReceiver);
			}
		} catch (Exception e) {
		}
		mBatInfoReceiver = null;
		if (waiter != null)
			waiter.cancel(true);
		// The Facebook helper is released before the activity's own teardown.
		uiHelper.onDestroy();
		super.onDestroy();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Restarts the GPS bar animation on every focus change, whether focus is gained or lost.
		if (MainMenu.this.gpsBarAdabtor != null)
			MainMenu.this.gpsBarAdabtor.startAnimation();
	}
	
	/**
	 * Offers three choices: buy opens RegisterForExtraFeatures, register finishes this menu and
	 * opens LoginActivity, and cancel only dismisses the dialog.
	 */
	public void alertToRegister()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.test_buy_alert_msg))
		       .setTitle(getString(R.string.test_buy_alert_title))
		       .setCancelable(false)
		       .setPositiveButton(getString(R.string.buy_alert_txt), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		        	   Intent intent = new Intent(MainMenu.this,RegisterForExtraFeatures.class);
		       		   startActivity(intent);
		                dialog.dismiss();
		           }
		       })
		       .setNeutralButton(getString(R.string.register_alert), new DialogInterface.OnClickListener() {
		    	   public void onClick(DialogInterface dialog, int id) {
		    		   finish();
		    		   Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		               startActivity(intent);
		    		   dialog.dismiss();
		           }
		       })
		       .setNegativeButton(getString(R.string.cancel_txt), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		       });
		AlertDialog alert = builder.create();
		alert.show();
	}
	/**
	 * Boolean intent extra read in onCreate; a sender that sets it to true opens the updates page
	 * instead of running the rest of creation.
	 */
	public static final String PUSH_NOTIFICATION_HANDLER = "pn_handler";
}
