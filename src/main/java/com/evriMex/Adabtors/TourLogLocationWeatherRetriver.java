/*
 * Callback for a tour-log view: one method delivers an address and altitude result, a weather
 * result and a waypoint together, and another delivers a whole Tour to display.
 */
package com.evriMex.Adabtors;

import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

public interface TourLogLocationWeatherRetriver {
	
	public void updateViewWith_Address_Weather(Date_Altitude_AddressServiceModel result_AddressData,WeatherServiceModel result_WeatherData,WayPoint result_WaypPoint);
	public void updateViewWithTour(Tour tourToDisplay);

}
