// Stand-in for com.google.android.maps.Projection (Google Maps v1 add-on): geo point <-> screen pixel.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {

	/** Fills out with the pixel of in on the map view and returns it. */
	Point toPixels(GeoPoint in, Point out);

	GeoPoint fromPixels(int x, int y);
}
