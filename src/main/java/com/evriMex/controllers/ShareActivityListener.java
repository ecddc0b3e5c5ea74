/*
 * Handles the share button on a ShareActivity by sending the current location to each channel the
 * user selected. The channels are the portal, Facebook, Twitter and e-mail, and each gets its own
 * message built from the tour name and an optional comment. Twitter and e-mail also get a link,
 * either to live tracking by the tour's GUID or to the location on a map. When any channel is
 * selected, the share is saved in the database, and notifyFinish then closes the dialog and the
 * Activity. The e-mail text adds the tour's duration, distance and average speed.
 */
package com.evriMex.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.view.View;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.DBServiceTasks.DBOperationManualWayPointTask;
import com.evriMex.DBServiceTasks.TourStatisticsDBTask;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.Weather;
import com.evriMex.Prefs;
import com.evriMex.R;
import com.evriMex.ShareActivity;
import com.evriMex.TourDBController;
import com.evriMex.externelServiceTasks.ActivityPosterTask;
import com.evriMex.externelServiceTasks.FacebookTwitterPosterTask;
import com.evriMex.externelServiceTasks.GoogleShortner;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class ShareActivityListener implements View.OnClickListener, DBOperationNeeder {

	private static final String debug = "ShareActivityListener";
	private ShareActivity act = null;
	private ProgressDialog processDialog=null;

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.share_button:

			// The view's context is taken to be the ShareActivity; this field is what getContext,
			// notifyFinish and the helpers below use.
			act = (ShareActivity) v.getContext();
			JalteVia.writeInLogFile(act, false, debug, "onClick","start sharing action");

			performShareAction(act);

			break;
		default:
			break;
		}
	}

	private void performShareAction(ShareActivity act) {
		// With no location nothing is shared or saved, and the Activity stays open.
		if (act.getLocation() != null) {
			boolean isFacebook = act.isPostedToFacebook();
			boolean isTwitter = act.isPostedToTwitter();
			boolean isEmailOn = act.isEmailOn();
			boolean isAutoPost = act.isAutoPostOn();
			
			String comment = act.getShareComment();

			Location location = act.getLocation();
			String tourName = TourDBController.getInstance().getTourName();

			Date_Altitude_AddressServiceModel locamodel = act.getLocationModel();
			String city_name = "";
			if (locamodel != null && locamodel.getCity() != null) {
				city_name = locamodel.getCity();
			}

			String weatherTemp = "";
			String weatherCondition = "";
			Weather weather = act.getContainedWeather();
			if (weather != null) {
				// The temperature is cut to whole degrees, so 21.8 is sent as "21".
				weatherTemp = String.valueOf((int) weather.getWeatheTemperature());
				weatherCondition = weather.getWeatherPicture();
			}

			if(isAutoPost){// post to new portal
				String message = act.getString(R.string.share_post_message_header) + " " +"\""+ tourName+"\"" ;
				String tempPostMessage;
				if (JalteVia.stringIsNullOrEmpty(comment)) {
					tempPostMessage = message;
				} else {
					tempPostMessage = message
							+ " "
							+ act.getResources().getString(
									R.string.facebook_comment_delimeter) + " "
							+ comment;
				}
				message = tempPostMessage;
				
				// Sends the location, weather, city and message to the portal under the type
				// "shared_location".
				ActivityPosterTask taskPoster = new ActivityPosterTask
				(
						act.getApplicationContext(),
						location,
						weatherTemp,
						weatherCondition,
						city_name,
						message,//post header
						"shared_location"
				);
				taskPoster.execute();
			}
			if (isFacebook) {
				FacebookTwitterPosterTask task = new FacebookTwitterPosterTask(
						act, "FACEBOOK");

				String messageFirstPart = act.getResources().getString(
						R.string.facebook_on_tour_text)+" "+"\""+ tourName+"\"" ;
					
				String tmpMessage ;
				if(JalteVia.stringIsNullOrEmpty(comment))
				{
					tmpMessage=messageFirstPart;
				}
				else
				{
					tmpMessage= messageFirstPart + " "
							+ act.getResources().getString(
									R.string.facebook_comment_delimeter) + " "
							+ comment;
				}
				
				// Facebook gets the weather and city; Twitter below passes empty strings for them
				// and 1 instead of 0 for the next argument.
				task.post(tmpMessage, location, weatherTemp, weatherCondition,
						city_name, 0, "");
			}

			if (isTwitter) {
				FacebookTwitterPosterTask task = new FacebookTwitterPosterTask(
						act, "TWITTER");

				String messageFirstPart = act.getResources().getString(
						R.string.twitter_on_tour_text);

				String tmpMessage ;
				
				
				Tour tour =TourDBController.getInstance().getTourObject();
				String ShortenedLink;
				
				if(tour.isLiveTracked()){
					// Dashes in the GUID become 'x' before it is put in the live tracking link;
					// doEmailAction builds the same link.
					String liveTrackingGuid = tour.getGUID().replace('-', 'x');
					String url = act.getResources().getString(R.string.live_tracking_url) + liveTrackingGuid;
					// make a request to short url service
					ShortenedLink = GoogleShortner.shortenURL2(act, url);
				}
				else
				{
					String url = JalteVia.getLocationURLOnCMTMaps(act.getApplicationContext() , location);
					// make a request to short url service
					ShortenedLink = GoogleShortner.shortenURL2(act, url);
				}
				if(JalteVia.stringIsNullOrEmpty(comment))
				{
					tmpMessage= messageFirstPart + ":"
							+"\n"+ShortenedLink;
				}
				else
				{
					tmpMessage = constructTwitterMsg (messageFirstPart,comment,ShortenedLink);
					// shorten the comment so the tweet fits in 140 characters
					int diff = tmpMessage.length()-140;
					// The comment loses diff + 3 characters and gets "..." appended, so the
					// message shrinks by exactly diff. For example, a 150-character message has
					// diff 10, and a 40-character comment is cut to 27 characters plus "...",
					// which gives 140. A comment shorter than diff + 3 becomes just "...", and the
					// message can then stay over 140.
					if(diff>0)
					{
						comment= comment.substring(0,Math.max(0, comment.length()-(diff+3)))+"...";
						tmpMessage = constructTwitterMsg (messageFirstPart,comment,ShortenedLink);
					}
				}
				
				task.post(tmpMessage, location, "", "", "", 1,"");
			}

			// send tour to mail
			if (isEmailOn) {
				// Runs before the database save; it only opens a chooser, so the save and finish
				// below go on in any case.
				doEmailAction();

			}

			// save the share in the DB when any option was selected
			if(isFacebook||isTwitter||isEmailOn||isAutoPost){
				processDialog = ProgressDialog.show(
						act,"",act.getResources().getString(R.string.saving_text));
				
				// prepare DB item
				WayPointLocationShared sharedDb = new WayPointLocationShared();
				sharedDb.setLocationSharedComment(comment)
				.setLocationSharedIsFacebook(isFacebook).setLocationSharedIsTwitter(isTwitter);
			
				DBOperationManualWayPointTask dbTask = new DBOperationManualWayPointTask(this, "LOCATION_SHARED");
				dbTask.createLocationShared(act.getLocation(), act.getLocationModel(), act.getContainedWeather(),sharedDb);				
				
			}

		}

	}

	//DBOperationNeeder methods
	@Override
	public Context getContext() {
		return act;
	}
	
	@Override
	public void notifyFinish() {
		if(processDialog!=null)
		{
			try{processDialog.dismiss();}catch(Exception ex){}
		}
		act.finish();
	}

	private void doEmailAction() {
		// Any exception is swallowed, so a failure here only means no e-mail chooser appears.
		try{
			JalteVia.writeInLogFile(act, false, debug, "onPostExecute","post location to mail");
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, act.getResources()
					.getString(R.string.share_email_subject_text));
			
			String comment =act.getShareComment();
			
			String tourName = TourDBController.getInstance().getTourName();

			String messageFirstPart = act.getResources().getString(
					R.string.facebook_on_tour_text)+" "+"\""+ tourName+"\"" ;
				
			
			String tmpMessage ;
			if(JalteVia.stringIsNullOrEmpty(comment))
			{
				tmpMessage=messageFirstPart;
			}
			else
			{
				tmpMessage= messageFirstPart + " "
						+ act.getResources().getString(
								R.string.facebook_comment_delimeter) + " "
						+ comment;
			}
			
			boolean isLiveTrackingOn = TourDBController.getInstance().getTourObject().isLiveTracked();
			
			if(isLiveTrackingOn)
			{
				Tour tour = TourDBController.getInstance().getTourObject();

				String liveTrackingGuid = tour.getGUID().replace('-', 'x');
				
				tmpMessage = tmpMessage + act.getResources().getString(
						R.string.live_tour_email_txt);
				
				tmpMessage = tmpMessage +"\n"+
						 act.getResources().getString(
						R.string.live_tracking_url) + liveTrackingGuid;
			}
			else
			{
				tmpMessage = tmpMessage +"\n"+
						JalteVia.getLocationURLOnCMTMaps(act.getContext(),act.getLocation()) ;
			}
			// Duration runs from the tour's start date to now and includes paused time, unlike the
			// speed below.
			Tour currentTour= TourDBController.getInstance().getTourObject();
			
			
			String duration = TourStatisticsDBTask.getHoursMinsSeconds(System.currentTimeMillis() -
					currentTour.getTourStartDate().getTime());
			
			// A missing total distance is written back into the tour object as 0.0 before it is
			// formatted.
			if(currentTour.getTotalDistance()==null){
				currentTour.setTotalDistance(0.0);
			}
			
			String distance = TourStatisticsDBTask.FormatTourTotalDistance(currentTour,false,act);
			String avgSpeed = GetAverageSpeed(currentTour);
					
			
			tmpMessage = tmpMessage +"\n\n"+act.getResources().getString(R.string.duration_text)+ " : "+duration;
			tmpMessage = tmpMessage +"\n"+act.getResources().getString(R.string.distance_text)+ " : "+distance;
			tmpMessage = tmpMessage +"\n"+act.getResources().getString(R.string.avg_speed_text)+ " : "+avgSpeed;
			
			tmpMessage = tmpMessage+"\n\n"+ act.getResources().getString(R.string.facebook_description_text);
			emailIntent.putExtra(Intent.EXTRA_TEXT,tmpMessage );
			
			act.startActivity(Intent.createChooser(emailIntent, ""));
		}
		catch(Exception ex){}
		return;

	}
	
	/**
	 * Works out speed over moving time only: time since the start, less the total paused time and
	 * any pause still going on.
	 */
	private String GetAverageSpeed(Tour tour) {
		
		String avgSpeed;
		
		SharedPreferences sh = act.getSharedPreferences("globalSettings",
				0);
		
		long pausedTimeTillNow = 0;
		
		// tour states 1 and 5 count the current pause as well
		if (tour.getTourState() == 1
				|| tour.getTourState() == 5) {

			pausedTimeTillNow = System.currentTimeMillis()
					- tour.getTourLastPausedTime().getTime();
		}

		long motionTime = System.currentTimeMillis()
				- tour.getTourStartDate().getTime()
				- tour.getTourTotalPausedTime() - pausedTimeTillNow;

		double totalDistanceKms = tour.getTotalDistance() / 1000;
		// motion time is in milliseconds, 3600000 ms per hour gives km per hour
		float averageSpeedKms = (float) ( (totalDistanceKms*3600000) / motionTime );

		float averageSpeedMiles = (float) (averageSpeedKms * 0.621371192237);

		DecimalFormat df2 = (DecimalFormat) NumberFormat
				.getNumberInstance(Locale.ENGLISH);
		df2.applyPattern("#0.00");
		
		if (Prefs.isMilesUnit(sh)) {
			// Parsing the text back drops trailing zeros, so "10.00" is shown as "10.0" before the
			// unit.
			avgSpeed = Float.parseFloat(df2.format(averageSpeedMiles))
					+ TourStatisticsDBTask.milesPerHour;
		} else {
			avgSpeed = Float.parseFloat(df2.format(averageSpeedKms))
					+ TourStatisticsDBTask.kmPerHour;
		}
		
		return avgSpeed;
	}
	
	/**
	 * Builds the text as the first part, the delimiter with no space before it, the comment, then
	 * the "at" text and the link, each separated by a space.
	 */
	String constructTwitterMsg (String messageFirstPart,String comment,String link){
		
		String tmpMessage= messageFirstPart  
				+ act.getResources().getString(
						R.string.facebook_comment_delimeter) + " "
				+ comment
				+" "+ act.getResources().getString(
						R.string.at_text) ;
		
		tmpMessage = tmpMessage+ " " + link;
		
		return tmpMessage;
	}
}
