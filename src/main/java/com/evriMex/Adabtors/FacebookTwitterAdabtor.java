/*
 * Contract for a view that refreshes its social-posting controls given whether tour submission is
 * running, and that supplies its Context and SharedPreferences.
 */
package com.evriMex.Adabtors;

import android.content.Context;
import android.content.SharedPreferences;

public interface FacebookTwitterAdabtor {
	
	public void update_FB_Twitter_Portal_RelatedView(boolean  IsSubmitTourRunning);
	public Context getContext();
	public SharedPreferences  getSharedPrefrences();

}
