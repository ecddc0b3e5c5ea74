/*
 * Sends a Qype check-in for the place shown in `CheckinPreview`, off the UI thread. The OAuth
 * consumer is signed with the app key and secret plus the token and secret saved by
 * `QypeAuthentication`; a missing preference gives null. The POI id is appended right after "/v1"
 * with no separator to form the check-in URL. The HTTP response code goes back to the activity's
 * `onSubmit` on the UI thread.
 */
package com.evriMex;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

public class QypeCheckinSubmit extends AsyncTask<POIDataAdapter, Void, Integer>
{

	private CheckinPreview activity;

	public QypeCheckinSubmit(CheckinPreview activity)
	{
		this.activity = activity;
	}

	@Override
	protected Integer doInBackground(POIDataAdapter... params)
	{
		SharedPreferences sh = activity.getSharedPreferences(
				"globalSettings", 0);

		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
				QypeAuthentication.API_KEY, QypeAuthentication.SECRET_KEY);

		consumer.setTokenWithSecret(sh.getString(
				QypeAuthentication.GLOBAL_SETTINGS_KEY, null), sh.getString(
				QypeAuthentication.GLOBAL_SETTINGS_KEY_SECRET, null));

		HttpRequestParser parser = new HttpRequestParser(
				"http://api.qype.com/v1" + activity.getDataObject().getId()
						+ "/checkins", 0,
				consumer);
		parser.addHeader("Accept", "application/json");
		parser.getResponseString();
		return parser.getResponseCode();
	}

	@Override
	protected void onPostExecute(Integer result)
	{
		// Runs on the UI thread; the listener's service is cleared before `onSubmit` receives the
		// response code.
		activity.getListener().clearFoursquareService();
		activity.onSubmit(result);
		super.onPostExecute(result);
	}

}
