/*
 * Handles the main menu's buttons and drives pausing and resuming a tour's tracking. Most buttons
 * just open an activity. The new-tour button branches on the stored tour state, and the pause
 * button toggles tracking after a low-battery check. Every pause or resume, whether from the
 * button, forceResume or autoResume, records the requested state in the tourState field and starts
 * a WayPointCreatorTask with this object as its callback. setWayPoint then stores the new tour
 * state and posts the change to the portal, Facebook and Twitter as FacebookTwitterManager allows,
 * and updateView refreshes the GPS bar. The cx field holds the MainMenu of the last call, and both
 * callbacks use it.
 */
package com.evriMex.controllers;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.BatteryManager;
import android.view.View;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.WayPointCreaterAdabtor;
import com.evriMex.AroundMeActivity;
import com.evriMex.CurrentLocationActivity;
import com.evriMex.CommentActivity;
import com.evriMex.CustomBrowserActivity;
import com.evriMex.EndTour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.Weather;
import com.evriMex.FacebookTwitterManager;
import com.evriMex.LiveTrackingActivity;
import com.evriMex.LoginActivity;
import com.evriMex.MainMenu;
import com.evriMex.NewTour;
import com.evriMex.OnTourActivity;
import com.evriMex.PictureActivity;
import com.evriMex.Prefs;
import com.evriMex.ProfilePicActivity;
import com.evriMex.QuickStartTourActivity;
import com.evriMex.R;
import com.evriMex.RegisterForExtraFeatures;
import com.evriMex.ShareActivity;
import com.evriMex.TourArchieveActivity;
import com.evriMex.TourDBController;
import com.evriMex.TourTeamActivity;
import com.evriMex.externelServiceTasks.ActivityPosterTask;
import com.evriMex.externelServiceTasks.FacebookTwitterPosterTask;
import com.evriMex.externelServiceTasks.WayPointCreatorTask;
import com.evriMex.serviceGPSAndExternelAndDB.UpdaterTask;

public class MainMenuListeners implements View.OnClickListener, WayPointCreaterAdabtor {

	private static final String debug ="MAIN_MENU_LISTENER";	
	private Context cx = null;
	/**
	 * The state requested by the last pause or resume: 3 for resume, 1 for pause, -1 before any.
	 * setWayPoint reads it to choose what to store and post.
	 */
	private int tourState = -1;
	/**
	 * True only between autoResume and the next updateView. It makes setWayPoint store state 6 and
	 * makes updateView show the auto-resume notice.
	 */
	private boolean isAutoResume = false;
	
