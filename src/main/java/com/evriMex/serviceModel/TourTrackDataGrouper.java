/*
 * Collapses a list of tour activities into one entry per run of consecutive items that share a
 * waypoint ID, then hands the result to a TrackPlayerAdaptor. groupData walks the input, and each
 * time the waypoint changes it passes the finished run's index range to addToGroupedList, which
 * builds one entry. A run of one item keeps its own type and data, while a longer run becomes
 * MIXED and holds a list of its items. If the last group's waypoint ID is lower than that of the
 * waypoint given to the constructor, an EMPTY entry for that waypoint is appended.
 */
package com.evriMex.serviceModel;

import android.util.Log;

import com.evriMex.Adabtors.TrackPlayerAdaptor;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class TourTrackDataGrouper {
	private static final String DEBUG = "TourTrackDataGrouper";
	private TrackPlayerAdaptor trackNeeder = null;
	private WayPoint lastWayPoint = null;
	/**
	 * lastWayPoint may be null, and then no trailing EMPTY entry is added.
	 */
	public TourTrackDataGrouper(TrackPlayerAdaptor adaptor , WayPoint lastWayPoint)
	{
		trackNeeder = adaptor;
		this.lastWayPoint = lastWayPoint;
	}
/**
 * Only adjacent items merge. For waypoint IDs [5,5,7], the change at index 2 flushes range 0..2,
 * and after the loop range 2..3 is flushed, giving two entries. For [5,7,5], the result has three
 * entries.
 */
public List<TourActivitiesDataModel> groupData(List<TourActivitiesDataModel> FromList){
	Iterator<TourActivitiesDataModel> iterator = FromList.iterator();
	int minIndex =0; 
	int maxIndex =0;
	int prevWayPointID =-1;
	int currentIndex =0;
	List<TourActivitiesDataModel> groupedData = new ArrayList<TourActivitiesDataModel>() ;
	// consecutive activities of the same waypoint are grouped into one entry
	while (iterator.hasNext()) {
		TourActivitiesDataModel currData = iterator.next();
		// Nothing is flushed at index 0, because currentIndex is still 0 there whether or not the
		// first ID equals the starting -1.
		if (currData.getWaypointID() == prevWayPointID )
		{ maxIndex = currentIndex; }
		else if (currentIndex > 0 )
		{
			// The index of the item that opens the new run serves as the exclusive end of the
			// previous run.
			maxIndex = currentIndex;
			addToGroupedList(FromList,groupedData,minIndex,maxIndex);
			minIndex = currentIndex;
		}
		prevWayPointID = currData.getWaypointID();
		currentIndex++;
	}
	
	// After the loop maxIndex is never below minIndex, so the last run is flushed with its end set
	// to the list size. On an empty list this passes 0..0, get(0) throws inside addToGroupedList
	// and is logged there, and the result stays empty.
	if (maxIndex >= minIndex)
	{
		maxIndex = FromList.size();
		addToGroupedList(FromList,groupedData,minIndex,maxIndex);
	}
	if ( groupedData != null && groupedData.size()> 0	&& lastWayPoint != null)
	{
		// Adds the EMPTY entry only when the last group's waypoint ID is strictly lower. An equal
		// or higher ID adds nothing.
		if ( groupedData.get(groupedData.size()-1).getWaypointID() < lastWayPoint.getWaypointID())
		{
			TourActivitiesDataModel lastData = new TourActivitiesDataModel();
			lastData.setType(TourActivitiesDataModel.EMPTY);
			lastData.setWaypointID(lastWayPoint.getWaypointID());
			lastData.setLocation(lastWayPoint.getLocationLong(), lastWayPoint.getLocationLat());
			lastData.setTimestamp(lastWayPoint.getTimeStamp());
			lastData.setTitle("");
			// This block has no try, so any exception here, such as one from getTour, propagates
			// out of groupData.
			lastData.setTourID(lastWayPoint.getTour().getTourID());
			WayPointComment comment = new WayPointComment();
			lastData.setData(comment);
			groupedData.add(lastData);
		}
	}
	return groupedData;
}
	/**
	 * maxIndex is exclusive. The waypoint, tour, location and timestamp come from the first item
	 * of the run, and the title is not set. Any exception, such as a null location, drops the run
	 * and is logged.
	 */
	private void addToGroupedList(List<TourActivitiesDataModel> FromList,List<TourActivitiesDataModel> groupedList, int  minIndex,int maxIndex )
	{
		try {
			TourActivitiesDataModel mixedData = new TourActivitiesDataModel();
			TourActivitiesDataModel tmpData = FromList.get(minIndex);
			mixedData.setWaypointID(tmpData.getWaypointID());
			mixedData.setTourID(tmpData.getTourID());
			if ((maxIndex - minIndex) == 1 ) //it has one activity data only , so keep it as is 
				mixedData.setData(tmpData.getData());
			else //needs to add last data that grouped into list
			{
				// Copies the subList into a new list, so the entry is not a view over FromList,
				// which later structural changes to FromList would invalidate.
				List<TourActivitiesDataModel> tmplist = Collections.synchronizedList(new ArrayList<TourActivitiesDataModel>(FromList.subList(minIndex, maxIndex)));
				mixedData.setData(tmplist);
			}
			mixedData.setLocation(tmpData.getLocation().getLongitude(), tmpData.getLocation().getLatitude());
			mixedData.setTimestamp(tmpData.getTimestamp());
			// A run of two or more items becomes MIXED, and a single item keeps its original type.
			if (maxIndex > (minIndex + 1))
			mixedData.setType(TourActivitiesDataModel.MIXED);
			else
				mixedData.setType(tmpData.getType());
			groupedList.add(mixedData);

		} catch (Exception e) {
			Log.e(DEBUG, "Run " + minIndex + "-" + maxIndex + " could not be grouped and was dropped", e);
		}
	}

	/**
	 * Reads only params[0], so a call with no arguments throws ArrayIndexOutOfBoundsException. A
	 * null list skips the grouping and passes null on to the adaptor.
	 */
	public void doWork(List<TourActivitiesDataModel>... params) {
		List<TourActivitiesDataModel> data = params[0];
		Log.d(DEBUG, "111");
		if (data != null) {
			List<TourActivitiesDataModel> result = groupData(data);
			postExecute(result);
		} else {
			postExecute(null);
		}
	}

	protected void postExecute(List<TourActivitiesDataModel> result) {
		Log.d(DEBUG, "333");
		// trackNeeder comes from the constructor, so this throws NullPointerException if that
		// argument was null.
		trackNeeder.setGroupedData(result);
	}
}
