/*
 * Declares one accessor for a MapView.
 */
package com.evriMex;

import com.google.android.maps.MapView;

public interface CheckinMapServiceAdapter {
	public MapView getMapView();
}
