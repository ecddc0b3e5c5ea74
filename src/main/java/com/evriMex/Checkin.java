/*
 * Shows points of interest near a location as a list sorted by distance, collected from several
 * providers. onCreate restores or creates a CheckinDataArchive through updateArchive, picks a
 * location and passes it to postGPSLocationObtained. That method starts each provider not yet
 * flagged in the archive and counts the outstanding queries in stateManager. Each batch of results
 * goes through updateListAndView, which appends to the archive's list, re-sorts it, rebuilds the
 * adapter and closes the progress dialog once the count reaches zero. On pause the archive is
 * stored in the application's temp object and re-read on resume, which is how CheckinMap sees the
 * same data.
 */
package com.evriMex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.Entities.WayPoint;
import com.evriMex.controllers.CheckinListener;
import com.evriMex.controllers.OneTimeLocationListner;
import com.evriMex.controllers.Yelp;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class Checkin extends ListActivity implements OneTimeLocationAdaptor, WaitingNeederAdabtor{
	private static final String debug="CHECKIN";
	
	private ListView viewList;
	private CheckinArrayAdapter listAdp;
	private LocationManager mgr;	
	private Location loc;
	private ProgressDialog progress;
	private OneTimeLocationListner gpsListener;

	private CheckinDataArchive archive;
	private Toast toast;
	/**
	 * When false, onPause leaves the application's temp object as it is; onResume sets it back to
	 * true.
	 */
	private boolean updateArchive=true;
	/**
	 * Result of the last connectivity check; onResume reloads the archive only when it is true.
	 */
	private boolean connection=true;
	
	/**
	 * Number of provider queries started but not yet passed to updateListAndView; the refresh menu
	 * acts only when it is zero.
	 */
	private int stateManager=0;
	
	CheckinListener listener = null;
	GowallaPOI gpoi=null;
	FoursquarePOI fourspoi=null;
	QypePOI qpoi=null;
	GeonamesPOI geopoi=null;
	Yelp yelp=null;
	AnotherWaiter waiter=null;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.checkin);
        JalteVia.writeInLogFile(this, false, debug, "onCreate", "");

        // Must run before the listener is built, because the listener is given the archive's list.
        updateArchive();
        progress = ProgressDialog.show(this, "", getResources().getString(R.string.checkin_loading_message));
        viewList = getListView();
        viewList.setTextFilterEnabled(true);
        
        // The listener keeps this exact list reference, so whenever the archive is replaced the
        // listener has to be rebuilt as well.
        listener=new CheckinListener(archive.getSourceList(), this);
        viewList.setOnItemClickListener(listener);
        
        List<POIDataAdapter> adapterList=new ArrayList<POIDataAdapter>();
        listAdp = new CheckinArrayAdapter(this, R.layout.checkin_custom_row, adapterList);
        viewList.setAdapter(listAdp);
        
        connection=ensureInternetConnection();
        if(connection){
        	
        	// The location is taken first from temp object 2 (read by updateArchive), then from
        	// the root waypoint. If neither exists, the archive stays without a location, no
        	// provider is queried and the dialog closes with the empty message.
        	if(archive.getLoc()==null){
        		if(loc!=null)
        			archive.setLoc(loc);
        		else{//create location from root waypoint info
	        		WayPoint wp=TourDBController.getInstance().getWaypointObject();
	        		if(wp!=null){
	        			loc=new Location("create");
	        			loc.setLongitude(wp.getLocationLong());
	        			loc.setLatitude(wp.getLocationLat());
	        			loc.setAltitude(wp.getLocationAltitude());
	        			loc.setSpeed(wp.getLocationSpeed());
	        		}
	        			
	        		archive.setLoc(loc);
        		}}
        	else{
        		// A restored archive already has a location, so the dialog is hidden; providers
        		// already flagged in that archive are skipped when the location is passed on
        		// below.
        		progress.hide();
        	}
        	
        	if(archive.getLoc()!=null){
        		
        		progress.setMessage(getResources().getString(R.string.checkin_loading_message));
        		postGPSLocationObtained(archive.getLoc());
        	}else{
        		progress.dismiss();
        		toast=Toast.makeText(this, getResources().getString(R.string.empty_POI_message), Toast.LENGTH_LONG);
        		toast.show();
        	}
        }else{
        	if(progress!=null)
        		progress.dismiss();
        }
		
    }
	
	@Override
	protected void onResume() {
		super.onResume();
		JalteVia.writeInLogFile(this, false, debug, "onResume", "");
		if(connection){
				updateArchive=true;
				updateArchive();
				updateView();
				
		}else{
			if(listAdp.isEmpty()){
				toast= Toast.makeText(this, getString(R.string.empty_POI_message), Toast.LENGTH_LONG);
	    		toast.show();
			}
		}
		JalteVia.handleAds(this);
	}
	
	/**
	 * Prefers an archive stored in the temp object. If that object is missing or of another type,
	 * the cast fails, the exception is swallowed and the current archive is kept. The location in
	 * temp object 2 is read only when no archive exists yet.
	 */
	private void updateArchive(){
		CheckinDataArchive ach=null;
		try{
			Object tmp=((CMTActivityBase)getApplication()).getTempObject();
			ach=(CheckinDataArchive) tmp;
			}catch(Exception e){}
			
			if(ach!=null){
				this.archive=ach;
			}else{
				if(this.archive==null){
					try{
						loc=(Location)((CMTActivityBase)getApplication()).getTempObject2();
						
					}catch(Exception e){}
					
					this.archive=new CheckinDataArchive();
				}
			}
	}
	
	private void closeActivity(){
      	finish();
      }
	private void showNoInternetDialogue(){
		JalteVia.writeInLogFile(this, false, debug, "showNoInternetDialogue", "");
		AlertDialog.Builder builder=new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.no_internet_message))
		.setCancelable(false)
		.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
			}
		});
		AlertDialog alert=builder.create();
		alert.show();
	}
	
	/**
	 * Sorts the whole list again after each batch. For example, with 2 queries outstanding, the
	 * first batch leaves stateManager at 1 and the dialog stays open; the second brings it to 0,
	 * closes the dialog, stops the timer and shows the empty message if nothing arrived.
	 */
	public void updateListAndView(List<POIDataAdapter> adapterList){
		archive.getSourceList().addAll(adapterList);
		Collections.sort(archive.getSourceList(), new ObjCompare());
		updateView();
		
		stateManager--;
		if(progress!=null && stateManager<1){
			progress.dismiss();
			// Set to null so that later batches and notifyTimeOut do not touch a dismissed dialog.
			progress=null;
			endWaitingTimer();
			
			if(archive.getSourceList().isEmpty()){
				toast=Toast.makeText(listAdp.getContext(), getResources().getString(R.string.empty_POI_message), Toast.LENGTH_LONG);
				toast.show();
			}
		}	
	}
	
	/**
	 * Copies the archive's list into the adapter, which holds its own separate list, so the view
	 * matches the archive after each change.
	 */
	private void updateView() {
		listAdp.clear();
		Iterator<POIDataAdapter> iterator=archive.getSourceList().iterator();
		while(iterator.hasNext()){
			listAdp.add(iterator.next());
		}
	}
	
	
	
	@Override
	public void onDestroy(){
		JalteVia.writeInLogFile(this, false, debug, "onDestroy", "");
		super.onDestroy();
		
		if(progress!=null)
			progress.dismiss();
		
		endWaitingTimer();
		
		// Stops location updates only if a manager was set; that is the only time a listener is
		// registered.
		if (mgr!=null) {
			mgr.removeUpdates(gpsListener);
			mgr=null;
			gpsListener=null;
		}
		
		if(toast!=null){
			toast.cancel();
		}
	}
	
	@Override
	protected void onPause() {
		JalteVia.writeInLogFile(this, false, debug, "onPause", "");
		super.onPause();
		// Hands the archive to the application, so that the map tab and later onResume calls work
		// on the same data.
		if(updateArchive)
			((CMTActivityBase)getApplication()).setTempObject(archive);
		
		
	}
	
	public void setUpdateArchive(boolean state){
		updateArchive=state;
		
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		MenuInflater mi=getMenuInflater();
		mi.inflate(R.menu.refresh_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
		case R.id.refresh_menu_refresh:
			JalteVia.writeInLogFile(this, false, debug, "onOptionsItemSelected", "menu refresh pressed");
			// Ignored while queries are still outstanding, so a refresh cannot overlap a running
			// load.
			if(stateManager==0)
				refreshPOIList();
			break;
		default:
			break;
		}
		return false;
	}
		
	@Override
	public void postGPSLocationObtained(Location loc) {
		this.loc=loc;
		
		stateManager=0;
		boolean anyEnabled = true;
		progress.setMessage(getResources().getString(R.string.checkin_loading_message));
		this.archive.setLoc(loc);
		getSharedPreferences("globalSettings", Context.MODE_PRIVATE);

		
		if(!archive.isGeonames()){
			geopoi=new GeonamesPOI(CheckinTabs.getInstance(), loc, getResources());
	  		geopoi.execute();
	  		archive.setGeonames(true);
	  		stateManager ++;
		}
		
		if(!archive.isQype()){
			Context cx=CheckinTabs.getInstance();
			yelp=new Yelp(cx.getString(R.string.yelp_ConsumerKey), 
					            cx.getString(R.string.yelp_ConsumerSecret), 
					            cx.getString(R.string.yelp_Token), 
					            cx.getString(R.string.yelp_TokenSecret));
			String response=yelp.search(loc.getLatitude(), loc.getLongitude());
			List<POIDataAdapter> adapt= Yelp.ParseResponse(this, response, loc);
	  		// Raised before updateListAndView lowers it again. If the other two providers were
	  		// skipped, the count goes 1 to 0 inside that call, which closes the dialog right away.
	  		stateManager ++;
			updateListAndView(adapt);
			
	  		archive.setQype(true);
		}
		
		
		if(!archive.isFours()){
			fourspoi=new FoursquarePOI(CheckinTabs.getInstance(), loc);
			fourspoi.execute();
			archive.setFours(true);
			stateManager++;
		}
		
		
		
		
		if(!anyEnabled){
			if(viewList!=null)
	    		viewList.setVisibility(View.GONE);
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.no_poi_selected_message))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
              	@Override
              	public void onClick(DialogInterface dialog, int which) {
              		closeActivity();
              		
              	}
			});
			AlertDialog alert=builder.create();
			alert.show();
		}else{
			// Starts the waiting timer, whose timeout arrives in notifyTimeOut; endWaitingTimer
			// cancels it once all results are in.
			waiter=new AnotherWaiter(this);	
			waiter.start();
		}
	}

	private void prepareBeforeRefresh() {
	}

	/**
	 * Needs a known location. It discards the old archive and adapter contents, then queries every
	 * provider again, because the new archive has no flags set.
	 */
	private void refreshPOIList() {
		connection=ensureInternetConnection();
      	if(connection){
	      	if(loc!=null){
	      		progress= ProgressDialog.show(this, "", getResources().getString(R.string.checkin_loading_message));
	      		
	      		listAdp.clear();
	      		listAdp.notifyDataSetChanged();
	      		viewList.setAdapter(listAdp);
	      		archive=new CheckinDataArchive();
	      		// A new listener is created because the new archive has a new source list.
	      		listener=new CheckinListener(archive.getSourceList(), this);
	      		viewList.setOnItemClickListener(listener);
	      		archive.setLoc(loc);
	      		postGPSLocationObtained(archive.getLoc());
	      	}else{
	      		toast=Toast.makeText(this, getResources().getString(R.string.empty_POI_message), Toast.LENGTH_LONG);
	      		toast.show();
	      	}
      	}
	}
	
	/**
	 * Updates the connection field as well as returning it, and shows the no-internet dialog when
	 * there is no active connected network.
	 */
	private boolean ensureInternetConnection(){
		ConnectivityManager conMgr=(ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		NetworkInfo info=conMgr.getActiveNetworkInfo();
		if (info != null && info.isConnected()) {
			connection=true;
		}
			else {
				showNoInternetDialogue();
				connection=false;
			}
		return connection;
	}
	
	/**
	 * Orders entries by ascending distance. For example, 45 and 120 give -1, so 45 comes first.
	 * Ties return 0, and because Collections.sort is stable, tied entries keep their insertion
	 * order.
	 */
	class ObjCompare implements Comparator<POIDataAdapter>{
		
		@Override
		public int compare(POIDataAdapter object1, POIDataAdapter object2) {
			return object1.getDistance() < object2.getDistance() ? -1 
	                : object1.getDistance() > object2.getDistance() ? 1
	                :0;
		}
		
	}

	/**
	 * Any exception thrown while cancelling is swallowed, and the reference is cleared either way.
	 */
	private void endWaitingTimer(){
		try{
			if(waiter!=null){
				waiter.cancel(true);	
			}
			waiter=null;
		}
		catch(Exception e){
		}
	}

	@Override
	public void notifyTimeOut() {
		
		
		if(progress!=null  && stateManager>0){
			progress.dismiss();
			if(archive.getSourceList().isEmpty()){
				toast=Toast.makeText(listAdp.getContext(), getResources().getString(R.string.empty_POI_message), Toast.LENGTH_LONG);
				toast.show();
			}
		}
	}
}
