/*
 * Puts a single marker at a location on a map using an AsyncTask. setTargetedMapAndMarker must be
 * called first, then updateLocation runs the task. doInBackground builds the marker overlay, and
 * onPostExecute, on the UI thread, centres and zooms the map and replaces every existing overlay
 * with the marker.
 */
package com.evriMex;

import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.OverlayItem;

import java.util.List;

public class MarkerOnMap extends AsyncTask<Location, Integer, MarkerItemizedOverlay> {
	private GeoPoint point = null;
	private MapController  mapController = null;
	private MapView mapView = null;
	private Drawable drawable = null;
	
	public void setTargetedMapAndMarker(MapView mapView, Drawable drawable) {
		this.mapView = mapView;
		this.drawable = drawable;
		this.mapController = mapView.getController();
	}
	
    public void updateLocation(Location location) {
    	// Does nothing until a map and marker image are set; an AsyncTask instance can execute
    	// only once, so a second call throws.
    	if(mapView != null && drawable != null) {
			execute(location);
    	}
    }

	@Override
	protected MarkerItemizedOverlay doInBackground(Location... locations) {
		// Only the first location is used, and point is kept in a field for onPostExecute.
		point = new GeoPoint( (int)(locations[0].getLatitude()*1E6), (int)(locations[0].getLongitude()*1E6) );
        
		MarkerItemizedOverlay itemizedoverlay = new MarkerItemizedOverlay(drawable);
        OverlayItem overlayitem = new OverlayItem(point, "I am here!", "Hello");
        itemizedoverlay.addOverlay(overlayitem);
        
		return itemizedoverlay;
	}
	
    @Override
    protected void onPostExecute(MarkerItemizedOverlay result) {
        mapController.animateTo(point);
        mapController.setZoom(16);
        
        mapView.invalidate();

        List<Overlay> listOfOverlays = mapView.getOverlays();
        // Clearing first leaves the new marker as the only overlay, removing any earlier marker or
        // path.
        listOfOverlays.clear();
        listOfOverlays.add(result);
        
        super.onPostExecute(result);
    }

}
