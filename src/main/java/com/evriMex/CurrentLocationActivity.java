/*
 * Map screen that obtains the device's current location. onCreate sets up the map and tour pin,
 * then starts two location requests through handleGettingGPSLocation, one with fine and one with
 * coarse accuracy, showing a progress dialog and starting a waiter. The first fix arriving in
 * postGPSLocationObtained, or the listener's temporary fix taken in notifyTimeOut, dismisses the
 * dialog, stops both requests, enables the save and check-in buttons and stores the location in
 * the application's second temp slot. When the tour is paused, no request is made and the location
 * is rebuilt from the stored waypoint. Weather and address results stored through setters are
 * rendered by updateWeatherView and updateLocationView, using units from the "globalSettings"
 * preferences.
 */
package com.evriMex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.DBServiceTasks.TourStatisticsDBTask;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.Weather;
import com.evriMex.controllers.ManualWayPointListener;
import com.evriMex.controllers.OneTimeLocationListner;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

public class CurrentLocationActivity extends MapActivity implements ExternelServiceAdabtor, WaitingNeederAdabtor
{
	private static final String debug = "CurrentLocationActivity";
	
	
	/**
	 * isNewLocationGot
	 */
	private volatile boolean isNewLocationGot = false;
	
	
	/**
	 * gpsProcessDialog //used to control app operations till we got a valid location
	 */
	ProgressDialog gpsProcessDialog = null;
	
	
	/**
	 * manListener
	 */
	ManualWayPointListener manListener = null; 
	
	
	Button saveManualBtn = null;
	Button checkinBtn		 = null;
	
	
	/**
	 * mapView
	 */
	MapView mapView  = null;
	
	/**
	 * locationTextView
	 */
	TextView locationTextView   = null;
	
	
	/**
	 * gpsBar
	 */
	LinearLayout gpsBar = null;
	GPSBarAdabtor gpsBarAdabtor = null;
	
	
	/**
	 * locationMgr
	 */
	private LocationManager locationMgr  = null;
	/**
	 * Paired with criteria2 (coarse) and gpsListener2, so a coarse provider can answer when no
	 * fine one is enabled.
	 */
	private LocationManager locationMgr2 = null;
	
	
	
	/**
	 * gpsListener
	 */
	OneTimeLocationListner gpsListener = null;
	/**
	 * Set by getGPSLocation for the coarse request; removed in removeLocationUpdates.
	 */
	OneTimeLocationListner gpsListener2 = null;
	
	
	
	/**
	 * locatin Object
	 */
	private Location location = null;
	
	
	/**
	 * others
	 */
	private Drawable weatherIcon = null;
	
	
	/**
	 * currentDate
	 */
	private String currentDate	        = "";
	
	
	/**
	 * locationModel
	 */
	private Date_Altitude_AddressServiceModel locationModel = null;
	
	
	Criteria criteria  = null;
	Criteria criteria2 = null;
	
	
	Drawable map_pin = null;
	/**
	 * Stays -1 if reading the tour's waypoint distance in onCreate throws.
	 */
	private float minDistance = -1;
	
	
	AnotherWaiter waiter = null;
	
	/**
	 * True for tour states 1 and 5; then no updates are requested and the location comes from the
	 * stored waypoint.
	 */
	private boolean isTourPaused = false;
	
	
	/**
	 * Built by setWeatherData and read by updateWeatherView.
	 */
	private volatile Weather containedWeather = null;
	
	
	private volatile WayPointComment containedComment = null;
	
	/**
	 * Kept so finish can dismiss a still-open comment popup.
	 */
	public CommentPopupDialog commentDialog = null;
	
	
	/**
	 * @return the locationModel
	 */
	public Date_Altitude_AddressServiceModel getLocationModel(){
		return locationModel;
	}

	
	/**
	 * @param locationModel the locationModel to set
	 */
	public void setLocationModel(Date_Altitude_AddressServiceModel locationModel){
		this.locationModel = locationModel;
	}

	
	/**
	 * @return the containedWeather
	 */
	public Weather getContainedWeather(){
		return containedWeather;
	}

	
	/**
	 * @param containedWeather the containedWeather to set
	 */
	public void setContainedWeather(Weather containedWeather){
		this.containedWeather = containedWeather;
	}

	
	/**
	 * @return the containedComment
	 */
	public WayPointComment getContainedComment(){
		return containedComment;
	}

	
	/**
	 * @param containedComment the containedComment to set
	 */
	public void setContainedComment(WayPointComment containedComment){
		this.containedComment = containedComment;
	}
	

	public Location getLocation(){
		return location;
	}


