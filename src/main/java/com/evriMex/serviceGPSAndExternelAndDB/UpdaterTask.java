/*
 * Resolves a waypoint through TourDBController, using the given location or else the last stored
 * waypoint, with a Location rebuilt from it. It records the picture or comment carried in data
 * through a DB task chosen by type. It then starts address and weather web lookups only for what
 * that waypoint lacks in the DB. setLocationData and setWeatherData write the replies back through
 * TourDBController. No timeout and no finish notification are involved, and the view callbacks do
 * nothing.
 */
package com.evriMex.serviceGPSAndExternelAndDB;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.DBServiceTasks.CommentDBTask;
import com.evriMex.DBServiceTasks.PictureDBTask;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.Weather;
import com.evriMex.ExternelServiceAdabtor;
import com.evriMex.TourDBController;
import com.evriMex.externelServiceTasks.ExternalWebServiceTask;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

public class UpdaterTask extends AsyncTask<Location, Integer, Void> implements ExternelServiceAdabtor {
	
	private Object data=null;
	
	private Context cx = null;
	private DBOperationNeeder dbNeeder = null;
	private static final String DEBUG = "serviceGPSAndExternelAndDB_UpdaterTask";
	
	/**
	 * Selects the picture, comment or other branch. Any other value returns before the web
	 * lookups.
	 */
	private int type = 0;
	private volatile Location location = null;
	private WayPoint wp = null;
	private Weather weatherDB = null;
	
	public static final int PICTURE_ACTIVITY = 1;  
	public static final int COMMENT_ACTIVITY = 2;
	public static final int OTHER_ACTIVITY = 3;
	
	/**
	 * Without a DBOperationNeeder, the picture and comment branches skip their DB writes, but the
	 * web lookups still run.
	 */
	public UpdaterTask(Context cx, Object data, int type) {
		super();
		this.data = data;
		this.cx = cx;
		this.type = type;
	}
	
	public UpdaterTask(DBOperationNeeder dbNeeder, Object data, int type) {
		super();
		this.dbNeeder = dbNeeder;
		this.data = data;
		// dbNeeder must not be null, because getContext is called on it.
		this.cx = dbNeeder.getContext();
		this.type = type;
	}

	@Override
	protected Void doInBackground(Location... params) {
		
		location = params[0]; 
		
		if (location != null)
		{
			wp = TourDBController.getInstance().getWaypointObject(location);
		}
		else // no location given, so take the last waypoint from the DB
		{
			wp = TourDBController.getInstance().getWaypointObject();
			
			 // we need to fill the location with temperory data
			if(wp !=null){
				// The rebuilt Location gives the web lookups the coordinates, altitude and speed
				// of the last stored waypoint.
				location = new Location("create");
				location.setLongitude(wp.getLocationLong());
				location.setLatitude(wp.getLocationLat());
				location.setAltitude(wp.getLocationAltitude());
				location.setSpeed(wp.getLocationSpeed());
			}
		}
		
		
		// When no waypoint can be found, nothing is recorded and no lookup starts.
		if(wp!=null)
		{
					// A null data skips everything, including the address and weather lookups.
					if(data!=null)
						{
									// make the requried change in the DB
									
									if(type == PICTURE_ACTIVITY )
									{
										if(dbNeeder!=null){
											// For PICTURE_ACTIVITY, data must be a
											// WayPointPicture, or the cast throws. The rate is
											// narrowed with an (int) cast.
											WayPointPicture pictureDb = (WayPointPicture)data;
											
											PictureDBTask task =new PictureDBTask(dbNeeder,"CREATE_PICTURE");
											task.createPicture(pictureDb.getPicturePath(),pictureDb.getPictureName(), pictureDb.getPictureComment(), (int)pictureDb.getPictureRate());
										}
									}
									
									else if(type == COMMENT_ACTIVITY )
									{
										if(dbNeeder!=null){
											// For COMMENT_ACTIVITY, data must be a
											// WayPointComment.
											WayPointComment commentDb = (WayPointComment) data;
											CommentDBTask task  = new CommentDBTask(dbNeeder,"CREATE_COMMENT");
											task.createComment(commentDb.getCommentText(), (int)commentDb.getCommentRate());
										}
										
									}
									
									else if (type == OTHER_ACTIVITY)
									{ 
										
									}
							
									else {
										// An unknown type stops here, so no web lookup is started.
										return null;
									}
									

								if (location!= null )
								{	
									// The address lookup runs when any one of city, country or
									// street is missing.
									if(wp.getLocationCity()==null || wp.getLocationCountry()==null || wp.getLocationStreet()==null)
									{
										ExternalWebServiceTask exTask = new ExternalWebServiceTask(this, cx, "DATE_ALTITUDE_ADDRESS_SERVICE");
										exTask.execute(location);
									}
									
									// The weather lookup runs only when no weather is stored for
									// this waypoint yet.
									weatherDB = TourDBController.getInstance().getWeatherForWayPoint(wp);
									if(weatherDB==null){
										ExternalWebServiceTask exTask2 = new ExternalWebServiceTask(this, cx, "WEATHER_SERVICE");
										exTask2.execute(location);
									}
								}
						}
			
			
		}
		
		return null;
	}
	
	@Override
	public void setLocationData(Date_Altitude_AddressServiceModel locationModel) {		
		if(locationModel!=null&&(locationModel.getAddress()!=null || locationModel.getCity()!=null || locationModel.getCounty()!=null) && wp!=null)
		{
			wp.setLocationCity(locationModel.getCity()).setLocationCountry(locationModel.getCounty()).setLocationStreet(locationModel.getStreet());
			// Persists the filled-in address fields of the same waypoint object.
			TourDBController.getInstance().updateWaypoint(wp);
		}
		
	}

	
	@Override
	public void setWeatherData(WeatherServiceModel weatherModel) {
		
		if (weatherModel!=null && (weatherModel.getWeatherState()!=null || weatherModel.getWeatherTemperature()!=null) && wp!=null)
		{
			float temperature = 0f;
			try{
					// An unparsable or missing temperature leaves 0f.
					temperature = Float.parseFloat(weatherModel.getWeatherTemperature());
			}
			catch (Exception e) {
			}
			
			weatherDB = new Weather();
			weatherDB.setWaypoint(wp).setWeatherPicture(weatherModel.getWeatherStateImageName()).setWeatheTemperature(temperature);
			// Saves the new weather row linked to wp.
			TourDBController.getInstance().createWeatherGeneral(weatherDB);
		}
			
	}

	/**
	 * No one is notified when the lookups complete.
	 */
	@Override
	public void updateWeatherView() {
		
	}

	@Override
	public void updateLocationView() {
		
	}

	@Override
	public void postGPSLocationObtained(Location location) {
		
	}
	
}
