/*
 * Loads one tour's activities and way points into the shared TourNavigationData container and then
 * shows them in tabs. onCreate works out the tour ID, start tab, list position and category,
 * taking each from the intent extras and falling back to the DB controller's current tour. It
 * shows a placeholder tab and a loading dialog, then starts TourActivitiesExtractor with this
 * activity as its listener. onRetrievedData sorts and stores the results and passes them to
 * TourTrackDataGrouper. The grouper answers through setGroupedData, which calls prepareTabs to
 * swap the placeholder for the real tabs. The static instance lets other code reach the activity
 * while it is open.
 */
package com.evriMex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TrackPlayerAdaptor;
import com.evriMex.DBServiceTasks.TourActivitiesExtractor;
import com.evriMex.Entities.WayPoint;
import com.evriMex.serviceModel.TourActivitiesComparer;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.evriMex.serviceModel.TourNavigationData;
import com.evriMex.serviceModel.TourTrackDataGrouper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * these is the main activity for the tour
 */
public class TourTabsActivity extends TabActivity implements
		TourActivitiesDataListener, TrackPlayerAdaptor {

	/**
	 * Tag used for every log entry written by this activity.
	 */
	private static final String DEBUG = "TourTabsActivity";	

	/**
	 * Intent extra key for the DB ID of the tour to show.
	 */
	public static final String Tour_ID_KEY = "Tour_ID_KEY";	
	
	public static final String Tour_Category_KEY = "Tour_Category_KEY";
	public static final String TAB_TYPE_KEY = "TAB_TYPE_KEY";

	/**
	 * Tab indices follow the order in which prepareTabs adds the tabs: track 0, log 1, statistics
	 * 2, animation 3.
	 */
	public static final int TRACK_TAB = 0;
	public static final int LOG_TAB = 1;
	public static final int STATISTICS_TAB = 2;
	public static final int ANIMATION_TAB = 3;
	public static final int NONE_TAB = -1;

	public static final String POSITION_ON_LIST = "POSITION_ON_LIST";
	/**
	 * Flag kept for other code through its getter and setter; this class never reads it.
	 */
	private boolean isFromTrackToWayPointLog = false;

	// singlton instance
	private static TourTabsActivity _instance = null;

	private TabHost tabHost = null;

	/**
	 * setPrevTab keeps this within the five tab constants.
	 */
	private int prevTabIndex = NONE_TAB;
	private int currentTab = NONE_TAB;
	private boolean isPlayedBefore = false;

	/**
	 * Set in onDestroy; onRetrievedData checks it so late results are not stored or grouped after
	 * the page has closed.
	 */
	private boolean isPageClosed = false;

	/**
	 * Shown in onCreate while data loads, and dismissed in prepareTabs or in onDestroy, whichever
	 * comes first.
	 */
	ProgressDialog processDialog = null;

	public int getCurrentTab() {
		return currentTab;
	}

	public void setCurrentTab(int currentTab) {
		this.currentTab = currentTab;
		JalteVia.writeInLogFile(this, false, DEBUG, "setCurrentTab",
				"current tab = " + currentTab);
	}

	public static TourTabsActivity getInstance() {
		return _instance;
	}

	public int getPrevTab() {
		return prevTabIndex;
	}

	public void setPrevTab(int index) {
		// Any other value, such as 7, is stored as NONE_TAB.
		if (index == TRACK_TAB || index == LOG_TAB || index == STATISTICS_TAB
				|| index == NONE_TAB || index == ANIMATION_TAB)
			this.prevTabIndex = index;
		else
			this.prevTabIndex = NONE_TAB;
	}

	public boolean isFromTrackToWayPointLog() {
		return isFromTrackToWayPointLog;
	}

	public void setFromTrackToWayPointLog(boolean isFromTrackToWayPointLog) {
		this.isFromTrackToWayPointLog = isFromTrackToWayPointLog;
	}

	/**
	 * contains the id of the tour in DB
	 */
	private int tourID = -1;
	private int index_on_list = -1;
	private String tourCategory = "";

	public int getTourID() {
		return tourID;
	}

	public void setTourID(int tourID) {
		this.tourID = tourID;
	}

	public int getIndex_on_list() {
		return index_on_list;
	}

	public void setIndex_on_list(int index_on_list) {
		this.index_on_list = index_on_list;
	}

	public boolean isPlayedBefore() {
		return isPlayedBefore;
	}

	public void setPlayedBefore(boolean isPlayedBefore) {
		this.isPlayedBefore = isPlayedBefore;
	}

	/**
	 * data container instance
	 */
	private TourNavigationData dataContainer = null;

	/**
	 * @param savedInstanceState
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_tabs_layout);

		JalteVia.writeInLogFile(this, false, DEBUG,
				"onCreate", "");

		// get the current selected tour ID
		int currentTourID = 0;
		// If the controller lookup throws, currentTourID stays 0.
		try {
			// get the current tour ID from DB
			currentTourID = ((CMTActivityBase) getApplication())
					.getTourDBController().getTourID();
		} catch (Exception e) {
			Log.d("EvriMex " + DEBUG, e.getMessage(), e);
		}

		try {
			// A missing extras bundle throws here and leaves tourID at -1, so the check below
			// falls back to the DB's current tour.
			tourID = getIntent().getExtras().getInt(Tour_ID_KEY);
		} catch (Exception e) {
			// data not found
		}
		// if no tour has to be viewed then current selected tour has to be
		// viewed
		if (tourID <= 0)
			tourID = currentTourID;

		// Until the data is ready, the host holds a single placeholder tab with an empty label
		// that runs main; prepareTabs clears it.
		tabHost = getTabHost(); // The activity TabHost

		// placeholder tab shown while the tour data is loading
		Intent intent = new Intent().setClass(this, main.class);
		RelativeLayout container = new RelativeLayout(this);
		getLayoutInflater().inflate(R.layout.tab_label_layout, container);
		((TextView) container.findViewById(R.id.title_text)).setText("");

		TabHost.TabSpec spec = tabHost.newTabSpec("1")
				.setIndicator(container).setContent(intent);
		tabHost.addTab(spec);

		// onDestroy clears this only if it still points to this activity, so a newer instance is
		// not wiped.
		_instance = this;
		processDialog = ProgressDialog.show(this,
				"",
				getResources().getString(R.string.loading_text));

		currentTab = TRACK_TAB;
		try {// set the start tab from loaded data
			// Bundle.getInt returns 0 when the key is absent, so a bundle without this key gives
			// TRACK_TAB; a value such as 5 or -1 is also reset to TRACK_TAB below.
			currentTab = getIntent().getExtras().getInt(TAB_TYPE_KEY);

			JalteVia.writeInLogFile(this, false, DEBUG,
					"onCreate", "current tab = " + currentTab);
			if (currentTab < TRACK_TAB || currentTab > ANIMATION_TAB)
				currentTab = TRACK_TAB;
		} catch (Exception e) {
		}
		try {
			// Absent extras leave index_on_list at -1.
			index_on_list = getIntent().getExtras().getInt(POSITION_ON_LIST);
		} catch (Exception e) {
			// data not found
		}
		
		String currentTourCategory = "";
		 try {
		 currentTourCategory = TourDBController.getInstance()
		 .getTourObject().getTourCategory();
		 } catch (Exception e) {
		 }
		 try {
			 tourCategory = getIntent().getExtras().getString(Tour_Category_KEY);
		 } catch (Exception e) {
		 }
		 // A null or empty category extra falls back to the category of the controller's current
		 // tour.
		 if (JalteVia.stringIsNullOrEmpty(tourCategory)) {
			 tourCategory = currentTourCategory;
			}

		// reset the shared data container before filling it
		TourNavigationData.clearData();
		// The other tabs read from this shared container, so tour ID, list index and category are
		// set here, before loading starts.
		dataContainer = TourNavigationData.getInstance();
		dataContainer.setTourID(tourID);
		dataContainer.setIndex_on_list(index_on_list);
		dataContainer.setTourCategory(tourCategory);

		// here to get points and activities from DB
		TourActivitiesExtractor fetcher = new TourActivitiesExtractor(this,
				this, tourID);
		// This activity is passed as the listener, so the results come back through
		// onRetrievedData.
		fetcher.doWork();
	}

	@Override
	public void onBackPressed() {
		JalteVia.writeInLogFile(this, false, DEBUG,
				"onBackPressed", "");
		// super.onBackPressed normally finishes the activity already; finish() is called as well.
		super.onBackPressed();

		this.finish();
	}

	@Override
	protected void onDestroy() {
		// activity finish
		isPageClosed = true;
		JalteVia.writeInLogFile(this, false, DEBUG,
				"onDestroy", "");
		// The dialog can still be showing if the activity is destroyed before prepareTabs runs.
		if (processDialog != null && processDialog.isShowing()) {
			try {
				processDialog.dismiss();
			} catch (Exception e) {
				// window already gone
			}
		}
		if (_instance == this)
			_instance = null;
		super.onDestroy();
		// clear all used data in memory
		TourNavigationData.clearData();
		// Requests a garbage collection after the tour data is released.
		System.gc();
	}

	/**
	 * this method replaces the loading tab with the tour tabs (track, log,
	 * statistics and, for uploaded tours when paid, animation)
	 */
	private void prepareTabs() {

		// clear tabs first then add tabs
		tabHost.clearAllTabs();

		/**
		 * add track tab view
		 */
		Intent intent = new Intent().setClass(this,
				TourTrackActivity.class);
		RelativeLayout container = new RelativeLayout(this);
		LayoutInflater li = getLayoutInflater();
		li.inflate(R.layout.tab_label_layout, container);
		((TextView) container.findViewById(R.id.title_text))
				.setText(getResources()
						.getString(R.string.tour_track_title));

		// Tab tags are "track", "log", "statistics" and "animation"; the index order here is what
		// currentTab refers to.
		TabHost.TabSpec spec = tabHost.newTabSpec("track")
				.setIndicator(container).setContent(intent);

		tabHost.addTab(spec);
		/**
		 * add tab log view
		 */
		intent = new Intent().setClass(this, TourLog.class);
		container = new RelativeLayout(this);
		li.inflate(R.layout.tab_label_layout, container);
		((TextView) container.findViewById(R.id.title_text))
				.setText(getResources()
						.getString(R.string.tour_log_title));

		spec = tabHost.newTabSpec("log").setIndicator(container)
				.setContent(intent);
		tabHost.addTab(spec);

		/**
		 * add tab stats view
		 */
		intent = new Intent().setClass(this,
				TourStatisticsActivity.class);
		container = new RelativeLayout(this);
		li.inflate(R.layout.tab_label_layout, container);
		((TextView) container.findViewById(R.id.title_text))
				.setText(getResources().getString(
						R.string.tour_statistics_title));

		spec = tabHost.newTabSpec("statistics").setIndicator(container)
				.setContent(intent);
		tabHost.addTab(spec);
		
		/**
		 * add tab animation view
		 */
		boolean isPaied = JalteVia.getSharedPrefrenceBool(this, "funFeaturesPayment", false);
		// The animation tab is added only for an uploaded tour when paid; otherwise ANIMATION_TAB
		// has no tab to select.
		if (TourDBController.getInstance().getTourByTourID(tourID).isTourIsUpload() && isPaied ) {
			intent = new Intent().setClass(this,
					TourAnimationActivity.class);
			container = new RelativeLayout(this);
			li.inflate(R.layout.tab_label_layout, container);
			((TextView) container.findViewById(R.id.title_text))
					.setText(getResources().getString(
							R.string.tour_animation_title));

			spec = tabHost.newTabSpec("animation").setIndicator(container)
					.setContent(intent);
			tabHost.addTab(spec);
		}
		
		// Selects the start tab chosen in onCreate.
		tabHost
				.setCurrentTab(currentTab);

		// The listener does nothing when the tab changes.
		tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
			}
		});

		// Tabs now exist, so the loading dialog is closed; the catch covers a window that is
		// already gone.
		if (processDialog != null) {

			try {

				processDialog.dismiss();
			} catch (Exception e) {
				// maybe the activity is destroyed
			}
		}
	}

	/**
	 * call back method which executed after get all tour activities and
	 * points from DB
	 */
	@Override
	public void onRetrievedData(List<TourActivitiesDataModel> data,
			List<WayPoint> wayPointsData) {
		// here to sort the activities
		Collections.sort(data, new TourActivitiesComparer(true));

		// The sorted list is copied into a synchronized list before it is stored, and only while
		// the page is still open.
		if (data != null && !isPageClosed) {
			data = Collections.synchronizedList(new ArrayList<TourActivitiesDataModel>(
					data));

			dataContainer.setAllData(data);
		}
		// The last element becomes the last way point; with 3 points that is index 2. The grouper
		// below uses it.
		if (wayPointsData != null && !isPageClosed) {

			// keep the last way point of the tour
			if (wayPointsData.size() > 0)
				dataContainer
						.setLastWaypoint(wayPointsData.get(wayPointsData
								.size() - 1));

			wayPointsData = Collections
					.synchronizedList(new ArrayList<WayPoint>(
							wayPointsData));

			dataContainer.setWayPointsList(wayPointsData);
		}

		// The grouper gets this activity as its callback and answers through setGroupedData.
		if (!isPageClosed) {
			// group the activities, the result comes back in setGroupedData
			TourTrackDataGrouper dataGrouper = new TourTrackDataGrouper(this,
					dataContainer.getLastWaypoint());
			dataGrouper.doWork(data);
		}

	}

	/**
	 * Gives the callback interface the activity it runs in.
	 */
	@Override
	public Activity getActivity() {
		return this;
	}

	@Override
	public void setGroupedData(List<TourActivitiesDataModel> groupedData) {
		// The grouped data is stored before prepareTabs so the tab activities find it in the
		// container when they start.
		groupedData = Collections.synchronizedList(new ArrayList<TourActivitiesDataModel>(
				groupedData));

		dataContainer.setGroupedData(groupedData);

		// open the activity presented the data container data
		prepareTabs();
	}

	/**
	 * These track-player callbacks are empty here.
	 */
	@Override
	public void updateView(int currentIndex) {
	}

	@Override
	public void updateViewToCurrentPlayed(int type) {
	}

	@Override
	public void viewCurrentActivity() {
	}

	/**
	 * Does nothing with the given type.
	 */
	public void restartTabs(int type) {
	}

}
