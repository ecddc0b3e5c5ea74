package com.singleTask;

import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.Weather;
import com.evriMex.TourDBController;

import java.util.ArrayList;
import java.util.List;

/**
 * Computes a tour's aggregates from all of its waypoints at once, for tours recorded before the
 * statistics columns existed (maxSpeed == -1). Same rules as the incremental updates in
 * TourDBController: distance in metres between consecutive waypoints, speed in m/s, altitudes in
 * metres with 0 meaning "no altitude", temperatures in °C from the weather rows.
 */
public class CalculateStatistics {

	private List<WayPoint> waypoints = null;
	private Float maxTempreture = null;
	private Float minTempreture = null;
	private Float maxSpeed = 0.0F;
	private Double totalDistance = 0.0;
	private Float maxAltitude = null;
	private Float minAltitude = null;
	private Float totalUpDistance = 0.0F;
	private Float totalDownDistance = 0.0F;

	/**
	 * waypoints in ascending waypointID order, as getWayPointsForTour returns them; may be null.
	 */
	public CalculateStatistics(List<WayPoint> waypoints) {
		this.waypoints = waypoints;
	}

	public void CalculateAllStatistics() {
		if (waypoints == null || waypoints.size() == 0)
			return;

		WayPoint prevWP = null;
		float lastAltitude = 0;
		ArrayList<Weather> weatherArray = new ArrayList<Weather>();

		for (WayPoint currWP : waypoints) {
			if (prevWP != null) {
				totalDistance += Math.abs(prevWP.getLocationObject().distanceTo(currWP.getLocationObject()));
			}

			if (currWP.getLocationSpeed() > maxSpeed) {
				maxSpeed = currWP.getLocationSpeed();
			}

			// an altitude of 0 is no altitude, it neither bounds nor moves the walk
			if (currWP.getLocationAltitude() != 0) {
				float altitude = (float) currWP.getLocationAltitude();
				if (minAltitude == null || maxAltitude == null) {
					minAltitude = altitude;
					maxAltitude = altitude;
				} else {
					if (lastAltitude > altitude)
						totalDownDistance += lastAltitude - altitude;
					else if (lastAltitude < altitude)
						totalUpDistance += altitude - lastAltitude;

					if (altitude < minAltitude)
						minAltitude = altitude;
					if (altitude > maxAltitude)
						maxAltitude = altitude;
				}
				lastAltitude = altitude;
			}

			TourDBController.getInstance().getWeatherForWayPoint(weatherArray, currWP.getWaypointID());
			prevWP = currWP;
		}

		for (Weather weather : weatherArray) {
			float temperature = weather.getWeatheTemperature();
			if (minTempreture == null || temperature < minTempreture)
				minTempreture = temperature;
			if (maxTempreture == null || temperature > maxTempreture)
				maxTempreture = temperature;
		}
	}

	/**
	 * °C, null when the tour has no weather.
	 */
	public Float getMaxTempreture() {
		return maxTempreture;
	}

	public Float getMinTempreture() {
		return minTempreture;
	}

	/**
	 * m/s, 0 when there is no speed.
	 */
	public Float getMaxSpeed() {
		return maxSpeed;
	}

	/**
	 * metres
	 */
	public Double getTotalDistance() {
		return totalDistance;
	}

	/**
	 * metres, null when no waypoint has an altitude.
	 */
	public Float getMaxAltitude() {
		return maxAltitude;
	}

	public Float getMinAltitude() {
		return minAltitude;
	}

	/**
	 * elevation gain in metres
	 */
	public Float getTotalUpDistance() {
		return totalUpDistance;
	}

	/**
	 * elevation loss in metres
	 */
	public Float getTotalDownDistance() {
		return totalDownDistance;
	}

}
