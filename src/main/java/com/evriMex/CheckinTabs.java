package com.evriMex;

import android.app.TabActivity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 *A class for holding the two tabbed view contains the List of POIs got from the Foursquare or Gowalla servers, and the google
 *map containing the user's location and some of the POIs locations 
 *
 * 
 */
public class CheckinTabs extends TabActivity {    
	private TabHost tabHost;	
	/**
	 * Set in onCreate. It stays null until the first instance is created, and then refers to the
	 * most recently created one.
	 */
	private static CheckinTabs ins;
	
	private Location currentLocation=null;	
	
	public Location getCurrentLocation() {
		return currentLocation;
	}
	
	public void setCurrentLocation(Location currentLocation) {
		this.currentLocation = currentLocation;
	}

	/**
	 *  Calls the two activities to be loaded in the tab
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_tabs);	
		ins=this;
		getResources();
		tabHost = getTabHost();  // The activity TabHost
		TabHost.TabSpec spec;  // Resusable TabHost.TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab
				
		// list
		// Create an Intent to launch an Activity for the tab (to be reused)
		LayoutInflater li;
		RelativeLayout main_container = null;
		

		// Tab 0 ("poi") hosts Checkin and tab 1 ("map") hosts CheckinMap. updateListAndView relies
		// on this order.
		intent = new Intent().setClass(this, Checkin.class);		
			
		// Each tab needs its own container, because one view can belong to only one indicator.
		main_container=new RelativeLayout(this);
		li= getLayoutInflater();
		li.inflate(R.layout.tab_label_layout, main_container);

           TextView tabText = (TextView) main_container.findViewById(R.id.title_text);
           tabText.setText(getResources().getString(R.string.checkinActivityLabel));

		
		spec = tabHost.newTabSpec("poi").setIndicator(main_container)
				.setContent(intent);
		tabHost.addTab(spec);
		
		//map
		// Create an Intent to launch an Activity for the tab (to be reused)
		intent = new Intent().setClass(this, CheckinMap.class);		
			
		main_container=new RelativeLayout(this);
		li.inflate(R.layout.tab_label_layout, main_container);

           TextView tabText2 = (TextView) main_container.findViewById(R.id.title_text);
           tabText2.setText(getResources().getString(R.string.checkin_Map_ActivityLabel));

              
		spec = tabHost.newTabSpec("map").setIndicator(main_container)
				.setContent(intent);
		tabHost.addTab(spec);
		
		tabHost.setCurrentTab(0);
	}	
	
	public static CheckinTabs getInstance(){
		return ins;
	}
	
	public void onBackPressed()
	{
		super.onBackPressed();
		// finish is called after super.onBackPressed, so the tabs close even when the base
		// handling leaves them open.
		finish();
		
	}

	/**
	 * Clears the POI hand-over object that CheckinPreview reads in its onCreate.
	 */
	public void onDestroy(){
		super.onDestroy();	
		((CMTActivityBase)getApplication()).setTempObject(null);
	}
	
	/**
	 * 
	 * @param adapterList the list of POIs got from the server (Foursquare, Gowalla or all)
	 * the views are updated with the given list to be used in creating the list view handled by
	 * the {@link Checkin} activity as well as the markers over the google map handled by
	 * the {@link CheckinMap} activity 
	 */
	public void updateListAndView(List<POIDataAdapter> adapterList) 
	{			
		// The list tab always receives the list, as it counts the providers; a visible map redraws
		// the same archive. Any exception, such as a cast or null failure, is ignored.
		try
		{
		Checkin checkin= ((Checkin) (getLocalActivityManager().getActivity("poi")));
		checkin.updateListAndView(adapterList);
		if (tabHost.getCurrentTab()!=0)
		{
			CheckinMap map = ((CheckinMap)getLocalActivityManager().getActivity((tabHost.getCurrentTabTag())));
			map.updateListAndView(new ArrayList<POIDataAdapter>());
		}
		}
		catch (Exception e)
		{
		
		}
	
	}


}
