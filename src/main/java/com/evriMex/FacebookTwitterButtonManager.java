/*
 * Drives three toggle buttons that pick where a post goes: Facebook, Twitter and the portal. mange
 * and mangeEndTour record the buttons, read each target's selection from the adaptor's shared
 * preferences, work out which targets are available, paint every button and attach one
 * ToggleListener. After that, and after each click, the adaptor is told whether any target is both
 * available and selected. The selection flags and buttonEnabledArray are shared by all methods,
 * and the array stays null until one of the two mange methods runs, so every other public method
 * needs that call first.
 */
package com.evriMex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.Button;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.FacebookTwitterAdabtor;

public class FacebookTwitterButtonManager {

	/**
	 * These values index buttonEnabledArray and serve as the type argument of enableButton and
	 * disableButton; isButtonEnabled throws for anything outside 0 to 2.
	 */
	public static final int PORTAL = 0;
	public static final int FB = 1;
	public static final int TW = 2;
	
	
	private FacebookTwitterAdabtor needer = null;
	private Context cx = null;
	private Button fbButton = null;
	private Button twitterButton = null;
	private Button portalButton = null;
	private boolean  facebookState = false;
	private boolean  twitterState = false;
	private boolean  portalState = false;
	
    /**
     * Availability per target: true when the service is switched on in settings, or for the portal
     * when not in test mode, regardless of whether the user selected it.
     */
    private boolean[] buttonEnabledArray = null;
	
	public FacebookTwitterButtonManager(FacebookTwitterAdabtor needer)
	{
		this.needer = needer;
		cx = needer.getContext();
	}

	public void mange(Button btnFB, Button btnTwitter, Button btnPortal)
	{
		buttonEnabledArray = new boolean[3];
		buttonEnabledArray[0] = false;
		buttonEnabledArray[1] = false;
		buttonEnabledArray[2] = false;
		
		fbButton = btnFB;
		twitterButton = btnTwitter;
		portalButton = btnPortal;

		SharedPreferences sh = needer.getSharedPrefrences();
		
		// Selection flags must be read before detectISButtonsEnabled, because enableButton picks
		// each image from them.
		twitterState = Prefs.detectIsFaceBookOrTwitterLastChosen(sh, "twitter");
		facebookState = Prefs.detectIsFaceBookOrTwitterLastChosen(sh, "facebook");
		portalState = Prefs.detectIsPortalPostLastChosen(sh);
		
		detectISButtonsEnabled();
		
		ToggleListener listener = new ToggleListener();
		fbButton.setOnClickListener(listener);
		twitterButton.setOnClickListener(listener);
		portalButton.setOnClickListener(listener);
		
		boolean isEnble;
		// True when at least one target is both available and selected. For example, Facebook
		// available but unselected, Twitter unavailable, and the portal available and selected
		// gives true.
		isEnble = ( (buttonEnabledArray[FB] && facebookState) || (buttonEnabledArray[TW] && twitterState) || (buttonEnabledArray[PORTAL] && portalState));
		
		needer.update_FB_Twitter_Portal_RelatedView(isEnble);
	}
	
	public void mangeEndTour(Button btnFB, Button btnTwitter, Button btnPortal)
	{
		buttonEnabledArray = new boolean[3];
		buttonEnabledArray[0] = false;
		buttonEnabledArray[1] = false;
		buttonEnabledArray[2] = false;
		
		fbButton = btnFB;
		twitterButton = btnTwitter;
		portalButton = btnPortal;

		SharedPreferences sh = needer.getSharedPrefrences();
		
		// Unlike mange, the Facebook and Twitter selections come from
		// detectIsFaceBookOrTwitterEnabled rather than the last-chosen check; the portal still
		// uses its last-chosen value.
		twitterState = Prefs.detectIsFaceBookOrTwitterEnabled(sh, "twitter");
		facebookState = Prefs.detectIsFaceBookOrTwitterEnabled(sh, "facebook");
		portalState = Prefs.detectIsPortalPostLastChosen(sh);
		
		detectISButtonsEnabledEndTour();
		
		ToggleListener listener = new ToggleListener();
		fbButton.setOnClickListener(listener);
		twitterButton.setOnClickListener(listener);
		portalButton.setOnClickListener(listener);
		
		boolean isEnble;
		isEnble = ( (buttonEnabledArray[FB] && facebookState) || (buttonEnabledArray[TW] && twitterState) || (buttonEnabledArray[PORTAL] && portalState));
		
		needer.update_FB_Twitter_Portal_RelatedView(isEnble);
	}
	
	public boolean isButtonEnabled(int type)
	{
		return buttonEnabledArray[type];
	}
	
	public void detectISButtonsEnabled()
	{
		SharedPreferences sh = needer.getSharedPrefrences();
		buttonEnabledArray[FB] = Prefs.detectIsOn(sh, "facebook", 1);
		buttonEnabledArray[TW] = Prefs.detectIsOn(sh, "twitter", 1);
		// enableButton and disableButton also write these entries, so the array ends up matching
		// the painted state.
		buttonEnabledArray[PORTAL] = true;
		if (buttonEnabledArray[FB])
		{
			enableButton(fbButton, FB);
		}
		else
		{
			disableButton(fbButton, FB);
		}

		if (buttonEnabledArray[TW])
		{
			enableButton(twitterButton, TW);
		}
		else
		{
			disableButton(twitterButton, TW);
		}
		enableButton(portalButton, PORTAL);
		
		// When the JalteVia.TestMode preference is true, the portal is first painted as enabled,
		// then repainted disabled and marked unavailable.
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
		if (inTestMode)
		{
			buttonEnabledArray[PORTAL] = false;
			disableButton(portalButton, PORTAL);
		}

	}
	
