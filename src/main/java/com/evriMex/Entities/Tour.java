/*
 * Defines the persisted tour record that ORMLite maps to the "tour" table, with integer codes for
 * the tour's lifecycle state and upload state. A tour row holds identity, free-text comments,
 * timestamps, share flags, counters and running elevation, altitude, temperature, speed and
 * distance figures. Several display strings (durations, averages, units, native distance) have no
 * database annotation, so they exist only in memory. Callers accumulate elevation and distance
 * through the Add/addTo methods, which add to the stored totals rather than replace them, and
 * drive the tour through its states with setTourState.
 */
package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.Date;

@DatabaseTable(tableName = "tour")
public class Tour {
	/**
	 * Lifecycle codes stored in tourState; the values are not in lifecycle order (started is 4,
	 * paused 1, resumed 3, finished 2), so compare against these names rather than relying on
	 * numeric ordering.
	 */
	public final static int TOUR_STARTED =4;
	public final static int TOUR_PAUSED =1;
	public final static int TOUR_RESUMED =3;
	public final static int TOUR_FINISHED =2;
	
	/**
	 * Extra states beside the basic four, one for a pause forced by battery and one for an
	 * automatic resume; they take codes 5 and 6 so they never collide with codes 1 to 4.
	 */
	public final static int TOUR_BATTERY_PAUSED =5;
	public final static int TOUR_AUTO_RESUME =6;
	
	/**
	 * Codes stored in uploadState; -1 matches that column's default, so a freshly created tour
	 * counts as not uploaded at all until a caller records progress.
	 */
	public final static int ONLY_GPX_UPLOADED =0;
	public final static int TOUR_TOTALY_NOT_UPLOADED =-1;
	
	/**
	 * Assigned by ORMLite when the row is created, so it reads 0 on a new object until the insert
	 * has run.
	 */
	@DatabaseField(generatedId = true)
	private int tourID;
	@DatabaseField
	private String tourName;
	@DatabaseField
	private String tourIDString;
	@DatabaseField
	private String tourStartComment;
	@DatabaseField
	private String tourEndComment;
	
	@DatabaseField
	private String tourPortalID;
	
	@DatabaseField
	private String tourCategory;
	@DatabaseField
	private String tourPicture;
	@DatabaseField
	private Date tourStartDate;
	
	@DatabaseField
	private boolean isPortalShared;
	@DatabaseField
	private boolean isFBShared;
	@DatabaseField
	private boolean isTWShared;
	
	@DatabaseField
	private Float elevationUp;
	@DatabaseField
	private Float elevationDown;
	@DatabaseField
	private Float minAltitude;
	@DatabaseField
	private Float maxAltitude;
	@DatabaseField
	private Float minTemperature;
	@DatabaseField
	private Float maxTemperature;
	
	/**
	 * The column default of 0 applies at the database level, while the in-memory Float stays null
	 * until set, so getMaxSpeed can return null on an object that has never been saved.
	 */
	@DatabaseField(defaultValue="0")
	private Float maxSpeed;
	@DatabaseField
	private boolean isHomeHidden;
	
	
	@DatabaseField
	private Double totalDistance;
	
	/**
	 * Without a DatabaseField annotation this unit is never stored, so every tour loaded from the
	 * table starts again at "kms".
	 */
	private String totalDistanceUnit="kms";

	@DatabaseField
	private String GUID;
	
	@DatabaseField
	private boolean isLiveTracked;
	
	
	@DatabaseField
	private String tourPrivacy;
	
	
	/**
	 * This and the other unannotated strings below hold formatted figures only for the lifetime of
	 * this object; after a reload they fall back to "0" or an empty unit.
	 */
	private String totalDurationTime = "0";
	/**
	 * Accumulated paused time is stored as a plain long; the code does not fix its unit, so
	 * readers and writers must agree on it.
	 */
	@DatabaseField
	private long tourTotalPausedTime;
	/**
	 * Start of the current or most recent pause, kept in the table so a pause survives a restart
	 * of the process.
	 */
	@DatabaseField
	private Date tourLastPausedTime;
	private String inMotionTime="0";
	private String avgAltitude="0";
	private String avgAltitudeUnit="";
	private String avgSpeed="0";
	private String speedUnit="";
	
