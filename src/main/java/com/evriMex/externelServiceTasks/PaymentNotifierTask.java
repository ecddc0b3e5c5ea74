/*
 * Reports a payment of one of three types to the application server and, once the server confirms
 * it, records a confirmation flag in shared preferences. doInBackground maps the numeric type to
 * its server name and posts it with the stored access token to add-user-payement. It sets
 * isPaymentDone when the reply's status contains "created". onPostExecute then writes the boolean
 * preference that matches the type. Nothing is written when there is no connection, the request
 * fails or the type is outside 1 to 3.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import jalteVia.JalteVia;

import com.evriMex.R;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class PaymentNotifierTask extends AsyncTask<Void, Void, Void>
{
	// cm context
    private Context context ;
    // payment type 1 = test user, 2 = ads removing, 3 = fun features
    private int paymentType ;
    // flag that indicates if the payment is done successfully
    private boolean isPaymentDone = false ;
    
    public PaymentNotifierTask(Context cx, int type) 
    {
        this.context = cx;
        paymentType = type ;
    }
    
    /**
     * Translates the type into the value sent as payement_type: 1 gives extratest, 2 gives noads
     * and 3 gives funfeatures. Any other number gives an empty string, which is still sent.
     */
    private String getPayTypeName(int type)
    {
    	String result = "" ;
    	switch(type)
    	{
    		case 1:
    		{
    			result = "extratest" ;
    		}
    		break ;
    		case 2:
    		{
    			result = "noads" ;
    		}
    		break ;
    		case 3:
    		{
    			result = "funfeatures" ;
    		}
    		break ;
    		default:
    		{
    			result = "" ;
    		}
    		break ;
    	}
    	
    	return result ;
    }

    @Override
    protected Void doInBackground(Void... arg0) 
    {
    	boolean isThereInternet = JalteVia.ensureInternetConnection(context) ;
		if(isThereInternet)
		{
	        try
	        {
				// get the user data
	        	String link = context.getString(R.string.application_api_url) + "/api/add-user-payement";
	            
	            URL url = new URL(link);
	            URLConnection connection = url.openConnection();
	            connection.setDoOutput(true);

	            String results = "";
	            OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
	            SharedPreferences sh = context.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				String accessToken = sh.getString("CMTAuthenticationToken", null);
				String access_token = new String (accessToken.getBytes(), "UTF8");
	            // Example body for type 2: access_token=T&payement_type=noads.
	            os.write("access_token=" + access_token + "&");
	            os.write("payement_type=" + getPayTypeName(paymentType) );
	            os.flush();
	            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	            
	            String line;
	            while ((line = reader.readLine()) != null)
	            {
	            	results += line;
	            }
	            os.close();
	            reader.close();
	            Log.d("", "xxx respone msg : " + results) ;
	            // get the JSON object from parsed results
	            JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
	            //message Object
	            String message = globalScope.getString("message");
	            //Status String
	            String statusStr = globalScope.getString("status");
	            Log.d("", "xxx JSON Status : " + statusStr) ;
	            Log.d("", "xxx JSON Message : " + message) ;	            
				// The status is lower-cased first, so "Created" is accepted as well as "created";
				// any other status leaves the flag false.
				if(statusStr.toLowerCase().contains("created")) 
				{
					isPaymentDone = true ;
				}
	        }
	        catch(Exception e)
	        {
	        	// Any failure is logged here and leaves isPaymentDone false, including a missing
	        	// token (null from the preference read) or a reply that is not a JSON object.
	        	Log.e("", e.getMessage(), e);
	        }
		}
        return null;
    }
    
    @Override
    protected void onPostExecute(Void result) 
    {
        super.onPostExecute(result);
        if(isPaymentDone)
        {
        	// Each type sets its own preference key to true, and types other than 1 to 3 store
        	// nothing. This method only ever sets a flag to true and never clears one.
        	switch(paymentType)
        	{
        		case 1:
        		{
        			JalteVia.addBoolToSharedPrefrence(context, "testSuperUserConfirmed", true);
        		}
        		break ;
        		case 2:
        		{
        			JalteVia.addBoolToSharedPrefrence(context, "noAdsPaymentConfirmed", true);
        		}
        		break ;
        		case 3:
        		{
        			JalteVia.addBoolToSharedPrefrence(context, "funFeaturesPaymentConfirmed", true);
        		}
        		break ;
        		default:
        		break ;
        	}
        }
    }

}
