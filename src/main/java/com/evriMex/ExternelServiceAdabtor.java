/*
 * Callback contract, built on OneTimeLocationAdaptor, that receives the location and weather
 * service models and refreshes the views showing them.
 */
package com.evriMex;

import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

public interface ExternelServiceAdabtor extends OneTimeLocationAdaptor{
	public void setLocationData(Date_Altitude_AddressServiceModel m);
	public void setWeatherData(WeatherServiceModel m);
	public void updateWeatherView();
	public void updateLocationView();
}
