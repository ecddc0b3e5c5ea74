/*
 * Shows a web-hosted live-tracking map in a WebView, centred on a position taken either from the
 * running tour's latest waypoint or from a fresh GPS fix. Once a position is known, ConstructURL
 * builds a base URL from the coordinates, language and stored access token and starts
 * LiveTrackingFriendsTask. constructMapOptionsView then fills the spinner (all users, the tour
 * team when on a tour, then friends) and builds the team id list. Picking a spinner entry sets
 * mapType and ids, and StartLoadPage appends them to the base URL and loads it. The flags
 * isLocationGot, isAlertShown, isProgressRunning and isclosed are shared by the GPS callbacks, the
 * 30-second AnotherWaiter timeout and the dialog helpers, so a late fix or callback does not
 * reopen dialogs or reload the map.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.Entities.Friend;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.TourTeamMember;
import com.evriMex.Entities.WayPoint;
import com.evriMex.controllers.OneTimeLocationListner;
import com.evriMex.externelServiceTasks.LiveTrackingFriendsTask;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity to show live tracking part in the website
 */
public class LiveTrackingActivity extends Activity implements WaitingNeederAdabtor,ExternelServiceAdabtor,AdapterView.OnItemSelectedListener{

	/**
	 * Log tag passed to every JalteVia.writeInLogFile call in this activity.
	 */
	private static final String debug = "LiveTrackingActivity";
	
	/**
	 * Sent as the &type= value; only ALL_TYPE omits the &ids= parameter in StartLoadPage.
	 */
	public static String  ALL_TYPE = "all";
	public static String  TEAM_TYPE = "team";
	public static String  FRIEND_TYPE = "friend";
	
