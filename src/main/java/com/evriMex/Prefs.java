/*
 * Shows the app's settings screen and offers static readers for the same settings. Settings are
 * kept as integers and booleans in the private "globalSettings" store. onCreate loads the
 * preference layout and adds two battery entries built in code. For each list it converts the
 * stored integer into one of the list's display strings, then sets the summary from that value's
 * index, and then attaches one PrefsListiner for changes and clicks. The static helpers decode the
 * integers with per-setting rules: toggles treat 1 as off, while units, temperature, push and the
 * battery monitor treat 0 as the first choice. onDestroy can resume a tour that was paused for low
 * battery.
 */
package com.evriMex;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.BatteryManager;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;

import jalteVia.JalteVia;

import com.evriMex.C2DM.C2DMController;
import com.evriMex.controllers.PrefsListiner;

/**
 * Settings screen of the application. Also offers static helpers to read the
 * stored settings from the global settings.
 */
public class Prefs extends PreferenceActivity {
	/**
	 * Each key below is used both to find a preference on this screen and to read the same setting
	 * as an integer from globalSettings.
	 */
	public static final String WAYPOINT_POSTING = "wayPointPosting";
	public static final String TOUR_SHARING = "tourSharing";
	public static final String TOUR_UPDATES = "tourUpdates";
	public static final String UNITS = "units";
	public static final String GPS_TRACKING = "gpsTracking";
	public static final String LIVE_TRACKING = "liveTracking";
	public static final String TEMPRETURE_UNIT = "temp_unit";
	/** Field to store the push notification pref value */
	public static final String PUSH_NOTIFICATION = "pushNotification";
	/** Field to store the battery monitor pref value */
	public static final String BATTERY_MONITOR_KEY = "batteryMonitor";
	/** store battery level pref value **/
	public static final String BATTERY_LEVEL_KEY = "BatteryMinLevel";
	/** store notice battery low bar pref value **/
	public static final String NOTIFY_BATTERY_LOW = "notify_battery_low";

	public static final String IMPRINT_KEY = "imprintPref";
	public static final String POLICY_KEY = "policyPref";
	public static final String SERVICE_TERMS = "servTermsPref";
	public static final String EXTRACT_DBS_KEY = "extractDB";
	public static final String CURRENT_TOUR_ID = "current_tour_id";
	public static final String FUN_FEATURES_KEY = "FunFeatures";
	public static final String UPDATE_TUTORIAL_KEY = "UpdateTutorialPref";
	public static final String FULL_TUTORIAL_KEY = "FullTutorialPref";
	public static final String FAQ_KEY = "FAQPref";

	/**
	 * Enable-flag keys for the social and place toggles. detectIsOn reads them, where a stored 1
	 * means off and anything else means on.
	 */
	public static final String QYPE_ENABLE_FLAG = "qype";
	public static final String GOWALLA_ENABLE_FLAG = "gowalla";
	public static final String TWITTER_ENABLE_FLAG = "twitter";
	public static final String FACEBOOK_ENABLE_FLAG = "facebook";
	public static final String WIKI_ENABLE_FLAG = "wiki";
	public static final String FOURSQUARE_ENABLE_FLAG = "fours";
	/**
	 * Boolean keys recording the sharing targets last picked. They are read by the
	 * detect...LastChosen helpers and written by setLastChosenOption.
	 */
	public static final String TWITTER_LAST_CHOSEN = "twitter_last_chosen";
	public static final String FACEBOOK_LAST_CHOSEN = "facebook_last_chosen";
	public static final String PORTAL_POST_LAST_CHOSEN = "portal_post_last_chosen";

