/*
 * Integer on/off codes, with ON as zero and OFF as one.
 */
package prefrences;

public interface OnOffEnum {

	public static final int ON = 0;
	public static final int OFF = 1;
}
