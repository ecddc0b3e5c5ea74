package com.evriMex;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.evriMex.Adabtors.TrackPlayerAdaptor;
import com.evriMex.Entities.WayPoint;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import java.util.List;

/**
 * Draws a tour on the track map: the red path through its waypoints and one marker per grouped
 * entry. The markers are built off the UI thread and put on the map in onPostExecute. Marker i
 * is entry i of the grouped list, so selectItem(i) shows the balloon of entry i.
 */
public class TourTrackMapTask extends AsyncTask<List<TourActivitiesDataModel>, Void, TourActivitiesItemizedOverlay> {
	private TrackPlayerAdaptor trackPlayer = null;
	private MapView mapView = null;
	private Drawable defaultMarker = null;
	private String tourCategory = "";
	private int lastWaypointID = -1;
	private List<WayPoint> wayPointsData = null;
	private MapPathOverlay pathOverlay = null;
	private TourActivitiesItemizedOverlay itemizedOverlay = null;

	public TourTrackMapTask(TrackPlayerAdaptor trackPlayer, MapView mapView, Drawable defaultMarker,
			String tourCategory, int lastWaypointID) {
		this.trackPlayer = trackPlayer;
		this.mapView = mapView;
		this.defaultMarker = defaultMarker;
		this.tourCategory = tourCategory;
		this.lastWaypointID = lastWaypointID;
	}

	public void setWayPointsDataForPath(List<WayPoint> wayPointsData) {
		this.wayPointsData = wayPointsData;
	}

	@Override
	protected TourActivitiesItemizedOverlay doInBackground(List<TourActivitiesDataModel>... params) {
		return createBubbles(params[0]);
	}

	/**
	 * onResume may already have put newer markers on the map (updateBubblesView); they are kept
	 * then. Nothing already on the map is added twice.
	 */
	@Override
	protected void onPostExecute(TourActivitiesItemizedOverlay result) {
		if (itemizedOverlay == null)
			itemizedOverlay = result;
		List<Overlay> mapOverlays = mapView.getOverlays();
		if (pathOverlay == null || !mapOverlays.contains(pathOverlay))
			updatePathTrack();
		if (!mapOverlays.contains(itemizedOverlay))
			mapOverlays.add(itemizedOverlay);
		mapView.invalidate();
		super.onPostExecute(result);
	}

	/**
	 * Puts the path on the map again, after the map overlays were cleared.
	 */
	public void updatePathTrack() {
		if (wayPointsData != null) {
			if (pathOverlay == null)
				pathOverlay = new MapPathOverlay(wayPointsData, true);
			mapView.getOverlays().add(pathOverlay);
			mapView.invalidate();
		}
	}

	/**
	 * Rebuilds the markers from a regrouped list and puts them on the map.
	 */
	public void updateBubblesView(List<TourActivitiesDataModel> groupedData) {
		if (groupedData != null) {
			itemizedOverlay = createBubbles(groupedData);
			mapView.getOverlays().add(itemizedOverlay);
			mapView.invalidate();
		}
	}

	/**
	 * Focuses marker index and shows its balloon, as a tap on it does.
	 */
	public void selectItem(int index) {
		if (itemizedOverlay != null)
			itemizedOverlay.onTap(index);
	}

	private TourActivitiesItemizedOverlay createBubbles(List<TourActivitiesDataModel> groupedData) {
		TourActivitiesItemizedOverlay overlay = new TourActivitiesItemizedOverlay(defaultMarker, trackPlayer,
				groupedData, tourCategory, lastWaypointID);
		for (TourActivitiesDataModel data : groupedData) {
			overlay.addOverlay(data);
		}
		return overlay;
	}
}
