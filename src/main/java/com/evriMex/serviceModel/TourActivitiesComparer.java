/*
 * Orders tour activities by their timestamp, either oldest first or newest first, for use in
 * sorting.
 */
package com.evriMex.serviceModel;

import java.util.Comparator;

public class TourActivitiesComparer implements Comparator<TourActivitiesDataModel> {

	private int greaterValue = 0;
	private int lessValue = 0;

	/**
	 * With ascending true, an earlier timestamp gives -1, so a sort puts 1000 before 2000. With
	 * false, the signs flip.
	 */
	public TourActivitiesComparer(boolean ascending) {
		if (ascending) {
			greaterValue = 1;
			lessValue = -1;
		} else {
			greaterValue = -1;
			lessValue = 1;
		}
	}

	@Override
	public int compare(TourActivitiesDataModel first,
			TourActivitiesDataModel second) {
		// Compares the long timestamps instead of subtracting them, so the result can't overflow
		// an int. Equal timestamps give 0.
		return first.getTimestamp() < second.getTimestamp() ? lessValue : (first
				.getTimestamp() > second.getTimestamp() ? greaterValue : 0);
	}
}
