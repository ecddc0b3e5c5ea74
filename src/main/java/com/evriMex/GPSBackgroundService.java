package com.evriMex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import jalteVia.JalteVia;

import com.evriMex.Entities.WayPoint;

/**
 * Records the running tour in the background: while tracking, every precise and recent fix goes
 * to TourDBController, which decides whether it becomes a waypoint. While the tour is paused, it
 * checks the position every pause-check time of the tour's category, and once it is farther than
 * the category's pause distance from the last waypoint it resumes the tour through
 * MainMenu.AutoResume().
 */
public class GPSBackgroundService extends Service implements LocationListener {

	private static final String debug = "GPS_SERVICE";
	/**
	 * The running instance; null when the service is not running.
	 */
	public static GPSBackgroundService serviceIns = null;

	private LocationManager locationMgr = null;
	private TourDBController tourController = null;
	private boolean isPauseTracking = false;

	public static GPSBackgroundService getInstance() {
		return serviceIns;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		serviceIns = this;
		// Through the application, since TourDBController.getInstance() is null in a process the
		// system restarted for this service.
		tourController = ((CMTActivityBase) getApplication()).getTourDBController();
		locationMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
	}

	/**
	 * Every start intent carries the pause flag, so a running service switches mode here too.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		setIsPauseTracking(intent.getBooleanExtra("isPaused", false));
		return START_REDELIVER_INTENT;
	}

	/**
	 * Tracking asks for fixes at the waypoint distance; paused asks for one fix per pause-check
	 * time (seconds).
	 */
	public void setIsPauseTracking(boolean isPaused) {
		JalteVia.writeInLogFile(this, false, debug, "setIsPauseTracking", "isPaused : " + isPaused);
		isPauseTracking = isPaused;
		locationMgr.removeUpdates(this);
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		String bestProvider = locationMgr.getBestProvider(criteria, true);
		if (bestProvider != null) {
			if (isPaused) {
				locationMgr.requestLocationUpdates(bestProvider, (long) (tourController.getCURRENT_PAUSE_MIN_TIME() * 1000), 0, this);
			} else {
				locationMgr.requestLocationUpdates(bestProvider, 0, tourController.getWAYPOINT_DISTANCE(), this);
			}
		}
		GPSBarAdabtor.updateLastOneGps();
	}

	@Override
	public void onDestroy() {
		JalteVia.writeInLogFile(this, false, debug, "onDestroy", "");
		locationMgr.removeUpdates(this);
		if (serviceIns == this)
			serviceIns = null;
		GPSBarAdabtor.updateLastOneGps();
		super.onDestroy();
	}

	/**
	 * Same acceptance rule as OneTimeLocationListner: no less precise than the category's accuracy,
	 * and not older than JalteVia.isnewOne allows.
	 */
	public void onLocationChanged(Location location) {
		if (location.getAccuracy() > tourController.getCURRENT_ACCURACY() || !JalteVia.isnewOne(location.getTime()))
			return;

		int tourState = tourController.getTourState();
		if (!isPauseTracking) {
			// only started and resumed tours record; the end flow keeps the service until the
			// upload is done
			if (tourState == 3 || tourState == 4 || tourState == 6) {
				tourController.getWaypointObject(location);
				GPSBarAdabtor.updateLastOneGps();
			}
		} else if (tourState == 1) {
			// state 5 (low battery) is resumed by the battery receiver of MainMenu
			WayPoint pausedAt = tourController.getWaypointObject();
			MainMenu mainMenu = CMTActivityBase.getMainMenu();
			if (pausedAt != null && mainMenu != null
					&& pausedAt.getLocationObject().distanceTo(location) > tourController.getCURRENT_PAUSE_MIN_DISTANCE()) {
				JalteVia.writeInLogFile(this, false, debug, "onLocationChanged", "moved while paused, auto resume");
				setIsPauseTracking(false);
				mainMenu.AutoResume();
			}
		}
	}

	/**
	 * A provider switched on or off may change the best provider; listen again in the same mode.
	 */
	public void onProviderDisabled(String provider) {
		setIsPauseTracking(isPauseTracking);
	}

	public void onProviderEnabled(String provider) {
		setIsPauseTracking(isPauseTracking);
	}

	public void onStatusChanged(String provider, int status, Bundle extras) {
	}
}
