/*
 * Refreshes the "is_tour_log_switched" preference from the API's is-log-allowed answer.
 * onPreExecute loads the current value into isLogAllowed, doInBackground may replace it with the
 * server's verdict, and onPostExecute writes it back. The three steps therefore depend on running
 * in the order AsyncTask gives them.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import jalteVia.JalteVia;

import com.evriMex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckLogAllowedTask  extends AsyncTask<Void, Void, Void>{


	private Context context;
	/**
	 * Shared between the three callbacks. It carries the old preference value through whenever the
	 * request fails or gives an unrecognised answer, so the write in onPostExecute then leaves the
	 * setting as it was.
	 */
	private boolean isLogAllowed;

	public CheckLogAllowedTask(Context cx) {
		this.context = cx;
	}
	
	@Override
	protected void onPreExecute() {
		
		isLogAllowed = JalteVia.getSharedPrefrenceBool(context, "is_tour_log_switched", false);
		super.onPreExecute();
	}
	
	@Override
	protected Void doInBackground(Void... arg0) {
		
		boolean isThereInternet = JalteVia.ensureInternetConnection(context);
		if(isThereInternet)
		{
			try{

				String link=context.getString(R.string.application_api_url);
				link+="/api/is-log-allowed";
				String results = "";
				URL url = new URL(link);
				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
				BufferedReader reader = null;
				try {
					SharedPreferences sh = context.getSharedPreferences("globalSettings",Context.MODE_PRIVATE);
					String accessToken = sh.getString("CMTAuthenticationToken", null);
					String access_token = new String(accessToken.getBytes(), "UTF8");
					String data="access_token="+access_token;
					os.write(data);
					os.flush();
					reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String line=null;
					while((line = reader.readLine()) != null){
						results+=line;
					}
				} finally {
					// The nested finally makes sure the reader is closed even if closing the
					// writer throws.
					try {
						os.close();
					} finally {
						if (reader != null) {
							reader.close();
						}
					}
				}
				JSONObject globalScope = (JSONObject)new JSONTokener(results).nextValue();
				String message = globalScope.getString("message");
				String statusStr = globalScope.getString("status");
				Log.e("xxx", "xxx JSON Status : " + statusStr);
				Log.e("xxx", "xxx JSON Message : " + message);
				// Only a status containing "created" counts, and only the messages "allowed" and
				// "not allowed" (any case) change the value; any other message keeps the earlier
				// one.
				if(statusStr.toLowerCase().contains("created")){
					if(message.equalsIgnoreCase("allowed")){
						isLogAllowed = true;
					} else if(message.equalsIgnoreCase("not allowed")){ 
						isLogAllowed = false;
					}
				}

			}
			catch(Exception e)
			{
				Log.e("checkLogAllowedTask", e.getMessage(), e);
			}
		}
		return null;
	}


	@Override
	protected void onPostExecute(Void result) {
		
		JalteVia.addBoolToSharedPrefrence(context, "is_tour_log_switched", isLogAllowed);
		super.onPostExecute(result);
	}

}
