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
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.FacebookTwitterAdabtor;
import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.Weather;
import com.evriMex.controllers.OneTimeLocationListner;
import com.evriMex.controllers.ShareActivityListener;
import com.evriMex.controllers.TextFocusListener;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

/**
 * Gets one location fix, either fresh from the location managers or reused from the last stored
 * waypoint. It shows that fix on the map with its weather and address, and lets the user pick
 * email and social or portal targets. The share button is enabled only when a location has been
 * obtained and at least one target is on.
 */
public class ShareActivity extends MapActivity implements ExternelServiceAdabtor,  WaitingNeederAdabtor, FacebookTwitterAdabtor {
	private static final String debug = "ShareActivity";
	
	//the current location
	private Location location = null;
	//the weather icon drawble

	private Drawable weatherIcon = null;
	
	private String currentDate = "";
	
	//the model for the location
	private Date_Altitude_AddressServiceModel locationModel = null;
	
	//a flag to indicate if we got the GPS location or no
	private volatile boolean isNewLocationGot = false;
	
	
	private LocationManager locationMgr;
	/**
	 * Both managers come from the same system service. This one is paired with coarse criteria so
	 * a lower-accuracy provider can be requested alongside the fine one.
	 */
	private LocationManager locationMgr2;
	private boolean needToGetNewPoint;
	OneTimeLocationListner gpsListener;
	OneTimeLocationListner gpsListener2;
	Criteria criteria = null;
	Criteria criteria2 = null;
	/**
	 * Stays -1 unless the DB read in onCreate succeeds. It is passed as the minimum distance for
	 * location updates.
	 */
	private float minDistance = -1f;
	
	GPSBarAdabtor gpsBarAdabtor = null;
	Button shareBtn = null;
	MapView mapView = null;
	Drawable map_pin = null;
	TextView locationTextView = null;
	
	//the email button view
	Button emailBtn = null;
	
	//the facebook and twitter button controller
	FacebookTwitterButtonManager fbTwitterManager = null;
	
	//the progress dialg while getting the GPS location
	ProgressDialog gpsProcessDialog = null;
	
	//a flag for the location got before, the share button is enabled only if the location was got
	boolean isLocationGotBefore = false;
	
	//these flags keep the email and post to social state, the share button uses them once the location is got
	boolean isEnabledSettings = false;
	boolean isEmailOn = false;
	
	AnotherWaiter waiter = null;
	
	
	private boolean isTourPaused = false; //flag to check if the tour is paused or running
	
