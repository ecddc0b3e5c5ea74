/*
 * Holds map marker items for an ItemizedOverlay, which reads them through size and createItem.
 * Each addOverlay call runs populate so the base class picks up the new item. boundCenterBottom
 * anchors each marker image's bottom centre on its point.
 */
package com.evriMex;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;

public class MarkerItemizedOverlay extends ItemizedOverlay {

	private ArrayList<OverlayItem> mOverlays = new ArrayList<OverlayItem>();

	Context mContext = null;

	public MarkerItemizedOverlay(Drawable defaultMarker) {
		super(boundCenterBottom(defaultMarker));
	}

	public MarkerItemizedOverlay(Drawable defaultMarker, Context context) {
		super(boundCenterBottom(defaultMarker));
		mContext = context;
	}

	public int size() {
		return mOverlays.size();
	}

	protected OverlayItem createItem(int index) {
		return mOverlays.get(index);
	}

	public void addOverlay(OverlayItem overlay) {
		if(mOverlays == null) {
			mOverlays = new ArrayList<OverlayItem>();
		}
		mOverlays.add(overlay);
		populate();
	}

}
