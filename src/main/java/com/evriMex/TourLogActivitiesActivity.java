/*
 * Shows one tour log entry and lets the user edit and save its comment and rating. The entry is
 * handed over through the application's temporary object. onCreate picks a layout and a branch by
 * entry type (0 POI, 1 picture, 3 comment, 4 status), fills the views and starts a
 * TourLogLocationWeatherRetrieverTask. The activity passes itself to that task, to
 * ImageLoaderFromWebOperations and to TourLogSaveListener, whose callback interfaces it
 * implements. Results come back through updateViewWith_Address_Weather, updateViewWithTour and
 * updateImageView. The save listener reads the edits back through getOrdinalDataToUpdate,
 * getTourDataToUpdate and getSaveType, and status entries edit the tour's own start or end comment
 * instead of the entry.
 */
package com.evriMex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.ImageLoaderFromWebAdabtor;
import com.evriMex.Adabtors.TourLogLocationWeatherRetriver;
import com.evriMex.Adabtors.TourLogSaveAdabtor;
import com.evriMex.DBServiceTasks.TourLogLocationWeatherRetrieverTask;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.controllers.TourLogSaveListener;
import com.evriMex.externelServiceTasks.ImageLoaderFromWebOperations;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.evriMex.serviceModel.TourNavigationData;
import com.evriMex.serviceModel.WeatherServiceModel;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