	public Date_Altitude_AddressServiceModel getLocationModel() {
		return locationModel;
	}
	public void setLocationModel(Date_Altitude_AddressServiceModel locationModel) {
		this.locationModel = locationModel;
	}
	
	
	/**
	 * Stays null until setWeatherData receives a non-null model. Until then updateWeatherView
	 * leaves the temperature text unchanged.
	 */
	private volatile Weather containedWeather = null;
	public Weather getContainedWeather() {
		return containedWeather;
	}
	public void setContainedWeather(Weather containedWeather) {
		this.containedWeather = containedWeather;
	}
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}
	
	@Override
	/** Called when the activity is first created. */
	protected void onCreate(Bundle icicle) {
	    super.onCreate(icicle);
	    JalteVia.writeInLogFile(this, false, debug, "onCreate", "");
	    setContentView(R.layout.share_layout_new);
	    
	    //get the time and address text view
	    locationTextView = (TextView)findViewById(R.id.share_time_altitude_address);
	    // Lets a long address scroll inside the text view.
	    locationTextView.setMovementMethod(new ScrollingMovementMethod());
	    
	    //build the map view 
	    mapView = (MapView) findViewById(R.id.share_mapView);
	 	MapController mapController = mapView.getController();
	 	String tourCategory = TourDBController.getInstance().getTourObject().getTourCategory();
	 	JalteVia.setMapView(tourCategory, mapView);
	 	mapView.setBuiltInZoomControls(true);
	 	mapController.setZoom(16); // Zoon 1 is world view
	 	
	 	//get the waypoint distance and the tour pin
	 	try{
	 		 // The distance and the pin are read inside one try. If the tour lookup fails, the car
	 		 // pin is used, and minDistance keeps -1 if this first call throws.
	 		 minDistance = TourDBController.getInstance().getWAYPOINT_DISTANCE();
	 		 
	 		 //get the category of the tour to know which image to show for it
	 		 String tourCate = TourDBController.getInstance().getTourObject().getTourCategory();
	 		 map_pin = JalteVia.getTourPin(this, tourCate);
	 	}catch (Exception e){
	 		//if an exception happened make it the car icon
	 		map_pin = getResources().getDrawable(R.drawable.car_empty_pin);
	 	}
	 	
	 	
	 	
	 	//the share button listener to handle the post to portal and update weather and ...
	 	ShareActivityListener shareListener = new ShareActivityListener();
	 	shareBtn = (Button)findViewById(R.id.share_button);
	    shareBtn.setOnClickListener(shareListener);
	    // Starts disabled; a location and at least one share target must both be present before it
	    // is enabled.
	    disableShareBtn();
	    
	    //set the email button listener
	    emailBtn = (Button)findViewById(R.id.email_button);
	    // Email starts off; EmailToggle flips isEmailOn and this background together.
	    emailBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.email_disabled));
	    emailBtn.setOnClickListener(new EmailToggle());		
		
	    
	    //get the buttons for facebook, twitter and portal post as objet of class of FacebookTwitterButtonManager
	    //in order to manage their behavior inside the interface
	    Button toggleFB = (Button)findViewById(R.id.facebook_button);
	    Button toggleTwitter = (Button)findViewById(R.id.twitter_button);
	    Button togglePortal = (Button)findViewById(R.id.portal_post_button);
		fbTwitterManager = new FacebookTwitterButtonManager(this);
		fbTwitterManager.mange(toggleFB, toggleTwitter, togglePortal);
		
		//get the location service manager and its listener also set its criteria
		locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
    	// Fine accuracy here and coarse for the second manager, so handleGettingGPSLocation can
    	// request both at once.
    	criteria.setAccuracy(android.location.Criteria.ACCURACY_FINE);
    	
		//get the location service manager and its listener also set its criteria
		locationMgr2 = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		criteria2 = new Criteria();
    	criteria2.setAccuracy(android.location.Criteria.ACCURACY_COARSE);
    	
    	//check if the last point is old so we need to get a new point
	    int tourState = TourDBController.getInstance().getTourState();
	    isTourPaused = (tourState == 1 || tourState == 5);
	    needToGetNewPoint = TourDBController.getInstance().lastPointIsOld() && !isTourPaused;
	    // Either request a fresh fix or reuse the stored last waypoint as the current location.
	    if(needToGetNewPoint){
	    	JalteVia.writeInLogFile(this, false, debug, "onCreate", "start to get new wp");
		    //handle the getting gps location logic
		    handleGettingGPSLocation();
	    }else{
	    	JalteVia.writeInLogFile(this, false, debug, "onCreate", "no 30 sec passed since the last wp so will use it");
	    	WayPoint wp = TourDBController.getInstance().getWaypointObject();
	    	// "create" only labels this Location built from stored waypoint values.
	    	location = new Location("create");
	    	location.setLatitude(wp.getLocationLat());
	    	location.setLongitude(wp.getLocationLong());
	    	location.setAltitude(wp.getLocationAltitude());
	    	location.setSpeed(wp.getLocationSpeed());
	    	
	    	//post the location as obtained to update the share button state
	    	postGPSLocationObtained(location);
	    	
	    	// On this path no updates are requested on this listener; it only draws the map and
	    	// fetches weather for the reused point.
	    	gpsListener = new OneTimeLocationListner(this, this, locationMgr, true);
			//also set the map view and the pin map to make the gps listner capable of build the rout if possible
			gpsListener.setMapAndMarkerMapsPerposes(mapView,map_pin);
			
			if(gpsListener != null){
	    		gpsListener.doMapWeatherTasks(location);
	    	}
	    	
	    }
		
	    ((EditText)findViewById(R.id.share_Comment)).setOnFocusChangeListener(new TextFocusListener());//set the text focus listner
	    
	    //build and show the gps status bar
	    LinearLayout gps_layout_container = (LinearLayout)findViewById(R.id.gps_layout_container);
	    gpsBarAdabtor = new GPSBarAdabtor(this, gps_layout_container);
	    gpsBarAdabtor.show();
	}
	/**
	 * Requests updates on both managers. The waiting dialog and the waiter are started only if at
	 * least one provider was available. If neither started, nothing is shown and the share state
	 * stays as it was.
	 */
	private void handleGettingGPSLocation() {
		boolean mgr1state = getGPSLocation(locationMgr, criteria, gpsListener);
		boolean mgr2state = getGPSLocation(locationMgr2, criteria2, gpsListener2);
			
		//if either one started then show the dialog and disabel the share to wait for the location manager
		if(  mgr1state || mgr2state ){
			//start the waiter thread
			waiter = new AnotherWaiter(this);
			waiter.start();
			
			// Reset before waiting so notifyTimeOut can tell that no fix has arrived for this
			// request.
			isNewLocationGot = false;
			gpsProcessDialog = ProgressDialog.show(this, "", getResources().getString(R.string.getting_location_loading_text));
			
		}
 
	}
     /**
      * Returns false without requesting anything when the tour is paused or no enabled provider
      * matches the criteria. Every call creates and registers a fresh listener.
      */
     private boolean getGPSLocation(LocationManager locMgr, Criteria cri, OneTimeLocationListner listener){
	    boolean isProviderOK= true;
	    
	    //Retrieve a location provider to initialise location.
    	OneTimeLocationListner listener1 = new OneTimeLocationListner(this,this,locMgr,true);
    	
    	//also set the map view and the pin map to make the gps listner capable of build the rout if possible
    	listener1.setMapAndMarkerMapsPerposes(mapView,map_pin);
    	if(cri == criteria) gpsListener = listener1; else gpsListener2 = listener1;
    	
	    if(isTourPaused) isProviderOK=false;
	    else{
	    	final String bestProvider = locMgr.getBestProvider(cri, true);
	    	if(bestProvider != null ){
	    		listener1.setLocationProvider(bestProvider);
	    		// A minimum time of 0 asks for updates as often as the provider gives them,
	    		// limited only by minDistance.
	    		locMgr.requestLocationUpdates( bestProvider, 0, Math.max(0f, minDistance), listener1);
	    	}else{
	    		isProviderOK = false;
	    	}
	    }
	    
	    return isProviderOK;
	}
	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this; false reports that no route is displayed.
		return false;
	}
	public String getShareComment(){
		EditText comment = (EditText)findViewById(R.id.share_Comment);
		return comment.getText().toString();
	}
	/**
	 * When the Twitter button (index 2) is enabled, this also stores the current choice as the
	 * last chosen option.
	 */
	public boolean isPostedToTwitter(){
		boolean result = fbTwitterManager.isPostToTwitter();
		//if the button enabled then change the last chosen option
		if(fbTwitterManager.isButtonEnabled(2)){
			Prefs.setLastChosenOption(getSharedPrefrences(),"twitter_last_chosen", result);
		}
		return result;
	}
	/**
	 * When the Facebook button (index 1) is enabled, this also stores the current choice as the
	 * last chosen option.
	 */
	public boolean isPostedToFacebook(){	
		boolean result = fbTwitterManager.isPostToFacebook();
		//if the button enabled the change the last chosen option
		if(fbTwitterManager.isButtonEnabled(1)){
			Prefs.setLastChosenOption(getSharedPrefrences(),"facebook_last_chosen", result);
		}
		return result;
	}
	public boolean isEmailOn(){
		return isEmailOn;
	}
	/**
	 * When the portal button (index 0) is enabled, this also stores the current choice as the last
	 * chosen option.
	 */
	public boolean isAutoPostOn(){
		boolean result = fbTwitterManager.isPostToPortal();
		//if the button enabled then change the last chosen option
		if(fbTwitterManager.isButtonEnabled(0)){
			Prefs.setLastChosenOption(getSharedPrefrences(),"portal_post_last_chosen", result);
		}
		return result;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JalteVia.writeInLogFile(this, false, debug, "onResume", "");
		//update the status bar and its animation
		if(gpsBarAdabtor != null){
			GPSBarAdabtor.setLastOneGps(gpsBarAdabtor);
			gpsBarAdabtor.update();
			gpsBarAdabtor.startAnimation();
		}
		//detect the states of social networks buttns
		if(fbTwitterManager != null){
			fbTwitterManager.detectISButtonsEnabled();
		}
		
		//handle the ads
		JalteVia.handleAds(this);
		
	}
	@Override
	protected void onDestroy() {		
		super.onDestroy();
		JalteVia.writeInLogFile(this, false, debug, "onDestroy", "");
		//remove any active location listner
		removeLocationUpdates();
		if(gpsProcessDialog != null){
			try{ gpsProcessDialog.dismiss(); }catch(Exception e){}
			gpsProcessDialog = null;
		}
		try{
			if(waiter != null) waiter.cancel(true);
		}catch(Exception e){}
		waiter = null;
		gpsListener = null;
		locationMgr = null;
		gpsListener2=null;
		locationMgr2=null;
	}
	
	
	 @Override
     public boolean onCreateOptionsMenu(Menu menu) {
		 
         super.onCreateOptionsMenu(menu);
         MenuInflater inflater = getMenuInflater();
         inflater.inflate(R.menu.refresh_menu, menu);
         return true;
     }
	 @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        
	        switch (item.getItemId()) {
    		case R.id.refresh_menu_refresh:
    			handleGettingGPSLocation();
    			break;
    		default:
    			break; 
	        	
	        }
			// Returning false lets normal menu processing continue. Refresh starts a new request
			// with its own dialog and waiter.
			return false;
	    }
	 /**
	  * Each removal has its own try, so a failure on one manager does not skip the other.
	  */
	 void removeLocationUpdates(){
		 try{
			 if(locationMgr2!=null)	locationMgr2.removeUpdates(gpsListener2);
		 }catch(Exception e){}
		 try{
			 if(locationMgr != null) locationMgr.removeUpdates(gpsListener);
		 }catch(Exception e){}
	 }
	 
	/**
	 * Marks a fix as obtained, closes the waiting dialog, stops updates, recomputes the share
	 * button and cancels the waiter. Because isNewLocationGot is now true, notifyTimeOut does
	 * nothing afterwards.
	 */
	public void postGPSLocationObtained(Location location){
		isNewLocationGot = true;
		isLocationGotBefore = true;
		if(gpsProcessDialog != null){
			try{
				// Any exception from dismiss is ignored so the rest of the update still runs.
				gpsProcessDialog.dismiss();
			}catch(Exception e){
				//not much to do here
			}
		}
		
		

		removeLocationUpdates();
		
		// Share stays disabled unless email or a social or portal option is on and a location has
		// been obtained.
		if(!(isEmailOn || isEnabledSettings) || !isLocationGotBefore){
			disableShareBtn();
		}else{
			enableShareBtn();
		}
		
		//set the location class variable
		this.location = location;
		try{
			if(waiter!= null) waiter.cancel(true);
			waiter = null;
		}catch(Exception e){}
		
	}
	
	/**
	 * sets the weather data and the weather icon
	 * from the given weather service model
	 * */
	public void setWeatherData(WeatherServiceModel weatherModel){
		if(weatherModel != null){
			// Stays 0 when the text is not a number, so an unparsable temperature shows as 0
			// degrees.
			float temperature = 0;
			try{
				temperature = Float.parseFloat(weatherModel.getWeatherTemperature());
			}catch(Exception e){
				//error while parsing
			}
			
			containedWeather = new Weather();
			containedWeather.setWeatheTemperature(temperature)
							.setWeatherPicture(weatherModel.getWeatherStateImageName());
			
			weatherIcon = weatherModel.getWeatherState();
		}
	}
	/**
	 * updates the location text view with the address
	 * of the location model
	 * */
	public void updateLocationView() {
		if(locationModel != null){
			String FullAddress = getResources().getString(R.string.location_default_address_refresh); //default address
			// The parts are joined only if at least one is non-empty; otherwise the default
			// refresh text stays. Example: city "A", county "", street "B" gives "A, ,B".
			if(!JalteVia.stringIsNullOrEmpty(locationModel.getCity()) ||
					!JalteVia.stringIsNullOrEmpty(locationModel.getCounty()) ||
					!JalteVia.stringIsNullOrEmpty(locationModel.getStreet())){
				//there is a valid data to display
				FullAddress = (locationModel.getCity() == null ? "" : locationModel.getCity()) + ", " + (locationModel.getCounty() == null ? "" : locationModel.getCounty()) + "," + (locationModel.getStreet() == null ? "" : locationModel.getStreet());
			}
			
			locationTextView.setText(FullAddress);
		}
		
	}
	@Override
	public void updateWeatherView() {
		TextView weatherTextView = (TextView) findViewById(R.id.share_temperature_text);
		ImageView weatherImage = (ImageView) findViewById(R.id.share_weather_status);
		
		if(containedWeather != null){
			// Mode 0 is MODE_PRIVATE; this is the same file that getSharedPrefrences opens.
			SharedPreferences sh = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			boolean isFahrenheit = Prefs.isFahrenheitUnit(sh);
			// The temperature is stored in Celsius. Fahrenheit is converted and rounded for
			// display, so 20.0 shows as "68 °F", while Celsius is shown unrounded as "20.0 °C".
			if(isFahrenheit)//if fagrenheit .. convert it and display it
				weatherTextView.setText(Math.round(JalteVia.getTempInFahrenheit(containedWeather.getWeatheTemperature())) + " " + (char) 0x00B0 + "F" );
			else//let it in cesuis
				weatherTextView.setText(containedWeather.getWeatheTemperature() + " " + (char) 0x00B0 + "C" );
		}
		
		if(weatherIcon != null)
			weatherImage.setImageDrawable(weatherIcon);
		
	}
	/**
	 * sets the location model
	 * @param locationModel
	 */
	public void setLocationData(Date_Altitude_AddressServiceModel locationModel){
		this.locationModel = locationModel;
	}
	/**
	 * Timeout path. It acts only while no fix has arrived and the dialog exists: it stops updates,
	 * closes the dialog and uses the gps listener's temporary location if there is one. Without a
	 * temporary location the share state is left as it was.
	 */
	public void notifyTimeOut(){
		
		if(!isNewLocationGot && gpsProcessDialog != null){
			
			removeLocationUpdates();
			//hide the loading message
			gpsProcessDialog.dismiss();

			//use the temporary location of the gps listener if found
			Location tmpLocation = null;
			if(gpsListener != null)
				tmpLocation = gpsListener.getTemperoryLocation();
			
			if(tmpLocation != null){

				isNewLocationGot = true;
				isLocationGotBefore = true;
				if(!(isEmailOn || isEnabledSettings) || !isLocationGotBefore){
					disableShareBtn();
				}else{
					enableShareBtn();
				}
				
				//build and set the location and weather view components (the text view and image view)
				location = tmpLocation;
				gpsListener.doMapWeatherTasks(tmpLocation);
				
			}
				
		}
	}

	public SharedPreferences getSharedPrefrences(){return getSharedPreferences("globalSettings", Context.MODE_PRIVATE);}
	
	@Override
	public void update_FB_Twitter_Portal_RelatedView(boolean isEbanbled){
		// Receives whether any social or portal option is on, then reapplies the share-button
		// rule.
		this.isEnabledSettings = isEbanbled;
		//enable the share only if email or a social option is on and the location was got
		if(!(isEmailOn || isEnabledSettings) || !isLocationGotBefore){
			disableShareBtn();
		}else{
			enableShareBtn();
		}
	}
	public void update_Email_RelatedView(boolean isEbanbled){
		this.isEmailOn = isEbanbled;
		//enable the share only if email or a social option is on and the location was got
		if(!(isEmailOn || isEnabledSettings) || !isLocationGotBefore){
			disableShareBtn();
		}else{
			enableShareBtn();
		}
	}
	
	private void enableShareBtn(){
		shareBtn.setEnabled(true);
		Drawable shareDrawable = getResources().getDrawable(R.drawable.button);
		shareBtn.setBackgroundDrawable(shareDrawable);
		
	}
	
	//disable share button
	private void disableShareBtn(){
		shareBtn.setEnabled(false);
		Drawable drawable = getResources().getDrawable(R.drawable.button_alpha);
		// An alpha of 100 out of 255 leaves the disabled background about 40% opaque.
		drawable.setAlpha(100);
		shareBtn.setBackgroundDrawable(drawable);
	}
	@Override
	public Context getContext() {
		return this;
	}
	/**
	 * Flips the email flag and its icon together, then reapplies the share-button rule.
	 */
	class EmailToggle implements View.OnClickListener{

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.email_button){
				if(isEmailOn) {isEmailOn = false; emailBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.email_disabled));}
				else {isEmailOn = true; emailBtn.setBackgroundDrawable(getResources().getDrawable(R.drawable.email_enabled));}
				//update the UI
				update_Email_RelatedView(isEmailOn);
			}
		}
		
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Restarts the bar animation whenever the window regains focus, for example after a dialog
		// closes.
		if(gpsBarAdabtor!=null){gpsBarAdabtor.startAnimation();}
	}

}
