/*
 * The contract an activity fulfils for OAuth2WebClient: it supplies its context, receives the
 * token array and closes itself. The constants name the request flags and the result slots.
 */
package com.evriMex;

import android.content.Context;

public interface OAuthAdapter {

	boolean METHOD_GET= true;
	boolean METHOD_POST = false;
	boolean IS_FACEBOOK= true;
	boolean NOT_FACEBOOK = false;
	boolean IS_TWITTER= true;
	boolean NOT_TWITTER = false;
	
	/**
	 * Indices into the array built by OAuth2HttpRequests: token, expiry and refresh token.
	 */
	int AUTHENTICATION_CODE = 0;
	int AUTHENTICATION_EXPIRE = 1;
	int AUTHENTICATION_REFRESH_CODE = 2;
	
	int AUTHENTICATION_TOKEN = 0;
	int AUTHENTICATION_TOKEN_SECRET = 1;
	
	
	Context getContext();
	void updateGlobalSettings(String[] result);
	void closeActivity();
	
}