	/**
	 * Defaults follow the encoding of the reader they feed. With detectIsOn, DEFAULT_WIKI 0 reads
	 * as on and the other toggle defaults of 1 read as off. DEFAULT_WAYPOINT_POSTING 3 is the
	 * 'both on' code of getPostWayPointSetting.
	 */
	public static final int DEFAULT_FACEBOOK = 1;
	public static final int DEFAULT_TOUR_UPDATES = 1;
	public static final int DEFAULT_TWITTER = 1;
	public static final int DEFAULT_QYPE = 1;
	public static final int DEFAULT_GOWALLA = 1;
	public static final int DEFAULT_WIKI = 0;
	public static final int DEFAULT_FOURSQUARE = 1;
	public static final int DEFAULT_WAYPOINT_POSTING = 3;
	public static final int DEFAULT_TOUR_SHARING = 2;
	public static final int DEFAULT_UNITS = 1;
	public static final int DEFAULT_TEMPRETURE_UNIT = 1;
	public static final int DEFAULT_PUSH_NOTIFICATION_STATE = 1;
	public static final boolean DEFAULT_BATTERY_LOW_STATE = true;
	public static final int DEFAULT_BATTERY_MONITOR = 0;

	public static final int DEFAULT_LIVE_TRACKING = 1;
	public static final int DEFAULT_GPS_TRACKING = 1;
	/**
	 * Minimum battery percentage used by getBatteryLevelValue when no level is stored.
	 */
	public static final int DEFAULT_BATTERYLEVEL = 20;

	private static final String debug = "Prefs";
	private PrefsListiner listener;
	private ListPreference units;
	private ListPreference tempreture;
	private ListPreference tourSharing;
	private ListPreference push;
	private ListPreference twitter;
	private ListPreference qype;
	private ListPreference wiki;
	private ListPreference fours;
	private ListPreference facebook;
	private ListPreference batteryMonitor;
	/**
	 * Seek-bar entry for the minimum battery level. It is built in onCreate and its summary is
	 * updated through setBatteryLevelSummary.
	 */
	BatterySeekBarPreference BatteryLevel;

	/**
	 * Handle on globalSettings. It is set in onCreate, and checkForAuthCode fetches it itself if
	 * it is still null.
	 */
	private SharedPreferences sharedPrefs;