	/**
	 * Also mirrors the location into the application's second temp slot, as every path that sets
	 * the location in this class does.
	 */
	public void setLocation(Location location) {
		this.location = location;
		((CMTActivityBase)getApplication()).setTempObject2(location);
	}


	@Override
	public void onCreate(Bundle savedInstance){
		// Any failure during setup is logged and the activity finishes instead of showing a
		// half-built screen.
		try{
			super.onCreate(savedInstance);
		
			setContentView(R.layout.location_layout);
			
			((CMTActivityBase)getApplication()).setTempObject(null);
			
			locationTextView = (TextView) findViewById(R.id.location_time_altitude_address);
			locationTextView.setMovementMethod(new ScrollingMovementMethod());
		
		
			
			// create map View
			mapView = (MapView) findViewById(R.id.location_mapView);
			
			MapController mapController = mapView.getController();
	        
			//add default map to map view
			JalteVia.setMapView(TourDBController.getInstance().getTourObject().getTourCategory(),mapView);
	
			//setup map properties
			mapView.setBuiltInZoomControls(true);	
			mapController.setZoom(16); //initial zoom on the map
			
			
			// If the tour object or its category can't be read, the default car pin is used.
			try{
				minDistance = TourDBController.getInstance().getWAYPOINT_DISTANCE();
				String tourCategory = TourDBController.getInstance().getTourObject().getTourCategory();
				map_pin = JalteVia.getTourPin(this, tourCategory);
			}catch(Exception e){
				map_pin = getResources().getDrawable(R.drawable.car_empty_pin);
			}
			
			
			locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			criteria = new Criteria();
			criteria.setAccuracy( Criteria.ACCURACY_FINE );
			
			locationMgr2 = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			criteria2 = new Criteria();
			criteria2.setAccuracy(Criteria.ACCURACY_COARSE);
		
			int tourState = TourDBController.getInstance().getTourState();
			isTourPaused = (tourState == 1 || tourState == 5);
			// Must run after map_pin and minDistance are set, because each new listener captures
			// the map and pin and each request uses minDistance.
			handleGettingGPSLocation();
			
			manListener = new ManualWayPointListener(this);
			saveManualBtn = (Button)findViewById(R.id.location_save_waypoint_button);
			saveManualBtn.setOnClickListener(manListener);
			
			checkinBtn = (Button)findViewById(R.id.location_checkin_button);
			checkinBtn.setOnClickListener(manListener);
			
			// Both buttons start disabled, and only an obtained location enables them. The paused
			// branch below runs after this, so its enabling is not undone.
			disableButton(saveManualBtn);
			disableButton(checkinBtn);
			
			
			if(isTourPaused){
				
				WayPoint wp = TourDBController.getInstance().getWaypointObject();
				// "create" is the provider name; the coordinates, altitude and speed are copied
				// from the stored waypoint.
				location = new Location("create");
				location.setLatitude(wp.getLocationLat());
				location.setLongitude(wp.getLocationLong());
				location.setAltitude(wp.getLocationAltitude());
				location.setSpeed(wp.getLocationSpeed());
				
				postGPSLocationObtained(location);
				
				// getGPSLocation creates and stores gpsListener even when the tour is paused, so
				// the map and weather tasks still run on the rebuilt location.
				if(gpsListener != null){
					gpsListener.doMapWeatherTasks(location);
				}
			}
			
			LinearLayout gps_layout_container = (LinearLayout)findViewById(R.id.gps_layout_container);	
			gpsBarAdabtor = new GPSBarAdabtor(this, gps_layout_container);
			gpsBarAdabtor.show();
		}catch(Exception e){
			Log.e(debug, "onCreate failed", e);
			finish();
		}	
	}	
	
	
	
	/**
	 * Requests location updates from the best enabled provider for the given criteria.
	 * @return false if the tour is paused or no provider is available
	 */
	private boolean getGPSLocation(LocationManager locMgr, Criteria cri,OneTimeLocationListner listener){
		boolean isProviderOK = true;
		
		// A fresh listener is made on each call. It goes into gpsListener or gpsListener2
		// depending on whether the passed criteria is the same object as criteria.
		OneTimeLocationListner listener1 = new OneTimeLocationListner(this, this, locMgr, true);
		
		listener1.setMapAndMarkerMapsPerposes(mapView, map_pin);
		if(cri == criteria) gpsListener = listener1; else gpsListener2 = listener1;
		// When paused, the listener is still created but no updates are requested, and false is
		// returned.
		if(isTourPaused)
			isProviderOK = false;
		else
		{
			// With enabledOnly true, null means no enabled provider matches the criteria.
			String bestProvider = locMgr.getBestProvider(cri, true);
			if(bestProvider != null){
				listener1.setLocationProvider(bestProvider);
				// minTime 0 asks for updates as often as the provider delivers them.
				locMgr.requestLocationUpdates(bestProvider, 0, minDistance, listener1);
			}
			else
			{
				isProviderOK = false;
			}
			
		}
		return isProviderOK;
	}

	
	
