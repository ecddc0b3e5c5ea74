/*
 * Handles saving a manual way point from CurrentLocationActivity. The save button opens the
 * activity's comment dialog, or closes the activity when it has no location. The dialog's OK
 * button or the editor's done action copies the comment and rating into a WayPointComment on the
 * activity. A DBOperationManualWayPointTask then stores location, model, weather and comment with
 * this listener as its callback, and notifyFinish closes the saving dialog and the activity. The
 * act field is set only by button clicks, so the done action relies on an earlier save click.
 */
package com.evriMex.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.CheckinTabs;
import com.evriMex.CurrentLocationActivity;
import com.evriMex.DBServiceTasks.DBOperationManualWayPointTask;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.MainMenu;
import com.evriMex.R;

public class ManualWayPointListener implements View.OnClickListener,TextView.OnEditorActionListener, DBOperationNeeder {

	Intent nextActivity = null;
	CurrentLocationActivity act = null;
	Context myContext = null;

	public ManualWayPointListener(Context cx)
	{
		myContext = cx;
	}
	
	public void onClick(View v){			
		switch (v.getId()) {
	    case R.id.comment_popup_ok_button: // done button.
	    	InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);		    		
    		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);	
    		performDoneAction(myContext);
	      break;
		case R.id.location_save_waypoint_button: // ask for a comment before saving the way point
			try	{
				// Records the activity so that performDoneAction, invokeDataBasePersistance and
				// notifyFinish can reach its comment dialog and location later.
				act = (CurrentLocationActivity)v.getContext(); //Who called me
				if(act.getLocation() != null)
					act.showCommentDialog();
				else
					act.finish();
		    }
			catch(Exception e)
			{	
			}
			break;
		case R.id.location_checkin_button:
			act = (CurrentLocationActivity)v.getContext(); //Who called me
			nextActivity = new Intent(act, CheckinTabs.class);
			act.startActivity(nextActivity);
			break;
		}
	}


	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event){
		InputMethodManager imm = (InputMethodManager)v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);		    		
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);	
		performDoneAction(myContext);
		return true;
	}
	
	/**
	 * Needs act from an earlier save click; if any step throws, the comment is not stored and
	 * nothing is shown.
	 */
	void performDoneAction(Context cx){
		try{
			WayPointComment wpc = new WayPointComment();
			wpc.setCommentText(act.commentDialog.getComment()).setCommentRate(act.commentDialog.getRating());
			act.commentDialog.dissmiss();
			act.setContainedComment(wpc);
			invokeDataBasePersistance();
		}
		catch(Exception e)
		{
			
		}
	}
	
	ProgressDialog processDialog = null;
	
	void invokeDataBasePersistance(){
		try
		{
			// Without a location, nothing is saved and no saving dialog appears.
			if(act.getLocation()!=null)
			{
				processDialog = ProgressDialog.show(act,"" , act.getResources().getString(R.string.saving_text));
				DBOperationManualWayPointTask dbTask = new DBOperationManualWayPointTask(this,"CREATE_MANUAL_WAYPOINT");
				dbTask.createManualWayPoint(act.getLocation(), act.getLocationModel(),act.getContainedWeather(), act.getContainedComment());
			}
		}
		catch(Exception e)
		{
			
		}
	}
	
	void goToMainMenu(){
		nextActivity = new Intent(act, MainMenu.class);			
		act.startActivity(nextActivity);
	}

	@Override
	public Context getContext() {
		return myContext;
	}

	@Override
	public void notifyFinish() {
		if(processDialog!=null)
		{
			try{
				processDialog.dismiss();
			}catch(Exception e){}
		}
		
		// Closes the activity once the database task reports completion.
		act.finish();
	}
}