	@Override
	public void onClick(View v) {
		Context cx = v.getContext();
		this.cx = v.getContext();
		MainMenu menu = (MainMenu) this.cx;
		switch(v.getId()){
			// start a new tour, or end the current one first.
			case R.id.new_tour:  
				// -1 means no tour was created and 2 means the last one has ended. Any other state
				// means an unfinished tour, which must first be ended on the EndTour screen.
				int tour = TourDBController.getInstance().getTourState();
				if ((tour == -1) || (tour == 2)){ // new tour - was never created or deleted since finished
					if (JalteVia.canStartTour(cx)){
						// The "funFeaturesPayment" preference picks the flow: unset or false opens
						// NewTour as a regular tour, and true opens QuickStartTourActivity.
						boolean isPaied = JalteVia.getSharedPrefrenceBool(menu.getApplicationContext(), "funFeaturesPayment", false);
						if (!isPaied){ // start a regular tour - new tour activity
							Intent newTour = new Intent(cx,NewTour.class);
							newTour.putExtra("isQuickTour",false);
							cx.startActivity(newTour);
						}
						else{  // start a quick tour
							menu.startActivity(new Intent(menu.getApplicationContext(),QuickStartTourActivity.class));
						}
					}
					else{
						menu.alertToRegister();
					}
				}
				else{ // tour was not ended - go to end tour screen to end it.
					Intent i = new Intent(menu.getApplicationContext(),EndTour.class);
					menu.startActivity(i);
				}			
				break;
			case R.id.picture:
				menu.startActivity(new Intent(menu.getApplicationContext(),PictureActivity.class));
				break;
			case R.id.track:
				menu.startActivity(new Intent(menu.getApplicationContext(),OnTourActivity.class));
				break;
			case R.id.community:
				menu.startActivity(new Intent(menu,CustomBrowserActivity.class).putExtra("url_key", CustomBrowserActivity.portalURL3));
				break;
			case R.id.profilepic:
				menu.startActivity(new Intent(menu.getApplicationContext(),ProfilePicActivity.class));
				break;
			case R.id.main_menu_pauseTracking:
				JalteVia.writeInLogFile(menu, false, debug, "onClick", "main_menu_pauseTracking");
				IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
				// Registering a null receiver for the sticky battery broadcast returns the last
				// battery intent without subscribing to updates.
				Intent batteryStatus = menu.registerReceiver(null, ifilter);
				int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
				boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
				SharedPreferences sp = menu.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				int lowBatteryLevel = Prefs.getBatteryLevelValue(sp, true);
				// This local shadows the field. It holds the stored state and is used only for the
				// battery check, while the field is set below to the requested state.
				int tourState = TourDBController.getInstance().getTourObject().getTourState();
				boolean isTourPaused = tourState == 1 || tourState == 5;
				// Only resuming a paused tour (state 1 or 5) can be blocked, and only when not
				// charging and below the configured level. For example, level 15 against a setting
				// of 20 on battery refuses the resume, while pausing a running tour is never
				// blocked here.
				if (isTourPaused && !isCharging && lowBatteryLevel > level){
					JalteVia.showDialogMessage(menu, menu.getString(R.string.resume_tour_battery_fail));
				}
				else{
					// toggleTracking returns true when it resumed and false when it paused. Either
					// way a way point is fetched, and the tour state is stored only once
					// setWayPoint is called.
					boolean isResume = menu.toggleTracking();
					if( isResume){
						this.tourState = 3;
						JalteVia.writeInLogFile(cx,false,debug,"onClick","resume tracking");
						JalteVia.writeInLogFile(cx,false,debug,"onClick","start to get new wp");
						performGetWayPointTask(menu);// get the first wp.			
					}
					else{ // pause
						this.tourState = 1;
						JalteVia.writeInLogFile(cx,false,debug,"onClick","pause tracking");
						JalteVia.writeInLogFile(cx,false,debug,"onClick","start to get new wp");
						performGetWayPointTask(menu);// get the first wp.		
					}
				}
				break;
			case R.id.comment:
				menu.startActivity(new Intent(menu.getApplicationContext(),CommentActivity.class));
				break;
			case R.id.around_me:
				menu.startActivity(new Intent(menu,AroundMeActivity.class));
				break;
			case R.id.tour_friends:
				menu.startActivity(new Intent(menu.getApplicationContext(),TourTeamActivity.class));
				break;
			case R.id.purchase:
				menu.startActivity(new Intent(menu.getApplicationContext(),RegisterForExtraFeatures.class));
				break;
			case R.id.location:
				Intent nextActivity = new Intent(cx, CurrentLocationActivity.class);
				cx.startActivity(nextActivity);
				break;
			case R.id.share:
				menu.startActivity(new Intent(menu.getApplicationContext(),ShareActivity.class));
				break;
			case R.id.live_tracking:
				menu.startActivity(new Intent(menu.getApplicationContext(),LiveTrackingActivity.class));
				break;
			case R.id.tour_archive:
				menu.startActivity(new Intent(menu.getApplicationContext(),TourArchieveActivity.class));
				break;
			case R.id.Register:
				menu.finish();
				menu.startActivity(new Intent(menu.getApplicationContext(),LoginActivity.class)); 
				break;
	 	} 
	}


	/**
	 * Uses the same low-battery check as the pause button, but it only resumes and never pauses.
	 * On refusal, or when resumeTracking returns false, finishBatteryResuming is called at once;
	 * otherwise setWayPoint calls it after the way point arrives.
	 */
	public void forceResume(Context context){
		cx = context;
		MainMenu menu = (MainMenu) cx;
		JalteVia.writeInLogFile(menu,false,debug,"forceResume","");
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		Intent batteryStatus = menu.registerReceiver(null, ifilter);
		int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
		int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
		int lowBatteryLevel = Prefs.getBatteryLevelValue(menu.getSharedPreferences("globalSettings", Context.MODE_PRIVATE), true);
		int tourState = TourDBController.getInstance().getTourObject().getTourState();
		boolean isTourPaused = tourState == 1 || tourState == 5;
		if (isTourPaused && !isCharging && lowBatteryLevel > level){
			JalteVia.showDialogMessage(menu, menu.getString(R.string.resume_tour_battery_fail));
			menu.finishBatteryResuming();
		}
		else{
			boolean isResume = menu.resumeTracking();
			if(isResume){
				this.tourState = 3;
				JalteVia.writeInLogFile(cx,false,debug,"forceResume","resume tracking and start to get new wp");
				performGetWayPointTask(menu);// get the first wp.			
			}
			else{ // tracking was not resumed
				((MainMenu)cx).finishBatteryResuming();
			}
		}
	}
	
