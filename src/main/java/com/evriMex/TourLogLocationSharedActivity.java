/*
 * Displays one logged "location shared" entry of a tour: a map with a pin, the address, the
 * weather, the comment, the posted time and which networks it went to. onCreate reads the entry
 * from the application's temp object and, only for log type 2, fills the static fields and starts
 * a retrieval task. The task calls back updateViewWith_Address_Weather, which fills the address
 * and temperature and places the pin. Saving, from the button or the menu, goes through
 * TourLogSaveListener, which is given this activity and can read the entry back through
 * getOrdinalDataToUpdate and getSaveType.
 */
package com.evriMex;

import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourLogLocationWeatherRetriver;
import com.evriMex.Adabtors.TourLogSaveAdabtor;
import com.evriMex.DBServiceTasks.TourLogLocationWeatherRetrieverTask;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.controllers.TourLogSaveListener;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.evriMex.serviceModel.TourNavigationData;
import com.evriMex.serviceModel.WeatherServiceModel;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.text.SimpleDateFormat;

/**
 * The activity receives the weather/address callback and also answers save requests, so `this` is
 * passed for both roles.
 */
public class TourLogLocationSharedActivity extends MapActivity implements TourLogLocationWeatherRetriver, TourLogSaveAdabtor {
	private static final String DEBUG = "TourLogLocationShared";
	/**
	 * Only the value 2 fills the screen and sets a save type; any other value leaves the views at
	 * their layout defaults.
	 */
	private int logType = 0;
	private TourActivitiesDataModel data = null;
	private  TextView addressText = null;
	private TextView temperatureText = null;
	private ImageView temperatureState = null;
	private EditText comment = null;
	/**
	 * Stays 0 unless logType is 2, in which case it becomes 3; getSaveType returns it.
	 */
	private int saveType = 0;
	TourLogSaveListener saveListener = null;
	Button saveBtn = null;
	MapView mapView = null;
	 private static final int ON_ALPHA = 255;
	   private static final int OFF_ALPHA = 100;
	 GPSBarAdabtor gpsBarAdabtor = null;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_log_location_shared_layout);
		// An exception anywhere in this block stops the rest of the view setup, but the GPS bar
		// below is still built because it sits outside the try.
		try{
			((RelativeLayout) findViewById(R.id.title_bar)).setVisibility(RelativeLayout.GONE);
			// The same listener instance serves the button and the options-menu save item, so both
			// save paths behave the same.
			saveListener = new TourLogSaveListener(this, this);
			saveBtn = (Button) findViewById(R.id.activity_save_button);
			saveBtn.setOnClickListener(saveListener);
			mapView = (MapView) findViewById(R.id.mapView_location_shared);
			MapController mapController = mapView.getController();
			// Needs TourDBController to hold a current tour object, because its category is passed
			// in with the map view.
			JalteVia.setMapView(TourDBController.getInstance().getTourObject().getTourCategory(), mapView);
			mapView.setBuiltInZoomControls(true);
			mapController.setZoom(16); // Fixed Zoom Level

			addressText = (TextView) findViewById(R.id.time_altitude_address);
			addressText.setMovementMethod(new ScrollingMovementMethod());
			temperatureText = (TextView) findViewById(R.id.temperature_text);
			temperatureState = (ImageView)findViewById(R.id.weather_status);
			comment = (EditText) findViewById(R.id.comment_text);
			// The entry is handed over through the application-wide temp object, so the
			// application must be a CMTActivityBase holding a TourActivitiesDataModel here;
			// otherwise the cast throws and the catch below ends setup.
			data = ((TourActivitiesDataModel)((CMTActivityBase)getApplication()).getTempObject());
			if(data != null)
				logType = data.getType();
			// An entry whose tour is already uploaded can still be viewed, but its save button is
			// disabled.
			if(data != null && data.isTourUploaded())
				TourLogActivitiesActivity.disableButton(getApplicationContext(), saveBtn);
			if(logType == 2){
				saveType = 3;
				// For type 2 the payload must be a WayPointLocationShared; its waypoint is what
				// the task looks up.
				WayPointLocationShared sharedDb = (WayPointLocationShared)data.getData();
				// The task's result arrives later in updateViewWith_Address_Weather, so the
				// address, temperature and pin fill in after the screen is shown.
				TourLogLocationWeatherRetrieverTask task1 = new TourLogLocationWeatherRetrieverTask(this, this,"WEATHER_AND_ADDRESS");
				task1.execute(sharedDb.getWaypoint());
				this.setTitle(getResources().getString(R.string.tour_log_location_shared_title));
				comment.setText(sharedDb.getLocationSharedComment());
				// The stored timestamp is passed straight to format as a number, which
				// SimpleDateFormat reads as epoch milliseconds. It is shown as day.month.year
				// hours:minutes on a 24-hour clock in the device's default time zone.
				long timeStamp = sharedDb.getLocationSharedTimeStamp();
				SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");

				String postedDate = formatter.format(timeStamp);
				postedDate = getResources().getString(R.string.posted_text).toString() +" "+postedDate;
				TextView postedTimeText = (TextView) findViewById(R.id.posted_time_text);
				postedTimeText.setText(postedDate);
				
				Drawable facebookIcon = null, twitterIcon = null;
				// A network the entry was not shared to gets the disabled icon; a network it was
				// shared to gets the normal one.
				if(sharedDb.isLocationSharedIsFacebook() == false)
					facebookIcon = getResources().getDrawable(R.drawable.facebook_disabled);
				else
					facebookIcon = getResources().getDrawable(R.drawable.facebook);

				if(sharedDb.isLocationSharedIsTwitter() == false)
					twitterIcon = getResources().getDrawable(R.drawable.twitter_diabled);
				else
					twitterIcon = getResources().getDrawable(R.drawable.twitter);

				((ImageView)findViewById(R.id.facebook_image)).setImageDrawable(facebookIcon);
				((ImageView)findViewById(R.id.twitter_image)).setImageDrawable(twitterIcon);
				

			}
		}catch (Exception e) {
			
		}
		LinearLayout gps_layout_container = (LinearLayout) findViewById(R.id.gps_layout_container);
		gpsBarAdabtor = new GPSBarAdabtor(this, gps_layout_container);
		gpsBarAdabtor.show();
	}
	@Override
	protected void onResume() {
		super.onResume();
		JalteVia.handleAds(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.log_activity_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {     
		switch (item.getItemId()) {
		case R.id.log_activity_menu_save:
			if(saveListener != null && saveBtn != null)
				saveListener.onClick(saveBtn);
			break;
		}
		return false;
	}


	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	@Override
	public void updateViewWithTour(Tour tourDb) {	}
	@Override
	public void updateViewWith_Address_Weather(
			Date_Altitude_AddressServiceModel address,WeatherServiceModel weather , WayPoint wp) {

		// The default address text stays unless at least one of city, county or street is
		// non-empty. Null parts become empty strings between the commas, so a city "A", a null
		// county and a street "B" give "A, , B".
		if(address != null){
			String FullAddress = getResources().getString(R.string.location_default_address);
			if(JalteVia.stringIsNullOrEmpty(address.getCity()) == false || JalteVia.stringIsNullOrEmpty(address.getCounty()) == false 
					|| JalteVia.stringIsNullOrEmpty(address.getStreet())== false){
				FullAddress = (address.getCity() == null ? "" : address.getCity())+", "+(address.getCounty() == null ? "" : address.getCounty())+", "+(address.getStreet() == null ? "" : address.getStreet());
			}
			addressText.setText(FullAddress);
		}
		if(weather != null){
		SharedPreferences sh= getSharedPreferences(
                "globalSettings" ,0);
		// The unit comes from the "globalSettings" preferences, which are re-read on every
		// callback.
		boolean isFahrenheit =	Prefs.isFahrenheitUnit(sh);
		
			if(isFahrenheit){
				// Only this branch parses the temperature string, so non-numeric text throws here.
				// The converted value is rounded to a whole number; for example 71.6 is shown as
				// "72 °F".
				Double tempInFahrenheit =	Double.parseDouble(weather.getWeatherTemperature());
				tempInFahrenheit = JalteVia.getTempInFahrenheit(tempInFahrenheit);
				temperatureText.setText(Math.round(tempInFahrenheit)+" \u00B0F");
			}
			else{
				// For Celsius the text from the service is shown unparsed.
				temperatureText.setText(weather.getWeatherTemperature()+" \u00B0C");
			}
			temperatureState.setImageDrawable(weather.getWeatherState());
		}
		// The pin is placed only for type 2 entries, and only when both the map and the waypoint
		// exist.
		if(logType == 2){
			if(mapView != null && wp != null){
				Location location = new Location("create");
				// Coordinates from the address lookup are preferred; the waypoint's own
				// coordinates are used only when no address came back.
				if(address != null){
					location.setLongitude(address.getLongitude());
					location.setLatitude(address.getLatitude());
				}else{
					location.setLongitude(wp.getLocationLong());
					location.setLatitude(wp.getLocationLat());
					
				}
				Drawable map_pin;
				// If the pin for the tour category cannot be found, the code falls back to the car
				// pin instead of failing.
				try{
					String tourCategory = TourNavigationData.getInstance().getTourCategory();
					map_pin = JalteVia.getTourPin(this, tourCategory);
				}catch(Exception ex){
					map_pin = getResources().getDrawable(R.drawable.car_empty_pin);

				}
				// Each callback creates a new marker for the same map view.
				MarkerOnMap mapMarker = new MarkerOnMap();
				mapMarker.setTargetedMapAndMarker(mapView, map_pin);
				mapMarker.updateLocation(location);
			}
		}

	}
	@Override
	public TourActivitiesDataModel getOrdinalDataToUpdate() {
		if(data != null){
			if(logType == 2){
				WayPointLocationShared sharedDb = (WayPointLocationShared)data.getData();
				sharedDb.setLocationSharedComment(comment.getText().toString());
			}
			
			return data;
		}
		else 
			return null;
	}
	@Override
	public int getSaveType() {
		return saveType;
	}
	@Override
	public Tour getTourDataToUpdate() {
		// This screen never changes tour-level data, so no Tour is returned.
		return null;
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Runs on every focus change, whether focus is gained or lost.
		if(gpsBarAdabtor != null)
		gpsBarAdabtor.startAnimation();
	}
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		System.gc();
		finish();
	}

}
