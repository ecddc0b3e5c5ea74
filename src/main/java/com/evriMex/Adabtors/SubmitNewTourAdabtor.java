/*
 * Contract a new-tour form implements so tour-creation code can read what the user entered (name,
 * comment, type, privacy, weather, location data, GUID), query its GPS, auto-post, live-tracking
 * and social-posting flags, and open or dismiss its start and saving dialogs.
 */
package com.evriMex.Adabtors;

import android.app.Application;
import android.content.Context;
import android.location.Location;

import com.evriMex.Entities.Weather;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;

public interface SubmitNewTourAdabtor {
	
	public String getTourName();
	public String getTourComment();
	public String getTourType();
	public String getTourPrivacy();
	public Application getApplication();
	public Context getContext();
	public Weather getContainedWeather();
	public String getGuid();
	public boolean isGpsStatus();
	public Location getLocation(); 
	public Date_Altitude_AddressServiceModel getLocationModel();
	public boolean isAutoPostOn();
	public boolean isLiveTrackingOn();
	/**
	 * Paired with isLiveTrackingOn, so the caller can both test and clear the implementer's
	 * live-tracking setting.
	 */
	public void turnLiveTrackingOff();
	public void viewStartTourDialog();
	public void dismissStartTourDialog();
	public void dismissSavingTourDialog();
	public boolean isPostedToFacebook();
	public boolean isPostedToTwitter();

}
