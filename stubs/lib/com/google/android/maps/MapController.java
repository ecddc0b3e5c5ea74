// Stand-in for com.google.android.maps.MapController (Google Maps v1 add-on): moves and zooms its MapView.
package com.google.android.maps;

public class MapController {
	private final MapView mapView;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	/** Centres the map on point at once (the stand-in does not animate). */
	public void animateTo(GeoPoint point) {
		mapView.moveTo(point, mapView.zoomLevel);
	}

	/** Returns the zoom level set, kept within 1..21. */
	public int setZoom(int zoomLevel) {
		mapView.moveTo(mapView.center, Math.max(1, Math.min(21, zoomLevel)));
		return mapView.zoomLevel;
	}
}
