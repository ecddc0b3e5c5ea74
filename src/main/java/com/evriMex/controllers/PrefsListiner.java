/*
 * Listens for changes and clicks on the Prefs screen. onPreferenceChange treats every preference
 * it watches as a ListPreference with string values. It finds the new value's index, updates the
 * summary through Prefs and, for most keys, stores that index under the same key in the
 * "globalSettings" shared preferences. For fours, facebook, twitter and qype, index 1 clears the
 * stored credentials, with a cookie clear or a logout for some of them. Any other index opens that
 * service's authentication activity. onPreferenceClick uses the key to open a browser page, the
 * tutorial, the imprint, the feature registration screen or a database extraction.
 */
package com.evriMex.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.Log;

import jalteVia.JalteVia;

import com.evriMex.CustomBrowserActivity;
import com.evriMex.DBServiceTasks.ExtractDB;
import com.evriMex.FacebookAuthentication;
import com.evriMex.FoursquareAuthentication;
import com.evriMex.ImprintActivity;
import com.evriMex.Prefs;
import com.evriMex.QypeAuthentication;
import com.evriMex.R;
import com.evriMex.RegisterForExtraFeatures;
import com.evriMex.TutorialActivity;
import com.evriMex.TwitterAuthentication;

public class PrefsListiner implements Preference.OnPreferenceChangeListener, Preference.OnPreferenceClickListener {

private Prefs prefActivity;
/**
 * Kept in a field so the OK button's listener can dismiss the dialog.
 */
private AlertDialog alert;
private final static String debug = "PREFS_LISTENER";

	public PrefsListiner(Prefs prefObj){

		prefActivity = prefObj;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {

		// Throws ClassCastException if this listener is attached to a preference that is not a
		// ListPreference.
		ListPreference lPref = (ListPreference) preference;
		String newVal = (String) newValue;
		// The index comes from the entry values: with values {"0","1"} and newVal "1", index is 1.
		// A value not in the list gives -1, and -1 is stored as it is.
		int index = lPref.findIndexOfValue(newVal);

		String prefKey = preference.getKey();
		if(prefKey.equals("tourSharing")){
			prefActivity.setTourSharingSummary(newVal);
			
			setGlobalSettingsInt("tourSharing", index);
				
			
		}else if(prefKey.equals("units")){
			prefActivity.setUnitsSummary(newVal);
			setGlobalSettingsInt("units", index);
			
		}else if(prefKey.equals("temp_unit")){
			prefActivity.setTempUnitSummary(newVal);
			setGlobalSettingsInt("temp_unit", index);
			
		}else if (prefKey.equals("batteryMonitor")){
			prefActivity.setBatteryMonitorSummary(newVal);
			setGlobalSettingsInt("batteryMonitor", index);
			
		}else if (prefKey.equals("pushNotification")){
			prefActivity.setPushNotificationSummary(newVal);
			setGlobalSettingsInt("pushNotification", index);

		}else if(prefKey.equals("fours")){
			// will call foursquare activity

			prefActivity.setGenericSummary(lPref, newVal);
			// Index 1 drops the saved code and clears cookies for the service's first URL, so the
			// next sign-in starts fresh.
			if(index == 1){
				
				removeGlobalSettings("foursquareAuthCode");
				JalteVia.clearCookies(prefActivity.getApplicationContext(),
						FoursquareAuthentication.firstURL);
			}
			
			// Any index other than 1, including -1, opens the authentication screen.
			if(index != 1)
				prefActivity.startActivity(new Intent(prefActivity.getApplicationContext(), FoursquareAuthentication.class));
			prefActivity.setGenericSummary(lPref, newVal);
			setGlobalSettingsInt("fours", index);
			
		}else if(prefKey.equals("facebook")){
			
			// Index 1 removes the saved code and logs out through FacebookAuthentication.
			if(index == 1){
				removeGlobalSettings("facebookAuthCode");
				// will logout
				FacebookAuthentication.callFacebookLogout(prefActivity);
			}
			
			if (index != 1)
			{
				// will call fb activity
				prefActivity.startActivity(new Intent(prefActivity.getApplication(), FacebookAuthentication.class));
				
			}

			prefActivity.setGenericSummary(lPref, newVal);
			setGlobalSettingsInt("facebook", index);
			
		}else if(prefKey.equals("twitter")){
			
			// Both the key and its secret are removed, then cookies for the first link are
			// cleared.
			if(index == 1){
				// clear authentication key so next time will reauthenticate
				removeGlobalSettings("twitterAuthenticationKey");
				removeGlobalSettings("twitterAuthenticationKeySecret");
				JalteVia.clearCookies(prefActivity.getApplicationContext(),
						TwitterAuthentication.firstLink);
				
			}
			
			
			if (index != 1)
			{
				// will call twitter activity
					
					prefActivity.startActivity(new Intent(prefActivity.getApplication(), TwitterAuthentication.class));
				
			}
			
			prefActivity.setGenericSummary(lPref, newVal);
			setGlobalSettingsInt("twitter", index);
			
		}else if(prefKey.equals("qype")){
			// Index 1 removes the key and secret only, with no cookie clear or logout.
			if(index == 1){
				removeGlobalSettings("qypeAuthenticationKey");
				removeGlobalSettings("qypeAuthenticationKeySecret");
			}
			if(index != 1)
				prefActivity.startActivity(new Intent(prefActivity.getApplication(), QypeAuthentication.class));
			prefActivity.setGenericSummary(lPref, newVal);
			setGlobalSettingsInt("qype", index);
			
		}else if(prefKey.equals("wiki")){
			// The wiki choice is stored without opening any activity.
			setGlobalSettingsInt("wiki", index);
			
			prefActivity.setGenericSummary(lPref, newVal);
			
		}else{
			// Keys not handled above only get a new summary, and nothing is written to
			// globalSettings.
			prefActivity.setGenericSummary(lPref, newVal);
		}

		// Returning true for every key lets Android save the new value to the preference's own
		// storage as well.
		return true;
	}


	/**
	 * Shows a dialog that cannot be cancelled and has a single OK button, which closes it through
	 * the alert field.
	 */
	private void ExplainLiveTracking(){
		AlertDialog.Builder builder = new AlertDialog.Builder(prefActivity);
		builder.setMessage(prefActivity.getResources().getString(R.string.explain_live_tracking))
		       .setCancelable(false)
		       .setPositiveButton(prefActivity.getResources().getString(R.string.ok_text)
		    		   , new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                alert.dismiss();
		           }
		       });
		