	@DatabaseField
	private int tourWayPointCount;
	@DatabaseField
	private int tourPOICount;
	@DatabaseField
	private int tourCommentCont;
	@DatabaseField
	private int tourPictureCount;
	@DatabaseField
	private int tourLocationSharedCount;
	
	@DatabaseField
	private Date tourEndDate;
	/**
	 * Holds one of the TOUR_ lifecycle constants above; nothing here checks that the value is one
	 * of them.
	 */
	@DatabaseField
	private int tourState;
	
	@DatabaseField
	private boolean tourAutoGPS;
	
	/**
	 * Holds ONLY_GPX_UPLOADED, TOUR_TOTALY_NOT_UPLOADED or any other integer a caller writes; the
	 * default of -1 means not uploaded.
	 */
	@DatabaseField(defaultValue="-1")
	private int uploadState;
	
	/**
	 * Separate persisted boolean beside uploadState; the two are set independently and nothing
	 * here keeps them consistent.
	 */
	@DatabaseField
	private boolean tourIsUpload;
	
	
	/**
	 * Unpersisted copies of distance and unit, kept apart from totalDistance and
	 * totalDistanceUnit; they reset to "kms" and "0" on every load.
	 */
	private String totalDistanceUnitNative ="kms";
	private String totalDistanceNative ="0";

	
	public Float getElevationUp() {
		return elevationUp;
	}
	public void setElevationUp(Float elevationUp) {
		this.elevationUp = elevationUp;
	} 
	/**
	 * Treats a null total as zero before adding, so the first call on a new tour works: null then
	 * 12.5 gives 12.5, then 3.0 gives 15.5. A null argument still throws, because += unboxes it.
	 */
	public void AddElevationUp(Float elevationUp) {
		if(this.elevationUp == null)
			this.elevationUp = 0F;
		
		this.elevationUp += elevationUp;
	} 
	
	
	public Float getElevationDown() {
		return elevationDown;
	}
	public void setElevationDown(Float elevationDown) {
		this.elevationDown = elevationDown;
	} 
	/**
	 * Same null-as-zero accumulation as AddElevationUp, applied to descent: null plus 4.0 gives
	 * 4.0, then plus 1.5 gives 5.5.
	 */
	public void AddElevationDown(Float elevationDown) {
		if(this.elevationDown == null)
			this.elevationDown = 0F;
		
		this.elevationDown += elevationDown;
	} 
	public Float getMaxSpeed() {
		return maxSpeed;
	}
	public void setMaxSpeed(Float maxSpeed) {
		this.maxSpeed = maxSpeed;
	}
	public Float getMinAltitude() {
		return minAltitude;
	}
	public void setMinAltitude(Float minAltitude) {
		this.minAltitude = minAltitude;
	}
	public Float getMaxAltitude() {
		return maxAltitude;
	}
	public void setMaxAltitude(Float maxAltitude) {
		this.maxAltitude = maxAltitude;
	}
	public Float getMinTemperature() {
		return minTemperature;
	}
	public void setMinTemperature(Float minTemperature) {
		this.minTemperature = minTemperature;
	}
	public Float getMaxTemperature() {
		return maxTemperature;
	}
	public void setMaxTemperature(Float maxTemperature) {
		this.maxTemperature = maxTemperature;
	}
	public Double getTotalDistance() {
		return totalDistance;
	}
	public void setTotalDistance(Double totalDistance) {
		this.totalDistance = totalDistance;
	}
	/**
	 * Adds to the stored distance without replacing it; the current value is unboxed, so
	 * setTotalDistance must have run first or the call throws.
	 */
	public void addToTotalDistance(Double totalDistance) {
		this.totalDistance += totalDistance;
	}

