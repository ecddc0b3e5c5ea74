/*
 * Posts a user activity, such as a check-in or a tour event, to the application's portal API on a
 * background thread. The constructor captures the message, the activity type, the location and the
 * weather data. setLiveTracking can be called before execution to add a live-tour link.
 * doInBackground checks connectivity and then calls postAvtivityAsFaceBook, which builds a
 * URL-encoded form, sends it, and sets responseStatus and responseMessage from the JSON reply. The
 * static getWellFormatedWeatherForPosting builds the temperature caption.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.Entities.Tour;
import com.evriMex.Prefs;
import com.evriMex.R;
import com.evriMex.TourDBController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ActivityPosterTask extends AsyncTask<Object, Object, Object> {
	
	private Context cx = null;
	private Location location = null;
	private String temperature = "";
	private String cityName = "";
	private String weatherConditionStr = "";
	
	public static final String debug = "ActivityPosterTask";
	
	/*. activity types .*/
	public static final String CHECKIN = "checkin";
	public static final String TOUR_START = "tour_start";
	public static final String TOUR_RESUME = "tour_resume";
	public static final String TOUR_PAUSE = "tour_pause";
	public static final String TOUR_FINISH = "tour_finish";
	public static final String LOCATION_SHARE = "shared_location";
	public static final String WAYPOINT = "waypoint";
	public static final String TOUR_UPLOAD = "tour_upload";
	public static final String TOUR_COMMENT_ON = "tour_comment_on";
	public static final String TOUR_COMMENT_OFF = "tour_comment_off";
	
	/*. State (successful or failed). .*/
	public static final int SUCCESSFUL_STATE = 0;
	public static final int FAILED_STATE = 1;
	public static final String DEBUG = "ActivityPosterTask";
	
	private String type = "";
	private String postedMessage = "";
	/**
	 * Starts at -1 and becomes SUCCESSFUL_STATE or FAILED_STATE. An exception before the reply is
	 * parsed, such as a network error, leaves it at -1.
	 */
	private int responseStatus = -1;
	private String responseMessage = "";
	
	private String guid;
	/**
	 * Set only by setLiveTracking. When it is true, the live link is built from guid instead of
	 * from the current tour.
	 */
	private boolean isLiveTrackingOn = false;
	

	public ActivityPosterTask(Context cx, Location location, String temperature, String weatherConditionStr, String cityName, String message, String type) {
		this.cx = cx;
		postedMessage = message;
		this.type = type;

		this.location = location;
		this.temperature = temperature;
		this.weatherConditionStr = weatherConditionStr;
		this.cityName = cityName;
	}
	
	private void postAvtivityAsFaceBook() {
		URLConnection connection = null;
		OutputStreamWriter os = null;
		BufferedReader reader = null;
        try {
			
			JalteVia.writeInLogFile(cx, false, DEBUG, "postAvtivityAsFaceBook", "post on portal");

			/*. Uploading .*/
			String urlStr = cx.getString(R.string.application_api_url) + "/api/post-activity-v2";
			java.net.URL url = new URL(urlStr);
			/*. now build the POST request .*/
			connection = url.openConnection();
			connection.setDoOutput(true);
			os = new OutputStreamWriter(connection.getOutputStream());
			/*. send the POST values .*/
			String ambersend = "&";
			String post1,post2, post3, post4, post5, post6, post7, tmp1, tmp11, tmp12, tmp13, post8, post9 ;		
			post8 = "";
			SharedPreferences sh = this.cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			// The stored authentication token must exist. A missing value makes getBytes throw,
			// and the outer catch then ends the post silently with the status unchanged.
			String accessToken = sh.getString("CMTAuthenticationToken", null);
			tmp1 = new String (accessToken.getBytes(), "UTF8");
			post1 = "access_token=" + URLEncoder.encode(tmp1, "UTF-8");
			post2 = "type=" + type;
			
			// The live link id replaces each dash with x, so a-b-c becomes axbxc. The link is
			// wrapped in an anchor and appended between two localized strings.
			if (isLiveTrackingOn) {
				Resources res = this.cx.getResources();
				String liveTrackingLink = guid.replace('-', 'x');
				liveTrackingLink = "<a href=\"tourbook/live-tour?id="+ liveTrackingLink + "\">" +res.getString(R.string.here_link)+ "</a>";
				this.postedMessage = postedMessage + " ."+ res.getString(R.string.watch_live_tracking_start)+" " + liveTrackingLink + " " + res.getString(R.string.watch_live_tracking_end);
			}else{
				Tour tour = TourDBController.getInstance().getTourObject();
				// The branch is empty on purpose: no link is added when there is no tour, when it
				// is not live-tracked, or when its state is 2.
				if (tour == null || tour.isLiveTracked()==false || tour.getTourState() == 2) {
				}else{
					Resources res = this.cx.getResources();
					String liveTrackingLink = tour.getGUID().replace('-', 'x');
					liveTrackingLink = "<a href=\"tourbook/live-tour?id="+ liveTrackingLink + "\">" +res.getString(R.string.here_link)+ "</a>";
					this.postedMessage = postedMessage + ". "+ res.getString(R.string.watch_live_tracking_start)+" " + liveTrackingLink + " " + res.getString(R.string.watch_live_tracking_end);
				}
			}

			tmp11 = new String (postedMessage.getBytes(), "UTF8");
			post3 = "message=" + URLEncoder.encode(tmp11, "UTF-8");
			
			// The formatted caption replaces the raw temperature field and is sent as caption.
			this.temperature = getWellFormatedWeatherForPosting(this.cx, this.temperature, this.weatherConditionStr);
			
			tmp12 = new String (this.temperature.getBytes(), "UTF8");
			post4 = "caption=" + URLEncoder.encode(tmp12, "UTF-8");
			
			// When no map image URL can be built, a fixed picture resource is used instead, and
			// the location link falls back to a single space. This means image_url and link are
			// always sent.
			String picture_link = JalteVia.getPictureURLOnGoogleMaps(this.cx, this.location);
			if(JalteVia.stringIsNullOrEmpty(picture_link)) {
				picture_link = this.cx.getResources().getString(R.string.facebook_picture_link);
			}
			String location_link = JalteVia.getLocationURLOnCMTMaps(this.cx, this.location);
			if(JalteVia.stringIsNullOrEmpty(location_link)) {
				location_link = " ";
			}
			tmp12 = URLEncoder.encode(picture_link, "UTF-8");
			post5 = "image_url=" + tmp12;
			tmp12 = URLEncoder.encode(location_link, "UTF-8");
			post6 = "link=" + tmp12;
			if(JalteVia.stringIsNullOrEmpty(this.cityName)) {
				this.cityName = this.cx.getResources().getString(R.string.facebook_location_text);
			}
			tmp13 = new String (this.cityName.getBytes(), "UTF8");
			post7 = "title=" + URLEncoder.encode(tmp13, "UTF-8");

			
			//create output to post with all params
			os.write(post1);
			os.write(ambersend);
			os.write(post2);
			os.write(ambersend);	
			os.write(post3);
			os.write(ambersend);	
			os.write(post4);
			os.write(ambersend);	
			os.write(post5);
			os.write(ambersend);	
			os.write(post6);
			os.write(ambersend);	
			os.write(post7);
			if(isLiveTrackingOn){
				os.write(ambersend);		
				os.write(post8);
			}
			Tour tour = TourDBController.getInstance().getTourObject();
			if (tour != null) {
				
				post9 = "tour_category=" + tour.getTourCategory();
				os.write(ambersend);
				os.write(post9);
			}
			
			os.flush();

			String results = "";

			/*. retrieve the output from the server.*/
			reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while((line = reader.readLine()) != null) {
				/*. process the output from the server.*/
				results += line;
			}
			/*. cleanup the sendand receiving .*/
			os.close();
			reader.close();
			
			// Success means only that the reply parses as a JSON object with a message field; what
			// that message says is not checked.
			try {
				JSONObject globalScope= (JSONObject) new JSONTokener(results).nextValue();
				this.responseMessage = globalScope.getString("message");
				this.responseStatus = SUCCESSFUL_STATE;
				JalteVia.writeInLogFile(cx, false, DEBUG, "postAvtivityAsFaceBook", "posted to portal successfully");
			}catch(Exception e) {
				this.responseStatus = FAILED_STATE;
				JalteVia.writeInLogFile(cx, false, DEBUG, "postAvtivityAsFaceBook", "failed to post to portal");
			}

		}catch(Exception e){
			/*. do nothing .*/
		}finally {
			// Close errors are ignored, so a stream already closed above causes no failure here.
			// An HttpURLConnection is also disconnected.
			try { if (os != null) os.close(); } catch (Exception e) { }
			try { if (reader != null) reader.close(); } catch (Exception e) { }
			if (connection instanceof java.net.HttpURLConnection) {
				((java.net.HttpURLConnection) connection).disconnect();
			}
		}
	}

	/**
	 * Takes effect only if called before the task runs, because doInBackground reads these fields.
	 */
	public void setLiveTracking(String id) {
		isLiveTrackingOn = true;
		guid = id;
	}
	
	/**
	 * Posts only the token, type and message to the /api/post-activity endpoint. The message is
	 * percent-encoded as ISO-8859-1, so characters outside that charset cannot be represented.
	 */
	private void postAvtivity() {
		try {

			String urlStr = cx.getString(R.string.application_api_url) + "/api/post-activity";
			java.net.URL url = new URL(urlStr);
			/*. now build the POST request .*/
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
			/*. send the POST values .*/
			String ambersend = "&";
			String post1,post2, post3, tmp1, tmp11 ;		
			SharedPreferences sh = this.cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			String accessToken = sh.getString("CMTAuthenticationToken", null);
			tmp1 = new String (accessToken.getBytes(), "UTF8");
			post1 = "access_token=" + URLEncoder.encode(tmp1, "UTF-8");
			post2 = "type=" + type;
			tmp11 = new String (postedMessage.getBytes(), "UTF8");
			tmp11 = java.net.URLEncoder.encode(tmp11, "ISO-8859-1");
			post3 = "message=" + tmp11;
			//create output to post with all params
			os.write(post1);
			os.write(ambersend);	
			os.write(post2);
			os.write(ambersend);	
			os.write(post3);
			os.flush();

			String results = "";

			/*. retrieve the output from the server.*/
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
			String line;
			while((line = reader.readLine()) != null) {
				/*. process the output from the server.*/
				results += line;
			}
			/*. cleanup the sendand receiving .*/
			os.close();
			reader.close();
			
			try{
				JSONObject globalScope= (JSONObject) new JSONTokener(results).nextValue();
				this.responseMessage = globalScope.getString("message");
				this.responseStatus = SUCCESSFUL_STATE;
			}catch(Exception e) {
				this.responseStatus = FAILED_STATE;
			}
			
		}catch(Exception e){
		}
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		// Without a connection, the status is set to FAILED_STATE and no request is made. The task
		// always returns null, and callers read the outcome from the fields.
		if(JalteVia.ensureInternetConnection(cx) == false)
		{
			responseStatus = FAILED_STATE;

		}else{
			postAvtivityAsFaceBook();
		}

		return null;
	}

	/**
	 * Returns true only when str parses as an int equal to zero, for example "0" or "-0". Inputs
	 * such as "0.0", "abc" or null give false because the parse throws.
	 */
	public static boolean isStringZeroNumericValue(String str) {
		boolean result = false;
		try {
			int value = Integer.parseInt(str);
			if(value == 0) {
				result = true;
			}else {
				result = false;
			}
		}catch(Exception e) {
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Builds a caption such as "21 °C" followed by ", " and the localized condition name when that
	 * name is not empty. A null or empty temperature becomes "0" and is returned as is. In Celsius
	 * mode a non-numeric value such as "abc" becomes "abc °C". In Fahrenheit mode the same value
	 * throws, and the unformatted temperature is returned.
	 */
	public static String getWellFormatedWeatherForPosting(Context cx, String temperature, String weatherConditionStr) {
		try {
			String weatherStr = "";
			if(JalteVia.stringIsNullOrEmpty(temperature)) {
				temperature = "0";
			}
			String localeweatherConditionName = JalteVia.getLocaleweatherConditionName(cx, weatherConditionStr);
			/*. a zero temperature is returned unformatted .*/
			if(!isStringZeroNumericValue(temperature)) {
				SharedPreferences sh = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				if(Prefs.isFahrenheitUnit(sh)) {
					Double tempInFahrenheit = Double.parseDouble(temperature);
					tempInFahrenheit= JalteVia.getTempInFahrenheit(tempInFahrenheit);
	 				// Math.round drops the fraction, so only whole degrees Fahrenheit are shown.
	 				weatherStr = ""+Math.round(tempInFahrenheit)+ " "+ '\u00B0' +"F";
				}else {
					weatherStr = (String)temperature + " "+ '\u00B0' +"C";
				}
				if(JalteVia.stringIsNullOrEmpty(localeweatherConditionName) == false) {
					weatherStr = weatherStr + ", " +localeweatherConditionName;
				}
				temperature  = weatherStr;
			}
		}catch(Exception e) {
			//ignore this exception
		}
		
		return temperature;
	}
}
