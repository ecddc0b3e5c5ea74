/*
 * Signs and sends an OAuth search request to the Yelp v2 API for a coordinate pair, then turns the
 * JSON reply into point-of-interest records. The constructor builds the Scribe OAuth service and
 * the access token once, and search reuses both on every call. search returns the raw body, which
 * the static ParseResponse converts without needing an instance.
 */
package com.evriMex.controllers;

import android.content.Context;
import android.location.Location;
import android.util.Log;

import com.evriMex.POIDataAdapter;
import com.evriMex.Prefs;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.scribe.builder.ServiceBuilder;
import org.scribe.model.OAuthRequest;
import org.scribe.model.Response;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

public class Yelp {
	OAuthService service;
	Token accessToken;

	public Yelp(String consumerKey, String consumerSecret, String token,
			String tokenSecret) {
		this.service = new ServiceBuilder().provider(YelpApi2.class)
				.apiKey(consumerKey).apiSecret(consumerSecret).build();
		this.accessToken = new Token(token, tokenSecret);
	}

	/**
	 * Only the ll parameter is sent, built as "latitude,longitude"; for example, 48.1 and 11.5
	 * give ll=48.1,11.5. The request is signed just before sending, and the body is returned
	 * whatever the HTTP status.
	 */
	public String search(
			double latitude, double longitude) {
		OAuthRequest request = new OAuthRequest(Verb.GET,
				"https://api.yelp.com/v2/search");
		request.addQuerystringParameter("ll", latitude + "," + longitude);
		service.signRequest(accessToken, request);
		Response response = request.send();
		return response.getBody();
	}

	public static List<POIDataAdapter> ParseResponse (Context context, String response, Location currentLocation){
		// typeLocal becomes "1" when Prefs.detectIsOn reports the qype setting as on, and "0"
		// otherwise; every record in the list gets the same value.
		boolean isTaked = Prefs.detectIsOn(context.getSharedPreferences("globalSettings", Context.MODE_PRIVATE), "qype", 1);
		String typeLocal = "0";
		if(isTaked) {
			typeLocal = "1";
		}

		List<POIDataAdapter> output = new ArrayList<POIDataAdapter>();
		JSONObject globalScope = null;
		JSONArray results = null;
		try {
			globalScope = (JSONObject) new JSONTokener(response).nextValue();
			results = globalScope.getJSONArray("businesses");
			// The inner catch ends the loop at the first malformed business but keeps the records
			// already added. The outer catch covers unparseable input or a missing businesses
			// array, and then an empty list is returned.
			try {
				for (int i = 0; i < results.length(); i++) {
					POIDataAdapter currentData = new POIDataAdapter();
					currentData.setType(4);
					currentData.setId(results.getJSONObject(i).getString("id"));
					// Each record gets the caller's current location as its coordinates and a
					// fixed distance of 9000.
					currentData.setLatitude(currentLocation.getLatitude());
					currentData.setLongitude(currentLocation.getLongitude());
					currentData.setDistance(9000.0F);
					currentData.setName(results.getJSONObject(i).getString("name"));
					if (!results.getJSONObject(i).isNull("image_url")) {
						currentData.setImage(results.getJSONObject(i)
								.getString("image_url"));
					}
					if (!results.getJSONObject(i).isNull("mobile_url")) {
						currentData.setExternalURL(results.getJSONObject(i)
								.getString("mobile_url"));
					}
					if (!results.getJSONObject(i).isNull("location")) {
						JSONObject location = results.getJSONObject(i)
								.getJSONObject("location");
						if (!location.isNull("city")) {
							currentData.setCity(location.getString("city"));
						}
						if (!location.isNull("postal_code")) {
							currentData.setPostalCode(location
									.getString("postal_code"));
						}
						if (!location.isNull("address")) {
							String address = "";
							JSONArray addressList = location
									.getJSONArray("address");
							// Address lines are joined with no separator, so ["1 Main St", "Apt
							// 2"] becomes "1 Main StApt 2".
							for (int j =0;j<addressList.length();j++)
							{
								address += addressList.getString(j);
							}
							currentData.setAddress(address);
						}
					}
					if (!results.getJSONObject(i).isNull("categories")) {
						JSONArray categories = results.getJSONObject(i)
								.getJSONArray("categories");
						// categories is an array of arrays; only the first string of the first
						// inner array is kept as the category name.
						if (categories != null && categories.length() > 0
								&& categories.getJSONArray(0).length() > 0) {
							currentData.setCategoryName(categories
									.getJSONArray(0).getString(0));
						}
					}
					currentData.setActualLocation(currentLocation);
					currentData.setTypeLocal(typeLocal);
					output.add(currentData);
				}
			} catch (JSONException e) {
				Log.e("Yelp", e.getMessage(), e);
			}
		} catch (Exception ee) {
			Log.e("Yelp", ee.getMessage(), ee);
		}
		return output;
	}
}
