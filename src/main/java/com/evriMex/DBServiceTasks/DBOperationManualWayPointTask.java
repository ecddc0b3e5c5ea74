package com.evriMex.DBServiceTasks;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.CMTActivityBase;
import com.evriMex.Entities.DatabaseHelper;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.Weather;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.Calendar;

/**
 * Runs one database operation off the UI thread, chosen by taskType, then calls the needer's
 * notifyFinish. An AsyncTask runs only once, so each instance serves a single createManualWayPoint
 * or createLocationShared call.
 */
public class DBOperationManualWayPointTask extends AsyncTask<Void, Integer, Void> {
	private static final String DEBUG ="DB Operation Task";
	public static final String CREATE_MANUAL_WAYPOINT ="CREATE_MANUAL_WAYPOINT";
	public static final String CREATE_LOCATION_SHARED ="LOCATION_SHARED";
	
	private String 			taskType ="";
	private Weather  		weatherDb = null;
	private WayPointComment	commentDb = null;
	private WayPointLocationShared sharedLocationDb = null;
	private Date_Altitude_AddressServiceModel locationModel = null;
	
	Location 			geoLocation = null;
	private Context 	cx 		= null;

	private DBOperationNeeder dbNeeder = null;



	/**
	 * The needer's context must be an Activity, because both task bodies cast it to one. It is
	 * read here, so the needer must already have it at construction.
	 */
	public DBOperationManualWayPointTask(DBOperationNeeder dbNeeder, String taskType){
		this.dbNeeder = dbNeeder;
		this.cx = dbNeeder.getContext();
		this.taskType = taskType;
	}

	/*create location shared task*/
	public void createLocationShared(Location geoLocation, Date_Altitude_AddressServiceModel locationModel,
			  						 Weather weatherDb, WayPointLocationShared sharedLocationDb){

		this.geoLocation 		= geoLocation;
		this.weatherDb	 		= weatherDb;
		this.locationModel		= locationModel;
		this.sharedLocationDb   = sharedLocationDb;

		// Fields are set before execute so the background work sees them. A second execute on the
		// same instance throws.
		this.execute();

	}

	/*create manual WayPoint task*/
	public void createManualWayPoint(Location geoLocation,  Date_Altitude_AddressServiceModel locationModel,
									 Weather weatherDb, WayPointComment commentDb){

		this.geoLocation = geoLocation;
		this.weatherDb	 = weatherDb;
		this.commentDb	 = commentDb;
		this.locationModel	 = locationModel;

		this.execute();

	}


	/**
	 * Links the waypoint to the tour by ID only and stamps it with the current epoch milliseconds.
	 * Returns null if the insert fails.
	 */
	private WayPoint createNewWayPoint(DatabaseHelper dbHelper, int tourID){
		WayPoint    wp = null;
		try {

			wp  =  new WayPoint();
			wp.setTour( new Tour().setTourID(tourID) );
			wp.setTimeStamp(Calendar.getInstance().getTime().getTime());

			dbHelper.getWaypoint().create(wp);

		}catch(Exception ex){	wp = null;}

		return wp;
	}

	/**
	 * The manual waypoint count rises only after the insert succeeds. On failure null is returned
	 * and the counts stay unchanged.
	 */
	private WayPointComment saveCommentToWayPoint(DatabaseHelper dbHelper, WayPoint wp, WayPointComment wpComment){
		try {
			wpComment.setTimeStamp( Calendar.getInstance().getTime().getTime() ).setWaypoint(wp);
			dbHelper.getWaypointComment().create(wpComment);

			//update active Tour statistics
			TourDBController.getInstance().updateCurrentTourManualWayPointCount(true);

		}catch(Exception ex){wpComment = null;}

		return wpComment;
	}

	/**
	 * Same rule as for comments: the share count rises only after a successful insert, otherwise
	 * null.
	 */
	private WayPointLocationShared saveLocationSharedToWayPoint(DatabaseHelper dbHelper, WayPoint wp, WayPointLocationShared wpLocationShared){
		try {
			wpLocationShared.setLocationSharedTimeStamp( Calendar.getInstance().getTime().getTime() ).setWaypoint(wp);
			dbHelper.getWaypointLocationShared().create(wpLocationShared);

			//update active Tour statistics
			TourDBController.getInstance().updateCurrentTourShareCount(true);

		}catch(Exception ex){wpLocationShared = null;}

		return wpLocationShared;
	}



	/**
	 * depsite it's name, this method either save weather to current WayPoint or updates
	 * updates existen weather, allways of the current way point
	 * @param dbHelper
	 * @param currentWaypoint
	 * @param currentWeather
	 * @return the saved weather, or null if nothing was saved
	 */
	private Weather updateLastWeather(DatabaseHelper dbHelper, WayPoint currentWaypoint, Weather currentWeather){
		// Takes the row with the highest weatherID. When it already belongs to this waypoint, the
		// new weather reuses its ID, so repeated calls for one waypoint rewrite that row instead
		// of adding more.
		try {
			Dao<Weather, Object> weatherDao = dbHelper.getWeather();
			QueryBuilder<Weather, Object> qb = weatherDao.queryBuilder();
			qb.orderBy("weatherID", false).limit(1);
			PreparedQuery<Weather> prepQuery = qb.prepare();
			Weather weatherDb = weatherDao.queryForFirst(prepQuery);

			//if the latest weather already belongs to the current way point, it is updated
			if ( (weatherDb != null) &&
					( (weatherDb.getWaypoint() != null) && (weatherDb.getWaypoint().getWaypointID() == currentWaypoint.getWaypointID()) )
				 ){
				if (currentWeather != null) {
					currentWeather.setWaypoint(currentWaypoint);
					currentWeather.setWeatherID(weatherDb.getWeatherID());
					dbHelper.getWeather().update(currentWeather);
				}else
					currentWeather = weatherDb;
			} else if (currentWeather != null){		// no weather first created for this way point
				currentWeather.setWaypoint(currentWaypoint);
				dbHelper.getWeather().create(currentWeather);
			}else
				currentWeather = null;

		}catch(Exception ex){ currentWeather = null;	}

		return currentWeather;
	}
	/*
	 * CREATE MANUAL WAY POINT
	 */
	//Give way point hackle in Async Task manner

