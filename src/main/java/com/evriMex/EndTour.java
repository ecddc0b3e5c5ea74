/*
 * Shows the end-of-tour form for the tour held by TourDBController: name, rating stars, comment,
 * upload and hide-home toggles, Facebook/Twitter/portal buttons and a GPS status bar. onCreate
 * fills these in, attaching EndTourListener to the submit button and FacebookTwitterButtonManager
 * to the three share buttons. The public getters return the user's choices, and the three posting
 * getters also save the chosen option in the globalSettings preferences when that button is
 * enabled. The getters rely on fields that onCreate sets, so they must not run before it.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import jalteVia.JalteVia;
import jalteVia.Waiter;

import com.evriMex.Adabtors.CallBackAdapter;
import com.evriMex.Adabtors.FacebookTwitterAdabtor;
import com.evriMex.Adabtors.GPSLocationNeederAdabtor;
import com.evriMex.DBServiceTasks.TourStatisticsDBTask;
import com.evriMex.Entities.Tour;
import com.evriMex.controllers.EndTourListener;
import com.evriMex.controllers.TextFocusListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EndTour  extends Activity implements FacebookTwitterAdabtor, GPSLocationNeederAdabtor, CallBackAdapter{

	private static final String debug = "EndTour";
	
	private RatingStarAdapter rating;
	TextView tourDistance ;
	TextView  tourDuration;

	GPSBarAdabtor gpsBarAdabtor = null;
	FacebookTwitterButtonManager fbTwitterManager = null;
	ToggleButton uploadToggle = null;
	ToggleButton hideHomeToggle = null;

	
	public void onCreate(Bundle savedInstanceState) {
		// The tour name is read before super.onCreate and used later to fill in the name field.
		TourDBController tourController =  ((CMTActivityBase)this.getApplication()).getTourDBController();
		String tourName = tourController.getTourName();
		
		JalteVia.writeInLogFile(this,false,debug,"onCreate","");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.end_tour_new);

		// With no tour object, the rating starts at 0 stars.
		int tourRate = 0;
		if (TourDBController.getInstance().getTourObject() != null)
			tourRate = (int)TourDBController.getInstance().getTourObject().getTourRate();
		
		/* rating stars */
		rating = new RatingStarAdapter(tourRate, this);


		TextFocusListener focusListener = new TextFocusListener();
		EditText tourNameText = (EditText) findViewById(R.id.end_tour_nameEditText);
		// A tour still carrying the default name from preferences is shown instead with the name
		// tourNameByCity builds from its city.
		if (JalteVia.getSharedPrefrenceParam(this, "tour_default_name").equalsIgnoreCase(tourName))
		{
			tourName = tourController.tourNameByCity(tourName,this);
		}
		tourNameText.setText(tourName);

		EditText comment = (EditText) findViewById(R.id.end_tour_comment);
		comment.setOnFocusChangeListener(focusListener);

		Button button = (Button) findViewById(R.id.end_tour_SubmitButton);
		button.setOnClickListener(new EndTourListener());

		uploadToggle = (ToggleButton)this.findViewById(R.id.end_tour_uploadTourToggle);
		hideHomeToggle = (ToggleButton)this.findViewById(R.id.end_tour_hideHomeToggle);

		/* facebook, twitter and portal buttons */
		Button toggleFB = (Button) findViewById(R.id.facebook_button);
		Button toggleTwitter = (Button) findViewById(R.id.twitter_button);
		Button togglePortal = (Button) findViewById(R.id.portal_post_button);

		SharedPreferences sh = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
		
		// In test mode, upload is forced off and the toggle locked; isToUpload also rejects test
		// mode on its own.
		if (inTestMode) {
			uploadToggle.setChecked(false);
			uploadToggle.setEnabled(false);
		}
		fbTwitterManager = new FacebookTwitterButtonManager(this);
		fbTwitterManager.mange(toggleFB, toggleTwitter,togglePortal);

		

		LinearLayout gps_layout_container = (LinearLayout) findViewById(R.id.gps_layout_container);

		gpsBarAdabtor = new GPSBarAdabtor(this,gps_layout_container);
		gpsBarAdabtor.show();
		
		tourDuration= (TextView)findViewById(R.id.duration_text);
		tourDistance= (TextView)findViewById(R.id.distance_text);
		updateData();

	}

	/**
	 * Duration and distance are filled in only when ads are off and the screen is large; otherwise
	 * both views get height 0 and take no space. This path needs a non-null current tour.
	 */
	public void updateData()
	 {
		boolean isAdActive = JalteVia.isAdsEnabled(this);
		
		if ((!isAdActive) && (JalteVia.isLargeScreen(this)))
		   {
		
		Tour currentTour = TourDBController.getInstance().getTourObject();
		// Duration is the milliseconds since the tour started; for example, a start 90000 ms ago
		// passes 90000 to getHoursMinsSeconds.
		tourDuration.setText(TourStatisticsDBTask.getHoursMinsSeconds((System.currentTimeMillis() - currentTour.getTourStartDate().getTime())));
		
		// A null distance is replaced with 0.0 on the shared tour object itself, so the formatter
		// gets a number and the tour keeps 0.0 afterwards.
		if (currentTour.getTotalDistance() == null)
			currentTour.setTotalDistance(0.0);
		
		tourDistance.setText(distanceWithUnit(currentTour));
	  
	     // A Waiter is started with this activity and 1000 once the statistics have been shown.
	     Waiter waiter = new Waiter(EndTour.this, 1000);
	     waiter.execute();
		   }
		else
		{
		  tourDistance.setHeight(0);
		  tourDuration.setHeight(0);	
		}
	 }
	
	 public String distanceWithUnit(Tour currentTour)
	 {
		 getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		// Formats the tour's total distance through TourStatisticsDBTask, passing true and this
		// activity.
		return TourStatisticsDBTask.FormatTourTotalDistance(currentTour, true, this);
	 }
	
	private void exportDBfile() {
		File dbFile=new File(Environment.getDataDirectory() + "/data/com.evriMex/databases/evriMex.db");
		File exportDir = new File(Environment.getExternalStorageDirectory(), "");
	    if (!exportDir.exists()) {
	        exportDir.mkdirs();
	    }
	    File file = new File(exportDir, dbFile.getName());
		try {
			file.createNewFile();
			copyFile(dbFile, file);
		} catch (IOException e) {
		}
	}

	/**
	 * Copies the whole source through a channel transfer from offset 0 to its size, and closes
	 * both channels in finally.
	 */
	private void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

 public void onWindowFocusChanged(boolean hasFocus) {
 		super.onWindowFocusChanged(hasFocus);
 		// Starts the GPS bar animation on every focus change, whether gained or lost, once the bar
 		// exists.
 		if (gpsBarAdabtor != null)
 			gpsBarAdabtor.startAnimation();
 	}
 	
	@Override
	protected void onResume() {
		JalteVia.writeInLogFile(this,false,debug,"onResume","");
		super.onResume();
		// The share buttons' enabled state is checked again on every resume.
		if (fbTwitterManager != null)
			fbTwitterManager.detectISButtonsEnabled();
		JalteVia.handleAds(this);
	}

	public RatingStarAdapter getRatingStarsAdapter() {
		return rating;
	}
	
	/**
	 * The Twitter choice is saved under twitter_last_chosen only when button index 2 is enabled,
	 * so a disabled button never overwrites the stored choice. Facebook uses index 1 and the
	 * portal index 0.
	 */
	public boolean isPostedToTwitter() {
		boolean result = fbTwitterManager.isPostToTwitter();
		if (fbTwitterManager.isButtonEnabled(2))
			Prefs.setLastChosenOption(getSharedPrefrences(), "twitter_last_chosen", result);
		return result;
	}

	public boolean isHomeHidden()
	{
		return hideHomeToggle.isChecked();
	}
	
	public boolean isPostedToFacebook() {
		boolean result = fbTwitterManager.isPostToFacebook();
		if (fbTwitterManager.isButtonEnabled(1))
			Prefs.setLastChosenOption(getSharedPrefrences(), "facebook_last_chosen", result);
		return result;
	}

	public boolean isAutoPostOn(){
		boolean result = fbTwitterManager.isPostToPortal();
		if (fbTwitterManager.isButtonEnabled(0))
			Prefs.setLastChosenOption(getSharedPrefrences(), "portal_post_last_chosen", result);
		return result;
	}
	
	public boolean isToUpload() {
		SharedPreferences sh = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
		Tour currentTour = TourDBController.getInstance().getTourObject();
		// Non-short-circuit & evaluates all three parts. Upload needs no test mode, the toggle on,
		// and a tour not yet uploaded; for example, not test mode and toggle on but already
		// uploaded gives false. A null current tour throws here.
		return !inTestMode & uploadToggle.isChecked() & !currentTour.isTourIsUpload();
	}

	public boolean isTourActive() {
		Tour currentTour = TourDBController.getInstance().getTourObject();
		// state 2 marks an ended tour
		return (currentTour != null &&  currentTour.getTourState() != 2);
	}
	
	public String getEndTourComment() {
		EditText comment = (EditText) findViewById(R.id.end_tour_comment);
		String commentText = comment.getText().toString();
		String tourName = ((EditText) findViewById(R.id.end_tour_nameEditText)).getText().toString();
		Calendar currentDate = Calendar.getInstance();
		// Local time as day.month.year hour:minute, two digits each except the four-digit year.
		SimpleDateFormat formatter = new SimpleDateFormat("dd.MM.yyyy HH:mm");
		String nowDate = formatter.format(currentDate.getTime());
		
		
		// Joined with spaces: posted_tour, name, posted_tour_ended, posted_at_text, timestamp plus
		// a period, then a newline, posted_comment_title and the comment. An empty comment still
		// leaves the title line.
		String tmpStr = getResources().getString(R.string.posted_tour)+" "+
		                tourName+" "+getResources().getString(R.string.posted_tour_ended) +" "+
				        getResources().getString(R.string.posted_at_text)+" "+        
		          nowDate+".\n"+                         
				  getResources().getString(R.string.posted_comment_title)+" "                                                             
		+commentText;
		
		return tmpStr;
	}

	@Override
	public SharedPreferences getSharedPrefrences() {
		return getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
	}

	@Override
	public void update_FB_Twitter_Portal_RelatedView(boolean isEbanbled) {
		
	}

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Returns null if looking up the location service throws.
	 */
	@Override
	public LocationManager getLocationManager() {
		LocationManager manager = null;
		try
		{
			manager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}
		catch (Exception e) {
		}
		
		return manager;
	}

	@Override
	public void hideViews() {
		
	}
	
}
