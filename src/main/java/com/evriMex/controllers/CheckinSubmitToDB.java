/*
 * Saves one check-in as a WayPointPOI row, with all the work done in the constructor. It picks the
 * waypoint to attach from the tour state, copies the POI, comment and rating from the preview into
 * the row, inserts it through the ORMLite DAO, and raises the tour's POI count. The database
 * helper is acquired for this call and released in finally.
 */
package com.evriMex.controllers;

import com.evriMex.CheckinPreview;
import com.evriMex.Entities.DatabaseHelper;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.POIDataAdapter;
import com.evriMex.TourDBController;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Calendar;

public class CheckinSubmitToDB {
	
	public CheckinSubmitToDB(CheckinPreview chk) {
		POIDataAdapter data = chk.getDataObject();
		
		WayPoint waypoint;
		
		DatabaseHelper dbHelper=null;
		int status = TourDBController.getInstance().getTourState();
		// tour states 1 and 5 are the paused states
		boolean isTourPaused = ((status == 1) ||
				(status == 5)) ? true : false;
		
		// While paused the check-in attaches to the last stored waypoint; otherwise
		// TourDBController looks up a waypoint for the POI's actual location.
		if( isTourPaused){
			waypoint = TourDBController.getInstance().getWaypointObject();
		}else {
			waypoint = TourDBController.getInstance().getWaypointObject(
					data.getActualLocation());
		}
		
		dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(chk);
		Dao<WayPointPOI, Object> poiDao;
		
		try {
			poiDao = dbHelper.getWaypointPOI();
			WayPointPOI poiObject = new WayPointPOI();

			// The stored address depends on the source: type 1 uses the URL, type 4 the external
			// URL, and every other type the street address plus the summary as info, which types 1
			// and 4 leave unset.
			if (data.getType() == 1) {
				poiObject.setPOIAddress(data.getUrl());
			}else if(data.getType() == 4){
				poiObject.setPOIAddress(data.getExternalURL());
			}
			else {
				poiObject.setPOIAddress(data.getAddress());
				poiObject.setPOIInfo(data.getSummary());
			}
			
			String poiImageUrl = data.getImage();
			// Only a null image falls back to the category icon; an empty string is stored as it
			// is.
			if(poiImageUrl == null){
				poiImageUrl = data.getCategoryIcon();
			}
			
			poiObject.setPOIImageURL(poiImageUrl);
			poiObject.setPOIComment(chk.getComment());
			poiObject.setPOIName(data.getName());
			poiObject.setPOIRate(chk.getRating());
			poiObject.setPOISource(data.getType());
			poiObject.setPOIType(data.getTypeLocal());
			poiObject.setExternalID(data.getId());
			poiObject.setCatrgory(data.getCategoryName());
			// Stored as epoch milliseconds at the moment of saving.
			poiObject.setPOITimeStamp(Calendar.getInstance().getTime()
						.getTime());
			poiObject.setWaypoint(waypoint);

			poiDao.create(poiObject);

			// Reached only when create succeeds; on SQLException the stack trace is printed and
			// the count is not changed.
			TourDBController.getInstance().updateCurrentTourPOICount(true);
			
		}catch (SQLException e) {
			e.printStackTrace();
		} finally {
			OpenHelperManager.releaseHelper();
		}
	}
	

	
}
