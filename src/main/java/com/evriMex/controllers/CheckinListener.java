/*
 * Opens a check-in preview for a tapped list entry. The clicked POI is placed in the application
 * object as a temporary value and CheckinPreview is started, after the Checkin activity is told
 * not to update its archive.
 */
package com.evriMex.controllers;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import jalteVia.JalteVia;

import com.evriMex.CMTActivityBase;
import com.evriMex.Checkin;
import com.evriMex.CheckinPreview;
import com.evriMex.POIDataAdapter;

import java.util.List;

public class CheckinListener implements AdapterView.OnItemClickListener{
	private static final String debug = "CHECKIN_LSNER";
	private List<POIDataAdapter> sourceList;
	private Checkin activity;
	
	public CheckinListener(List<POIDataAdapter> sourceList, Checkin activity) {
		this.sourceList = sourceList;
		this.activity = activity;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// position indexes sourceList directly, so the list must be in the same order as the
		// adapter that shows it.
		JalteVia.writeInLogFile(activity, false, debug, "onItemClick", sourceList.get(position).getCategoryName()+ " item clicked");
		activity.setUpdateArchive(false);
		((CMTActivityBase)activity.getApplication()).setTempObject(sourceList.get(position));
		activity.startActivity(new Intent(activity, CheckinPreview.class));
	}

}
