/*
 * Holds one weather reading for display: a temperature already formatted as text, a state icon as
 * a Drawable and that icon's name. Two of the setters return this for chaining, but
 * setWeatherStateImageName returns nothing.
 */
package com.evriMex.serviceModel;

import android.graphics.drawable.Drawable;

public class WeatherServiceModel {

	private Drawable weatherState = null;
	private String weatherTemperature = "";
	private String weatherStateImageName = "";
	/**
	 * Unit suffixes with a leading space, to be appended to a number: "21" + celisus_degree gives
	 * "21 °C".
	 */
	public static final String fahrenheit_degree = " °F";
	public static final String celisus_degree = " °C";
	
	public WeatherServiceModel(){
		
	}
	/**
	 * Takes the temperature first and the Drawable second, in a different order from the fields.
	 * The no-argument constructor leaves the Drawable null and both strings empty.
	 */
	public WeatherServiceModel( String weatherTemperature,Drawable weatherState , String weatherStateImageName){
		this.weatherState = weatherState;
		this.weatherTemperature = weatherTemperature;
		this.weatherStateImageName = weatherStateImageName;
	}
	
	public Drawable getWeatherState() {
		return weatherState;
	}
	public WeatherServiceModel setWeatherState(Drawable weatherState) {
		this.weatherState = weatherState;
		return this;
	}
	public String getWeatherTemperature() {
		return weatherTemperature;
	}
	public WeatherServiceModel setWeatherTemperature(String weatherTemperature) {
		this.weatherTemperature = weatherTemperature; 
		return this;
	}

	public String getWeatherStateImageName() {
		return weatherStateImageName;
	}

	public void setWeatherStateImageName(String weatherStateImageName) {
		this.weatherStateImageName = weatherStateImageName;
	}
	
}