	protected boolean isRouteDisplayed()
	{
		return false;
	}
	
	
	
	public void onResume() 
	{
		super.onResume();
		
		if(gpsBarAdabtor != null) {
			// Registers this screen's bar in a static slot before refreshing and animating it.
			GPSBarAdabtor.setLastOneGps(gpsBarAdabtor);
			gpsBarAdabtor.update();
			gpsBarAdabtor.startAnimation();
		}
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		
		// Re-publishes the last known location to the application slot when the activity comes
		// back from being stopped.
		if(location != null){
			((CMTActivityBase)getApplication()).setTempObject2(location);
		}
		
	}
	
	
	@Override
	public void finish() {
		
		// Closes the comment popup before the activity ends.
		if(commentDialog != null){
			commentDialog.dissmiss();
		}
		
		super.finish();
	}
	
	
	public void showCommentDialog(){
		// Both the OK button and the done key are handled by the same waypoint listener.
		commentDialog = new CommentPopupDialog(this, true);
		commentDialog.setOKOnClickListener(manListener);
		commentDialog.setDoneKeyListener(manListener);
		commentDialog.show();
	}
	
	
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Stops both requests and cancels the waiter, then clears both application temp slots.
		// Each step guards against null or exceptions, since setup may have failed part way.
		removeLocationUpdates();
		
		try{
			if(waiter != null)
				waiter.cancel(true);
			waiter = null;
		}catch(Exception e){
			
		}
		
		if(gpsProcessDialog != null){
			try{
				gpsProcessDialog.dismiss();
			}catch(Exception e){
				
			}
		}
		
		gpsListener = null;
		locationMgr = null;
		
		gpsListener2 = null;
		locationMgr2 = null;
		
