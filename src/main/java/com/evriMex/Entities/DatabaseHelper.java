/*
 * Keeps the local SQLite schema for tours, waypoints, categories and related records in step with
 * the entity classes, and hands out the DAOs that read and write them. On a fresh install
 * Android's open helper calls onCreate, which builds the tables one at a time in a fixed order. On
 * an install whose stored version is lower, it calls onUpgrade, which applies each version step
 * the install has not yet seen. Getters create each DAO on first use and keep it in a field, and
 * close drops all of them so the next getter call builds a new one.
 */
package com.evriMex.Entities;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * Opens evriMex.db through ORMLite and hands out one cached DAO per entity. Raising
 * DATABASE_VERSION makes existing installs run onUpgrade, so every schema change needs both a new
 * number and a matching block there.
 */
public class DatabaseHelper extends OrmLiteSqliteOpenHelper {

    // name of the database file
    private static final String DATABASE_NAME = "evriMex.db";
    // any time you make changes to your database objects, you may have to
    // increase the database version
    private static final int DATABASE_VERSION = 13;
    /**
     * Log tag, used only by the upgrade path when creating the new tables fails.
     */
    private static final String debug = "Database_Helper";

    // cached DAO objects, one per table
    private Dao<Tour, Object> tour;
    private Dao<WayPoint, Object> waypoint;
    private Dao<WayPointStatus, Object> waypointStatus;
    private Dao<WayPointComment, Object> waypointComment;
    private Dao<WayPointLocationShared, Object> waypointLocationShared;
    private Dao<WayPointPicture, Object> waypointPicture;
    private Dao<WayPointPOI, Object> waypointPOI;
    private Dao<Weather, Object> weather;
    private Dao<Category, Object> category;
    private Dao<TourNotification, Object> tourNotification;
    private Dao<AroundMeOption, Object> aroundMeOption;
    private Dao<OptionGroup, Object> optionGroup;
    private Dao<Friend, Object> friend;
    private Dao<TourTeamMember, Object> tourTeamMember;

    /**
     * Passing a null cursor factory keeps SQLite's default cursors; the version passed here is
     * what Android compares with the stored version to choose between onCreate and onUpgrade.
     */
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * This is called when the database is first created. Usually you should
     * call createTable statements here to create the tables that will store
     * your data.
     */
    @Override
    public void onCreate(SQLiteDatabase db, ConnectionSource connectionSource) {
        // Tables are created in list order, so if one call throws, the tables after it in this
        // list are not created, and the exception stops here without any log entry.
        try {
            TableUtils.createTable(connectionSource, Category.class);
            TableUtils.createTable(connectionSource, Tour.class);
            TableUtils.createTable(connectionSource, WayPointStatus.class);
            TableUtils.createTable(connectionSource, WayPoint.class);
            TableUtils.createTable(connectionSource, WayPointComment.class);
            TableUtils.createTable(connectionSource, WayPointLocationShared.class);
            TableUtils.createTable(connectionSource, WayPointPOI.class);
            TableUtils.createTable(connectionSource, WayPointPicture.class);
            TableUtils.createTable(connectionSource, Weather.class);
            TableUtils.createTable(connectionSource, OptionGroup.class);
            TableUtils.createTable(connectionSource, AroundMeOption.class);
            TableUtils.createTable(connectionSource, Friend.class);
            TableUtils.createTable(connectionSource, TourTeamMember.class);
        } catch (SQLException e) {

        }
    }

    /**
     * These methods return the Data Access Object so we can access a table. One
     * for each table.
     */

    public Dao<Tour, Object> getTour() throws SQLException {
        // The first call builds the DAO from the helper's connection source, and later calls
        // return that same instance until close clears it; every getter below follows this
        // pattern.
        if (tour == null) {
            tour = BaseDaoImpl.createDao(getConnectionSource(), Tour.class);
        }
        return tour;
    }

    public Dao<WayPoint, Object> getWaypoint() throws SQLException {
        if (waypoint == null) {
            waypoint = BaseDaoImpl.createDao(getConnectionSource(), WayPoint.class);
        }
        return waypoint;
    }

