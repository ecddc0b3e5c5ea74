/*
 * Map overlay that turns tour activity records into markers. Each TourActivitiesDataModel's
 * location becomes a GeoPoint. Its type, and for status records its status code, picks a pin for
 * the tour category through JalteVia, and the record whose waypoint id equals lastWaypointID gets
 * the empty pin. Items live in an internal list, and populate() runs after every add or clear so
 * the base ItemizedOverlay re-reads size() and createItem(). A tap focuses the item and passes its
 * index to trackPlayer.updateView.
 */
package com.evriMex;

import android.app.Activity;
import android.graphics.drawable.Drawable;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TrackPlayerAdaptor;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;

public class TourActivitiesItemizedOverlay extends
		ItemizedOverlay<OverlayItem> {

	private static final String DEBUG = "TOUR_ACTIVITIES_OVERLAY";
	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();
	List<TourActivitiesDataModel> dataBig = null;
	TrackPlayerAdaptor trackPlayer = null;
	private Activity act;
	private String tourCategory = "";
	/**
	 * Defaults to -1. Each record's waypoint id is compared with it, so the matching record gets
	 * the empty pin instead of the tour pin.
	 */
	private int lastWaypointID = -1;
	
	public TourActivitiesItemizedOverlay(Drawable defaultMarker,
			TrackPlayerAdaptor trackPlayer2,
			List<TourActivitiesDataModel> data, String tourCategory,
			int lastWaypointID) {
		// Anchors the default marker so its bottom center sits on the point.
		super(boundCenterBottom(defaultMarker));

		this.trackPlayer = trackPlayer2;
		// trackPlayer2 must be non-null, because its activity is the context used to load every
		// pin.
		this.act = trackPlayer2.getActivity();
		dataBig = data;
		this.tourCategory = tourCategory;
		this.lastWaypointID = lastWaypointID;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return (mOverlays.get(i));
	}

	@Override
	public int size() {
		return (mOverlays.size());
	}

	public void clearList() {
		this.mOverlays.clear();
		// populate() must follow every change to the list, because ItemizedOverlay builds its
		// items by calling size() and createItem().
		populate();
	}

	public void addOverlay(OverlayItem overlay) {
		mOverlays.add(overlay);
		populate();
	}

	// show the tours activities in the running app
	@SuppressWarnings("unchecked")
	public void addOverlay(TourActivitiesDataModel data) {
		// get information form the data model
		double latitude = data.getLocation().getLatitude();
		double longitude = data.getLocation().getLongitude();
		// GeoPoint takes microdegrees, so 48.137 becomes 48137000. The int cast drops anything
		// finer.
		OverlayItem item = new OverlayItem(new GeoPoint((int) (latitude * 1E6),
				(int) (longitude * 1E6)), "", "");

		// draw the marker based on the type of the data
		Drawable icon = null;
		// For grouped records (type 5), a pin is chosen only when the contained list is non-null.
		// Otherwise icon stays null and the overlay's default marker is used.
		if (data.getType() == 5) {
			List<TourActivitiesDataModel> containedData = (List<TourActivitiesDataModel>) data
					.getData();
			if (containedData != null) {
				if (data.getWaypointID() == this.lastWaypointID) {
					icon = JalteVia.getTourActionPin(this.act, tourCategory, "_empty_pin", R.drawable.boat_empty_pin);
				}
				else{
					icon = JalteVia.getTourPin(this.act, this.tourCategory);
				}
			}
		} else {
			icon = getTourActivityIcon(data);
		}
		if (icon != null) {
			// Bounds must be set before boundCenterBottom so the anchor offset uses the real size.
			icon.setBounds(0, 0, icon.getIntrinsicWidth(),
					icon.getIntrinsicHeight());
			item.setMarker(boundCenterBottom(icon));
		}

		addOverlay(item);
	}

	private Drawable getTourActivityIcon(TourActivitiesDataModel currentData) {
		Drawable icon;
		// the last waypoint gets the empty pin, the others the tour pin
		if (currentData.getWaypointID() == this.lastWaypointID) {
			icon = JalteVia.getTourActionPin(this.act, tourCategory, "_empty_pin", R.drawable.boat_empty_pin);
		}
		else{
			icon = JalteVia.getTourPin(this.act, this.tourCategory);
		}
		switch (currentData.getType()) {
		case 0:// poi
			icon = JalteVia.getTourActionPin(this.act, tourCategory, "_poi", R.drawable.boat_poi);
			break;
		case 1:// photo
			icon = JalteVia.getTourActionPin(this.act, tourCategory, "_photo", R.drawable.boat_empty_pin);
			
			break;
		case 2: // location shared
			icon = JalteVia.getTourActionPin(this.act, tourCategory, "_locationshared", R.drawable.ski_locationshared);
			
			break;
		case 3:// comment
			icon = JalteVia.getTourActionPin(this.act, tourCategory, "_comment", R.drawable.boat_empty_pin);
			
			break;
		case 4: // status
			// The record's data is cast to WayPointStatus, so a status record carrying another
			// object throws ClassCastException.
			int status = ((WayPointStatus) currentData.getData()).getStatus();
			if (status == 4) // start
				icon = JalteVia.getTourActionPin(this.act, tourCategory, "_start_pin", R.drawable.flag_green);
			else if (status == 2) { // finish
				icon = JalteVia.getTourActionPin(this.act, tourCategory, "_end_pin", R.drawable.flag_red);
			} else if (status == 1) // pause
				icon = JalteVia.getTourActionPin(this.act, tourCategory, "_pause", R.drawable.flag_red);
			else if (status == 5)// battery low
				icon = JalteVia.getTourActionPin(this.act, tourCategory, "_batterylow", R.drawable.flag_red);
			else if (status == 3) // resume
			{
				icon = JalteVia.getTourActionPin(this.act, tourCategory, "_resume", R.drawable.flag_green);
				
			} else if (status == 6) // auto resume
				icon = JalteVia.getTourActionPin(this.act, tourCategory, "_autoresume", R.drawable.flag_green);
	
			break;
		case 5: // group of icons
			break;
		case 6:
			icon = JalteVia.getTourActionPin(this.act, tourCategory, "_empty_pin", R.drawable.boat_empty_pin);
			break;
		default:
			break;
		}
		return icon;
	}

	/**
	 * Returning true marks the tap as handled, so it is not passed on to other overlays.
	 */
	@Override
	protected boolean onTap(int i) {
		// get the index of the selection
		int tmpIndex = i;
		setFocus(createItem(tmpIndex));
		trackPlayer.updateView(i);
		return (true);
	}
}
