package com.evriMex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

public class FoursquareCheckinSubmit extends AsyncTask<POIDataAdapter, Void, Boolean>{

	/* GLOBALS */
	private static final String debug = "FOURS_CHKIN_SUB";
	private CheckinPreview activity = null;
	
	/**
	 * Constructor initiating the asynchronous task
	 * @param activity the current activity
	 */
	public FoursquareCheckinSubmit(CheckinPreview activity)
	{
		this.activity = activity;
	}

	/**
	 * Main method (running in the background, so as not to block the UI)
	 * Utilized to perform a Foursquare check in
	 * consuming the Foursquare API check in service 
	 **/
	@Override
	protected Boolean doInBackground(POIDataAdapter... pois) {
		
		// Only pois[0] is checked in; any further arguments are ignored. The token is the one
		// saved by FoursquareAuthentication.
		SharedPreferences sh = this.activity.getSharedPreferences(
                "globalSettings", Context.MODE_PRIVATE);
		// build parser
		HttpRequestParser parser = new HttpRequestParser("https://api.foursquare.com/v2/checkins/add"
				+ "?venueId=" + pois[0].getId()
				+ "&broadcast=public"
				+ "&v=" + "20130815"
				+ "&ll=" + pois[0].getLatitude() + "," + pois[0].getLongitude()
				+ "&oauth_token=" + 
                sh.getString(FoursquareAuthentication.GLOBAL_SETTINGS_KEY,
						null),0);
		// Success is judged only by HTTP status 200.
		parser.getResponseJSONObject();
		// If data correctly fetched
		if (parser.getResponseCode() == 200) {
			return true;
		}
		return false;
	}
	
	/**
	 * Post execute method performed in the UI thread once the asynchronous task is finished
	 */
	@Override
	protected void onPostExecute(Boolean status)
	{
		// This runs on the UI thread. The listener's Foursquare service is cleared before the
		// activity hears the result.
		this.activity.getListener().clearFoursquareService();
		this.activity.onSubmit(status);
		super.onPostExecute(status);
	}
	
}
