/*
 * Maps one row of the location_log table through ORMLite: a date string, an activity name, a
 * latitude and longitude pair and an accepted flag, with setters that return this for chaining.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "location_log")
public class LocationLog {

    @DatabaseField(generatedId = true)
    private int ID;
    /**
     * The date is kept as free text and nothing here fixes its format, so ordering or parsing it
     * depends on how callers write it.
     */
    @DatabaseField
    private String date;
    @DatabaseField
    private String activityName;
    @DatabaseField
    private double latitude;
    @DatabaseField
    private double longitude;
    /**
     * Starts as false in a new object, so an entry counts as not accepted unless setAccepted(true)
     * is called.
     */
    @DatabaseField
    private boolean accepted;

    public int getID() {
        return ID;
    }

    public LocationLog setID(int ID) {
        this.ID = ID;

        return this;
    }

    public String getDate() {
        return date;
    }

    public LocationLog setDate(String date) {
        this.date = date;

        return this;
    }

    public String getActivityName() {
        return activityName;
    }

    public LocationLog setActivityName(String activityName) {
        this.activityName = activityName;

        return this;
    }

    public double getLatitude() {
        return latitude;
    }

    public LocationLog setLatitude(double latitude) {
        this.latitude = latitude;

        return this;
    }

    public double getLongitude() {
        return longitude;
    }

    public LocationLog setLongitude(double longitude) {
        this.longitude = longitude;

        return this;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public LocationLog setAccepted(boolean accepted) {
        this.accepted = accepted;

        return this;
    }
}
