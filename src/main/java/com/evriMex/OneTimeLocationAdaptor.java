package com.evriMex;

import android.location.Location;

/**
 * A generic interface that allows the getting a new location of subclasses.
 * once location adaptor is notified that it has a new location, it should 
 * take the location and use it for it's initiated task.
 *
 */
public interface OneTimeLocationAdaptor {
	/**
	 * Once a new GPS location has been found the adaptor will
	 * post it back.
	 * 
	 * @param location Location object containing the latt & lng of the last location.
	 */
	public void postGPSLocationObtained( Location location );
}
