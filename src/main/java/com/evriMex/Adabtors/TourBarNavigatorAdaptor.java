/*
 * Contract for a screen reached from the tour navigation bar: it prepares tour data, exposes its
 * Activity, and reports its kind through getType, presumably one of TOUR_TRACK (1), TOUR_LOG (2)
 * or TOUR_STATISTICS (3). The string constants name navigation type, waypoint and scroll values.
 */
package com.evriMex.Adabtors;

import android.app.Activity;

public interface TourBarNavigatorAdaptor {
	
	public static final String NAVIGATION_TYPE="NAVIGATION_TYPE";
	public static final String NAVIGATION_WAYPOINT="NAVIGATION_WAYPOINT";
	public static final String NAVIGATION_SCROLL="NAVIGATION_SCROLL";
	
	public static final int TOUR_TRACK=1;
	public static final int TOUR_LOG=2;
	public static final int TOUR_STATISTICS=3;
	public void prepareTourData();
	public Activity getBarActivity();
	public int getType();

}
