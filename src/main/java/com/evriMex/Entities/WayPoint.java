/*
 * Records one tracked point of a tour in the "waypoint" table: position, altitude, speed, a
 * timestamp, an optional street/city/country address and counters for comments, pictures, POIs and
 * shares attached to the point. Each row links to its Tour by a foreign key, and the comment,
 * share and POI records link back to a waypoint in the same way. getLocationObject turns the
 * stored coordinates back into an Android Location so that location code can work on saved points.
 */
package com.evriMex.Entities;

import android.location.Location;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "waypoint")
public class WayPoint {
	@DatabaseField(generatedId = true)
	private int waypointID;
	@DatabaseField
	private String locationStreet;
	
	@DatabaseField
	private String locationCity;
	@DatabaseField
	private String locationCountry;
	@DatabaseField
	private double locationAltitude;
	@DatabaseField
	private double locationLat;
	@DatabaseField
	private double locationLong;
	
	@DatabaseField
	private float locationSpeed;
	/**
	 * Per-point counters for attached items; they are plain columns set by callers and are not
	 * derived from the linked comment, picture, POI or share rows.
	 */
	@DatabaseField
	private int waypointComments;
	@DatabaseField
	private int waypointLocation;
	@DatabaseField
	private int waypointLocationShared;
	@DatabaseField
	private int waypointPictres;
	@DatabaseField
	private int waypointPOIs;
	
	/**
	 * Stored as a raw long; getLocationObject does not copy it, so the returned Location keeps a
	 * time of 0.
	 */
	@DatabaseField
	private long timeStamp;
	
	/**
	 * Integer status for the point with no constants defined here; any value is accepted.
	 */
	@DatabaseField
	private int waypointStatus;
	
	/**
	 * Holds only the tour's id in this table; after a load the Tour object has just its id filled
	 * until it is refreshed through its own DAO.
	 */
	@DatabaseField(foreign = true
	   		       ) 
	private Tour tour;

	public WayPoint setWaypointID(int waypointID) {
		this.waypointID = waypointID;
		return this;
	}
	public int getWaypointID() {
		return waypointID;
	}
	public double getLocationAltitude() {
		return locationAltitude;
	}
	public WayPoint setLocationAltitude(double locationAltitude) {
		this.locationAltitude = locationAltitude;
		return this;
	}
	public String getLocationCity() {
		return locationCity;
	}
	public WayPoint setLocationCity(String locationCity) {
		this.locationCity = locationCity;
		return this;
	}
	public String getLocationCountry() {
		return locationCountry;
	}
	public WayPoint setLocationCountry(String locationCountry) {
		this.locationCountry = locationCountry;
		return this;
	}
	public double getLocationLat() {
		return locationLat;
	}
	public WayPoint setLocationLat(double locationLat) {
		this.locationLat = locationLat;
		return this;
	}
	public double getLocationLong() {
		return locationLong;
	}
	
	public WayPoint setLocationLong(double loctionLong) {
		this.locationLong = loctionLong;
		return this;
	}
	public float getLocationSpeed() {
		return locationSpeed;
	}
	public WayPoint setLocationSpeed(float locationSpeed) {
		this.locationSpeed = locationSpeed;
		return this;
	}
	
	public String getLocationStreet() {
		return locationStreet;
	}
	public WayPoint setLocationStreet(String locationStreet) {
		this.locationStreet = locationStreet;
		return this;
	}
	
	
	public WayPoint setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
		return this;
	}
	
	/**
	 * Builds a new Location each call with "DBASE" as the provider name, copying speed, altitude,
	 * latitude and longitude; accuracy, bearing and time remain unset, so a point saved at 19.43
	 * and -99.13 comes back with those coordinates and getTime() of 0.
	 */
	public Location getLocationObject()
	{
		Location loc = new Location("DBASE");
		
		
		loc.setSpeed(locationSpeed);
		loc.setAltitude(locationAltitude);
		loc.setLatitude(locationLat);
		loc.setLongitude(locationLong);
		
		return loc;
		
	}
	
	
	public long getTimeStamp() {
		return timeStamp;
	}
	public WayPoint setWaypointComments(int waypointComments) {
		this.waypointComments = waypointComments;
		return this;
	}
	public int getWaypointComments() {
		return waypointComments;
	}
	
	public WayPoint setWaypointLocation(int waypointLocation) {
		this.waypointLocation = waypointLocation;
		return this;
	}
	public int getWaypointLocation() {
		return waypointLocation;
	}
	
	
	/**
	 * Unlike most setters in this class, this one and setWaypointStatus return void, so neither
	 * can be chained.
	 */
	public void setWaypointLocationShared(int waypointLocationShared) {
		this.waypointLocationShared = waypointLocationShared;
	}
	public int getWaypointLocationShared() {
		return waypointLocationShared;
	}
	
	
	public WayPoint setWaypointPictres(int waypointPictres) {
		this.waypointPictres = waypointPictres;
		return this;
	}
	public int getWaypointPictres() {
		return waypointPictres;
	}
	
	
	public WayPoint setWaypointPOIs(int waypointPOIs) {
		this.waypointPOIs = waypointPOIs;
		return this;
	}
	public int getWaypointPOIs() {
		return waypointPOIs;
	}

	
	public WayPoint setTour(Tour tour) {
		this.tour = tour;
		return this;
	}
	
	public Tour getTour() {
		return tour;
	}
	
	
	public int getWaypointStatus() {
		return waypointStatus;
	}
	
	public void setWaypointStatus(int waypointStatus) {
		this.waypointStatus = waypointStatus;
	}
	
}
