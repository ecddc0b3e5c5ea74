/*
 * Integer codes for waypoint posting targets, from NONE (0) to ALL (3).
 */
package prefrences;

public interface PostWayPointsEnum {

	public static final int NONE = 0;
	public static final int TWITTER = 1;
	public static final int FB = 2;
	public static final int ALL = 3;
	
}
