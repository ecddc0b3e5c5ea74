/*
 * Contract for an implementer that can hide its views and supplies its Context and a
 * LocationManager.
 */
package com.evriMex.Adabtors;

import android.content.Context;
import android.location.LocationManager;

public interface GPSLocationNeederAdabtor {
	
	public void hideViews();
	public Context getContext();
	public LocationManager getLocationManager(); 

}
