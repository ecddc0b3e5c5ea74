/*
 * Downloads the user's friend list from the application server and synchronises the local friends
 * table through TourDBController, then tells a TourTeamActivity that loading has ended.
 * doInBackground posts the stored access token to get-user-friends and parses message.friends.
 * Each entry either creates the stored friend or updates it. After every entry has been processed,
 * stored friends whose ids were not received are removed. onPostExecute logs the outcome and calls
 * finishLoadingFriends even when the load failed.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.Entities.Friend;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.TourTeamActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class LoadFriendsTask extends AsyncTask<Void, Void, Void>
{
	private static final String debug = "LoadFriendsTask" ;
	
	// cm context
    private Context context ;
    // friends context
    private TourTeamActivity activity ;
    
	/**
	 * Set only when the lower-cased status contains "created"; its only use is the log line in
	 * onPostExecute.
	 */
	private boolean isSuccessful = false ;
    
    public LoadFriendsTask(Context cx, TourTeamActivity act) 
    {
        this.context = cx;
        activity = act ;
    }

    @Override
    protected Void doInBackground(Void... arg0) 
    {
    	JalteVia.writeInLogFile(this.context, false, debug, "doInBackground", "") ;
    	
    	boolean isThereInternet = JalteVia.ensureInternetConnection(context) ;
		if(isThereInternet)
		{
			OutputStreamWriter os = null;
			BufferedReader reader = null;
	        try
	        {
				// get the user data
				
	        	String link = context.getString(R.string.application_api_url) + "/api/get-user-friends";
	            
	            URL url = new URL(link);
	            URLConnection connection = url.openConnection();
	            connection.setDoOutput(true);

	            String results = "";
	            os = new OutputStreamWriter(connection.getOutputStream());
	            SharedPreferences sh = context.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				// With no stored token this read yields null and the next line throws; the error
				// lands in the catch, which logs it and skips the database sync.
				String accessToken = sh.getString("CMTAuthenticationToken", null);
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
	            
	            // parse the user friends
	            parseResponse(response) ;
				if(statusStr.toLowerCase().contains("created")) 
				{
					isSuccessful = true;
				}
	        }
	        catch(Exception e)
	        {
	        	JalteVia.writeInLogFile(this.context, false, debug, "doInBackground", "loading friends failed: " + e) ;
	        }
	        finally
	        {
	        	try { if(os != null) os.close(); } catch(Exception e){}
	        	try { if(reader != null) reader.close(); } catch(Exception e){}
	        }
		}
        return null;
    }
    
    /**
     * Collects the received ids in a table used as a set. Each value is an unused empty string,
     * and a repeated id simply overwrites its own entry.
     */
    private void parseResponse(JSONObject response) throws JSONException
	{	
    	// the hashtable contains the ids of the received friends
    	Hashtable<Integer, String> recivedFriends = new Hashtable<Integer, String>();
		// If any element lacks user_id or displayname, the JSONException propagates before
		// deleteOldFriends runs. No stored friend is deleted on such a reply, but the friends
		// already inserted stay.
		JSONArray friends = response.getJSONArray("friends");
		for(int i = 0; i < friends.length(); i++)
		{
			JSONObject currentFriend = friends.getJSONObject(i);
			int id = currentFriend.getInt("user_id");
			
			Friend friend = new Friend() ;
			friend.setFriendID(id);
			friend.setName(currentFriend.getString("displayname"));
			insertFriend(friend) ;
			
			// add the friend id to the temp table used for deleting old friends that not existing in the new friends list
			recivedFriends.put(id, "") ;
		}
		
		// delete old friends from DB
		TourDBController.getInstance().deleteOldFriends(recivedFriends) ;
	}
    
    /**
     * Creates the friend when its id is not stored. Otherwise it updates the friend only when the
     * name differs ignoring case, so a change from "anna" to "Anna" is not written.
     */
    private void insertFriend(Friend friend)
	{
		// get DB controller instance
		TourDBController tourController = TourDBController.getInstance() ;
		// look up the stored friend and create it if it does not exist yet
		Friend DBFriend = tourController.getFriendByid(friend.getFriendID()) ;
		if(DBFriend == null)
		{
			tourController.createFriend(friend) ;
		}
		else
		{
			// in case there is an old version for the friend, replace it 
			if(!DBFriend.getName().equalsIgnoreCase(friend.getName()))
			{
				tourController.updateFriend(friend);
			}
		}
	}
    
    @Override
    protected void onPostExecute(Void result) 
    {
        super.onPostExecute(result);
		JalteVia.writeInLogFile(this.context, false, debug, "onPostExecute", "is successfully = " + isSuccessful) ;
		// The activity is notified even when the request was skipped or failed; the null check
		// allows the task to run without an activity.
		if(activity != null)
    	{
    		activity.finishLoadingFriends() ;
    	}
    }
}
