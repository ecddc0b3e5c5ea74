package com.evriMex;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.text.Html;

import jalteVia.JalteVia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

	/**
	 * Searches Foursquare venues around a location and hands the resulting list to CheckinTabs.
	 */
	public class FoursquarePOI extends AsyncTask<Void, String, List<POIDataAdapter>> {
	
		/* GLOBALS */
		private static final String debug = "FOURS_POI";
		private Location location;
		private String typeLocal ="";
		private CheckinTabs chkin;
		
		/**
		 * Constructor initiating the asynchronous task
		 * @param poiListActivity the screen that receives the POI list
		 * @param loc the location to search around
		 */
		public FoursquarePOI(CheckinTabs poiListActivity, Location loc) {
			this.location = loc;
			this.chkin = poiListActivity;
			// typeLocal is "1" when the "fours" setting is on and "0" otherwise, and it is copied
			// onto every POI.
			boolean isTaked = Prefs.detectIsOn(chkin.getSharedPreferences("globalSettings", Context.MODE_PRIVATE), "fours", 1);
			if(isTaked)
			{
				typeLocal = "1";
			}
			else
			{
				typeLocal = "0";
			}
		}
		
		/**
		 * Main method (running in the background, so as not to block the UI)
		 * Utilized to get POI data from Foursquare
		 * concerning the entered GPS location (or what the user has chosen through the map)
		 * consuming the Foursquare API POI's service 
		 **/
		@Override
		protected List<POIDataAdapter> doInBackground(Void... params) {
			JalteVia.writeInLogFile(this.chkin, false, debug, "doInBackground", "start to get foursquare pois");
			
			List<POIDataAdapter> output = new ArrayList<POIDataAdapter>();
			StringBuilder data = new StringBuilder();
			HttpClient hc = new DefaultHttpClient();
			// The search authenticates with the app's client id and secret, not a user token.
			// llAcc is 2000.
			HttpGet url1 = new HttpGet("https://api.foursquare.com/v2/venues/search"
					+ "?ll=" + this.location.getLatitude() + "," + this.location.getLongitude()
					+ "&client_id=" + FoursquareAuthentication.CLIENT_KEY
					+ "&client_secret=" + FoursquareAuthentication.CLIENT_SECRET
					+ "&llAcc=" + FoursquareAuthentication.RadiusInMeters
					+ "&v=" + "20130815"
					);
			
			try {
				HttpResponse rs = hc.execute(url1);
				// A non-200 response yields an empty list, not an error.
				if (rs.getStatusLine().getStatusCode() == 200) {
					InputStream in = rs.getEntity().getContent();
					   
					String currLine;
					DataInputStream reader = new DataInputStream(in);
					String datas = "";
					while((currLine = reader.readLine()) != null) {
						data.append(currLine);
						
						}
					
					reader.close();
					// readLine maps each byte to one char; re-decode those bytes as UTF-8
					datas = new String(data.toString().getBytes("iso-8859-1"), "UTF-8");

					JSONObject gblScope = null;

					gblScope = (JSONObject) new JSONTokener(datas).nextValue();
					JSONObject response = gblScope.getJSONObject("response");
					JSONArray items = response.getJSONArray("venues");
					int count = items.length();
					for (int i = 0; i < count; i++)
					{
						JSONObject currJS = null;
						currJS = (JSONObject) items.get(i);
						JSONObject location = currJS.getJSONObject("location");
						JSONArray categories = currJS.getJSONArray("categories");
						POIDataAdapter currDA = new POIDataAdapter();
						// Only the first category is used. Venues without categories leave those
						// fields unset.
						if (categories.length() != 0) {
							JSONObject currCat = (JSONObject) categories.get(0);
							currDA.setCategoryID(currCat.getString("id"));
							currDA.setCategoryName(currCat.getString("name"));
							currDA.setCategoryIcon(currCat.getString("icon"));
						}
						currDA.setId(currJS.getString("id"));
						currDA.setExternalURL("http://foursquare.com/venue/" + currDA.getId());
						// fromHtml decodes entities in the name; for example, "&amp;" becomes "&".
						currDA.setName(Html.fromHtml(currJS.getString("name")).toString());
						// Coordinates are stored as float, which keeps about 7 significant digits,
						// so 51.5073509 becomes roughly 51.50735.
						currDA.setLongitude(Float.parseFloat(location.getString("lng")));
						currDA.setLatitude(Float.parseFloat(location.getString("lat")));
						// A missing "distance" throws here. The catch below then ends the loop,
						// and only the venues parsed so far are returned.
						currDA.setDistance(location.getLong("distance"));
						currDA.setType(0);
						currDA.setTypeLocal(typeLocal);
						
						
						// Address, city and postal code are optional. A missing key leaves that
						// field unset instead of dropping the venue.
						try{
						currDA.setAddress(location.getString("address"));
						}catch (JSONException e) {
							
						}

						try {
						currDA.setCity(location.getString("city"));
						}catch (JSONException e) {
							
						}
						try {
						currDA.setPostalCode(location.getString("postalCode"));
						}catch (JSONException e) {
							
						}
						// Every POI records the search location, not its own venue position.
						currDA.setActualLocation(this.location);
						output
								.add(currDA);
					}
					
				}
			} catch (ClientProtocolException e) {
			} catch (IOException | JSONException e1) {
			} finally {
				hc.getConnectionManager().shutdown();
			}

			return output;

		}
		
		/**
		 * Post execute method performed in the UI thread once the asynchronous task is finished
		 */
		protected void onPostExecute(List<POIDataAdapter> out) {
			// out is never null here, because doInBackground always returns a list.
			if(out.size() == 0){
				JalteVia.writeInLogFile(this.chkin, false, debug, "onPostExecute", "cann't get any foursquare pois");
			}
			else
				JalteVia.writeInLogFile(this.chkin, false, debug, "onPostExecute", "get "+out.size()+" foursquare pois");
			this.chkin.updateListAndView(out);		
			super.onPostExecute(out);
		}
	}