    public Dao<WayPointStatus, Object> getWaypointStatus() throws SQLException {
        if (waypointStatus == null) {
            waypointStatus = BaseDaoImpl.createDao(getConnectionSource(), WayPointStatus.class);
        }
        return waypointStatus;
    }

    public Dao<WayPointComment, Object> getWaypointComment() throws SQLException {
        if (waypointComment == null) {
            waypointComment = BaseDaoImpl.createDao(getConnectionSource(), WayPointComment.class);
        }
        return waypointComment;
    }

    public Dao<WayPointLocationShared, Object> getWaypointLocationShared() throws SQLException {
        if (waypointLocationShared == null) {
            waypointLocationShared = BaseDaoImpl.createDao(getConnectionSource(), WayPointLocationShared.class);
        }
        return waypointLocationShared;
    }

    public Dao<WayPointPicture, Object> getWaypointPicture() throws SQLException {
        if (waypointPicture == null) {
            waypointPicture = BaseDaoImpl.createDao(getConnectionSource(), WayPointPicture.class);
        }
        return waypointPicture;
    }

    public Dao<WayPointPOI, Object> getWaypointPOI() throws SQLException {
        if (waypointPOI == null) {
            waypointPOI = BaseDaoImpl.createDao(getConnectionSource(), WayPointPOI.class);
        }
        return waypointPOI;
    }

    public Dao<Weather, Object> getWeather() throws SQLException {
        if (weather == null) {
            weather = BaseDaoImpl.createDao(getConnectionSource(), Weather.class);
        }
        return weather;
    }

    public Dao<Category, Object> getCategory() throws SQLException {
        if (category == null) {
            category = BaseDaoImpl.createDao(getConnectionSource(), Category.class);
        }
        return category;
    }

    public Dao<TourNotification, Object> getTourNotification() throws SQLException {
        if (tourNotification == null) {
            tourNotification = BaseDaoImpl.createDao(getConnectionSource(), TourNotification.class);
        }
        return tourNotification;
    }

    public Dao<AroundMeOption, Object> getAroundMeOption() throws SQLException {
        if (aroundMeOption == null) {
            aroundMeOption = BaseDaoImpl.createDao(getConnectionSource(), AroundMeOption.class);
        }
        return aroundMeOption;
    }

    public Dao<OptionGroup, Object> getOptionGroup() throws SQLException {
        if (optionGroup == null) {
            optionGroup = BaseDaoImpl.createDao(getConnectionSource(), OptionGroup.class);
        }
        return optionGroup;
    }

    public Dao<Friend, Object> getFriend() throws SQLException {
        if (friend == null) {
            friend = BaseDaoImpl.createDao(getConnectionSource(), Friend.class);
        }
        return friend;
    }

    public Dao<TourTeamMember, Object> getTourTeamMember() throws SQLException {
        if (tourTeamMember == null) {
            tourTeamMember = BaseDaoImpl.createDao(getConnectionSource(), TourTeamMember.class);
        }
        return tourTeamMember;
    }

