/*
 * Builds a Tour from the values held by a SubmitNewTourAdabtor and saves it through the
 * TourDBController singleton. If the adapter has a location, it also saves a first waypoint with
 * its address and weather. saveTour then hands the adapter to onPostExecute, which reads the
 * stored tour state to choose how to start the GPS service and then dismisses the start dialog.
 */
package com.evriMex;

import android.location.Location;
import android.util.Log;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.SubmitNewTourAdabtor;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.Weather;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;

import java.util.Calendar;

//--------------------------------------------------------------------------------------- 
// creating and Store DB Tours class 
//---------------------------------------------------------------------------------------  

public class StoreTour{ 
	private final static String debug = "Store_Tour";

	public SubmitNewTourAdabtor saveTour(SubmitNewTourAdabtor startTour) {
		Tour tourDB = new Tour();
		
		//update the Tour states

		tourDB.setTourAutoGPS(startTour.isGpsStatus());
		tourDB.setLiveTracked(startTour.isLiveTrackingOn());
		// The GUID is copied only when live tracking is on; otherwise the Tour keeps whatever
		// default it has.
		if(startTour.isLiveTrackingOn())
			tourDB.setGUID(startTour.getGuid());
		tourDB.setTourCategory(startTour.getTourType());
		tourDB.setTourName(startTour.getTourName());
		tourDB.setTourStartComment(startTour.getTourComment());
		tourDB.setTourStartDate(Calendar.getInstance().getTime());
		tourDB.setTourRate(0.0f);
		tourDB.setTourPrivacy(startTour.getTourPrivacy());
		// The new tour starts in state 4 with upload state -1, so onPostExecute will normally take
		// the runGPSService(false) branch.
		tourDB.setTourState(4);
		tourDB.setUploadState(-1);
		
		// setTour reports whether a new tour was added; only then is the tour count incremented
		// and the state set to 4 again after the waypoint.
		boolean new_tour=TourDBController.getInstance().setTour(tourDB);
		//if it was added then update the # of tours
		if(new_tour)
			TourDBController.getInstance().updateToursCount(true);

		//save the new tour data, location and weather
		Location location = startTour.getLocation();
		// With no location, no waypoint, weather or log lines are written, but the tour stays
		// saved and onPostExecute still runs.
		if(location != null){
			//first create an empty wave point to hold the data
			WayPoint wayPoint = new WayPoint();

			//fill the wave point
			wayPoint.setTimeStamp(Calendar.getInstance().getTime().getTime())
					.setTour(tourDB)
					.setLocationAltitude((float) location.getAltitude())
					.setLocationLat((float) location.getLatitude()).setLocationLong((float) location.getLongitude())
					.setLocationSpeed(location.getSpeed());
			//save the address
			Date_Altitude_AddressServiceModel locationModel = startTour.getLocationModel();
			if(locationModel != null){
				wayPoint.setLocationCity(locationModel.getCity());
				wayPoint.setLocationCountry(locationModel.getCounty());
				wayPoint.setLocationStreet(locationModel.getStreet());
			}
			
			
			// The waypoint is saved before the weather because the weather is linked to it through
			// setWaypoint.
			TourDBController.getInstance().createNewWaypoint(wayPoint);
			
			//build and save the weather object
			Weather weather = startTour.getContainedWeather();
			if(weather != null){
				weather.setWaypoint(wayPoint);
				TourDBController.getInstance().createWeatherGeneral(weather);				
			}
			
			if(new_tour==true)
			{
				//update the tour state
				TourDBController.getInstance().setTourState(4);
			}
			
			
			//write test in log file
			JalteVia.writeInLogFile(startTour.getContext(), false, this.debug, "saveTour", "new tour saved with data");
			JalteVia.writeInLogFile(startTour.getContext(), false, this.debug, "saveTour", "tourname : " + startTour.getTourName() + ", is live : " + startTour.isLiveTrackingOn());
			JalteVia.writeInLogFile(startTour.getContext(), false, this.debug, "saveTour", "category : " + startTour.getTourType() + ", privicy :" + startTour.getTourPrivacy());
			JalteVia.writeInLogFile(startTour.getContext(), false, this.debug, "saveTour", "location long = " + wayPoint.getLocationLong() + "lat = "+ wayPoint.getLocationLat());
				
		}

		// Runs directly on the calling thread before the adapter is returned.
		onPostExecute(startTour);
		return startTour;
	}
	public void onPostExecute(SubmitNewTourAdabtor result) {
		Log.e(debug, "on post exec");
		try{
			// States 3, 4 and 6 start the service with false, and state 1 with true; any other
			// state starts nothing. Any exception here is swallowed, so the dialog is still
			// dismissed.
			int state = ((CMTActivityBase) result.getApplication()).getTourDBController().getTourState();
			if(state == 3 || 
					state == 6 || 
					state == 4){
	    		((CMTActivityBase) result.getApplication()).runGPSService(false);
	    	}else if(state == 1){
	    		((CMTActivityBase) result.getApplication()).runGPSService(true);
	    	}
		}catch(Exception e){}
		//dismiss the start dialog
		result.dismissStartTourDialog();
		
	}
}
