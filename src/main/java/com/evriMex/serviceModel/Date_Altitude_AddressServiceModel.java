/*
 * Holds one place-and-time reading as plain mutable fields: a combined date/altitude text, a
 * current date, an altitude, an address split into city, county and street, a country code and a
 * coordinate pair. The text setters return the same object, so calls can be chained, while the
 * country code and coordinate setters return nothing and end a chain.
 */
package com.evriMex.serviceModel;

public class Date_Altitude_AddressServiceModel {

	/**
	 * Every text field starts as an empty string rather than null, so the getters return "" until
	 * a setter runs, unless a caller passes null in.
	 */
	private String date_altitude = "";
	private String currentDate = "";
	private String altitude = "";
	private String address = "";
	private String city = "";
	private String county = "";
	private String street = "";
	/**
	 * Coordinates start at 0.0, and nothing here records whether they were ever set.
	 */
	private double longitude = 0.0;
	private double latitude = 0.0;
	private String countryCode = "";

	public String getCountryCode() {
		return countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public Date_Altitude_AddressServiceModel() {

	}

	/**
	 * Sets only the combined date/altitude text and the address. The other text fields, the
	 * country code and the coordinates keep their defaults.
	 */
	public Date_Altitude_AddressServiceModel(String date_altitude, String address) {
		this.date_altitude = date_altitude;
		this.address = address;
	}

	public String getDate_altitude() {
		return date_altitude;
	}

	/**
	 * Returns this, so new Date_Altitude_AddressServiceModel().setCity(c).setStreet(s) builds the
	 * object in one expression.
	 */
	public Date_Altitude_AddressServiceModel setDate_altitude(String date_altitude) {
		this.date_altitude = date_altitude;
		return this;
	}

	public String getCurrentDate() {
		return currentDate;
	}

	public Date_Altitude_AddressServiceModel setCurrentDate(String currentDate) {
		this.currentDate = currentDate;
		return this;
	}

	public String getAltitude() {
		return altitude;
	}

	public Date_Altitude_AddressServiceModel setAltitude(String altitude) {
		this.altitude = altitude;
		return this;
	}

	public String getAddress() {
		return address;
	}

	public Date_Altitude_AddressServiceModel setAddress(String address) {
		this.address = address;
		return this;
	}

	public String getCity() {
		return city;
	}

	public Date_Altitude_AddressServiceModel setCity(String city) {
		this.city = city;
		return this;
	}

	public String getCounty() {
		return county;
	}

	public Date_Altitude_AddressServiceModel setCounty(String county) {
		this.county = county;
		return this;
	}

	public String getStreet() {
		return street;
	}

	public Date_Altitude_AddressServiceModel setStreet(String street) {
		this.street = street;
		return this;
	}

}
