// Stand-in for com.google.android.maps.OverlayItem (Google Maps v1 add-on): one marker of an ItemizedOverlay.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

public class OverlayItem {
	final GeoPoint point;
	final String title;
	final String snippet;
	Drawable marker = null;

	public OverlayItem(GeoPoint point, String title, String snippet) {
		this.point = point;
		this.title = title;
		this.snippet = snippet;
	}

	/** null keeps the overlay's default marker. */
	public void setMarker(Drawable marker) {
		this.marker = marker;
	}
}
