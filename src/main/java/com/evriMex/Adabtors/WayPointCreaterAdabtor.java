/*
 * Callback through which a WayPoint is handed over with setWayPoint, followed by a view refresh
 * via updateView.
 */
package com.evriMex.Adabtors;

import com.evriMex.Entities.WayPoint;

public interface WayPointCreaterAdabtor {
	
	public void setWayPoint(WayPoint wayPoint);
	public void updateView(); 

}
