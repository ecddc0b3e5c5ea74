/*
 * Screen that sets up a new tour before it starts. It reads the tour name, type, privacy, GPS and
 * live-tracking flags from the launching intent and shows a map. The submit button stays disabled
 * and translucent until a location is held. handleGettingGPSLocation asks a fine and a coarse
 * provider for updates through OneTimeLocationListner objects and starts a 30-second AnotherWaiter
 * and a progress dialog. Either postGPSLocationObtained or notifyTimeOut then stores the location,
 * removes the updates, dismisses the dialog and enables the button. Weather and address data come
 * in through setWeatherData and setLocationData and are drawn by updateWeatherView and
 * updateLocationView.
 */
package com.evriMex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.FacebookTwitterAdabtor;
import com.evriMex.Adabtors.SubmitNewTourAdabtor;
import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.DBServiceTasks.TourStatisticsDBTask;
import com.evriMex.Entities.Weather;
import com.evriMex.controllers.OneTimeLocationListner;
import com.evriMex.controllers.SubmitNewTourListener;
import com.evriMex.controllers.TextFocusListener;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.UUID;

public class SubmitNewTour extends MapActivity implements
		ExternelServiceAdabtor, WaitingNeederAdabtor, FacebookTwitterAdabtor,
		SubmitNewTourAdabtor {
	/**
	 * Kept in a field so that the OK button handler built in notifyTimeOut can dismiss this same
	 * dialog.
	 */
	private AlertDialog alertNoPoint;
	/**
	 * Listener for the fine-accuracy provider. getGPSLocation replaces it on each request,
	 * removeLocationUpdates passes it to removeUpdates, and it is the only listener whose
	 * temporary location notifyTimeOut reads.
	 */
	OneTimeLocationListner gpsListener;
	/**
	 * Listener for the coarse-accuracy provider, replaced by getGPSLocation on each request and
	 * removed by removeLocationUpdates.
	 */
	OneTimeLocationListner gpsListener2;
	private static final String debug = "SubmitNewTour_Activity";
	private String guid;
	/**
	 * Both managers come from getSystemService(LOCATION_SERVICE). This one is paired with criteria
	 * and gpsListener, and locationMgr2 with criteria2 and gpsListener2.
	 */
	private LocationManager locationMgr;
	private LocationManager locationMgr2;

	/**
	 * Null until a fix is accepted. It is set by postGPSLocationObtained, by notifyTimeOut from
	 * the listener's temporary location, or through setLocation.
	 */
	private Location location = null;
	private boolean gpsStatus = false;
	/**
	 * Read from the intent extra "liveTrakingStatus". onCreate creates guid only when this is
	 * true, so guid stays null when live tracking was off at start.
	 */
	private boolean liveTrackingStatus = false;
	private String tourName = "";
	private String tourPrivacy = "";
	private String tourType = "";
	/**
	 * Cleared at each new request and set once a fix is accepted. notifyTimeOut checks it to
	 * decide whether the timeout still needs handling.
	 */
	private volatile boolean isNewLocationGot = false;
	Criteria criteria = null;
	Criteria criteria2 = null;
	/**
	 * Stays -1 unless onCreate reads the waypoint distance from TourDBController. It is passed as
	 * the minimum distance of requestLocationUpdates.
	 */
	private float minDistance = -1;
	Button submitBtn = null;
	MapView mapView = null;
	Drawable map_pin = null;

	TextView locationTextView = null;

	/**
	 * Alpha on Drawable.setAlpha's 0-255 scale, applied to the disabled submit button's
	 * background. Both enabling paths replace that background with the opaque button drawable.
	 */
	public static final int ALPHA_VALUE = 100;

	ProgressDialog gpsProcessDialog = null;

	@Override
	public boolean isGpsStatus() {
		return gpsStatus;
	}

	@Override
	public boolean isLiveTrackingOn() {
		return liveTrackingStatus;
	}

	@Override
	public void turnLiveTrackingOff() {
		this.liveTrackingStatus = false;
	}

	@Override
	public String getGuid() {
		return guid;
	}

	/**
	 * Created in onCreate. isPostedToTwitter, isPostedToFacebook and isAutoPostOn use it without a
	 * null check.
	 */
	FacebookTwitterButtonManager fbTwitterManager = null;
	private Drawable weatherIcon = null;

	@Override
	public String getTourName() {
		return tourName;
	}

	@Override
	public String getTourPrivacy() {
		return tourPrivacy;
	}

	@Override
	public String getTourType() {
		return tourType;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	public void setLocation(Location mLocation) {
		this.location = mLocation;
	}

	private Date_Altitude_AddressServiceModel locationModel = null;
	/**
	 * Replaced whole by setWeatherData. While it is null, updateWeatherView leaves the temperature
	 * text as it is.
	 */
	private volatile Weather containedWeather = null;

	@Override
	public Date_Altitude_AddressServiceModel getLocationModel() {
		return locationModel;
	}

	public void setLocationModel(
			Date_Altitude_AddressServiceModel mAltitude_AddressServiceModel) {
		this.locationModel = mAltitude_AddressServiceModel;
	}

	@Override
	public Weather getContainedWeather() {
		return containedWeather;
	}

	public void setContainedWeather(Weather containedWeather) {
		this.containedWeather = containedWeather;
	}

	ProgressDialog processDialogStart = null;

	/**
	 * The 30-second timer from handleGettingGPSLocation. postGPSLocationObtained and onDestroy
	 * cancel it and set it to null.
	 */
	AnotherWaiter waiter = null;

	@Override
	public void onCreate(Bundle savedInstance) {
		JalteVia.writeInLogFile(getContext(), false, debug, "onCreate", "");

		// Any exception during setup is logged and the screen is closed; every setup step after
		// the failing one is skipped.
		try {
			super.onCreate(savedInstance);
			setContentView(R.layout.submit_new_tour_new);
			// getExtras() is used without a null check. A launch without extras throws here, and
			// the outer catch logs the error and finishes the activity.
			tourName = this.getIntent().getExtras().getString(
					"tourName");
			tourType = this.getIntent().getExtras().getString(
					"tourType");
			gpsStatus = getIntent().getExtras().getBoolean("gpsStatus");
			liveTrackingStatus = getIntent().getExtras().getBoolean(
					"liveTrakingStatus");
			// if live tracking is yes --> generate a guid for the tour
			if (liveTrackingStatus) {
				// Only the string form is kept, and getGuid returns it.
				UUID mguid = UUID.randomUUID();
				guid = mguid.toString();
			}
			tourPrivacy = getIntent().getExtras().getString(
					"tourPrivacy");
			TextView mTextView = (TextView) findViewById(R.id.submit_tour_Comment);
			TextFocusListener tf = new TextFocusListener();
			mTextView.setOnFocusChangeListener(tf);
			locationTextView = (TextView) findViewById(R.id.time_altitude_address);
			// Lets the address text, which updateLocationView may split over two lines, scroll
			// inside its view.
			locationTextView.setMovementMethod(new ScrollingMovementMethod());

			// set the button listener
			SubmitNewTourListener startTourListner = new SubmitNewTourListener();
			this.submitBtn = (Button) (findViewById(R.id.submit_tour_start_tour_button));
			this.submitBtn.setOnClickListener(startTourListner);
			// Disabled until a fix is accepted. The translucent background set below marks this
			// state.
			submitBtn.setEnabled(false);
			Drawable mdarwable = getResources().getDrawable(
					R.drawable.button_alpha);
			mdarwable.setAlpha(SubmitNewTour.ALPHA_VALUE);
			submitBtn.setBackgroundDrawable(mdarwable);

			// getting the maView
			mapView = (MapView) findViewById(R.id.submit_tour_mapView);
			MapController mapController = mapView.getController();

			JalteVia.setMapView(tourType, this.mapView);
			mapView.setBuiltInZoomControls(true);
			mapController.setZoom(16); // Fixed Zoom Level
			// If loading the tour settings or the pin throws, minDistance stays -1 and the pin
			// falls back to the car empty pin. The rest of setup still runs.
			try {
				TourDBController.getInstance().updateDictanceAndAccuracy(
						tourType);
				this.minDistance = TourDBController.getInstance()
						.getWAYPOINT_DISTANCE();
				map_pin = JalteVia.getTourPin(this, tourType);
			} catch (Exception ex) {
				map_pin = getResources().getDrawable(R.drawable.car_empty_pin);
			}

			Button toggleFB = (Button) findViewById(R.id.facebook_button);

			Button toggleTwitter = (Button) findViewById(R.id.twitter_button);
			Button togglePortal = (Button) findViewById(R.id.portal_post_button);
			Prefs.detectIsFaceBookOrTwitterEnabled(this.getSharedPrefrences(),
					"facebook");
			Prefs.detectIsFaceBookOrTwitterEnabled(this.getSharedPrefrences(),
					"twitter");

			fbTwitterManager = new FacebookTwitterButtonManager(
					(FacebookTwitterAdabtor) this);
			fbTwitterManager.mange(toggleFB, toggleTwitter, togglePortal);

			locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			criteria = new Criteria();
			// Fine and coarse criteria let getBestProvider pick two possibly different providers,
			// so a fix can come from whichever one is enabled.
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			locationMgr2 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			criteria2 = new Criteria();
			criteria2.setAccuracy(Criteria.ACCURACY_COARSE);
			// get the location
			handleGettingGPSLocation();

		} catch (Exception ex) {
			JalteVia.writeInLogFile(this, false, debug, "onCreate",
					"setup failed: " + ex);
			finish();
		}

	}

	// whether the no-tracking warning has already been shown
	private boolean gpsWarningAppeared = false;

	/**
	 * Called from onCreate and from the refresh menu item. Each call requests updates from both
	 * managers. If neither has an enabled provider, it only shows the alert. Otherwise it starts a
	 * new waiter and a new progress dialog.
	 */
	private void handleGettingGPSLocation() {
		JalteVia.writeInLogFile(this, false, debug,
				"handleGettingGPSLocation", "started to get wp");

		boolean mgr1state = getGPSLocation(locationMgr, criteria, gpsListener);
		boolean mgr2state = getGPSLocation(locationMgr2, criteria2,
				gpsListener2);
		// Both false means getBestProvider found no enabled provider for either criteria. No
		// waiter or dialog is started, and the button stays as it was.
		if (mgr1state == false && mgr2state == false) {
			// alert both no gpS is turned on
			showCreatedAlert(this,
					this.getString(R.string.gps_turned_off_message));
			JalteVia
					.writeInLogFile(this, false, debug,
							"handleGettingGPSLocation",
							"both gps types are turned off");

		} else {
			// start 30 sec waiter
			waiter = new AnotherWaiter(this);
			waiter.setTimmer_period(30 * 1000);
			waiter.start();
			// Cleared for this request, so notifyTimeOut treats the new timeout as unanswered
			// until a fix arrives.
			isNewLocationGot = false;
			// A non-null gpsProcessDialog is one of the two conditions notifyTimeOut checks before
			// it falls back to a temporary location.
			gpsProcessDialog = ProgressDialog.show(
					SubmitNewTour.this,
					"",
					getResources().getString(
							R.string.getting_location_loading_text));
		}
	}

	/**
	 * Requests location updates from the best provider matching the criteria.
	 * 
	 * @return false if no provider is available
	 */
	private boolean getGPSLocation(LocationManager locMgr, Criteria cri,
			OneTimeLocationListner mlistener) {
		Boolean result = true;
		// With enabledOnly set to true, a disabled provider is never returned. Null means no
		// enabled provider matches cri.
		String provider = locMgr.getBestProvider(cri, true);

		if (provider != null) {
			// Each call builds a fresh listener that carries the map view and pin, so the listener
			// can draw on the map.
			OneTimeLocationListner listener = new OneTimeLocationListner(this,
					this, locMgr, true);
			listener.setMapAndMarkerMapsPerposes(this.mapView, map_pin);
			listener.setLocationProvider(provider);
			// Comparing identity with the criteria field decides which listener field gets the new
			// listener. removeLocationUpdates and notifyTimeOut later use those fields.
			if (cri == criteria)
				gpsListener = listener;
			else
				gpsListener2 = listener;

			// A minTime of 0 asks for updates as often as the provider sends them. The distance
			// filter comes from the tour settings.
			locMgr.requestLocationUpdates(provider, 0, minDistance, listener);
		} else {
			result = false;
		}

		return result;
	}

	/**
	 * Required by MapActivity. Returning false reports that no route is shown.
	 */
	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Updates are removed first so the listeners stop calling back into this activity. Each
		// later cleanup step catches its own exception, so one failure does not skip the rest.
		removeLocationUpdates();
		try {
			if (waiter != null)
				waiter.cancel(true);
			waiter = null;
		} catch (Exception ex) {

		}
		if (gpsProcessDialog != null)
			try {
				gpsProcessDialog.dismiss();
			} catch (Exception ex) {

			}
		gpsProcessDialog = null;
		gpsListener = null;
		locationMgr = null;
		gpsListener2 = null;
		locationMgr2 = null;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater mi = this.getMenuInflater();
		mi.inflate(R.menu.refresh_menu, menu);
		return true;

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.refresh_menu_refresh:
			JalteVia.writeInLogFile(this, false, debug,
					"onOptionsItemSelected", "refresh");
			handleGettingGPSLocation();
			break;
		default:
			break;
		}

		// Returning false lets normal menu processing go on. The refresh request has already been
		// started.
		return false;
	}

	@Override
	public void onResume() {
		JalteVia.writeInLogFile(this, false, debug, "onResume", "");
		super.onResume();
		// Null when onCreate failed before the manager was built.
		if (fbTwitterManager != null)
			fbTwitterManager.detectISButtonsEnabled();

		JalteVia.handleAds(this);
	}

	/**
	 * Each of the three posting getters also saves the current choice as the last chosen option,
	 * but only while the matching button is enabled. Index 2 is used here for Twitter, 1 for
	 * Facebook and 0 for the portal.
	 */
	@Override
	public boolean isPostedToTwitter() {
		boolean result = false;
		result = fbTwitterManager.isPostToTwitter();
		if (fbTwitterManager.isButtonEnabled(2)) {
			Prefs.setLastChosenOption(this.getSharedPrefrences(),
					"twitter_last_chosen", result);
		}
		return result;

	}

	@Override
	public boolean isPostedToFacebook() {
		boolean result = false;
		result = fbTwitterManager.isPostToFacebook();
		if (fbTwitterManager.isButtonEnabled(1)) {
			Prefs.setLastChosenOption(this.getSharedPrefrences(),
					"facebook_last_chosen", result);
		}
		return result;
	}

	@Override
	public boolean isAutoPostOn() {
		boolean result = false;
		result = fbTwitterManager.isPostToPortal();
		if (fbTwitterManager.isButtonEnabled(0)) {
			Prefs.setLastChosenOption(this.getSharedPrefrences(),
					"portal_post_last_chosen", result);
		}
		return result;

	}

	public String getSubmitTourComment() {
		// submit_tour_Comment
		EditText commentText = (EditText) findViewById(R.id.submit_tour_Comment);
		String text = commentText.getText().toString();
		String tourName = this.getTourName();
		Calendar currentDate = Calendar.getInstance();
		// Day.month.year and 24-hour time, in the device's default locale and time zone.
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		String now_Date = formatter.format(currentDate.getTime());
		// Builds "<posted_tour> <name> <posted_tour_started> <posted_at_text> <date>." then a
		// newline and "<posted_comment_title> <comment>". Every fixed part comes from string
		// resources.
		String tmpStr = this.getResources().getString(R.string.posted_tour)
				+ " " + tourName + " "
				+ this.getResources().getString(R.string.posted_tour_started)
				+ " "
				+ this.getResources().getString(R.string.posted_at_text) + " "
				+ now_Date + ".\n"
				+ this.getResources().getString(R.string.posted_comment_title)
				+ " " + text;
		return tmpStr;
	}

	/**
	 * Called when the 30-second waiter fires. If no fix was accepted and the progress dialog
	 * exists, it stops updates and falls back to the fine listener's temporary location. Only when
	 * that fallback is also missing does it show the non-cancelable failure alert.
	 */
	@Override
	public void notifyTimeOut() {
		// stop the location listners
		JalteVia
				.writeInLogFile(this, false, debug, "notifyTimeOut",
						"30 sec passed and failed to get wp");
		// A null dialog means no request ever started a waiter. The method then goes straight to
		// the isNewLocationGot check below.
		if (this.isNewLocationGot == false && gpsProcessDialog != null) {
			removeLocationUpdates();
			try {
				gpsProcessDialog.dismiss();
			} catch (Exception ex) {

			}
			Location tmpLocation = null;
			if (this.gpsListener != null)
				tmpLocation = gpsListener.getTemperoryLocation();

			// A temporary location counts as a fix. It enables the button, is stored as the
			// location, and is handed to the listener's doMapWeatherTasks.
			if (tmpLocation != null) {
				isNewLocationGot = true;
				submitBtn.setEnabled(true);
				submitBtn.setBackgroundDrawable(this.getResources()
						.getDrawable(R.drawable.button));
				this.location = tmpLocation;
				gpsListener.doMapWeatherTasks(tmpLocation);
				// check the gps state
				if (!JalteVia.getGPSState(this)) {
					if (!gpsWarningAppeared) {
						this.NoTrackingWarning();
						gpsWarningAppeared = true;
					}
				}

			}
		}

		// This return also covers a fix that postGPSLocationObtained accepted before the timeout
		// fired.
		if (isNewLocationGot)
			return;
		// send notification to the user that could not get a point
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources()
						.getString(R.string.failed_to_get_gps_point))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok_text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								alertNoPoint.dismiss();

							}
						});
		// Stored before show() so the click handler above can reach it.
		alertNoPoint = builder.create();
		alertNoPoint.show();
	}

	private void NoTrackingWarning() {
		// gps signal not present
		JalteVia.showDialogMessage(this,
				this.getString(R.string.start_tour_no_tracking_msg));
	}

	@Override
	public SharedPreferences getSharedPrefrences() {
		// Every preference read and write on this screen uses the private "globalSettings" file.
		// That includes the direct getSharedPreferences calls in the update methods, where mode 0
		// equals MODE_PRIVATE.
		return getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
	}

	@Override
	public void update_FB_Twitter_Portal_RelatedView(boolean isEnabled) {

	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public void viewStartTourDialog() {
		// view the progress dialog for tour saving
		processDialogStart = ProgressDialog.show((Context) this, "",
				getResources().getString(R.string.saving_text));
	}

	@Override
	public void dismissStartTourDialog() {
		if (processDialogStart != null)
			processDialogStart.dismiss();
		// Finishing here closes the screen even when viewStartTourDialog was never called.
		this.finish();

	}

	@Override
	public void dismissSavingTourDialog() {

	}

	/**
	 * remove updates of the location
	 */
	void removeLocationUpdates() {
		// Each manager is handled in its own try, so a failure on one still lets the other be
		// removed.
		try {
			if (this.locationMgr2 != null)
				locationMgr2.removeUpdates(gpsListener2);
		} catch (Exception ex) {

		}
		try {
			if (locationMgr != null)
				locationMgr.removeUpdates(gpsListener);
		} catch (Exception ex) {

		}
	}

	@Override
	public void postGPSLocationObtained(Location location) {
		isNewLocationGot = true;
		JalteVia.writeInLogFile(this, false, debug,
				"postGPSLocationObtained",
				"get a location ,lat=" + location.getLatitude() + "&long="
						+ location.getLongitude());
		if (gpsProcessDialog != null)
			try {
				gpsProcessDialog.dismiss();
			} catch (Exception ex) {

			}
		removeLocationUpdates();
		submitBtn.setEnabled(true);
		submitBtn.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.button));
		this.location = location;
		// check the GPS
		if (!JalteVia.getGPSState(this)) {
			if (!this.gpsWarningAppeared) {
				this.NoTrackingWarning();
				gpsWarningAppeared = true;
			}
		}
		// Cancels the timeout for this request. If notifyTimeOut still runs, isNewLocationGot
		// makes it return before the failure alert.
		try {
			if (waiter != null)
				waiter.cancel(true);
			waiter = null;
		} catch (Exception ex) {

		}

	}

	@Override
	public void setWeatherData(WeatherServiceModel mweatherModel) {
		// A null model leaves any earlier weather in place. A temperature that does not parse,
		// such as "n/a", becomes 0 and shows as 0.0 °C.
		if (mweatherModel != null) {
			containedWeather = new Weather();
			float temperature = 0;
			try {
				temperature = Float.parseFloat(mweatherModel
						.getWeatherTemperature());
			} catch (Exception ex) {

			}
			this.containedWeather.setWeatheTemperature(temperature)
					.setWeatherPicture(
							mweatherModel.getWeatherStateImageName());
			// The icon is taken from the model as a ready Drawable and is drawn later by
			// updateWeatherView.
			weatherIcon = mweatherModel.getWeatherState();
		}
	}

	@Override
	public void updateLocationView() {
		// update the location view
		if (locationModel != null) {
			// the altitude text is computed but not displayed
			double altitude = 0;
			try {
				// An altitude that does not parse becomes 0.
				altitude = Double.parseDouble(this.locationModel.getAltitude());
			} catch (Exception ex) {

			}
			// The altitude is treated as meters. For example, 1500 becomes 1.5 km, or about 0.932
			// miles with the km-to-mile factor below.
			double altitudeK = altitude / 1000;
			double alt_in_miles = altitudeK * 0.621371192237;
			boolean isMiles = Prefs.isMilesUnit(getSharedPreferences(
					"globalSettings", 0));
			String altitude_text;
			if (isMiles) {
				altitude_text = String.valueOf(alt_in_miles) + " "
						+ TourStatisticsDBTask.miles;
			} else {
				altitude_text = String.valueOf(altitudeK) + " "
						+ TourStatisticsDBTask.kms;
			}

			// set the address
			String FullAddress = getResources().getString(
					R.string.location_default_address_refresh);
			// Keeps the refresh hint unless at least one of city, county or street has text. The
			// parts are then joined as "city, county" over "street", and a null part becomes
			// nothing, so a city with no county ends in ", ".
			if (!JalteVia.stringIsNullOrEmpty(locationModel.getCity())
					|| !JalteVia.stringIsNullOrEmpty(locationModel
							.getCounty())
					|| !JalteVia.stringIsNullOrEmpty(locationModel
							.getStreet())) {
				FullAddress = (locationModel.getCity() == null ? "" : locationModel.getCity()) + ", "
						+ (locationModel.getCounty() == null ? "" : locationModel.getCounty()) + "\n"
						+ (locationModel.getStreet() == null ? "" : locationModel.getStreet());
			}
			locationTextView.setText(FullAddress);
		}
	}

	@Override
	public void updateWeatherView() {
		// updating the weather
		TextView weatherTextView = (TextView) findViewById(R.id.temperature_text);
		ImageView weatherImage = (ImageView) findViewById(R.id.weather_status);
		// check if there is a change in Temperature type
		if (this.containedWeather != null) {
			SharedPreferences sh = this.getSharedPreferences(
					"globalSettings", Context.MODE_PRIVATE);

			// The Fahrenheit value from JalteVia.getTempInFahrenheit is rounded with Math.round,
			// while Celsius is shown as stored, so 21.5 keeps its decimal.
			if (Prefs.isFahrenheitUnit(sh)) {
				weatherTextView.setText(String.valueOf(Math
						.round(JalteVia.getTempInFahrenheit(containedWeather
								.getWeatheTemperature())))
						+ " \u00B0F");
			} else
				weatherTextView.setText(String.valueOf(containedWeather
						.getWeatheTemperature()) + " \u00B0C");
		}

		// The image is only replaced and never cleared, so the last weather icon received stays on
		// screen.
		if (weatherIcon != null) {
			weatherImage.setImageDrawable(weatherIcon);
		}
	}

	@Override
	public void setLocationData(Date_Altitude_AddressServiceModel data) {
		// Only stores the model. The text view changes when updateLocationView is called.
		this.locationModel = data;

	}

	/**
	 * Shows a non-cancelable alert with an OK button, unless the activity is
	 * finishing.
	 */
	private void showCreatedAlert(Context cx, String message) {
		if (isFinishing() == false) {
			AlertDialog.Builder builder = new AlertDialog.Builder(cx);
			builder.setCancelable(false)
					.setMessage(message)
					.setPositiveButton(R.string.ok_text,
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

	@Override
	public String getTourComment() {
		// get the comment data
		EditText commentText = (EditText) findViewById(R.id.submit_tour_Comment);
		// Raw comment text, unlike getSubmitTourComment, which wraps it in the posted-tour
		// sentence.
		return commentText.getText().toString();
	}

}
