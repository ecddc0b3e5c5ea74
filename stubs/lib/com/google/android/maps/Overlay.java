// Stand-in for com.google.android.maps.Overlay (Google Maps v1 add-on): something drawn on a MapView.
package com.google.android.maps;

import android.graphics.Canvas;

public abstract class Overlay {

	/** The base overlay draws nothing. */
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
	}

	/** Called by the MapView for a tap at p; true consumes the tap. */
	public boolean onTap(GeoPoint p, MapView mapView) {
		return false;
	}
}