	private void createManualWayPointTask(){
		DatabaseHelper 	dbHelper  = (DatabaseHelper) OpenHelperManager.getHelper( cx.getApplicationContext() );
		CMTActivityBase app = (CMTActivityBase) (((Activity) cx).getApplication());


		//first check if there is an active or pause tour
		boolean isTourPaused = false;
		// States 1 and 5 both count as paused here. Any other state takes the location-based
		// waypoint lookup.
		int tourStat = TourDBController.getInstance().getTourState();
		if (tourStat == 1  || tourStat == 5 )
			isTourPaused = true;


		/**
		 * IF the tour is paused, we does not need to check for LAST WayPoint that was saved to DB
		 * because user is on waypoint activity (the way point was created user created WayPoint Now).
		 * The there is no need to call getWayPointObject because the way point that was saved
		 * previously is already stored in TourDBController in current way point variable
		 */

		WayPoint wp  = null;
		if (isTourPaused)
			wp	= TourDBController.getInstance().getWaypointObject();
		else {

			wp = TourDBController.getInstance().getWaypointObject(geoLocation);
		}

		//IF there are comment we first SAVE the comment
		if (wp != null ) {
			if (commentDb != null) {
				// The flag makes a later delete lower the manual waypoint count instead of the
				// comment count.
				commentDb.setManualWayPoint(true);
				 	saveCommentToWayPoint(dbHelper, wp, commentDb);
			}
			/**If the tour is not paused (means this Way Point is created in Tour Activity, and NOT in Create Manual Way Point Activity)
			 *depending on last way point, we either insert new wether with new way point
			 *or update with current way point
			 **/

			if (!isTourPaused) {
				// The field now holds the saved weather, or null if there was nothing to save or
				// the save failed.
				weatherDb = updateLastWeather(dbHelper, wp, weatherDb);
				//update Way Points location Street City Country
				if (locationModel != null) {
					wp.setLocationCity(locationModel.getCity());
					wp.setLocationCountry(locationModel.getCounty());
					wp.setLocationStreet(locationModel.getStreet());
					TourDBController.getInstance().updateWaypoint(wp);
				}
			}
		}

		// Pairs with the getHelper call at the top. Any new exit path must still pass through
		// here.
		OpenHelperManager.release();
	}


	/*
	 * CREATE LOCAITON SHARED
	 */
	//Give way point hackle in Async Task manner
	private void createLocationSharedTask(){

		DatabaseHelper 	dbHelper  = (DatabaseHelper) OpenHelperManager.getHelper( cx.getApplicationContext() );
		CMTActivityBase app = (CMTActivityBase) (((Activity) cx).getApplication());


		//first check if there is an active or pause tour
		boolean isTourPaused = false;
		int tourStat = TourDBController.getInstance().getTourState();
		if (tourStat == 1  || tourStat == 5 )
			isTourPaused = true;


		WayPoint wp  = null;
		if (isTourPaused)
			wp	= TourDBController.getInstance().getWaypointObject();
	 	else
			wp = TourDBController.getInstance().getWaypointObject(geoLocation);


		if (wp != null ) {
			//save location shared to database
			if (sharedLocationDb != null) {
			  saveLocationSharedToWayPoint(dbHelper, wp, sharedLocationDb);
			}
			/**If the tour is not paused (means this Way Point is created in Tour Activity, and NOT in Create Manual Way Point Activity)
			 *depending on last way point, we either insert new wether with new way point
			 *or update with current way point
			 **/

			if (!isTourPaused) {
				weatherDb = updateLastWeather(dbHelper, wp, weatherDb);
				//update Way Points location Street City Country
				if (locationModel != null) {
					wp.setLocationCity(locationModel.getCity());
					wp.setLocationCountry(locationModel.getCounty());
					wp.setLocationStreet(locationModel.getStreet());
					TourDBController.getInstance().updateWaypoint(wp);
				}
			}
		}

		OpenHelperManager.release();

	}

	/**
	 * taskType is compared ignoring case. An unknown type does no work, yet onPostExecute still
	 * notifies.
	 */
	@Override
	protected Void doInBackground(Void... params) {
		//IF thi is manual way point creation we do just that
		if (taskType.equalsIgnoreCase(CREATE_MANUAL_WAYPOINT))
			 createManualWayPointTask();
		else if (taskType.equalsIgnoreCase(CREATE_LOCATION_SHARED) )
			createLocationSharedTask();

		return null;
	}

	//this method is executed in UI thread of an Activity
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs even when the work failed or found no waypoint, so the needer cannot tell success
		// from failure here.
		if (dbNeeder != null)
		//publish result
		  dbNeeder.notifyFinish();
	}
	
}
