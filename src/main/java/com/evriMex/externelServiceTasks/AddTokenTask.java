/*
 * Posts the provider name, token, secret, refresh token and expiry to /api/add-token, together
 * with the user's stored authentication token. The values go as a URL-encoded form from a
 * background thread. doInBackground checks connectivity and then calls addToken, which sets
 * responeStatus and responseMessage from the JSON reply; the task itself always returns null.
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
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/*. sends a token of an external service provider to the portal .*/
public class AddTokenTask extends AsyncTask<Object, Object, Object> {
	
	Context cx = null;
	String token_provider = "";
	String token = "";
	String tokenSecret = "";
	String tokenRefresh = "";
	String Expiry = "";
	/*. token provider .*/
	public static final String QYPE = "qype";
	public static final String TWITTER_OLD = "twitter";
	public static final String TWITTER_ANDROID = "Twitter_Android";
	public static final String FACEBOOK = "facebook";
	public static final String GOWALLA = "gowalla";
	public static final String FOURSQUARE = "foursquare";
	/*. State (successful or failed). .*/
	public static final int SUCCESSFUL_STATE = 0;
	public static final int FAILED_STATE = 1;
	public static final String DEBUG = "AddTokenTask";
	/**
	 * Starts at -1. It stays -1 when an exception occurs before the reply is parsed, and otherwise
	 * becomes SUCCESSFUL_STATE or FAILED_STATE.
	 */
	int responeStatus = -1;
	String responseMessage = "";
	
	public AddTokenTask (Context cx, String token_provider, String token, String tokenSecret, String tokenRefresh, String Expiry){
		this.cx = cx;
		this.token_provider = token_provider;
		this.token = token;
		this.tokenSecret = tokenSecret;
		this.tokenRefresh = tokenRefresh;
		this.Expiry = Expiry;
	}
	
	private void addToken() {
		OutputStreamWriter os = null;
		BufferedReader reader = null;
		try {
			
			String urlStr = cx.getString(R.string.application_api_url) + "/api/add-token";
			java.net.URL url = new URL(urlStr);
			/*. now build the POST request .*/
			URLConnection connection = url.openConnection();
			connection.setDoOutput(true);
			os = new OutputStreamWriter(connection.getOutputStream());
			/*. send the POST values .*/
			String ambersend = "&";
			String post1, post2, post3, post4, post5, post6, tmp1, tmp11, tmp12, tmp13, tmp14 ;		
			SharedPreferences sh = this.cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			String accessToken = sh.getString("CMTAuthenticationToken", null);
			// All six values must be non-null. A null stored token, provider, token, secret,
			// refresh value or expiry throws from getBytes or encode, and the outer catch then
			// ends the request silently.
			tmp1 = new String (accessToken.getBytes(), "UTF8");
			post1 = "access_token=" + URLEncoder.encode(tmp1, "UTF-8");
			post2 = "provider=" + URLEncoder.encode(token_provider, "UTF-8");
			tmp11 = new String (token.getBytes(), "UTF8");
			post3 = "token=" + URLEncoder.encode(tmp11, "UTF-8");
			tmp12 = new String (tokenSecret.getBytes(), "UTF8");
			post4 = "token_secret=" + URLEncoder.encode(tmp12, "UTF-8");
			tmp13 = new String (tokenRefresh.getBytes(), "UTF8");
			post5 = "token_refresh=" + URLEncoder.encode(tmp13, "UTF-8");
			tmp14 = new String (Expiry.getBytes(), "UTF8");
			post6 = "expires=" + URLEncoder.encode(tmp14, "UTF-8");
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
			
			// The status is SUCCESSFUL_STATE whenever the reply is a JSON object with a message
			// field, whatever that message says.
			try{
				JSONObject globalScope= (JSONObject) new JSONTokener(results).nextValue();
				this.responseMessage = globalScope.getString("message");
				this.responeStatus = SUCCESSFUL_STATE;
			}catch(Exception e) {
				this.responeStatus = FAILED_STATE;
			}
		}catch(Exception e){
		}finally{
			// Runs on every path, including exceptions. Close errors are swallowed, so a stream
			// already closed above causes no failure.
			try{ if(os != null) os.close(); }catch(Exception e){}
			try{ if(reader != null) reader.close(); }catch(Exception e){}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Without a connection, no request is made and the status is set to FAILED_STATE directly.
		if(JalteVia.ensureInternetConnection(cx) == false)
		{
			responeStatus = FAILED_STATE;
		}else{
			addToken();
		}
		return null;
	}

}
