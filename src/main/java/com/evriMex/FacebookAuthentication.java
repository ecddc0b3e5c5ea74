package com.evriMex;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.webkit.WebView;

import jalteVia.JalteVia;

import com.evriMex.externelServiceTasks.AddTokenTask;

/**
 * Runs the Facebook OAuth2 sign-in (with the right to post on the user's feed) in a WebView. The
 * dialog redirects to CALLBACK_URL with a code, which OAuth2WebClient exchanges for the token.
 */
public class FacebookAuthentication extends Activity implements OAuthAdapter {
	/* GLOBALS */
	public static final String GLOBAL_SETTINGS_KEY = "facebookAuthCode";
	public static final String CLIENT_SECRET = "YOUR_FACEBOOK_APP_SECRET";
	public static final String CALLBACK_URL = "https://www.facebook.com/connect/login_success.html";
	public static final String firstURL = "https://www.facebook.com/dialog/oauth";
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
		String appId = getString(R.string.app_id);
		// Facebook answers the token request as a form ("access_token=...&expires=..."), which
		// OAuth2HttpRequests reads when told it is Facebook.
		webClt = new OAuth2WebClient(this, CALLBACK_URL + "?code",
				"https://graph.facebook.com/oauth/access_token?" + "client_id="
						+ appId + "&redirect_uri=" + CALLBACK_URL
						+ "&client_secret=" + CLIENT_SECRET + "&code=",
				OAuthAdapter.METHOD_GET, OAuthAdapter.IS_FACEBOOK);
		myView.setWebViewClient(webClt);
		myView.loadUrl(firstURL + "?client_id=" + appId + "&redirect_uri="
				+ CALLBACK_URL + "&scope=publish_stream&display=touch");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		webClt.destroy();
	}

	/**
	 * Logs out of Facebook: the token is removed by the caller, the cookies of the sign-in pages
	 * are cleared here so the next sign-in asks again.
	 */
	public static void callFacebookLogout(Context cx) {
		JalteVia.clearCookies(cx.getApplicationContext(), firstURL);
	}

	/**
	 * Keeps the received token and sends it to the portal.
	 * 
	 * @param data
	 *            the data including the token string
	 **/
	public void updateGlobalSettings(String[] data) {
		SharedPreferences sharedPrefs = getSharedPreferences(
				"globalSettings", Context.MODE_PRIVATE);
		sharedPrefs.edit()
				.putString(GLOBAL_SETTINGS_KEY, data[AUTHENTICATION_CODE])
				.commit();
		AddTokenTask aTT = new AddTokenTask(getApplicationContext(),
				AddTokenTask.FACEBOOK, data[AUTHENTICATION_CODE], "", "", "");
		aTT.execute();
	}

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
		return FacebookAuthentication.this;
	}
}
