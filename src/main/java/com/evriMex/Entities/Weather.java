/*
 * Maps one row of the weather table through ORMLite: a temperature and a weather picture string,
 * linked by a foreign key to a WayPoint. The setters return the same object so they can be
 * chained.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "weather")
public class Weather {
	@DatabaseField(generatedId = true) private int weatherID ;
	@DatabaseField(foreign = true) private WayPoint waypoint;
	@DatabaseField private String weatherPicture;
	@DatabaseField private float weatherTemperature;
	
	public Weather(){
		
	}

	public float getWeatheTemperature() {
		return weatherTemperature;
	}

	public Weather setWeatheTemperature(float weatheTemperature) {
		this.weatherTemperature = weatheTemperature;
		return this;
	}

	public String getWeatherPicture() {
		return weatherPicture;
	}

	/**
	 * This string is what the check-in poster sends as the weather condition next to the
	 * temperature.
	 */
	public Weather setWeatherPicture(String weatherPicture) {
		this.weatherPicture = weatherPicture;
		return this;
	}


	public int getWeatherID() {
		return weatherID;
	}

	/**
	 * Overwrites the generated key; ORMLite finds the row by this field on update or delete, so
	 * changing it changes which row those calls touch.
	 */
	public Weather setWeatherID(int weatherID) {
		this.weatherID = weatherID;
		return this;
	}

	public Weather setWaypoint(WayPoint location) {
		this.waypoint = location;
		return this;
	}
	
	public WayPoint getWaypoint(){
		return waypoint;
	}
}