    /**
     * This is called when your application is upgraded and it has a higher
     * version number. This allows you to adjust the various data to match the
     * new version number.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // A step runs when the stored version is below its number and the target is at or above
        // it, so the steps build on each other in order. An install at version 8 moving to 13 runs
        // the 9, 10, 12 and 13 steps, while one at 11 runs only the 12 and 13 steps.
        if (oldVersion < 8 && newVersion >= 8) {
            // Existing tour rows get NULL in these new columns.
            db.execSQL("ALTER TABLE tour ADD elevationUp FLOAT DEFAULT NULL;");
            db.execSQL("ALTER TABLE tour ADD elevationDown FLOAT DEFAULT NULL;");
        }
        if (oldVersion < 9 && newVersion >= 9) {
            db.execSQL("ALTER TABLE tour ADD minAltitude FLOAT DEFAULT NULL;");
            db.execSQL("ALTER TABLE tour ADD maxAltitude FLOAT DEFAULT NULL;");
            db.execSQL("ALTER TABLE tour ADD minTemperature FLOAT DEFAULT NULL;");
            db.execSQL("ALTER TABLE tour ADD maxTemperature FLOAT DEFAULT NULL;");
            // maxSpeed here, and uploadState in the version 10 step, default to -1 rather than
            // NULL, so rows that existed before the step hold -1 in these columns.
            db.execSQL("ALTER TABLE tour ADD maxSpeed FLOAT DEFAULT -1;");
            db.execSQL("ALTER TABLE tour ADD totalDistance DOUBLE DEFAULT NULL;");
            db.execSQL("ALTER TABLE tour ADD isLiveTracked SMALLINT DEFAULT 0;");
            db.execSQL("ALTER TABLE tour ADD GUID VARCHAR;");
            // Only the table creation is wrapped: a java.sql.SQLException from it is logged with
            // its message and error code, and this catch does not cover the ALTER statements
            // above.
            try {
                TableUtils.createTable(connectionSource, OptionGroup.class);
                TableUtils.createTable(connectionSource, AroundMeOption.class);
                TableUtils.createTable(connectionSource, Friend.class);
                TableUtils.createTable(connectionSource, TourTeamMember.class);
            } catch (SQLException e) {
                Log.d(DatabaseHelper.debug, "Couldn't Upgrade the DB " + e.getLocalizedMessage()
                        + "Code: " + e.getErrorCode());
            }
        }
        if (oldVersion < 10 && newVersion >= 10) {
            db.execSQL("ALTER TABLE tour ADD uploadState SMALLINT DEFAULT -1;");
            db.execSQL("ALTER TABLE tour ADD tourPortalID;");
        }
        // An exception thrown by any statement here ends the block at that point and is ignored,
        // so each later statement in it runs only if every earlier one succeeded.
        if (oldVersion < 12 && newVersion >= 12) {
            try {
                db.execSQL("ALTER TABLE tour ADD minAltitude FLOAT DEFAULT NULL;");
                db.execSQL("ALTER TABLE tour ADD maxAltitude FLOAT DEFAULT NULL;");
                db.execSQL("ALTER TABLE tour ADD minTemperature FLOAT DEFAULT NULL;");
                db.execSQL("ALTER TABLE tour ADD maxTemperature FLOAT DEFAULT NULL;");
                db.execSQL("ALTER TABLE tour ADD maxSpeed FLOAT DEFAULT -1;");
                db.execSQL("ALTER TABLE tour ADD totalDistance DOUBLE DEFAULT NULL;");
                db.execSQL("ALTER TABLE tour ADD isLiveTracked SMALLINT DEFAULT 0;");
                db.execSQL("ALTER TABLE tour ADD GUID VARCHAR;");
                TableUtils.createTable(connectionSource, OptionGroup.class);
                TableUtils.createTable(connectionSource, AroundMeOption.class);
                TableUtils.createTable(connectionSource, Friend.class);
                TableUtils.createTable(connectionSource, TourTeamMember.class);
            } catch (Exception e) {
            }
        }
        // Adds the tour hidden flag with default 0, plus the two category columns that Category
        // maps as checkPauseDistance and checkPauseTime.
        if (oldVersion < 13 && newVersion >= 13) {
            db.execSQL("ALTER TABLE tour ADD isHomeHidden SMALLINT DEFAULT 0;");
            db.execSQL("ALTER TABLE category ADD checkPauseDistance FLOAT DEFAULT NULL;");
            db.execSQL("ALTER TABLE category ADD checkPauseTime FLOAT DEFAULT NULL;");
        }
    }

    /**
     * Close the database connections and clear any cached DAOs.
     */
    @Override
    public void close() {
        // The parent closes the connection first. Clearing every cached DAO afterward means the
        // next getter call creates a DAO again rather than reusing one built before close.
        super.close();
        tour = null;
        waypoint = null;
        waypointStatus = null;
        waypointComment = null;
        waypointLocationShared = null;
        waypointPicture = null;
        waypointPOI = null;
        weather = null;
        category = null;
        tourNotification = null;
        aroundMeOption = null;
        optionGroup = null;
        friend = null;
        tourTeamMember = null;
    }
}
