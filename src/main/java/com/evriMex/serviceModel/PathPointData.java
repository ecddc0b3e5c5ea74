/*
 * Pairs one GeoPoint with a drawToNext flag, as a mutable record for one point in a path.
 */
package com.evriMex.serviceModel;

import com.google.android.maps.GeoPoint;

public class PathPointData {
	private GeoPoint point = null; 
	/**
	 * Defaults to true, but the only constructor always overwrites it.
	 */
	private boolean drawToNext = true;
	public PathPointData(GeoPoint point, boolean drawToNext) {
		this.point = point;
		this.drawToNext = drawToNext;
		
	}
	public GeoPoint getPoint() {
		return point;
	}
	public void setPoint(GeoPoint point) {
		this.point = point;
	}
	public boolean isDrawToNext() {
		return drawToNext;
	}
	public void setDrawToNext(boolean drawToNext) {
		this.drawToNext = drawToNext;
	}
	
	
	
}
