/*
 * Keeps the current tour and its newest waypoint in memory and stores them, along with their
 * statuses, weather, comments, pictures, points of interest, shared locations, categories,
 * around-me options, option groups, friends and team members, through ORMLite DAOs taken from
 * DatabaseHelper. GPS fixes come in through getLastWaypointID or getWaypointObject(Location),
 * which decide whether a fix becomes a new waypoint. createNewWaypoint then stores the point,
 * updates the tour's speed, distance and elevation figures, may delete an empty in-between
 * waypoint, and passes the position to LiveTrackingSender at most once every five minutes. The
 * cached tour and waypoint are loaded lazily from the highest tourID and from the highest
 * waypointID of that tour, and setTour clears the per-tour tracking fields when a new tour starts.
 * Pause time is tracked in setTourState; most other methods are query, create, update or delete
 * helpers that swallow database errors and report failure as null, false, 0 or -1.
 */
package com.evriMex;

import android.content.Context;
import android.location.Location;
import android.text.format.Time;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.LiveTrackerAdaptor;
import com.evriMex.Entities.AroundMeOption;
import com.evriMex.Entities.Category;
import com.evriMex.Entities.DatabaseHelper;
import com.evriMex.Entities.Friend;
import com.evriMex.Entities.OptionGroup;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.TourTeamMember;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.Entities.Weather;
import com.evriMex.externelServiceTasks.LiveTrackingSender;
import com.evriMex.serviceModel.BoundedRange;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.singleTask.CalculateStatistics;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

/**
 * Implements LiveTrackerAdaptor so that it can pass itself to LiveTrackingSender; the adaptor
 * supplies the context through getContext, and LiveTrackingResult ignores the outcome.
 */
public class TourDBController implements LiveTrackerAdaptor {
	/**
	 * Holds the most recently constructed controller; getInstance returns null until a constructor
	 * has run, and each new construction replaces the reference.
	 */
	private static TourDBController inst = null;
	
	private Context context;
	
	private Dao<Tour, Object> tourDao;
	private Dao<WayPoint, Object> waypointDao;
	private Dao<WayPointStatus, Object> waypointStatusDao;
	private Dao<AroundMeOption, Object> aroundMeOptionDao;
	private Dao<OptionGroup, Object> optionGroupDao; 
	private Dao<Friend, Object> friendDao;
	private Dao<TourTeamMember, Object> tourTeamMemberDao;
	/**
	 * A value of -1 means the tours have not been counted yet; getToursCount and updateToursCount
	 * recount from the database whenever this is negative.
	 */
	private int toursCount = -1;
	/**
	 * Set on every fix passed to getLastWaypointID and on every createNewWaypoint call;
	 * lastPointIsOld measures the 30-second window from it.
	 */
	private Time lastPointTime = null;
	/**
	 * Cached newest waypoint of the current tour; while null, loadLastWaypoint queries the
	 * database again, and setTour clears it when a new tour starts.
	 */
	private WayPoint waypoint;
	/**
	 * Cached current tour; loadLastTour fills it only while it is null, so afterwards only
	 * updateTour and setTour replace it.
	 */
	private Tour tour;
	public static final String debug = "TOUR_DB_CTRL";
	/**
	 * Compared in getLastWaypointID against a speed in metres per millisecond (distanceTo metres
	 * divided by elapsed milliseconds); faster fixes do not become waypoints.
	 */
	private static final float MAX_SPEED = (float) 0.2777778;
	/**
	 * These four fields start at -1, which means "not loaded"; each getter below fills its field
	 * from the tour's category and falls back to the matching default constant.
	 */
	private float WAYPOINT_DISTANCE  = -1;
	private float CURRENT_ACCURACY = -1;
	private float CURRENT_PAUSE_MIN_DISTANCE = -1;
	private float CURRENT_PAUSE_MIN_TIME = -1;
	
	private static final float WAYPOINT_DISTANCE_DEFAULT  = 25;
	private static final float CURRENT_ACCURACY_DEFAULT = 50;
	private static final float CURRENT_PAUSE_MIN_DISTANCE_DEFAULT = 10000;
	private static final float CURRENT_PAUSE_MIN_TIME_DEFAULT = 600;
	
	/**
	 * Slack, in metres, for the straight-line test in createNewWaypoint, so that small GPS noise
	 * still counts a middle point as lying on the line.
	 */
	private static final float SENSITIVITY = (float) 0.5;
	/**
	 * Waypoint stored before the cached one. It is not advanced when the middle point is deleted,
	 * so the next straight-line test still starts from the same anchor.
	 */
	private WayPoint oldWp;
	/**
	 * Last non-zero altitude seen by handleElevationChange; 0 means none yet, and in that case no
	 * climb or descent is added. setTour resets it for a new tour.
	 */
	private float LastAltitude = 0;
	private Dao<Weather, Object> weatherDao = null;
	private Dao<WayPointComment, Object> commentDao = null;
	private Dao<WayPointPicture, Object> pictureDao = null;
	private Dao<WayPointPOI, Object> poiDao = null;
	private Dao<WayPointLocationShared, Object> sharedDao = null;
	private Dao<Category, Object> categoryDao =null;
	/**
	 * Time of the last live-tracking send; null lets liveTrack send right away, and setTour clears
	 * it for a new tour.
	 */
	private Time lastLiveTrackTime = null;
	
	/**
	 * Registers the instance as the shared one returned by getInstance; the context is then used
	 * for every DatabaseHelper lookup.
	 */
	public TourDBController(Context applicationContext) {
		context=applicationContext;
		inst = this;
	}
	
	public static TourDBController getInstance() {
		return inst;
	}
	
	public Tour getTourObject() {
		// Loads the tour on first use and returns null only if no tour row exists or the query
		// failed.
		return loadLastTour() ? tour : null;
	}
	
	/**
	 * Asks OpenHelperManager for the helper on every call without releasing it, and overwrites the
	 * tourDao field each time; the DAO getters without a null check all work this way.
	 */
	public Dao<Tour, Object> getTourDao() throws SQLException {
		DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
		tourDao = dbHelper.getTour();
		return tourDao;
	}
	
	public Dao<WayPoint, Object> getWaypointDao() throws SQLException {
		DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
		waypointDao = dbHelper.getWaypoint();
		return waypointDao;
	}
	public Dao<WayPointStatus, Object> getWaypointStatusDao() throws SQLException {
		// Looked up only once and then cached; the helper is released right away, so ORMLite's
		// usage count for this getter goes back to where it was while the DAO stays in the field.
		if (waypointStatusDao == null) {
			DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
			waypointStatusDao = dbHelper.getWaypointStatus();
			OpenHelperManager.release();
		}
		return waypointStatusDao;
	}
	
	public Dao<Weather, Object> getWeatherDao() throws SQLException {
		if (weatherDao == null) {
			DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
			weatherDao = dbHelper.getWeather();
			OpenHelperManager.release();
		}
		return weatherDao;
	}

    public Dao<WayPointComment, Object> getCommentDao() throws SQLException {
        if (commentDao == null) {
            DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
            commentDao = dbHelper.getWaypointComment();
            OpenHelperManager.release();
        }
        return commentDao;
    }
    
    public Dao<WayPointPicture, Object> getPictureDao() throws SQLException {
        if (pictureDao == null) {
            DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
            pictureDao = dbHelper.getWaypointPicture();
            OpenHelperManager.release();
        }
        return pictureDao;
    }
    
    public Dao<WayPointPOI, Object> getPOIDao() throws SQLException {
        if (poiDao == null) {
            DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
            poiDao = dbHelper.getWaypointPOI();
            OpenHelperManager.release();
        }
        return poiDao;
    }
    
    public Dao<WayPointLocationShared, Object> getSharedDao() throws SQLException {
        if (sharedDao == null) {
            DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
            sharedDao = dbHelper.getWaypointLocationShared();
            OpenHelperManager.release();
        }
        return sharedDao;
    }
    public Dao<Category, Object> getCategoryDao() throws SQLException {
        if (categoryDao == null) {
            DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
            categoryDao = dbHelper.getCategory();
            OpenHelperManager.release();
        }
        return categoryDao;
    }
	public Dao<AroundMeOption, Object> getAroundMeOptionDao() throws SQLException {
		DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
		aroundMeOptionDao = dbHelper.getAroundMeOption();
		return aroundMeOptionDao;
	}
	public Dao<OptionGroup, Object> getOptionGroupDao() throws SQLException {
		DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
		optionGroupDao = dbHelper.getOptionGroup();
		return optionGroupDao;
	}

	public Dao<Friend, Object> getFriendDao() throws SQLException {
		DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
		friendDao = dbHelper.getFriend();
		return friendDao;
	}
	public Dao<TourTeamMember, Object> getTourTeamMemberDao() throws SQLException {
        DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
        tourTeamMemberDao = dbHelper.getTourTeamMember();
        return tourTeamMemberDao;
    }
	
	/**
	 * The cache is replaced only after the update succeeds. On SQLException neither the row nor
	 * the cached tour changes, and the caller is not told.
	 */
	public void updateTour(Tour tour) {
		Dao<Tour, Object> tourDao;
		
		try {
			tourDao = getTourDao();
			tourDao.update(tour);
			this.tour = tour;
		} catch(SQLException e) {} 
	}
	
