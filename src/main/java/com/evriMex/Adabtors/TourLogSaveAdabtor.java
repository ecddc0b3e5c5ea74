/*
 * Describes a pending tour-log save: getSaveType is meant to return START_TOUR_SAVE, END_TOUR_SAVE
 * or ORDINAL_SAVE, alongside the tour and the activity entry to update.
 */
package com.evriMex.Adabtors;

import com.evriMex.Entities.Tour;
import com.evriMex.serviceModel.TourActivitiesDataModel;

public interface TourLogSaveAdabtor {
	public final static int START_TOUR_SAVE=1;
	public final static int END_TOUR_SAVE=2;
	public final static int ORDINAL_SAVE=3;

	public TourActivitiesDataModel getOrdinalDataToUpdate();
	public Tour getTourDataToUpdate();
	public int getSaveType();
	
}
