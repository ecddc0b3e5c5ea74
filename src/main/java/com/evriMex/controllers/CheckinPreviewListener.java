/*
 * Runs the check-in button on the preview screen and the social posts that follow it. The POI's
 * source type picks the path: types 1 and 4 go straight to the comment box, while types 0, 2 and 3
 * start a Foursquare, Qype or Gowalla submit task when the local flag is "1". After any click,
 * postTo_TW_FB_Portal sends the check-in to whichever of the activity feed, Facebook and Twitter
 * the preview has enabled, using the tour name and the last waypoint's weather from
 * TourDBController.
 */
package com.evriMex.controllers;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;

import jalteVia.JalteVia;

import com.evriMex.CheckinPreview;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.Weather;
import com.evriMex.FoursquareCheckinSubmit;
import com.evriMex.GowallaCheckinSubmit;
import com.evriMex.POIDataAdapter;
import com.evriMex.QypeCheckinSubmit;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.externelServiceTasks.ActivityPosterTask;
import com.evriMex.externelServiceTasks.FacebookTwitterPosterTask;

public class CheckinPreviewListener implements View.OnClickListener{
	private static final String debug = "CHK_PREV_LIST";
	private SharedPreferences pref = null;
	/**
	 * Each task field is non-null while its submit was started and not cleared, which blocks a
	 * second submit to the same service.
	 */
	private FoursquareCheckinSubmit fours;
	private GowallaCheckinSubmit gowalla;
	private QypeCheckinSubmit qype;
	CheckinPreview checkin;
	
	public CheckinPreviewListener(CheckinPreview checkin){
		this.checkin = checkin;
		pref = checkin.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
	}
	
	@Override
	public void onClick(View v) {
		// The local type flag is "1" or anything else; every branch below rewrites it to exactly
		// "1" or "0", so a value such as "2" becomes "0".
		boolean isTaked = checkin.getDataObject().getTypeLocal().equalsIgnoreCase("1")? true:false;
		
		switch(checkin.getDataObject().getType()){
		case 1: 
		case 4:
			if(isTaked){
				checkin.getDataObject().setTypeLocal("1");
			} else {
				checkin.getDataObject().setTypeLocal("0");
			}
			checkin.showCommentBox();
			break;
		case 0: {
			if (isTaked) {
				// If a Foursquare task already exists the click does nothing here, though the
				// social posts below still run.
				if (fours == null) {
					checkin.getDataObject().setTypeLocal("1");
					checkin.getProgressDialogue(true).show();
					fours = new FoursquareCheckinSubmit(checkin);
					fours.execute(new POIDataAdapter[]{checkin.getDataObject()});
				}
			} else {
				checkin.getDataObject().setTypeLocal("0");
				checkin.showCommentBox();
			}
			break;
		}
		case 2: {
			if (isTaked) {
				if (qype == null) {
					checkin.getDataObject().setTypeLocal("1");
					checkin.getProgressDialogue(true).show();
					qype = new QypeCheckinSubmit(checkin);
					qype.execute(new POIDataAdapter[]{checkin.getDataObject()});
				}
			} else {
				checkin.getDataObject().setTypeLocal("0");
				checkin.showCommentBox();
			}
			break;
		}
		case 3: {
			if (isTaked) {
				if (gowalla == null) {
					checkin.getDataObject().setTypeLocal("1");
					checkin.getProgressDialogue(true).show();
					gowalla = new GowallaCheckinSubmit(checkin);
					gowalla.execute(new POIDataAdapter[]{checkin.getDataObject()});
				}
			} else {
				checkin.getDataObject().setTypeLocal("0");
				checkin.showCommentBox();
			}
			break;
		}		
		}
		// Runs after every branch, including when a submit was skipped because its task already
		// exists.
		postTo_TW_FB_Portal();
	}
	
	
	/**
	 * Weather comes from the tour's last waypoint; with no waypoint or no weather row, temperature
	 * and condition stay empty strings.
	 */
	private void postTo_TW_FB_Portal(){
			
		ActivityPosterTask task = null;
		FacebookTwitterPosterTask taskFB = null;
		FacebookTwitterPosterTask taskTW = null;
		
		WayPoint lastWaypoint = TourDBController.getInstance().getWaypointObject();
		
		Weather weatherDB = null;
		if(lastWaypoint != null ){
			weatherDB = TourDBController.getInstance().getWeatherForWayPoint(lastWaypoint);
		}
		
		String temperature = "";
		String weatherCondition = "";
		if(weatherDB != null){
			// The cast truncates, so 21.7 degrees becomes "21" and -3.9 becomes "-3".
			temperature = (int)weatherDB.getWeatheTemperature()+"";
			weatherCondition = weatherDB.getWeatherPicture();
		}
		String tourName = TourDBController.getInstance().getTourName();
		String name = checkin.getDataObject().getName();
		Location location = checkin.getDataObject().getLocationObject();
		// A missing name, an empty one or the literal text "null" is replaced by "POI".
		if(JalteVia.stringIsNullOrEmpty(name) || name.equalsIgnoreCase("null")){
			name = "POI";
		}
		// The three targets are checked independently, so one click can post to all of them.
		if(checkin.isAutoPostOn()){
			String message = checkin.getString(R.string.checkin_post_message_header) + " " +
					"\"" +tourName+ "\""+" "+
					checkin.getString(R.string.checkin_post_message_tail) +" "+name;
			task = new ActivityPosterTask(checkin.getApplicationContext(),location,temperature,weatherCondition, name, message, "checkin");
			task.execute();
		}
		if(checkin.isPostedToFacebook()){
			String message = checkin.getString(R.string.checkin_post_message_header) + " " +
					"\"" +tourName+ "\""+" "+
					checkin.getString(R.string.checkin_post_message_tail) +" "+name;
			taskFB = new FacebookTwitterPosterTask(checkin.getApplicationContext(), "FACEBOOK");
			taskFB.post(message, location, temperature, weatherCondition, name, 0, "");
		}

		if(checkin.isPostedToTwitter()){
			String message = checkin.getString(R.string.checkin_twitter_post_header) +
					checkin.getString(R.string.column_delimeter_text) + " "+
					name+", " +
					JalteVia.getLocationURLOnCMTMaps(checkin.getApplicationContext(), location);
			taskTW = new FacebookTwitterPosterTask(checkin.getApplicationContext(), "TWITTER");
			// Twitter gets a short message with a map link and no weather or POI name fields, and
			// passes 1 where Facebook passes 0.
			taskTW.post(message, location, "", "", "", 1, "");
		}
	}

	/**
	 * Cancels only the first non-null task in the order Foursquare, Gowalla, Qype; any later one
	 * stays running and referenced.
	 */
	public void closeAllOpenServices(){
		if(fours != null){
			fours.cancel(true);
			fours = null;
		}else if(gowalla != null){
			gowalla.cancel(true);
			gowalla = null;
		}else if(qype != null){
			qype.cancel(true);
			qype = null;
		}
	}

	/**
	 * Dropping the reference lets the next click start a new Foursquare submit.
	 */
	public void clearFoursquareService(){
		fours = null;
	}
	
}