		((CMTActivityBase)getApplication()).setTempObject(null);
		((CMTActivityBase)getApplication()).setTempObject2(null);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
	    MenuInflater mi = getMenuInflater();
	    mi.inflate(R.menu.refresh_menu, menu);
	    return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()){	
	    case R.id.refresh_menu_refresh:
	    	// Refresh starts a new round of requests, with a new dialog and waiter.
	    	handleGettingGPSLocation();
	    	break;
	    	
	    default:
	    	break;
	    }
		return false;
	}
	
	

	
	
	void removeLocationUpdates(){
		
		// Each removal has its own try, so a failure on one manager still lets the other be
		// removed.
		try{
			if(locationMgr2 != null){
				locationMgr2.removeUpdates(gpsListener2);
			}
		}catch(Exception e){
			
		}
		
		try{
			if(locationMgr != null){
				locationMgr.removeUpdates(gpsListener);
			}
		}catch(Exception e){
			
		}
	}

	
	
	public void postGPSLocationObtained(Location location){
		// The flag is set first so a later notifyTimeOut does nothing. Both requests are removed
		// because one fix is enough.
		isNewLocationGot = true;
		
		if(gpsProcessDialog != null){
			try{
				gpsProcessDialog.dismiss();
			}catch(Exception e){
				
			}	
		}
		
		removeLocationUpdates();			
		enableButton(saveManualBtn);
		enableButton(checkinBtn);
		
		this.location = location;
		
		((CMTActivityBase)getApplication()).setTempObject2(location);
		
		try{
			if(waiter != null)
				waiter.cancel(true);
			waiter = null;
		}catch(Exception e){
			
		}
		
	}
	
	
	public void setWeatherData(WeatherServiceModel weatherModel){
		
		if(weatherModel != null){
			
			containedWeather = new Weather();
			// The temperature stays 0 if the service string isn't a number.
			float temperature = 0 ;
			try{
				temperature = Float.parseFloat(weatherModel.getWeatherTemperature());
			}catch(Exception e){
				
			}
			containedWeather.setWeatheTemperature(temperature).setWeatherPicture(weatherModel.getWeatherStateImageName());
			weatherIcon = weatherModel.getWeatherState();
		}
	}



	
	public void updateLocationView(){
		
		
		if(locationModel != null)
		{
			double altitude = 0;
			try{
				altitude = Double.parseDouble(locationModel.getAltitude());
			}catch(Exception e){
				
			}
			// The altitude string is divided by 1000 and then scaled by miles per kilometre; for
			// example, "1500" gives 1.5 km and about 0.932 miles.
			double altitudeKMs = altitude / 1000;
			
			double altitudeMiles = altitudeKMs * 0.621371192237;
			
			SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE); 
			boolean isMilesUnit = Prefs.isMilesUnit(sh);
			
			String distText = "";
			
			if(isMilesUnit){
				distText = altitudeMiles + " " + TourStatisticsDBTask.miles ;
			}else{
				distText = altitudeKMs + " " + TourStatisticsDBTask.kms ;	
			}
			
			String FullAddress = getResources().getString(R.string.location_default_address);
			// The composed address replaces the default text when any of city, county or street is
			// non-empty, with null parts shown as empty. For example, city "A", no county and
			// street "B" gives "A, " then a new line and "B".
			if (!JalteVia.stringIsNullOrEmpty(locationModel.getCity()) || 
				!JalteVia.stringIsNullOrEmpty(locationModel.getCounty())||
				!JalteVia.stringIsNullOrEmpty(locationModel.getStreet())) 
			{
				FullAddress =  (locationModel.getCity() == null ? "" : locationModel.getCity()) + ", " + (locationModel.getCounty() == null ? "" : locationModel.getCounty()) + "\n" + (locationModel.getStreet() == null ? "" : locationModel.getStreet());
			}
			
			locationTextView.setText(FullAddress);
	    }
	}
	
	
	
	public void updateWeatherView(){
		
		ImageView weatherImage = (ImageView) findViewById(R.id.location_weather_status);
		TextView weatherTextView = (TextView) findViewById(R.id.location_temperature_text);
		
		if(containedWeather != null)
		{
				
				SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE); 
				
				// Fahrenheit is rounded to a whole number; Celsius is shown as the raw float.
				if(Prefs.isFahrenheitUnit(sh)){
					weatherTextView.setText(Math.round( JalteVia.getTempInFahrenheit(containedWeather.getWeatheTemperature())) + " \u00b0F") ;
				}else{
					weatherTextView.setText(containedWeather.getWeatheTemperature() + " \u00b0C");
				}
		}
		
		// The icon is only replaced when one exists, so an earlier icon stays otherwise.
		if(weatherIcon != null)
		{
			weatherImage.setImageDrawable(weatherIcon);
		}
	}
	

	
	@Override
	public void setLocationData(Date_Altitude_AddressServiceModel locationModel) {
		this.locationModel = locationModel;
	}
	
	
	
	/**
	 * timeOut code
	 */
	public void notifyTimeOut(){
		// Acts only if no fix has arrived and a dialog was shown. handleGettingGPSLocation shows
		// it only when at least one request started.
		if(!isNewLocationGot && gpsProcessDialog != null){
			
			removeLocationUpdates();
			
			if(gpsProcessDialog != null){
				try{
					gpsProcessDialog.dismiss();
				}catch(Exception e){
					
				}
			}
			Location tmpLocation = null;
			
			// Falls back to the fine listener's temporary location only; if there is none, the
			// buttons stay disabled.
			if(gpsListener != null){
				tmpLocation = gpsListener.getTemperoryLocation();
			}
			
			if(tmpLocation != null){ 
				isNewLocationGot = true;
				enableButton(saveManualBtn);
				enableButton(checkinBtn);
				this.location = tmpLocation;
				((CMTActivityBase)getApplication()).setTempObject2(tmpLocation);
				gpsListener.doMapWeatherTasks(tmpLocation);
			}
		}
	}
	
	private void disableButton(Button btn) {
		btn.setEnabled(false);
		Drawable drawableImage = getResources().getDrawable(R.drawable.button_alpha);
		// Alpha 100 of 255 dims the disabled button.
		drawableImage.setAlpha(100);
		btn.setBackgroundDrawable(drawableImage);
	}
	
	private void enableButton(Button btn) {
		btn.setEnabled(true);
		btn.setBackgroundDrawable(getResources().getDrawable(R.drawable.button));
	}



	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if( gpsBarAdabtor != null ) {
			gpsBarAdabtor.startAnimation();
		}
	}
	

	
	/**
	 * Starts location requests on both managers and shows a progress dialog while waiting.
	 */
	private void handleGettingGPSLocation(){
		// Each call returns whether a request actually started. If neither did (paused, or no
		// provider), no dialog or waiter is created.
		boolean mgr1state = getGPSLocation(locationMgr, criteria,gpsListener);
		boolean mgr2state = getGPSLocation(locationMgr2, criteria2,gpsListener2);
		if(mgr1state || mgr2state){
			waiter = new AnotherWaiter(this);
			waiter.start();
			// Cleared so the timeout check applies to this new round of requests.
			isNewLocationGot = false;
			gpsProcessDialog = ProgressDialog.show(
					this, "", getResources().getString(R.string.getting_location_loading_text));
		}
	}
	
}
