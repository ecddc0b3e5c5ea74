/*
 * Shows the archive's entries as markers around the current position on a map. Each call to
 * updateView clears the overlays and starts a fresh CheckinMapUpdater; that task fills the
 * CheckinMapOverlays and adds it back to the map when it finishes. The progress dialog is shared
 * between this class and the task: the activity shows it, and the task hides it through
 * hideProgress.
 */
package com.evriMex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import jalteVia.JalteVia;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Map of the same archive as Checkin. It reads the archive from the temp object on create and
 * resume, and writes it back on pause unless setUpdateArchive(false) was called.
 */
public class CheckinMap extends MapActivity {
	private static final String debug="CHKIN_MAP";
	private MapView mapView;
	private CheckinMapOverlays itemizer;
	private CheckinDataArchive archive;
	private GeoPoint here;
	private ProgressDialog progress;
	private CheckinMapUpdater task;
	private boolean updateArchive = true;
	
	@Override
    protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.checkin_map);
		JalteVia.writeInLogFile(this, false, debug, "onCreate", "");
		// Read without a type check. If no archive has been stored, it stays null and no markers
		// are drawn.
		archive=(CheckinDataArchive)((CMTActivityBase)getApplication()).getTempObject();
		mapView = (MapView) findViewById(R.id.checkin_mapView);
        MapController mapController = mapView.getController();
        try {
        	JalteVia.setMapView(TourDBController.getInstance().getTourObject().getTourCategory(), mapView);
        } catch (Exception e) {
        	JalteVia.writeInLogFile(this, false, debug, "onCreate", e.toString());
        }
        mapView.setBuiltInZoomControls(true);
        mapController.setZoom(16);
        // Uses the tour's pin if one can be found; otherwise the default empty car pin.
        Drawable map_pin;
        try{
        	String tourCategory=TourDBController.getInstance().getTourObject().getTourCategory();
        	map_pin=JalteVia.getTourPin(this, tourCategory);       	
        }catch (Exception e) {
        	map_pin=getResources().getDrawable(R.drawable.car_empty_pin);
		}
        try {
        	itemizer=new CheckinMapOverlays(map_pin, this);
		
			if(archive!=null){
				// Converts degrees to the integer microdegrees GeoPoint expects, for example
				// 48.137154 becomes 48137154. A missing location throws here and is swallowed by
				// the catch below, leaving the map unpositioned.
				here = new GeoPoint((int)(archive.getLoc().getLatitude() * 1E6), 
		        		(int)(archive.getLoc().getLongitude() * 1E6));
		        mapController.animateTo(here);
		        updateView();
			}
        } catch (Exception e) {}
        
	}
	
	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public MapView getMap() {
		return mapView;
	}

	public CheckinDataArchive getArchive() {
		return archive;
	}
	
	@Override
	public void onBackPressed(){
		super.onBackPressed();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		JalteVia.writeInLogFile(this, false, debug, "onDestroy", "");
		super.onDestroy();
		if (progress != null) {
			progress.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		JalteVia.writeInLogFile(this, false, debug, "onPause", "");
		super.onPause();
		if (updateArchive) {
			((CMTActivityBase)getApplication()).setTempObject(archive);
		}
		
		if (progress != null) {
			progress.hide();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		JalteVia.writeInLogFile(this, false, debug, "onResume", "");
		updateArchive = true;
		// A refresh in the list tab replaces the archive; the map then draws the new one.
		Object tmp=((CMTActivityBase)getApplication()).getTempObject();
		if (tmp instanceof CheckinDataArchive && tmp != archive) {
			archive=(CheckinDataArchive)tmp;
			updateView();
		}
		// Shows the dialog again if a marker rebuild was still running when the activity was
		// paused.
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED && progress != null) {
			progress.show();
		}
	}

	public void setUpdateArchive(boolean state) {
		updateArchive=state;
	}
	
	/**
	 * The dialog can be cancelled: BACK closes both the dialog and the map. A rebuild still
	 * running is cancelled before the new entries are appended and sorted, and updateView then
	 * starts a fresh one.
	 */
	public void updateListAndView(List<POIDataAdapter> adapterList) {
		if (progress == null) {
			progress = ProgressDialog.show(this, "", getResources()
					.getString(R.string.updating_map_message));
			progress.setCancelable(true);
			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK) {
								progress.dismiss();
								CheckinMap.this.finish();
							}
							return true;
						}
					});
		} else {
			progress.show();
		}
		
		if (task != null && task.getStatus()!=AsyncTask.Status.FINISHED) {
			task.cancel(true);
			task = null;
		}
		archive.getSourceList().addAll(adapterList);
		Collections.sort(archive.getSourceList(), new ObjCompare());
		updateView();
	}

	public void hideProgress() {
		if (progress != null) {
			progress.hide();
		}
	}
	
	/**
	 * The overlays are cleared before the task starts, and the task adds the overlay again when it
	 * finishes, so the map never holds more than one copy.
	 */
	private void updateView() {
        if(progress==null){
    		progress=ProgressDialog.show(this, "", 
      		          getResources().getString(R.string.updating_map_message));}
        else{
        	progress.setMessage(getResources().getString(R.string.updating_map_message));
        }
            
		task=new CheckinMapUpdater(archive.getSourceList(), itemizer, this, here);

		mapView.getOverlays().clear();
		task.execute();
	}
	
	/**
	 * Same ascending-distance order as the list, so the markers follow the list's order.
	 */
	class ObjCompare implements Comparator<POIDataAdapter> {
		
		@Override
		public int compare(POIDataAdapter object1, POIDataAdapter object2) {
			return object1.getDistance() < object2.getDistance() ? -1 
	                : object1.getDistance() > object2.getDistance() ? 1
	                :0;
		}

	}

	
}