public class TourLogActivitiesActivity extends MapActivity implements TourLogLocationWeatherRetriver , TourLogSaveAdabtor,
																		ImageLoaderFromWebAdabtor{

	private static String DEBUG= "TourLogActivitiesActivity";
	/**
	 * Entry type read from the data model; it fixes the layout, the onCreate branch and which
	 * fields getOrdinalDataToUpdate writes back.
	 */
	private int logType = 0;
	private TourActivitiesDataModel data = null;
	/**
	 * Chooses between the tour's start and end comment; it stays true unless a status entry is an
	 * end, pause or resume.
	 */
	private boolean isTourStartedActivity = true;
	
	private TextView addressText = null;
	private TextView temperatureText = null;
	private ImageView temperatureState = null;
	private RatingStarAdapter rating = null;
	private EditText comment = null;
	ImageView poiImage= null;
	RelativeLayout poiLayout= null;
	/**
	 * Read by the save listener through getSaveType: 3 for ordinary entries, 1 for tour start, 2
	 * for tour end and -1 for pause or resume, where the save button is hidden.
	 */
	private int saveType = 0;
	private boolean isPausedOrResumed = false;
	TourLogSaveListener saveListener = null;
	private static final int MAX_IMAGE_SIZE = 512000;    // 0.5 mb 
	Button saveBtn = null;
	MapView mapView = null;
	GPSBarAdabtor gpsBarAdabtor = null;
	Tour tourDb = null;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		try
		{
		// The entry arrives through the application object, not the intent; TourLogListener stores
		// it there just before starting this activity.
		data = (TourActivitiesDataModel) ((CMTActivityBase)getApplication()).getTempObject();
        if (data == null)
        {
        	// With no entry there is nothing to show, so the activity closes before any layout is
        	// set, and the return keeps the rest of onCreate from running on null data.
        	onBackPressed();
        	return;
        }
        
        logType = data.getType();
        
        // POI entries use their own check-in layout; every other type shares the main layout,
        // whose containers are hidden below and reopened per type.
        if(logType == 0)
        {
        	setContentView(R.layout.tourlog_checkin);
        }
		else 
			setContentView(R.layout.tour_log_activity_main_layout);
		
		saveType = 3;
		
		
		// logo
		ImageView poiLogoImage= (ImageView) findViewById(R.id.POI_logo_image);
		// The logo starts blank, and only the POI branch sets a source logo.
		poiLogoImage.setImageBitmap(null);
		
		// save listener
		saveListener = new TourLogSaveListener(this,this);
		// save btn
		saveBtn = ((Button)findViewById(R.id.activity_save_button));
        saveBtn.setOnClickListener(saveListener);
        
        //address & text views
        addressText = (TextView)findViewById(R.id.time_altitude_address);
        addressText.setMovementMethod(new ScrollingMovementMethod());
        temperatureText =(TextView)findViewById(R.id.temperature_text);
        temperatureState =(ImageView)findViewById(R.id.weather_status);
        // comment
        comment = (EditText) findViewById(R.id.comment_text);
        
        // rating
    	rating = new RatingStarAdapter(1,this);
        // if tour is uploaded then dont allow to save
		if ( data!=null && data.isTourUploaded()) 
		{
			// disable Save button 
	        disableButton(getApplicationContext(), saveBtn);
		}
	
		FrameLayout maplayout = null;
		
		FrameLayout imagelayout = null;
		
		// maplayout and imagelayout are only looked up here, so they stay null for type 0; the
		// cases that use them (1, 3 and 4) are all non-zero.
		if (logType != 0)
		{
			// main title bar
			RelativeLayout title_bar = (RelativeLayout) findViewById(R.id.title_bar);
			 // map
			 maplayout =(FrameLayout)findViewById(R.id.map_container);
			 // image
			 imagelayout =(FrameLayout)findViewById(R.id.image_container);
			 // POI
			 poiLayout= (RelativeLayout) findViewById(R.id.poi_container);
			
			// hide all buttons of activities
			title_bar.setVisibility(View.GONE);
			maplayout.setVisibility(View.GONE);
			imagelayout.setVisibility(View.GONE);
			poiLayout.setVisibility(View.GONE);
			
			mapView =(MapView)findViewById(R.id.tour_log_mapView);
			MapController mapController = mapView.getController();
			JalteVia.setMapView(TourDBController.getInstance().getTourObject().getTourCategory(),mapView);
			// Configure the MapView with zoom controls. 
			mapView.setBuiltInZoomControls(true);
			// Set the default zoom level. 
			mapController.setZoom(16);
		}
		
		// An unknown type such as 2 falls to default and leaves all containers hidden.
		switch (logType)
		{
			// POI
			case 0 : 
				WayPointPOI poiData = (WayPointPOI)data.getData();
				
				// get MapView
				 mapView =(MapView)findViewById(R.id.tour_log_mapView);
				MapController POImapController = mapView.getController();
				JalteVia.setMapView(TourDBController.getInstance().getTourObject().getTourCategory(),mapView);
				// Configure the MapView with zoom controls. 
				mapView.setBuiltInZoomControls(true);
				// Set the default zoom level. 
				POImapController.setZoom(16);
				String tourCategory =TourNavigationData.getInstance().getTourCategory();
				Drawable map_pin = JalteVia.getTourPin(TourLogActivitiesActivity.this,tourCategory);
				MarkerOnMap mapMarker = new MarkerOnMap();
				mapMarker.setTargetedMapAndMarker(mapView,map_pin);
				// The POI pin is placed once from the entry's stored location, while comment and
				// status pins are placed later from the address callback.
				mapMarker.updateLocation(data.getLocation());
				// execute get address and weather
				TourLogLocationWeatherRetrieverTask weatherTask = new TourLogLocationWeatherRetrieverTask(this,
				getApplicationContext(),"WEATHER_AND_ADDRESS");
				// The lookup runs in the background, and its result lands in
				// updateViewWith_Address_Weather.
				weatherTask.execute(poiData.getWaypoint());
				Log.d(DEBUG, "POI waypoint id : " + poiData.getWaypoint().getWaypointID());
				setTitle(getResources().getString(R.string.tour_log_checkin_title));
				// load comment data
				comment.setText(poiData.getPOIComment());
				// load rating data
				rating.setRating((int)poiData.getPOIRate());
				// update POI view data
				updatePOIViewData(poiData);
				poiData.getPOIType().equalsIgnoreCase("1");
				
				setLogoImage(poiLogoImage, poiData.getPOISource(), true);
				break;
			
			// picture
			case 1 : 
				// Pictures store no rating, so the bar is hidden; a failed lookup is ignored so
				// the rest of the view still loads.
				try
				{
				LinearLayout ratingBar = (LinearLayout) findViewById(R.id.rating_bar);
				ratingBar.setVisibility(View.GONE);
				}
				catch(Exception e)
				{}
				// show image container
				imagelayout.setVisibility(View.VISIBLE);
				
				WayPointPicture pictureData = (WayPointPicture)data.getData();
				// execute get address and weather
				TourLogLocationWeatherRetrieverTask weatherTask1 = new TourLogLocationWeatherRetrieverTask(this,
				getApplicationContext(),"WEATHER_AND_ADDRESS");
				weatherTask1.execute(pictureData.getWaypoint());
				// image message to view
				ImageView pictureImage = (ImageView)findViewById(R.id.activity_image);
				// file path
				String filePath = pictureData.getPicturePath();
				
				setTitle(getResources().getString(R.string.tour_log_picture_title));
				// load comment data
				comment.setText(pictureData.getPictureComment());
				
				// The tour ID is found through the waypoint's tour and is used to tag the log file
				// lines and the bitmap load.
				int tourID = TourDBController.getInstance().getWayPointForWayPoint(pictureData.getWaypoint().getWaypointID()).getTour().getTourID();
				JalteVia.writeInLogFile(this, "onCreate", DEBUG, "tour : " + tourID + " url : " + filePath, tourID);

				Bitmap pic = JalteVia.getWellRotatedBitmap(filePath, MAX_IMAGE_SIZE, getApplicationContext(), tourID);
				// A null bitmap is logged and replaced by the no_image_available drawable, so the
				// image view never stays empty.
				if (pic != null)
				{
					pictureImage.setImageBitmap(pic);
				}
				else
				{					
					JalteVia.writeInLogFile(this, "onCreate", DEBUG, "failed to get image" , tourID);
					pictureImage.setImageDrawable(getResources().getDrawable(R.drawable.no_image_available));
				}
				
				break;
			
			// comment
			case 3 : 
				
				// show map container
				maplayout.setVisibility(View.VISIBLE);
				WayPointComment commentData = (WayPointComment)data.getData();
				TourLogLocationWeatherRetrieverTask weatherTask2 = new TourLogLocationWeatherRetrieverTask(this,
						getApplicationContext(),"WEATHER_AND_ADDRESS");
				weatherTask2.execute(commentData.getWaypoint());
				
					if(!commentData.isManualWayPoint())
						setTitle(getResources().getString(R.string.tour_log_Comment_title));
					else
						setTitle(getResources().getString(R.string.tour_log_manual_waypoint_title));

					// load comment data
					comment.setText(commentData.getCommentText());
					// load rating data
					rating.setRating((int)commentData.getCommentRate());
				break;
				
			// status	
			case 4 : 
				
				// show map
				maplayout.setVisibility(View.VISIBLE);
				WayPointStatus waypointStatus = (WayPointStatus)data.getData();
				TourLogLocationWeatherRetrieverTask weatherTask3 = new TourLogLocationWeatherRetrieverTask(this,
						getApplicationContext(),"WEATHER_AND_ADDRESS_AND_TOUR");
				weatherTask3.execute(waypointStatus.getWaypoint());
				
				// Status 4 marks the tour start and status 2 its end; each sets
				// isTourStartedActivity and saveType so the comment goes to the matching tour
				// field.
				if( waypointStatus.getStatus() == 4 )
				{
					isTourStartedActivity = true;
					saveType = 1;
					
					setTitle(getResources().getString(R.string.tour_log_tour_started));
					
				}
				else if (waypointStatus.getStatus() == 2)
				{
					isTourStartedActivity = false;
					saveType = 2;
					setTitle(getResources().getString(R.string.tour_log_tour_ended));
					
					
				}
				else
				{
					// Any other status is a pause or resume, which shows only place and weather:
					// save, rating and comment are hidden and saveType becomes -1.
					if (saveBtn != null)
						saveBtn.setVisibility(View.GONE);
					
					findViewById(R.id.rating_bar).setVisibility(View.GONE);
					comment.setVisibility(View.GONE);
					isPausedOrResumed = true;
					isTourStartedActivity = false;
					saveType = -1;
					
					// status 1 and 5 are pause events, the rest resume events
					if( (waypointStatus.getStatus() == 1)
							|| (waypointStatus.getStatus() == 5) )										
						setTitle(getResources().getString(R.string.tour_log_tour_paused));
					else
						setTitle(getResources().getString(R.string.tour_log_tour_resumed));
				}
				break;
				
			default:
				break;
			
		}
		}catch(Exception e)
		{
			// A failure anywhere in setup is only logged with its stack trace; the GPS bar below
			// is still built, so the screen can open partly filled.
			JalteVia.writeInLogFile(getApplicationContext(), false, DEBUG, e.toString(), JalteVia.getStackTrace(new Throwable(e)));
		}
		
		// Built outside the try so it runs whatever happened above; its animation starts in
		// onWindowFocusChanged.
		LinearLayout gps_layout_container = (LinearLayout)findViewById(R.id.gps_layout_container);
		gpsBarAdabtor = new GPSBarAdabtor(this , gps_layout_container);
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
	        	 
	        	 // The menu item reuses the save button's listener, so both paths save the same
	        	 // way; the null checks cover an onCreate that stopped early.
	        	 if (saveListener != null && saveBtn != null)
	        	 {
	        		 saveListener.onClick(saveBtn);
	        	 }
	        	 break;

	         default:
	        	 break;
	         }
	        
			// Every item, save included, returns false.
			return false;
	 }

	@Override
	protected boolean isRouteDisplayed() {
		// MapActivity requires this method; no route is drawn on this screen.
		return false;
	}

	/**
	 * Callback of the address and weather lookup; any argument may be null, and each non-null part
	 * updates only its own view.
	 */
	public void updateViewWith_Address_Weather( Date_Altitude_AddressServiceModel address, WeatherServiceModel weather , WayPoint wp)
	{
		if (address != null)
		{	
			String FullAddress =getResources().getString(R.string.location_default_address);
			
			// The default address text stays unless at least one part has text; empty parts keep
			// their slot, so city X, no county and street Y shows "X, , Y".
			if (!JalteVia.stringIsNullOrEmpty(address.getCity()) ||
					!JalteVia.stringIsNullOrEmpty(address.getCounty()) ||
					!JalteVia.stringIsNullOrEmpty(address.getStreet()))
				{
					FullAddress = (address.getCity() == null ? "" : address.getCity()) + ", " + (address.getCounty() == null ? "" : address.getCounty()) + ", " + (address.getStreet() == null ? "" : address.getStreet());
				}
			
			addressText.setText( FullAddress );
		}
		
		if (weather != null)
		{
			// The unit setting is read on every callback, so a changed setting applies to the next
			// lookup.
			SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE);
			if (Prefs.isFahrenheitUnit(sh))
			{
				// For Fahrenheit the text is parsed, converted and rounded, e.g. a converted 71.6
				// shows as "72 °F"; a non-numeric temperature makes parseDouble throw. Celsius
				// text is shown as received.
				Double tempInFahrenheit = Double.parseDouble(weather.getWeatherTemperature());
				tempInFahrenheit= JalteVia.getTempInFahrenheit(tempInFahrenheit);
				temperatureText.setText(Long.toString(Math.round(tempInFahrenheit))+" \u00B0F");
			}
			else
				temperatureText.setText(weather.getWeatherTemperature() + " \u00B0C");
			
			temperatureState.setImageDrawable(weather.getWeatherState());
		}
		// update map view for comment and status events
		if( (logType == 3 || logType == 4) && mapView != null && wp != null)
		{
			Location location = new Location("create");
			// Coordinates of the looked-up address win; without an address the waypoint's stored
			// position is used.
			if (address != null)
			{
				location.setLongitude(address.getLongitude());
				location.setLatitude(address.getLatitude());
			}
			else
			{
				// we take values from database
				location.setLongitude(wp.getLocationLong());
				location.setLatitude(wp.getLocationLat());
			}
			Drawable map_pin;
			// If the category pin cannot be loaded, the car pin is used instead.
			try
			{
				String tourCategory =TourNavigationData.getInstance().getTourCategory();
				map_pin = JalteVia.getTourPin(getApplicationContext(),tourCategory);
			}
			catch(Exception e)
			{
				map_pin = getResources().getDrawable(R.drawable.car_empty_pin);
			}
			MarkerOnMap mapMarker = new MarkerOnMap();
			mapMarker.setTargetedMapAndMarker(mapView,map_pin);
			mapMarker.updateLocation(location);
		}
	}

	/**
	 * update view with tour comment and rating
	 */
	public void updateViewWithTour(Tour tourDb) {
		// A null tour leaves the views and the stored tourDb unchanged.
		if( tourDb != null)
		{
			if ( isTourStartedActivity )
				comment.setText(tourDb.getTourStartComment());
			else
				comment.setText(tourDb.getTourEndComment());
			
			rating.setRating((int)tourDb.getTourRate());
			// getTourDataToUpdate later edits and returns this stored tour.
			this.tourDb = tourDb ;
		}
	}

	private void updatePOIViewData(WayPointPOI poiData)
	{
		// Sources 1 and 4 load the POI's address field as a page in the web view with JavaScript
		// on; every other source shows the preview container with image and name.
		if(poiData.getPOISource() == 1 || poiData.getPOISource() == 4)
		{
			RelativeLayout wikiContainer = (RelativeLayout) findViewById(R.id.wiki_view_text_container);
			wikiContainer.setVisibility(View.VISIBLE);
			
			WebView wikiView = (WebView) findViewById(R.id.wiki_view_text);
			WebSettings webSettings =  wikiView.getSettings();
	        webSettings.setJavaScriptEnabled(true);
			wikiView.loadUrl(poiData.getPOIAddress());
		}
		else
		{
			if(poiLayout !=null)
				poiLayout.setVisibility(View.VISIBLE);

			String imageSrc=poiData.getPOIImageURL();
			  // link to image
			if(imageSrc!=null && !imageSrc.equals(""))
			{
				// POI image view
				poiImage= (ImageView)findViewById(R.id.poi_preview_spotPicture);
				ImageLoaderFromWebOperations taskImage = new ImageLoaderFromWebOperations(this);		 
				taskImage.execute(poiData.getPOIImageURL());
			}
			// Name and address are joined by one space, and a null part appears as the text
			// "null".
			String Name_Address = poiData.getPOIName()+" "+poiData.getPOIAddress();
			
			if(Name_Address!=null && !Name_Address.equals(""))
			{
				TextView poiNameAddress= (TextView) findViewById(R.id.poi_preview_spotName);
				poiNameAddress.setMovementMethod(new ScrollingMovementMethod());
				poiNameAddress.setText(Name_Address);
			}
		}
	}
	/**
	 * Without an online source the app icon is shown; otherwise source codes 0 to 4 each pick
	 * their own logo, and any other code shows the no-image picture.
	 */
	private void setLogoImage( ImageView image , int source , boolean isOnlineTaken)
	{
		Drawable imageSrc;
		if(!isOnlineTaken)
			imageSrc= getResources().getDrawable(R.drawable.cmt_icon);
		else
		{
			switch(source)
			{
				case 0:
					imageSrc= getResources().getDrawable(R.drawable.foursquare);
					break;
				case 1:
					imageSrc= getResources().getDrawable(R.drawable.wiki);
					break;	
				case 2:
					imageSrc= getResources().getDrawable(R.drawable.qype);
					break;
				case 3:
					imageSrc= getResources().getDrawable(R.drawable.gowalla);
					break;
				case 4:
					imageSrc= getResources().getDrawable(R.drawable.yelp);
					break;
				default:
					imageSrc = getResources().getDrawable(R.drawable.no_image_available);
					break;
			}
		}
		image.setImageDrawable(imageSrc);		 
	}

	/**
	 * @return Values in current screen UI
	 */
	public TourActivitiesDataModel getOrdinalDataToUpdate() {
		
		// Copies the edited comment back into the entry for types 0, 1 and 3, and the rating for
		// types 0 and 3, as pictures show no rating bar; other types are returned unchanged. For
		// comments, the title also becomes the comment text, which the log list shows as row text.
		if (data != null)
		{
			switch(logType)
			{
				case 0:
					WayPointPOI poiDb = (WayPointPOI)data.getData();
					poiDb.setPOIRate(rating.getRating()).setPOIComment(comment.getText().toString());
					data.setData(poiDb);
					break;
										
				case 3:
					WayPointComment commentDb = (WayPointComment)data.getData();
					commentDb.setCommentRate(rating.getRating()).setCommentText(comment.getText().toString());
					data.setTitle(commentDb.getCommentText());
					data.setData(commentDb);
					break;
					
				case 1:
					WayPointPicture picDb = (WayPointPicture)data.getData();
					picDb.setPictureComment(comment.getText().toString());
					data.setData(picDb);
					break;
			}	
			return data;
		}
		else
			return null;
		
		
	}

	/**
	 * @return special save type for tour save. 
	 */
	public int getSaveType() {
		return saveType;
	}

	/**
	 * @return Values in current screen UI for tour
	 */
	public Tour getTourDataToUpdate() {
		// tourDb is set only by updateViewWithTour, so a tour callback must have arrived first;
		// the comment goes to the start or end field chosen in onCreate.
		if( isTourStartedActivity)
			tourDb.setTourStartComment(comment.getText().toString());
		else
			tourDb.setTourEndComment(comment.getText().toString());
		
		tourDb.setTourRate(rating.getRating());
		return tourDb;
	}

	/**
	 * update view with image 
	 */
	public void updateImageView(Drawable drawableImage) {
		// Callback of the web image load; poiImage is assigned in updatePOIViewData just before
		// that load starts.
		poiImage.setImageDrawable(drawableImage);
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		
		super.onWindowFocusChanged(hasFocus);
		// Restarts the GPS bar animation on every focus change, whether focus is gained or lost.
		if (gpsBarAdabtor != null)
		{
			gpsBarAdabtor.startAnimation();
		}
	}

	@Override
	public void onBackPressed() {
		// Besides leaving, this clears the picture from the image view and requests garbage
		// collection so a large bitmap can be freed; a missing view, as on the early exit from
		// onCreate, is ignored.
		super.onBackPressed();
		try
		{
			((ImageView)findViewById(R.id.activity_image)).setImageDrawable(null);
		}
		catch (Exception e) 
		{}
		
		System.gc();
		
		finish();
	}
	
	/**
	 * disable save button
	 */
	public static void disableButton(Context cx, Button btn) 
	{
		// Alpha 150 of 255 leaves the button about 59% opaque, on top of being disabled.
		btn.setEnabled(false);
		Drawable drawableImage = cx.getResources().getDrawable(R.drawable.button_alpha);
		drawableImage.setAlpha(150);
		btn.setBackgroundDrawable(drawableImage);
	}

}
