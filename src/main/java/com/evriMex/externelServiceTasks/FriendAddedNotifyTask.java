/*
 * Sends a one-way POST to notify-friend-added. The stored portal token, the friend id and the tour
 * name go out as a form body, and the JSON reply is only written to the log. Nothing is returned
 * to the caller.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/*. tells the portal that a friend was added to the team of a tour, so the portal can notify the friend .*/
public class FriendAddedNotifyTask extends AsyncTask<Void, Void, Void>
{
	private static final String debug = "FriendAddedNotifyTask";
	
	private Context context;
	private String tourName;
	private int friendID;
	
	public FriendAddedNotifyTask(Context cx, String tourName, int friendID)
	{
		this.context = cx;
		this.tourName = tourName;
		this.friendID = friendID;
	}
	
	@Override
	protected Void doInBackground(Void... arg0)
	{
		// Without a connection the task ends at once and sends nothing.
		boolean isThereInternet = JalteVia.ensureInternetConnection(context);
		if(isThereInternet)
		{
			OutputStreamWriter os = null;
			BufferedReader reader = null;
			try
			{
				String link = context.getString(R.string.application_api_url) + "/api/notify-friend-added";
				URL url = new URL(link);
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				
				String results = "";
				os = new OutputStreamWriter(connection.getOutputStream());
				SharedPreferences sh = context.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				String accessToken = sh.getString("CMTAuthenticationToken", null);
				String access_token = new String(accessToken.getBytes(), "UTF8");
				os.write("access_token=" + access_token + "&");
				os.write("friend_id=" + friendID + "&");
				// Only the tour name is URL-encoded here; the id is an int and cannot hold form
				// separators.
				os.write("tour_name=" + URLEncoder.encode(tourName, "UTF-8"));
				os.flush();
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				String line;
				while((line = reader.readLine()) != null)
				{
					results += line;
				}
				// Closed here on the normal path; the finally closes them again for paths where an
				// exception skipped this, and a second close of these streams has no effect.
				os.close();
				reader.close();
				
				JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
				String message = globalScope.getString("message");
				String statusStr = globalScope.getString("status");
				// The reply must be a JSON object with message and status; any other shape throws
				// and lands in the catch.
				JalteVia.writeInLogFile(context, false, debug, "doInBackground", "friend " + friendID + " status : " + statusStr + " message : " + message);
			}
			catch(Exception e)
			{
				// Every failure, including a missing stored token, ends here as a logged stack
				// trace.
				JalteVia.writeInLogFile(context, false, debug, "doInBackground", JalteVia.getStackTrace(e));
			}
			finally
			{
				try { if(os != null) os.close(); } catch(IOException ignored) {}
				try { if(reader != null) reader.close(); } catch(IOException ignored) {}
			}
		}
		return null;
	}
}
