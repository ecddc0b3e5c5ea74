/*
 * Ends a running tour: on click it waits for a final waypoint, saves the form into the tour, posts
 * end-of-tour announcements and optionally uploads the tour file, its pictures and its log, one
 * step at a time. Each asynchronous task gets this listener as its adaptor, and the callbacks here
 * start the next step. The tour's upload state records progress: -1 before the file upload
 * succeeds, then the index of the next picture, so a retry can resume where it stopped. One
 * progress dialog is reused across all steps, and the activity is finished when the chain ends.
 */
package com.evriMex.controllers;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.LiveTrackerAdaptor;
import com.evriMex.Adabtors.TourStatisticsDataRetrieverAdaptor;
import com.evriMex.Adabtors.TourUploadAdaptor;
import com.evriMex.Adabtors.WayPointCreaterAdabtor;
import com.evriMex.CMTActivityBase;
import com.evriMex.DBServiceTasks.TourStatisticsDBTask;
import com.evriMex.DBServiceTasks.TourUploaderDBTask;
import com.evriMex.DBServiceTasks.tourImageUploader;
import com.evriMex.EndTour;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.Weather;
import com.evriMex.GPSBackgroundService;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.externelServiceTasks.ActivityPosterTask;
import com.evriMex.externelServiceTasks.CategoryUpdaterTask;
import com.evriMex.externelServiceTasks.FacebookTwitterPosterTask;
import com.evriMex.externelServiceTasks.LiveTrackingSender;
import com.evriMex.externelServiceTasks.UploadTourLogTask;
import com.evriMex.externelServiceTasks.WayPointCreatorTask;
import com.evriMex.serviceGPSAndExternelAndDB.UpdaterTask;
import com.evriMex.serviceModel.TourStatisticsDataModel;

import java.util.Calendar;

/**
 * A single instance can serve repeated clicks, because every click reloads the activity, the
 * upload flag and the paused flag.
 */
public class EndTourListener implements View.OnClickListener, WayPointCreaterAdabtor, TourStatisticsDataRetrieverAdaptor, TourUploadAdaptor, LiveTrackerAdaptor {
		
	
	private final static String debug="END_TOUR_LISTENER";
	/**
	 * Taken from the clicked view's context on each click and used by every later callback, so any
	 * callback needs a click to have happened first.
	 */
	EndTour endTour=null;
	/**
	 * Created in performGetWayPointTask; ChangeProcessDialogMsg uses it without a null check, so
	 * upload steps must only run after that method.
	 */
	ProgressDialog processDialog=null;	
	/**
	 * Captured at click time, so updateView uses the upload choice as it was when the button was
	 * pressed.
	 */
	boolean isUpload=false;
	/**
	 * Passed to the tour uploader task; it is true for tour states 5 and 1.
	 */
	boolean wasPaused=false;
	
	@Override
	public void onClick(View v) {
	
		endTour=(EndTour)v.getContext();	
		isUpload=endTour.isToUpload();
		// read before the end actions set state 2
		int tourState=TourDBController.getInstance().getTourState();
		wasPaused=(tourState==5 || tourState==1);
		// For an inactive tour the click does nothing: no dialog is shown and the activity stays
		// open.
		if (endTour.isTourActive())
		{ 
		
			JalteVia.writeInLogFile(endTour,false,debug,"onEndTourClick","start get wp task");			
			performGetWayPointTask();
		}
	}
	
	private void performGetWayPointTask()
	{
		final Context cx=endTour.getContext();
		
		LocationManager lm=endTour.getLocationManager();
		// The dialog stays visible through the waypoint task and, if uploading, through every
		// upload step until it is dismissed.
		processDialog=ProgressDialog.show(cx,"",cx.getResources().getString(R.string.ending_tour__waiting_text));
		WayPointCreatorTask task=new WayPointCreatorTask(lm,cx,this,null);		
		task.checkForNewWayPoint();			
	}
	
	/**
	 * Final step on every path: it hides the dialog, stops the GPS service, clears the
	 * application's reference to it so the service is not reused, and closes the end-tour screen.
	 */
	private void doFinalize()
	{
		try
		{
			if ((processDialog!=null))
			{
				processDialog.dismiss();
			}
		}		
		catch(Exception e){}
		GPSBackgroundService gps=GPSBackgroundService.getInstance();
		if (gps!=null)
		{
			JalteVia.writeInLogFile(endTour,false,debug,"doFinalize","close gps service");			
			gps.stopSelf();
			((CMTActivityBase)endTour.getApplication()).setGPSService(null);
		}
		endTour.finish();
	}
	
