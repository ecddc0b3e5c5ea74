/*
 * Stores, per tour, whether a low-battery notification should be raised, in the
 * "tour_notification" table. The unique foreign key on tour allows at most one such row for each
 * tour.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tour_notification")
public class TourNotification {
	@DatabaseField(generatedId = true)
	private int tourNotificationID;
	@DatabaseField
	private boolean isToNotifyBatteryLow;
	
	/**
	 * Stored as the tour's id column; unique means a second row for the same tour fails on insert,
	 * and a loaded Tour carries only its id unless it is refreshed.
	 */
	@DatabaseField(foreign = true
			   , unique = true
			  )
	private Tour tour;
	public int getTourNotificationID() {
		return tourNotificationID;
	}
	public void setTourNotificationID(int tourNotificationID) {
		this.tourNotificationID = tourNotificationID;
	}
	public Tour getTour() {
		return tour;
	}
	public void setTour(Tour tour) {
		this.tour = tour;
	}
	public boolean isToNotifyBatteryLow() {
		return isToNotifyBatteryLow;
	}
	public void setToNotifyBatteryLow(boolean isToNotifyBatteryLow) {
		this.isToNotifyBatteryLow = isToNotifyBatteryLow;
	}
}
