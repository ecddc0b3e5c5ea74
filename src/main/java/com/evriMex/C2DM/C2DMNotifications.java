/*
 * Hands out notification ids for push messages from a single shared instance, starting at 3 and
 * rising by one per notification. The counter lets dismissAllC2DMNotifications cancel every id
 * issued since the last reset, then start again at 3.
 */
package com.evriMex.C2DM;

import android.content.Context;
import android.content.Intent;

import jalteVia.JalteVia;

import com.evriMex.R;

public class C2DMNotifications {

	private static C2DMNotifications notifications = null;
	private int minID;
	private C2DMNotifications() {
		resetID();
	}

	public static C2DMNotifications getInstance() {
		if (notifications == null) {
			notifications = new C2DMNotifications();
		}
		return notifications;
	}
	private void resetID(){
		minID = 3;
	}
	public void addNotification(Context cx, String title, String message,
			Intent intent) {
		JalteVia.showNotification(cx, cx.getString(R.string.app_name), message, intent,minID);
		minID++;	
	}

	public void dismissAllC2DMNotifications(Context cx) {
		// Covers ids 3 to minID minus 1, exactly those issued since the last reset.
		for(int i=3 ; i<minID ; i++){
			JalteVia.dismissANotification(cx, i);
		}
		resetID();
	}
}
