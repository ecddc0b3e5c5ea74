/*
 * Lets the user delete one row of a tour log: a click on any row whose type is not 4 shows a
 * confirmation dialog that is given this listener, and doDeleteAction removes the row's data from
 * the local database and its entry from the displayed list.
 */
package com.evriMex.controllers;

import android.view.View;

import com.evriMex.Adabtors.DeleteEntryAdaptor;
import com.evriMex.DBServiceTasks.DeleterFromDBTask;
import com.evriMex.R;
import com.evriMex.TourLog;
import com.evriMex.serviceModel.TourActivitiesDataModel;

public class DeleteTourActivityListener implements View.OnClickListener, DeleteEntryAdaptor{
	private int position		= -1;
	private TourActivitiesDataModel data = null;
	private TourLog tourLog		= null;
	
	public DeleteTourActivityListener( TourLog tourActLog, int rowPosition, TourActivitiesDataModel row){
		tourLog			= tourActLog;
		position 		= rowPosition;
		data			= row;
	}
	
	// on delete row click...
	public void onClick(View v) {
		 if (data.getType() != 4){ //not system message
			DeleteDialog deleteAlertDialog = new DeleteDialog(tourLog, this,tourLog.getResources().getString(R.string.delete_alert_msg));
			deleteAlertDialog.show();
		}
	}

	@Override
	public void doDeleteAction() {
		//remove it from the local DB
		DeleterFromDBTask task = new DeleterFromDBTask(tourLog);
		task.execute(data);
		// The list entry is removed as soon as the database task is started, using the row
		// position fixed when this listener was built.
		tourLog.RemoveDataRowFromList(position);
	}

}
