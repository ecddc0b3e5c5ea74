/*
 * Fetches the user's live-tracked friends from the application server in the background and hands
 * them to a LiveTrackingActivity. doInBackground checks connectivity, posts the stored access
 * token to the get-live-tracking-friends endpoint, reads the whole reply and turns its
 * message.friends array into friendList. onPostExecute then runs on the UI thread and passes that
 * list to constructMapOptionsView. friendList is the state shared between the two phases, so when
 * there is no connection or a step fails the activity receives whatever was collected, possibly an
 * empty list.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.Entities.Friend;
import com.evriMex.LiveTrackingActivity;
import com.evriMex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LiveTrackingFriendsTask extends AsyncTask<Void, Void, Void>
{
	private static final String debug = "LiveTrackingFriendsTask" ;
	
	// cm context
    private LiveTrackingActivity activity ;
    
    private ArrayList<Friend> friendList ;
    private boolean isSuccessful = false ;
    
    public LiveTrackingFriendsTask(LiveTrackingActivity cx) 
    {
        this.activity = cx;
    }

    @Override
    protected Void doInBackground(Void... arg0) 
    {
    	// Created before the connectivity check so that onPostExecute never receives null, even
    	// when the request is skipped.
    	friendList = new ArrayList<Friend>() ;
    	
    	boolean isThereInternet = JalteVia.ensureInternetConnection(activity) ;
		if(isThereInternet)
		{
			OutputStreamWriter os = null;
			BufferedReader reader = null;
	        try
	        {
	        	// write log into the internal system
				JalteVia.writeInLogFile(this.activity, false, debug, "doInBackground", "start to get live tracked friends") ;
				// get the user data
				
	        	String link = activity.getString(R.string.application_api_url) + "/api/get-live-tracking-friends";
	            
	            URL url = new URL(link);
	            URLConnection connection = url.openConnection();
	            connection.setDoOutput(true);

	            String results = "";
	            os = new OutputStreamWriter(connection.getOutputStream());
	            SharedPreferences sh = this.activity.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				String accessToken = sh.getString("CMTAuthenticationToken", null);
				// If no token is stored, the preference read returns null and this line throws;
				// the catch below swallows it and friendList stays empty.
				String access_token = new String (accessToken.getBytes(), "UTF8");
	            os.write("access_token=" + access_token );
	            os.flush();
	            reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            
	            String line;
	            while ((line = reader.readLine()) != null)
	            {
	            	results += line;
	            }
	            os.close();
	            reader.close();
	            
	            // get the JSON object from parsed results
	            JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
	            //message Object
	            JSONObject response = globalScope.getJSONObject("message");
	            //Status String
	            String statusStr = globalScope.getString("status");
	            
	            // parse the live tracked friends
	            parseResponse(response) ;
				// parseResponse has already run at this point, whatever the status says; the flag
				// is set only when the lower-cased status contains "created", so "Created" also
				// counts.
				if(statusStr.toLowerCase().contains("created")) 
				{
					isSuccessful = true;
				}
	        }
	        catch(Exception e){}
	        finally
	        {
	        	try { if(os != null) os.close(); } catch(Exception e){}
	        	try { if(reader != null) reader.close(); } catch(Exception e){}
	        }
		}
        return null;
    }
    
    /**
     * Appends one Friend per element of the friends array, using user_id and displayname. A
     * missing key throws JSONException, which ends the loop early and leaves the friends added so
     * far in the list.
     */
    private void parseResponse(JSONObject response) throws JSONException
	{	
		JSONArray friends = response.getJSONArray("friends");
		for(int i = 0; i < friends.length(); i++)
		{
			JSONObject currentFriend = friends.getJSONObject(i);
			int id = currentFriend.getInt("user_id");
			
			Friend friend = new Friend() ;
			friend.setFriendID(id);
			friend.setName(currentFriend.getString("displayname"));
			friendList.add(friend) ;
		}
	}
    
    @Override
    protected void onPostExecute(Void result) 
    {
    	JalteVia.writeInLogFile(this.activity, false, debug, "onPostExecute", "") ;
        super.onPostExecute(result);
        // Called on the UI thread after doInBackground, so the activity builds its map options
        // view from the finished list.
        activity.constructMapOptionsView(friendList) ;
    }


}
