/*
 * Integer codes for tour update mode: OFFLINE is zero, ONLINE is one.
 */
package prefrences;

public interface TourUpdatesEnum {

	public static final int OFFLINE = 0;
	public static final int ONLINE = 1;
}
