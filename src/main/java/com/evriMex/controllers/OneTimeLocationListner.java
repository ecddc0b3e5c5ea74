/*
 * Waits for a single location fix that is accurate enough, then unregisters itself.
 * onLocationChanged compares each fix with minAccuracy, which is read once from TourDBController.
 * A fix that is too coarse may be kept as tmpLocation, and the listener stays registered. An
 * accepted fix is stored and passed to the OneTimeLocationAdaptor. It then goes through
 * doMapWeatherTasks, which can start web tasks and draw a marker, and the listener then removes
 * itself from the LocationManager. setMapAndMarkerMapsPerposes must be called before a fix arrives
 * for the marker to be drawn.
 */
package com.evriMex.controllers;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import jalteVia.JalteVia;

import com.evriMex.ExternelServiceAdabtor;
import com.evriMex.MarkerOnMap;
import com.evriMex.OneTimeLocationAdaptor;
import com.evriMex.TourDBController;
import com.evriMex.externelServiceTasks.ExternalWebServiceTask;
import com.google.android.maps.MapView;

public class OneTimeLocationListner implements LocationListener {
	OneTimeLocationAdaptor locationNeeder = null;
	private MapView mapView = null;
	private Drawable drawable = null;
	private LocationManager locMgr = null;
	private final static String debug = "OneTimeLocationListner";
	String locationProvider = null;
	private Context cx = null;
	private boolean isMarkerNeeded = false;
	private boolean isWeatherAndLocationWanted = false;
	/**
	 * Accuracy radius in metres. A fix passes only when its accuracy is at most this value: with
	 * 20, a 15 m fix is accepted and a 35 m fix is rejected.
	 */
	private float minAccuracy = 0.0F;
	private Location tmpLocation = null;

	public OneTimeLocationListner(OneTimeLocationAdaptor locationNeeder,
			Context cx, LocationManager locMgr,
			boolean isWeatherAndLocationWanted) {

		this.cx = cx;
		this.locationNeeder = locationNeeder;
		this.locMgr = locMgr;
		this.isWeatherAndLocationWanted = isWeatherAndLocationWanted;
		try {
			minAccuracy = TourDBController.getInstance().getCURRENT_ACCURACY();
		} catch (Exception e) {
		}
	}

	public void setLocationProvider(String provider) {
		this.locationProvider = provider;
	}

	public void setMapAndMarkerMapsPerposes(MapView mapView, Drawable drawable) {
		isMarkerNeeded = true;
		this.drawable = drawable;
		this.mapView = mapView;
	}

	public void onLocationChanged(Location location) {

		boolean isWpAccepted = true;
		if (location != null && location.getAccuracy() > minAccuracy) {

			// A rejected fix replaces tmpLocation only when JalteVia.isnewOne accepts its time,
			// and it is stored as a copy.
			if (JalteVia.isnewOne(location.getTime()))
				tmpLocation = new Location(location);
			isWpAccepted = false;
		}

		JalteVia.writeInLogFile(cx, false, debug, "onLocationChanged",
				"got wp with accuracy=" + location.getAccuracy()
						+ ", isWpAccepted : " + isWpAccepted + " Location: "
						+ location.getLatitude() + " , " + location.getLongitude());
		if (isWpAccepted == false) {
			JalteVia.writeInLogFile(cx, false, debug, "onLocationChanged",
					"get wp with accuracy=" + location.getAccuracy()
							+ ", wp is not accepted");
			// Returning here leaves the listener registered, so later and better fixes can still
			// arrive.
			return;
		}
		// keep the location and pass it to the location needer
		tmpLocation = location;
		// The needer gets the fix before any web task or marker work starts.
		locationNeeder.postGPSLocationObtained(location);

		// get weather and date/altitude/address
		doMapWeatherTasks(location);

		// remove this listener
		if (locMgr != null)
			locMgr.removeUpdates(this);

	}

	public void onProviderDisabled(String provider) {
	}

	public void onProviderEnabled(String provider) {
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	public void doMapWeatherTasks(Location location) {
		if (isWeatherAndLocationWanted) {
			try {
				// The cast throws when locationNeeder does not implement ExternelServiceAdabtor,
				// and the catch then means neither web task is started.
				ExternelServiceAdabtor extNeeder = (ExternelServiceAdabtor) locationNeeder;
				ExternalWebServiceTask exTask = new ExternalWebServiceTask(
						extNeeder, cx,
						"WEATHER_SERVICE");
				exTask.execute(location);

				ExternalWebServiceTask dateAltitudeTask = new ExternalWebServiceTask(
						extNeeder, cx,
						"DATE_ALTITUDE_ADDRESS_SERVICE");
				dateAltitudeTask.execute(location);

			} catch (Exception e) {
				// do nothing since probably the location listener does't
				// demend this service
			}
		}

		if (isMarkerNeeded) {
			// A new MarkerOnMap is built on each call, using the map and drawable given to
			// setMapAndMarkerMapsPerposes.
			MarkerOnMap mapMarker = new MarkerOnMap();
			mapMarker.setTargetedMapAndMarker(mapView, drawable);
			mapMarker.updateLocation(location);

		}

	}

	/**
	 * Returns the last accepted fix, or the last kept rejected fix, and null before any has
	 * arrived.
	 */
	public Location getTemperoryLocation() {
		return tmpLocation;
	}

}
