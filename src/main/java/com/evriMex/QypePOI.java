/*
 * Fetches Qype places near a location in the background and turns them into `POIDataAdapter`
 * entries of type 2. The constructor fixes `typeLocal` from the "qype" setting. `doInBackground`
 * queries the places endpoint within `RADIUS_IN_KMS` and parses each result on its own, so one bad
 * place is skipped without losing the others. Network or top-level parse errors yield whatever was
 * collected, often an empty list. `onPostExecute` logs the count and hands the list to
 * `CheckinTabs.updateListAndView`.
 */
package com.evriMex;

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
 * this class to find nearly qype pois
 * 
 * 
 */
public class QypePOI extends AsyncTask<Void, String, List<POIDataAdapter>>
{
	private static final String debug = "QYPE_POI";
	/**
	 * Sent as the radius query parameter, so each request asks for places within 2.
	 */
	public static final int RADIUS_IN_KMS = 2;

	private CheckinTabs chkin;
	private Location location;

	private String typeLocal = "";
	

	public QypePOI(CheckinTabs chk, Location loc)
	{
		location = loc;
		chkin = chk;
		// The result becomes "1" or "0" in `typeLocal`, which is copied onto every POI built by
		// this task.
		boolean isTaked = Prefs.detectIsOn(chkin.getSharedPreferences("globalSettings",
			0), "qype", 1);
		if (isTaked)
		{
			typeLocal = "1";
		}
		else
		{
			typeLocal = "0";
		}
	}

	@Override
	protected List<POIDataAdapter> doInBackground(Void... v)
	{
		JalteVia.writeInLogFile(chkin, false, debug, "doInBackground",
				"start to get qype pois");
		List<POIDataAdapter> outPOI = new ArrayList<POIDataAdapter>();
		StringBuilder sb = new StringBuilder();
		HttpClient hc = new DefaultHttpClient();
		HttpGet v1Get = new HttpGet("http://api.qype.com/v1/positions/"
				+ location.getLatitude() + "," + location.getLongitude()
				+ "/places?consumer_key=" + QypeAuthentication.API_KEY
				+ "&radius=" + RADIUS_IN_KMS);
		v1Get.addHeader("Accept", "application/json");
		try
		{
			HttpResponse rs = hc.execute(v1Get);
			// Any status other than 200 skips parsing and returns the empty list.
			if (rs.getStatusLine().getStatusCode() == 200)
			{
				InputStream in = rs.getEntity().getContent();
				DataInputStream reader = new DataInputStream(in);
				String currLine = "";
				while ((currLine = reader.readLine()) != null)
				{
					sb.append(currLine);
				}
				reader.close();
				// `DataInputStream.readLine` turns each byte into one char, so encoding back to
				// ISO-8859-1 recovers the raw bytes, which are then decoded as UTF-8.
				String datas = new String(sb.toString().getBytes("iso-8859-1"),
						"UTF-8");
				JSONTokener tokener = new JSONTokener(datas);
				JSONObject jsnobj = (JSONObject) tokener.nextValue();
				JSONArray arr = jsnobj.getJSONArray("results");
				int cnt = arr.length();
				for (int i = 0; i < cnt; i++)
				{
					try
					{
						JSONObject currentSpot = arr.getJSONObject(i)
								.getJSONObject("place");
						POIDataAdapter currentData = new POIDataAdapter();
						// Type 2 marks these entries as Qype results.
						currentData.setType(2);

						// Keeps the third colon-separated part of the id, so "a:b:123" gives
						// "123".
						currentData.setId(currentSpot.getString("id").split(":")[2]);
						// Latitude,Longitude
						String[] longLat = currentSpot.getString("point").split(
								",");
						currentData.setLatitude(Float.parseFloat(longLat[0]));
						currentData.setLongitude(Float.parseFloat(longLat[1]));

						// The parsed distance is multiplied by 100, so "0.5" is stored as 50.
						currentData.setDistance(Float.parseFloat(currentSpot
								.getString("distance")) * 100f);
						currentData.setName(currentSpot.getString("title"));

						JSONObject adrrss = currentSpot
								.getJSONObject("address");

						currentData.setCity(adrrss.getString("city"));
						// Postcode, street address and image are optional: a missing key leaves
						// that field unset. The address is set only when street and housenumber
						// are both present.
						try
						{
							currentData.setPostalCode(adrrss
									.getString("postcode"));
						}
						catch (JSONException e)
						{
						}
						try
						{
							currentData.setAddress(adrrss.getString("street")
									+ ", " + adrrss.getString("housenumber"));
						}
						catch (JSONException e)
						{
						}

						try
						{
							JSONObject image = currentSpot
									.getJSONObject("image");
							currentData.setImage(image.getString("medium2x"));
						}
						catch (JSONException e)
						{
						}

						// Only the first category is used.
						JSONObject categoryJson = currentSpot.getJSONArray(
								"categories").getJSONObject(0);
						currentData.setCategoryID(categoryJson.getString("id"));

						currentData.setCategoryName(categoryJson.getJSONObject(
								"full_title").getString("value"));

						currentData.setActualLocation(location);
						currentData.setTypeLocal(typeLocal);
						// The POI is added before its links are read, so a later `JSONException`
						// still leaves it in the list without an external URL.
						outPOI.add(currentData);

						String currentLang = chkin.getResources().getString(
								R.string.current_lang);
						JSONArray links = currentSpot.getJSONArray("links");

						int len = links.length();
						// Starts at index 1, so the first link is never used. Among "alternate"
						// links, the first fills an empty URL, and any whose hreflang equals
						// `current_lang` overwrites it. With en then de links and `current_lang`
						// "de", the de link wins.
						for (int q = 1; q < len; q++)
						{
							JSONObject currentLink = links.getJSONObject(q);
							try
							{
								if (currentLink.getString("rel")
										.equalsIgnoreCase("alternate"))
								{
									if (currentLang
											.equalsIgnoreCase(currentLink
													.getString("hreflang"))
											|| JalteVia
													.stringIsNullOrEmpty(currentData
															.getExternalURL()))
									{
										currentData
												.setExternalURL(currentLink
														.getString("href"));
									}
								}
							}
							catch (JSONException e)
							{

							}
						}
						
						// replace the url to be localized
						String localizedQypeLink = chkin.getString(R.string.qype_link);
												
						// `replaceFirst` treats its first argument as a regular expression, so
						// each dot matches any character; only the first match is replaced with
						// the localized `qype_link` text.
						currentData.setExternalURL(currentData.getExternalURL().replaceFirst("www.qype.co.uk/", localizedQypeLink));
						
						Log.d(debug, "xx choosen link : " + currentData.getExternalURL());
					}
					catch (JSONException e)
					{
					}
				}

			}
		}
		catch (ClientProtocolException e)
		{
		}
		catch (IOException e)
		{
		}
		catch (JSONException e)
		{
		}
		catch (ClassCastException e)
		{
		}
		finally
		{
			// Shutting down the connection manager in `finally` releases the client on every path,
			// including errors.
			hc.getConnectionManager().shutdown();
		}

		return outPOI;
	}

	@Override
	protected void onPostExecute(List<POIDataAdapter> out)
	{
		// The list is passed on even when empty, so the tab view is always updated.
		if (out.size() == 0)
		{
			JalteVia.writeInLogFile(chkin, false, debug, "onPostExecute",
					"cann't get any qype pois");
		}
		else
		{
			JalteVia.writeInLogFile(chkin, false, debug, "onPostExecute",
					"get " + out.size() + " qype pois");
		}
		chkin.updateListAndView(out);
		super.onPostExecute(out);
	}
}