	/**
	 * Returns true when a tour is cached or could be loaded. The first load picks the row with the
	 * highest tourID; after that the cache is never re-read from the database, so rows written
	 * elsewhere are not seen.
	 */
	private boolean loadLastTour() {
		if (this.tour == null) {
			try {
				Dao<Tour, Object> tourDao = getTourDao();
				QueryBuilder<Tour, Object> qb = tourDao.queryBuilder();
				// Sorting by tourID in descending order puts the newest tour first for
				// queryForFirst.
				qb.orderBy("tourID", false);
				this.tour = tourDao.queryForFirst(qb.prepare());
				if (this.tour != null) {
					return true;
				}
			} catch(SQLException e) {}
			return false;
		}
		return true;
	}
	
	public int getTourID() {
		return loadLastTour() ? tour.getTourID() : 0;
	}
	
	/**
	 * Changes only the cached object; it needs a tour already loaded, and the name reaches the
	 * database only through a later updateTour or setTourState.
	 */
	public TourDBController setTourName(String tourName){		
		this.tour.setTourName(tourName);
		return this;
	}

	public String getTourName() {
		return loadLastTour() ? tour.getTourName() : null;
	}

	/**
	 * Adds a WayPointStatus row for the newest waypoint, stamped with the current time, then
	 * stores the new state on the tour and on that waypoint. With no waypoint, nothing is written,
	 * though a pause time may already have been set on the cached tour.
	 */
	public TourDBController setTourState(int tourState) {
		WayPointStatus wpStatus = new WayPointStatus();

		wpStatus.setStatus(tourState);
		Date timeStamp = Calendar.getInstance().getTime();
		wpStatus.setTimestamp(timeStamp.getTime());
		waypoint = getWaypointObject();
		wpStatus.setWaypoint(waypoint);

		// 1 and 5 are the paused states
		if(tourState == 1  || tourState ==  5 ){
			// Only set in memory here; it is saved by the tourDao.update or updateTour further
			// down in this call.
			this.tour.setTourLastPausedTime(timeStamp);
		}

		try {

			if (waypoint != null) {


				Dao<WayPointStatus, Object> wpStatus_dao = getWaypointStatusDao();
				tourDao = getTourDao();
				// The status row is created before the tour changes state, so
				// updateTotalPausedTimeInCurrentTour reads the pause time recorded by an earlier
				// call.
				wpStatus_dao.create(wpStatus);

				// The old state is read before it is overwritten so that a change from 1 or 5 to 2
				// can be detected below.
				int prevState = this.tour.getTourState();
				this.tour.setTourState(tourState);


				// For auto-GPS tours, moving to state 3 or 6, or from 1 or 5 to 2, adds the
				// elapsed pause to the tour total, and updateTotalPausedTimeInCurrentTour saves
				// the tour. Example: paused at 1,000,000 ms and changed at 1,120,000 ms adds
				// 120,000 ms. All other changes just save the tour.
				if (this.tour != null  && this.tour.isTourAutoGPS() && ( tourState == 3 || tourState == 6) ) {

					updateTotalPausedTimeInCurrentTour(timeStamp.getTime());
				} else if( this.tour != null  && this.tour.isTourAutoGPS() && ( prevState == 1 || prevState == 5 ) && tourState == 2  ){
					updateTotalPausedTimeInCurrentTour(timeStamp.getTime());
				}
				else {
					tourDao.update(this.tour);
				}
				this.waypoint.setWaypointStatus(tourState);
				// Saves the waypoint and makes it the cached waypoint again.
				updateWaypoint(this.waypoint);
			}

		}
		catch(SQLException e) {}

		return this;
	}

	/**
	 * Returns the new total paused time, or 0 when nothing changed: no waypoint, no tour, no
	 * stored pause time, or a pause time later than resumedTime. Example: total 30,000, paused at
	 * 1,000,000, resumed at 1,060,000 gives 90,000. Any exception is swallowed.
	 */
	private long updateTotalPausedTimeInCurrentTour(long resumedTime) {

		long returnedData = 0;
		try{

			waypointStatusDao = getWaypointStatusDao();
			WayPoint wp = getWaypointObject();
			if(wp != null){
				Tour tourDB = getTourObject();
				if(tourDB != null && tourDB.getTourLastPausedTime()!=null && tourDB.getTourLastPausedTime().getTime() <= resumedTime)/*last resume have no pause, and the request may come for error*/{

					long currentTourTotalPausedTime = tourDB.getTourTotalPausedTime();
					currentTourTotalPausedTime = currentTourTotalPausedTime + (resumedTime - tourDB.getTourLastPausedTime().getTime());
					returnedData = currentTourTotalPausedTime;

					// The new total is written on this.tour, the same cached object that
					// getTourObject returned, and then saved.
					this.tour.setTourTotalPausedTime(currentTourTotalPausedTime);
					updateTour(this.tour);
				}


			}
		}

		catch (Exception ex){

		}

		return returnedData;
	}

	
	public int getTourState() {
		// -1 means no tour could be loaded.
		return loadLastTour() ? tour.getTourState() : -1;
	}

	//for type of tours
	public String getTourType() {
		return loadLastTour() ? tour.getTourCategory() : null;
	}
	
	public boolean isAutoGPS() {
		return loadLastTour() ? tour.isTourAutoGPS(): false;
	}
	
	/**
	 * Returns the id of the newest waypoint after deciding whether the fix becomes a new one. The
	 * first fix of a tour always does. Later fixes do only if they are farther than
	 * WAYPOINT_DISTANCE from the cached point and imply a non-zero speed below MAX_SPEED. Returns
	 * -1 only when loading the waypoint fails.
	 */
	public int getLastWaypointID(Location loc) {
		lastPointTime = new Time();
		lastPointTime.setToNow();
		
		if (!loadLastWaypoint()) {
			return -1;
		}
		
		if (waypoint == null) {
			createNewWaypoint(loc);
		} else {
			float speed;
			float distance_old_current;
			boolean timeOrDistanceExceeded = false;
			
			distance_old_current = Math.abs(waypoint.getLocationObject().distanceTo(loc));
			// Metres per millisecond. Example: 50 m over 10,000 ms gives 0.005. A zero gap gives
			// infinity for any distance above zero, which fails the MAX_SPEED test.
			speed = distance_old_current / Math.abs(lastPointTime.toMillis(true) - waypoint.getTimeStamp()); 
			// Reads the field directly rather than getWAYPOINT_DISTANCE, so until that getter or
			// setMinimumDistance has run, the -1 sentinel is the threshold.
			timeOrDistanceExceeded = (waypoint.getLocationObject().distanceTo(loc) > WAYPOINT_DISTANCE);
	 
			// A speed of 0 means the fix matches the cached position exactly, and it never creates
			// a point.
			if (timeOrDistanceExceeded && speed < MAX_SPEED && speed != 0) {
				createNewWaypoint(loc);
			}
		}
		
		return waypoint.getWaypointID();
	}


	/**
	 * Stores a new waypoint and makes it the cached one. It needs a loaded tour. Any exception
	 * after the insert is swallowed, which can leave the row stored while the cached waypoint and
	 * tour statistics stay unchanged.
	 */
	public void createNewWaypoint(WayPoint newWP) {

		try{
			lastPointTime = new Time();
			lastPointTime.setToNow();
			
			// without a location the new point takes over the last known one
			if(newWP.getLocationLat() == 0 || newWP.getLocationLong() == 0){
				// Needs a cached waypoint to copy from. The test fires when either coordinate is
				// exactly 0.
				newWP.setLocationLat(waypoint.getLocationLat());
				newWP.setLocationLong(waypoint.getLocationLong());
				newWP.setLocationAltitude(waypoint.getLocationAltitude());
				newWP.setLocationCity(waypoint.getLocationCity());
				newWP.setLocationCountry(waypoint.getLocationCountry());
				newWP.setLocationStreet(waypoint.getLocationStreet());
				newWP.setLocationSpeed(waypoint.getLocationSpeed());
			}
			Dao<WayPoint, Object> waypointDao = getWaypointDao();	
			waypointDao.create(newWP);
			// The tour's max speed chooses the statistics path. If it is null, it is set to 0 in
			// memory and nothing is saved. If it is -1, every figure is recomputed from all the
			// tour's waypoints. Any other value is updated from this point alone.
			Float maxSpeed = tour.getMaxSpeed();
			if(maxSpeed != null)
			{
				if(maxSpeed == -1)
				{
					// The full recompute replaces the -1 marker with the computed maximum speed,
					// and it includes the new waypoint because the insert above has already run.
					CalculateStatistics statistics= new CalculateStatistics(getWayPointsForTour(tour.getTourID()));
					statistics.CalculateAllStatistics();
					tour.setMaxTemperature(statistics.getMaxTempreture());
					tour.setMinTemperature(statistics.getMinTempreture());
					tour.setMaxSpeed(statistics.getMaxSpeed());
					tour.setTotalDistance(statistics.getTotalDistance());
					tour.setMaxAltitude(statistics.getMaxAltitude());
					tour.setMinAltitude(statistics.getMinAltitude());
					tour.setElevationDown(statistics.getTotalDownDistance());
					tour.setElevationUp(statistics.getTotalUpDistance());
				}
				else
				{
					// Uses the previous cached waypoint as the start of the added distance, so
					// this must run before waypoint is replaced below.
					handleElevationChange(newWP.getLocationAltitude());	
					handleSpeedChange(newWP.getLocationSpeed());
					if (waypoint != null) {
						increaseTourLength(waypoint, newWP);
					}
				}
				updateTour(tour);
			}
			else 
			{
				tour.setMaxSpeed((float)0.0);
			}
						
			// drop an empty previous waypoint that lies on the straight line to the new one
			boolean ignoreWP = false;
			
			// The middle point is deleted only when it has no comment, picture, POI or shared
			// location. The test is the triangle inequality: the detour through the middle point
			// is at most SENSITIVITY metres longer than the direct line.
			if (oldWp != null && waypoint != null && isWayPointEmpty(waypoint)) {
				float old2current = oldWp.getLocationObject().distanceTo(waypoint.getLocationObject());
				float current2new = waypoint.getLocationObject().distanceTo(newWP.getLocationObject());
				float old2new = oldWp.getLocationObject().distanceTo(newWP.getLocationObject());
				
				// Example: old to current 10 m plus current to new 15 m gives 25 m, which is at
				// most 0.5 + 24.7 = 25.2 m, so the middle point is deleted.
				if ((old2current + current2new) <= (SENSITIVITY + old2new)) {
					ignoreWP = true;
					waypointDao.delete(waypoint);
				}
			}
			
			// oldWp moves forward only when the middle point was kept.
			if (ignoreWP == false){
				oldWp = waypoint;
			}
			
			waypoint = newWP;
			// Runs after waypoint is replaced so that the newly stored position is the one sent.
			liveTrack();
			 
		}
		catch(SQLException e) {}
		catch (Exception ex) 
		{
			
		}

	}
	
