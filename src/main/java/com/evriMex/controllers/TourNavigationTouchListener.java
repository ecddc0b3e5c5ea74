/*
 * Feeds a view's touch events into a gesture detector built around TourBarNavigatorListener, so
 * that swipes on the view navigate between tour screens.
 */
package com.evriMex.controllers;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.evriMex.Adabtors.TourBarNavigatorAdaptor;

public class TourNavigationTouchListener implements View.OnTouchListener {

	private GestureDetector gestureDetector;


	public TourNavigationTouchListener(TourBarNavigatorAdaptor navigationNeeder) {
		gestureDetector = new GestureDetector(new TourBarNavigatorListener(navigationNeeder));

	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Returns the detector's result. The down event is consumed because onDown returns true.
		return gestureDetector.onTouchEvent(event);
	}
	
}
