/*
 * Handles the picture comment popup. The OK button or an editor action hides the keyboard and
 * calls performGetWayPointTask. That method reads the tour state: states 1 and 5 go straight to
 * saving through updateView. Any other state runs a WayPointCreatorTask, which gets this listener
 * as its WayPointCreaterAdabtor. updateView calls performDoneAction, which builds a
 * WayPointPicture from PictureActivity fields and saves it with an UpdaterTask. notifyFinish
 * dismisses the progress dialog and finishes the activity. The waypoint step and the save step
 * share processDialog.
 */
package com.evriMex.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.Adabtors.GPSLocationNeederAdabtor;
import com.evriMex.Adabtors.WayPointCreaterAdabtor;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.MainMenu;
import com.evriMex.PictureActivity;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.externelServiceTasks.WayPointCreatorTask;
import com.evriMex.serviceGPSAndExternelAndDB.UpdaterTask;

public class PictureActivityListener implements View.OnClickListener,
		TextView.OnEditorActionListener, WayPointCreaterAdabtor, DBOperationNeeder {

	private GPSLocationNeederAdabtor locationNeeder = null;
	/**
	 * Set only in performDoneAction, so notifyFinish finishes the activity only after a save has
	 * been started.
	 */
	private PictureActivity act = null;
	/**
	 * Shared progress dialog. It is replaced by the saving dialog in performDoneAction, and
	 * notifyFinish dismisses whichever one is current.
	 */
	private ProgressDialog processDialog = null;
	private final static String debug = "PictureActivityListener";

	public PictureActivityListener(GPSLocationNeederAdabtor locationNeeder) {
		this.locationNeeder = locationNeeder;
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.comment_popup_ok_button:
			// hide keyboard
			InputMethodManager imm = (InputMethodManager) locationNeeder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
			
			performGetWayPointTask();
			break;
			
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		
		// hide keyboard
		InputMethodManager imm = (InputMethodManager) locationNeeder.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		
		performGetWayPointTask();

		// Returning true consumes every editor action, whatever the actionId, and each one starts
		// the waypoint task.
		return true;
	}

	void goToMainMenu(Context cx) {
		Intent nextActivity = new Intent(cx, MainMenu.class);
		cx.startActivity(nextActivity);

	}

	void performDoneAction(Context cx) {
		JalteVia.writeInLogFile(cx, false, debug, "performDoneAction",
				"finished wp task and start saving picture");
		try {
			// Any exception here, including a context that is not a PictureActivity, is swallowed,
			// so no dialog is shown and nothing is saved.
			act = (PictureActivity) cx;
			processDialog = ProgressDialog.show(act, "", act.getResources()
					.getString(R.string.saving_text));
			WayPointPicture picWayPoint = new WayPointPicture();
			picWayPoint.setPictureComment(act.commentDialog.getComment())
					.setPictureRate(act.commentDialog.getRating())
					.setPicturePath(act.selectedImagePath)
					.setPictureName(act.imageName);
			// add it to db
			UpdaterTask updaterTask = new UpdaterTask(this, picWayPoint,
					1);
			// The picture record is saved against the activity's current location.
			updaterTask.execute(act.getLocation());

		} catch (Exception e) {

		}

	}

	@Override
	public void setWayPoint(WayPoint wayPoint) {

	}

	@Override
	public void updateView() {
		performDoneAction(locationNeeder.getContext());
	}

	private void performGetWayPointTask() {
		boolean isTourPaused = false;
		locationNeeder.hideViews();
		int state = TourDBController.getInstance().getTourState();

		// tour states 1 and 5 need no new way point
		if (state == 1
				|| state == 5) {
			isTourPaused = true;
		}

		if (isTourPaused) {
			// Saves the picture right away, without a waypoint step.
			updateView();
		} else {
			Context cx = locationNeeder.getContext();
			boolean needToGetNewPoint = TourDBController.getInstance()
					.lastPointIsOld();
			if (needToGetNewPoint) {
				// The dialog is stored in processDialog before it is passed to the task, so
				// notifyFinish can dismiss it later.
				processDialog = ProgressDialog.show(cx, "", cx.getResources()
						.getString(R.string.getting_location_loading_text));
				WayPointCreatorTask task = new WayPointCreatorTask(
						locationNeeder.getLocationManager(), cx, this,
						processDialog);
				task.checkForNewWayPoint();
			} else {

				JalteVia.writeInLogFile(cx, false, debug, "onCreate",
						"no 30 sec passed since the last wp so will use it");
				// The task gets processDialog as it stands. No dialog is shown on this branch, so
				// the task gets whatever dialog, if any, is still stored there.
				WayPointCreatorTask task = new WayPointCreatorTask(
						locationNeeder.getLocationManager(), cx, this,
						processDialog);
				task.setWaiterOff();
				task.checkForNewWayPoint();
				TourDBController.getInstance()
						.getWaypointObject();
			}
		}

	}

	@Override
	public Context getContext() {
		return locationNeeder.getContext();
	}

	@Override
	public void notifyFinish() {

		// Dismiss errors, for example from a window that is already gone, are ignored so that
		// finish still runs.
		try {
			
			if(processDialog != null)
				processDialog.dismiss();
		} catch (Exception e) {
		}
		
		if(act != null)
			act.finish();

	}

}
