/*
 * Distance and temperature unit codes whose values overlap, so KM equals CELSIUS and MILES equals
 * FAHRENHEIT.
 */
package prefrences;

public interface UnitsEnum {

	public static final int KM = 1;
	public static final int MILES = 0;
	public static final int FAHRENHEIT = 0;
	public static final int CELSIUS=1;

}
