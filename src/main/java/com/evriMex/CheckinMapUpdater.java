package com.evriMex;

import android.os.AsyncTask;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

import java.util.Iterator;
import java.util.List;

/**
 * Rebuilds the markers from the list off the UI thread, then adds them to the map, redraws it and
 * hides the progress dialog on the UI thread.
 */
public class CheckinMapUpdater extends AsyncTask<Void, Void, Void>{
	private static final String debug="CHK_MAP_UPDATER";
	private CheckinMapOverlays itemizer;
	private CheckinMap chkmap;
	private GeoPoint here;
	private List<POIDataAdapter> data;



	public CheckinMapUpdater(List<POIDataAdapter> data, CheckinMapOverlays itemizer, CheckinMap chkmap, GeoPoint here){
		this.itemizer=itemizer;
		this.chkmap=chkmap;
		this.here = here;
		this.data=data;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
                
		Iterator<POIDataAdapter> iterator=data.iterator();
		// The "me" item is added right after clearing so it is always index 0, which onTap relies
		// on.
		itemizer.clearList();
		itemizer.addOverlay(new OverlayItem(here, 
				                            chkmap.getResources().getString(R.string.me_title), 
				                            chkmap.getResources().getString(R.string.your_current_location_message)));
		
		int count=0;
		while(iterator.hasNext()){
			count++;
			POIDataAdapter data=iterator.next();
			// Yelp entries (type 4) get no marker, matching the skip in onTap.
			if(data.getType()!=4)
			itemizer.addOverlay(data);
		}
		
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void obj){
		// Added once per run, on the UI thread that draws the map; CheckinMap.updateView clears
		// the overlays first, so the overlay is not stacked.
		chkmap.getMap().getOverlays().add(itemizer);
		chkmap.getMap().invalidate();
		chkmap.hideProgress();
		super.onPostExecute(obj);
	}


	
	
}
