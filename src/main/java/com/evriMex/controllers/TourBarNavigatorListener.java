/*
 * Turns horizontal drags into navigation between tour screens. onDown clears the navigated flag,
 * and onScroll then fires at most one navigation per gesture, once the finger has travelled more
 * than 60 pixels sideways from the down point. The adaptor's type picks the target. Type 1 goes
 * right to the log, type 2 goes right to statistics or left to the track, and type 3 goes left to
 * the log. Flings, taps and long presses trigger nothing.
 */
package com.evriMex.controllers;

import android.app.Activity;
import android.content.Intent;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.evriMex.Adabtors.TourBarNavigatorAdaptor;
import com.evriMex.TourLog;
import com.evriMex.TourStatisticsActivity;
import com.evriMex.TourTrackActivity;

public class TourBarNavigatorListener implements GestureDetector.OnGestureListener
{
	private TourBarNavigatorAdaptor navigationNeeder=null;
	private boolean navigated=false;
	/**
	 * Horizontal travel in pixels, measured from the down event to the current event.
	 */
	private static final int SWIPE_MIN_DISTANCE = 60;
	    private static final int SWIPE_MAX_OFF_PATH = 250;
	    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
	
	public TourBarNavigatorListener(TourBarNavigatorAdaptor navigationNeeder)
	{
		this.navigationNeeder=navigationNeeder;
	}
	

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	/**
	 * Returning true lets the gesture detector, through the touch listener, keep the view
	 * receiving the rest of the gesture.
	 */
	@Override
	public boolean onDown(MotionEvent e) {
		navigated=false;
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e) {

	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		
		try {
			// Later scroll events in the same gesture are consumed without navigating again.
			if (navigated) {
				return true;
			}
			// A finger moving left, for example from x 300 to 220, travels 80, which is over 60,
			// so it counts as a left swipe.
			if (e1.getX() - e2.getX() > TourBarNavigatorListener.SWIPE_MIN_DISTANCE) {
				navigated=true;
				handleScrollMotion(false);
				return true;
			}  else if (e2.getX() - e1.getX() > TourBarNavigatorListener.SWIPE_MIN_DISTANCE) {
				navigated=true;
				handleScrollMotion(true);
				return true;
			} 

			
		} catch (Exception e) {
			
		}
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}
	
	/**
	 * Prepares the tour data before leaving, then finishes the current activity and starts the
	 * next one. Only type 2 navigates in both directions; any other combination of type and
	 * direction does nothing.
	 */
	private void handleScrollMotion(boolean right)
	{
		navigationNeeder.prepareTourData();
		Activity currentActivity = navigationNeeder.getBarActivity();
		Intent activityStarter;
		switch (navigationNeeder.getType()) {
			case 1: 
				if (right)
				{
					activityStarter = new Intent(currentActivity, TourLog.class);
					activityStarter.putExtra("NAVIGATION_TYPE","NAVIGATION_SCROLL");
					currentActivity.finish();
					currentActivity.startActivity(activityStarter);
				}
				break;
			case 2:
				if (right)
					activityStarter = new Intent(currentActivity, TourStatisticsActivity.class);
				else
					activityStarter = new Intent(currentActivity, TourTrackActivity.class);
				activityStarter.putExtra("NAVIGATION_TYPE","NAVIGATION_SCROLL");
				currentActivity.finish();
				currentActivity.startActivity(activityStarter);
				break;
			case 3:
				if (!right)
				{
					activityStarter = new Intent(currentActivity, TourLog.class);
					activityStarter.putExtra("NAVIGATION_TYPE","NAVIGATION_SCROLL");
					currentActivity.finish();
					currentActivity.startActivity(activityStarter);
				}
				break;
			default:
				break;
		} 
	}

}
