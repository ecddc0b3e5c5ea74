package com.evriMex.serviceModel;

import com.evriMex.Entities.WayPoint;

import java.util.List;

public class TourNavigationData {
	// put tour data that needed in every place in app to exclude repeated needed data
	//implemented as singleton to class in all app.
	private static TourNavigationData _instance = null;
	/**
	 * -1 means no tour is selected.
	 */
	private int tourID = -1 ;
	private int index_on_list =-1;
	private List<TourActivitiesDataModel> allData =null;
	private List<TourActivitiesDataModel> groupedData = null;
	private List<WayPoint> wayPointsList = null;
	private String tourCategory = "";
	private WayPoint lastWaypoint = null;
	
	private TourNavigationData()
	{
		tourID = -1 ;
		allData = null;
		groupedData = null;
		wayPointsList = null;
	}
	
	/**
	 * Only this method is synchronized. The other accessors read and write _instance without
	 * locking.
	 */
	public synchronized static TourNavigationData getInstance()
	{
		if (_instance == null)
			_instance = new TourNavigationData();
			return _instance;
	}

	public int getTourID() {
		return _instance.tourID;
	}

	/**
	 * A different ID replaces the whole instance and drops all stored lists, category and
	 * waypoints, while the same ID keeps them. Set the tour ID before the other fields, or they
	 * are lost. getTourID and the other accessors always go through _instance.
	 */
	public void setTourID(int tourID) 
	{
		if (tourID != _instance.tourID)
			_instance = new TourNavigationData(); //clean data for next uses
		
		_instance.tourID = tourID;
	}

	public  List<TourActivitiesDataModel> getAllData() {
		return _instance.allData;
	}

	public void setAllData(List<TourActivitiesDataModel> allData) {
		if (_instance == null)
			_instance = getInstance();
		_instance.allData = allData;
	}

	public List<TourActivitiesDataModel> getGroupedData() {
		return _instance.groupedData;
	}

	public void setGroupedData(List<TourActivitiesDataModel> groupedData) {
		_instance.groupedData = groupedData;
	}

	public List<WayPoint> getWayPointsList() {
		return _instance.wayPointsList;
	}

	public void setWayPointsList(List<WayPoint> wayPointsList) {
		_instance.wayPointsList = wayPointsList;
	}

	public String getTourCategory() {
		return _instance.tourCategory;
	}

	public void setTourCategory(String tourCategory) {
		_instance.tourCategory = tourCategory;
	}

	public WayPoint getLastWaypoint() {
		return _instance.lastWaypoint;
	}

	public void setLastWaypoint(WayPoint lastWaypoint) {
		_instance.lastWaypoint = lastWaypoint;
	}
	public int getIndex_on_list() {
		return _instance.index_on_list;
	}

	public void setIndex_on_list(int index_on_list) {
		_instance.index_on_list = index_on_list;
	}

	/**
	 * Resets the fields on the existing instance instead of replacing it, and does nothing if no
	 * instance exists yet.
	 */
	public static void clearData()
	{
		if (_instance != null)
		{
			_instance.tourID = -1 ;
			_instance.index_on_list = -1;
			_instance.allData = null;
			_instance.groupedData = null;
			_instance.wayPointsList = null;
			_instance.lastWaypoint = null;
			_instance.tourCategory = "";
		}
	}
}
