/*
 * Maps one row of the waypoint_status table through ORMLite: an integer status and a timestamp
 * recorded against a WayPoint, with chainable setters that return the same object.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "waypoint_status")
public class WayPointStatus {
	@DatabaseField(generatedId = true) private int waypointStatusID;
	@DatabaseField(foreign = true) private WayPoint waypoint;
	@DatabaseField private int status;
	@DatabaseField private long timestamp;
	
	public WayPointStatus(){}
	
	public int getWaypointStatusID() {
		return waypointStatusID;
	}
	
	/**
	 * Writes waypointStatusID, the generated primary key, not the waypoint link; the link is set
	 * only through setWaypoint.
	 */
	public WayPointStatus setWaypointID(int waypointID) {
		this.waypointStatusID = waypointID;
		return this;
	}

	public WayPoint getWaypoint() {
		return waypoint;
	}

	public WayPointStatus setWaypoint(WayPoint waypoint) {
		this.waypoint = waypoint;
		return this;
	}

	public int getStatus() {
		return status;
	}
	
	public WayPointStatus setStatus(int status) {
		this.status = status;
		return this;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public WayPointStatus setTimestamp(long timestamp) {
		this.timestamp = timestamp;
		return this;
	}
	
	
}
