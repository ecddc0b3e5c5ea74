/*
 * Runs the Twitter sign-in inside a WebView driven by OAuthWebClient, which gets this activity as
 * its OAuthAdapter and hands back the token and secret through updateGlobalSettings. Those are
 * stored locally, sent to the portal, and then the activity closes.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.evriMex.externelServiceTasks.AddTokenTask;

/**
 * this class to enter Twitter authentication (OAuth 1).
 * 
 * 
 */
public class TwitterAuthentication extends Activity implements OAuthAdapter
{
	/**
	 * Preference keys in globalSettings; FacebookTwitterPosterTask reads this pair to sign tweets
	 * and GetTokenTask writes it.
	 */
	public static final String GLOBAL_SETTINGS_KEY = "twitterAuthenticationKey";
	public static final String GLOBAL_SETTINGS_KEY_SECRET = "twitterAuthenticationKeySecret";

	/***************** Initializations *****************/
	public static final String API_KEY = "YOUR_TWITTER_CONSUMER_KEY";
	public static final String SECRET_KEY = "YOUR_TWITTER_CONSUMER_SECRET";

	public static String firstLink = "https://api.twitter.com";

	private OAuthWebClient myWebClient;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.authentication);

		WebView myView = (WebView) findViewById(R.id.authenticationWebView);
		myView.getSettings().setJavaScriptEnabled(true);
		myWebClient = new OAuthWebClient(this);
		// Without a connection nothing is configured or loaded, and the WebView stays empty.
		if (myWebClient.isConnected())
		{
			myWebClient.setKey(API_KEY).setSecret(SECRET_KEY).setUrlAccessToken(
					firstLink + "/oauth/access_token").setUrlAuthorize(
					firstLink + "/oauth/authorize").setUrlRequestToken(
					firstLink + "/oauth/request_token").setCallBack(
					firstLink + "/oauth/EvriMexGlobalImpact");

			myView.setWebViewClient(myWebClient);

			String myUrl = myWebClient.getAuthUrl();
			// getAuthUrl may give null, and then no page is loaded.
			if (myUrl != null)
			{
				myView.loadUrl(myUrl);
			}
		}
	}

	/**
	 * keep the access token and its secret, and send them to the portal
	 */

	public void updateGlobalSettings(String[] params)
	{
		SharedPreferences settings = getSharedPreferences(
				"globalSettings", MODE_PRIVATE);

		// The pair is committed before AddTokenTask starts, so the local copy exists whatever the
		// portal call does.
		settings.edit().putString(GLOBAL_SETTINGS_KEY, params[AUTHENTICATION_TOKEN]).putString(
				GLOBAL_SETTINGS_KEY_SECRET, params[AUTHENTICATION_TOKEN_SECRET]).commit();

		AddTokenTask task = new AddTokenTask(getApplicationContext(), AddTokenTask.TWITTER_ANDROID,
				params[AUTHENTICATION_TOKEN], params[AUTHENTICATION_TOKEN_SECRET], "", "");
		task.execute();

		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// myWebClient is set on every onCreate path, so it is not null here.
		myWebClient.destroy();
	}

	@Override
	public void closeActivity()
	{
		finish();

	}

	@Override
	public Context getContext()
	{
		return this;
	}

}
