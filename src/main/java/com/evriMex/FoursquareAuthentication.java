/*
 * Runs the Foursquare sign-in inside a WebView and stores its result. onCreate loads the
 * authorization page with JavaScript on and gives page handling to an OAuth2WebClient built with
 * this activity, the callback prefix and the token-request URL. updateGlobalSettings, getContext
 * and closeActivity are the OAuthAdapter side of that pairing. The stored value sits under
 * GLOBAL_SETTINGS_KEY, which FoursquareCheckinSubmit reads back as its oauth_token.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.evriMex.externelServiceTasks.AddTokenTask;

public class FoursquareAuthentication extends Activity implements OAuthAdapter {
    /* GLOBALS */
    public static final String GLOBAL_SETTINGS_KEY = "foursquareAuthCode";
    public static final String CLIENT_KEY = "YOUR_FOURSQUARE_CLIENT_ID";
    public static final String CLIENT_SECRET = "YOUR_FOURSQUARE_CLIENT_SECRET";
    public static final int RadiusInMeters = 2000;
    public static String CALLBACK_URL = "EvriMexGlobalImpact://Foursquare";
	/**
	 * Requests response_type=code with the touch display, redirecting to CALLBACK_URL.
	 */
	public static final String firstURL = "https://foursquare.com/"
			+ "oauth2/authenticate?" + "client_id=" + CLIENT_KEY + "&"
			+ "response_type=code&" + "redirect_uri=" + CALLBACK_URL
			+ "&display=touch";
	private OAuth2WebClient webClt;
	
	/**
	 * ACTIVITY INITIALIZATION
	 */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.authentication);
        WebView myView = (WebView) findViewById(R.id.authenticationWebView);
        myView.getSettings().setJavaScriptEnabled(true);
        // The token-request URL ends with an empty code= parameter.
        webClt = new OAuth2WebClient(this, CALLBACK_URL + "?code",
			"https://foursquare.com/oauth2/access_token?" + "client_id="
					+ CLIENT_KEY + "&client_secret=" + CLIENT_SECRET + "&"
					+ "grant_type=authorization_code&" + "redirect_uri="
					+ CALLBACK_URL + "&" + "code=", true, false);
        myView.setWebViewClient(webClt);
        myView.loadUrl(firstURL);
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // webClt is only set in onCreate, so this call relies on onCreate having run.
        webClt.destroy();
    }
    
    /**
	 * FOURSQUAREAUTHENTICATION (SPECIFIC) ACTIVITY METHODS
	 */
    
    /**
     * Method which updates global settings Preference with received token
     * 
     * @param data
     *            the data including the token string
     **/
    public void updateGlobalSettings(String[] data) {
        SharedPreferences sharedPrefs = getSharedPreferences(
                "globalSettings", Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is saved before AddTokenTask starts; only
        // data[0] is used, so data needs at least one element.
        sharedPrefs.edit()
                .putString(GLOBAL_SETTINGS_KEY, data[0])
                .commit();
        AddTokenTask aTT = new AddTokenTask(getApplicationContext(),
				"foursquare", data[0], "", "", "");
        aTT.execute();
    }
    
    /**
	 * FOURSQUAREAUTHENTICATION (GENERIC) OAUTHADAPTER METHODS
	 */
    
	/**
	 * Method to close current activity
	 */
    public void closeActivity() {
        finish();
    }
    /**
	 * Getting a reference to the current context
	 * 
	 * @return the current context
	 */
    public Context getContext() {
    	return FoursquareAuthentication.this;
    }
}
