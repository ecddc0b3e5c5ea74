/*
 * Shows a recorded tour on a map as grouped activity points and lets the user step through them
 * with start, previous, next and end buttons, moving one balloon over the map on each step. Data
 * either comes from the TourNavigationData singleton, when the tab host reports a positive tour
 * ID, or is fetched by a TourActivitiesExtractor that is given this activity as its listener. In
 * both cases the sorted list goes to a TourTrackDataGrouper, and setGroupedData starts a
 * TourTrackMapTask to draw the grouped result. groupedData and currentTrackIndex are shared by the
 * player and view callbacks. onPause writes the tour ID and grouped list back to the singleton,
 * and onResume regroups from it.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourActivityUtilitySelector;
import com.evriMex.Adabtors.TourBarNavigatorAdaptor;
import com.evriMex.Adabtors.TourUploadAdaptor;
import com.evriMex.Adabtors.TrackPlayerAdaptor;
import com.evriMex.DBServiceTasks.TourActivitiesExtractor;
import com.evriMex.DBServiceTasks.TourGpxConstructingTask;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.controllers.TourArchiveEditListener;
import com.evriMex.controllers.TourTrackViewListener;
import com.evriMex.controllers.TrackPlayerListener;
import com.evriMex.serviceModel.TourActivitiesComparer;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.evriMex.serviceModel.TourNavigationData;
import com.evriMex.serviceModel.TourTrackDataGrouper;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TourTrackActivity extends MapActivity implements TourActivitiesDataListener , TrackPlayerAdaptor , TourBarNavigatorAdaptor , TourUploadAdaptor {

	private final static String DEBUG = "TourTrackActivity";
	
	/**
	 * Menu states returned by getMenuState; each one selects a different options menu resource in
	 * onCreateOptionsMenu.
	 */
	private final static int ACTIVE = 1;
	private final static int UPLOADED = 2;
	private final static int NOT_UPLOADED = 3;
	/**
	 * Replaced by a new dialog on every load, reload or GPX export, and dismissed in
	 * setGroupedData and onResume with any exception from dismiss ignored.
	 */
	ProgressDialog processDialog = null;
	private MapView mapView = null;
	GPSBarAdabtor gpsBarAdabtor = null;
	/**
	 * Stays -1 until onCreate resolves it from the tab host, the application's temp object or
	 * TourDBController.
	 */
	private Integer tourID = -1;
	/**
	 * Index of the tour in the archive list; the delete and upload actions only run when it is
	 * zero or more.
	 */
	private int position_on_list = -1;
	
	private List<TourActivitiesDataModel> allData = null;
	/**
	 * setGroupedData stores a synchronized copy here and replaces the whole list on each delivery
	 * instead of changing it in place.
	 */
	private volatile List<TourActivitiesDataModel> groupedData = null;
	private List<WayPoint> wayPointsData = null;
	
	/**
	 * Index into groupedData of the point the balloon shows; updateViewToCurrentPlayed keeps it
	 * between 0 and size - 1.
	 */
	private int currentTrackIndex = 0;
	private TourTrackViewListener viewListener = null;
	private TourTrackMapTask trackTask = null;
	
	private TourActivitiesExtractor fetcher = null;
	private TourTrackDataGrouper dataGrouper = null;
	
	/**
	 * True when the tab host supplied a positive tour ID, so the lists are taken from
	 * TourNavigationData instead of being fetched.
	 */
	private boolean isNavigationType = false;
	private String navigationType = "";
	
	/**
	 * dataContainer is the singleton that a fetch fills; isReloading sends the next setGroupedData
	 * call down the reload path instead of drawing directly.
	 */
	TourNavigationData dataContainer = null;
	boolean isReloading = false;
	/**
	 * Unattached button passed as the clicked view to TourArchiveEditListener by the delete and
	 * upload actions.
	 */
	Button buttonOPtions = null;
	
	
	/** Called when the activity is first created. */
	  @Override
	protected void onCreate(Bundle icicle) {
		
		   JalteVia.writeInLogFile(this, false, DEBUG , "onCreate", "");
		   
		    super.onCreate(icicle);
		    setContentView(R.layout.tour_track_layout);
		    
			buttonOPtions = new Button(this);
		    isNavigationType = false;
		    mapView = (MapView) findViewById(R.id.map_view);
		    mapView.getController();
		    
		    JalteVia.setMapView(TourDBController.getInstance().getTourObject().getTourCategory() , mapView);

		   
		    mapView.setBuiltInZoomControls(true);
			// A positive ID from the tab host selects navigation mode; a non-positive one falls
			// back to the controller's current tour, and any exception here leaves navigation mode
			// off.
			try{
				tourID = TourTabsActivity.getInstance().getTourID();
				if(tourID > 0){
					isNavigationType = true;
				}
				else{
					tourID = TourDBController.getInstance().getTourID();
				}
			}
			catch(Exception e){
				isNavigationType = false;
			}
			
			// Outside navigation mode the application's temp object is tried first as the tour ID;
			// a failed cast or a null value falls back to the controller's current tour.
			if(!isNavigationType){
				try{
					tourID = (Integer) ((CMTActivityBase)getApplicationContext()).getTempObject();
				}
				catch(Exception e){
					tourID = TourDBController.getInstance().getTourID();
				}
			
				if(tourID == null){
					tourID = TourDBController.getInstance().getTourID();	
				}
				
		   TourActivitiesExtractor fetcher = new TourActivitiesExtractor(this,this,tourID);
		   fetcher.doWork();
			}
			else{
				// In navigation mode the lists another tab already built are reused from the
				// singleton, so no fetch is started.
				TourNavigationData navigationData = TourNavigationData.getInstance();
				tourID = navigationData.getTourID();
				position_on_list = navigationData.getIndex_on_list();
				allData = navigationData.getAllData();
				groupedData  = navigationData.getGroupedData();

			}
			
			// Stays visible until the grouped data reaches setGroupedData or is regrouped in
			// onResume.
			processDialog = ProgressDialog.show(this, "",getResources().getString(R.string.loading_text));
			
			
			// One listener instance serves all four player buttons.
			TrackPlayerListener listener = new TrackPlayerListener(this);
			Button button = (Button)findViewById(R.id.go_start_button);
			button.setOnClickListener(listener);
			button = (Button)findViewById(R.id.go_prev_button);
			button.setOnClickListener(listener);
			button = (Button)findViewById(R.id.go_next_button);
			button.setOnClickListener(listener);
			button = (Button)findViewById(R.id.go_end_button);
			button.setOnClickListener(listener);
		
			viewListener = new TourTrackViewListener(this);
			LinearLayout gps_layout_container = (LinearLayout)findViewById(R.id.gps_layout_container);
			gpsBarAdabtor = new GPSBarAdabtor(this , gps_layout_container);
			gpsBarAdabtor.show();
			
			// Existing navigation data is processed at once; onRetrievedDataLocalFn reuses
			// groupedData if the singleton held one and otherwise groups allData.
			if(isNavigationType){
				if(allData != null){
			       
					onRetrievedDataLocalFn(allData  , wayPointsData);
				}
			}
	    }

	
	@Override
	protected void onPause(){
		// If setPrevTab throws, prepareTourData is skipped too; the exception is swallowed so
		// super.onPause always runs.
		try{
			TourTabsActivity.getInstance().setPrevTab(0);
			 prepareTourData();
		}
		catch(Exception e){
			
		}
		super.onPause();
	}
    
    @Override
    protected void onResume(){
    	JalteVia.writeInLogFile(this, false, DEBUG , "onResume", "");
    	System.gc();
    	try {
			Thread.sleep(200);
		} catch (Exception e) {
		}
    	  // The previous group count lets the index be reset only when regrouping changed the
    	  // number of groups.
    	  int oldSize = 0;
    	  TourNavigationData navigationData = TourNavigationData.getInstance();
    	  // Only navigation mode takes the tour ID from the singleton, but allData is read from it
    	  // every time, so a fetch that stored data there is regrouped here.
    	  if(isNavigationType)
    		  tourID = navigationData.getTourID();
  		  allData = navigationData.getAllData();
    	 
    	  if(groupedData != null){
    		  oldSize = groupedData.size();
    	  }
    	  if(allData != null){
    		  processDialog.show();
    		  // groupData returns the grouped list directly, grouping relative to the singleton's
    		  // last waypoint.
    		  groupedData = new TourTrackDataGrouper(this , TourNavigationData.getInstance().getLastWaypoint()).groupData(allData);
    		  if(processDialog != null){
    			  try {
    				  processDialog.dismiss();
				} catch (Exception e) {		}
    		  }
    	  }
    	   
    	   if(groupedData != null){
    		   int newSize = groupedData.size();
    			List<Overlay> mapOverlays = mapView.getOverlays();
				
				// Overlays are cleared first; the existing map task then redraws the path and
				// bubbles for the new grouping.
				mapOverlays.clear();
				
				if(trackTask != null){
					trackTask.updatePathTrack();
					trackTask.updateBubblesView(groupedData);
				}
				// For example, going from 10 to 12 groups moves the index to 12 / 2 = 6, the
				// middle of the new list.
				if(oldSize != newSize){
					currentTrackIndex = newSize / 2; 
				}
				
				// The balloon is redrawn only after the user has already stepped through the track
				// in this tab host; otherwise only the path is shown.
				boolean isplayedBefore = false;
				try{
					isplayedBefore = TourTabsActivity.getInstance().isPlayedBefore();
				}
				catch(Exception e){
					
				}
				if(isplayedBefore)
					updateView(currentTrackIndex);
    		   
    	   }
    	 
    	 try{
    	     super.onResume();
    	 }
    	 catch(Exception e){
    		 
    	 }
		 // Registers this bar as the most recent GPS bar before refreshing and animating it.
		 if(gpsBarAdabtor != null){
			  GPSBarAdabtor.setLastOneGps(gpsBarAdabtor);
			 gpsBarAdabtor.update();
			 gpsBarAdabtor.startAnimation();
		 }
		 
		 JalteVia.handleAds(this);
    }
    
    
    @Override
    public void onBackPressed(){
    	JalteVia.writeInLogFile(this, false, DEBUG , "onBackPressed", "");
    	super.onBackPressed();
    	finish();
    }
    
    @Override
    protected void onDestroy(){
    	JalteVia.writeInLogFile(this, false, DEBUG , "onDestroy", "");
    	// Clears the application temp object, which onCreate reads as a tour ID, so a later screen
    	// does not pick up this tour from it.
    	super.onDestroy();
    	((CMTActivityBase)getApplicationContext()).setTempObject(null);
    }
 
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	super.onCreateOptionsMenu(menu);
        // getMenuState always returns one of the three states, so exactly one menu resource is
        // inflated.
        int state = getMenuState();
        switch(state){
		case ACTIVE:{
			getMenuInflater().inflate(R.menu.track_options_active_tour_menu, menu);
		}
		break;
		case UPLOADED:{
			getMenuInflater().inflate(R.menu.track_options_wo_upload_menu, menu);
		}
		break;
		case NOT_UPLOADED:{
			getMenuInflater().inflate(R.menu.track_options_menu, menu);
			// In test mode the upload item is shown but disabled; onOptionsItemSelected checks the
			// same preference again before uploading.
			SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE);
			boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
		   	if(inTestMode){
	    	    MenuItem item = menu.findItem(R.id.track_menu_upload);
	    	    item.setEnabled(false); 
	    	  }

		}
		break;
		  default:
				break;
			}
        
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
    	switch (item.getItemId())
		{
			case R.id.refresh_menu_refresh:
			{
				JalteVia.writeInLogFile(this, false, DEBUG , "onOptionsItemSelected", "refresh pressed");
				reloadTrackData();
			}
			break;
			case R.id.track_menu_delete:{
				JalteVia.writeInLogFile(this, false, DEBUG , "onOptionsItemSelected", "delete tour pressed");
				doTourDeleteAction();
			}
			break;
			 case R.id.track_menu_upload:{
				 JalteVia.writeInLogFile(this, false, DEBUG , "onOptionsItemSelected", "upload tour pressed");
				 SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE);
					boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
						if(!inTestMode){
							doTourUploadAction();
						}
			 }
		     break;
			 case R.id.track_menu_rename:{
				 JalteVia.writeInLogFile(this, false, DEBUG , "onOptionsItemSelected", "rename tour pressed");
				 doTourRenameAction();
			 }
			 break;
			 case R.id.track_menu_send_gpx:{
				 // The dialog is handed to the GPX task; once the file is built,
				 // postTourFileUploading opens the email action.
				 processDialog = ProgressDialog.show(this, "", getResources().getString(R.string.uploading_create_gpx_text));
          		TourGpxConstructingTask task = new TourGpxConstructingTask(this , this , processDialog ,false);
          		task.execute( TourDBController.getInstance().getTourByTourID(tourID));
			 }
		     break;
		     case R.id.track_menu_send_link:{
		    	 LogLongPressDialog.doEmailAction(this ,tourID ,false);
		     }
		  
		     default:
				break;
		}
			
			return false;
    }
    
    private int getMenuState(){
    	int result = 0;
    	
    	
    	boolean isActiveTour = false;
    	TourDBController tourController = TourDBController.getInstance();
    	// A tour counts as active only if it is the controller's current tour and is not paused;
    	// any other tour is looked up, and a tour missing from the database counts as not
    	// uploaded.
    	if(tourID == tourController.getTourID()){
    		 // tour state 2 means the tour is paused
    		 if(tourController.getTourState() != 2){
    			 isActiveTour = true;
    		 }
    	}
    	if(isActiveTour){
    		result = ACTIVE;
    	}
    	else{
 
    		Tour currTour = TourDBController.getInstance().getTourByTourID(tourID);
    		if(currTour != null){
    			if(currTour.isTourIsUpload()){
    				result = UPLOADED;
    			}
    			else{
    				result = NOT_UPLOADED;
    			}
    		}
    		else{
    			
    			result = NOT_UPLOADED;
    		}
    		
    	}
    	
    	
    	
    	return result;
    }
    
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}
	
	public void onRetrievedDataLocalFn(
			List<TourActivitiesDataModel> data  , List<WayPoint> wayPointsData ) {
		
		// Sorts the caller's list in place; in navigation mode that is the list held by the
		// singleton.
		Collections.sort(data,new TourActivitiesComparer(true)); 
		allData = data;
		if(fetcher != null){
			fetcher = null;
		}
		// With no grouped list yet, a grouper is started; an existing list goes straight to
		// setGroupedData to be drawn.
		if(groupedData == null){
		   	 TourTrackDataGrouper dataGrouper = new TourTrackDataGrouper(this,TourNavigationData.getInstance().getLastWaypoint());
		   	   dataGrouper.doWork(allData);
			}
		   	 else{
		   			   		  setGroupedData(groupedData);	
		   	  }
		   	 
	}
	
	
	@Override
	public Activity  getActivity(){
		return this;
	}
	

	@Override
	public void updateView(int index) {
		// A negative index is ignored; an index past the end throws inside the try and is
		// swallowed, so the map stays unchanged.
		if(index >= 0){
			try{
				// Marks the track as played so onResume redraws the balloon when the screen comes
				// back.
				TourTabsActivity.getInstance().setPlayedBefore(true);
			}
			catch(Exception e){
				
			}
			try{
		        currentTrackIndex = index;
		    	TourActivitiesDataModel currentData = groupedData.get(index);
		    	
		    	// type 6 marks the last known location entry
		    	boolean isEmpty = false;
		    	if(currentData.getType() == 6){
		    		isEmpty = true;
		    	}
		    	
		    	
		    	double latitude = currentData.getLocation().getLatitude();
		    	double longitude = currentData.getLocation().getLongitude();
		    	
		    	// GeoPoint takes microdegrees: a latitude of 48.137154 becomes 48137154, and the
		    	// int cast drops any remaining fraction.
		    	GeoPoint point = new GeoPoint((int)(latitude * 1E6), (int)(longitude * 1E6));
		    	MapView.LayoutParams layoutParams = new MapView.LayoutParams( MapView.LayoutParams.WRAP_CONTENT,
		    			  MapView.LayoutParams.WRAP_CONTENT, point, MapView.LayoutParams.BOTTOM_CENTER);
		    	layoutParams.mode = MapView.LayoutParams.MODE_MAP;
		    	int viewOffset = 20;
		    	MapBalloonOverlayView ballonView = null;
		    	// Normal points show their time as dd.MM.yyyy HH:mm and the activity icon, with
		    	// viewListener for taps; the last location point shows fixed text with no icon and
		    	// no listener.
		    	if(!isEmpty){
		    		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		    		String dateStr = formatter.format(currentData.getTimestamp());
		    		
		    		Drawable icon = TourActivityUtilitySelector.getActivityIcon(this , currentData);
		    		
		    		ballonView = new MapBalloonOverlayView( mapView.getContext(), viewOffset );
		    				ballonView.setData( dateStr,  icon,  isEmpty,  viewListener );
		    	}
		    	else {
		    		ballonView =  new MapBalloonOverlayView( mapView.getContext(), viewOffset );
		    				ballonView.setData( getResources().getString(R.string.tour_track_last_location_text), null, 
		    						isEmpty, 
		    						null);
		    	}
		    	
		    	Point p  = new Point();
		    	Projection projection = mapView.getProjection();
		    	
		    	p = projection.toPixels(point , p);
		    	int x = (int)getResources().getDimension(R.dimen.tooltip_height);
		    	p.y -= x;
		    	
				projection.fromPixels(p.x, p.y);
		     
		    	
		    	// Removing all views first keeps a single balloon on the map; the map then
		    	// animates to centre on the point.
		    	mapView.removeAllViews();
		    	mapView.addView(ballonView, layoutParams);
		    	mapView.postInvalidate();
		    	mapView.getController().animateTo(point);	
			}
			catch(Exception e){
				
			}
		}
	}
	
	@Override
	public void updateViewToCurrentPlayed(int type) {
		// A null or empty list is ignored. Previous at index 0 and next at the last index do
		// nothing; for example, with 5 groups at index 4, next stays at 4. Start and end always
		// select.
		if(groupedData != null && groupedData.size() > 0){
			int lastIndex = groupedData.size() - 1;
			// 0 = start, 1 = previous, 2 = next, 3 = end
			switch(type){
			case 0:{
				currentTrackIndex = 0;
				trackTask.selectItem(currentTrackIndex);
			}
				break;
			case 1:{
				if(currentTrackIndex > 0){
					currentTrackIndex --;
					trackTask.selectItem(currentTrackIndex);
				}
			}
					break;
			case 2:{
				if(currentTrackIndex < lastIndex){
					currentTrackIndex++;
					trackTask.selectItem(currentTrackIndex);
				}
			}
				break;
			case 3:{
				currentTrackIndex = lastIndex;
				trackTask.selectItem(currentTrackIndex);
			}
				break;
			default:
				break;
			}
			
		}
		
	}
    
	@Override
	public void viewCurrentActivity() {
		if(groupedData != null && groupedData.size() > 0){
			TourActivitiesDataModel currentData = groupedData.get(currentTrackIndex);
			int type = currentData.getType();
			// type 5 is a waypoint, type 2 a shared GPS location
			if(type == 5){
				((CMTActivityBase)getApplicationContext()).setTempObject(currentData.getData());
				try{
					TourTabsActivity.getInstance().setFromTrackToWayPointLog(true);
				}
				catch(Exception e){
					
				}
				Intent logIntent = new Intent(this , TourLog.class).putExtra("NAVIGATION_TYPE", "NAVIGATION_WAYPOINT");
		    	startActivity(logIntent);
			}
			else{
				((CMTActivityBase)getApplicationContext()).setTempObject(currentData);
				if(type == 2){
					startActivity(new Intent(this , TourLogLocationSharedActivity.class));
				}
				else{
					startActivity(new Intent(this , TourLogActivitiesActivity.class));
				}	
			}
			
	    	
		}
	}

	@Override
	public void setGroupedData(List<TourActivitiesDataModel> groupedData) {
		
     		// isReloading is cleared before semiOnCreate runs. semiOnCreate then reads this
     		// grouped list and the freshly fetched allData back from the singleton and calls
     		// setGroupedData again, and that call takes the drawing branch below.
     		if(isReloading){
     			isReloading = false;
     			List<TourActivitiesDataModel> dataGrouped = Collections.synchronizedList(new ArrayList<TourActivitiesDataModel>(groupedData));
     			dataContainer.setGroupedData( dataGrouped);
	    		   
	    		   
	    		   if(processDialog != null){
		    			  try {
		    				  processDialog.dismiss();
						} catch (Exception e) {		}
		    		  }
	    		   semiOnCreate();
     		}
     		else{
			// The drawing path centres the map on the first group, clears overlays and starts a
			// new map task with the car pin, the tour category and the last waypoint's ID; it
			// needs a last waypoint in the singleton. An empty list draws nothing, but the dialog
			// is still dismissed.
			this.groupedData = Collections.synchronizedList(new ArrayList<TourActivitiesDataModel>(groupedData));
			if(dataGrouper != null){
				dataGrouper = null;
			}
			
			if(this.groupedData != null && this.groupedData.size() > 0){
				GeoPoint here = new GeoPoint((int)(this.groupedData.get(0).getLocation().getLatitude() * 1E6),
						(int)(this.groupedData.get(0).getLocation().getLongitude() * 1E6));
				mapView.getController().animateTo(here);
				mapView.getOverlays().clear();
				trackTask = new TourTrackMapTask(this , mapView  , getResources().getDrawable(R.drawable.car_empty_pin) , 
						TourNavigationData.getInstance().getTourCategory() , TourNavigationData.getInstance().getLastWaypoint().getWaypointID());
				trackTask.setWayPointsDataForPath(TourNavigationData.getInstance().getWayPointsList());
				trackTask.execute(groupedData);
			}
			
			  if(processDialog != null){
	    			  try {
	    				  processDialog.dismiss();
					} catch (Exception e) {		}
			  }
     		}
			
		
		
	}

	

	@Override
	public Activity getBarActivity() {
		return this ;
	}

	@Override
	public int getType() {
		return 1;
	}
	

	@Override
	public void prepareTourData() {
		// Called from onPause so other tabs and onResume see the current tour and grouping.
		TourNavigationData tourData = TourNavigationData.getInstance();
    	
    	tourData.setTourID(tourID);
    	
    	tourData.setGroupedData( groupedData );
	}
	
	@Override
	protected void onRestart(){
		
    	super.onRestart();
    	
    }

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(gpsBarAdabtor != null){
			gpsBarAdabtor.startAnimation();
		}
	}
	
	@Override
	public void onRetrievedData(List<TourActivitiesDataModel> data , List<WayPoint> wayPointsData){
		// On a fresh fetch the sorted list is stored in the singleton as a synchronized copy. The
		// last element of wayPointsData becomes the last waypoint, and with an empty list the
		// previous one is kept. Grouping then runs against that waypoint.
		dataContainer = TourNavigationData.getInstance();
			
		Collections.sort(data,new TourActivitiesComparer(true));
		
		if(data != null){
			data = (List<TourActivitiesDataModel>)Collections.synchronizedList(new ArrayList<TourActivitiesDataModel>(data));
			dataContainer.setAllData(data);
		}
	
		
		if(wayPointsData != null){
			if(wayPointsData.size() > 0){
				dataContainer.setLastWaypoint(wayPointsData.get(wayPointsData.size() - 1));
			}
			
			
			dataContainer.setWayPointsList(Collections.synchronizedList(new ArrayList<WayPoint>(wayPointsData)));

		}
		
		
	   	 TourTrackDataGrouper dataGrouper = new TourTrackDataGrouper(this,dataContainer.getLastWaypoint());
	   	   dataGrouper.doWork(data);
	   	   
	   	   		  
	   	 
	}
	
	private void reloadTrackData(){
		 // Set before the fetch so that the grouped result reaches the reload path in
		 // setGroupedData.
		 isReloading = true;
	     processDialog = ProgressDialog.show(this, "",getResources().getString(R.string.loading_text));
	     
	     // The category is read before clearData and restored after it, together with the tour ID
	     // and list position, so the cleared singleton keeps them.
	     String tourCategory = TourNavigationData.getInstance().getTourCategory();
	     TourNavigationData.clearData();
	     dataContainer = TourNavigationData.getInstance();
	     dataContainer.setTourID(tourID);
	     dataContainer.setIndex_on_list(position_on_list);
	     dataContainer.setTourCategory(tourCategory);
	     
		 TourActivitiesExtractor fetcher = new TourActivitiesExtractor(this,this,tourID);
		 fetcher.doWork();	
	}
	
	private void semiOnCreate(){
		
		  TourNavigationData navigationData = TourNavigationData.getInstance();
 		  // Resets the index to the first group, reloads every field from the singleton and then
 		  // calls onResume directly to redraw, as when the screen returns to the foreground.
 		  currentTrackIndex = 0;
  		  tourID = navigationData.getTourID();
  		  position_on_list = navigationData.getIndex_on_list();
  		  allData = navigationData.getAllData();
  		  groupedData  = navigationData.getGroupedData();
  		 if(allData != null){
 	   	   		  onRetrievedDataLocalFn(allData  , wayPointsData);
 	   	 }
  		 
  		 onResume();
	}
	
	  private void doTourUploadAction(){
		  try{
		   // Runs only when the screen was opened from an archive list position; it hands the work
		   // to the archive's edit listener with argument 0, while delete passes 1. Any exception,
		   // including a failed cast of the parent, is swallowed.
		   if(position_on_list >= 0){
			   Tour tour = TourDBController.getInstance().getTourByTourID(tourID);
			   TourTabsActivity parentAct = (TourTabsActivity)getParent();
			   TourArchieveActivity act = TourArchieveActivity.getInstanse();
			   new TourArchiveEditListener(act, parentAct, position_on_list, tour, 0).onClick(buttonOPtions);
		  }
		  }
		  catch(Exception e){
			  
		  }
	   }
	  /**
	   * Kept as a field so that RenameTour, run from the dialog's button, can read the edited
	   * text.
	   */
	  private EditText nameField ;
	  private void doTourRenameAction(){
		  nameField = new EditText(this);
		  Tour tour = TourDBController.getInstance().getTourByTourID(tourID);
			// The field starts with the tour's current name, so confirming without edits writes
			// the same name back.
			nameField.setText(tour.getTourName());
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.rename_dialog_text))
			       .setCancelable(true)
			       .setView(nameField)
			       .setPositiveButton(getResources().getString(R.string.track_menu_rename_title), new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int id) {
						RenameTour();
						dialog.cancel();
						
					}
				});
				 
			AlertDialog alert = builder.create();
			alert.show();
			
	  }
	  
	  
      /**
       * The name changes in memory before it is persisted. On an SQLException the error is shown.
       */
      private void RenameTour(){
	
		String Tourname = nameField.getText().toString();
		Tour tour = TourDBController.getInstance().getTourByTourID(tourID);
		tour.setTourName(Tourname);
		TourTabsActivity.getInstance();
		try {
			Dao<Tour, Object> tourDao = TourDBController.getInstance().getTourDao();
			// The tour object was renamed above, so the update writes the new name to its database
			// row.
			tourDao.update(tour);
		} catch (SQLException e) {
			JalteVia.showDialogMessage(this, getString(R.string.rename_tour_failed_text));
		}
    }
      
  private void doTourDeleteAction(){
	   try{
		   if(position_on_list >= 0){
			   Tour tour = TourDBController.getInstance().getTourByTourID(tourID);
			   TourTabsActivity parentAct = (TourTabsActivity)getParent();
			   TourArchieveActivity act = TourArchieveActivity.getInstanse();
			   new TourArchiveEditListener(act, parentAct, position_on_list, tour, 1).onClick(buttonOPtions);
		  }
		  }
		  catch(Exception e){
			  
		  }
	   }
	  
@Override
public void postTourUploading(int Status) {
	
}

@Override
public void postTourImageUploading(int status) {
	
}

/**
 * Opens the email action once the GPX file is written. The portal ID is ignored.
 */
@Override
public void postTourFileUploading(int Status , String tourPortalID) {
	
	 // Email is opened only on success, with -1 and true, while the send-link menu item passes the
	 // tour ID and false.
	 if(Status == TourGpxConstructingTask.SUCCESSFUL_STATE)
	   LogLongPressDialog.doEmailAction(this ,-1 ,true);
}

@Override
public void postUploadTourLog(int status) {
	
}


@Override
public Context getContext() {
	return this;
}
}
