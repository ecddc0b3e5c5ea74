/*
 * Tour visibility levels as integer codes from private to public, with matching display strings.
 */
package prefrences;

public interface TourSharingEnum {

	public static final int PRIVATE = 0;
	public static final int FRIENDS = 1;
	public static final int PUBLIC = 2;
	
	public static final String PRIVATE_STR = "Private";
	public static final String FRIENDS_STR = "Friends";
	public static final String PUBLIC_STR = "Public";
}
