/*
 * Handles C2DM broadcasts, sending registration replies to handleRegistration and pushed messages
 * to handleMessage. A successful registration stores the id through C2DMController and then starts
 * SendC2DMKey to post it to the server. A failed one clears the asked flag so the user is offered
 * push again. Each pushed message becomes a notification whose tap target depends on whether the
 * application is running.
 */
package com.evriMex.C2DM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import jalteVia.JalteVia;

import com.evriMex.CustomBrowserActivity;
import com.evriMex.MainMenu;
import com.evriMex.R;

public class C2DMReceiver extends BroadcastReceiver {
	private static final String debug = "C2DMReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
			handleRegistration(context, intent);
		} else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
			handleMessage(context, intent);
		}
	}

	private void handleRegistration(Context context, Intent intent) {
		String registration = intent.getStringExtra("registration_id"); 
		// The error extra is checked first, so a reply that carries an error counts as a failure
		// even if it also carries an id.
		if (intent.getStringExtra("error") != null) {
			String error =intent.getStringExtra("error");
			registerationFailed(error,context);
		} else if (intent.getStringExtra("unregistered") != null) {
			// unregistration done, nothing to store
		} else if (registration != null) {
			
			// The id must be stored before the task runs, because SendC2DMKey reads it from
			// preferences rather than taking it as an argument.
			C2DMController.setRegistrationId(context,registration);
			SendC2DMKey task = new SendC2DMKey(context);
			task.execute();

		}
	}

	private void registerationFailed(String error, Context context) {
		// asked again when the main menu next resumes (a receiver cannot show a dialog)
		JalteVia.addBoolToSharedPrefrence(context, JalteVia.ASKED_TO_USE_PUSH_NOTIFY, false);
	}


	private void handleMessage(Context context, Intent intent) {
		String message = intent.getStringExtra("message");
		Intent i ;
		// If the application is closed, the notification opens MainMenu with "pn_handler" set.
		// Otherwise it opens the browser activity on the updates URL.
		if(!JalteVia.isApplicationRunning(context)){
			JalteVia.writeInLogFile(context, false, debug, 
					"handleMessage",
					"recived notiication while application is closed");
			 i = new Intent(context,MainMenu.class);  
			// FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a receiver
			// context, not from an activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("pn_handler", true);
		}else {
			JalteVia.writeInLogFile(context, false, debug, 
					"handleMessage",
					"recived notiication ,application is active");
			
			 i = new Intent(context,CustomBrowserActivity.class);  
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			i.putExtra("url_key", CustomBrowserActivity.UpdatesURL);
			i.putExtra("showUpdates", true);
		}

		// Each message gets a fresh notification id, so earlier message notifications stay
		// visible.
		C2DMNotifications.getInstance().addNotification(context, context.getString(R.string.app_name), message, i);

		intent.getStringExtra("unread");

	}
}
