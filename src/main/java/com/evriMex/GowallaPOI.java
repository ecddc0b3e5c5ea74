package com.evriMex;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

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
	 * Searches Gowalla spots around a location and hands the resulting list to CheckinTabs.
	 * (Gowalla closed in 2012.)
	 */
	public class GowallaPOI extends AsyncTask<Void, String, List<POIDataAdapter>> {
	
		/* GLOBALS */
		private static final String debug = "GOWALLA_POI";
		public static final String API_KEY = "YOUR_GOWALLA_API_KEY";
		public static final int RadiusInMeters = 2000;
		private Location location;
		private String typeLocal ="";
		private CheckinTabs chkin;
		
		public GowallaPOI(CheckinTabs poiListActivity, Location loc) {
			this.location = loc;
			this.chkin = poiListActivity;
			boolean isTaked = Prefs.detectIsOn(chkin.getSharedPreferences("globalSettings", Context.MODE_PRIVATE), Prefs.GOWALLA_ENABLE_FLAG, Prefs.DEFAULT_GOWALLA);
			if(isTaked)
			{
				typeLocal = "1";
			}
			else
			{
				typeLocal = "0";
			}
		}
		
		@Override
		protected List<POIDataAdapter> doInBackground(Void... params) {
			List<POIDataAdapter> output = new ArrayList<POIDataAdapter>();
			StringBuilder data = new StringBuilder();
			HttpClient hc = new DefaultHttpClient();
			HttpGet url1 = new HttpGet("https://api.gowalla.com/spots"
					+ "?lat=" + this.location.getLatitude()
					+ "&lng=" + this.location.getLongitude()
					+ "&radius=" + RadiusInMeters);
			url1.addHeader("Accept", "application/json");
			url1.addHeader("X-Gowalla-API-Key", API_KEY);
			
			try {
				HttpResponse rs = hc.execute(url1);
				if (rs.getStatusLine().getStatusCode() == 200) {
					InputStream in = rs.getEntity().getContent();
					String currLine;
					DataInputStream reader = new DataInputStream(in);
					while((currLine = reader.readLine()) != null) {
						data.append(currLine);
					}
					String datas = new String(data.toString().getBytes("iso-8859-1"), "UTF-8");

					JSONObject gblScope = (JSONObject) new JSONTokener(datas).nextValue();
					JSONArray items = gblScope.getJSONArray("spots");
					for (int i = 0; i < items.length(); i++)
					{
						JSONObject currJS = items.getJSONObject(i);
						POIDataAdapter currDA = new POIDataAdapter();
						// "url" is "/spots/<id>"
						String spotUrl = currJS.getString("url");
						currDA.setId(spotUrl.substring(spotUrl.lastIndexOf('/') + 1));
						currDA.setName(currJS.getString("name"));
						currDA.setLatitude(currJS.getDouble("lat"));
						currDA.setLongitude(currJS.getDouble("lng"));
						currDA.setDistance(this.location.distanceTo(currDA.getLocationObject()));
						currDA.setCategoryIcon(currJS.getString("image_url"));
						JSONArray categories = currJS.getJSONArray("spot_categories");
						if (categories.length() != 0) {
							currDA.setCategoryName(categories.getJSONObject(0).getString("name"));
						}
						currDA.setType(3);
						currDA.setTypeLocal(typeLocal);
						currDA.setActualLocation(this.location);
						output.add(currDA);
					}
				}
			} catch (ClientProtocolException e) {
			} catch (IOException | JSONException e1) {
			}

			return output;
		}
		
		protected void onPostExecute(List<POIDataAdapter> out) {
			JalteVia.writeInLogFile(this.chkin, false, debug, "onPostExecute", "get "+out.size()+" gowalla pois");
			this.chkin.updateListAndView(out);		
			super.onPostExecute(out);
		}
	}
