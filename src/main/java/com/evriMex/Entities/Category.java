/*
 * Maps one row of the category table through ORMLite: a named category with GPS accuracy, minimum
 * distance and pause-check settings, read and written through setters that return the same object.
 * DatabaseHelper creates this table first in onCreate and adds the two pause-check columns when it
 * upgrades an install from below version 13.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "category")
public class Category {

    /**
     * Fixed name strings for the known categories; this class never checks that categoryName holds
     * one of them, so matching a stored name to a constant is left to callers.
     */
    public static final String BICYCLE_CATEGORY = "Bicycle";
    public static final String BIKE_CATEGORY = "Motorbike";
    public static final String CAMPER_CATEGORY = "Camper";
    public static final String TRAIN_CATEGORY = "Train";
    public static final String WALKING_CATEGORY = "Walking";

    public static final String INLINESKATES_CATEGORY = "InlineSkates";
    public static final String SKI_CATEGORY = "Ski";
    public static final String SNOWBOARD_CATEGORY = "Snowboard";
    public static final String SKIING_CROSS_COUNTRY_CATEGORY = "CrossCountry";
    public static final String HORSERIDING_CATEGORY = "HorseRiding";
    public static final String SCOOTER_CATEGORY = "Scooter";
    public static final String QUAD_BIKE_CATEGORY = "Quad";
    public static final String OLDTIMER_CATEGORY = "Oldtimer";
    public static final String MOUNTAIN_BIKE_CATEGORY = "Mountainbike";
    public static final String HIKING_CATEGORY = "Hiking";
    public static final String CONVERTIBLE_CATEGORY = "Convertible";
    public static final String CAR_CATEGORY = "Car";
    public static final String TRUCK_CATEGORY = "Truck";
    public static final String SEGWAY_CATEGORY = "Segway";
    public static final String Bus_CATEGORY = "Bus";
    public static final String FLIGHT_CATEGORY = "Flight";
    public static final String BOAT_CATEGORY = "Boat";

    @DatabaseField
    private String categoryName;
    /**
     * ORMLite fills this id when the row is first created through a DAO, so a new Category keeps 0
     * here until it has been saved.
     */
    @DatabaseField(generatedId = true)
    private int categoryID;
    @DatabaseField
    private float categoryGPSAccuracy;
    @DatabaseField
    private float categoryMinDistance;
    /**
     * Both pause-check columns were added by the version 13 upgrade with a NULL default, so rows
     * saved before that upgrade start without stored values for them.
     */
    @DatabaseField
    private float checkPauseDistance;
    @DatabaseField
    private float checkPauseTime;

    public int getCategoryID() {
        return categoryID;
    }

    /**
     * Every setter returns this, so a category can be built in one chain, for example new
     * Category().setCategoryName(CAR_CATEGORY).setCategoryMinDistance(5f).
     */
    public Category setCategoryID(int categoryID) {
        this.categoryID = categoryID;
        return this;
    }

    public float getCategoryGPSAccuracy() {
        return categoryGPSAccuracy;
    }

    public Category setCategoryGPSAccuracy(float categoryGPSAccuracy) {
        this.categoryGPSAccuracy = categoryGPSAccuracy;
        return this;
    }

    public float getCategoryMinDistance() {
        return categoryMinDistance;
    }

    public Category setCategoryMinDistance(float categoryMinDistance) {
        this.categoryMinDistance = categoryMinDistance;
        return this;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public Category setCategoryName(String categoryName) {
        this.categoryName = categoryName;
        return this;
    }

    public float getCheckPauseDistance() {
        return checkPauseDistance;
    }

    public Category setCheckPauseDistance(float checkPauseDistance) {
        this.checkPauseDistance = checkPauseDistance;
        return this;
    }

    public float getCheckPauseTime() {
        return checkPauseTime;
    }

    public Category setCheckPauseTime(float checkPauseTime) {
        this.checkPauseTime = checkPauseTime;
        return this;
    }
}