	/**
	 * Adds the straight-line distance in metres between the two points. A null total is started
	 * with this segment rather than added to.
	 */
	private void increaseTourLength(WayPoint wp, WayPoint newWP) {
		double addedValue = wp.getLocationObject().distanceTo(newWP.getLocationObject());
		addedValue = Math.abs(addedValue);
		
		if (tour.getTotalDistance() == null) {
			tour.setTotalDistance(addedValue);
		}
		else {
			tour.addToTotalDistance(addedValue);
		}
	}
	
	/**
	 * A maximum of 0 is overwritten by any speed, but that branch does not save, because
	 * createNewWaypoint calls updateTour afterwards. Only a real new maximum saves the tour here.
	 */
	private void handleSpeedChange(float newWpSpeed) {
		if (tour.getMaxSpeed()==0)
		{
			tour.setMaxSpeed(newWpSpeed);
		}
		else if (newWpSpeed > tour.getMaxSpeed())
		{
			tour.setMaxSpeed(newWpSpeed);
			updateTour(tour);
		}
	}

	/**
	 * Called after a weather row is stored. A -1 max speed triggers the same full recompute as
	 * createNewWaypoint; otherwise the minimum and maximum temperatures grow to include the new
	 * value, with both seeded from it when either is null, and the tour is saved.
	 */
	private void handleTempratureChange(float newWeather) {
		if (tour.getMaxSpeed() != null && tour.getMaxSpeed() == -1)
		{
			CalculateStatistics statistics= new CalculateStatistics(getWayPointsForTour(tour.getTourID()));
			statistics.CalculateAllStatistics();
			tour.setMaxTemperature(statistics.getMaxTempreture());
			tour.setMinTemperature(statistics.getMinTempreture());
			tour.setMaxSpeed(statistics.getMaxSpeed());
			tour.setTotalDistance(statistics.getTotalDistance());
			tour.setMaxAltitude(statistics.getMaxAltitude());
			tour.setMinAltitude(statistics.getMinAltitude());
			tour.setElevationDown(statistics.getTotalDownDistance());
			tour.setElevationUp(statistics.getTotalUpDistance());
			updateTour(tour);
		}
		else
		{
			if (tour.getMinTemperature() == null || tour.getMaxTemperature() == null)
			{
				tour.setMinTemperature(newWeather);	
				tour.setMaxTemperature(newWeather);
			}
			else
			{
				if (tour.getMinTemperature()>newWeather)
				{
					tour.setMinTemperature(newWeather);
				}
				if (tour.getMaxTemperature()<newWeather)
				{
					tour.setMaxTemperature(newWeather);
				}
			}
			updateTour(tour);
		}
	}
	
	private void handleElevationChange(double newWPAltitude) {
		
		// An altitude of exactly 0 is treated as "no altitude" and ignored entirely, including for
		// LastAltitude.
		if (newWPAltitude != 0) {
			float newAltitude = (float)newWPAltitude;
			
			// When either bound is missing, both are seeded and no climb or descent is recorded
			// for this point.
			if (tour.getMinAltitude() == null || tour.getMaxAltitude() == null) {
				tour.setMinAltitude(newAltitude);	
				tour.setMaxAltitude(newAltitude);
			} else {
				// Example: last 100 and new 95 adds 5 to elevation down and may lower the minimum;
				// last 95 and new 100 adds 5 up. Equal altitudes change nothing but still update
				// LastAltitude.
				if (LastAltitude > newWPAltitude) {
					if (LastAltitude != 0) tour.AddElevationDown(LastAltitude - newAltitude);
					if (newWPAltitude < tour.getMinAltitude()) {
						tour.setMinAltitude(newAltitude);
					}
				} else if (LastAltitude < newWPAltitude) {
					if (LastAltitude != 0) tour.AddElevationUp(newAltitude - LastAltitude);
					if (newWPAltitude > tour.getMaxAltitude()) {
						tour.setMaxAltitude(newAltitude);
					}
				}
			}
			
			LastAltitude = newAltitude;
		}
	}
	
	private void liveTrack(){
		boolean isLiveTrackingOn = tour.isLiveTracked();
		// Sends only if five minutes have passed since the last send (or there has been none),
		// live tracking is on for the tour, and the tour state is not 5, 1 or 2.
		if(is5minPassed()&& isLiveTrackingOn && getTourState()!=5&& getTourState()!=1 &&getTourState()!=2 ){
		LiveTrackingSender task =new LiveTrackingSender(waypoint.getLocationLat(),waypoint.getLocationLong(),this,"other", "","","","");
		task.execute();
		lastLiveTrackTime = new Time();
		// The send time is recorded when the task starts, whatever its result, so the next send
		// waits five minutes either way.
		lastLiveTrackTime.setToNow();
		}
	}
	
	/**
	 * Checks the comment, picture, POI and shared-location tables in turn for any row that points
	 * to the waypoint, and returns false at the first match. An SQLException in any query falls
	 * through to true.
	 */
	private boolean isWayPointEmpty(WayPoint wp) {
		try {
		
			commentDao = getCommentDao();
			QueryBuilder<WayPointComment, Object> qb = commentDao.queryBuilder();
			qb.orderBy("commentID", true).where().eq("waypoint_id", wp.getWaypointID());
			if(commentDao.queryForFirst(qb.prepare()) != null){
				return false;
			}
		
			
			pictureDao = getPictureDao();
			QueryBuilder<WayPointPicture, Object> qb2 = pictureDao.queryBuilder();
			qb2.orderBy("pictureID", true).where().eq("waypoint_id", wp.getWaypointID());
            if(pictureDao.queryForFirst(qb2.prepare()) != null){
                return false;
            }
    			
			poiDao = getPOIDao();
			QueryBuilder<WayPointPOI, Object> qb3 = poiDao.queryBuilder();
			qb3.orderBy("waypointPOIID", true).where().eq("waypoint_id", wp.getWaypointID());
            if(poiDao.queryForFirst(qb3.prepare()) != null){
                return false;
            }
			
			sharedDao = getSharedDao();
			QueryBuilder<WayPointLocationShared, Object> qb4 = sharedDao.queryBuilder();
			qb4.orderBy("waypointLocationSharedID", true).where().eq("waypoint_id", wp.getWaypointID());
            if(sharedDao.queryForFirst(qb4.prepare()) != null){
                return false;
            }
			
		} catch (SQLException e) {}

		
		return true;
	}
	
	public boolean lastPointIsOld() {
		// True when no point has been recorded since construction, or when more than 30,000 ms
		// have passed since lastPointTime.
		boolean timeAssigned = true;
		
		if (lastPointTime != null) {
			Time tmp = new Time();
			
			tmp.setToNow();
			timeAssigned = tmp.toMillis(true) - lastPointTime.toMillis(true) > 30000;
		}
		
		
		return timeAssigned;
	}
	
	/**
	 * Builds the waypoint from a raw fix. Altitude and speed are copied only if the fix has them,
	 * otherwise the WayPoint defaults remain. The tour is referred to by a bare Tour holding only
	 * the current id.
	 */
	private void createNewWaypoint(Location location) {
		WayPoint wp = new WayPoint();

		wp.setTour(new Tour().setTourID(getTourID()));
		wp.setTimeStamp(Calendar.getInstance().getTime().getTime());
		
		if (location.hasAltitude()) {
			wp.setLocationAltitude((float) location.getAltitude());
		} 
		
		if (location.hasSpeed()) {
			wp.setLocationSpeed(location.getSpeed());
		}
		
		wp.setLocationLat(location.getLatitude());
		wp.setLocationLong(location.getLongitude());
		
		createNewWaypoint(wp);
	}
	