	private String mapType ;
	/**
	 * PageURL is rebuilt from PageBaseURL on each StartLoadPage, so type and ids parameters never
	 * pile up across selections.
	 */
	private String PageURL;
	private  String PageBaseURL;
	private boolean isOnTour ;
	Spinner mapOptionSpinner ;
	Criteria criteria = null,criteria2=null;
	OneTimeLocationListner gpsListener,	gpsListener2;
	/**
	 * Stays -1 until handleGettingGPSLocation reads the waypoint distance; it is passed as the
	 * minimum distance of the location requests.
	 */
	private float minDistance = (float) -1;
	private LocationManager locationMgr=null,locationMgr2 =null;	
	private AnotherWaiter waiter  = null;
	/**
	 * Set by the first used fix; later fixes and the timeout check it so the map URL is built
	 * once.
	 */
	private boolean isLocationGot = false;
	private boolean isclosed = false;
	/**
	 * Once an alert is up, no new progress dialog is shown and incoming fixes are ignored.
	 */
	private boolean isAlertShown = false;
	private ProgressDialog processDialog = null;
	private boolean isProgressRunning = false;
	/**
	 * Friend ids in spinner order: spinner index i maps to liveTrackIDs.get(i - prefix).
	 */
	ArrayList<Integer> liveTrackIDs ;
	/**
	 * Number of fixed spinner entries before the friends: 2 (all, team) on a running tour, else 1
	 * (all).
	 */
	private int prefix;
	private String teamIds ;
    private String ids = "";

    
	private WebView myWebView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.live_tracking_layout);
		JalteVia.writeInLogFile(this, false ,debug,"onCreate","");
		
		 mapType = ALL_TYPE;
		 myWebView= (WebView) findViewById(R.id.custom_web_view);
		 myWebView.setWebViewClient(new MyWebViewClient());
		 WebSettings webSettings =  myWebView.getSettings();
		 webSettings.setJavaScriptEnabled(true);
		 webSettings.setBuiltInZoomControls(true);
		 webSettings.setSavePassword(true);
		
		 // get tour object
		 TourDBController controller = TourDBController.getInstance();
		 Tour currentTour = controller.getTourObject();
		 // A tour whose state is 2 counts as not running.
		 if(currentTour!=null&&currentTour.getTourState()!=2){
			 isOnTour = true;//current tour is running
             prefix = 2; // all + team
		 }else{
			 isOnTour = false;
             prefix = 1;// all
		 }
	     
		 // A fresh fix is requested when no tour is running or the last waypoint is old; otherwise
		 // the stored waypoint's coordinates are used at once.
		 if((!isOnTour)||controller.lastPointIsOld()) {
			 handleGettingGPSLocation();	 
		 }else{
			 JalteVia.writeInLogFile(this, false ,debug,"onCreate","no 30 sec passed since the last wp so will use it");
			 WayPoint wp = controller.getWaypointObject();
			 ConstructURL(wp.getLocationLat(),wp.getLocationLong());
		 }
		 
        // The spinner has no adapter until constructMapOptionsView runs.
        mapOptionSpinner = (Spinner) findViewById(R.id.options_spinner);

	}

	@Override
	protected void onResume(){
		super.onResume();
		JalteVia.handleAds(this);
	}
	@Override
	public void onItemSelected(AdapterView<?> parent, View arg1, int index,
			long id) {
		JalteVia.writeInLogFile(this, false ,debug,"onItemSelected","with index:"+index);		
		// Example on a tour (prefix 2): index 0 is all, 1 is team, 3 gives liveTrackIDs.get(1),
		// the second friend; off a tour, index 1 falls to the last branch and gives
		// liveTrackIDs.get(0).
		if(index==0){
		    mapType = ALL_TYPE;
		}else if(index==1 && isOnTour){
			mapType = TEAM_TYPE;
            ids = teamIds;
		}else{
            mapType = FRIEND_TYPE;
            ids =  ""+String.valueOf(liveTrackIDs.get(index-prefix));
        }
		showLoadingDialog(getString(R.string.loading_map));
		StartLoadPage();
	
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.live_tracking_menu, menu);
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		case R.id.live_tracking_refresh_item:
			JalteVia.writeInLogFile(this, false, debug, "onOptionsItemSelected", "refresh");
			showLoadingDialog(getString(R.string.loading_map));
			// Reload repeats the current URL; it does not rebuild it from the spinner state.
			myWebView.reload();
			break;
		case R.id.live_tracking_options_item:
			JalteVia.writeInLogFile(this, false, debug, "onOptionsItemSelected", "options");
            mapOptionSpinner.performClick();
			break;
		}
		return false;
	}
	private  class MyWebViewClient extends WebViewClient {
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) {
	        super.onPageStarted(view, url, favicon);
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) {
	    	JalteVia.writeInLogFile(LiveTrackingActivity.this, false, debug, "onPageFinished", "");
	    	super.onPageFinished(view, url);
			dismissLoadingDialog();
	    }
	    
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			JalteVia.writeInLogFile(LiveTrackingActivity.this, false, debug, "shouldOverrideUrlLoading", "open clicked url in browser");			
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
	    	view.getContext().startActivity(browserIntent);	    	
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			JalteVia.writeInLogFile(LiveTrackingActivity.this, false, debug, "onReceivedError", "errorCode="+errorCode+"&description="+description);			
			dismissLoadingDialog();
			// No error dialog once the user has backed out of the screen.
			if(!isclosed){
				JalteVia.showDialogMessage(LiveTrackingActivity.this, getString(R.string.error_connection_login_message_text));
			}
		}
	    
	}
	
	private void handleGettingGPSLocation(){
    	
		locationMgr = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
	
		locationMgr2 = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		criteria2 = new Criteria();
		criteria2.setAccuracy(Criteria.ACCURACY_COARSE);
		
		minDistance  = TourDBController.getInstance().getWAYPOINT_DISTANCE();
		
		// Fine and coarse requests run side by side; the alert is shown only when neither finds an
		// enabled provider.
		boolean mgr1state = getGPSLocation(locationMgr, criteria, gpsListener);
		boolean mgr2state = getGPSLocation(locationMgr2, criteria2, gpsListener2);
		
		if((!mgr1state)&&(!mgr2state)){
			showAlert(this, getString(R.string.gps_turned_off_message));
			return;
		}else{

			/**Timer for getting the gps location for 30 sec**/
			waiter = new AnotherWaiter(this);
			// 30000 ms; when it ends, AnotherWaiter reaches notifyTimeOut.
			waiter.setTimmer_period(30000);
			waiter.start();
			isLocationGot = false;
			showLoadingDialog(getString(R.string.getting_location_loading_text));
		}
    }
	private boolean getGPSLocation(LocationManager locMgr , Criteria cri, OneTimeLocationListner listener){
		boolean isProviderOK = true;
		// With enabledOnly true, null means no enabled provider matches the criteria.
		String bestProvider =locMgr.getBestProvider(cri, true);		
		if (bestProvider != null) {
			listener = new OneTimeLocationListner((LiveTrackingActivity) this,
                    (Activity) this, locMgr, true);
			((OneTimeLocationListner) listener).setLocationProvider(bestProvider);
			// The listener parameter is a local copy, so the new listener is stored in the field
			// picked by which criteria object was passed; removeLocationUpdates needs these fields
			// to unregister.
			if (cri == criteria)
				gpsListener = listener;
			else
				gpsListener2 = listener;
			// A minimum time of 0 asks for updates as often as the provider gives them.
			locMgr.requestLocationUpdates(bestProvider, 0, minDistance,listener);
		} else {
			isProviderOK = false;
		}
		return isProviderOK;
	}
	
	@Override
	public void postGPSLocationObtained(Location location) {
		// The first fix from either provider stops both; isLocationGot makes a second queued
		// callback a no-op.
		removeLocationUpdates();
		if(!isLocationGot){
			// A fix arriving after an alert (e.g. the timeout one) is dropped, so the map is not
			// loaded behind it.
			if(!isAlertShown){
				isLocationGot= true;
				dismissLoadingDialog();
				JalteVia.writeInLogFile(this, false ,debug,"postGPSLocationObtained" ,"wp gotten ,start constructing around me url");
				ConstructURL(location.getLatitude(),location.getLongitude());
				try{
					if(waiter !=null){
						waiter.cancel(true);
					}
					waiter = null;
				}catch(Exception e){}
			}
		}
	}
	
	/**Called to remove the location updates**/
	void removeLocationUpdates(){
		/**make sure to close all resources related of gps**/
		try{
			// Each removal has its own try so a failure on one manager still lets the other be
			// cleared.
			if(locationMgr2!=null)locationMgr2.removeUpdates(gpsListener2);
		}catch(Exception e){}
		try{
			if(locationMgr!=null)locationMgr.removeUpdates(gpsListener);
		}catch(Exception e){}
	}
	@Override
	public void notifyTimeOut() {
	
		removeLocationUpdates();
		dismissLoadingDialog();
		// A timeout after a fix was used only cleans up; the failure alert is only for the no-fix
		// case.
		if(!isLocationGot){
			JalteVia.writeInLogFile(this, false ,debug,"notifyTimeOut" ,"failed to get wp");
			showAlert(this, getString(R.string.failed_to_get_gps_point));
		}
	
	}
	private void ConstructURL(double latitude , double longitude){
		//Get User's access token
			SharedPreferences settings = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			// If no token is stored, string concatenation writes the text null into the URL.
			String accessToken = settings.getString("CMTAuthenticationToken", null);
		
		PageURL = getResources().getString(R.string.live_tracking_link);
		// Example: longitude 13.4, latitude 52.5 adds
		// "lng=13.4&lat=52.5&lang=...&access_token=..." to the link resource.
		PageURL+="lng="+longitude+"&lat="+latitude+"&lang="+getString(R.string.current_lang)+"&access_token="+accessToken;
		
		PageBaseURL = PageURL;
		//Start downloading all the user freinds
		LiveTrackingFriendsTask task = new LiveTrackingFriendsTask(this);
		task.execute();
		// Does nothing if a progress dialog is already up or an alert is shown.
		showLoadingDialog(getString(R.string.loading_map));
	}
	
	public void constructMapOptionsView(ArrayList<Friend> friendList){
		
		liveTrackIDs = new ArrayList<Integer>();
		// Example: on a tour with 3 friends the array has 5 entries, friends at indexes 2 to 4.
		String[] items = new String[prefix+friendList.size()];
		items[0] = getString(R.string.live_tracking_all_users);
		
		if(isOnTour) {
			items[1] = getString(R.string.live_tracking_tour_team);
		}

		for(int i=0; i<friendList.size();i++){
			items[i+prefix] = friendList.get(i).getName();
			liveTrackIDs.add(friendList.get(i).getFriendID());
		}
		
		ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_spinner_dropdown_item,items);

		spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mapOptionSpinner.setAdapter(spinnerArrayAdapter);
		mapOptionSpinner.setPrompt(getString(R.string.live_tracking_prompt));
		mapOptionSpinner.setOnItemSelectedListener(this);
				
		// Reset on each call; it stays empty when the tour has no team members.
		teamIds  = "";
        List<TourTeamMember> tourTeam = TourDBController.getInstance().getTeamMembersForATour(TourDBController.getInstance().getTourID());
		if(tourTeam==null || tourTeam.size()<1){
			return;
		}
		// Joins all ids but the last with commas, then adds the last: ids 4, 7, 9 give "4,7,9".
		for(int i=0; i<tourTeam.size()-1;i++){
			teamIds +=tourTeam.get(i).getFriendID()+",";
		}
		teamIds +=tourTeam.get(tourTeam.size() - 1).getFriendID();
	}
	
	@Override
	public void setWeatherData(WeatherServiceModel weatherModel) {
		
		
	}

	@Override
	public void updateWeatherView() {
	
		
	}

	@Override
	public void setLocationData(Date_Altitude_AddressServiceModel locationModel) {
		
		
	}
	
	@Override
	public void updateLocationView() {
		
		
	}

    public void StartLoadPage() {
        // Example: base URL + "&type=team&ids=4,7,9"; for all, only "&type=all".
        PageURL = PageBaseURL + "&type=" + mapType;
        if (!mapType.equalsIgnoreCase(ALL_TYPE)){
            PageURL += "&ids=" + ids;
        }

        boolean isThereInternet = JalteVia.ensureInternetConnection(getApplicationContext());
        if (isThereInternet){
            JalteVia.writeInLogFile(this, false, debug, "StartLoadPage", "start loading web page");
            myWebView.loadUrl(PageURL);
        } else {
            JalteVia.writeInLogFile(this, false, debug, "StartLoadPage", "there is no internet to start loading web page");
            // The alert's OK button finishes the activity.
            showAlert(this, getString(R.string.no_internet_message));
        }
    }

    private void showLoadingDialog(String message){
		try{
			// At most one progress dialog at a time.
			if((!isProgressRunning)&&(!isAlertShown)){
				isProgressRunning = true;
				processDialog = ProgressDialog.show(this, "", message);
				processDialog.setCancelable(false);
				
				processDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					    
			                // Back on the dialog stops GPS and the timer, marks the screen closed
			                // and finishes; returning true consumes every key, back or not.
			                if (keyCode == KeyEvent.KEYCODE_BACK) {
			                	LiveTrackingActivity.this.processDialog.dismiss();
			                	LiveTrackingActivity.this.processDialog = null;
			                	removeLocationUpdates();
			                	if(waiter!=null)waiter.cancel(true);
			                	isclosed = true;								
			                	finish();
			                	
			                }
			                return true;
					    }
					});
				
			}
		}catch(Exception e){}
	}
	private void dismissLoadingDialog(){
		// isProgressRunning is cleared only here, so after close a later showLoadingDialog stays
		// blocked.
		if(processDialog!=null&&!isclosed){
			processDialog.dismiss();
			isProgressRunning = false;
		}
	}
	@Override
    public void onBackPressed() {    	
		JalteVia.writeInLogFile(this, false ,debug,"onBackPressed" ,"");
		isclosed = true;
		super.onBackPressed();
    }
	
	public void showAlert(Context cx,String message){		
		dismissLoadingDialog();
		if(!isclosed){
			try {
				// Set before the dialog so pending fixes and loading dialogs are suppressed.
				isAlertShown = true;
			    AlertDialog.Builder builder = new AlertDialog.Builder(cx);
			    builder.setCancelable(false)
			    .setMessage(message)
			           .setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
			               public void onClick(DialogInterface dialog, int id) {
			                    dialog.dismiss();
			                    goToMain();
			               }
			           });
			    AlertDialog alert = builder.create();
			    alert.show();
			} catch (Exception e){
			} 
		}
	}
	private void goToMain(){		
		finish();
	}
}
