/*
 * Shows the statistics of one tour as a list. onCreate finds the tour id, attaches an empty
 * adapter and calls reloadStatistics. That call shows a progress dialog and starts
 * TourStatisticsDBTask, which calls back setREtrievedData. The callback rebuilds the nine rows and
 * dismisses the dialog. The refresh menu item repeats the same load. As a navigator-bar adaptor
 * the screen reports type 3, and prepareTourData publishes its tour id to TourNavigationData.
 */
package com.evriMex;

import android.app.Activity;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourBarNavigatorAdaptor;
import com.evriMex.Adabtors.TourStatisticsArrayAdaptor;
import com.evriMex.Adabtors.TourStatisticsDataRetrieverAdaptor;
import com.evriMex.DBServiceTasks.TourStatisticsDBTask;
import com.evriMex.serviceModel.TourNavigationData;
import com.evriMex.serviceModel.TourStatisticsDataModel;
import com.evriMex.serviceModel.TourStatisticsDataRow;

import java.util.ArrayList;
import java.util.List;

public class TourStatisticsActivity extends ListActivity implements TourStatisticsDataRetrieverAdaptor,TourBarNavigatorAdaptor {
	private static final String DEBUG = "TourStatisticsActivity";
	private TourStatisticsArrayAdaptor listAdp;
	private ListView viewList;
	private ProgressDialog processDialog = null;
	/**
	 * -1 marks a tour id that has not been found yet; it is passed to the task unchanged.
	 */
	private int tourId = -1;
	GPSBarAdabtor gpsBarAdabtor = null;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		JalteVia.writeInLogFile(this,false, DEBUG, "onCreate", "");
		 super.onCreate(savedInstanceState);
		 setContentView(R.layout.tour_statistics_layout);
		((RelativeLayout) findViewById(R.id.title_bar)).setVisibility(RelativeLayout.GONE);
		try{
			// When the tabs activity is unavailable and this throws, tourId is still its initial
			// -1 inside the catch, so the check there is true and the id comes from
			// TourDBController.
			tourId = TourTabsActivity.getInstance().getTourID();
		}catch(Exception ex){
			
			if(tourId < 0)
				tourId = TourDBController.getInstance().getTourID();
		}

