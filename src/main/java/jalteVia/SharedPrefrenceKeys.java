/*
 * Gathers shared-preference key strings as constants, so every reader and writer of a setting uses
 * one spelling.
 */
package jalteVia;

public class SharedPrefrenceKeys 
{
	public static final String isTourLogSwitchedOn="is_tour_log_switched";
	
	public static final String isAppCrashedBefore="isApp_crashed_before";
	
	public static final String refreshUpdatesNumber="refresh_updates_number";
	
	public static final String lastTourDefaultName="tour_default_name";
}