		alert = builder.create();
		alert.show();
	}
	
	/**
	 * Values go to the "globalSettings" file, which is separate from the preference's own storage.
	 * commit writes synchronously, and its result is ignored.
	 */
	public void setGlobalSettingsInt(String globSettings, int settingVal){
		
		prefActivity.getSharedPreferences("globalSettings", Context.MODE_PRIVATE).edit()
		.putInt(globSettings, settingVal).commit();
	}
	
	public void setGlobalSettingsString(String globSettings, String settingVal){
		
		prefActivity.getSharedPreferences("globalSettings", Context.MODE_PRIVATE).edit()
		.putString(globSettings, settingVal).commit();
	}
	
	/**
	 * Returns true when no string is stored under the key, because the default is "null", or when
	 * the stored string is literally "null".
	 */
	private boolean isGlobalSettings(String globSettings){
		
		return (prefActivity.getSharedPreferences("globalSettings", Context.MODE_PRIVATE).
				getString(globSettings, "null").equals("null"));
	}
	
	/**
	 * Returns false if removal throws, and the callers in this class ignore the result.
	 */
	private boolean removeGlobalSettings(String globSettings){
		try {
			
			prefActivity.getSharedPreferences("globalSettings", Context.MODE_PRIVATE).edit()
			.remove(globSettings).commit();
			return true;
		}catch (Exception e) {
			return false;
		}
		
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		Log.d(debug, "inside click listener");
		String prefKey = preference.getKey();
		if(prefKey.equals("policyPref"))
		{
			// CustomBrowserActivity receives the page to open in the "url_key" extra.
			prefActivity.startActivity(new Intent(prefActivity, CustomBrowserActivity.class)
			.putExtra("url_key", prefActivity.getString(R.string.policy_link)));
		}else if (prefKey.equals("servTermsPref"))
		{
			prefActivity.startActivity(new Intent(prefActivity, CustomBrowserActivity.class)
			.putExtra("url_key", prefActivity.getString(R.string.service_terms_link)));
		}else if (prefKey.equals("FAQPref"))
		{
			// will show links to FAQ
			prefActivity.startActivity(new Intent(prefActivity, CustomBrowserActivity.class)
			.putExtra("url_key", prefActivity.getString(R.string.FAQ_link)));
		}
		else if (prefKey.equals("FullTutorialPref")) {
			// isUpdate false with isSetting true picks the full tutorial, and UpdateTutorialPref
			// below sends isUpdate true.
			Intent startIntent = new Intent(prefActivity,TutorialActivity.class);
			startIntent.putExtra("isUpdate", false);
			startIntent.putExtra("isSetting", true);

			prefActivity.startActivity(startIntent);
		} else if (prefKey.equals("UpdateTutorialPref")) {
			Intent startIntent = new Intent(prefActivity,TutorialActivity.class);
			startIntent.putExtra("isUpdate", true);
			startIntent.putExtra("isSetting", true);

			prefActivity.startActivity(startIntent);
		} else if (prefKey.equals("imprintPref")){
			// will show imprint text
			prefActivity.startActivity(new Intent(prefActivity, ImprintActivity.class));
			
		}else if (prefKey.equals("extractDB")){
			
			// The progress dialog is passed to ExtractDB, which runs asynchronously.
			ProgressDialog processDialog = ProgressDialog.show(prefActivity, "", prefActivity.getString(R.string.loading_text));
			ExtractDB extractDB = new ExtractDB(processDialog, prefActivity);
			extractDB.execute();
		}
		
		else if (prefKey.equals("FunFeatures")){
			
			prefActivity.startActivity(new Intent(prefActivity.getApplicationContext(), RegisterForExtraFeatures.class));
		}
		
		// The click counts as handled for every key, including keys that match no branch.
		return true;
	}

}
