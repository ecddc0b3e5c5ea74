/*
 * Fetches the around-me parameters from the portal on a background thread and hands them to
 * AroundMeActivity. doInBackground sends an empty POST and reads the JSON reply. When the reply's
 * status contains ok, it stores the message and sets done. onPostExecute then passes that message
 * to addParams and calls StartLoadPage; otherwise it shows the no-internet alert.
 */
package com.evriMex.externelServiceTasks;

import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.AroundMeActivity;
import com.evriMex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class AroundMeParamTask extends AsyncTask< Void, Void,Void>{

	AroundMeActivity activity = null;
	private String finalOut = "";
	private boolean done = false;
	
	public AroundMeParamTask(AroundMeActivity act) {
		activity = act;
	}

	@Override
	protected Void doInBackground(Void... params) {
		boolean isThereInternet = JalteVia.ensureInternetConnection(activity);
		if (!isThereInternet) {
				// done stays false here, so onPostExecute shows the alert a second time.
				activity.showAlert(activity,activity.getString(R.string.no_internet_message) );
		}else{
			try {
				String link = activity.getString(R.string.application_api_url) + "/api/get-around-me-params";
				java.net.URL url = new URL(link);
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				String results = "";
				OutputStreamWriter os = null;
				BufferedReader reader = null;
				try {
					os = new OutputStreamWriter(connection
							.getOutputStream());
					// No parameters are written; the flushed empty stream sends the request as a
					// POST with an empty body.
					os.flush();
					reader = new BufferedReader(new InputStreamReader(
							connection.getInputStream()));
					String line;

					/* process the output from the server.*/
					while ((line = reader.readLine()) != null) {
						results += line;
					}
				} finally {
					try {
						if (os != null) os.close();
						if (reader != null) reader.close();
					} finally {
						// Disconnecting sits in an inner finally, so it still runs when closing a
						// stream throws.
						if (connection instanceof java.net.HttpURLConnection) {
							((java.net.HttpURLConnection) connection).disconnect();
						}
					}
				}

				JSONObject globalScope = (JSONObject) new JSONTokener(results)
						.nextValue();
				String uploadStateMsg = globalScope.getString("message");
				String statusStr = globalScope.getString("status");
				// The match is case-insensitive and by substring, so both "OK" and "ok_partial"
				// count. A parse failure or a missing key goes to the catch and shows the alert.
				if (statusStr.toLowerCase().contains("ok")) {
					finalOut = uploadStateMsg;
					done = true;
				}

			} catch (Exception e) {
				activity.showAlert(activity,activity.getString(R.string.no_internet_message) );
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		if(done) {
			activity.addParams(finalOut);
			activity.StartLoadPage();
		}else{
			activity.showAlert(activity,activity.getString(R.string.no_internet_message) );
		}
		super.onPostExecute(result);
	}

}
