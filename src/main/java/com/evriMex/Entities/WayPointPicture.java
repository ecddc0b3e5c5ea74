/*
 * Maps one row of the waypoint_picture table through ORMLite: a picture's name, comment, file
 * path, timestamp and rating, linked by a foreign key to a WayPoint. Each setter returns the same
 * object, so fields can be filled in one chained call before the object is handed to a DAO.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "waypoint_picture")
public class WayPointPicture {
	/**
	 * Filled in by the database when the row is created; it reads 0 until then, and the class
	 * offers no setter for it.
	 */
	@DatabaseField(generatedId = true) private int pictureID;
	@DatabaseField private String pictureName;
	@DatabaseField private String pictureComment;
	@DatabaseField private String picturePath;
	@DatabaseField private long pictureTimeStamp;
	@DatabaseField private float pictureRate;
	/**
	 * Stored as the waypoint's id column; a picture read back from the database holds a WayPoint
	 * with only that id set unless it is refreshed.
	 */
	@DatabaseField(foreign = true) private WayPoint waypoint;
	
	public WayPointPicture(){
		
	}

	public String getPictureComment() {
		return pictureComment;
	}

	public WayPointPicture setPictureComment(String pictureComment) {
		this.pictureComment = pictureComment;
		return this;
	}

	public String getPictureName() {
		return pictureName;
	}

	public WayPointPicture setPictureName(String pictureName) {
		this.pictureName = pictureName;
		return this;
	}

	public String getPicturePath() {
		return picturePath;
	}

	public WayPointPicture setPicturePath(String picturePath) {
		this.picturePath = picturePath;
		return this;
	}

	public float getPictureRate() {
		return pictureRate;
	}

	public WayPointPicture setPictureRate(float pictureRate) {
		this.pictureRate = pictureRate;
		return this;
	}

	public long getPictureTimeStamp() {
		return pictureTimeStamp;
	}

	public WayPointPicture setPictureTimeStamp(long pictureTimeStamp) {
		this.pictureTimeStamp = pictureTimeStamp;
		return this;
	}

	public int getPictureID() {
		return pictureID;
	}
	
	public WayPointPicture setWaypoint(WayPoint waypoint) {
		this.waypoint = waypoint;
		return this;
	}
	
	public WayPoint getWaypoint() {
		return waypoint;
	}
	
}
