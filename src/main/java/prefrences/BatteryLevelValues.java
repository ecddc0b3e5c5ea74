/*
 * Battery-level constants spaced five apart, from zero up to twenty.
 */
package prefrences;

public interface BatteryLevelValues {

	public static final int ZERO = 0;
	public static final int FIVE = 5;
	public static final int TEN  = 10;
	public static final int FIFTEEN = 15;
	public static final int TWENTY=20;
}
