/*
 * Callback reporting a live-tracking outcome as a boolean, plus a supplier of the implementer's
 * Context.
 */
package com.evriMex.Adabtors;

import android.content.Context;

  public interface LiveTrackerAdaptor {
	
	 public Context getContext();
	 public void LiveTrackingResult(boolean Success);
	 
}
