/*
 * Starts and stops C2DM push registration by sending REGISTER or UNREGISTER service intents to the
 * Google services framework package, and keeps the resulting registration id in the private
 * "globalSettings" preferences. The receiver calls setRegistrationId when a registration reply
 * arrives, and later readers such as SendC2DMKey fetch it back with getRegistrationId.
 */
package com.evriMex.C2DM;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

public class C2DMController {

	public static final String C2DM_REGISTERATION_ID = "c2dm_registeration_id";
	public static final String EXTRA_APPLICATION_PENDING_INTENT = "app";
	public static final String EXTRA_SENDER = "sender";
	public static final String APPLICATION_EMAIL = "sender@mail.example";

	/**
	 * The PendingIntent under "app" lets the C2DM service identify the requesting application, and
	 * "sender" names the account allowed to push messages to it.
	 */
	public static void register(Context cx) {
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(cx, 0, new Intent(), 0));
		registrationIntent.putExtra(EXTRA_SENDER, APPLICATION_EMAIL);
		// Restricting the intent to the services framework package keeps any other service from
		// handling the registration request.
		registrationIntent.setPackage("com.google.android.gsf");
		cx.startService(registrationIntent);
	}

	public static void unRegister(Context cx) {
		Intent unregIntent = new Intent(
				"com.google.android.c2dm.intent.UNREGISTER");
		unregIntent.putExtra(EXTRA_APPLICATION_PENDING_INTENT,
				PendingIntent.getBroadcast(cx, 0, new Intent(), 0));
		unregIntent.setPackage("com.google.android.gsf");
		cx.startService(unregIntent);
	}

	/**
	 * Package-private so only code in this package, such as the receiver, writes the id; commit
	 * writes to disk synchronously.
	 */
	static void setRegistrationId(Context cx, String registrationId) {
		SharedPreferences prefs = cx.getSharedPreferences(
				"globalSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(C2DM_REGISTERATION_ID, registrationId);
		editor.commit();
	}

	public static String getRegistrationId(Context cx) {
		SharedPreferences prefs = cx.getSharedPreferences(
				"globalSettings", Context.MODE_PRIVATE);
		// Returns an empty string when no id was ever stored.
		String registrationId = prefs.getString(C2DM_REGISTERATION_ID, "");
		return registrationId;
	}
	public static void clearRegistrationId(Context cx) {
		SharedPreferences prefs = cx.getSharedPreferences(
				"globalSettings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// Clearing stores an empty string rather than removing the key, so a cleared id and one
		// never set read back the same.
		editor.putString(C2DM_REGISTERATION_ID, "");
		editor.commit();
	}
}
