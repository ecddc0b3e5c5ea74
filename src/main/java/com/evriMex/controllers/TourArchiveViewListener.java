/*
 * Handles taps and long presses on the archive tour list. A tap opens the tour's tab screen with
 * its id, category and list position. A long press opens an options dialog unless the tour is the
 * one currently active in the tour controller. The list given to the constructor is indexed by the
 * adapter position, so it must match the rows shown.
 */
package com.evriMex.controllers;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evriMex.Entities.Tour;
import com.evriMex.LogLongPressDialog;
import com.evriMex.TourDBController;
import com.evriMex.TourTabsActivity;

import java.util.List;

public class TourArchiveViewListener implements AdapterView.OnItemClickListener,AdapterView.OnItemLongClickListener
{
	private List<Tour> data = null;
	private Context context = null;
	private static final String debug = "TourArchiveViewListener";
	
	public TourArchiveViewListener(List<Tour> data,Context context)
	{
		this.data=data;
		this.context=context;
	}
	
	/**
	 * Opens the first tab (type 0) and passes the row position along. Any exception is swallowed,
	 * so a failed start does nothing.
	 */
	@Override
	public void onItemClick(AdapterView<?> arg0, View view, int position, long id) {		
		Tour currentData = data.get(position);
		Integer tourID=  currentData.getTourID();
		String tourCategory = currentData.getTourCategory();
		try{
		Intent intent=
			new Intent(context,TourTabsActivity.class).addCategory(Intent.CATEGORY_TAB)
			.putExtra("Tour_ID_KEY",tourID)
			.putExtra("Tour_Category_KEY",tourCategory)
			.putExtra("TAB_TYPE_KEY", 0)
			.putExtra("POSITION_ON_LIST",position);
		
		context.startActivity(intent);		
		} catch (Exception e){}
	}
	/**
	 * Returns true, consuming the press, only when the dialog is shown. The active tour gets no
	 * dialog: its id matches the controller's and its state is not 2. Any exception also returns
	 * false.
	 */
	@Override
	public boolean onItemLongClick(AdapterView<?> arg0, View view,
			int position, long id) {

		try
		{
			boolean ret=false;
			Tour currentEntry = data.get(position);
			boolean isActiveTour = false;
			TourDBController tourController=TourDBController.getInstance();
		 if(currentEntry.getTourID() == tourController.getTourID())
		 {
			 // tour state 2 means the tour is closed
			 if (tourController.getTourState() != 2)
			 {
				 isActiveTour = true;
			 }
		 }
		 if(!isActiveTour)
		 {
				LogLongPressDialog dialog = new LogLongPressDialog(view,position,currentEntry,1);
				dialog.showDialog();
				ret=true;
		 }

			return ret;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
	

}
