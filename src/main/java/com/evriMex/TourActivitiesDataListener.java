/*
 * Callback for receiving tour activity records together with their waypoints.
 */
package com.evriMex;

import com.evriMex.Entities.WayPoint;
import com.evriMex.serviceModel.TourActivitiesDataModel;

import java.util.List;

public interface TourActivitiesDataListener {
	public void onRetrievedData(List<TourActivitiesDataModel> dataList,
			List<WayPoint> wpOnly);
}
