/*
 * Shows a time-sorted list of tour activity entries in one of two modes chosen from the
 * "NAVIGATION_TYPE" intent extra. The value "NAVIGATION_WAYPOINT" selects the waypoint log, which
 * reads its list from the application's temp object. Any other value, or missing extras, selects
 * the navigation log, which reads from the TourNavigationData singleton or, if that has no data,
 * asks TourActivitiesExtractor to fetch it. Every path ends in onRetrievedData, which sorts the
 * list, attaches a TourLogListener, fills the adapter and dismisses the loading dialog. In
 * navigation mode, onPause writes the tour id and list back to the singleton through
 * prepareTourData, and onResume reloads from it. The singleton therefore acts as shared state with
 * the screens that use it, and Back or the options menu controls edit mode.
 */
package com.evriMex;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourBarNavigatorAdaptor;
import com.evriMex.DBServiceTasks.TourActivitiesExtractor;
import com.evriMex.Entities.WayPoint;
import com.evriMex.serviceModel.TourActivitiesComparer;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.evriMex.serviceModel.TourNavigationData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TourLog extends ListActivity implements
		TourActivitiesDataListener, TourBarNavigatorAdaptor {

	public static final String DEBUG = "TourLog";
	public static final int ON_VIEW = 0;
	public static final int ON_EDIT = 1;
	private TourLogArrayAdapter listAdp;
	private ListView viewList;
	private boolean isWaypointLog = false;
	private boolean isNavigationType = false;
	private String navigationType = "";
	GPSBarAdabtor gpsBarAdabtor = null;

	int getEditFlag() {
		return editFlag;
	}

	void setEditFlag(int editFlag) {
		this.editFlag = editFlag;
	}

	private int editFlag = ON_VIEW;
	Button editBtn = null;
	ProgressDialog processDialog = null;
	/**
	 * Starts at -1; a negative value after the TourTabsActivity lookup triggers the
	 * TourDBController fallback.
	 */
	Integer tourID = -1;
	List<TourActivitiesDataModel> data = null;
	List<WayPoint> wayPointsData = null;
	String titleStr = "";
	String titleEditText = "";

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_layout);

		JalteVia.writeInLogFile(this, false, DEBUG, "onCreate", "");

		this.isWaypointLog = false;
		this.isNavigationType = false;
		
		try {
			
			// A null extras bundle or a missing key throws here, and the catch below then falls
			// back to navigation mode.
			navigationType = getIntent().getExtras().getString("NAVIGATION_TYPE");
			if (navigationType.equalsIgnoreCase("NAVIGATION_WAYPOINT")) {
				this.isNavigationType = false;
				this.isWaypointLog = true;
			}
			else {
				this.isNavigationType = true;
				this.isWaypointLog = false;
			}
		} catch (Exception ex) {
			this.isNavigationType = true;
			this.isWaypointLog = false;
		}

		try {
			tourID = TourTabsActivity.getInstance().getTourID();
		} catch (Exception ex) {
		}

		// Covers both a thrown lookup, which leaves -1, and a negative id returned by
		// TourTabsActivity.
		if (tourID < 0) {
			tourID = TourDBController.getInstance().getTourID();
		}

		if (isWaypointLog) {

			try {
				// If the cast or the temp-object read fails, data stays null and both titles stay
				// empty, so the list below is simply cleared.
				CMTActivityBase activityBase = (CMTActivityBase) getApplicationContext();
				Object tmpObject = activityBase.getTempObject();
				data = (List<TourActivitiesDataModel>) tmpObject;

				titleStr = getResources().getString(
						R.string.waypoint_log_title);
				titleEditText = getResources().getString(
						R.string.waypoint_log_edit_title);

			} catch (Exception ex) {
			}

		} else if (isNavigationType) {
			TourNavigationData navigationData = TourNavigationData.getInstance();
			// In navigation mode, the singleton's tour id replaces whichever id was found above.
			tourID = navigationData.getTourID();
			data = navigationData.getAllData();
			wayPointsData = navigationData.getWayPointsList();
			
			titleStr = getResources().getString(R.string.tour_log_title);
			titleEditText = getResources().getString(
					R.string.tour_log_edit_title);

		}

		processDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.loading_text));
		viewList = getListView();
		viewList.setTextFilterEnabled(true);
		List<TourActivitiesDataModel> adapterList = new ArrayList<TourActivitiesDataModel>();
		listAdp = new TourLogArrayAdapter(this, R.layout.tourlog_custom_row,
				adapterList);
		viewList.setAdapter(listAdp);

		setTitle(titleStr);
		editBtn = (Button) findViewById(R.id.edit_button);
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				doEdit();
			}

		});
		
		editBtn.setVisibility(View.GONE);

		if (isWaypointLog) {
			// Waypoint mode already has its list, so it is shown at once; onRetrievedData ignores
			// these arguments in this mode and uses this.data.
			onRetrievedData(data, wayPointsData);
		}

		if (isNavigationType) {
			// Only when the singleton holds no list is a fetch started, with this activity as the
			// listener that receives the result.
			if (data == null) {
				TourActivitiesExtractor fetcher = new TourActivitiesExtractor(
						this, this, tourID);
				fetcher.doWork();
			} else {
				onRetrievedData(data, wayPointsData);
			}
		}
		
		RelativeLayout navigationBarContainer = (RelativeLayout) findViewById(R.id.bar_navigator_container);
		navigationBarContainer.setVisibility(View.GONE);

		LinearLayout gps_layout_container = (LinearLayout) this
				.findViewById(R.id.gps_layout_container);
		gpsBarAdabtor = new GPSBarAdabtor(this, gps_layout_container);
		gpsBarAdabtor.show();
		
		// Only the waypoint log keeps its title bar; the navigator bar above is hidden in both
		// modes.
		if (!isWaypointLog) {
			RelativeLayout titleBar = (RelativeLayout) findViewById(R.id.title_bar);
			titleBar.setVisibility(View.GONE);
		}
		
	}

	/**
	 * Looks the row up in data rather than in the adapter. In waypoint mode, the same entry is
	 * also removed from the singleton's list so the navigation log no longer shows it. Any
	 * failure, such as an out-of-range position or a null list, returns false.
	 */
	public boolean RemoveDataRowFromList(int position) {
		boolean result = false;
		try {
			JalteVia.writeInLogFile(this, false, DEBUG,
					"RemoveDataRowFromList", "");
			TourActivitiesDataModel removedData = data.get(position);
			if (isWaypointLog) {
				TourNavigationData navigationData = TourNavigationData.getInstance();
				if (navigationData.getAllData() != null) {
					boolean theDateIsExist = navigationData.getAllData().contains(removedData);
					navigationData.getAllData().remove(removedData);
				}
			}
			listAdp.remove(removedData);
			if (data != null) {
				data.remove(position);
			}
			listAdp.notifyDataSetChanged();

			result = true;

		} catch (Exception ex) {

		}

		return result;

	}

	@Override
	public void onRetrievedData(List<TourActivitiesDataModel> dataReturned, List<WayPoint> wayPointsData) {

		// In waypoint mode, the list loaded in onCreate is kept and the incoming arguments are
		// dropped.
		if (!isWaypointLog) {
			this.data = dataReturned;
			this.wayPointsData = wayPointsData;
		}

		if (this.data == null) {
			listAdp.clear();
		} else synchronized (this.data) {
			// Sorts the list in place while holding its lock, so the listener and the adapter both
			// see the same sorted order and positions match between them.
			Collections.sort(data, new TourActivitiesComparer(true));
			TourLogListener listener = new TourLogListener(this.data, this);
			viewList.setOnItemClickListener(listener);
			viewList.setOnItemLongClickListener(listener);
			listAdp.clear();

			for (TourActivitiesDataModel row : this.data) {
				listAdp.add(row);
			}
		}

		if (processDialog != null) {
			try {
				// The field is not cleared, so each later call dismisses the same dialog again
				// inside the try.
				processDialog.dismiss();
			} catch (Exception ee) {

			}
		}

	}

	@Override
	public void onBackPressed() {
		JalteVia.writeInLogFile(this, false, DEBUG, "onBackPressed", "");

		// check if we on edit mode
		if (editFlag == ON_EDIT) {
			unDoEdit();
			JalteVia.writeInLogFile(this, false, DEBUG, "onBackPressed",
					"undo edit");
		} else {
			// Clears TourTabsActivity's track-to-waypoint flag on the way out; the exception is
			// swallowed when no tabs instance exists.
			try {
				boolean isWp = TourTabsActivity.getInstance()
						.isFromTrackToWayPointLog();
				if (isWp) {
					TourTabsActivity.getInstance().setFromTrackToWayPointLog(
							false);
				}
			} catch (Exception ex) {

			}
			this.finish();
		}

	}

	private void doEdit() {

		try {
			editFlag = ON_EDIT;
			setTitle(titleEditText);
			listAdp.notifyDataSetChanged();
		} catch (Exception ex) {

		}

	}

	private void unDoEdit() {

		try {
			editFlag = ON_VIEW;
			setTitle(titleStr);
			listAdp.notifyDataSetChanged();
		} catch (Exception ex) {

		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (this.gpsBarAdabtor != null) {
			this.gpsBarAdabtor.startAnimation();
		}

	}

	@Override
	protected void onPause() {

		// Only the navigation log records tab 1 as the previous tab and pushes its tour id and
		// list back to the singleton.
		if (!isWaypointLog) {
			try {
				TourTabsActivity.getInstance().setPrevTab(1);
				prepareTourData();
			} catch (Exception ex) {

			}
		}

		super.onPause();
	}

	@Override
	protected void onResume() {

		JalteVia.writeInLogFile(this, false, DEBUG, "onResume", "");
		
		System.gc();
		

		// The reload decision rests on the tabs flag, not on isWaypointLog. When the flag is false
		// or the lookup throws, data is replaced from the singleton even in waypoint mode.
		boolean isWayPointLog = false;
		try {
			isWayPointLog = TourTabsActivity.getInstance()
					.isFromTrackToWayPointLog();
		} catch (Exception ex) {
		}

		if (!isWayPointLog) {
			TourNavigationData navigationData = TourNavigationData
					.getInstance();
			tourID = navigationData.getTourID();
			data = navigationData.getAllData();
			wayPointsData = navigationData.getWayPointsList();
			if (data != null) {
				onRetrievedData(data, wayPointsData);
			}
		}

		// Redraws even when nothing was reloaded, so edits made elsewhere to the shared entries
		// show up.
		if (listAdp != null) {
			listAdp.notifyDataSetChanged();
		}
		super.onResume();

		if (this.gpsBarAdabtor != null) {
			GPSBarAdabtor.setLastOneGps(this.gpsBarAdabtor);
			this.gpsBarAdabtor.update();
			gpsBarAdabtor.startAnimation();
		}

		JalteVia.handleAds(this);

	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// In edit mode, returning false keeps the options menu from opening, so edit cannot be
		// chosen twice.
		if (editFlag == ON_VIEW)
			return super.onPrepareOptionsMenu(menu);
		else
			return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.log_menu, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.log_menu_edit:
			JalteVia.writeInLogFile(this, false, DEBUG,
					"onOptionsItemSelected", "edit pressed");
			this.doEdit();
			break;
		}
		// Returns false even after the edit item is handled.
		return false;
	}

	@Override
	public Activity getBarActivity() {
		return this;
	}

	@Override
	public int getType() {
		return 2;
	}

	@Override
	public void prepareTourData() {
		TourNavigationData navigationData = TourNavigationData.getInstance();
		navigationData.setTourID(tourID);
		navigationData.setAllData(data);
	}
}
