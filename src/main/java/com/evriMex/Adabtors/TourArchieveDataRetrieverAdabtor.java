/*
 * Callback through which a list of Tour records is handed to the implementer, which also supplies
 * a Context.
 */
package com.evriMex.Adabtors;

import android.content.Context;

import com.evriMex.Entities.Tour;

import java.util.List;

public interface TourArchieveDataRetrieverAdabtor {
	public void setRetrievedData(List<Tour> retrievedData);
	public Context getContext();
}
