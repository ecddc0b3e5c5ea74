/*
 * Integer codes for GPS tracking mode: AUTO is one, WAYPOINT is zero.
 */
package prefrences;

public interface GPSTrackingEnum {

	public static final int AUTO = 1;
	public static final int WAYPOINT =0;
}
