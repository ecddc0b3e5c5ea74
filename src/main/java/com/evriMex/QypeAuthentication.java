/*
 * Runs the Qype OAuth login inside a `WebView`. When `OAuthWebClient` reports a connection, it is
 * given the key, secret and token, authorize and callback URLs, and its authorization URL is
 * loaded. Through the `OAuthAdapter` methods the client can close the activity.
 * `updateGlobalSettings` stores the obtained token and secret in the "globalSettings" preferences,
 * which `QypeCheckinSubmit` later reads. It also starts `AddTokenTask` with them, then closes the
 * screen.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import com.evriMex.externelServiceTasks.AddTokenTask;

/**
 * this class to enter Qype authentication.
 * 
 * 
 */
public class QypeAuthentication extends Activity implements OAuthAdapter
{
	/**
	 * Preference keys for the access token and its secret in "globalSettings"; `QypeCheckinSubmit`
	 * reads the same keys.
	 */
	public static final String GLOBAL_SETTINGS_KEY = "qypeAuthenticationKey";
	public static final String GLOBAL_SETTINGS_KEY_SECRET = "qypeAuthenticationKeySecret";

	/***************** Initializations *****************/
	public static final String API_KEY = "YOUR_QYPE_API_KEY";
	public static final String SECRET_KEY = "YOUR_QYPE_SECRET_KEY";
	public static final String debug = "QYPE_AUTH";

	public static String firstLink = "http://api.qype.com";

	private OAuthWebClient myWebClient;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{

		super.onCreate(savedInstanceState);
		setContentView(R.layout.authentication);

		WebView myView = (WebView) findViewById(R.id.authenticationWebView);
		// JavaScript is enabled so the authorization page can run in the view.
		myView.getSettings().setJavaScriptEnabled(true);
		myWebClient = new OAuthWebClient(this);
		// Without a connection nothing is configured or loaded, and the view stays empty.
		if (myWebClient.isConnected())
		{
			/*
			 * {"request": "/oauth/request_token"}, {"authorize":
			 * "/oauth/authorize"}, {"callback": "choose here"},
			 * {"access_token": "/oauth/access_token"},
			 */
			myWebClient.setKey(API_KEY).setSecret(SECRET_KEY).setUrlAccessToken(
					firstLink + "/oauth/access_token").setUrlAuthorize(
					"http://www.qype.com/mobile/authorize").setUrlRequestToken(
					firstLink + "/oauth/request_token").setCallBack(
					firstLink + "/oauth/EvriMexGlobalImpact");

			// The client is attached before the first load so it receives that page's navigation
			// events.
			myView.setWebViewClient(myWebClient);

			String myUrl = myWebClient.getAuthUrl();
			if (myUrl != null)
			{
				myView.loadUrl(myUrl);
			}
		}
	}

	/**
	 * keep the access token
	 */

	public void updateGlobalSettings(String[] params)
	{
		SharedPreferences settings = getSharedPreferences(
				"globalSettings", MODE_PRIVATE);

		settings.edit().putString(GLOBAL_SETTINGS_KEY, params[0]).putString(
				GLOBAL_SETTINGS_KEY_SECRET, params[1]).commit();

		AddTokenTask task = new AddTokenTask(getApplicationContext(), "qype",
				params[0], params[1], "", "");
		task.execute();

		finish();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// `myWebClient` is created in every `onCreate`, so it is set by the time the activity is
		// destroyed.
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
