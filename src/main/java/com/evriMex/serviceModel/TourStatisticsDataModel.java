/*
 * Carries one tour's statistics, mostly as ready-made display text and with each unit held apart
 * from its value. The fields are plain state that the setters overwrite without checks. The
 * constructor seeds only the two altitude strings and the two temperature strings with a
 * caller-chosen unknown keyword. Every other field starts empty or zero, except the two elevation
 * values, which start null.
 */
package com.evriMex.serviceModel;

/**
 * Statistics of one tour as display text and numbers, filled by TourStatisticsDBTask.
 * Altitudes and temperatures stay at the unknown keyword when the tour has no values for them.
 */
public class TourStatisticsDataModel {

	/**
	 * Start and end times are kept as whatever text the filler passes in; nothing here formats or
	 * parses them.
	 */
	private String startTime = "";
	private String endTime = "";
	private String totalTime = "";
	/**
	 * Each time has its own unit string next to it, and a setter for one never touches the other.
	 */
	private String totalTimeUnit = "";
	private String motionTime = "";
	private String motionTimeUnit = "";
	/**
	 * Distance is the one numeric field with its own unit; a caller has to set the number and
	 * totalDistanceUnit separately.
	 */
	private double totalDistance = 0.0;
	private String totalDistanceUnit = "";
	/**
	 * Both speeds share the single speedUnit string, so they must be given in the same unit.
	 */
	private float averageSpeed = 0.0F;
	private float maxSpeed = 0.0F;
	private String speedUnit = "";
	/**
	 * Altitudes and temperatures are strings so that the unknown keyword can be held where a
	 * number would go.
	 */
	private String minAltitude = "";
	private String maxAltitude = "";
	/**
	 * One unit string covers both the minimum and the maximum altitude.
	 */
	private String totalAltitudeUnit = "";
	private String minTemperature = "";
	private String maxTemperature = "";
	private String temperatureUnit = "";
	/**
	 * Boxed Floats, so null can mean "never set", unlike the primitive speeds, which start at 0.
	 */
	private Float upElevation = null;
	private Float downElevation = null;

	/**
	 * For example, new TourStatisticsDataModel("?") returns "?" from getMinAltitude until
	 * setMinAltitude is called, while getStartTime returns "".
	 */
	public TourStatisticsDataModel(String unknownKeyword) {
		minAltitude = unknownKeyword;
		maxAltitude = unknownKeyword;
		minTemperature = unknownKeyword;
		maxTemperature = unknownKeyword;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	/**
	 * "HH:MM:SS"
	 */
	public String getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(String totalTime) {
		this.totalTime = totalTime;
	}

	public String getTotalTimeUnit() {
		return totalTimeUnit;
	}

	public void setTotalTimeUnit(String totalTimeUnit) {
		this.totalTimeUnit = totalTimeUnit;
	}

	/**
	 * "HH:MM:SS"
	 */
	public String getMotionTime() {
		return motionTime;
	}

	public void setMotionTime(String motionTime) {
		this.motionTime = motionTime;
	}

	public String getMotionTimeUnit() {
		return motionTimeUnit;
	}

	public void setMotionTimeUnit(String motionTimeUnit) {
		this.motionTimeUnit = motionTimeUnit;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public String getTotalDistanceUnit() {
		return totalDistanceUnit;
	}

	public void setTotalDistanceUnit(String totalDistanceUnit) {
		this.totalDistanceUnit = totalDistanceUnit;
	}

	public float getAverageSpeed() {
		return averageSpeed;
	}

	public void setAverageSpeed(float averageSpeed) {
		this.averageSpeed = averageSpeed;
	}

	public float getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public String getSpeedUnit() {
		return speedUnit;
	}

	public void setSpeedUnit(String speedUnit) {
		this.speedUnit = speedUnit;
	}

	public String getMinAltitude() {
		return minAltitude;
	}

	/**
	 * No check is made, so null or an empty string replaces the unknown keyword as given.
	 */
	public void setMinAltitude(String minAltitude) {
		this.minAltitude = minAltitude;
	}

	public String getMaxAltitude() {
		return maxAltitude;
	}

	public void setMaxAltitude(String maxAltitude) {
		this.maxAltitude = maxAltitude;
	}

	public String getTotalAltitudeUnit() {
		return totalAltitudeUnit;
	}

	public void setTotalAltitudeUnit(String totalAltitudeUnit) {
		this.totalAltitudeUnit = totalAltitudeUnit;
	}

	public String getMinTemperature() {
		return minTemperature;
	}

	public void setMinTemperature(String minTemperature) {
		this.minTemperature = minTemperature;
	}

	public String getMaxTemperature() {
		return maxTemperature;
	}

	public void setMaxTemperature(String maxTemperature) {
		this.maxTemperature = maxTemperature;
	}

	public String getTemperatureUnit() {
		return temperatureUnit;
	}

	public void setTemperatureUnit(String temperatureUnit) {
		this.temperatureUnit = temperatureUnit;
	}


	/**
	 * Passing null returns the field to its "not set" state.
	 */
	public void setUpElevation(Float upElevation) {
		this.upElevation = upElevation;
	}


	public void setDownElevation(Float downElevation) {
		this.downElevation = downElevation;
	}

}
