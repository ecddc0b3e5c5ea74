/*
 * Holds the current location, the list of found entries and one flag for each provider, recording
 * whether it has already been queried for this archive.
 */
package com.evriMex;

import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/*
 * Holds the check in POI data and the providers already queried
 */

public class CheckinDataArchive {
	private Location loc;
	/**
	 * The getter returns this list itself, so callers append to it and sort it in place.
	 */
	private List<POIDataAdapter> sourceList=new ArrayList<POIDataAdapter>();
	private boolean fours;
	private boolean gowalla;
	private boolean geonames;
	private boolean qype;
	
	
	public Location getLoc() {
		return loc;
	}
	
	/**
	 * Each setter returns this, so calls can be chained.
	 */
	public CheckinDataArchive setLoc(Location loc) {
		this.loc = loc;
		return this;
	}
	
	public List<POIDataAdapter> getSourceList() {
		return sourceList;
	}
	
	public CheckinDataArchive setSourceList(List<POIDataAdapter> sourceList) {
		this.sourceList = sourceList;
		return this;
	}
	
	public boolean isFours() {
		return fours;
	}
	
	public CheckinDataArchive setFours(boolean fours) {
		this.fours = fours;
		return this;
	}
	
	public boolean isGowalla() {
		return gowalla;
	}
	
	public CheckinDataArchive setGowalla(boolean gowalla) {
		this.gowalla = gowalla;
		return this;
	}
	
	public boolean isGeonames() {
		return geonames;
	}
	
	public CheckinDataArchive setGeonames(boolean geonames) {
		this.geonames = geonames;
		return this;
	}
	
	public boolean isQype(){
		return this.qype;
	}
	
	public CheckinDataArchive setQype(boolean val){
		this.qype=val;
		return this;
	}

}