	/**
	 * Resumes without the battery check, and if resumeTracking returns false nothing else happens.
	 * isAutoResume is set before the way point task starts so that setWayPoint and updateView see
	 * it.
	 */
	public void autoResume(Context context){
		cx = context;
		MainMenu menu = (MainMenu) context;
		if(menu.resumeTracking()){
			tourState = 3;
			JalteVia.writeInLogFile(context,false,debug,"forceResume","auto resume tracking");
			isAutoResume = true;
			performGetWayPointTask(menu);// get the first wp.			
		}		
	}
	@Override
	public void setWayPoint(WayPoint wayPoint) {
		// Starts an UpdaterTask with a null location before the new state is stored.
		UpdaterTask task2 = new UpdaterTask(this.cx,Integer.valueOf(3), 3);
		task2.execute((Location)null);
		int stat = tourState ;
		//post on FB , tweeter and  on portal that tour is resumed/paused
		boolean willPost =false;
		String postType = "";
		String messageOther="";
		String messageTwitter="";
		String tourName = TourDBController.getInstance().getTourName();// tour name

		
		// Requested state 3 stores 6 (auto resume) or 3 and posts a resume. State 1 or 5 stores 1
		// and posts a pause. Any other value, such as -1, stores 2 and posts nothing.
		if (stat == 3){
			// store the resumed state (6 when resumed automatically)
			if (isAutoResume)
				TourDBController.getInstance().setTourState(6);
			else
				TourDBController.getInstance().setTourState(3);
			willPost = true;
			postType = "tour_resume";
			// build resume message
			messageOther	=  cx.getString(R.string.resumed_post_message_header)+
							" "+"\""+tourName+"\"";
			// The message is the header, a space and the quoted tour name, followed by a space and
			// the tail only when the tail is non-empty. For example, header Resumed, tour Alps and
			// an empty tail give: Resumed "Alps".
			String tail = cx.getString(R.string.resumed_post_message_tail);
			if (!JalteVia.stringIsNullOrEmpty(tail)){
				messageOther	=  messageOther+
							 " "+tail;
			}
			messageTwitter = cx.getString(R.string.resumed_post_message_twitter);

			((MainMenu)cx).finishBatteryResuming();
		}
		else if (stat == 1 || stat == 5){
			// store the paused state
			TourDBController.getInstance().setTourState(1);
			willPost = true;
			postType = "tour_pause";
			// build pause message
			messageOther	=  cx.getString(R.string.paused_post_message_header)+
							" "+"\""+tourName+"\"";
			String tail = cx.getString(R.string.paused_post_message_tail);
			if (!JalteVia.stringIsNullOrEmpty(tail)){
				messageOther	=  messageOther+
							 " "+tail;
			}
			messageTwitter = cx.getString(R.string.paused_post_message_twitter);
		}
		else 
			TourDBController.getInstance().setTourState(2);
		if (willPost){
			//params for all posting methods:
			String location ="";		  // location string for facebook/tweeter
			Location loc = null;
			Weather myWeather=null;
			String temp ="";
			String cond ="";
			// City, coordinates and weather are read in one try block. If a step fails, the values
			// reached so far are kept, so loc may be null and the strings empty.
			try{				
				location 	= wayPoint.getLocationCity();
				loc = new Location("create");
				loc.setLatitude(wayPoint.getLocationLat());
				loc.setLongitude(wayPoint.getLocationLong());
				myWeather =TourDBController.getInstance().getWeatherForWayPoint(wayPoint);
			}catch(Exception e){}// location or weather could not be obtained
			
			if (myWeather!=null) {
				// The temperature is cut to a whole number, e.g. 21.7 becomes "21".
				temp = "" + (int) myWeather.getWeatheTemperature();
				cond = myWeather.getWeatherPicture();
			}
			
			// dress twitter message with location
			messageTwitter = messageTwitter +" "+JalteVia.getLocationURLOnCMTMaps(cx,loc);//add location for twitter

			// mange() runs before the isPostTo checks, and each check then decides on its own
			// whether its post is sent.
			FacebookTwitterManager postMgr = new FacebookTwitterManager(cx);
			postMgr.mange();
			if (postMgr.isPostToPortal()){ // share activity in portal
				ActivityPosterTask task1= new ActivityPosterTask(cx,loc,temp,cond,location,messageOther,postType);
				task1.execute();
			}

			if (postMgr.isPostToFacebook()){
				FacebookTwitterPosterTask taskFB = new FacebookTwitterPosterTask(cx,"FACEBOOK");
				taskFB.post(messageOther,loc,temp,cond,location,0,"");
			}
			if (postMgr.isPostToTwitter()){
				FacebookTwitterPosterTask taskTW = new FacebookTwitterPosterTask(cx,"TWITTER");
				// Twitter gets its own short message plus the map link, with no weather or city
				// fields.
				taskTW.post(messageTwitter,loc ,"","","",1,"");
			}			
		}
	}

	@Override
	public void updateView() {
		JalteVia.writeInLogFile(cx,false,debug,"performCommentAction","finished wp task and change gps bar view");
		((MainMenu)cx).updateGPSBar();	
		// The auto-resume notice is shown once, and the flag is cleared so later way point results
		// don't repeat it.
		if(isAutoResume){
			isAutoResume = false;
			JalteVia.showDialogMessage(cx,cx.getString(R.string.auto_resumed_message));
		}
	}
	/**
	 * get a way point. the user is not asked for a comment.
	 */
	private void performGetWayPointTask(MainMenu menu){
		// The progress dialog is handed to the task together with this listener, which the task
		// reports back to through setWayPoint and updateView.
		ProgressDialog processDialog = ProgressDialog.show(menu, "", menu.getResources().getString(R.string.getting_location_loading_text));
		// create the wayPointTask
		WayPointCreatorTask task = new WayPointCreatorTask(menu.getLocationManager(), menu, this, processDialog);		
		// get location and create waypoint		
		task.checkForNewWayPoint();	
	}
}
