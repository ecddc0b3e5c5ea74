/*
 * Starts a new tour from a single location fix, taken from both a fine and a coarse location
 * provider. setTourData must come first: it stores the tour settings and arms one submission.
 * handleGettingGPSLocation then registers the listeners and starts a 30 second waiter. Whichever
 * comes first, a listener's postGPSLocationObtained or the waiter's notifyTimeOut, removes both
 * listeners and, when a location is known, hands this object to SubmitNewTourListener. That
 * listener reads the tour back through the getters here and closes the dialogs through the dismiss
 * callbacks.
 */
package com.evriMex.controllers;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.util.Log;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.SubmitNewTourAdabtor;
import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.CMTActivityBase;
import com.evriMex.Entities.Weather;
import com.evriMex.ExternelServiceAdabtor;
import com.evriMex.FacebookTwitterManager;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

import java.util.UUID;

public class QuickStartController implements WaitingNeederAdabtor,
		ExternelServiceAdabtor, SubmitNewTourAdabtor {

	private static final String debug = "QuickStartController";
	/**
	 * Minimum distance in metres between updates, passed to requestLocationUpdates; read once from
	 * TourDBController when the object is built.
	 */
	private float minDistance ;
	private Context context;
	private boolean isLiveTracking;
	private String guid, TourName, tourPrivicy, tourType;
	private Activity activity;

	Criteria criteria = null;
	OneTimeLocationListner gpsListener;

	Criteria criteria2 = null;
	OneTimeLocationListner gpsListener2;
	private LocationManager locationMgr;
	private LocationManager locationMgr2;

	AnotherWaiter waiter = null;
	/**
	 * Guards against handling more than one fix: set by whichever of the location callback or the
	 * timeout accepts a location first.
	 */
	private boolean isNewLocationGot = false;
	private boolean gpsWarningAppeared = false;

	ProgressDialog gpsProcessDialog = null;
	private Location location = null;
	private Date_Altitude_AddressServiceModel locationModel = null;
	private Weather containedWeather = null;
	private FacebookTwitterManager postMgr;

	ProgressDialog processDialogStart = null;

	/**
	 * Armed by setTourData and cleared by submitTour, so postGPSLocationObtained submits at most
	 * once per setTourData call.
	 */
	private boolean firstTour = false;

	public QuickStartController(Context cx) {
		
		context = cx;
		
		minDistance = TourDBController.getInstance().getWAYPOINT_DISTANCE();
		
		postMgr = new FacebookTwitterManager(cx);
		// Loads the sharing settings that isAutoPostOn, isPostedToFacebook and isPostedToTwitter
		// read later.
		postMgr.mange();
		
		// Any exception here is swallowed, which leaves the managers or criteria null;
		// getGPSLocation would then fail on the null manager.
		try{
			locationMgr = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			// fine accuracy criteria for picking the best provider
			criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);

			locationMgr2 = (LocationManager) context
					.getSystemService(Context.LOCATION_SERVICE);

			// coarse accuracy criteria for picking the best provider
			criteria2 = new Criteria();
			criteria2.setAccuracy(Criteria.ACCURACY_COARSE);
		}
		catch(Exception ex){
			
		}
	}

	public void setTourData(boolean Is_Live_Tracking, String Tour_Name,
			String Tour_Privacy, String Tour_Type, Activity act) {

		isLiveTracking = Is_Live_Tracking;
		TourName = Tour_Name;
		tourPrivicy = Tour_Privacy;
		tourType = Tour_Type;
		activity = act;
		// Arms the submission that the first location fix triggers.
		firstTour = true;
		// a live tracked tour gets a GUID
		if (isLiveTracking) {
			UUID id = UUID.randomUUID();
			guid = id.toString();
		}
	}

	public void handleGettingGPSLocation() {
		
		JalteVia.writeInLogFile(context, false, debug, "handleGettingGPSLocation", "started to get wp");

		// request locations from the fine and the coarse provider
		boolean mgr1state = false, mgr2state = false;

		// ACCESS_FINE_LOCATION permission
		mgr1state = getGPSLocation(locationMgr, criteria, gpsListener);

		// ACCESS_COARSE_LOCATION permission
		mgr2state = getGPSLocation(locationMgr2, criteria2, gpsListener2);

		// Neither manager has an enabled provider for its criteria, so no fix can arrive; the
		// waiter and the progress dialog are not started.
		if (!mgr1state && !mgr2state) {// no enabled provider found

			if (context != null && context instanceof Activity
					&& !((Activity) context).isFinishing()) {

				JalteVia.showDialogMessage(context, context
						.getString(R.string.gps_turned_off_message));
			}
			JalteVia.writeInLogFile(context, false, debug, "handleGettingGPSLocation", "both gps types are turned off");
			return;
		}

		// After 30000 ms the waiter calls back notifyTimeOut, unless postGPSLocationObtained
		// cancels it first.
		waiter = new AnotherWaiter(this);
		waiter.setTimmer_period(30000);
		waiter.start();

		isNewLocationGot = false;

		if (context != null && context instanceof Activity
				&& !((Activity) context).isFinishing()) {

			// Only shown when the context is a live Activity; notifyTimeOut uses a non-null dialog
			// as the sign that its fallback should run.
			gpsProcessDialog = ProgressDialog.show(context, "", context
					.getResources().getString(R.string.getting_location_loading_text));
		}
	}

	private boolean getGPSLocation(LocationManager locMgr, Criteria cri,
			OneTimeLocationListner listener) {

		boolean isProviderOK = true;
		// The true flag limits the choice to enabled providers, so a null result means none is
		// switched on.
		String bestProvider = locMgr.getBestProvider(cri, true);

		if (bestProvider != null) {// provider available
			listener = new OneTimeLocationListner(this, context, locMgr, true);
			((OneTimeLocationListner) listener)
					.setLocationProvider(bestProvider);
			// Java passes the listener by value, so the new listener has to be stored in the
			// matching field by hand. The criteria are compared by reference to pick that field;
			// without this, removeLocationUpdates would have no listener to remove.
			if (cri == criteria)
				gpsListener = listener;
			else
				gpsListener2 = listener;

			// A minTime of 0 asks for updates as often as the provider gives them, limited only by
			// minDistance.
			locMgr.requestLocationUpdates(bestProvider, 0, minDistance,
					(OneTimeLocationListner) listener);
		} else {
			// no provider for these criteria
			isProviderOK = false;

		}
		return isProviderOK;
	}

	@Override
	public void notifyTimeOut() {
		JalteVia.writeInLogFile(context, false, debug, "notifyTimeOut" , "30 sec passed and failed to get wp");
		// Ensure that The Message Box (getting location) will be closed when
		// timeExpires
		Log.d(debug, "waiter thread finished");
		removeLocationUpdates();
		// The fallback runs only while no fix was accepted and the progress dialog exists. It
		// takes the fine listener's temporary location when that listener exists, and the coarse
		// one's otherwise.
		if (!isNewLocationGot && gpsProcessDialog != null) {
			try {
				gpsProcessDialog.dismiss();
			} catch (Exception ex) {
			}
			Location tmpLocation = location;
			OneTimeLocationListner tmpListener = gpsListener != null ? gpsListener : gpsListener2;

			if (tmpListener != null) {
				tmpLocation = tmpListener.getTemperoryLocation();
			}

			if (tmpLocation != null) {
				isNewLocationGot = true;

				location = tmpLocation;

				if (tmpListener != null) {
					tmpListener.doMapWeatherTasks(tmpLocation);
				}
				// Called without checking firstTour, unlike postGPSLocationObtained.
				submitTour();

				// view warning if gps will turn off
				if (!JalteVia.getGPSState(context)
						&& !gpsWarningAppeared) {

					JalteVia.showDialogMessage(
							context,
							context.getString(R.string.start_tour_no_tracking_msg));

					gpsWarningAppeared = true;
				}
			}

		}

		// Reached with no location when neither listener had a temporary one, or when no progress
		// dialog was shown.
		if (!isNewLocationGot && context != null && context instanceof Activity
				&& !((Activity) context).isFinishing()) {
			JalteVia.showDialogMessage(
					context,
					context.getString(R.string.failed_to_get_gps_point));
		}
	}

	/**
	 * Removes the coarse listener first, then the fine one; each call is wrapped on its own so a
	 * failure in one does not stop the other.
	 */
	void removeLocationUpdates() {
		try{
			if (locationMgr2 != null) {
				locationMgr2.removeUpdates(gpsListener2);
			}
		}
		catch(Exception ex){}
		try{
			if (locationMgr != null) {
				locationMgr.removeUpdates(gpsListener);
			}
		}
		catch(Exception ex){}
	}

	@Override
	public void postGPSLocationObtained(Location location) {
		// only the first obtained location is handled
		if (!isNewLocationGot) {
			isNewLocationGot = true;
			
			// The fix is logged before the null check below.
			JalteVia.writeInLogFile(context, false, debug, "postGPSLocationObtained", "get a location ,lat=" +location.getLatitude()+"&long="+location.getLongitude() );

			if (gpsProcessDialog != null) {
				try {
					gpsProcessDialog.dismiss();
				} catch (Exception ex) {
				}
			}

			// Both providers are stopped as soon as the first fix is taken, so no further updates
			// arrive.
			removeLocationUpdates();
			this.location = location;

			if (location != null) {

				if (context != null && context instanceof Activity
						&& !((Activity) context).isFinishing()) {
					processDialogStart = ProgressDialog.show(context, "",
							context.getResources().getString(R.string.saving_text));
				}
			}

			// view warning if gps will turn off
			if (!JalteVia.getGPSState(context)
					&& !gpsWarningAppeared) {

				if (context != null && context instanceof Activity
						&& !((Activity) context).isFinishing()) {
					JalteVia.showDialogMessage(
							context,
							context.getString(R.string.start_tour_no_tracking_msg));
				}

				gpsWarningAppeared = true;
			}
			if (firstTour) {
				submitTour();
			}

			// stop the waiter thread (if active)
			try {
				if (waiter != null) {
					// Cancelling the waiter keeps notifyTimeOut from firing after a fix has been
					// handled.
					waiter.cancel(true);
				}
				waiter = null;
			} catch (Exception ex) {
			}

		}

	}

	@Override
	public void setWeatherData(WeatherServiceModel weatherModel) {

	}

	@Override
	public void updateWeatherView() {

	}

	@Override
	public void setLocationData(
			Date_Altitude_AddressServiceModel locationModel) {
		this.locationModel = locationModel;
	}

	@Override
	public void updateLocationView() {

	}

	private void submitTour() {
		// Cleared before starting, so a later fix cannot start a second submission.
		firstTour = false;
		SubmitNewTourListener submitTourListener = new SubmitNewTourListener();
		submitTourListener.startSubmit(this);
	}

	@Override
	public boolean isLiveTrackingOn() {
		return isLiveTracking;
	}

	@Override
	public Location getLocation() {
		return location;
	}

	@Override
	public String getTourName() {
		return TourName;
	}

	@Override
	public String getTourPrivacy() {
		return tourPrivicy;
	}

	@Override
	public String getTourType() {
		return tourType;
	}

	@Override
	public String getGuid() {
		return guid;
	}

	@Override
	public void turnLiveTrackingOff() {
		isLiveTracking = false;

	}

	@Override
	public void viewStartTourDialog() {

	}

	@Override
	public Date_Altitude_AddressServiceModel getLocationModel() {
		return locationModel;
	}

	@Override
	public Weather getContainedWeather() {
		return containedWeather;
	}

	@Override
	public boolean isAutoPostOn() {
		return postMgr.isPostToPortal();
	}

	@Override
	public boolean isPostedToFacebook() {
		return postMgr.isPostToFacebook();
	}

	@Override
	public boolean isPostedToTwitter() {
		return postMgr.isPostToTwitter();
	}

	@Override
	public Context getContext() {
		return this.context;
	}

	@Override
	public Application getApplication() {

		// Uses the Activity given to setTourData, so that method must have been called first; the
		// cast requires that the application object be a CMTActivityBase.
		return (CMTActivityBase) activity.getApplication();
	}

	@Override
	public boolean isGpsStatus() {
		return true;
	}

	@Override
	public String getTourComment() {
		return "";
	}

	@Override
	public void dismissStartTourDialog() {
		if (processDialogStart != null) {
			processDialogStart.dismiss();
		}
		// Ends the starting Activity once the tour has been started; dismissSavingTourDialog
		// closes the dialog only.
		activity.finish();
	}

	@Override
	public void dismissSavingTourDialog() {

		if (processDialogStart != null) {
			processDialogStart.dismiss();
		}
	}

	
}