	public void detectISButtonsEnabledEndTour()
	{
		SharedPreferences sh = needer.getSharedPrefrences();
		buttonEnabledArray[FB] = Prefs.detectIsOn(sh, "facebook", 1);
		buttonEnabledArray[TW] = Prefs.detectIsOn(sh, "twitter", 1);
		buttonEnabledArray[PORTAL] = true;
		if (buttonEnabledArray[FB])
		{
			enableButton(fbButton, FB);
		}
		else
		{
			disableButton(fbButton, FB);
		}

		if (buttonEnabledArray[TW])
		{
			enableButton(twitterButton, TW);
		}
		else
		{
			disableButton(twitterButton, TW);
		}
		
		// Same outcome as detectISButtonsEnabled, but the portal is painted once, choosing enabled
		// or disabled directly.
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode, false);
		if (inTestMode)
		{
			buttonEnabledArray[PORTAL] = false;
			disableButton(portalButton, PORTAL);
		}
		else
		{
			enableButton(portalButton, PORTAL);
		}

	}
	
	public boolean isPostToFacebook()
	{
		return (buttonEnabledArray[FB] && facebookState);
	}
	
	public boolean isPostToTwitter()
	{
		return (buttonEnabledArray[TW] && twitterState);
	}
	
	public boolean isPostToPortal()
	{
		return (buttonEnabledArray[PORTAL] && portalState);
	}
	
	private void disableButton(Button btn, int type)
	{
		Drawable drawableImage = null;
		buttonEnabledArray[type] = false;
		switch (type)
		{
		case PORTAL:
			drawableImage = cx.getResources().getDrawable(R.drawable.portal_post_disabled_alpha);
			break;
		case FB:
			drawableImage = cx.getResources().getDrawable(R.drawable.facebook_disabled_alpha);
			break;
		case TW:
			drawableImage = cx.getResources().getDrawable(R.drawable.twitter_diabled_alpha);
			break;
		}
		if (drawableImage != null)
		{
			// An alpha of 150 out of 255 makes the image about 59% opaque, setting an unavailable
			// target apart from one that is available but unselected.
			drawableImage.setAlpha(150);
			btn.setBackgroundDrawable(drawableImage);
		}
	}

	private void enableButton(Button btn, int type)
	{
		Drawable drawable = null;
		buttonEnabledArray[type] = true;
		
		// An available target shows its full image when selected and its plain disabled image when
		// not; only unavailable targets get the faded alpha variant.
		switch (type)
		{
		case PORTAL:
			if (portalState)
			{
				drawable = cx.getResources().getDrawable(R.drawable.portal_post_enabled);
			}
			else
			{
				drawable = cx.getResources().getDrawable(R.drawable.portal_post_disabled);
			}
			btn.setBackgroundDrawable(drawable);
			break;
		case FB:
			if (facebookState)
			{
				drawable = cx.getResources().getDrawable(R.drawable.facebook);
			}
			else
			{
				drawable = cx.getResources().getDrawable(R.drawable.facebook_disabled);
			}
			btn.setBackgroundDrawable(drawable);
			break;
		case TW:
			if (twitterState)
			{
				drawable = cx.getResources().getDrawable(R.drawable.twitter);
			}
			else
			{
				drawable = cx.getResources().getDrawable(R.drawable.twitter_diabled);
			}
			btn.setBackgroundDrawable(drawable);
			break;
		}

	}
	
	
	class ToggleListener implements View.OnClickListener
	{
		
		@Override
		public void onClick(View v)
		{
			
			// The clicked view is matched by reference against the three stored buttons.
			Button tmpBtn = (Button) v;
			if (tmpBtn == fbButton)
			{
				if(buttonEnabledArray[FB])
				{
					if(facebookState)
					{
						facebookState = false;
						fbButton.setBackgroundDrawable(cx.getResources().getDrawable(R.drawable.facebook_disabled));
					}
					else
					{
						facebookState = true;
						fbButton.setBackgroundDrawable(cx.getResources().getDrawable(R.drawable.facebook));
					}
				}
				else
				{
					// Tapping an unavailable Facebook or Twitter button opens the settings screen
					// instead of toggling.
					openSettingsScreen();
				}
			}
			else
				if (tmpBtn == twitterButton)
			{
				if(buttonEnabledArray[TW])
				{
					if(twitterState)
					{
						twitterState = false;
						twitterButton.setBackgroundDrawable(cx.getResources().getDrawable(R.drawable.twitter_diabled));
					}
					else
					{
						twitterState = true;
						twitterButton.setBackgroundDrawable(cx.getResources().getDrawable(R.drawable.twitter));
					}
				}
				else
				{
					openSettingsScreen();
				}
			}
			else
			  if (tmpBtn == portalButton)
			{
				// An unavailable portal ignores taps; it has no settings shortcut.
				if(buttonEnabledArray[PORTAL])
				{
					if(portalState)
					{
						portalState = false;
						portalButton.setBackgroundDrawable(cx.getResources().getDrawable(R.drawable.portal_post_disabled));
					}
					else
					{
						portalState = true;
						portalButton.setBackgroundDrawable(cx.getResources().getDrawable(R.drawable.portal_post_enabled));
					}
				}
			}
			// Toggles change only the in-memory flags; nothing is written back to preferences.
			boolean isEnble;
			isEnble = ( (buttonEnabledArray[FB] && facebookState) || (buttonEnabledArray[TW] && twitterState) || (buttonEnabledArray[PORTAL] && portalState));
			
			needer.update_FB_Twitter_Portal_RelatedView(isEnble);
		}
	}
	
	/**
	 * Only open settings screen
	 */
	private void openSettingsScreen()
	{
		if (cx != null)
		{
			cx.startActivity(new Intent(cx, Prefs.class));
		}
	}
	
}
