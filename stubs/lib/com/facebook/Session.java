// Stand-in for com.facebook.Session (Facebook SDK 3): a sign-in session. The stand-in signs nobody in and
// caches no token, so a session never changes state and no status callback is ever due.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class Session {
	private static Session activeSession = null;

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	Session() {
	}

	public static Session getActiveSession() {
		return activeSession;
	}

	static void setActiveSession(Session session) {
		activeSession = session;
	}

	/** Opens a session from a cached token; the stand-in has none, so it returns null. */
	public static Session openActiveSessionFromCache(Context context) {
		return null;
	}

	/** No sign-in activity is ever started, so no result is Facebook's. */
	public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
