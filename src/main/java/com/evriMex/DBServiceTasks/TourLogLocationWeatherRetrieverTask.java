/*
 * Loads a waypoint's address, its weather and, optionally, its tour from the local database in the
 * background, then hands them to a TourLogLocationWeatherRetriver on the UI thread. doInBackground
 * fills the address, weather, tour and wp fields, and onPostExecute reads them back, so these
 * fields carry the results between the two threads.
 */
package com.evriMex.DBServiceTasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;

import com.evriMex.Adabtors.TourLogLocationWeatherRetriver;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.Weather;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

public class TourLogLocationWeatherRetrieverTask extends
		AsyncTask<WayPoint, Integer, Void> {

	public static final String WEATHER_AND_ADDRESS = "WEATHER_AND_ADDRESS";
	public static final String WEATHER_AND_ADDRESS_AND_TOUR = "WEATHER_AND_ADDRESS_AND_TOUR";

	/**
	 * With WEATHER_AND_ADDRESS_AND_TOUR (compared ignoring case) the tour is also loaded and
	 * delivered; any other value gives only the address and weather.
	 */
	private String type = "";
	private TourLogLocationWeatherRetriver needer = null;
	private Context cx = null;

	// Return models
	private Date_Altitude_AddressServiceModel address = null;
	private WeatherServiceModel weather = null;
	private Tour tour = null;

	private WayPoint wp = null;

	public TourLogLocationWeatherRetrieverTask(
			TourLogLocationWeatherRetriver needer, Context cx, String type) {
		this.needer = needer;
		this.cx = cx;
		this.type = type;
	}

	/**
	 * Copies the street, country, city and coordinates into a new model; a null waypoint gives
	 * null.
	 */
	private Date_Altitude_AddressServiceModel getDetailedAddressForWaypoint(
			WayPoint wp) {
		Date_Altitude_AddressServiceModel addressModel = null;
		if (wp != null) {
			addressModel = new Date_Altitude_AddressServiceModel();
			addressModel.setStreet(wp.getLocationStreet());
			addressModel.setCounty(wp.getLocationCountry());
			addressModel.setCity(wp.getLocationCity());
			addressModel.setLatitude(wp.getLocationLat());
			addressModel.setLongitude(wp.getLocationLong());

		}

		return addressModel;
	}

	private Tour getTourForWayPoint(WayPoint wp) {
		Tour tour = null;
		tour = TourDBController.getInstance().getTourForWayPointGeneral(wp);
		return tour;
	}

	/**
	 * Looks up a drawable named by the stored picture name. getIdentifier returns 0 when no such
	 * drawable exists, and then the default image is used and its name recorded instead. The
	 * temperature is stored as text, and a null record gives null.
	 */
	private WeatherServiceModel getWeatherModelFromWeatherDB(Weather weatherDb) {
		WeatherServiceModel weatherModel = null;
		if (weatherDb != null) {
			weatherModel = new WeatherServiceModel();
			String switchStr = weatherDb.getWeatherPicture();
			int id;
			Drawable weatherStateImage;
			id = cx.getResources().getIdentifier(switchStr, "drawable",
					"com.evriMex");
			if (id != 0) {
				weatherStateImage = cx.getResources().getDrawable(id);
			} else {
				switchStr = "default_weather";
				weatherStateImage = cx.getResources().getDrawable(
						R.drawable.default_weather);
			}
			weatherModel.setWeatherState(weatherStateImage);
			weatherModel.setWeatherTemperature(weatherDb
					.getWeatheTemperature() + "");
			weatherModel.setWeatherStateImageName(switchStr);

		}
		return weatherModel;
	}

	/**
	 * Only the first argument is used, and only for its id.
	 */
	@Override
	protected Void doInBackground(WayPoint... params) {
		// reload the waypoint from the local database by its id
		wp = TourDBController.getInstance().getWayPointForWayPoint(
				params[0].getWaypointID());
		// retrive weather details from weatherDB
		Weather weatherDb = TourDBController.getInstance()
				.getWeatherForWayPoint(wp);

		// convert to the weather model

		weather = getWeatherModelFromWeatherDB(weatherDb);

		address = getDetailedAddressForWaypoint(wp);

		if (type.equalsIgnoreCase(WEATHER_AND_ADDRESS_AND_TOUR)) {
			tour = getTourForWayPoint(wp);
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Runs on the UI thread; address and weather can be null when the waypoint or its weather
		// record was missing.
		if (needer != null) {
			needer.updateViewWith_Address_Weather(address, weather, wp);
			if (type.equalsIgnoreCase(WEATHER_AND_ADDRESS_AND_TOUR)) {
				needer.updateViewWithTour(tour);
			}
		}

		super.onPostExecute(result);
	}

}
