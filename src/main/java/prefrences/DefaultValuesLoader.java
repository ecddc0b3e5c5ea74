/*
 * Writes a first-run set of default integer preferences, taking each value from the constant
 * interfaces in this package.
 */
package prefrences;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * This class is used to load default values
 */
public class DefaultValuesLoader {
	private SharedPreferences sharedPref = null;
	private Context cx = null;
	public DefaultValuesLoader(Context cx,SharedPreferences sharedPref){
		this.sharedPref = sharedPref;
		this.cx = cx;
	}
	public void loadDefaultValues() 
	{
		// Defaults apply only when "globalSettings" is missing or stored as the literal string
		// "null"; any other value skips all writes.
		if(sharedPref.getString("globalSettings","null").equals("null")){
			SharedPreferences.Editor editor = sharedPref.edit();
			// Each put is committed immediately, so values persist one at a time on the calling
			// thread.
			editor.putInt("facebook", 1).commit();
			editor.putInt("twitter", 1).commit();
			editor.putInt("fours", 1).commit();
			editor.putInt("gowalla", 1).commit();
			editor.putInt("gpsTracking", GPSTrackingEnum.AUTO).commit();
			editor.putInt("qype", 1).commit();
			editor.putInt("tourSharing", TourSharingEnum.PUBLIC).commit();
			editor.putInt("tourUpdates", TourUpdatesEnum.ONLINE).commit();
			editor.putInt("units", UnitsEnum.KM).commit();
			editor.putInt("wayPointPosting", PostWayPointsEnum.ALL).commit();
			editor.putInt("wiki", OnOffEnum.ON).commit();
		}
		

	}
}
