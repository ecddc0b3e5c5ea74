/*
 * Saves a picture with its comment and rating as a WayPointPicture on the way point that
 * TourDBController currently holds. The work runs on an AsyncTask background thread, and the
 * caller is notified on the UI thread afterwards. The caller builds the task with CREATE_PICTURE
 * and then calls createPicture, which stores the values and starts the task.
 */
package com.evriMex.DBServiceTasks;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.CMTActivityBase;
import com.evriMex.Entities.DatabaseHelper;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.TourDBController;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Calendar;

public class PictureDBTask extends AsyncTask<Void, Integer, Void> {
	private static final String DEBUG ="PictureDBTask";
	public static final String CREATE_PICTURE ="CREATE_PICTURE";
	
	private String 			taskType ="";
	private String			comment = "";
	private String          imagePathName = "";
	private String 			imageName = "";
	private int 			rate= 0;
	

	private Context 	cx 		= null;

	private DBOperationNeeder dbNeeder = null;



	/**
	 * Calling dbNeeder.getContext() here means a null dbNeeder fails at construction.
	 */
	public PictureDBTask(DBOperationNeeder dbNeeder, String taskType){
		this.dbNeeder = dbNeeder;
		this.cx = dbNeeder.getContext();
		this.taskType = taskType;
	}

	/*create picture task*/
	public void createPicture(String imagePathName, String imageName, String comment, int rate){
		// Values are stored in fields before execute() because doInBackground reads them. An
		// AsyncTask runs once, so each instance saves one picture.
		this.comment 		= comment;
		this.rate			= rate;
		this.imagePathName  = imagePathName;
		this.imageName   	= imageName;

		this.execute();
	}


	private WayPointPicture savePictureToWayPoint(DatabaseHelper dbHelper, WayPoint wp){
		WayPointPicture pictureWP = null;

		try {
			pictureWP = new WayPointPicture();
			pictureWP
					.setPictureComment(comment)
					.setPictureRate(rate)
					.setWaypoint(wp)
					.setPictureName(imageName)
					.setPicturePath(imagePathName);

			// The timestamp is milliseconds since the epoch.
			pictureWP.setPictureTimeStamp( Calendar.getInstance().getTime().getTime() ); //set picture timestamp

			// The counter below is incremented only if this insert does not throw. Any exception
			// returns null and leaves the statistics unchanged.
			dbHelper.getWaypointPicture().create(pictureWP);

			// update active Tour statistics
			TourDBController.getInstance().updateCurrentTourPictureCount(true);


		}catch(Exception ex){pictureWP = null;}

		return pictureWP;
	}

	private void savePictureToLastWayPoint(){

		DatabaseHelper 	dbHelper  = (DatabaseHelper) OpenHelperManager.getHelper( cx.getApplicationContext() );
		// This cast requires the context to be an Activity; otherwise it throws
		// ClassCastException.
		CMTActivityBase app = (CMTActivityBase) (((Activity) cx).getApplication());

		try {
			// No location is passed, so the picture attaches to whichever way point the controller
			// currently holds. Nothing is saved when that way point is null.
			WayPoint wp = TourDBController.getInstance().getWaypointObject();

			if (wp != null) {
				//write to database
				savePictureToWayPoint(dbHelper, wp);
			}
		} finally {
			// The finally block releases the helper even when the way point lookup throws.
			OpenHelperManager.releaseHelper();
		}
	}

	@Override
	protected Void doInBackground(Void... params) {
		//IF this is picture creation we do just that
		if (taskType.equalsIgnoreCase(CREATE_PICTURE) ) {
			savePictureToLastWayPoint();
		}
		return null;
	}

	//this method is executed in UI thread of an Activity
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// notifyFinish runs whether or not the picture was saved.
		if (dbNeeder != null)
			dbNeeder.notifyFinish();
	}
	
}