	/**
	 * Copies the end-screen inputs into the tour entity, marks the tour state as 2, then posts to
	 * the portal, Facebook and Twitter as the user selected.
	 */
	private void performEndActions()
	{
		//save the EditText data in the entities for the persist
		Tour myTour=TourDBController.getInstance().getTourObject();
		myTour.setTourName(((EditText)endTour.findViewById(R.id.end_tour_nameEditText)).getText().toString());
		myTour.setTourEndComment(((EditText)endTour.findViewById(R.id.end_tour_comment)).getText().toString());
		myTour.setTourRate(endTour.getRatingStarsAdapter().getRating());
		myTour.setTourEndDate(Calendar.getInstance().getTime());
		 myTour.setPortalShared(endTour.isAutoPostOn());
		 myTour.setFBShared(endTour.isPostedToFacebook());
		 myTour.setTWShared(endTour.isPostedToTwitter());
		 myTour.setHomeHidden(endTour.isHomeHidden());   
		TourDBController.getInstance().setTourState(2);
	
		boolean isFaceBook=endTour.isPostedToFacebook();
		boolean isTwitter=endTour.isPostedToTwitter();
		boolean isApiPost=endTour.isAutoPostOn();
		String TourDistance="";
		String TourDuration="";
		
	 
		// Distance and duration are computed only for Twitter, the only post that includes them.
		if (isTwitter)
		{
			TourStatisticsDBTask statTask=new TourStatisticsDBTask(this, endTour.getApplicationContext());
			statTask.setTourDurationTime(myTour);
			TourDistance=TourStatisticsDBTask.FormatTourTotalDistance(myTour, true,  endTour.getApplicationContext());
			TourDuration=myTour.getTotalDurationTime();
			// drop the seconds part of the duration
			if (!JalteVia.stringIsNullOrEmpty(TourDuration))
			{
				// For a duration of "01:25:40", the last colon is at index 5, so the result is
				// "01:25". index>0 leaves the text as is when there is no colon (-1) or the only
				// colon comes first.
				int index=TourDuration.lastIndexOf(":");
				if (index>0)
				{
					TourDuration=TourDuration.substring(0, index);
				}
			}
		}
		
		String localeLanguage=endTour.getString(R.string.current_lang);
		String tourType=myTour.getTourCategory();
		String tourName=myTour.getTourName();		
		WayPoint lastWaypoint=TourDBController.getInstance().getWaypointObject();
		String cityName="";
		Location  location=null;
		Weather weatherDB=null;
		// Without a stored waypoint the posts get a null location, an empty city and no weather.
		if (lastWaypoint!=null)
		{
			cityName=lastWaypoint.getLocationCity();
			location=new Location("create");
			location.setLatitude(lastWaypoint.getLocationLat());
			location.setLongitude(lastWaypoint.getLocationLong());
			weatherDB=TourDBController.getInstance().getWeatherForWayPoint(lastWaypoint);
		 }
		
		String temperature="";
		String  weatherCondition="";
		if (weatherDB!=null)
		{
			// The cast truncates toward zero, so 21.7 is sent as "21".
			temperature=String.valueOf((int)weatherDB.getWeatheTemperature());
			weatherCondition=weatherDB.getWeatherPicture();
		}	
		
		String messageFirstPart; String tmpMessage;
		// German posts append the finished word; other languages do not. The tour name is quoted
		// only when a category is present.
		if (isApiPost)
		{				
			 if (localeLanguage.equalsIgnoreCase(endTour.getResources().getString(R.string.de_lang)))
			 {
				messageFirstPart= endTour.getResources().getString(R.string.facebook_ended_tour_text);
		    	if (JalteVia.stringIsNullOrEmpty(tourType))
				{
		    		tmpMessage=messageFirstPart+" "+tourName+endTour.getResources().getString(R.string.finished_word);			
				}
	    	else
	    	{
			tmpMessage=messageFirstPart+" "+" "+JalteVia.getPostedTourCategoryForEnd(endTour.getApplicationContext(), tourType)+" "+"\""+tourName+"\""+" "+" "+endTour.getResources().getString(R.string.finished_word);
	    	}
			}
			else
			{
				messageFirstPart= endTour.getResources().getString(R.string.facebook_ended_tour_text);
		    	if (JalteVia.stringIsNullOrEmpty(tourType))
				{
		    		tmpMessage=messageFirstPart+" "+tourName;			
				}
	    	else
	    	{
			tmpMessage=messageFirstPart+" "+JalteVia.getPostedTourCategoryForEnd(endTour.getApplicationContext(), tourType)+" "+"\""+tourName+"\"";
	    	}
			}
			// Sent with the activity type "tour_finish" and the same location and weather as the
			// Facebook post.
			ActivityPosterTask posterTask=new ActivityPosterTask(endTour.getApplicationContext(), location, temperature, weatherCondition, cityName,tmpMessage, "tour_finish");
		 	 posterTask.execute();
		}
		if (isFaceBook)
		{
			FacebookTwitterPosterTask task=new FacebookTwitterPosterTask(endTour, "FACEBOOK");
			if (localeLanguage.equalsIgnoreCase(endTour.getResources().getString(R.string.de_lang)))
			{
				messageFirstPart= endTour.getResources().getString(R.string.facebook_ended_tour_text);
		    	if (JalteVia.stringIsNullOrEmpty(tourType))
				{
		    		tmpMessage=messageFirstPart+" "+tourName+endTour.getResources().getString(R.string.finished_word);			
				}
	    	else
	    	{
			tmpMessage=messageFirstPart+" "+" "+JalteVia.getPostedTourCategoryForEnd(endTour.getApplicationContext(), tourType)+" "+"\""+tourName+"\""+" "+" "+endTour.getResources().getString(R.string.finished_word);
	    	}
			}
			else
			{
				messageFirstPart= endTour.getResources().getString(R.string.facebook_ended_tour_text);
		    	if (JalteVia.stringIsNullOrEmpty(tourType))
				{
		    		tmpMessage=messageFirstPart+" "+tourName;			
				}
	    	else
	    	{
			tmpMessage=messageFirstPart+" "+JalteVia.getPostedTourCategoryForEnd(endTour.getApplicationContext(), tourType)+" "+"\""+tourName+"\"";
	    	}
			}			
			// Set before post so the poster task knows this post belongs to ending a tour.
			task.isFinishAction=true;
			task.post(tmpMessage, location,temperature,weatherCondition,cityName,0,"");			
		}
		if (isTwitter)
		{
			FacebookTwitterPosterTask task=new FacebookTwitterPosterTask(endTour, "TWITTER");			
			// Both language branches build the same Twitter text.
			if (localeLanguage.equalsIgnoreCase(endTour.getResources().getString(R.string.de_lang)))
			{
				messageFirstPart= endTour.getResources().getString(R.string.twitter_ended_tour_textt);
		    	tmpMessage=messageFirstPart+" "+endTour.getResources().getString(R.string.facebook_comment_delimeter)+" "+"\""+tourName+"\""+" ";			
			}
			else
			{
				messageFirstPart= endTour.getResources().getString(R.string.twitter_ended_tour_textt);
		    	tmpMessage=messageFirstPart+" "+endTour.getResources().getString(R.string.facebook_comment_delimeter)+" "+"\""+tourName+"\""+" ";		
			}
		// Distance and duration go in a separate text argument; Twitter gets empty temperature and
		// weather values.
		String postMessageText=" "+endTour.getResources().getString(R.string.dash_delimeter) +" "+ TourDistance+"  "+endTour.getResources().getString(R.string.in_delimeter)+" "+TourDuration+" "+endTour.getResources().getString(R.string.post_hour_unit) ;
		task.post(tmpMessage, location,"","",cityName,0,postMessageText);
		}
		
	}
	

