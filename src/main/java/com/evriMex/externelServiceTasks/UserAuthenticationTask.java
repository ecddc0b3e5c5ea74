/*
 * Signs a user up or logs them in against the portal API on a background thread, then reports an
 * OK or not-OK status and a message to the needer. authenticate starts the task, and
 * doInBackground builds a URL-encoded body whose fields depend on mode. It posts that body, reads
 * the whole reply as one JSON object and stores the returned access token in the globalSettings
 * preferences. The message field is written in the background and read by onPostExecute, which
 * runs after doInBackground returns and passes both values to needer.authenticationDone.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.UserAuthenticationNeederAdabtor;
import com.evriMex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Creates a new portal account (mode 0) or logs in (mode 1). On success the portal's access token
 * is stored under "CMTAuthenticationToken"; the needer hears the result on the UI thread.
 */
public class UserAuthenticationTask extends AsyncTask<String, Void, Integer>
{
	private static final String debug = "UserAuthenticationTask";
	
	private UserAuthenticationNeederAdabtor needer;
	private Context context;
	// 0 = create a new user, 1 = log in
	private int mode;
	// the message shown to the user on failure
	private String message = "";
	
	public UserAuthenticationTask(UserAuthenticationNeederAdabtor needer, int mode)
	{
		this.needer = needer;
		// The context is read once, here, so the needer must already have one when the task is
		// built.
		this.context = needer.getContext();
		this.mode = mode;
	}
	
	/**
	 * mode 0: {user name, email, password}; mode 1: {email, password}
	 */
	public void authenticate(String[] params)
	{
		// AsyncTask runs a task instance only once; calling authenticate a second time on the same
		// object throws IllegalStateException.
		execute(params);
	}
	
	@Override
	protected Integer doInBackground(String... params)
	{
		// Without a connection no request is made, and the generic login error text becomes the
		// message.
		if(!JalteVia.ensureInternetConnection(context))
		{
			message = context.getString(R.string.error_connection_login_message_text);
			return UserAuthenticationNeederAdabtor.STATUS_NOT_OK;
		}
		try
		{
			String link = context.getString(R.string.application_api_url);
			String data;
			if(mode == 0)
			{
				link += "/api/create-user";
				// Each value is encoded in UTF-8, so a password "a&b" is sent as "a%26b" and
				// cannot break the form into extra fields; mode 0 needs three params, and fewer
				// ends in the catch below.
				data = "user_name=" + URLEncoder.encode(params[0], "UTF-8")
					+ "&email=" + URLEncoder.encode(params[1], "UTF-8")
					+ "&password=" + URLEncoder.encode(params[2], "UTF-8");
			}
			else
			{
				// Any mode other than 0 takes this login path.
				link += "/api/login";
				data = "email=" + URLEncoder.encode(params[0], "UTF-8")
					+ "&password=" + URLEncoder.encode(params[1], "UTF-8");
			}
			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			// Sending a body makes HttpURLConnection issue the request as a POST.
			conn.setDoOutput(true);
			OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
			String results = "";
			try
			{
				os.write(data);
				os.flush();
				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String line;
				while((line = reader.readLine()) != null)
				{
					// Lines are joined without separators, which leaves a JSON reply parseable.
					results += line;
				}
				reader.close();
			}
			finally
			{
				// Runs even when reading throws, so the writer is closed and the connection
				// dropped before the exception reaches the outer catch.
				os.close();
				if(conn instanceof HttpURLConnection) ((HttpURLConnection) conn).disconnect();
			}
			
			// A reply that is not a JSON object fails this cast, and a reply without "message" or
			// "status" fails the reads below; both end in the catch.
			JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
			message = globalScope.getString("message");
			String statusStr = globalScope.getString("status");
			JalteVia.writeInLogFile(context, false, debug, "doInBackground", "mode " + mode + " status : " + statusStr);
			// The match is case-insensitive and partial, so "Created" or "user_created" counts;
			// any other status returns not OK while keeping the server's own message.
			if(statusStr.toLowerCase().contains("created"))
			{
				SharedPreferences sh = context.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				// The token is committed before OK is returned, so the needer can read it as soon
				// as it hears success.
				sh.edit().putString("CMTAuthenticationToken", globalScope.getString("access_token")).commit();
				return UserAuthenticationNeederAdabtor.STATUS_OK;
			}
		}
		catch(Exception e)
		{
			message = context.getString(R.string.error_connection_login_message_text);
		}
		return UserAuthenticationNeederAdabtor.STATUS_NOT_OK;
	}
	
	@Override
	protected void onPostExecute(Integer result)
	{
		super.onPostExecute(result);
		needer.authenticationDone(result, message);
	}
}
