package com.evriMex;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Applies the same selection rules as FacebookTwitterButtonManager, without buttons. Here the
 * portal is always enabled and test mode is not checked.
 */
public class FacebookTwitterManager
{
	public static final int			FB				= 1;
	public static final int			TW				= 2;
	public static final int			PORTAL			= 0;

	private Context					cx				= null;
	private boolean					facebookState	= false;
	private boolean					twitterState	= false;
	private boolean					portalState		= false;

	// index 0 => Portal
	// index 1 => Facebook
	// index 2 => Twitter
	private boolean[]				buttonEnabledArray	= null;

	public FacebookTwitterManager(Context cx)
	{
		this.cx = cx;
	}

	/**
	 * Reads the last chosen post targets and which services are enabled from the settings
	 **/
	public void mange()
	{
		// mange must run before any isPostTo method; until then the array is null and those calls
		// throw NullPointerException.
		buttonEnabledArray = new boolean[3];
		buttonEnabledArray[0] = false;
		buttonEnabledArray[1] = false;
		buttonEnabledArray[2] = false;

		SharedPreferences sh = getSharedPrefrences();

		twitterState = Prefs.detectIsFaceBookOrTwitterLastChosen(sh, "twitter");
		facebookState = Prefs.detectIsFaceBookOrTwitterLastChosen(sh, "facebook");
		portalState = Prefs.detectIsPortalPostLastChosen(sh);

		buttonEnabledArray[FB] = Prefs.detectIsOn(sh, "facebook", 1);
		buttonEnabledArray[TW] = Prefs.detectIsOn(sh, "twitter", 1);
		buttonEnabledArray[PORTAL] = true;
	}

	/**
	 * Return true is user chose Facebook to post to
	 **/
	public boolean isPostToFacebook()
	{
		return (buttonEnabledArray[FB] && facebookState);
	}

	/**
	 * Return true is user chose Twitter to post to
	 **/
	public boolean isPostToTwitter()
	{
		return (buttonEnabledArray[TW] && twitterState);
	}

	/**
	 * Return true is user chose Portal to post to
	 **/
	public boolean isPostToPortal()
	{
		return (buttonEnabledArray[PORTAL] && portalState);
	}

	/**
	 * Get access to shared preference represent the settings
	 * 
	 * @return SharedPrefrences that contain the saved data
	 **/
	public SharedPreferences getSharedPrefrences()
	{
		// This is the same "globalSettings" file that the Foursquare classes read and write.
		return cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
	}
}
