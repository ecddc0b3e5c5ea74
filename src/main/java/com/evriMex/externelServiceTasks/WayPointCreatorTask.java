/*
 * Obtains one location fix and turns it into a WayPoint for a WayPointCreaterAdabtor.
 * checkForNewWayPoint registers a one-shot listener on the best enabled fine-accuracy provider and
 * starts an AnotherWaiter timeout. Whichever comes first, postGPSLocationObtained or
 * notifyTimeOut, stores a location (possibly null) and executes this task; isExecuted keeps later
 * callbacks from executing it again. doInBackground builds the waypoint from raw coordinates when
 * no tour is running, or gets it from TourDBController during a tour. onPostExecute then refreshes
 * the needer's view and dismisses the progress dialog.
 */
package com.evriMex.externelServiceTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.Adabtors.WayPointCreaterAdabtor;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.OneTimeLocationAdaptor;
import com.evriMex.TourDBController;
import com.evriMex.controllers.OneTimeLocationListner;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;

public class WayPointCreatorTask extends AsyncTask<Location, Integer, WayPoint> implements OneTimeLocationAdaptor, WaitingNeederAdabtor {

	private static final String debug = "WayPointCreatorTask";
	private OneTimeLocationListner gpsListener;
	private Location location = null;
	private Context cx = null;
	
	WayPointCreaterAdabtor wayPointNeeder = null;
	ProgressDialog processDialog = null;
	/**
	 * Set at the very start of doInBackground and checked before every execute call. It is
	 * volatile because it is written on the AsyncTask worker thread and read by the location and
	 * timeout callbacks.
	 */
	volatile boolean isExecuted = false;
	AnotherWaiter waiter = null;
	
	/**
	 * Stays -1 when the DB lookup in the constructor throws. It is passed as the minimum distance
	 * to requestLocationUpdates.
	 */
	private float minDistance = -1;
	
	/**
	 * When set, checkForNewWayPoint skips the 15 s wait and calls notifyTimeOut at once, so the
	 * task runs with whatever location the listener already holds.
	 */
	private boolean  isWaiterOff = false;
	
	private LocationManager mgr;
	
	public WayPointCreatorTask(LocationManager mgr,Context cx, WayPointCreaterAdabtor wayPointNeeder,ProgressDialog processDialog){
		this.mgr = mgr;
		this.cx = cx;
		this.wayPointNeeder = wayPointNeeder ;
		this.processDialog = processDialog;
		
		
		try {
			 minDistance  = TourDBController.getInstance().getWAYPOINT_DISTANCE();
		}
		catch (Exception e) {
		}
		
		
	}
	
	public void setWaiterOff(){
		this.isWaiterOff = true;
	}
	
	
	
	/**
	 * Starts the location request. The task later executes from one of two places:
	 * postGPSLocationObtained when a fix arrives, or notifyTimeOut when the waiter expires.
	 */
	public void checkForNewWayPoint() {
		
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		
		// With enabledOnly set to true, getBestProvider returns null when no enabled provider
		// matches, which leads to the branch that runs without a location.
		String bestProvider =mgr.getBestProvider(criteria, true);
		if(bestProvider!=null){
			gpsListener = new OneTimeLocationListner(this,this.cx,mgr,false);
			mgr.requestLocationUpdates(bestProvider, 0, minDistance, gpsListener);
			
			if(!isWaiterOff){
				waiter = new AnotherWaiter(this);
				waiter.start();
			}
			else {
				notifyTimeOut();
			}
		}
		else {
			// no provider available, run without a location
			if(!isExecuted){
				Location loc = null;
				
				// this.location is still null here, so doInBackground logs a failure when off
				// tour, or reuses the last stored waypoint during a tour.
				execute(new Location[]{loc});
			}
		}
	}
	
	
	@Override
	public void postGPSLocationObtained(Location location) {
		// Stored in the field because doInBackground reads this.location and ignores its params.
		this.location = location;
		try {
			if(waiter != null){
				// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so the waiter
				// will not call notifyTimeOut after this fix has been used.
				waiter.cancel(true);
			}
		} catch (Exception e) {
		}
			
			if(!isExecuted)
			{
				try {
					
			
					// AsyncTask.execute throws IllegalStateException on a task that is already
					// running or finished. The catch absorbs that if another callback got here
					// first.
					this.execute(new Location[]{location});
				} catch (Exception e) {
				} 
		}
		
	}

	@Override
	protected WayPoint doInBackground(Location... params) {
		isExecuted = true;
		TourDBController tourController = TourDBController.getInstance();
		Tour currentTour = TourDBController.getInstance().getTourObject();
		// A tour counts as running only if one exists and its state is not 2.
		boolean isTourOn = currentTour !=null && currentTour.getTourState()!=2;
		
		WayPoint wp = null; // the returned Way Point
		//check for completed tours
		if(!isTourOn)
		{
			if(this.location==null){
				JalteVia.writeInLogFile(cx, false, debug, "doInBackground", "couldn't get wp");
			}
			else {
				JalteVia.writeInLogFile(cx, false, debug, "doInBackground", "get new wp successfully");
				wp = new WayPoint();
				wp.setLocationLat(location.getLatitude());
				wp.setLocationLong(location.getLongitude());
			}
			
		}
		
		else {
		
			
			if(this.location==null){
				JalteVia.writeInLogFile(cx, false, debug, "doInBackground", "couldn't get new wp and used last one");
				// With no fresh fix during a tour, the no-argument lookup returns the previously
				// stored waypoint. wp may still be null.
				wp = tourController.getWaypointObject();
			}
			else {
				JalteVia.writeInLogFile(cx, false, debug, "doInBackground", "get new wp successfully");
				wp = tourController.getWaypointObject(this.location);
			}
		}
		
		// setWayPoint is called on the worker thread. The view refresh waits for onPostExecute on
		// the UI thread.
		if(wayPointNeeder!=null)
			wayPointNeeder.setWayPoint(wp);
		

		return wp;
	}
	
	@Override
	protected void onPostExecute(WayPoint result) {
		if(wayPointNeeder!=null){
			wayPointNeeder.updateView();
		}
		
		if(processDialog!=null){
			try {
				processDialog.dismiss();
				processDialog = null;
			} catch (Exception e) {
			}
		}
		// Dropping the manager means a late notifyTimeOut fails inside its try block, and that
		// failure is swallowed.
		mgr = null;
		super.onPostExecute(result);
	}

	@Override
	public void notifyTimeOut() {
		JalteVia.writeInLogFile(cx, false, debug, "notifyTimeOut", "time is out and cann't get new waypoint");
		try {
			// Stops the listener. Any exception is ignored, including the one raised when no
			// provider was found and gpsListener was never created.
			mgr.removeUpdates(gpsListener);
		} catch (Exception e) {
		}
		
		if(!isExecuted)
		{
			Location tmpLocation = null;
			
			if(gpsListener!=null){
				// Falls back to whatever the listener last held. This may be null, in which case
				// doInBackground follows the no-location branches.
				tmpLocation = gpsListener.getTemperoryLocation();
			}
			
			
			if(!isExecuted)
			{
			
				try {
					this.location = tmpLocation;
					this.execute(new Location[]{tmpLocation});
				} catch (Exception e) {
				}
			}
		}
	}

}
