/*
 * Collects a free-text comment and a star rating, shown next to a GPS status bar and Facebook,
 * Twitter and portal toggle buttons. One CommentListener handles both the keyboard editor action
 * and the save button. Whether saving is allowed depends on two things: the tour state read in
 * onCreate and the enabled state reported through update_FB_Twitter_Portal_RelatedView. Both
 * values are pushed into the listener. The isPosted methods and isAutoPostOn report each toggle's
 * choice and store it in the "globalSettings" preferences when that button is enabled.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.FacebookTwitterAdabtor;
import com.evriMex.Adabtors.GPSLocationNeederAdabtor;
import com.evriMex.Entities.Tour;
import com.evriMex.controllers.CommentListener;

public class CommentActivity extends Activity implements GPSLocationNeederAdabtor, FacebookTwitterAdabtor{
	
    private static final String debug = "CommentActivity";
	
	private TextView CommentsTextView = null;
	private RatingStarAdapter rating;
	/**
	 * Starts null and changes only through setLocation, so getLocation returns null until then.
	 */
	private Location location=null;
	
	GPSBarAdabtor gpsBarAdabtor=null;
	FacebookTwitterButtonManager fbTwitterManager=null;
	CommentListener commentListener = null;
	/**
	 * Holds the last value passed to update_FB_Twitter_Portal_RelatedView and stays false until
	 * that first call.
	 */
	boolean isEnabledSettings = false;
	/**
	 * Set once in onCreate: true only when a current tour exists and its state is not 2.
	 */
	boolean isTourOn = false;
	public Location getLocation() {
		return location;
	}
	public void setLocation(Location location) {
		this.location = location;
	}

	Button saveBtn = null;
	
	@Override      
	public void onCreate(Bundle savedInstanceState) {
		
    	
		JalteVia.writeInLogFile(this, false, debug, "onCreate", "");
		super.onCreate(savedInstanceState);  
		setContentView(R.layout.comments_layout_new); 
		
		// The rating starts at 0, so getRatingValue returns 0 until the user picks stars.
		rating =  new RatingStarAdapter(0, this);
		
		CommentsTextView = (TextView)findViewById(R.id.last_waypoint_comment);
		
		// Looks up the same view as CommentsTextView, typed as EditText so the listener receives
		// editor actions; getCommentText reads it back through the other field.
		EditText commentText = (EditText)findViewById(R.id.last_waypoint_comment);

		// A single listener serves both the keyboard action and the save button, so both paths
		// share the states later given to setCommentStates.
		commentListener = new CommentListener(this);
		commentText.setOnEditorActionListener(commentListener);
        
		saveBtn = (Button)findViewById(R.id.comments_save_button); 
		saveBtn.setOnClickListener(commentListener);

		Tour currentTour = TourDBController.getInstance().getTourObject();

		// tour state 2 means the tour is stopped
		if(currentTour == null || currentTour.getTourState() == 2 ){

			isTourOn = false;
        }
		else{
			isTourOn = true;
		}
        
        Button toggleFB = (Button)this.findViewById(R.id.facebook_button);
		Button toggleTwitter = (Button)this.findViewById(R.id.twitter_button);
		Button togglePortal = (Button)this.findViewById(R.id.portal_post_button);
		fbTwitterManager=new FacebookTwitterButtonManager(this);
		fbTwitterManager.mange(toggleFB, toggleTwitter, togglePortal);
        
        LinearLayout gps_layout_container =(LinearLayout)findViewById(R.id.gps_layout_container);
		gpsBarAdabtor=new GPSBarAdabtor(this, gps_layout_container);
		gpsBarAdabtor.show();

	}
	
	
	/**
	 * Returns the Twitter toggle's choice, saved under "twitter_last_chosen" only when
	 * isButtonEnabled(2) holds, so a disabled button leaves the stored value as it was. The
	 * Facebook and portal methods follow the same pattern with indexes 1 and 0.
	 */
	public boolean isPostedToTwitter() {
		boolean result=fbTwitterManager.isPostToTwitter();	
		if(fbTwitterManager.isButtonEnabled(2)){
			Prefs.setLastChosenOption(getSharedPrefrences(), "twitter_last_chosen", result);
		}
		return result;
	}
	public boolean isPostedToFacebook() {
		boolean result=fbTwitterManager.isPostToFacebook();	
		if(fbTwitterManager.isButtonEnabled(1)){
			Prefs.setLastChosenOption(getSharedPrefrences(), "facebook_last_chosen", result);
		}
		return result;
		
	}
	public boolean isAutoPostOn() {
		
		
		boolean result=fbTwitterManager.isPostToPortal();
        if(fbTwitterManager.isButtonEnabled(0)){
			Prefs.setLastChosenOption(getSharedPrefrences(), "portal_post_last_chosen", result);
		
        }
		return result;
	}
	
	
	
	@Override
	protected void onResume()
	{
		super.onResume();
		JalteVia.writeInLogFile(this, false, debug, "onResume", "");
		if (gpsBarAdabtor!=null)
		{
			// The bar is handed to GPSBarAdabtor.setLastOneGps on every resume, before it is
			// refreshed and its animation restarted.
			GPSBarAdabtor.setLastOneGps(gpsBarAdabtor);
			gpsBarAdabtor.update();
			gpsBarAdabtor.startAnimation();
		}

		if (fbTwitterManager!=null)
		{
			// Re-checks which toggle buttons are enabled each time the activity resumes.
			fbTwitterManager.detectISButtonsEnabled();
		}
	}
	
	protected void onDestroy(){
		super.onDestroy();
		JalteVia.writeInLogFile(this, false, debug, "onDestroy", "");
	}
	
	public String getCommentText()
	{
		
		// Reads the field shared with the EditText; an untouched field gives an empty string.
		String tmpStr = CommentsTextView.getText().toString();
		return tmpStr;
	}
	
	public int getRatingValue()
	{
		return rating.getRating();
	}

	public RatingStarAdapter getRatingStarsAdapter()
	{
		return rating;
	}
	@Override
	public Context getContext() {
		
		return this;
	}
	
	@Override
	public LocationManager getLocationManager() {
		// Returns null instead of throwing when the system service lookup fails.
		LocationManager manager = null;
		try {
			manager=(LocationManager)getSystemService(Context.LOCATION_SERVICE);
		}
		catch (Exception e) {
			
		}
		return manager;
	}
	
	@Override
	public void hideViews() {
	}
	
	
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (gpsBarAdabtor!=null)
		{
			gpsBarAdabtor.startAnimation();
		}
	}
	@Override
	public SharedPreferences getSharedPrefrences() {
		
		return getSharedPreferences("globalSettings", Context.MODE_PRIVATE);	
	}


	@Override
	public void update_FB_Twitter_Portal_RelatedView(boolean isEbanbled) {
		
		// Saving stays enabled when either flag is true. For example, isEbanbled false with
		// isTourOn true still enables the button; only both false disables it.
		isEnabledSettings = isEbanbled;
		commentListener.setCommentStates(isEnabledSettings, isTourOn);
		if(!isEnabledSettings && !isTourOn){
			disableSaveBtn();
		}
		else{
			enableSaveBtn();

		}
	}
	
	private void enableSaveBtn()
	{
		saveBtn.setEnabled(true);
		saveBtn.setBackgroundDrawable(getResources().getDrawable(
				R.drawable.button));
	}
	
	private void disableSaveBtn()
	{
		saveBtn.setEnabled(false);
		Drawable drawableImage = getResources().getDrawable(
				R.drawable.button_alpha);
		// An alpha of 100 out of 255 dims the background of the disabled button.
		drawableImage.setAlpha(100);
		saveBtn.setBackgroundDrawable(drawableImage);
	}
	
}
