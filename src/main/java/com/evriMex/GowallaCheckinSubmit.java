/*
 * Sends a check-in for the first POI's id and coordinates as a POST through HttpRequestParser,
 * with the stored token appended as oauth_token. The resulting HTTP status code is then passed
 * back to the CheckinPreview screen.
 */
package com.evriMex;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

/**
 * Checks in at a Gowalla spot and returns the HTTP status (Gowalla closed in 2012).
 */
public class GowallaCheckinSubmit extends AsyncTask<POIDataAdapter, Void, Integer>{

	/* GLOBALS */
	public static final String GLOBAL_SETTINGS_KEY = "GowallaAuthCode";
	private CheckinPreview activity = null;
	
	public GowallaCheckinSubmit(CheckinPreview activity)
	{
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(POIDataAdapter... pois) {
		SharedPreferences sh = this.activity.getSharedPreferences(
                "globalSettings", Context.MODE_PRIVATE);
		HttpRequestParser parser = new HttpRequestParser("https://api.gowalla.com/checkins"
				+ "?spot_id=" + pois[0].getId()
				+ "&lat=" + pois[0].getLatitude()
				+ "&lng=" + pois[0].getLongitude()
				+ "&oauth_token=" + sh.getString(GLOBAL_SETTINGS_KEY, null), 0);
		// This call sends the request; the body is discarded and only the code is returned, which
		// is -1 when no response came back.
		parser.getResponseString();
		return parser.getResponseCode();
	}
	
	@Override
	protected void onPostExecute(Integer status)
	{
		this.activity.onSubmit(status);
		super.onPostExecute(status);
	}
	
}
