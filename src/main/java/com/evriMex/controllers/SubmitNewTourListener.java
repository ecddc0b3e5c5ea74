/*
 * Starts a new tour, either from the start button or from a direct call. When live tracking is on,
 * it first asks a live-tracking service to start and submits the tour only once the result
 * arrives. Both entry points store the adaptor and its context in fields that the result callback
 * and the dialogs read later, so one of them must run first. Submitting saves the tour through
 * StoreTour and builds start-of-tour messages from the tour name, type, city and weather. It posts
 * them to each enabled outlet and then flags the application to redirect to the main menu.
 */
package com.evriMex.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.View;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.LiveTrackerAdaptor;
import com.evriMex.Adabtors.SubmitNewTourAdabtor;
import com.evriMex.CMTActivityBase;
import com.evriMex.Entities.Weather;
import com.evriMex.R;
import com.evriMex.StoreTour;
import com.evriMex.SubmitNewTour;
import com.evriMex.externelServiceTasks.ActivityPosterTask;
import com.evriMex.externelServiceTasks.FacebookTwitterPosterTask;
import com.evriMex.externelServiceTasks.LiveTrackingSender;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;

/**
 * Implements LiveTrackerAdaptor so it can pass itself to LiveTrackingSender and take the outcome
 * in LiveTrackingResult.
 */
public class SubmitNewTourListener implements View.OnClickListener, LiveTrackerAdaptor {
	private Context context;
	private static final String debug = "SubmitNewTour_Listener";
	private ProgressDialog gpsProcessDialog;
	/**
	 * Kept as a field so the negative button's handler can dismiss the very alert it belongs to.
	 */
	AlertDialog alertNoPoint;
	private SubmitNewTourAdabtor submitNewTourAdabtor;

	@Override
	public void onClick(View v)
	{
		switch(v.getId()) {
		case R.id.submit_tour_start_tour_button:
			// The cast requires the clicked view's context to be a SubmitNewTour activity; any
			// other context throws ClassCastException.
			submitNewTourAdabtor = (SubmitNewTour)v.getContext();
			context = v.getContext();
			startTourAction();
			break;
		default:
			break;
		}
	}
	public void startSubmit(SubmitNewTourAdabtor submitTourAdabtor)
	{
		submitNewTourAdabtor = submitTourAdabtor;
		context = submitTourAdabtor.getContext();
		startTourAction();
	}
    
    private void startTourAction()
    {
    	// with live tracking, the tour is submitted only after the tracking start result arrives
    	if (submitNewTourAdabtor.isLiveTrackingOn()){
    		Location location = submitNewTourAdabtor.getLocation();
    		// getLocation must return non-null here, or getLatitude throws before any request is
    		// made.
    		LiveTrackingSender task=new LiveTrackingSender(location.getLatitude(),location.getLongitude(),this,"start",submitNewTourAdabtor.getTourName(),submitNewTourAdabtor.getTourPrivacy(),submitNewTourAdabtor.getTourType(),submitNewTourAdabtor.getGuid());
    		task.execute();
    		// The saving dialog is replaced by a live-tracking progress dialog, which
    		// LiveTrackingResult later dismisses.
    		submitNewTourAdabtor.dismissSavingTourDialog();
    		gpsProcessDialog = ProgressDialog.show(context,"",context.getResources().getString(R.string.start_livetracking_loading_text));
    	} else {
    		submitTour();
    	}
    }
    
