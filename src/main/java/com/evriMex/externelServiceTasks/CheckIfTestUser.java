/*
 * Asks the API whether the signed-in user is a test user and, on a positive answer, turns test
 * mode on in the shared preferences. The stored access token is posted as a form field, and the
 * reply is read in full and parsed as JSON. Test mode is set only when the status contains
 * "created" and the message is "true" in any case. Nothing is done without a connection, and a
 * negative answer leaves any earlier setting in place.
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

import org.json.JSONObject;
import org.json.JSONTokener;

public class CheckIfTestUser extends AsyncTask<Void, Void, Void>{
	private Context context;
	public CheckIfTestUser(Context cx) {
		this.context = cx;
	}

	@Override
	protected Void doInBackground(Void... params) {
		boolean isThereInternet = JalteVia.ensureInternetConnection(context);
		if(isThereInternet)
		{
			OutputStreamWriter os = null;
			BufferedReader reader = null;
			try{
		
				String link=context.getString(R.string.application_api_url);
				link+="/api/is-test-user";
				String results = "";
				URL url = new URL(link);
				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				os = new OutputStreamWriter(conn.getOutputStream());
				SharedPreferences sh = context.getSharedPreferences("globalSettings",Context.MODE_PRIVATE);
				// With no token stored, the getBytes call below throws; the catch logs it and the
				// preference stays untouched.
				String accessToken = sh.getString("CMTAuthenticationToken", null);
				String access_token = new String(accessToken.getBytes(), "UTF8");
				String data="access_token="+access_token;	
				data+="&";
				os.write(data);
				os.flush();
				reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line=null;
				while((line = reader.readLine()) != null){
					results+=line;
				}
				os.close();
				reader.close();
				JSONObject globalScope = (JSONObject)new JSONTokener(results).nextValue();
				String message = globalScope.getString("message");
				if(globalScope.getString("status").toLowerCase().contains("created")){
					if(message.equalsIgnoreCase("true")){
						SharedPreferences.Editor editor = sh.edit();
						editor.putBoolean(JalteVia.TestMode, true).commit();	
					}
				}
		
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Closes the streams when an exception skipped the closes above; errors while
				// closing are only logged.
				try{ if(os != null) os.close(); } catch(Exception e) { e.printStackTrace(); }
				try{ if(reader != null) reader.close(); } catch(Exception e) { e.printStackTrace(); }
			}
		}
		return null;
	}

}
