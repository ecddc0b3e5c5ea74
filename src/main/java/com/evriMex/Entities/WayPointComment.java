/*
 * Persists a rated text comment attached to one waypoint in the "waypoint_comment" table. Setters
 * return this so a comment can be built in one chain before it is saved.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "waypoint_comment")
public class WayPointComment {
	/**
	 * Assigned by ORMLite on insert and has no setter, so it stays 0 until the row has been
	 * created.
	 */
	@DatabaseField(generatedId = true)
	private int commentID;	
    @DatabaseField
    private float commentRate;
    @DatabaseField
    private String commentText;
    @DatabaseField
    private long timeStamp;
    /**
     * Boolean column stored with the comment; nothing in this class reads or checks it.
     */
    @DatabaseField
    private boolean isManualWayPoint;
    /**
     * Stores the waypoint's id; a loaded comment's WayPoint has only its id filled until
     * refreshed.
     */
    @DatabaseField(foreign = true)
	private WayPoint waypoint;
    public float getCommentRate() {
		return commentRate;
	}
    public WayPointComment setCommentRate(float commentRate) {
		this.commentRate = commentRate;
		return this;
	}
    public String getCommentText() {
		return commentText;
	}
    public WayPointComment setCommentText(String commentText) {
		this.commentText = commentText;
		return this;
	}
    public long getTimeStamp() {
		return timeStamp;
	}
    public WayPointComment setTimeStamp(long timeStamp) {
		this.timeStamp = timeStamp;
		return this;
	}
    public int getCommentID() {
		return commentID;
	}
    
    public WayPointComment setWaypoint(WayPoint wayPoint) {
		this.waypoint = wayPoint;
		return this;
	}
    
    public WayPoint getWaypoint() {
		return waypoint;
	}
	public boolean isManualWayPoint() {
		return isManualWayPoint;
	}
	public WayPointComment setManualWayPoint(boolean isManualWayPoint) {
		this.isManualWayPoint = isManualWayPoint;
		return this;
	}
	
}
