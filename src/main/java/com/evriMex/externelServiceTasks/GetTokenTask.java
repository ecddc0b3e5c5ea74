/*
 * Posts the stored portal token to get-tokens. When the reply status says created, it copies each
 * provider token from the reply into globalSettings keys; the Facebook and Twitter ones are those
 * FacebookTwitterPosterTask reads when posting. Only the status is logged.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/*. gets the tokens of the external service providers the portal keeps for the user (the reverse of AddTokenTask) .*/
public class GetTokenTask extends AsyncTask<Void, Void, Void>
{
	private static final String debug = "GetTokenTask";
	
	private Context context;
	
	public GetTokenTask(Context cx)
	{
		this.context = cx;
	}
	
	@Override
	protected Void doInBackground(Void... arg0)
	{
		boolean isThereInternet = JalteVia.ensureInternetConnection(context);
		if(isThereInternet)
		{
			try
			{
				String link = context.getString(R.string.application_api_url) + "/api/get-tokens";
				URL url = new URL(link);
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				
				String results = "";
				OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
				SharedPreferences sh = context.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				String accessToken = sh.getString("CMTAuthenticationToken", null);
				String access_token = new String(accessToken.getBytes(), "UTF8");
				// The token is the whole request body.
				os.write("access_token=" + access_token);
				os.flush();
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while((line = reader.readLine()) != null)
				{
					results += line;
				}
				os.close();
				reader.close();
				
				JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
				String statusStr = globalScope.getString("status");
				// Any other status changes no preference.
				if(statusStr.toLowerCase().contains("created"))
				{
					JSONArray tokens = globalScope.getJSONObject("message").getJSONArray("tokens");
					SharedPreferences.Editor editor = sh.edit();
					for(int i = 0; i < tokens.length(); i++)
					{
						JSONObject currentToken = tokens.getJSONObject(i);
						String provider = currentToken.getString("provider");
						String token = currentToken.getString("token");
						// optString gives an empty string for a missing token_secret; only the
						// Twitter and Qype branches store a secret.
						String tokenSecret = currentToken.optString("token_secret");
						// An entry with an empty token is skipped, so it cannot wipe a token
						// already stored under that key.
						if(JalteVia.stringIsNullOrEmpty(token))
						{
							continue;
						}
						// Providers are matched against the AddTokenTask names ignoring case; a
						// provider that matches none is ignored.
						if(provider.equalsIgnoreCase(AddTokenTask.FOURSQUARE))
						{
							editor.putString("foursquareAuthCode", token);
						}
						else if(provider.equalsIgnoreCase(AddTokenTask.FACEBOOK))
						{
							editor.putString("facebookAuthCode", token);
						}
						else if(provider.equalsIgnoreCase(AddTokenTask.TWITTER_ANDROID))
						{
							// Same keys as TwitterAuthentication.GLOBAL_SETTINGS_KEY and
							// GLOBAL_SETTINGS_KEY_SECRET, so a token fetched here signs tweets
							// just as one stored after sign-in does.
							editor.putString("twitterAuthenticationKey", token);
							editor.putString("twitterAuthenticationKeySecret", tokenSecret);
						}
						else if(provider.equalsIgnoreCase(AddTokenTask.QYPE))
						{
							editor.putString("qypeAuthenticationKey", token);
							editor.putString("qypeAuthenticationKeySecret", tokenSecret);
						}
					}
					// One commit after the loop writes all entries together; an exception inside
					// the loop skips it, so nothing from that reply is saved.
					editor.commit();
				}
				JalteVia.writeInLogFile(context, false, debug, "doInBackground", "status : " + statusStr);
			}
			catch(Exception e)
			{
				JalteVia.writeInLogFile(context, false, debug, "doInBackground", JalteVia.getStackTrace(e));
			}
		}
		return null;
	}
}
