/*
 * Persists one location-share event for a waypoint in the "waypoint_location_shared" table, with
 * flags for Facebook and Twitter, a timestamp and an optional comment. Chained setters build the
 * record before it is saved.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "waypoint_location_shared")
public class WayPointLocationShared {
	/**
	 * Generated by ORMLite on insert and has no setter, so it reads 0 before the row exists; the
	 * unique flag adds a uniqueness constraint on top of the generated key.
	 */
	@DatabaseField(generatedId = true, unique = true)
	private int waypointLocationSharedID;
    /**
     * Both flags can be true at once, so a single row can stand for a share to both services.
     */
    @DatabaseField
    private boolean locationSharedIsFacebook;
    @DatabaseField
    private boolean locationSharedIsTwitter;
    /**
     * Raw long with no unit fixed by this class; readers must use the same unit as whoever wrote
     * it.
     */
    @DatabaseField
    private long locationSharedTimeStamp;
    @DatabaseField
    private String locationSharedComment;
    /**
     * Stores only the waypoint's id; several share rows may point at the same waypoint, because
     * the column is not unique.
     */
    @DatabaseField(foreign = true)
	private WayPoint waypoint;
	public int getWaypointLocationSharedID() {
		return waypointLocationSharedID;
	}
	public boolean isLocationSharedIsFacebook() {
		return locationSharedIsFacebook;
	}
	public WayPointLocationShared setLocationSharedIsFacebook(
			boolean locationSharedIsFacebook) {
		this.locationSharedIsFacebook = locationSharedIsFacebook;
		return this;
	}
	public boolean isLocationSharedIsTwitter() {
		return locationSharedIsTwitter;
	}
	public WayPointLocationShared setLocationSharedIsTwitter(
			boolean locationSharedIsTwitter) {
		this.locationSharedIsTwitter = locationSharedIsTwitter;
		return this;
	}
	public long getLocationSharedTimeStamp() {
		return locationSharedTimeStamp;
	}
	public WayPointLocationShared setLocationSharedTimeStamp(
			long locationSharedTimeStamp) {
		this.locationSharedTimeStamp = locationSharedTimeStamp;
		return this;
	}
	public String getLocationSharedComment() {
		return locationSharedComment;
	}
	public WayPointLocationShared setLocationSharedComment(
			String locationSharedComment) {
		this.locationSharedComment = locationSharedComment;
		return this;
	}
	
	public WayPointLocationShared setWaypoint(WayPoint wayPoint) {
		this.waypoint = wayPoint;
		return this;
	}
    
    public WayPoint getWaypoint() {
		return waypoint;
	}
}
