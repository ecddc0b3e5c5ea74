package com.evriMex;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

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
	 * Searches the Geonames service for Wikipedia articles around a location and hands the
	 * resulting list to CheckinTabs.
	 */
	public class GeonamesPOI extends AsyncTask<Void, String, List<POIDataAdapter>> {
	
		/* GLOBALS */
		private static final String debug = "GEONAMES_POI";
		public static final int RADIUS_IN_KMS = 2;
		private Location location;
		private String typeLocal ="";
		private CheckinTabs chkin;
		private String userName;
		private String lang;
		
		/**
		 * Constructor initiating the asynchronous task
		 * @param poiListActivity the screen that receives the POI list
		 * @param loc the location to search around
		 * @param res resources holding the Geonames user name and the language of the articles
		 */
		public GeonamesPOI(CheckinTabs poiListActivity, Location loc, Resources res) {
			this.location = loc;
			this.chkin = poiListActivity;
			this.userName = res.getString(R.string.geonames_usernames);
			this.lang = res.getString(R.string.current_lang);
			boolean isTaked = Prefs.detectIsOn(chkin.getSharedPreferences("globalSettings", Context.MODE_PRIVATE), Prefs.WIKI_ENABLE_FLAG, Prefs.DEFAULT_WIKI);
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
		 * Utilized to get the Wikipedia articles near the location
		 * consuming the Geonames findNearbyWikipedia service 
		 **/
		@Override
		protected List<POIDataAdapter> doInBackground(Void... params) {
			JalteVia.writeInLogFile(this.chkin, false, debug, "doInBackground", "start to get wikipedia pois");
			
			List<POIDataAdapter> output = new ArrayList<POIDataAdapter>();
			StringBuilder data = new StringBuilder();
			HttpClient hc = new DefaultHttpClient();
			HttpGet url1 = new HttpGet("http://api.geonames.org/findNearbyWikipediaJSON"
					+ "?lat=" + this.location.getLatitude()
					+ "&lng=" + this.location.getLongitude()
					+ "&radius=" + RADIUS_IN_KMS
					+ "&lang=" + lang
					+ "&username=" + userName
					);
			
			try {
				HttpResponse rs = hc.execute(url1);
				if (rs.getStatusLine().getStatusCode() == 200) {
					InputStream in = rs.getEntity().getContent();
					   
					String currLine;
					DataInputStream reader = new DataInputStream(in);
					while((currLine = reader.readLine()) != null) {
						data.append(currLine);
					}
					
					// readLine maps each byte to one char; re-decode those bytes as UTF-8
					String datas = new String(data.toString().getBytes("iso-8859-1"), "UTF-8");

					JSONObject gblScope = (JSONObject) new JSONTokener(datas).nextValue();
					JSONArray items = gblScope.getJSONArray("geonames");
					int count = items.length();
					for (int i = 0; i < count; i++)
					{
						JSONObject currJS = items.getJSONObject(i);
						POIDataAdapter currDA = new POIDataAdapter();
						currDA.setName(currJS.getString("title"));
						currDA.setLatitude(currJS.getDouble("lat"));
						currDA.setLongitude(currJS.getDouble("lng"));
						// Geonames gives the distance in km; the list is sorted in metres.
						currDA.setDistance((float) (currJS.getDouble("distance") * 1000));
						// wikipediaUrl comes without a scheme, e.g. "en.wikipedia.org/wiki/X".
						currDA.setUrl("http://" + currJS.getString("wikipediaUrl"));
						currDA.setType(1);
						currDA.setTypeLocal(typeLocal);
						
						try{
						currDA.setSummary(currJS.getString("summary"));
						}catch (JSONException e) {
							
						}
						try{
						currDA.setImage(currJS.getString("thumbnailImg"));
						}catch (JSONException e) {
							
						}
						currDA.setActualLocation(this.location);
						output.add(currDA);
					}
					
				}
			} catch (ClientProtocolException e) {
				Log.e(debug, "failed to get wikipedia pois", e);
			} catch (IOException | JSONException e1) {
				Log.e(debug, "failed to get wikipedia pois", e1);
			}

			return output;

		}
		
		/**
		 * Post execute method performed in the UI thread once the asynchronous task is finished
		 */
		protected void onPostExecute(List<POIDataAdapter> out) {
			JalteVia.writeInLogFile(this.chkin, false, debug, "onPostExecute", "get "+out.size()+" wikipedia pois");
			this.chkin.updateListAndView(out);		
			super.onPostExecute(out);
		}
	}
