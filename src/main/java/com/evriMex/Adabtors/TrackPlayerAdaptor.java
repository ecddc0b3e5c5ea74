/*
 * Contract for a track player view: START, PREV, NEXT and END name playback steps, and the
 * implementer shows the current activity, takes grouped activity data, updates its view and
 * exposes its Activity.
 */
package com.evriMex.Adabtors;

import android.app.Activity;

import com.evriMex.serviceModel.TourActivitiesDataModel;

import java.util.List;

public interface TrackPlayerAdaptor {

	public static final int START = 0;
	public static final int PREV = 1;
	public static final int NEXT = 2;
	public static final int END = 3;

	public void viewCurrentActivity();

	public Activity getActivity();

	public void updateViewToCurrentPlayed(int action);

	public void setGroupedData(List<TourActivitiesDataModel> newData);

	public void updateView(int direction);

}