    @Override
    public void LiveTrackingResult(boolean isSuccessed)
    {
    	// The dialog is null when this is called without startTourAction having shown it. Errors
    	// from dismiss are swallowed so the result is still handled.
    	if (gpsProcessDialog!=null)
    	{
    		try
    		{
    			gpsProcessDialog.dismiss();

    		}
    		catch (Exception e)
    		{

    		}
    	}
    	if (isSuccessed)
    	{
    		JalteVia.writeInLogFile(context,false,debug,"LiveTrackingResult","start live tracking sucess");
    		submitTour();
    	}
    	else
    	{
    		// On failure the alert cannot be cancelled, so the user must choose. Yes turns live
    		// tracking off and submits a plain tour. No only closes the alert and leaves the tour
    		// unsubmitted.
    		submitNewTourAdabtor.dismissSavingTourDialog();
        	JalteVia.writeInLogFile(context,false,debug,"LiveTrackingResult","start live tracking fail");
    		AlertDialog.Builder builder = new AlertDialog.Builder(context);
    		builder.setMessage(context.getResources().getString(R.string.failed_to_start_livetracking))
    		.setCancelable(false)
    		.setPositiveButton(context.getResources().getString(R.string.yes_text), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {    				
    				JalteVia.writeInLogFile(context,false,debug,"LiveTrackingResult","user choosed to start not live tour");
    				submitNewTourAdabtor.turnLiveTrackingOff();
    				submitTour();
    			}
    		});
    		builder.setNegativeButton(context.getResources().getString(R.string.no_text), new DialogInterface.OnClickListener() {
    			public void onClick(DialogInterface dialog, int id) {
    				alertNoPoint.dismiss();
    			}
    		});
    		alertNoPoint = builder.create();
    		alertNoPoint.show(); 			

    	}
    }

	@Override
	public Context getContext() 
	{
		return this.context;
	}

	private void submitTour()
	{
		JalteVia.writeInLogFile(context,false,debug,"submitTour","submit tour action");
		JalteVia.incTestTourCount(context);
    	StoreTour storeTour=new StoreTour();
    	// The dialog is shown before saveTour so the user sees progress while the tour is stored.
    	submitNewTourAdabtor.viewStartTourDialog();
    	storeTour.saveTour(submitNewTourAdabtor);
    	
    	Date_Altitude_AddressServiceModel locamodel = submitNewTourAdabtor.getLocationModel();
    	String city_name = "";
    	// The city stays an empty string when the location model or its city is missing.
    	if ( (locamodel != null) && (locamodel.getCity() != null))
    	{
    		city_name = 	locamodel.getCity();
    	}
    	String weatherTemp = "";
    	String weatherCondition = "";
    	Weather weather = submitNewTourAdabtor.getContainedWeather();
    	if (weather != null){
    		// The cast truncates toward zero, so 21.8 becomes "21" and -3.7 becomes "-3".
    		weatherTemp = new Integer((int)weather.getWeatheTemperature()).toString();
    		weatherCondition = weather.getWeatherPicture();
    	}
    	String tourType = submitNewTourAdabtor.getTourType();
	   	String tourName = submitNewTourAdabtor.getTourName();
		String postMsg = ""; 
		String messageFirstPart = "";
		
		if (submitNewTourAdabtor.isAutoPostOn()){
			messageFirstPart = context.getResources().getString(R.string.facebook_start_tour_text);
			// With no tour type the message is the start text, a space and the bare name.
			// Otherwise the tour category is inserted and the name is quoted.
			if (JalteVia.stringIsNullOrEmpty(tourType)) {
				postMsg = messageFirstPart + " " + tourName; 
			} else {
				postMsg = messageFirstPart + " " + JalteVia.getPostedTourCategoryForEnd(context.getApplicationContext(),tourType) + " " + "\"" + tourName + "\"";
			}

			ActivityPosterTask posterTask=new ActivityPosterTask(
					context.getApplicationContext(),submitNewTourAdabtor.getLocation(),
					weatherTemp, weatherCondition, city_name, postMsg,"tour_start");
			// The guid is attached only for live-tracked tours.
			if(submitNewTourAdabtor.isLiveTrackingOn()){
				posterTask.setLiveTracking(submitNewTourAdabtor.getGuid());
			}
			posterTask.execute();
		}

    	if (submitNewTourAdabtor.isPostedToFacebook()) {
			FacebookTwitterPosterTask task = new FacebookTwitterPosterTask(context, "FACEBOOK");
			// This rebuilds the same text as the auto-post branch, since postMsg may still be
			// empty when auto-post is off.
			messageFirstPart = context.getResources().getString(R.string.facebook_start_tour_text);
			if (JalteVia.stringIsNullOrEmpty(tourType)) {
				postMsg = messageFirstPart + " " + tourName; 
			} else {
				postMsg = messageFirstPart + " " + JalteVia.getPostedTourCategoryForEnd(context.getApplicationContext(),tourType) + " " + "\"" + tourName + "\"";
			}

			task.post(postMsg, submitNewTourAdabtor.getLocation(),  weatherTemp, weatherCondition,city_name, 0,"");
			
    	}
    	if (submitNewTourAdabtor.isPostedToTwitter()) {
			FacebookTwitterPosterTask task = new FacebookTwitterPosterTask(context, "TWITTER");
			messageFirstPart = context.getResources().getString(R.string.twitter_start_tour_text);
			// The Twitter text uses its own start string, a dash, the word for tour, the quoted
			// name and a trailing comma. It is posted without weather values.
			postMsg = messageFirstPart + " " + context.getString(R.string.dash_delimeter) + " " + context.getString(R.string.word_tour_text) + " " + "\"" + tourName + "\"" + ",";

			task.post(postMsg, submitNewTourAdabtor.getLocation(), "","",city_name, 0,"");
    	}

	   ((CMTActivityBase) submitNewTourAdabtor.getApplication()).setRedirectFromNewTourtoMainMenu(true);	 
	}
}
