/*
 * Describes one recorded tour event: the tour and waypoint it belongs to, a title, a timestamp, a
 * type code, a location and an untyped payload. Most setters return this for chaining, but
 * setWaypointID, setLocation and setTourUploaded return nothing.
 */
package com.evriMex.serviceModel;

import android.location.Location;

public class TourActivitiesDataModel {

	/**
	 * Codes for the type field. TourTrackDataGrouper uses MIXED for an entry that stands for
	 * several activities and EMPTY for a trailing waypoint with no activity.
	 */
	public static final int POI = 0;
	public static final int PICTURE = 1;
	public static final int LOCATION_SHARED = 2;
	public static final int COMMENT = 3;
	public static final int STATE = 4;
	public static final int MIXED = 5;
	public static final int EMPTY = 6;
	private int TourID;
	private int waypointID;
	private String title;
	private long timestamp;
	/**
	 * TourTrackDataGrouper stores one activity's own data here, a List of activities for a MIXED
	 * entry, or a WayPointComment for an EMPTY one.
	 */
	private Object data;
	private int type;
	/**
	 * Null until setLocation runs, so getLocation can return null.
	 */
	private Location location;
	private boolean isTourUploaded = false;

	public int getWaypointID() {
		return waypointID;
	}

	public void setWaypointID(int waypoint) {
		this.waypointID = waypoint;
	}

	public int getType() {
		return type;
	}

	public TourActivitiesDataModel setType(int type) {
		this.type = type;
		return this;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public TourActivitiesDataModel setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public TourActivitiesDataModel setTitle(String title) {
		this.title = title;
		return this;
	}

	public Object getData() {
		return data;
	}

	public TourActivitiesDataModel setData(Object data) {
		this.data = data;
		return this;
	}

	public Location getLocation() {
		return location;
	}

	/**
	 * Takes longitude before latitude. It always builds a new Location with the provider name
	 * "create" and replaces any earlier one.
	 */
	public void setLocation(double longitude, double latitude) {
		Location tmpLocation = new Location("create");
		tmpLocation.setLongitude(longitude);
		tmpLocation.setLatitude(latitude);
		location = tmpLocation;
	}

	public int getTourID() {
		return TourID;
	}

	public TourActivitiesDataModel setTourID(int tourID) {
		TourID = tourID;
		return this;
	}

	public boolean isTourUploaded() {
		return isTourUploaded;
	}

	public void setTourUploaded(boolean isTourUploaded) {
		this.isTourUploaded = isTourUploaded;
	}

}
