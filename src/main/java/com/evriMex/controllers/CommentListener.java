package com.evriMex.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.Adabtors.GPSLocationNeederAdabtor;
import com.evriMex.Adabtors.WayPointCreaterAdabtor;
import com.evriMex.CommentActivity;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.Weather;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.externelServiceTasks.ActivityPosterTask;
import com.evriMex.externelServiceTasks.FacebookTwitterPosterTask;
import com.evriMex.externelServiceTasks.WayPointCreatorTask;
import com.evriMex.serviceGPSAndExternelAndDB.OffTourUpdaterTask;
import com.evriMex.serviceGPSAndExternelAndDB.UpdaterTask;

/*This class is the controller class for UI and also it create the wayPoint for the given location*/
public class CommentListener implements View.OnClickListener, TextView.OnEditorActionListener, WayPointCreaterAdabtor, DBOperationNeeder{

	/**
	 * Tag passed to JalteVia.writeInLogFile for every log line written by this class.
	 */
	private static final String debug = "CommentListener";

	private GPSLocationNeederAdabtor locationNeeder = null;
	private CommentActivity commentAct = null;
	private ProgressDialog processDialog		= null;

	/**
	 * Set by the first editor action so later 'Done' presses do not start a second waypoint task.
	 * The flag is never cleared, so this happens once per listener.
	 */
	boolean doneBefore = false;
	/* Flag that represent if user is using the settings GPS*/
	boolean isEnabledSettings = false;
	/* if set, means we want to add comment on the tour (on-tour menu)*/
	boolean isTourOn = false;
	/* WayPoint that represent the point the user sent remark at.*/
	WayPoint wpComment = null;
	/* task to perform entering new comment when not on tour*/
	private OffTourUpdaterTask task2;
	
	/*C'tor */
	public CommentListener(GPSLocationNeederAdabtor lLocationNeeder){
		locationNeeder = lLocationNeeder;
	}
	
	/*sets whether the settings GPS is enabled and whether the comment is made on tour*/
	public void setCommentStates(boolean lIsEnabledSettings, boolean lIsTourOn){
		isEnabledSettings = lIsEnabledSettings;
		isTourOn = lIsTourOn;
	}

	/*The only View is using this controller is the save button*/
	public void onClick( View v) {
		switch(v.getId()){
		case R.id.comments_save_button:
			// first, hide the keyboard
			InputMethodManager imm = (InputMethodManager)locationNeeder.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow( v.getWindowToken(), 0);
			performGetWayPointTask();
		}
	}