	@Override
	public void onCreate(Bundle savedInstance) {

		super.onCreate(savedInstance);
		// The layout must be inflated before the findPreference calls below, or they return null
		// and the casts and calls that follow fail.
		addPreferencesFromResource(R.xml.prefs);
		sharedPrefs = this.getSharedPreferences("globalSettings",
				Context.MODE_PRIVATE);
		// the preferes listener
		listener = new PrefsListiner(this);

		tourSharing = (ListPreference) findPreference(Prefs.TOUR_SHARING);
		// The value must be set before the summary is built, because the summary step reads
		// tourSharing.getValue() and looks up its index.
		setTourSharingValue(sharedPrefs);
		setTourSharingSummary(tourSharing.getValue());
		tourSharing.setOnPreferenceChangeListener(listener);

		units = (ListPreference) findPreference(Prefs.UNITS);
		setUnitsValue(sharedPrefs);
		setUnitsSummary(units.getValue());
		units.setOnPreferenceChangeListener(listener);

		// Temperature
		tempreture = (ListPreference) findPreference(Prefs.TEMPRETURE_UNIT);
		setTempUnitValue(sharedPrefs);
		setTempUnitSummary(tempreture.getValue());
		tempreture.setOnPreferenceChangeListener(listener);

		// Battery Monitor
		PreferenceCategory prefsCategoryOne = (PreferenceCategory) this
				.findPreference("prefs_categoryOne");
		// The battery monitor list is built in code, with the same array used for both its entries
		// and its values. Index 0 is 'on' and index 1 is 'off', which is the order
		// setBatteryMonitorSummary expects.
		batteryMonitor = new ListPreference(this);
		batteryMonitor.setTitle(this
				.getString(R.string.prefs_battery_monitorTitle));
		batteryMonitor.setKey(Prefs.BATTERY_MONITOR_KEY);
		batteryMonitor.setSummary(R.string.prefs_battery_monitor_on);
		batteryMonitor.setEntries(R.array.prefs_battery_monitor);
		batteryMonitor.setEntryValues(R.array.prefs_battery_monitor);
		prefsCategoryOne.addPreference(batteryMonitor);
		// Runs after the preference is added to its category, so the stored state replaces the
		// 'on' summary set above.
		setBatteryMonitorValue(sharedPrefs);
		setBatteryMonitorSummary(batteryMonitor.getValue());
		batteryMonitor.setOnPreferenceChangeListener(listener);
		
		BatteryLevel = new BatterySeekBarPreference(this, null);
		BatteryLevel.setTitle(this.getString(R.string.prefs_batteryLevelTitle));
		BatteryLevel.setKey(Prefs.BATTERY_LEVEL_KEY);
		// The summary shows the seek bar's current value as plain text.
		BatteryLevel.setSummary(BatteryLevel.getValue() + "");
		prefsCategoryOne.addPreference(BatteryLevel);

		// PushNotification
		push = (ListPreference) findPreference(Prefs.PUSH_NOTIFICATION);
		setPushNotificationValue(sharedPrefs);
		// Besides setting the summary, this registers or unregisters push messaging, so opening
		// the screen repeats the registration matching the stored value.
		setPushNotificationSummary(push.getValue());
		push.setOnPreferenceChangeListener(listener);

		wiki = (ListPreference) findPreference(Prefs.WIKI_ENABLE_FLAG);
		wiki.setOnPreferenceChangeListener(listener);
		// The wiki toggle needs no stored auth code and takes its state from the flag alone. With
		// the default of 0 it reads as on.
		boolean tmpIsOn = detectIsOn(sharedPrefs, WIKI_ENABLE_FLAG,
				DEFAULT_WIKI);
		setOnOffSettingsValue(tmpIsOn, wiki);
		setGenericSummary(wiki, wiki.getValue());

		fours = (ListPreference) findPreference(Prefs.FOURSQUARE_ENABLE_FLAG);
		fours.setOnPreferenceChangeListener(listener);
		// Without a stored code this forces the list to off and asks the listener to record 1.
		// detectIsOn then reads the stored flag, and setOnOffSettingsValue sets the value shown.
		checkForAuthCode(fours, "foursquareAuthCode");
		tmpIsOn = detectIsOn(sharedPrefs, FOURSQUARE_ENABLE_FLAG,
				DEFAULT_FOURSQUARE);
		setOnOffSettingsValue(tmpIsOn, fours);
		setGenericSummary(fours, fours.getValue());

		facebook = (ListPreference) findPreference(Prefs.FACEBOOK_ENABLE_FLAG);
		facebook.setOnPreferenceChangeListener(listener);
		checkForAuthCode(facebook, "facebookAuthCode");
		tmpIsOn = detectIsOn(sharedPrefs, FACEBOOK_ENABLE_FLAG,
				DEFAULT_FACEBOOK);
		setOnOffSettingsValue(tmpIsOn, facebook);
		setGenericSummary(facebook, facebook.getValue());

		twitter = (ListPreference) findPreference(Prefs.TWITTER_ENABLE_FLAG);
		twitter.setOnPreferenceChangeListener(listener);
		checkForAuthCode(twitter, "twitterAuthenticationKey");
		tmpIsOn = detectIsOn(sharedPrefs, TWITTER_ENABLE_FLAG, DEFAULT_TWITTER);
		setOnOffSettingsValue(tmpIsOn, twitter);
		setGenericSummary(twitter, twitter.getValue());

		qype = (ListPreference) findPreference(Prefs.QYPE_ENABLE_FLAG);
		qype.setOnPreferenceChangeListener(listener);
		checkForAuthCode(qype, "qypeAuthenticationKey");
		tmpIsOn = detectIsOn(sharedPrefs, QYPE_ENABLE_FLAG, DEFAULT_QYPE);
		setOnOffSettingsValue(tmpIsOn, qype);
		setGenericSummary(qype, qype.getValue());

		Preference customPref = (Preference) findPreference(POLICY_KEY);
		customPref.setOnPreferenceClickListener(listener);

		customPref = (Preference) findPreference(SERVICE_TERMS);
		customPref.setOnPreferenceClickListener(listener);

		customPref = (Preference) findPreference(FAQ_KEY);
		customPref.setOnPreferenceClickListener(listener);

		customPref = (Preference) findPreference(FULL_TUTORIAL_KEY);
		customPref.setOnPreferenceClickListener(listener);

		customPref = (Preference) findPreference(UPDATE_TUTORIAL_KEY);
		customPref.setOnPreferenceClickListener(listener);

		customPref = (Preference) findPreference(IMPRINT_KEY);
		customPref.setOnPreferenceClickListener(listener);

		customPref = (Preference) findPreference(EXTRACT_DBS_KEY);
		customPref.setOnPreferenceClickListener(listener);

		customPref = (Preference) findPreference(FUN_FEATURES_KEY);
		customPref.setOnPreferenceClickListener(listener);

		// Test mode, when the stored boolean under JalteVia.TestMode is set, turns off all five
		// social toggles and shows a prompt offering registration.
		SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE);
		boolean inTestMode = sh.getBoolean(JalteVia.TestMode,false);

