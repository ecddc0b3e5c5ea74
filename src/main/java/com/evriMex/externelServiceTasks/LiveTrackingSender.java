/*
 * Sends one live-tracking point to the application server in the background and reports the
 * outcome to a LiveTrackerAdaptor. The constructor captures the coordinates and the point type,
 * and for a tour start also the tour name, privacy, category and GUID. doInBackground posts these
 * as a form body, together with the stored access token, to set-live-tracking-data and decides
 * success from the reply's status. onPostExecute then passes that flag to LiveTrackingResult on
 * the UI thread. Of the type constants, only START_TOUR_TYPE changes what is sent.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.LiveTrackerAdaptor;
import com.evriMex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class LiveTrackingSender extends AsyncTask<Void, Void, Void>
{
	public static final String START_TOUR_TYPE = "start" ;
	public static final String WAYPOINT_TYPE = "other" ;
	public static final String END_TOUR_TYPE = "finish" ;
	
	private final String DEBUG = "LiveTrackingSender" ;
	
	private Context cx ;
	private LiveTrackerAdaptor tracker ;
	
	private double latitude ;
	private double longitude ;
	private String pointType ;
	
	// tour properties in case of starting a tour
	private String tourName ;
	private String tourPrivacy ;
	private String tourCategory ;
	
	// the live tracking tour GUID
	private String guid ;
	
	/**
	 * Stays false unless the reply's status contains "created"; it is also set false when there is
	 * no connection or when any exception occurs.
	 */
	private boolean sucessed = false ;
	
	public LiveTrackingSender(double lat, double lon, LiveTrackerAdaptor tracker, String type, String name, String privacy, String cat, String guid)
	{
		Log.d(DEBUG, lat + " " + lon + " " + type + " " + name + " " + privacy + " " + cat);
		this.tracker = tracker;
		// The tracker must be non-null, because its context is used for the connectivity check,
		// the preferences and the server URL resource.
		cx = this.tracker.getContext() ;
		this.latitude = lat ;
		this.longitude = lon ;
		this.pointType = type ;
		this.tourName = name ;
		this.tourPrivacy = privacy ;
		this.tourCategory = cat ;
		this.guid = guid ;
	}
	
	@Override
	protected Void doInBackground(Void... params) 
	{
		// first ensure that there is an internet connection
		boolean isThereInternet = JalteVia.ensureInternetConnection(cx) ;
		if(!isThereInternet )
		{
			sucessed = false;
		}
		// otherwise send the point to the server
		else
		{
			URLConnection connection = null ;
			OutputStreamWriter os = null ;
			BufferedReader reader = null ;
			try 
			{
				SharedPreferences sh = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				String accessToken = sh.getString("CMTAuthenticationToken", null);
				String access_token = new String (accessToken.getBytes(), "UTF8");
				String upLoadServerUrl = cx.getString(R.string.application_api_url) + "/api/set-live-tracking-data";
				String ambersendStr = "&";
				
				connection = new URL(upLoadServerUrl).openConnection();
				connection.setDoOutput(true);
				connection.setDoInput(true);
				
				// open a connection with 30 seconds connect and 38 seconds read time out
				connection.setConnectTimeout(30000);
				// A connect or read timeout throws into the catch below, which reports the point
				// as not sent.
				connection.setReadTimeout(38000);
				
	            String results = "";
	            os = new OutputStreamWriter(connection.getOutputStream());
	            
	            // Example body for a waypoint: access_token=T&long=13.4&lat=52.5&type=other. Every
	            // field but the last ends with &, so type is written without one and the start
	            // branch prepends it.
	            os.write("access_token=" + accessToken + ambersendStr);
	            os.write("long=" + this.longitude + ambersendStr);
	            os.write("lat=" + this.latitude + ambersendStr);
	            // in case we start a tour we also have to pass tour name, tour privacy, tour category and guid
	            // in other cases only the point type is sent
	            os.write("type=" + this.pointType);
	            
	            if(this.pointType.equalsIgnoreCase(START_TOUR_TYPE))
	            {
	            	// Only the tour name is URL-encoded, so "My Tour" is sent as My+Tour; privacy,
	            	// category and guid are written exactly as given.
	            	os.write(ambersendStr + "tour_name=" + URLEncoder.encode(tourName, "UTF-8") + ambersendStr);
	            	os.write("tour_privacy=" + tourPrivacy + ambersendStr);
	            	os.write("tour_category=" + tourCategory + ambersendStr);
	            	os.write("guid=" + guid);
	            }
	            os.flush();
	            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            
	            String line;
	            while ((line = reader.readLine()) != null)
	            {
	            	results += line;
	            }
	            os.close();
	            reader.close();
	            
	            Log.d(DEBUG, results) ;
	            // get the JSON object from parsed results
	            JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
	            //message String
	            String StateMsg = globalScope.getString("message");
	            //Status String
	            String statusStr = globalScope.getString("status");
	            Log.e(DEBUG, "JSON Status : " + statusStr);
	            Log.e(DEBUG, "JSON Message : " + StateMsg);
	            if(statusStr.toLowerCase().contains("Unsuccesfull"))
				{
					sucessed = false;
				}
				// The status is lower-cased before this check, so "Created" and "CREATED" both
				// mark success; because this check runs last, it decides the flag.
				if(statusStr.toLowerCase().contains("created")) 
				{
					sucessed = true ;
				}
			}
			catch (Exception e) 
			{
				// Any failure ends here and is reported as unsuccessful, including a missing
				// token, a null point type or a reply that is not a JSON object.
				sucessed = false;
				Log.e(DEBUG, e.getMessage(), e) ;
			}
			finally
			{
				try { if(os != null) os.close(); } catch (Exception e) { }
				try { if(reader != null) reader.close(); } catch (Exception e) { }
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) 
	{
		super.onPostExecute(result) ;
		// Delivers the flag on the UI thread once doInBackground has finished.
		tracker.LiveTrackingResult(sucessed);
	}

}