	@Override
	public void setREtrievedData(TourStatisticsDataModel data) {
		 
	}

	/**
	 * Callback from the waypoint task. The passed waypoint is not used; the last waypoint stored
	 * in TourDBController is read instead.
	 */
	@Override
	public void setWayPoint(WayPoint wayPoint) {
		 
		endTour.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);

		 boolean isLiveTrackingOn= TourDBController.getInstance().getTourObject().isLiveTracked();
		  
		 // When live tracking is on, a "finish" position is sent, but only if a last waypoint
		 // exists.
		 if (isLiveTrackingOn)
		 {
			 WayPoint lastWaypoint=TourDBController.getInstance().getWaypointObject();
				if (lastWaypoint!=null)
				{
				LiveTrackingSender task=new LiveTrackingSender(lastWaypoint.getLocationLat(),lastWaypoint.getLocationLong(), this, "finish", "","","","");
				task.execute();
				}
		 }
		
		// The updater task runs with a null location before the end actions are performed on this
		// thread.
		UpdaterTask task=new UpdaterTask(endTour.getContext(),Integer.valueOf(3),3);
		Location tmp=null;
		task.execute(tmp);		
		performEndActions();
		
	}

	/**
	 * Sets upload state -1 so that a retry after a failed file upload restarts from here.
	 */
	@Override
	public void updateView() {
		
		TourDBController.getInstance().getTourObject().setUploadState(-1);
	  
		if (this.isUpload)
		{
			JalteVia.writeInLogFile(endTour,false,debug,"updateView","start uploading");
			Context cx=endTour.getApplicationContext();
			ChangeProcessDialogMsg(endTour.getString(R.string.uploading_create_gpx_text));
			// The uploader gets the shared dialog to report progress and the paused flag read
			// before the tour was ended.
			TourUploaderDBTask task=new TourUploaderDBTask(cx,this,processDialog,wasPaused);
			task.execute(TourDBController.getInstance().getTourObject());
		}
		else
		{
			JalteVia.writeInLogFile(endTour,false,debug,"updateView","finished wp task");
			doFinalize();
		}
	}
	
	/**
	 * Callback after the tour file upload; status 1 means success and any other value offers a
	 * retry.
	 */
	@Override
	public void postTourFileUploading(int Status,String tourPortalID) {		
		 
		if (Status==1)
		{
			JalteVia.writeInLogFile(endTour,false,debug,"postTourFileUploading","file uploaded successfully");
			Tour tour=TourDBController.getInstance().getTourObject();
			// State 0 means the next picture to upload is index 0; the portal ID stored next is
			// needed by every image upload.
			tour.setUploadState(0);
			tour.setTourPortalID(tourPortalID);
			if (tour.getTourPictureCount()>0)
			{
				UploadImage(0);
			}
			else 
			{
				// With no pictures, the tour log is uploaded only if the "is_tour_log_switched"
				// preference is on; otherwise the upload ends as successful.
				if (tour.getTourPictureCount()==0 && JalteVia.getSharedPrefrenceBool(endTour, "is_tour_log_switched", false))
				{
					uploadTourLog();
				}
				else
				{
					postTourUploading(1);
				}
			}
		}
		else
		{		
			JalteVia.writeInLogFile(endTour,false,debug,"postTourFileUploading","failed to upload file");
			retryUploadDialog(endTour.getResources().getString(R.string.upload_alert_message));			
		}
	}
	
	/**
	 * Uploads the picture at the given index; if no picture is found there, the upload ends with
	 * status 2, the failure path.
	 */
	private void UploadImage(int index)
	{
		JalteVia.writeInLogFile(endTour,false,debug,"UploadImage","upload image with index : "+ index);
		Tour tour=TourDBController.getInstance().getTourObject();
		WayPointPicture picture=TourDBController.getInstance().getPictureWithIndex(index,tour);
		if (picture!=null)
		{
			// The shown number is one-based, so index 0 reads "(1)".
			ChangeProcessDialogMsg(new StringBuilder(endTour.getString(R.string.uploading_tour_image_msg)).append(" (").append(index+1).append(")").toString());
			tourImageUploader imageUploader=new tourImageUploader(picture.getPicturePath(),this,index,tour.getTourPortalID(),tour.getTourPictureCount(), tour.getTourID());
			imageUploader.execute();
		}
		else
		{
			postTourUploading(2);
		}
		
	}
	
	/**
	 * Called after the user confirms the missing-picture warning; the uploader is built without a
	 * picture path, for the picture at the current upload-state index.
	 */
	private void UploadLostImage()
	{
		Tour tour=TourDBController.getInstance().getTourObject();
		int index=tour.getUploadState();	
		JalteVia.writeInLogFile(endTour,false,debug,"UploadLostImage","image with index : "+ index +" is deleted from phone");
		ChangeProcessDialogMsg(new StringBuilder(endTour.getString(R.string.skip_uploading_tour_image_msg)).append(" (").append(index+1).append(")").toString());
		tourImageUploader imageUploader=new tourImageUploader(this,index,tour.getTourPortalID(),tour.getTourPictureCount(), tour.getTourID());
		imageUploader.execute();		
	}
	
	/**
	 * Callback after each picture: status 1 advances the index, 3 means the picture is no longer
	 * on the phone, and any other value offers a retry.
	 */
	@Override
	public void postTourImageUploading(int status)
	{
		Tour tour=TourDBController.getInstance().getTourObject();		
		if (status==1)
		{
			JalteVia.writeInLogFile(endTour,false,debug,"postTourImageUploading","image " + tour.getUploadState() +"uploaded successfully");			
			tour.setUploadState(tour.getUploadState()+1);
			int index=tour.getUploadState();
			// With 3 pictures and the state moving from 1 to 2, picture 2 is uploaded next; moving
			// from 2 to 3 equals the count, so the log or the end follows.
			if (tour.getTourPictureCount()>index)
			{
				UploadImage(index);				
			}				
			else if (tour.getTourPictureCount()==index)
			{
				if (tour.getTourPictureCount()==index && JalteVia.getSharedPrefrenceBool(endTour, "is_tour_log_switched", false))
				{
					uploadTourLog();
				}
				else
				{
					postTourUploading(1);
				}
			}
			else
			{						
				postTourUploading(1);
			}
		}	
		else if (status==3)
		{
			lostImageDialog(endTour.getResources().getString(R.string.skip_uploading_image_warnning));
		}
		else
		{
			JalteVia.writeInLogFile(endTour,false,debug,"postTourImageUploading","failed to upload image " + tour.getUploadState());
			retryUploadDialog(endTour.getResources().getString(R.string.upload_alert_message));			
		}
	}

	private void uploadTourLog() {
		 
		ChangeProcessDialogMsg(endTour.getString(R.string.uploading_tour_log_msg));		
		UploadTourLogTask task=new UploadTourLogTask(TourDBController.getInstance().getTourObject().getTourID(), endTour, this);
		task.execute();	
	}
	
	/**
	 * A successful log upload raises the state past the picture count and ends the upload as
	 * successful; a failure offers a retry.
	 */
	@Override
	public void postUploadTourLog(int status)
	{
		Tour tour=TourDBController.getInstance().getTourObject();		
		if (status==1)
		{
			JalteVia.writeInLogFile(endTour,false,debug,"postTourImageUploading","image " + tour.getUploadState() +"uploaded successfully");
			tour.setUploadState(tour.getUploadState()+1);
			postTourUploading(1);
		}
		else
		{
			JalteVia.writeInLogFile(endTour,false,debug,"postTourImageUploading","failed to upload image " + tour.getUploadState());
			retryUploadDialog(endTour.getResources().getString(R.string.upload_alert_message));			
		}		
	}
	
	/**
	 * Hides the progress dialog and asks whether to retry now or later; nothing is shown if the
	 * activity is already finishing, and the chain then stops.
	 */
	private void retryUploadDialog(String message)
	{
		if (processDialog!=null)
		{
			try
			{
			processDialog.dismiss();
			}
			catch(Exception e){}
		}
		if (endTour !=null && !endTour.isFinishing())
		{
 
		AlertDialog.Builder builder = new AlertDialog.Builder(endTour);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton(endTour.getResources().getString(R.string.upload_alert_retry),new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                
		        	   retryUploading();
		           }
		       })
		       .setNegativeButton(endTour.getResources().getString(R.string.upload_alert_upload_later),new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                
		        	   JalteVia.writeInLogFile(endTour,false,debug,"retryUploadDialog","will retry uploading later");
		        	   // Upload later ends with status 2, which saves the tour without the
		        	   // uploaded flag and shows the failure message.
		        	   postTourUploading(2);
		           }
		       });
		
		AlertDialog alert = builder.create();		
		alert.show();
		}
	}
	
	
	/**
	 * Offers only an OK button, so the user cannot cancel past a missing picture; OK continues the
	 * upload for it.
	 */
	private void lostImageDialog(String message)
	{
		try
		{
		if (processDialog!=null)
		{
			processDialog.dismiss();
		}
		}
		catch (Exception e){}
		if (endTour !=null && !endTour.isFinishing())
		{		 
		AlertDialog.Builder builder = new AlertDialog.Builder(endTour);
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton(endTour.getResources().getString(R.string.ok_text),new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                
		        	   UploadLostImage();
		               
		           }
		       });
		
		AlertDialog alert = builder.create();		
		alert.show();
		}
	}
	

	/**
	 * Resumes from the saved upload state: -1 restarts the file upload, 0 acts as right after a
	 * successful file upload, and n>0 acts as after picture n-1 succeeded. With state 2 and 3
	 * pictures, picture 2 is uploaded again.
	 */
	private void retryUploading()
	{
		Tour tour=TourDBController.getInstance().getTourObject();
		int index=tour.getUploadState();		
		if (index==-1)
		{
			updateView();
		}
		else if (index==0)
		{
			if (tour.getTourPictureCount()>0)
			{
				UploadImage(0);
			}
			else 
			{
				if (tour.getTourPictureCount()==0 && JalteVia.getSharedPrefrenceBool(endTour, "is_tour_log_switched", false))
				{
					uploadTourLog();
				}
				else
				{
					postTourUploading(1);
				}
			}
		}
		else
		{
			if (tour.getTourPictureCount()>index)
			{
				UploadImage(index);
			}
			else if (tour.getTourPictureCount()==index)
			{
				if (tour.getTourPictureCount()==index && JalteVia.getSharedPrefrenceBool(endTour, "is_tour_log_switched", false))
				{
					uploadTourLog();
				}
				else
				{
					postTourUploading(1);
				}
			}
			else
			{
				postTourUploading(1);
			}
		}
	}
	
	/**
	 * Shows the dialog again if a retry or warning dialog dismissed it earlier.
	 */
	protected void ChangeProcessDialogMsg(String ProgressMessage)
	{
		processDialog.setMessage(ProgressMessage);			
		if (!processDialog.isShowing())
		{
			processDialog.show();
		}		
	}
	
	/**
	 * Ends the upload chain. Status 1 is success, 2 is a failed upload and 3 a portal failure. If
	 * saving the tour fails, the status becomes 2.
	 */
	@Override
	public void postTourUploading(int Status) {
		Tour tour=TourDBController.getInstance().getTourObject();
		if(Status==1)
		{
			tour.setTourIsUpload(true);
		}
		boolean stat= TourDBController.getInstance().updateTourGeneral(tour);
		if (!stat)
		{
			Status=2;
		}
 		Context cx=this.endTour.getApplicationContext();
		try
		{
			if ((processDialog!=null))
			{
				processDialog.dismiss();
			}
		}		
		catch(Exception e){}
		
		String spaceDelim=" ";
		String message="";
		String tmp="";
		// On success a category update task starts; the trailer text is built but no dialog is
		// shown, because success goes straight to doFinalize.
		if (Status==1)
		{
			JalteVia.writeInLogFile(endTour,false,debug,"postTourUploading","finished uploading successfully");
				tmp=cx.getResources().getString(R.string.tour_upload_successfull_post_message_trailer);	
				CategoryUpdaterTask task=new CategoryUpdaterTask(endTour.getApplicationContext());
				task.execute();
		}
		else if (Status==3)
		{
			message=cx.getResources().getString(R.string.word_tour_text)+spaceDelim+TourDBController.getInstance().getTourName()+spaceDelim;
			tmp=cx.getResources().getString(R.string.portal_fail_upload_state_text);			
		}
		// in case upload of the tour from the phone to the portal was not successful, build the error message
		else if (Status==2)
		{
			message=cx.getResources().getString(R.string.word_tour_text)+spaceDelim+TourDBController.getInstance().getTourName()+spaceDelim;
			tmp=cx.getResources().getString(R.string.fail_upload_state_text);
		}
		//Gather info for the final upload post
		message+=tmp;		
		//Finish
		if (Status!=1 && endTour!=null && !endTour.isFinishing())
		{
			showInfoDialog(message);
		}
		else
		{
			doFinalize();
		}
	}
	
	/**
	 * Non-cancelable, so the screen closes only through OK and doFinalize.
	 */
	private void showInfoDialog(String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(endTour);
		
		builder.setMessage(message)
		       .setCancelable(false)
		       .setPositiveButton(endTour.getResources().getString(R.string.ok_text),new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                
		                doFinalize();
		           }
		       });
		
		AlertDialog alert = builder.create();		
		alert.show();		
	}

	/**
	 * The live tracking result is ignored; ending the tour does not wait for it.
	 */
	@Override
	public void LiveTrackingResult(boolean isSuccessed) {
		 
		
	}

	/**
	 * Returns the end-tour activity, which is null until the first click.
	 */
	@Override
	public Context getContext()
	{
		 return this.endTour;
	}

	

}
