/*
 * Map overlay that holds one marker per entry. Marker 0 is the current location, followed by the
 * entries in archive order, with type 4 entries left out. Tapping an entry marker finds the
 * matching entry in the archive and opens its preview.
 */
package com.evriMex;

import android.content.Intent;
import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class CheckinMapOverlays extends ItemizedOverlay<OverlayItem>  {
	private static final String debug="CHK_MAP_OVERLAY";
	private ArrayList<OverlayItem> mOverlays=new ArrayList<OverlayItem>();
	private CheckinMap activity;
	
	public CheckinMapOverlays(Drawable defaultMarker, CheckinMap cx) {
		super(boundCenterBottom(defaultMarker));
		activity=cx;
	}
	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}
	@Override
	public int size() {
		return mOverlays.size();
	}

	public void clearList(){
		mOverlays.clear();
	}
	
	public void addOverlay(OverlayItem overlay) {
	    mOverlays.add(overlay);
	    // populate makes the map re-read size and createItem after every addition.
	    populate();
	}
	
	/**
	 * Coordinates are turned into microdegrees. Types 0 and 3 load their category icon
	 * synchronously on the calling thread and fall back to a bundled drawable. Types 1 and 2 use
	 * fixed drawables, and any other type keeps the default pin.
	 */
	public void addOverlay(POIDataAdapter data){
		OverlayItem item = new OverlayItem(new GeoPoint(
				(int)(data.getLatitude()*1e6), (int)(data.getLongitude()*1e6)),
				data.getName(), data.getSummary());
		Drawable icon = null; 
		
		switch(data.getType()){
		case 0:
			icon=null;
			ExternalImageLoader imgLoader=new ExternalImageLoader(data.getCategoryIcon());
			imgLoader.setDimensions(18 ,18, activity.getResources().getDisplayMetrics());
			icon=imgLoader.doInBackground();
			if(icon==null)
				icon = activity.getResources().getDrawable(R.drawable.foursquare_map);
			break;
		case 2:
			icon = activity.getResources().getDrawable(R.drawable.qype_map);
			break;
		case 1:
			icon=activity.getResources().getDrawable(R.drawable.wiki_map);
			break;
		case 3:
			icon=null;
			ExternalImageLoader imgLoader1=new ExternalImageLoader(data.getCategoryIcon());
			imgLoader1.setDimensions(18, 18, activity.getResources().getDisplayMetrics());
			icon=imgLoader1.doInBackground();
			if(icon==null)
				icon = activity.getResources().getDrawable(R.drawable.gowalla_map);
			break;
		}
		if(icon!=null){
			// Bounds must be set before boundCenterBottom, so that the marker's tip sits on the
			// point.
			icon.setBounds(0, 0,
		    		icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
			item.setMarker(boundCenterBottom(icon));
		}
		addOverlay(item);

	}
	
	@Override 
	protected boolean onTap(int i){
		if(i>0){
			// overlay 0 is the current location; Yelp entries have no marker
			POIDataAdapter selected=null;
			int remaining=i-1;
			for(POIDataAdapter poi : activity.getArchive().getSourceList()){
				// remaining is decremented only for non-type-4 entries. For example, with entries
				// A (type 0), B (type 4) and C (type 1), tapping index 2 skips A and B and selects
				// C.
				if(poi.getType()!=4 && remaining--==0){
					selected=poi;
					break;
				}
			}
			if(selected!=null){
				// Stops CheckinMap's onPause from overwriting the selected entry stored in the
				// temp object.
				activity.setUpdateArchive(false);
				((CMTActivityBase)activity.getApplication()).setTempObject(selected);
				activity.startActivity(new Intent(activity, CheckinPreview.class));
			}
			
			}
		return true;
	}
	

}
