package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.MainMenu;
import com.evriMex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

/*. asks the portal for the number of unread updates, stores it in "unreadNotificationCount" and tells the main menu .*/
public class UnreadNotificationsCountTask extends AsyncTask<Void, Void, Void>
{
	private static final String debug = "UnreadNotificationsCountTask";
	
	private Context context;
	private MainMenu mainmenu;
	
	private boolean isSuccessful = false;
	private int unreadCount = 0;
	
	public UnreadNotificationsCountTask(Context cx, MainMenu mainmenu)
	{
		this.context = cx;
		this.mainmenu = mainmenu;
	}
	
	@Override
	protected Void doInBackground(Void... arg0)
	{
		boolean isThereInternet = JalteVia.ensureInternetConnection(context);
		if(isThereInternet)
		{
			try
			{
				String link = context.getString(R.string.application_api_url) + "/api/get-notifications-count";
				URL url = new URL(link);
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				
				String results = "";
				OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
				SharedPreferences sh = context.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				String accessToken = sh.getString("CMTAuthenticationToken", null);
				String access_token = new String(accessToken.getBytes(), "UTF8");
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
				String message = globalScope.getString("message");
				String statusStr = globalScope.getString("status");
				if(statusStr.toLowerCase().contains("created"))
				{
					unreadCount = Integer.parseInt(message.trim());
					isSuccessful = true;
				}
			}
			catch(Exception e)
			{
				JalteVia.writeInLogFile(context, false, debug, "doInBackground", JalteVia.getStackTrace(e));
			}
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		if(isSuccessful)
		{
			JalteVia.addParamToSharedPrefrence(context, "unreadNotificationCount", unreadCount);
			if(mainmenu != null)
			{
				mainmenu.updateNotificationCount();
			}
		}
	}
}