	/**
	 * Fetches the helper without releasing it. The cache is replaced only after a successful
	 * update, and on SQLException the call silently does nothing.
	 */
	public void updateWaypoint(WayPoint wp) {
		DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(context);
		
		try {
			Dao<WayPoint, Object> wpDao = dbHelper.getWaypoint();
			wpDao.update(wp);
			
			this.waypoint = wp;
		} catch (SQLException e) {}
	}

	/**
	 * Returns true when a new row was created. If a cached tour exists and is not in state 2, the
	 * given tour is saved over it and becomes the cache. Otherwise all per-tour tracking fields
	 * are reset first and the tour is inserted. The reset stays even if the insert fails.
	 */
	public boolean setTour(Tour tour) {

		boolean new_tour = false;
		//If tour exists
		if (this.tour != null && this.tour.getTourState() != 2) {
			updateTour(tour);
		} else {
			new_tour = true;
			lastLiveTrackTime = null;
			LastAltitude = 0;
			oldWp = null;
			waypoint = null;
			try {
				Dao<Tour, Object> tourDao = getTourDao();
				tourDao.create(tour);
				
				this.tour = tour;
			} catch(SQLException e) {}
		}
		
		return new_tour;
	}
	
	public WayPoint getWaypointObject(Location loc) {
		// May create a new waypoint as a side effect, exactly as getLastWaypointID does.
		getLastWaypointID(loc);
		return waypoint;
	}
	
	public WayPoint getWaypointObject() {
		// Can still return null after a successful load when the tour has no waypoints yet.
		return loadLastWaypoint() ? waypoint : null;
	}
	
	/**
	 * Returns true only when the insert did not throw.
	 */
	public boolean createCategory(Category Obj)
	{
		if (Obj != null)
		{
			try {
				categoryDao = getCategoryDao();
				categoryDao.create(Obj);
				return true;
			}
			catch(SQLException e) {}
		}
		return false;
	}
	
	public boolean updateCategory(Category Obj)
	{
		if (Obj != null)
		{
			try {
				categoryDao = getCategoryDao();
				categoryDao.update(Obj);
				return true;
			}
			catch(SQLException e) {}
		}
		return false;
	}
	
	/**
	 * Returns the first category with exactly this name, or null for an empty name, no match or
	 * any error.
	 */
	public Category getCategoryByName(String CategoryName)
	{
		if(!JalteVia.stringIsNullOrEmpty(CategoryName))
		{
			try{
				categoryDao = getCategoryDao();
				QueryBuilder<Category, Object> qb = categoryDao.queryBuilder();
				qb.where().eq("categoryName", CategoryName);
				qb.limit(1);
				
				Category category = categoryDao.queryForFirst(qb.prepare());
				return category;
				
				}catch(Exception ex){}
			}
			return null;
		}
	
	
	/**
	 * Copies the category's GPS accuracy, minimum distance, pause distance and pause time into the
	 * tracking fields. If the category is missing, the fields keep their values, so the getters
	 * fall back to the defaults.
	 */
	public void updateDictanceAndAccuracy(String categoryName)
	{
		if(!JalteVia.stringIsNullOrEmpty(categoryName))
		{
			// load accuracy and number of minimum distance
			Category cat = getCategoryByName(categoryName);
			if(cat!=null)
			{
				setMinimumAccuracy(cat.getCategoryGPSAccuracy());
				setMinimumDistance(cat.getCategoryMinDistance());
				setPauseMinDistance(cat.getCheckPauseDistance());
				setPauseMinTime(cat.getCheckPauseTime());
			}
		}
	}
	
