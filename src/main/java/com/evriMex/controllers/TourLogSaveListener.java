/*
 * Saves the edits on a tour-log screen when its save button is pressed, then closes the activity.
 * The adaptor supplies the save type and the data to write.
 */
package com.evriMex.controllers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.evriMex.Adabtors.TourActivityUtilitySelector;
import com.evriMex.Adabtors.TourLogSaveAdabtor;
import com.evriMex.DBServiceTasks.TourLogDataBaseUpdater;
import com.evriMex.Entities.Tour;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.TourActivitiesDataModel;

public class TourLogSaveListener implements View.OnClickListener
{
	private TourLogSaveAdabtor needer = null;
	private Activity currentActivity= null;
	private static final String DEGUG = "TourLogSaveListener";
	
	public TourLogSaveListener(Activity activity,TourLogSaveAdabtor needer)
	{
		this.currentActivity = activity;
		this.needer = needer;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
		// The keyboard is hidden before saving. Any exception while saving is swallowed.
		case R.id.activity_save_button:
			try
			{
				InputMethodManager imm = (InputMethodManager)
			    v.getContext().getSystemService(
			      Context.INPUT_METHOD_SERVICE);
				  imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
				int type = needer.getSaveType();
				// types 1 and 2 edit the tour itself, type 3 edits a log activity
				if(type == 1 || type == 2)
				{
					Tour tour = needer.getTourDataToUpdate();
					TourDBController.getInstance().updateTourGeneral(tour);
				}
				else if(type == 3)
				{
					// The title is updated at once, and the database write runs in a background
					// task.
					TourActivitiesDataModel data = needer.getOrdinalDataToUpdate();
					TourActivityUtilitySelector.updateActivityTitle(currentActivity,data);
					TourLogDataBaseUpdater task = new TourLogDataBaseUpdater();
					task.execute(data);
				}
			}
			catch(Exception ex)
			{
				
			}
			// Runs after the catch, so the activity closes even when saving threw.
			currentActivity.finish();
			
			
			break;

		default:
			break;
		}
	}

}