		if (inTestMode) {
			qype.setEnabled(false);
			twitter.setEnabled(false);
			facebook.setEnabled(false);
			fours.setEnabled(false);
			wiki.setEnabled(false);
			showAlert(this,
					this.getResources().getString(R.string.register_need_message));
		}


	}

	@Override
	protected void onDestroy() {
		// Calling registerReceiver with a null receiver returns the last sticky battery broadcast
		// without registering anything. EXTRA_LEVEL defaults to 0 if that extra is absent.
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		int level = registerReceiver(null, ifilter).getIntExtra(
				BatteryManager.EXTRA_LEVEL, 0);
		SharedPreferences sharedPrefs = this.getSharedPreferences(
				"globalSettings", Context.MODE_PRIVATE);
		// Passing true makes the threshold 0 while the monitor is off, so every level meets it.
		// With the monitor on and a threshold of 20, a level of 35 resumes the tour and a level of
		// 12 does not.
		int newValueInt = getBatteryLevelValue(sharedPrefs, true);
		// tour state 5: tour paused because of low battery
		if (TourDBController.getInstance().getTourState() == 5
				&& newValueInt <= level) {
			// The resume goes through the main menu only if one exists, so with none, nothing is
			// resumed here.
			MainMenu mainmenu = CMTActivityBase.getMainMenu();
			if (mainmenu != null) {
				mainmenu.BatteryResume();
			}
		}
		super.onDestroy();

	}

	public void showAlert(Context cx, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cx);
		// Not cancelable, so the user must pick a button. OK only closes the dialog, while the
		// register button closes it and opens the login screen.
		builder.setCancelable(false)
				.setMessage(message)
				.setPositiveButton(R.string.ok_text,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
							}
						})
				.setNegativeButton(R.string.popup_register_now,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								dialog.dismiss();
								openLoginPage();
							}
						});
		AlertDialog alert = builder.create();
		alert.show();
	}

	private void openLoginPage() {
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
	}

	/**
	 * Called when the Activity becomes visible.
	 */
	@Override
	public void onResume() {
		super.onResume();

		// Refreshes summaries after returning, for example from the login screen, where auth codes
		// may have changed.
		setGenericSummary(wiki, wiki.getValue());

		// The summary is rebuilt only when no code is stored, since then checkForAuthCode has just
		// forced the value to off. If a code exists, the summary from onCreate or the listener is
		// kept.
		if (checkForAuthCode(fours, "foursquareAuthCode") == false) {
			setGenericSummary(fours, fours.getValue());
		}
		if (checkForAuthCode(facebook, "facebookAuthCode") == false) {
			setGenericSummary(facebook, facebook.getValue());
		}

		if (checkForAuthCode(twitter, "twitterAuthenticationKey") == false) {
			setGenericSummary(twitter, twitter.getValue());
		}

		if (checkForAuthCode(qype, "qypeAuthenticationKey") == false) {
			setGenericSummary(qype, qype.getValue());
		}

	}

	/**
	 * Returns true when a code is stored under the given settings key. Otherwise it forces the
	 * list to its off string, records 1 through the listener and returns false.
	 */
	public boolean checkForAuthCode(ListPreference list, String settings) {
		boolean z = false;
		if (sharedPrefs == null) {
			sharedPrefs = this.getSharedPreferences(
					"globalSettings", Context.MODE_PRIVATE);
		}
		String offStr = this.getResources().getString(
				R.string.prefs_listArrayVerboseOff);
		// without a stored auth code the option is forced off
		if (sharedPrefs.getString(settings, "null").equals("null")) {
			list.setValue(offStr);
			// 1 is the stored value that detectIsOn reads as off.
			listener.setGlobalSettingsInt(list.getKey(), 1);
			z = false;
		} else {
			z = true;
		}
		return z;
	}

	public void setTourSharingValue(SharedPreferences sh) {
		if (tourSharing != null) {
			// Stored 0, 1 and 2 map to private, friends and public. Any other value leaves
			// strValue empty, and that empty string is set as the list value.
			int value = Prefs.getTourSharingSetting(sh);
			String strValue = "";
			switch (value) {
			case 0:
				strValue = this.getResources().getString(
						R.string.prefs_tourSharingVerbosePrivate);
				break;
			case 1:
				strValue = this.getResources().getString(
						R.string.prefs_tourSharingVerboseFreinds);
				break;
			case 2:
				strValue = this.getResources().getString(
						R.string.prefs_tourSharingVerbosePublic);
				break;
			}
			tourSharing.setValue(strValue);
		}

	}

	public void setTourSharingSummary(String newVal) {
		// findIndexOfValue gives the position in the list's entry values, so the order of that
		// resource array must match these cases. A value that is not found (-1) leaves the summary
		// unchanged.
		switch (tourSharing.findIndexOfValue(newVal)) {
		case 0:
			tourSharing.setSummary(R.string.prefs_tourSharingVerbosePrivate);
			break;
		case 1:
			tourSharing.setSummary(R.string.prefs_tourSharingVerboseFreinds);
			break;
		case 2:
			tourSharing.setSummary(R.string.prefs_tourSharingVerbosePublic);
			break;
		}
	}

	public void setUnitsValue(SharedPreferences sh) {
		if (units != null) {
			// Stored 0 means miles. A missing value defaults to 1, so the list shows kilometres.
			boolean value = isMilesUnit(sh);
			String strValue;
			if (value) {
				strValue = this.getResources().getString(
						R.string.prefs_unitsVerboseMiles);
			} else {
				strValue = this.getResources().getString(
						R.string.prefs_unitsVerboseKm);
			}
			units.setValue(strValue);
		}
	}

	public void setUnitsSummary(String newVal) {
		// Index 0 shows miles and index 1 shows kilometres, the same order setUnitsValue relies
		// on.
		switch (units.findIndexOfValue(newVal)) {
		case 0:
			units.setSummary(R.string.prefs_unitsVerboseMiles);
			break;
		case 1:
			units.setSummary(R.string.prefs_unitsVerboseKm);
			break;
		}
	}

	// Temperature
	public void setTempUnitValue(SharedPreferences sh) {
		if (tempreture != null) {
			// Stored 0 means Fahrenheit. The default of 1 shows Celsius.
			boolean value = isFahrenheitUnit(sh);
			String strValue;
			if (value) {
				strValue = this.getResources().getString(
						R.string.prefs_tempVerboseFahrenheit);
			} else {
				strValue = this.getResources().getString(
						R.string.prefs_tempVerboseCelsius);
			}
			tempreture.setValue(strValue);
		}
	}

	// Temperature
	public void setTempUnitSummary(String newVal) {
		switch (tempreture.findIndexOfValue(newVal)) {
		case 0:
			tempreture.setSummary(R.string.prefs_tempVerboseFahrenheit);
			break;
		case 1:
			tempreture.setSummary(R.string.prefs_tempVerboseCelsius);
			break;
		}
	}

	public void setBatteryMonitorValue(SharedPreferences sh) {
		if (batteryMonitor != null) {
			// The monitor reads as on when the stored value is 0, and 0 is also the default, so a
			// fresh install shows it as on.
			boolean value = isBatteryMonitorOn(sh);
			String strValue;
			if (value) {
				strValue = this.getResources().getString(
						R.string.prefs_battery_monitor_on);
			} else {
				strValue = this.getResources().getString(
						R.string.prefs_battery_monitor_off);
			}
			batteryMonitor.setValue(strValue);
		}
	}

	public void setBatteryMonitorSummary(String newVal) {
		switch (batteryMonitor.findIndexOfValue(newVal)) {
		case 0:
			batteryMonitor.setSummary(R.string.prefs_battery_monitor_on);
			break;
		case 1:
			batteryMonitor.setSummary(R.string.prefs_battery_monitor_off);
			break;
		}
	}

	public void setPushNotificationValue(SharedPreferences sh) {
		if (push != null) {
			// Push is on only for a stored 0. A missing value defaults to 1, so push shows as off.
			boolean value = isPushNotificatinOn(sh);
			String strValue;
			if (value) {
				strValue = this.getResources().getString(
						R.string.prefs_pushVerboseOn);
			} else {
				strValue = this.getResources().getString(
						R.string.prefs_pushVerboseOff);
			}
			push.setValue(strValue);
		}
	}

	/** Updates the summary and (un)registers for push messages. */
	public void setPushNotificationSummary(String newVal) {
		// Index 0 registers and index 1 unregisters. A value that is not found does neither and
		// leaves the summary unchanged.
		switch (push.findIndexOfValue(newVal)) {
		case 0:
			C2DMController.register(this);
			push.setSummary(R.string.prefs_pushVerboseOn);
			break;
		case 1:
			C2DMController.unRegister(this);
			push.setSummary(R.string.prefs_pushVerboseOff);
			break;
		}
	}

	public void setBatteryLevelSummary(String newVal) {
		BatteryLevel.setSummary(newVal);
	}

	/**
	 * Puts the list on the shared on or off string used by all the toggles. A null list is
	 * skipped.
	 */
	public void setOnOffSettingsValue(boolean isOn, ListPreference prefList) {
		if (prefList != null) {
			String strValue;
			if (isOn) {
				strValue = this.getResources().getString(
						R.string.prefs_listArrayVerboseOn);
			} else {
				strValue = this.getResources().getString(
						R.string.prefs_listArrayVerboseOff);
			}
			prefList.setValue(strValue);
		}
	}

	public void setGenericSummary(ListPreference lPref, String value) {
		// Shared summary for on/off/auto lists. Entry value index 0 is on, 1 is off and 2 is auto.
		switch (lPref.findIndexOfValue(value)) {
		case 0:
			lPref.setSummary(R.string.prefs_listArrayVerboseOn);
			break;
		case 1:
			lPref.setSummary(R.string.prefs_listArrayVerboseOff);
			break;
		case 2:
			lPref.setSummary(R.string.prefs_listArrayVerboseAuto);
			break;
		}
	}

	/**
	 * detects if the argument is set to on (any stored value other than 1).
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * @param key
	 *            The key which should be determined with respect to set value.
	 * @param defaultValue
	 *            The default Value to check
	 * @return TRUE OR FALSE
	 */
	public static boolean detectIsOn(SharedPreferences sh, String key,
			int defaultValue) {
		// getInt throws if the key holds a value of another type. The catch then applies the same
		// rule to the default, so stored 5 reads as on, 1 as off, and a mistyped value with a
		// default of 0 as on.
		try {
			int isValue = sh.getInt(key, defaultValue);
			if (isValue != 1) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			if (defaultValue != 1) {
				return true;
			} else {
				return false;
			}
		}
	}

	/**
	 * gets the waypoint posting setting from the facebook and twitter flags.
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * @return 3 both on, 2 only facebook, 1 only twitter, 0 none
	 */
	public static int getPostWayPointSetting(SharedPreferences sh) {
		// Combines the two flags: both on gives 3, only the FACEBOOK flag gives 2, only the
		// TWITTER flag gives 1, neither gives 0. For example, FACEBOOK on and TWITTER off returns
		// 2 from the inner branch.
		try {
			boolean isFacebookOn = detectIsOn(sh, FACEBOOK_ENABLE_FLAG,
					DEFAULT_FACEBOOK);
			boolean isTwitterOn = detectIsOn(sh, TWITTER_ENABLE_FLAG,
					DEFAULT_TWITTER);
			if (isFacebookOn == false || isTwitterOn == false) {
				if (isFacebookOn) {
					return 2;
				} else if (isTwitterOn == false) {
					return 0;
				} else {
					return 1;
				}
			} else {
				return 3;
			}

		} catch (Exception e) {
			// Any failure counts as both on.
			return 3;
		}
	}

	/**
	 * gets the tour sharing setting.
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * 
	 * @return the stored tour sharing value, 2 by default
	 */
	public static int getTourSharingSetting(SharedPreferences sh) {

		try {
			// A missing or mistyped value falls back to 2, the same number as
			// DEFAULT_TOUR_SHARING.
			return sh.getInt(Prefs.TOUR_SHARING, 2);
		} catch (Exception e) {
			return 2;
		}
	}

	/**
	 * detects if posting to facebook or twitter is enabled.
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * @param key
	 *            The key which should be determined with respect to set value.
	 * @return TRUE OR FALSE
	 */
	public static boolean detectIsFaceBookOrTwitterEnabled(
			SharedPreferences sh, String key) {
		// Decodes getPostWayPointSetting instead of reading the flag directly. Codes 3 and 2
		// include the FACEBOOK flag, and 3 and 1 include the TWITTER flag. Any other key returns
		// false.
		boolean isEbanbled = false;
		int postWayPointValue = getPostWayPointSetting(sh);
		if (key.equals(FACEBOOK_ENABLE_FLAG)) {
			if (postWayPointValue == 3 || postWayPointValue == 2) {
				isEbanbled = true;
			} else {
				isEbanbled = false;
			}
		} else if (key.equals(TWITTER_ENABLE_FLAG)) {
			if (postWayPointValue == 3 || postWayPointValue == 1) {
				isEbanbled = true;
			} else {
				isEbanbled = false;
			}
		}

		boolean propagateShareStatusUpdate = isEbanbled;
		return propagateShareStatusUpdate;
	}

	/**
	 * detects if the miles unit is set.
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * 
	 * @return TRUE OR FALSE
	 */
	public static boolean isMilesUnit(SharedPreferences sh) {
		try {
			// True only for a stored 0. A missing value (1) or a mistyped one gives kilometres.
			return (sh.getInt(Prefs.UNITS, 1) == 0);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * detects if the GPS option on status is set.
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * 
	 * @return TRUE OR FALSE
	 */
	public static boolean isAutoGPSOption(SharedPreferences sh) {
		try {
			// Stored 1 means automatic. It is also the default, and a read failure counts as
			// automatic too.
			return (sh.getInt(Prefs.GPS_TRACKING, 1) == 1);
		} catch (Exception e) {
			return true;
		}
	}

	/**
	 * detects if the Fahrenheit option on status is set.
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * 
	 * @return TRUE OR FALSE
	 */
	public static boolean isFahrenheitUnit(SharedPreferences sh) {
		try {
			// True only for a stored 0. A missing value or a read error means Celsius.
			return (sh.getInt(Prefs.TEMPRETURE_UNIT, 1) == 0);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * detects if the Push Notification option on status is set.
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * 
	 * @return TRUE OR FALSE
	 */
	public static boolean isPushNotificatinOn(SharedPreferences sh) {
		try {
			// True only for a stored 0. A missing value or a read error reads as off.
			return (sh.getInt(Prefs.PUSH_NOTIFICATION, 1) == 0);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * detects if the Battery Monitor option on status is set.
	 * 
	 * @param sh
	 *            The Global Settings which keep some Values for tourSharing,
	 *            units etc...
	 * 
	 * @return TRUE OR FALSE
	 */
	public static boolean isBatteryMonitorOn(SharedPreferences sh) {
		try {
			// Stored 0, including the missing-value default, means on. A read failure also counts
			// as on.
			return (sh.getInt(Prefs.BATTERY_MONITOR_KEY, 0) == 0);

		} catch (Exception e) {
			return true;
		}
	}
	/**
	 * use to get user choice for battery min level.
	 * @param sh
	 * 			The prefs.
	 * @param Noticemonitor
	 * 			if we care if the bar is show or not
	 * @return the minimum battery level, 0 if the monitor is off and cared about
	 */
	public static int getBatteryLevelValue(SharedPreferences sh, boolean Noticemonitor) {
		// When the caller cares about the monitor and it is off, the threshold is 0, so no level
		// is low. Otherwise the stored level is used, defaulting to 20, whether or not the monitor
		// is on. This getInt has no catch.
		if ((Noticemonitor) && (!isBatteryMonitorOn(sh)))
			return 0;
		else
		return sh.getInt(Prefs.BATTERY_LEVEL_KEY,
					Prefs.DEFAULT_BATTERYLEVEL);

	}

	/**
	 * Returns false when tour sharing is 0. Otherwise it returns the stored last choice for the
	 * FACEBOOK or TWITTER key, falling back to whether that target is enabled. Other keys give
	 * false.
	 */
	public static boolean detectIsFaceBookOrTwitterLastChosen(
			SharedPreferences sh, String key) {

		boolean result = false;
		int tourSharingValue = getTourSharingSetting(sh);

		if (tourSharingValue != 0) {
			boolean isEnabled = detectIsFaceBookOrTwitterEnabled(sh, key);
			if (key.equals(FACEBOOK_ENABLE_FLAG)) {
				result = sh.getBoolean(FACEBOOK_LAST_CHOSEN, isEnabled);
			} else if (key.equals(TWITTER_ENABLE_FLAG)) {
				result = sh.getBoolean(TWITTER_LAST_CHOSEN, isEnabled);
			}

		}
		return result;

	}

	/**
	 * Returns false when tour sharing is 0. Otherwise it returns the stored last choice, which
	 * defaults to true.
	 */
	public static boolean detectIsPortalPostLastChosen(SharedPreferences sh) {

		boolean result = false;
		int tourSharingValue = getTourSharingSetting(sh);
		if (tourSharingValue != 0) {
			result = sh.getBoolean(PORTAL_POST_LAST_CHOSEN, true);
		}
		return result;
	}

	/**
	 * Writes the boolean and commits it synchronously. Any exception is caught and dropped, so the
	 * caller gets no sign that the write failed.
	 */
	public static void setLastChosenOption(SharedPreferences sh, String key,
			boolean value) {
		try {
			SharedPreferences.Editor editor = sh.edit();
			editor.putBoolean(key, value);
			editor.commit();

		} catch (Exception e) {

		}

	}

}
