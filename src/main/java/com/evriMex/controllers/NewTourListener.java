/*
 * Handles clicks on the new-tour submit button, and every path casts the view's context to
 * NewTour, so the button must live in that activity. With the quick-start flag on, it hands a
 * QuickStartController to the activity and starts the GPS fix; otherwise it asks the activity to
 * submit the tour.
 */
package com.evriMex.controllers;

import android.content.Context;
import android.view.View;

import com.evriMex.NewTour;
import com.evriMex.R;

public class NewTourListener implements View.OnClickListener {
	private QuickStartController quickStartController = null;

	private boolean isQuickStartTour = false;
	private final static String debug = "NewTourListener";

	public void setQuickStartTour(boolean isQuickStart) {
		isQuickStartTour = isQuickStart;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.new_tour_submitButton:
			if (isQuickStartTour) {
				// The controller is created once and reused on later clicks, so repeated taps do
				// not build new controllers.
				if (quickStartController == null) {
					quickStartController = new QuickStartController(
							v.getContext());
				}
				((NewTour) v.getContext()).setQuickStartData(quickStartController);
				quickStartController.handleGettingGPSLocation();
			} else {
				Context cx = v.getContext();
				closeNewTourAndLoadTrack(cx);
			}
			break;

		}

	}

	private void closeNewTourAndLoadTrack(Context cx) {
		((NewTour) cx).startSubmitTour();

	}


}