	public boolean isHomeHidden() {
		return isHomeHidden;
	}
	public void setHomeHidden(boolean isHomeHidden) {
		this.isHomeHidden = isHomeHidden;
	}
	
	
	 public String getGUID() {
		        return GUID;
	 }
	 
	 public void setGUID(String GUID) {
		        this.GUID = GUID;
	}
	 
	 
	 public boolean isLiveTracked() {
			return isLiveTracked;
		}
		public void setLiveTracked(boolean isLiveTracked) {
			this.isLiveTracked = isLiveTracked;
		}
	 
	
	public int getTourID() {
		return tourID;
	}
	/**
	 * Setters that return this allow chained building, e.g. new
	 * Tour().setTourName(n).setTourState(TOUR_STARTED); the void setters elsewhere cannot sit in
	 * such a chain.
	 */
	public Tour setTourID(int tourID) {
		this.tourID = tourID;
		return this;
	}
	public boolean isTourAutoGPS() {
		return tourAutoGPS;
	}
	public Tour setTourAutoGPS(boolean tourAutoGPS) {
		this.tourAutoGPS = tourAutoGPS;
		return this;
	}
	public String getTourCategory() {
		return tourCategory;
	}
	public void setTourCategory(String tourCategory) {
		this.tourCategory = tourCategory;
	}
	public String getTourStartComment() {
		return tourStartComment;
	}
	public Tour setTourStartComment(String tourStartComment) {
		this.tourStartComment = tourStartComment;
		return this;
	}
	public String getTourEndComment() {
		return tourEndComment;
	}
	public Tour setTourEndComment(String tourEndComment) {
		this.tourEndComment = tourEndComment;
		return this;
	}
	public int getTourCommentCont() {
		return tourCommentCont;
	}
	public Tour setTourCommentCont(int tourCommentCont) {
		this.tourCommentCont = tourCommentCont;
		return this;
	}
	public Date getTourEndDate() {
		return tourEndDate;
	}
	public Tour setTourEndDate(Date tourEndDate) {
		this.tourEndDate = tourEndDate;
		return this;
	}
	public String getTourIDString() {
		return tourIDString;
	}
	public Tour setTourIDString(String tourIDString) {
		this.tourIDString = tourIDString;
		return this;
	}
	
