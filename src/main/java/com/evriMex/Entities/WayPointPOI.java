/*
 * Describes a point of interest attached to a waypoint in the "waypoint_poi" table: name, address,
 * type, rating, source, image link, comment and an external identifier. Most setters return this
 * for chained building, but setCatrgory and setExternalID return void and must be called as
 * separate statements.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "waypoint_poi")
public class WayPointPOI {
    /**
     * String codes "0" and "1" marking whether a POI is held locally or on a server; no field in
     * this class is declared to hold them.
     */
    public final static String ON_LOCAL ="0";
    public final static String ON_SERVER ="1";
 
    
	/**
	 * Filled in by ORMLite when the row is inserted; there is no setter, so it stays 0 on a new
	 * object.
	 */
	@DatabaseField(generatedId = true)
	private int waypointPOIID;
	
    @DatabaseField
	private String POIAddress;
    @DatabaseField
	private String POIComment;
    @DatabaseField
	private String POIImageURL;
    @DatabaseField
	private String POIInfo;
    @DatabaseField
	private String POIName;
    
    @DatabaseField
	private float POIRate;
    /**
     * Integer column; its values are not tied to ON_LOCAL or ON_SERVER, which are strings.
     */
    @DatabaseField
	private int POISource;
    @DatabaseField
	private long POITimeStamp;
    @DatabaseField
	private String POIType;
    

    @DatabaseField
	private String catrgory;
    
    /**
     * Free-form identifier kept next to the generated key; nothing here requires it to be unique
     * or non-null.
     */
    @DatabaseField
  	private String externalID;
    public int getWaypointPOIID() {
		return waypointPOIID;
	}
    
    
    /**
     * Foreign key to the owning waypoint; it is declared after a getter but is still a mapped
     * column, and a loaded POI's WayPoint carries only its id until refreshed.
     */
    @DatabaseField(foreign = true)
	private WayPoint waypoint;
	
    
	public String getPOIAddress() {
		return POIAddress;
	}
	/**
	 * The parameter is spelled with a leading lower-case p, so the unqualified assignment reaches
	 * the field without needing this.
	 */
	public WayPointPOI setPOIAddress(String pOIAddress) {
		POIAddress = pOIAddress;
		return this;
	}
	public String getPOIComment() {
		return POIComment;
	}
	public WayPointPOI setPOIComment(String pOIComment) {
		POIComment = pOIComment;
		return this;
	}
	public String getPOIImageURL() {
		return POIImageURL;
	}
	public WayPointPOI setPOIImageURL(String pOIImageURL) {
		POIImageURL = pOIImageURL;
		return this;
	}
	public String getPOIInfo() {
		return POIInfo;
	}
	public WayPointPOI setPOIInfo(String pOIInfo) {
		POIInfo = pOIInfo;
		return this;
	}
	public String getPOIName() {
		return POIName;
	}
	public WayPointPOI setPOIName(String pOIName) {
		POIName = pOIName;
		return this;
	}
	public float getPOIRate() {
		return POIRate;
	}
	public WayPointPOI setPOIRate(float pOIRate) {
		POIRate = pOIRate;
		return this;
	}
	public int getPOISource() {
		return POISource;
	}
	public WayPointPOI setPOISource(int pOISource) {
		POISource = pOISource;
		return this;
	}
	public long getPOITimeStamp() {
		return POITimeStamp;
	}
	public WayPointPOI setPOITimeStamp(long pOITimeStamp) {
		POITimeStamp = pOITimeStamp;
		return this;
	}
	public String getPOIType() {
		return POIType;
	}
	public WayPointPOI setPOIType(String pOIType) {
		POIType = pOIType;
		return this;
	}
	public WayPointPOI setWaypoint(WayPoint wayPoint) {
		this.waypoint = wayPoint;
		return this;
	}
    
    public WayPoint getWaypoint() {
		return waypoint;
	}
	public String getCatrgory() {
		return catrgory;
	}
	public void setCatrgory(String catrgory) {
		this.catrgory = catrgory;
	}
	public String getExternalID() {
		return externalID;
	}
	public void setExternalID(String externalID) {
		this.externalID = externalID;
	}

}