	/**
	 * Returns true even when no waypoint exists; waypoint then stays null, which is why
	 * getLastWaypointID checks it and creates the first point. Only an SQLException gives false.
	 * The tour id comes from getTourID and is 0 when no tour is loaded.
	 */
	private boolean loadLastWaypoint() {
		if (waypoint == null) {
			try {
				Dao<WayPoint, Object> wpDao = getWaypointDao();
				QueryBuilder<WayPoint, Object> qb = wpDao.queryBuilder();
				qb.where().eq("tour_id", getTourID());
				qb.orderBy("waypointID", false);
				waypoint = wpDao.queryForFirst(qb.prepare());
			} catch(SQLException e) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Newest weather row (highest weatherID) linked to the given waypoint object; null when there
	 * is none or on any error.
	 */
	public Weather getWeatherForWayPoint(WayPoint wp) {
		Weather weather = null;
		try 
		{
			weatherDao = getWeatherDao();
			QueryBuilder<Weather, Object> qb = weatherDao.queryBuilder();
			qb.orderBy("weatherID", false).limit(1).where().eq("waypoint_id", wp);
			weather = weatherDao.queryForFirst(qb.prepare());
		}
		catch (Exception ex) 
		{
			
		}
		return weather;
	}
	
	/**
	 * Loads a waypoint by id; null if it is missing or on any error.
	 */
	public WayPoint getWayPointForWayPoint(int wpID) {
		WayPoint wayPoint = null;
		try 
		{
			waypointDao = getWaypointDao();
			QueryBuilder<WayPoint, Object> qb = waypointDao.queryBuilder();
			qb.orderBy("waypointID", false).limit(1).where().eq("waypointID", wpID);
			wayPoint = waypointDao.queryForFirst(qb.prepare());
		}
		catch (Exception ex) 
		{
			
		}
		return wayPoint;
	}
	
	
	/**
	 * Returns true whenever the update did not throw; the count of changed rows is not checked.
	 * The other update...General and delete methods below follow the same rule.
	 */
	public boolean updateCommentGeneral(WayPointComment commentDb){
        boolean success = false;
        try{
            commentDao = getCommentDao();
            commentDao.update(commentDb);
            success = true;
        }
        catch(Exception ex){

        }

        return success;
    }

    public boolean updatePictureGeneral(WayPointPicture pictureDb){
        boolean success = false;
        try{
            pictureDao = getPictureDao();
            pictureDao.update(pictureDb);
            success = true;
        }
        catch(Exception ex){

        }

        return success;
    }

    public boolean updatePOIGeneral(WayPointPOI poiDb){

        boolean success = false;
        try{
            poiDao = getPOIDao();
            poiDao.update(poiDb);
            success = true;
        }
        catch(Exception ex){

        }
        return success;
    }

    public boolean updateLocationSharedGeneral(WayPointLocationShared sharedDb){
        boolean success = false;
        try{
            sharedDao = getSharedDao();
            sharedDao.update(sharedDb);
            success = true;
        }
        catch(Exception ex){

        }

        return success;
    }


    public boolean updateTourGeneral(Tour tourDb){
        boolean success = false;
        try{
            tourDao = getTourDao();
            tourDao.update(tourDb);
            success = true;
        }
        catch(Exception ex){

        }

        return success;
    }


	/**
	 * Reads the waypoint again by id to get its tour id, then loads that tour. A missing waypoint
	 * makes tmp_wp null, and the exception that follows is caught and gives null.
	 */
	public Tour getTourForWayPointGeneral(WayPoint wp){
		Tour returnedData = null;
		try 
		{
			WayPoint tmp_wp= getWayPointForWayPoint(wp.getWaypointID());
			tourDao = getTourDao();
			QueryBuilder<Tour, Object> qb = tourDao.queryBuilder();
			qb.orderBy("tourID", false).limit(1).where().eq("tourID", tmp_wp.getTour().getTourID());
			returnedData = tourDao.queryForFirst(qb.prepare());
		}
		catch (Exception ex) 
		{
			returnedData = null;
		}
		return returnedData;
		
	}
	/**
	 * A weather row without a waypoint is attached to the newest waypoint of the current tour.
	 * After the insert, the tour temperature range is updated. If that step throws, the row is
	 * already stored but false is returned.
	 */
	public boolean createWeatherGeneral(Weather weatherDb) {

		boolean success = false;
		if (weatherDb != null) {
			try {
				weatherDao = getWeatherDao();
				if(weatherDb.getWaypoint() == null){
					weatherDb.setWaypoint(getWaypointObject());
				}

				weatherDao.create(weatherDb);
				handleTempratureChange(weatherDb.getWeatheTemperature());
				success = true;
			}
			catch (Exception ex) {

			}
		}
		return success;
	}

    public boolean deletePOI(WayPointPOI poiDB){
        boolean success = false;
        if( poiDB  != null){
            try
            {
                poiDao = getPOIDao();
                poiDao.delete(poiDB);
                success = true;
            }
            catch (Exception ex)
            {

            }
        }
        return success;
    }

    public boolean deleteComment(WayPointComment commentDB){
        boolean success = false;
        if( commentDB  != null){
            try
            {
                commentDao = getCommentDao();
                commentDao.delete(commentDB);
                success = true;
            }
            catch (Exception ex)
            {

            }
        }
        return success;
    }


    public boolean deletePicture(WayPointPicture pictureDB){
        boolean success = false;
        if( pictureDB  != null){
            try
            {
                pictureDao = getPictureDao();
                pictureDao.delete(pictureDB);
                success = true;
            }
            catch (Exception ex)
            {

            }
        }
        return success;
    }


    public boolean deleteLocationShared(WayPointLocationShared sharedDB){
        boolean success = false;
        if( sharedDB  != null){
            try
            {
                sharedDao = getSharedDao();
                sharedDao.delete(sharedDB);
                success = true;
            }
            catch (Exception ex)
            {

            }
        }
        return success;
    }

	/**
	 * Loads one tour by id; null if it is missing or on any error.
	 */
	public Tour getTourByTourID(int tourID)
	{
		Tour returnedTour = null;
		try 
		{
			tourDao = getTourDao();
			QueryBuilder<Tour, Object> qb = tourDao.queryBuilder();
			qb.orderBy("tourID", false).limit(1).where().eq("tourID", tourID);
			returnedTour = tourDao.queryForFirst(qb.prepare());
		}
		catch (Exception ex) 
		{
			
		}
		return returnedTour;
		
	}
	
	/**
	 * Waypoints of the tour in ascending waypointID order, matched through a bare Tour holding
	 * only the id. Returns null, not an empty list, on error.
	 */
	public List<WayPoint> getWayPointsForTour(int tourID)
	{
		List<WayPoint> returnedData = null;
		try 
		{
			waypointDao = getWaypointDao();
			QueryBuilder<WayPoint, Object> qb = waypointDao.queryBuilder();
            Tour tour = new Tour().setTourID(tourID);
			qb.orderBy("waypointID", true).where().eq("tour_id", tour);
			returnedData = waypointDao.query(qb.prepare());
		}
		catch (Exception ex) 
		{
			
		}
		return returnedData;
	}

    /**
     * Gives the lowest and highest waypointID of a tour with two single-row queries instead of
     * loading every point. Example: points 40 to 95 give min 40 and max 95. Returns null for
     * tourID 0 or less, for no waypoints, or on error.
     */
    public BoundedRange getWayPointsMinMaxForTour(int tourID){

        BoundedRange minMaxRange = null;
        if(tourID > 0)
            try
            {

                Dao<WayPoint, Object> wpDao = getWaypointDao();
                QueryBuilder<WayPoint, Object> qb =wpDao.queryBuilder();

                qb.where().eq("tour_id", tourID);
                qb.orderBy("waypointID", true);
                WayPoint waypointTemp = wpDao.queryForFirst(qb.prepare());

                if(waypointTemp != null){

                    minMaxRange = new BoundedRange();
                    minMaxRange.setMinValue(waypointTemp.getWaypointID());
                    minMaxRange.setMaxValue(waypointTemp.getWaypointID());

                    qb = wpDao.queryBuilder();
                    qb.where().eq("tour_id", tourID);
                    qb.orderBy("waypointID", false);
                    waypointTemp = wpDao.queryForFirst(qb.prepare());

                    if(waypointTemp != null)
                        minMaxRange.setMaxValue(waypointTemp.getWaypointID());
                }


            }
            catch (SQLException e) {
            }

        return minMaxRange;
    }



	/**
	 * Same result as getWayPointsMinMaxForTour, but it loads every waypoint and takes the first
	 * and last of the ascending list.
	 */
	public BoundedRange getWayPointsBoundsForTour(Tour tourDB){
		BoundedRange boundedRange = null;
		try 
		{

			if(tourDB != null){
				List<WayPoint> returnedData = getWayPointsForTour(tourDB.getTourID());

				if(returnedData != null && returnedData.size() > 0){
					boundedRange = new BoundedRange();
					boundedRange.setMinValue(returnedData.get(0).getWaypointID());
					boundedRange.setMaxValue(returnedData.get(returnedData.size() - 1).getWaypointID());
				}
			}


		}
		catch (Exception ex) 
		{
			boundedRange = null;
		}
		
		
		return boundedRange;
	}
	
	/**
	 * Among statuses with a waypoint in the given id range, returns the earliest pause (status 1
	 * or 5, lowest waypointStatusID) stamped after resumeTimeStamp. If none exists, it returns the
	 * latest status-2 row in the range with no time limit. Invalid or reversed bounds give null.
	 */
	public WayPointStatus getFirstPausedInRange(int minWayPoint, int maxWayPoint, long resumeTimeStamp) {
        WayPointStatus returnedData = null;
        if(minWayPoint > 0 && maxWayPoint > 0 && resumeTimeStamp > 0 && maxWayPoint >= minWayPoint){

            try
            {

                waypointStatusDao = getWaypointStatusDao();

                QueryBuilder<WayPointStatus, Object> qb = waypointStatusDao.queryBuilder();
                Where<WayPointStatus, Object> where = qb.where();
                // The or() of the two status tests is combined by and() with the time and range
                // tests, so the query is (status 1 or 5) and later than the timestamp and inside
                // the range.
                qb.orderBy("waypointStatusID", true);

                where.or(where.eq("status", 1),where.eq("status", 5));

                where.and().gt("timestamp", resumeTimeStamp).and().
                        ge("waypoint_id", new WayPoint().setWaypointID(minWayPoint)).and().le("waypoint_id",
                        new WayPoint().setWaypointID(maxWayPoint));

                returnedData = waypointStatusDao.queryForFirst(qb.prepare());

                

                // The fallback sorts in descending order, so it picks the last status-2 row in the
                // range rather than the first.
                if(returnedData == null){
                    qb = waypointStatusDao.queryBuilder();
                    qb.orderBy("waypointStatusID", false).where().eq("status", 2).and().
                            ge("waypoint_id", new WayPoint().setWaypointID(minWayPoint)).and().le("waypoint_id",
                            new WayPoint().setWaypointID(maxWayPoint));

                    returnedData = waypointStatusDao.queryForFirst(qb.prepare());

                }

            }
            catch (SQLException e) {
                returnedData = null;
            }
        }

        return returnedData;
    }

	/**
	 * Mirror of getFirstPausedInRange for statuses 3 or 6: the earliest one after
	 * timeStampAfterPause, otherwise the latest status-2 row in the waypoint range.
	 */
	public WayPointStatus getFirstResumedInRange(int minWayPoint, int maxWayPoint, long timeStampAfterPause) {
		WayPointStatus returnedData = null;
		if(minWayPoint > 0 && maxWayPoint > 0 && timeStampAfterPause > 0 && maxWayPoint >= minWayPoint){

			try 
			{

			waypointStatusDao = getWaypointStatusDao();

			QueryBuilder<WayPointStatus, Object> qb = waypointStatusDao.queryBuilder();

			// Both statuses are tested in one or(), which the following and() calls combine with
			// the time and range limits.
			Where<WayPointStatus, Object> where = qb.orderBy("waypointStatusID", true).where();
			where.or(where.eq("status", 3), where.eq("status", 6));

			where.and().gt("timestamp", timeStampAfterPause).and().
			ge("waypoint_id", new WayPoint().setWaypointID(minWayPoint)).and().le("waypoint_id", 
					new WayPoint().setWaypointID(maxWayPoint));
			
			returnedData = waypointStatusDao.queryForFirst(qb.prepare());

			if(returnedData == null){
				qb = waypointStatusDao.queryBuilder();
				qb.orderBy("waypointStatusID", false).where().eq("status", 2).and().
				ge("waypoint_id", new WayPoint().setWaypointID(minWayPoint)).and().le("waypoint_id", 
						new WayPoint().setWaypointID(maxWayPoint));

				returnedData = waypointStatusDao.queryForFirst(qb.prepare());

			}

		}
		catch (SQLException e) {
			returnedData = null;
		}
	}
	
		return returnedData;
	}
	
	/**
	 * Iterates waypoints whose ids lie inside the inclusive range, across all tours, in ascending
	 * order. The result is an ORMLite CloseableIterator typed as Iterator, so callers should run
	 * it to the end so the underlying results get closed.
	 */
	public Iterator<WayPoint> getWaypointIteratorInRange(int minWayPoint, int maxWayPoint){ 
		Iterator<WayPoint> returnedData = null;
		if(minWayPoint > 0 && maxWayPoint > 0 && maxWayPoint >= minWayPoint){

			try 
			{

			waypointDao = getWaypointDao();

			QueryBuilder<WayPoint, Object> qb = waypointDao.queryBuilder();

			qb.orderBy("waypointID", true).where().ge("waypointID", minWayPoint).and().le("waypointID",maxWayPoint);
		
			returnedData = waypointDao.iterator(qb.prepare());

		}
		catch (SQLException e) {
			returnedData = null;
		}
	}
	
		return returnedData;
	}

    /**
     * Comments of one waypoint with timestamps strictly between the two bounds. Example: bounds
     * 1000 and 2000 exclude comments stamped exactly 1000 or 2000. Any bound that is 0 or less
     * gives null.
     */
    public Iterator<WayPointComment> getCommentsIteratorInRange(int wayPointID, long minTimeStamp, long maxTimeStamp){

        Iterator<WayPointComment> returnedData = null;
        if(wayPointID > 0 && minTimeStamp > 0 && maxTimeStamp > 0){

            try
            {

                commentDao = getCommentDao();

                QueryBuilder<WayPointComment, Object> qb = commentDao.queryBuilder();
                qb.orderBy("commentID", true).where().eq("waypoint_id", wayPointID).and().lt("timeStamp", maxTimeStamp).and().
                gt("timeStamp", minTimeStamp);

                returnedData = commentDao.iterator(qb.prepare());
            }
            catch (SQLException e) {
                returnedData = null;
            }
        }

        return returnedData;
    }



    /**
     * Lists every picture stamped after the tour's start date, with no filter on the tour itself,
     * in ascending pictureID order, and returns the element at the zero-based index. An index past
     * the end gives null.
     */
    public WayPointPicture getPictureWithIndex(int index,Tour t) {
        WayPointPicture picture = null;
        try
        {
            pictureDao = getPictureDao();

            QueryBuilder<WayPointPicture, Object> qb = pictureDao.queryBuilder();
            qb.orderBy("pictureID", true).where().gt("pictureTimeStamp",t.getTourStartDate().getTime());

            List <WayPointPicture> pictureList= pictureDao.query(qb.prepare());

            if(index<pictureList.size())
            {
                picture =pictureList.get(index);
            }

        }
        catch (SQLException e) {
            picture = null;
        }

        return picture;
    }


    /**
     * Same strict time window as the comment iterator, on pictureTimeStamp.
     */
    public Iterator<WayPointPicture> getPicturesIteratorInRange(int wayPointID, long minTimeStamp, long maxTimeStamp){
        Iterator<WayPointPicture> returnedData = null;
        if(wayPointID > 0 && minTimeStamp > 0 && maxTimeStamp > 0){

            try
            {
                pictureDao = getPictureDao();
                QueryBuilder<WayPointPicture, Object> qb = pictureDao.queryBuilder();
                qb.orderBy("pictureID", true).where().eq("waypoint_id", wayPointID).and().lt("pictureTimeStamp", maxTimeStamp).and().
                        gt("pictureTimeStamp", minTimeStamp);
                returnedData = pictureDao.iterator(qb.prepare());
            }
            catch (SQLException e) {
                returnedData = null;
            }
        }

        return returnedData;
    }

    /**
     * Same strict time window, on POITimeStamp.
     */
    public Iterator<WayPointPOI> getPoisIteratorInRange(int wayPointID, long minTimeStamp, long maxTimeStamp){
        Iterator<WayPointPOI> returnedData = null;
        if(wayPointID > 0 && minTimeStamp > 0 && maxTimeStamp > 0){

            try
            {

                poiDao = getPOIDao();

                QueryBuilder<WayPointPOI, Object> qb = poiDao.queryBuilder();
                qb.orderBy("waypointPOIID", true).where().eq("waypoint_id", wayPointID).and().lt("POITimeStamp", maxTimeStamp).and().
                        gt("POITimeStamp", minTimeStamp);

                returnedData = poiDao.iterator(qb.prepare());
            }
            catch (SQLException e) {
                returnedData = null;
            }
        }

        return returnedData;
    }



    /**
     * Same strict time window, on locationSharedTimeStamp.
     */
    public Iterator<WayPointLocationShared> getLocationSharedIteratorInRange(int wayPointID, long minTimeStamp, long maxTimeStamp){

        Iterator<WayPointLocationShared> returnedData = null;
        if(wayPointID > 0 && minTimeStamp > 0 && maxTimeStamp > 0){

            try
            {
                sharedDao = getSharedDao();

                QueryBuilder<WayPointLocationShared, Object> qb = sharedDao.queryBuilder();

                qb.orderBy("waypointLocationSharedID", true).where().eq("waypoint_id", wayPointID).and().lt("locationSharedTimeStamp", maxTimeStamp).and().
                        gt("locationSharedTimeStamp", minTimeStamp);

                returnedData = sharedDao.iterator(qb.prepare());
            }
            catch (SQLException e) {
                returnedData = null;
            }
        }

        return returnedData;
    }



	/**
	 * Read-modify-write of a counter on the current tour, saved through updateTour. A tour must be
	 * loadable, and the other four counter methods below work the same way.
	 */
	public void updateCurrentTourManualWayPointCount(boolean isIncrement){
		Tour currentTour = getTourObject();
		int tmpCount = currentTour.getTourWayPointCount();
		if(isIncrement){
			tmpCount++;
		}
		else{
			tmpCount--;
		}

		currentTour.setTourWayPointCount(tmpCount);
		updateTour(currentTour);

	}

	public void updateCurrentTourPictureCount(boolean isIncrement){
		Tour currentTour = getTourObject();
		int tmpCount = currentTour.getTourPictureCount();
		if(isIncrement){
			tmpCount++;
		}
		else{
			tmpCount--;
		}

		currentTour.setTourPictureCount(tmpCount);
		updateTour(currentTour);
	}

	public void updateCurrentTourCommentCount(boolean isIncrement){
		Tour currentTour = getTourObject();
		int tmpCount = currentTour.getTourCommentCont();
		if(isIncrement){
			tmpCount++;
		}
		else{
			tmpCount--;
		}

		currentTour.setTourCommentCont(tmpCount);
		updateTour(currentTour);
	}

	public void updateCurrentTourPOICount(boolean isIncrement){
		Tour currentTour = getTourObject();
		int tmpCount = currentTour.getTourPOICount();
		if(isIncrement){
			tmpCount++;
		}
		else{
			tmpCount--;
		}

		currentTour.setTourPOICount(tmpCount);
		updateTour(currentTour);
	}

	public void updateCurrentTourShareCount(boolean isIncrement){
		Tour currentTour = getTourObject();
		int tmpCount = currentTour.getTourLocationSharedCount();
		if(isIncrement){
			tmpCount++;
		}
		else{
			tmpCount--;
		}

		currentTour.setTourLocationSharedCount(tmpCount);
		updateTour(currentTour);
	}

	public void setToursCount(int count){		
		toursCount = count;
	}
	/**
	 * If the count was never loaded, a full recount is done instead of the step, so the change
	 * must already be in the database for the figure to be right.
	 */
	public void updateToursCount(boolean increment){
		if(increment){			
			if(toursCount < 0){
				this.getToursCountFromDB();
			}
			else{
				this.toursCount++;				
			}
		}
		else{
			if(toursCount < 0){
				this.getToursCountFromDB();
			}
			else{
				this.toursCount--;				
			}

		}
	}

	/**
	 * Counts by iterating every tour row. On SQLException the cached count becomes 0 but -1 is
	 * returned.
	 */
	public int getToursCountFromDB(){

		try {
			final Dao<Tour, Object> tourDao = this.getTourDao();
			CloseableIterator<Tour> it = tourDao.iterator() ;
			if(it != null){

				this.toursCount = 0;
				while(it.hasNext()){
					toursCount++;
					it.next();
				}

			}
			else{
				this.toursCount = 0;
			}

		} catch (SQLException e) {
			this.toursCount = 0;
			return -1;
		}		

		return toursCount;

	}

	/**
	 * Loads the count on first use; later calls return the cached figure, changed only by
	 * updateToursCount and setToursCount.
	 */
	public int getToursCount(){ 

		if(toursCount < 0){

			this.getToursCountFromDB();
		}

		return toursCount;
	}


	public void setMinimumDistance(float distance)
	{
		WAYPOINT_DISTANCE = distance;
	}

	public void setMinimumAccuracy(float accuracy)
	{
		CURRENT_ACCURACY = accuracy;
	}

	public void setPauseMinDistance(float minPauseDistance){
		CURRENT_PAUSE_MIN_DISTANCE = minPauseDistance;
	}

	public void setPauseMinTime(float minPauseTime){
		CURRENT_PAUSE_MIN_TIME = minPauseTime;
	}


	/**
	 * Resolved once: first from the current tour's category through getTourType, then the 25
	 * default if the value is still negative. A category storing a negative value therefore also
	 * ends up with the default. The three getters below follow the same pattern with defaults 50,
	 * 10000 and 600.
	 */
	public float getWAYPOINT_DISTANCE(){
		if(WAYPOINT_DISTANCE < 0 )
		{
			updateDictanceAndAccuracy(getTourType());
			if(WAYPOINT_DISTANCE < 0 )
				WAYPOINT_DISTANCE = WAYPOINT_DISTANCE_DEFAULT;
		}
		return WAYPOINT_DISTANCE;
	}

	public float getCURRENT_ACCURACY(){
		if(CURRENT_ACCURACY < 0 )
		{
			updateDictanceAndAccuracy(getTourType());
			if(CURRENT_ACCURACY < 0 )
				CURRENT_ACCURACY = CURRENT_ACCURACY_DEFAULT;
		}
		return CURRENT_ACCURACY;
	}

	public float getCURRENT_PAUSE_MIN_DISTANCE(){
		if(CURRENT_PAUSE_MIN_DISTANCE < 0 )
		{
			updateDictanceAndAccuracy(getTourType());
			if(CURRENT_PAUSE_MIN_DISTANCE < 0 )
				CURRENT_PAUSE_MIN_DISTANCE = CURRENT_PAUSE_MIN_DISTANCE_DEFAULT;
		}
		return CURRENT_PAUSE_MIN_DISTANCE;

	}

	public float getCURRENT_PAUSE_MIN_TIME(){
		if(CURRENT_PAUSE_MIN_TIME < 0 )
		{
			updateDictanceAndAccuracy(getTourType());
			if(CURRENT_PAUSE_MIN_TIME < 0 )
				CURRENT_PAUSE_MIN_TIME = CURRENT_PAUSE_MIN_TIME_DEFAULT;
		}
		return CURRENT_PAUSE_MIN_TIME;
	}

    /**
     * Appends every weather row of the waypoint to the caller's list, keeping existing elements.
     * An error partway leaves the rows read so far in the list.
     */
    public void getWeatherForWayPoint(ArrayList<Weather> weatherArray,int wayPointID) {

        try {
            weatherDao = getWeatherDao();
            QueryBuilder<Weather, Object> qb = weatherDao.queryBuilder();
            qb.where().eq("waypoint_id", wayPointID);

            CloseableIterator<Weather> weatherIterator = weatherDao.iterator(qb.prepare());

            while (weatherIterator != null && weatherIterator.hasNext()) {
                Weather weather = weatherIterator.next();
                weatherArray.add(weather);
            }

        } catch (Exception ex) {

        }

	}

	@Override
	public void LiveTrackingResult(boolean isSuccessed) { 
	}

	@Override
	public Context getContext() {
		return context;
	}
	/**
	 * True when nothing has been sent yet, or when more than 300,000 ms have passed since the last
	 * send.
	 */
	private boolean is5minPassed() {
		boolean timeAssigned = true;
		
		if (lastLiveTrackTime != null) {
			Time tmp = new Time();
			
			tmp.setToNow();
			timeAssigned = tmp.toMillis(true) - lastLiveTrackTime.toMillis(true) > 300000;
		}
		
		
		return timeAssigned;
	}
	
	/**
	 * Returns true only if the insert did not throw; createOptionGroup and createFriend below
	 * follow the same rule.
	 */
	public boolean createAroundMeOption(AroundMeOption Obj)
	{
		if (Obj != null)
		{
			try {
				aroundMeOptionDao = getAroundMeOptionDao();
				aroundMeOptionDao.create(Obj);
				return true;
			}
			catch(SQLException e) {}
		}
		return false;
	}
	
	/**
	 * First option with this optionID, or null on no match or error.
	 */
	public AroundMeOption getAroundMeOptionByid(int ID)
	{
		AroundMeOption option=null;
		
			try{
				aroundMeOptionDao = getAroundMeOptionDao();
				QueryBuilder<AroundMeOption, Object> qb = aroundMeOptionDao.queryBuilder();
				qb.where().eq("optionID", ID);
				qb.limit(1);
				option = aroundMeOptionDao.queryForFirst(qb.prepare());
				
				}catch(Exception ex){}
			
		return option;
		}
	
	/**
	 * All options with no ordering; null on error.
	 */
	public List<AroundMeOption> getAroundMeAllOptions()
	{
		List<AroundMeOption> aroundMeOption =null;
		
			try{
				aroundMeOptionDao= getAroundMeOptionDao();
				QueryBuilder<AroundMeOption, Object> qb = aroundMeOptionDao.queryBuilder();
				aroundMeOption = aroundMeOptionDao.query(qb.prepare());
				
				}catch(Exception ex){}
			
		return aroundMeOption;
		}
	public boolean deleteAroundMeOption(AroundMeOption Obj)
	{
		boolean isUpdated= false;
		if( Obj  != null){
			try
			{
				aroundMeOptionDao = getAroundMeOptionDao();
				aroundMeOptionDao.delete(Obj);
				isUpdated = true;
			}
			catch (Exception ex)
			{
				
			}
		}
		return isUpdated;
	}
	public boolean createOptionGroup(OptionGroup Obj)
	{
		if (Obj != null)
		{
			try {
				optionGroupDao = getOptionGroupDao();
				optionGroupDao.create(Obj);
				return true;
			}
			catch(SQLException e) {}
		}
		return false;
	}
	public OptionGroup getOptionGroupByid(int groupID)
	{
		OptionGroup option=null;
		
			try{
				optionGroupDao= getOptionGroupDao();
				QueryBuilder<OptionGroup, Object> qb = optionGroupDao.queryBuilder();
				qb.where().eq("groupID", groupID);
				qb.limit(1);
				option = optionGroupDao.queryForFirst(qb.prepare());
				
				}catch(Exception ex){}
			
		return option;
		}
	
	public boolean deleteOptionGroup(OptionGroup Obj)
	{
		boolean isUpdated= false;
		if( Obj  != null){
			try
			{
				optionGroupDao = getOptionGroupDao();
				optionGroupDao.delete(Obj);
				isUpdated = true;
			}
			catch (Exception ex)
			{
				
			}
		}
		return isUpdated;
	}
	
	/**
	 * Deletes every stored group whose groupID is not a key of the given table; the values are
	 * ignored. deleteOptionGroup swallows its own failures, so one failed delete does not stop the
	 * loop.
	 */
	public void deleteOldOptionGroups(Hashtable<Integer,String> recivedGroups)
	{
		try {
			optionGroupDao= getOptionGroupDao();
			QueryBuilder<OptionGroup, Object> qb = optionGroupDao.queryBuilder();
			qb.orderBy("groupID", true);
			List<OptionGroup> groupsInDB = optionGroupDao.query(qb.prepare());
			OptionGroup currentGroup;
			for(int i=0;i<groupsInDB.size();i++)
			{
				currentGroup = groupsInDB.get(i);
				// delete groups that were not received
				if(recivedGroups.get(currentGroup.getGroupID())== null)
				{
					deleteOptionGroup(currentGroup);
				}
			}
		}
		catch(Exception ex)
		{
		}
	}
/**
 * Same sweep for around-me options, keyed by optionID.
 */
public void deleteOldAroundMeOptions(Hashtable<Integer,String> recivedOptions)
{
	try {
		aroundMeOptionDao= getAroundMeOptionDao();
		QueryBuilder<AroundMeOption, Object> qb = aroundMeOptionDao.queryBuilder();
		qb.orderBy("optionID", true);
		List<AroundMeOption> optionInDB = aroundMeOptionDao.query(qb.prepare());
		AroundMeOption currentoption;
		for(int i=0;i<optionInDB.size();i++)
		{
			currentoption = optionInDB.get(i);
			// delete options that were not received
			if(recivedOptions.get(currentoption.getOptionID())== null)
			{
				deleteAroundMeOption(currentoption);
			}
		}
	}
	catch(Exception ex)
	{
	}
}
/**
 * Options whose optionGroupID_id column equals the given group id, in ascending optionID order;
 * null on error.
 */
public List<AroundMeOption> getAroundMeOptionsForAGroup(int groupID)
{
	List<AroundMeOption> aroundMeOption =null;
	
		try{
			aroundMeOptionDao= getAroundMeOptionDao();
			QueryBuilder<AroundMeOption, Object> qb = aroundMeOptionDao.queryBuilder();
			 qb.orderBy("optionID", true).where().eq("optionGroupID_id", groupID);
			aroundMeOption = aroundMeOptionDao.query(qb.prepare());
			
			}catch(Exception ex){}
		
	return aroundMeOption;
	}

/**
 * All groups in ascending groupID order; null on error.
 */
public List<OptionGroup> getAroundMeGroups()
{
	List<OptionGroup> aroundMeGroups =null;
	
		try{
			optionGroupDao= getOptionGroupDao();
			QueryBuilder<OptionGroup, Object> qb = optionGroupDao.queryBuilder();
			qb.orderBy("groupID", true);
			aroundMeGroups = optionGroupDao.query(qb.prepare());
			
			}catch(Exception ex){}
		
	return aroundMeGroups;
	}
 /**
  * Returns true only if the update did not throw; the row count is not checked.
  */
 public boolean updateAroundMeOption(AroundMeOption aroundMeOption)
 { 
	boolean isSuccssed=false;
		if (aroundMeOption !=null)
		{
			try {
				aroundMeOptionDao= getAroundMeOptionDao();
				aroundMeOptionDao.update(aroundMeOption);
				isSuccssed= true;
			}
			catch(SQLException e) {}
		}
	return isSuccssed;  
 }
 public boolean updateOptionGroup(OptionGroup optionGroup)
 { 
	boolean isSuccssed=false;
		if (optionGroup !=null)
		{
			try {
				optionGroupDao= getOptionGroupDao();
				optionGroupDao.update(optionGroup);
				isSuccssed= true;
			}
			catch(SQLException e) {}
		}
	return isSuccssed;  
}
 
 
 
 public boolean createFriend(Friend friend)
	{
		if (friend != null)
		{
			try {
				friendDao = getFriendDao();
				friendDao.create(friend);
				return true;
			}
			catch(SQLException e) {}
		}
		return false;
	}
 public boolean addMemberToTourTeam(TourTeamMember memberShip)
 {
	 if(memberShip != null)
	 {
		try{
			tourTeamMemberDao= getTourTeamMemberDao();
			tourTeamMemberDao.create(memberShip);
			return true;
			
		}
		catch(SQLException e) {}
	 }
	return false;
 }
 /**
  * Looks up the first team row that matches both the friend and the tour of the given membership
  * and deletes that stored row rather than the argument. Returns true only if the lookup and
  * delete did not throw.
  */
 public boolean RemoveTourTeamMember(TourTeamMember memberShip)
 {
	 boolean isUpdated = false;
	 if(memberShip != null)
	 {
		try{
			tourTeamMemberDao= getTourTeamMemberDao();
		
			QueryBuilder<TourTeamMember, Object> qb = tourTeamMemberDao.queryBuilder();
			 
			Where<TourTeamMember, Object> where = qb.where();
			
			  where.eq("friendID", memberShip.getFriendID());
			  where.and();
			  where.eq("tourID", memberShip.getTourID());
			  qb.limit(1);
			 
			TourTeamMember relation= tourTeamMemberDao.queryForFirst(qb.prepare());
			
			tourTeamMemberDao.delete(relation);
			
			isUpdated = true;
			
		}catch(Exception ex){}
	 	}
	return isUpdated;
 }
 
 /**
  * First friend with this friendID, or null on no match or error.
  */
 public Friend getFriendByid(int friendID)
 {
	Friend friend=null; 
	try {
		friendDao = getFriendDao();
		QueryBuilder<Friend, Object> qb = friendDao.queryBuilder();
		qb.where().eq("friendID", friendID);
		qb.limit(1);
		friend= friendDao.queryForFirst(qb.prepare());
	}
	catch(Exception e) {}
	return friend;
 }
 
 /**
  * Team rows for the tour in ascending friendID order; null on error.
  */
 public List<TourTeamMember>  getTeamMembersForATour(int TourID)
 {  
	 List<TourTeamMember>	Members = null;
	 try{
		 tourTeamMemberDao = getTourTeamMemberDao();
		 QueryBuilder<TourTeamMember, Object> qb = tourTeamMemberDao.queryBuilder();
		 qb.orderBy("friendID", true).where().eq("tourID", TourID);
		 Members = tourTeamMemberDao.query(qb.prepare());
		}catch(Exception ex){
			
		}
	 return Members;
 }
 
 /**
  * All friends sorted by name; null on error.
  */
 public List<Friend>  getFriends()
 {  
	 List<Friend>	Members = null;
	 try{
		 friendDao = getFriendDao();
		 QueryBuilder<Friend, Object> qb = friendDao.queryBuilder();
		 qb.orderBy("name", true);
		 Members = friendDao.query(qb.prepare());
		}catch(Exception ex){}
	 return Members;
 }
 
 public boolean updateFriend(Friend friend )
 {
	 boolean updated = false;
	 if(friend != null)
	 {
		try {
			friendDao = getFriendDao();
			friendDao.update(friend);
			updated= true;
		}
		catch(SQLException e) {}
	 }
	 return updated;
 }
 
 
 /**
  * For every stored friend whose id is not a key of the given table, deletes that friend's team
  * memberships first and then the friend, so no membership row is left pointing at a removed
  * friend. An exception ends the whole sweep.
  */
 public void deleteOldFriends(Hashtable<Integer,String> recivedFriends)
	{
		try {
			friendDao= getFriendDao();
			QueryBuilder<Friend, Object> qb = friendDao.queryBuilder();
			qb.orderBy("friendID", true);
			List<Friend> FriendsInDB = friendDao.query(qb.prepare());
			Friend currentfriend;
			for(int i=0;i<FriendsInDB.size();i++)
			{
				currentfriend = FriendsInDB.get(i);
				// delete friends that were not received, together with their team memberships
				if(recivedFriends.get(currentfriend.getFriendID())== null)
				{
					DeleteTeamMembers("friendID",currentfriend.getFriendID());
					friendDao.delete(currentfriend);
				}
			}
		}
		catch(Exception ex)
		{
		}
	}
 
 /**
  * Deletes every team row whose given column equals the value; the column name is passed to the
  * query as it is.
  */
 public void DeleteTeamMembers(String columnName,int value)
 {
	 try{
		 tourTeamMemberDao = getTourTeamMemberDao();
		 QueryBuilder<TourTeamMember, Object> qb = tourTeamMemberDao.queryBuilder();
		 qb.orderBy("friendID", true).where().eq(columnName, value);
		 List<TourTeamMember> result = tourTeamMemberDao.query(qb.prepare());
		 for(int i=0;i<result.size();i++)
		 tourTeamMemberDao.delete(result.get(i));
		}catch(Exception ex){}
 }
 
 /**
  * Counts team rows for the cached tour field without calling loadLastTour, so a tour must already
  * be loaded; on SQLException 0 is returned.
  */
 public int getTeamMembersCount()
 {
	 int teamCount=0;
	 try 
	 {
		 tourTeamMemberDao = getTourTeamMemberDao();
		QueryBuilder<TourTeamMember, Object> qb = tourTeamMemberDao.queryBuilder();
		
		
		qb.orderBy("friendID", true).where().eq("tourID", tour.getTourID());
		List<TourTeamMember> returnedData = tourTeamMemberDao.query(qb.prepare());
		
		teamCount = returnedData.size();
		
	}
	 catch (SQLException e) 
	 {
		
	}
	 return teamCount;
 }
 ///to get tour name by waypoints
 public String tourNameByCity(String defaultTourName,Context cx) {
	String tourName = "";
	List<WayPoint> tourWaypoints = getWayPointsForTour(getTourID());
	String city_first = "";
	String city_mid = "";
	String city_last = "";
	boolean found= false;
	int noOfwaypoints = tourWaypoints != null ? tourWaypoints.size() : 0;
	if(tourWaypoints != null && noOfwaypoints >0 ){
	for (int i = 0; !found && i < noOfwaypoints ; i++) {
		
		WayPoint wp = tourWaypoints.get(i);
		if(!JalteVia.stringIsNullOrEmpty(wp.getLocationCity()))
		  {
		   city_first= wp.getLocationCity();
		   found = true; 
		  }
		
	}
	// The flag is reset before each search so that the next loop runs.
	found=false;
	//for last  city
	for (int i =  noOfwaypoints-1; !found && i>=0; i--) {
		WayPoint wp = tourWaypoints.get(i);
		if(!JalteVia.stringIsNullOrEmpty(wp.getLocationCity()))
		  {
		   city_last= wp.getLocationCity();
		   found = true; 

		  }
		}
	//for middle city .. start from middle and go up and down 
	found=false;
	// Starts at n/2 and, for each i, tests index i and then its mirror n−i. Example: with 5 points
	// it checks 2, 3, 1, 4. Index 0 is never tested here, and the search stops at the first hit.
	for(int i= noOfwaypoints /2;!found &&i>0 ; i--)
	{
		 
		if(!JalteVia.stringIsNullOrEmpty(tourWaypoints.get(i).getLocationCity()))
		{
			city_mid=tourWaypoints.get(i).getLocationCity();
			found = true;
		}
		else if(!JalteVia.stringIsNullOrEmpty(tourWaypoints.get(noOfwaypoints-i).getLocationCity()))
		{
			city_mid=tourWaypoints.get(noOfwaypoints-i).getLocationCity();
			found = true;
		}
		
				
	}
	
	}
	//trim all 
	city_first = JalteVia.getCityName(city_first,8);
	// Each name is shortened the same way before the comparisons below, so case-insensitive
	// equality is judged on the shortened forms.
	city_mid=JalteVia.getCityName(city_mid, 8);
	city_last =JalteVia.getCityName(city_last,8);
	  int resultCount=0;
	  // resultCount decides the join: with one name the three are concatenated, and with two they
	  // are joined by " - ".
	  if(city_first!="")
	  {resultCount++;}
	  if(city_mid!="")
	  {resultCount++;}
	  if(city_last!="")
	  {resultCount++;}
	  
	  if(resultCount ==1)
	  {
		  tourName=city_first+city_mid+ city_last;
	  }
	else if(resultCount ==2)
	  {
		  if(city_first !="")
		  {
			  tourName = city_first+ " - "+ city_mid+city_last;
		  }
		  else
		  {
			  tourName = city_mid+ " - "+ city_last;
		  }
	  }
	  else if(resultCount ==3)//three cities found
	  {
		  
		  // With three names: all equal gives the "around" resource plus the city; all different
		  // gives "first - mid - last"; first equal to last gives "first via mid"; otherwise
		  // "first - last". Example: Lyon, Dijon, Lyon gives "Lyon" + via + "Dijon".
		  if(city_first.equalsIgnoreCase(city_mid) && city_first.equalsIgnoreCase(city_last) )
		  {
			  tourName = cx.getString(R.string.around) +" " + city_first;
		  }else
		  if( !city_first.equalsIgnoreCase(city_mid)  && !city_mid.equalsIgnoreCase(city_last) && !city_first.equalsIgnoreCase(city_last) )
		  {
			  tourName = city_first+" - "+city_mid+" - "+ city_last;
		  }
		  else
		  {
			  // Reached when exactly two of the three are equal. If first and last differ, then
			  // the middle equals one end and is left out.
			  if(city_first.equalsIgnoreCase(city_last)  )
			  {
				  // first and last are the same city
				  tourName = city_first+" "+ cx.getString(R.string.via)+" "+ city_mid;
			  }
			  else
			  {
				  tourName =city_first + " - "+  city_last;
			  }
		  }
	  }
	
	// Covers the cases where no city was found or the combination ended up empty.
	tourName = JalteVia.stringIsNullOrEmpty(tourName)?defaultTourName:tourName;
	return  tourName;
}
}
