/*
 * Callback through which a TourStatisticsDataModel is handed to the implementer.
 */
package com.evriMex.Adabtors;

import com.evriMex.serviceModel.TourStatisticsDataModel;

public interface TourStatisticsDataRetrieverAdaptor {
	public void setREtrievedData(TourStatisticsDataModel statisticsData);

}
