/*
 * doInBackground creates wp from the coordinates. Only when data is non-null does it launch the
 * weather and address requests and then an AnotherWaiter. The two replies arrive through
 * setWeatherData and setLocationData. The view callbacks, onPostExecute and notifyTimeOut all end
 * in notifyIfDone, which checks isBusy before notifying.
 */
package com.evriMex.serviceGPSAndExternelAndDB;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.Weather;
import com.evriMex.ExternelServiceAdabtor;
import com.evriMex.externelServiceTasks.ExternalWebServiceTask;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

/**
 * Builds a WayPoint from coordinates and fills in weather and address from two web service tasks,
 * without writing to the DB. isBusy tells whether either reply is still outstanding; the needer's
 * notifyFinish is called once, on the UI thread, when both are in or the wait timed out.
 */
public class OffTourUpdaterTask extends AsyncTask<Location, Integer, Void> implements ExternelServiceAdabtor, WaitingNeederAdabtor {

	private Object data=null;
	private ExternalWebServiceTask exTask;
	private ExternalWebServiceTask exTask2;
	private Context cx = null;
	private DBOperationNeeder dbNeeder = null;
	private static final String DEBUG = "serviceGPSAndExternelAndDB_UpdaterTask";
	
	private volatile Location location = null;
	private Weather weatherDB = null;
	private WayPoint wp = null;
	private AnotherWaiter waiter;
	
	/**
	 * Both flags start true, so isBusy is false when no request was launched (null location or
	 * null data), and onPostExecute can notify straight away.
	 */
	private boolean weatherFinished = true;
	private boolean LocationFinished = true;
	
	public static final int PICTURE_ACTIVITY = 1;  
	public static final int COMMENT_ACTIVITY = 2;
	public static final int OTHER_ACTIVITY = 3;
	
	/**
	 * @param data
	 * @param dbNeeder
	 */
	public OffTourUpdaterTask(Object data, DBOperationNeeder dbNeeder) {
		super();
		this.data = data;
		this.dbNeeder = dbNeeder;
		// dbNeeder must not be null, because the constructor calls its getContext.
		this.cx = dbNeeder.getContext();
	}
	

	@Override
	protected Void doInBackground(Location... params) {
		
		// Only the first parameter is read, so the task must be executed with at least one
		// Location.
		location = params[0]; 
		
		if (location != null)
		{
			wp = new WayPoint();
			wp.setLocationLat(location.getLatitude());
			wp.setLocationLong(location.getLongitude());
			
						if(data!=null)
							{
							if(location!=null)
							{
								// Each flag is cleared just before its request starts, so isBusy
								// stays true until that reply, or the timeout, sets it back.
								weatherFinished  = false;
								exTask = new ExternalWebServiceTask(this,cx,"WEATHER_SERVICE");
								exTask.execute(location);
								
								LocationFinished = false;
								exTask2 = new ExternalWebServiceTask(this, cx, "DATE_ALTITUDE_ADDRESS_SERVICE");
								exTask2.execute(location);
								
							}
							waiter = new AnotherWaiter(this);
							waiter.setTimmer_period(AnotherWaiter.SLEEP_TIME);
							// The waiter is started after the requests, so a serial executor runs them
							// first. After SLEEP_TIME (15 s) notifyTimeOut cancels both requests and
							// clears the busy flags.
							waiter.start();
						}
			
			
		}
		
		return null;
	}

	@Override
	public void notifyTimeOut() {
		
		// Both tasks are set whenever the waiter exists, because they are created in the same
		// branch just before it.
		exTask.cancel(true);
		exTask2.cancel(true);
		// Forcing both flags true makes isBusy false, so the needer is told to finish even while
		// replies are outstanding.
		weatherFinished = true;
		LocationFinished = true;
		notifyIfDone();
	}

	@Override
	protected void onPostExecute(Void result) {
		notifyIfDone();
	}

	/**
	 * Clearing dbNeeder after the call ensures that a late reply, onPostExecute or the timeout
	 * reaching this method does nothing more. Cancelling the waiter stops it from calling
	 * notifyTimeOut after the finish.
	 */
	private void notifyIfDone() {
		if (!isBusy() && dbNeeder != null) {
			if (waiter != null)
				waiter.cancel(true);
			dbNeeder.notifyFinish();
			dbNeeder = null;
		}
	}
	
	@Override
	public void setLocationData(Date_Altitude_AddressServiceModel locationModel) {		
		// Fields are copied only if at least one of address, city or county came back. Otherwise
		// wp keeps only its coordinates.
		if(locationModel!=null&&(locationModel.getAddress()!=null || locationModel.getCity()!=null || locationModel.getCounty()!=null))
		{
			wp.setLocationCity(locationModel.getCity()).setLocationCountry(locationModel.getCounty()).setLocationStreet(locationModel.getStreet());
		}
		// The flag is set even for a null or empty model, so a failed reply still counts as
		// answered.
		LocationFinished = true;
	}

	
	@Override
	public void setWeatherData(WeatherServiceModel weatherModel) {
		
		if (weatherModel!=null && (weatherModel.getWeatherState()!=null || weatherModel.getWeatherTemperature()!=null))
		{
			float temperature = 0f;
			try{
					// A temperature that cannot be parsed leaves 0. For example, "21.5" gives
					// 21.5f, while a missing value gives 0f.
					temperature = Float.parseFloat(weatherModel.getWeatherTemperature());
			}
			catch (Exception e) {
			}
			
			// The weather is linked to wp but kept only in memory, for callers of getWeather.
			weatherDB = new Weather();
			weatherDB.setWaypoint(wp).setWeatherPicture(weatherModel.getWeatherStateImageName()).setWeatheTemperature(temperature);
		}
		
		weatherFinished = true;
			
	}
	
	public Weather getWeather(){
		return weatherDB;
	}
	
	public WayPoint getwp() {
		return wp;
	}
	
	public boolean isBusy(){
		return weatherFinished == false || LocationFinished == false;
	}

	/**
	 * Each reply's view callback re-checks whether both replies are now in.
	 */
	@Override
	public void updateWeatherView() {
		notifyIfDone();
	}

	@Override
	public void updateLocationView() {
		notifyIfDone();
	}


	@Override
	public void postGPSLocationObtained(Location location) {
		
	}
	
}