	  viewList = getListView();
	 viewList.setTextFilterEnabled(true);
	 // The list starts empty; rows are added only when the retrieval callback arrives.
	 List<TourStatisticsDataRow> adapterList = new ArrayList<TourStatisticsDataRow>();
	 listAdp = new TourStatisticsArrayAdaptor(this,
	 		R.layout.row_list_view_layout, adapterList);
	 viewList.setAdapter(listAdp);
	 LinearLayout gps_layout_container = (LinearLayout) findViewById(R.id.gps_layout_container);
	 gpsBarAdabtor = new GPSBarAdabtor(this, gps_layout_container);
	 gpsBarAdabtor.show();
	 // Called last because the callback writes into listAdp, which must already be attached.
	 reloadStatistics();
	}
	@Override
	public void onBackPressed() {
		JalteVia.writeInLogFile(this,false, DEBUG, "onBackPressed", "");
		finish();
	}
	@Override
	protected void onPause() {
		try{
			  // Records tab index 2 as the previous tab whenever this screen pauses; this is
			  // skipped if the tabs activity is unavailable.
			  TourTabsActivity.getInstance().setPrevTab(2);
	    }catch (Exception e) {

	    }
		super.onPause();
	}
	@Override
	protected void onResume() {
		super.onResume();
		if(gpsBarAdabtor != null)
		{	
			GPSBarAdabtor.setLastOneGps(gpsBarAdabtor);
			gpsBarAdabtor.update();
			gpsBarAdabtor.startAnimation();
		}
		System.gc();
		JalteVia.handleAds(this);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.refresh_menu, menu);   
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {     
		switch (item.getItemId()) {
		
			case R.id.refresh_menu_refresh:
				JalteVia.writeInLogFile(this,false, DEBUG, "onOptionsItemSelected", "reloadStatistics");
				reloadStatistics();
				break;
		}
		// Returns false even after handling the refresh item.
		return false;
	}
	@Override
	public void setREtrievedData(TourStatisticsDataModel data) {
		
		// When data is null the old rows stay, but the dialog below is still dismissed.
		if(data != null){
			String spaceDelim = " ";
			String newLine = "\n";
			// Clearing first keeps a refresh from adding the rows a second time.
			listAdp.clear();
			String txt = getResources().getString(R.string.tour_statistics_started_text);
			 TourStatisticsDataRow rowData = new TourStatisticsDataRow();
			 rowData.setTitle(data.getStartTime());
			 // Each row has a type code next to its title: 1 start, 2 end, 0 total time, 7 in
			 // motion, 3 distance, 5 max speed, 6 average speed, 8 altitude, 9 temperature.
			 rowData.setType(1);
			 listAdp.add(rowData);
			 
			 
			 txt = getResources().getString(R.string.tour_statistics_ended_text);
			 TourStatisticsDataRow rowData1 = new TourStatisticsDataRow();
			 rowData1.setTitle(data.getEndTime()); 
			 rowData1.setType(2);
			 listAdp.add(rowData1);
			 
			 txt = getResources().getString(R.string.tour_statistics_total_time_text);
			 TourStatisticsDataRow rowData2 = new TourStatisticsDataRow();
			 // Value and unit are joined with a space; for example, a value of 3 with unit "h"
			 // gives "3 h".
			 rowData2.setTitle(data.getTotalTime()+spaceDelim+data.getTotalTimeUnit()); 
			 rowData2.setType(0);
			 listAdp.add(rowData2);
			
			 txt = getResources().getString(R.string.tour_statistics_in_motion_text);
			 TourStatisticsDataRow rowData3 = new TourStatisticsDataRow();
			 rowData3.setTitle(data.getMotionTime() +spaceDelim+data.getMotionTimeUnit()); 
			 rowData3.setType(7);
			 listAdp.add(rowData3);
			 
			 txt = getResources().getString(R.string.tour_statistics_total_distance_text);
			 TourStatisticsDataRow rowData4 = new TourStatisticsDataRow();
			 rowData4.setTitle(data.getTotalDistance()+spaceDelim+data.getTotalDistanceUnit()); 
			 rowData4.setType(3);
			 listAdp.add(rowData4); 
			 
			 txt = getResources().getString(R.string.tour_statistics_max_speed_text);
			 TourStatisticsDataRow rowData5 = new TourStatisticsDataRow();
			 rowData5.setTitle(data.getMaxSpeed()+spaceDelim+data.getSpeedUnit());
			 rowData5.setType(5);
			 listAdp.add(rowData5);
			 
			 txt = getResources().getString(R.string.tour_statistics_avg_speed_text);
			 TourStatisticsDataRow rowData6 = new TourStatisticsDataRow();
			 rowData6.setTitle(data.getAverageSpeed()+spaceDelim+data.getSpeedUnit());
			 rowData6.setType(6);
			 listAdp.add(rowData6);
			 
			 // Altitude takes two lines: min word, delimiter, a space, then the value with the
			 // unit attached without a space, followed by the same pattern for max. With a minimum
			 // of 120 and unit "m", the first line ends in " 120m".
			 txt = getResources().getString(R.string.min_word_text) + getString(R.string.column_delimeter_text) +spaceDelim+data.getMinAltitude() +data.getTotalAltitudeUnit() + newLine+
			         getString(R.string.max_word_text) + getString(R.string.column_delimeter_text)+spaceDelim+data.getMaxAltitude() + data.getTotalAltitudeUnit();
			 TourStatisticsDataRow rowData7 = new TourStatisticsDataRow();
			 rowData7.setTitle(txt);
			 rowData7.setType(8);
			 listAdp.add(rowData7);
			 txt = getResources().getString(R.string.min_word_text) + getString(R.string.column_delimeter_text)+spaceDelim+
					 data.getMinTemperature()+data.getTemperatureUnit() +newLine+
					 getString(R.string.max_word_text)+ getString(R.string.column_delimeter_text)+spaceDelim+data.getMaxTemperature()+data.getTemperatureUnit();
			 TourStatisticsDataRow rowData8 = new TourStatisticsDataRow();
			 rowData8.setTitle(txt);
			 rowData8.setType(9);
			 listAdp.add(rowData8);
			 
		}
		// The dialog is dismissed whether or not data arrived, and any exception from dismiss is
		// ignored.
		if(processDialog != null)
		{	
	    try{
	    	processDialog.dismiss();
	    }catch (Exception e) {
		
		}
		}
	}
	@Override
	public Activity getBarActivity() {
		return this;
	}
	@Override
	public int getType() {
		// 3 makes TourNavigatorBar highlight its third indicator for this screen.
		return 3;
	}
	@Override
	public void prepareTourData() {
		TourNavigationData navigationData = TourNavigationData.getInstance();
		// Publishes this screen's tour id into the shared TourNavigationData singleton.
		navigationData.setTourID(tourId);
	}
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if(gpsBarAdabtor != null)
		 gpsBarAdabtor.startAnimation();
	}

	private void reloadStatistics() {
		 // Each reload opens a new dialog, and processDialog keeps only the latest one for the
		 // callback to dismiss.
		 processDialog = ProgressDialog.show(this, "",getResources().getString(R.string.loading_text)
					);
		    TourStatisticsDBTask task = new TourStatisticsDBTask(this, this);
		    // The result comes back through setREtrievedData, which fills the list and closes the
		    // dialog.
		    task.doWork(tourId);
	}

}