	public boolean isTourIsUpload() {
		return tourIsUpload;
	}
	public Tour setTourIsUpload(boolean tourIsUpload) {
		this.tourIsUpload = tourIsUpload;
		return this;
	}
	public Date getTourLastPausedTime() {
		return tourLastPausedTime;
	}
	public Tour setTourLastPausedTime(Date tourLastPausedTime) {
		this.tourLastPausedTime = tourLastPausedTime;
		return this;
	}
	public int getTourLocationSharedCount() {
		return tourLocationSharedCount;
	}
	public Tour setTourLocationSharedCount(int tourLocationSharedCount) {
		this.tourLocationSharedCount = tourLocationSharedCount;
		return this;
	}
	public String getTourName() {
		return tourName;
	}
	public Tour setTourName(String tourName) {
		this.tourName = tourName;
		return this;
	}
	public String getTourPicture() {
		return tourPicture;
	}
	public Tour setTourPicture(String tourPicture) {
		this.tourPicture = tourPicture;
		return this;
	}
	public int getTourPictureCount() {
		return tourPictureCount;
	}
	public Tour setTourPictureCount(int tourPictureCount) {
		this.tourPictureCount = tourPictureCount;
		return this;
	}
	public int getTourPOICount() {
		return tourPOICount;
	}
	public Tour setTourPOICount(int tourPOICount) {
		this.tourPOICount = tourPOICount;
		return this;
	}
	public float getTourRate() {
		return tourRate;
	}
	public Tour setTourRate(float tourRate) {
		this.tourRate = tourRate;
		return this;
	}
	public Date getTourStartDate() {
		return tourStartDate;
	}
	public Tour setTourStartDate(Date tourStartDate) {
		this.tourStartDate = tourStartDate;
		return this;
	}
	public int getTourState() {
		return tourState;
	}
	/**
	 * Writes the raw code with no transition check, so any state can follow any other; callers
	 * decide which moves are allowed.
	 */
	public Tour setTourState(int tourState) {
		this.tourState = tourState;
		return this;
	}
	public long getTourTotalPausedTime() {
		return tourTotalPausedTime;
	}
	public Tour setTourTotalPausedTime(long tourTotalPausedTime) {
		this.tourTotalPausedTime = tourTotalPausedTime;
		return this;
	}
	public int getTourWayPointCount() {
		return tourWayPointCount;
	}
	public Tour setTourWayPointCount(int tourWayPointCount) {
		this.tourWayPointCount = tourWayPointCount;
		return this;
	}
	/**
	 * Persisted rating; it is declared after the methods but is still an ordinary mapped column
	 * like the fields above.
	 */
	@DatabaseField
	private float tourRate;
	
	
	public boolean isPortalShared() {
		return isPortalShared;
	}
	public void setPortalShared(boolean isPortalShared) {
		this.isPortalShared = isPortalShared;
	}
	public boolean isFBShared() {
		return isFBShared;
	}
	public void setFBShared(boolean isFBShared) {
		this.isFBShared = isFBShared;
	}
	public boolean isTWShared() {
		return isTWShared;
	}
	public void setTWShared(boolean isTWShared) {
		this.isTWShared = isTWShared;
	}
	
	
	public String getTotalDistanceUnit() {
		return totalDistanceUnit;
	}
	public void setTotalDistanceUnit(String totalDistanceUnit) {
		this.totalDistanceUnit = totalDistanceUnit;
	}
	public String getTotalDurationTime() {
		return totalDurationTime;
	}
	public void setTotalDurationTime(String totalDurationTime) {
		this.totalDurationTime = totalDurationTime;
	}
	public String getInMotionTime() {
		return inMotionTime;
	}
	public void setInMotionTime(String inMotionTime) {
		this.inMotionTime = inMotionTime;
	}
	public String getAvgAltitude() {
		return avgAltitude;
	}
	public void setAvgAltitude(String avgAltitude) {
		this.avgAltitude = avgAltitude;
	}
	public String getAvgAltitudeUnit() {
		return avgAltitudeUnit;
	}
	public void setAvgAltitudeUnit(String avgAltitudeUnit) {
		this.avgAltitudeUnit = avgAltitudeUnit;
	}
	public String getAvgSpeed() {
		return avgSpeed;
	}
	public void setAvgSpeed(String avgSpeed) {
		this.avgSpeed = avgSpeed;
	}
	public String getSpeedUnit() {
		return speedUnit;
	}
	public void setSpeedUnit(String speedUnit) {
		this.speedUnit = speedUnit;
	}
	public String getTotalDistanceNative() {
		return totalDistanceNative;
	}
	public void setTotalDistanceNative(String totalDistanceNative) {
		this.totalDistanceNative = totalDistanceNative;
	}
	public String getTotalDistanceUnitNative() {
		return totalDistanceUnitNative;
	}
	public void setTotalDistanceUnitNative(String totalDistanceUnitNative) {
		this.totalDistanceUnitNative = totalDistanceUnitNative;
	}
	public String getTourPrivacy() {
		return tourPrivacy;
	}
	public Tour setTourPrivacy(String tourPrivacy) {
		this.tourPrivacy = tourPrivacy;
		return this;
	}
	
	public String getTourPortalID() {
		return tourPortalID;
	}
	public void setTourPortalID(String tourPortalID) {
		this.tourPortalID = tourPortalID;
	}
	

	public int getUploadState() {
		return uploadState;
	}
	/**
	 * Takes any integer; the ONLY_GPX_UPLOADED and TOUR_TOTALY_NOT_UPLOADED constants are the
	 * values defined in this class.
	 */
	public void setUploadState(int uploadState) {
		this.uploadState = uploadState;
	}

}