	/* Called when user click 'Done' keyboard button; hides the keyboard and starts the waypoint task (only once) */
	public boolean onEditorAction( TextView v, int actionId, KeyEvent event){
		// Later actions still return true, so the event counts as handled either way.
		if(!doneBefore){
			doneBefore = true;
			InputMethodManager imm = (InputMethodManager)locationNeeder.getContext().getSystemService( Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow( v.getWindowToken(), 0);
			performGetWayPointTask();
		}
		return true;
	}

	/* Called after performGetWayPointTask. */
	private void performCommentAction(Context cx){
		
		try{
			JalteVia.writeInLogFile(cx, false, debug, "performCommentAction", "finished wp task and start saving comment");
			
			// The context must be a CommentActivity. Any exception in this method is caught and
			// logged, and the progress dialog is dismissed.
			commentAct = ( CommentActivity)cx;
			
			processDialog = ProgressDialog.show( commentAct, "", commentAct.getResources().getString(R.string.saving_text));
			if(!isTourOn){/* should do new table off point,
				first get point (and later insert comment and rate.*/

				WayPointComment commentWayPoint = new WayPointComment();
				commentWayPoint.setCommentText(commentAct.getCommentText()).setCommentRate(commentAct.getRatingValue());		// set the rate.
				task2 = new OffTourUpdaterTask(commentWayPoint, this);
				Location tempLocation = null;
				// With no waypoint, the off-tour task is started with a null location.
				if( wpComment	!= null){
					tempLocation = new Location("create");
					tempLocation.setLatitude(wpComment.getLocationLat());
					tempLocation.setLongitude(wpComment.getLocationLong());				
				}
				// The off-tour task calls notifyFinish once its lookups are done or timed out.
				task2.execute(tempLocation);
			}else{

				WayPointComment commentWayPoint = new WayPointComment();				// create waypoint remark object.
				commentWayPoint.setCommentText(commentAct.getCommentText())				// set text,
				.setCommentRate(commentAct.getRatingValue());		// set the rate.
				// On tour, this local task2 shadows the field, so the field keeps its earlier
				// value. notifyFinish does not read the field in this mode.
				UpdaterTask task2 = new UpdaterTask(this, commentWayPoint, 2);
				task2.execute(commentAct.getLocation());
			}
		}catch (Exception e) {
			JalteVia.writeInLogFile(cx, false, debug, "performCommentAction", "failed to save comment: " + e);
			if( processDialog	!= null){ 
				try{ processDialog.dismiss();}
				catch(Exception ex){}			// dismiss may throw when rotating...
			}
		}
	}
	
	/* return the obtain wayPoint (to WayPointCreatorTask) */
	public void setWayPoint( WayPoint wayPoint){
		wpComment	= wayPoint;
	}

	/* starts saving the comment. */
	public void updateView(){
		performCommentAction(locationNeeder.getContext());
	}

	/* do the waypoint task:
	 * 1. if the gps time passed 30 sec, does new start gps waypoint thread.
	 * 2. if not, it will only update the UI.
	 */
	private void performGetWayPointTask(){
		// only if we are on tour or clicked on settings gps icon
		if( isTourOn		||		isEnabledSettings){				
			int state = TourDBController.getInstance().getTourState();
			// Only tour states 1 and 5 save straight away without fetching a waypoint.
			boolean gpsTourEnabled = (state == 1 || state == 5);
			if(gpsTourEnabled){
				updateView();
			}else{
				Context cx		= locationNeeder.getContext();
				// The non-short-circuit '|' always calls lastPointIsOld(). Off tour a new point is
				// always fetched; on tour, only when the last point is old.
				boolean needToGetNewPoint	= TourDBController.getInstance().lastPointIsOld() | (isTourOn	? false : true);	
				if(needToGetNewPoint){					// if passed 30 sec, measure new WayPoint.
					processDialog = ProgressDialog.show( cx, "", cx.getResources().getString(R.string.getting_location_loading_text));// show wait dialog.
					WayPointCreatorTask task = new WayPointCreatorTask(locationNeeder.getLocationManager(), cx, this, processDialog);// define the task.
					task.checkForNewWayPoint();								// activate the task to see if needed to start the try mechanism (30 sec)
				}else{
					JalteVia.writeInLogFile(cx, false, debug, "onCreate", "no 30 sec passed since the last wp so will use it");
					WayPointCreatorTask task = new WayPointCreatorTask(locationNeeder.getLocationManager(), cx, this, processDialog);// define the task
					task.setWaiterOff();									// turn the waiter off, so will not call try mechanism code...
					task.checkForNewWayPoint();

					// The comment is attached to the last stored waypoint rather than a new fix.
					wpComment = TourDBController.getInstance().getWaypointObject();			// get last point.
				}
			}
		}
	}

	public Context getContext(){
		return locationNeeder.getContext();
	}

	/* get notified when the db operation has finished*/
	public void notifyFinish(){
		Weather weather = null;
		// Weather is looked up here only on tour. Off tour, weather comes from the off-tour task.
		if(wpComment != null && isTourOn){
			weather = TourDBController.getInstance().getWeatherForWayPoint(wpComment);
		}
		if(isTourOn){
			doPostActions("tour_comment_on", wpComment, weather);
		}else{
			// A null waypoint means no location was obtained. The activity closes only when the
			// user presses OK, and the return skips the dismiss and finish below.
			if (task2.getwp() == null){			
				if( processDialog	!= null){ 
					try{ processDialog.dismiss();}
					catch(Exception e){}			// dismiss may throw when rotating...
				}
				AlertDialog.Builder builder = new AlertDialog.Builder(commentAct);
				builder.setMessage(commentAct.getString(R.string.failed_to_get_gps_point)).setCancelable(false)
				.setPositiveButton(commentAct.getString(R.string.ok_text), new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id){
						dialog.dismiss();
						if(commentAct	!= null){
							commentAct.finish();
						}
					}
				});
				AlertDialog alertDialog = builder.create();
				alertDialog.show();
				return;
			}
			else{
				doPostActions(ActivityPosterTask.TOUR_COMMENT_OFF, task2.getwp(),task2.getWeather());
			}
		}
		

		// The progress dialog is dismissed before the activity finishes.
		if( processDialog	!= null){ 
			try{ processDialog.dismiss();}
			catch(Exception e){}			// dismiss may throw when rotating...
		}
		if(commentAct	!= null){
			commentAct.finish();
		}

	}
	
	/*do the posting action needed according to the user selection from the comment activity */
	private void doPostActions(String type, WayPoint wpObject, Weather weatherObject)
	{
		CommentActivity act = commentAct;
        boolean isFacebook = act.isPostedToFacebook();
        boolean isTwitter = act.isPostedToTwitter();
        boolean isAutoPost = act.isAutoPostOn();

        String comment = act.getCommentText();

        WayPoint wp = wpObject;
        Location location = null;
        if (wp != null)
        {
            location = new Location("create");
            location.setLatitude(wp.getLocationLat());
            location.setLongitude(wp.getLocationLong());
        }

        // City stays empty when there is no waypoint or it has no city.
        String city_name = "";

        if (wp != null && wp.getLocationCity() != null)
            city_name = wp.getLocationCity();

        Weather weather = weatherObject;

        String weatherTemp = "";
        String weatherCondition = "";
        if (weather != null)
        {
            // The cast truncates toward zero: 21.7 becomes "21" and -3.9 becomes "-3". Without
            // weather, both strings stay empty.
            weatherTemp = (int) weather.getWeatheTemperature() + "";
            weatherCondition = weather.getWeatherPicture();
        }
        
        // Auto-post, Facebook and Twitter are checked independently, so any combination of posts
        // can run.
        if (isAutoPost)
        {

            String message = comment;
            // Uses the application context rather than the activity, which is finished right after
            // posting.
            ActivityPosterTask taskPoster = new ActivityPosterTask(act.getApplicationContext(), location, weatherTemp, weatherCondition, city_name, message, type);
            taskPoster.execute();
        }

        if (isFacebook)
        {

            FacebookTwitterPosterTask task = new FacebookTwitterPosterTask(act, "FACEBOOK");
            task.post(comment, location, weatherTemp, weatherCondition, city_name, 0, "");
        }

        if (isTwitter)
        {
            FacebookTwitterPosterTask task = new FacebookTwitterPosterTask(act, "TWITTER");
            task.post(comment, location, weatherTemp, weatherCondition, city_name, 1, "");
        }
	}
}
