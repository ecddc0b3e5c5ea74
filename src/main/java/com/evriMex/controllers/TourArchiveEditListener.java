/*
 * Runs delete, upload and rename actions for one archived tour, picked by the clicked view's id or
 * by the type given at construction. Upload is a chain of asynchronous steps: the tour file, then
 * each picture by index, then the tour log if the preference is on. Each step's callback advances
 * the tour's upload state and starts the next step, and a failure offers a retry that resumes from
 * the stored state. Delete confirms in a dialog, runs a background task and drops the list row. A
 * single progress dialog field is shared by every step, and when actToFinish is set it hosts the
 * dialogs and is finished after a successful upload or a delete.
 */
package com.evriMex.controllers;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.DeleteEntryAdaptor;
import com.evriMex.Adabtors.DeleteTourAdaptor;
import com.evriMex.Adabtors.TourUploadAdaptor;
import com.evriMex.DBServiceTasks.TourDeleteDBTask;
import com.evriMex.DBServiceTasks.TourUploaderDBTask;
import com.evriMex.DBServiceTasks.tourImageUploader;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.R;
import com.evriMex.TourArchieveActivity;
import com.evriMex.TourDBController;
import com.evriMex.TourTabsActivity;
import com.evriMex.externelServiceTasks.CategoryUpdaterTask;
import com.evriMex.externelServiceTasks.UploadTourLogTask;
import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;

/**
 * One instance serves one tour row. It is the click handler and also the callback target passed to
 * the delete dialog, the delete task, the upload tasks and the image uploader, so its fields carry
 * state across those asynchronous steps.
 */
public class TourArchiveEditListener implements View.OnClickListener,DeleteEntryAdaptor,
TourUploadAdaptor,DeleteTourAdaptor
{

	/**
	 * The archive activity. It supplies preferences, list updates and the info-dialog strings even
	 * when actToFinish is set.
	 */
	private TourArchieveActivity act =null;
	/**
	 * Optional. When non-null, progress and alert dialogs attach to it, and doPostExtraActions
	 * finishes it.
	 */
	private Activity actToFinish =null;
	/**
	 * Row index in the archive list. Delete removes this row, and a successful upload marks the
	 * tour held at this index.
	 */
	private int position=-1;
	private Tour data = null;
	private static final String debug = "TOUR_ARCHIVE_EDIT_LISTENER";
	/**
	 * Created in onClick or doDeleteAction and reused by every upload step. ChangeProcessDialogMsg
	 * dereferences it without a null check, so it must exist before StartUpload runs.
	 */
	ProgressDialog processDialog = null;
	/**
	 * Either -1 or one of the constants below. onClick tests it together with the view id.
	 */
	private int type = -1;
	private EditText nameField;
	/**
	 * onClick branches only on UPLOAD, DELETE and RENAME.
	 */
	public static final int UPLOAD =0;
	public static final int DELETE=1;
	public static final int POTH = 2;
	public static final int RENAME = 3;
	/**
	 * Set by a successful upload or by postDeleteAction, and read by doPostExtraActions to decide
	 * whether actToFinish is finished.
	 */
	private boolean postExtraActionRequired  = false;
	

	/**
	 * Without actToFinish, every dialog uses act and no activity is finished afterwards.
	 */
	public TourArchiveEditListener(TourArchieveActivity act,int position,Tour data,int type)
	{
		this.act= act;
		this.position = position;
		this.data=data;
		this.type = type;
	}
	
	
	public TourArchiveEditListener(TourArchieveActivity act,
			Activity actToFinish, int position, Tour data, int type) {
		this.act= act;
		this.actToFinish= actToFinish;
		this.position = position;
		this.data=data;
		this.type = type;
	}


	/**
	 * The three checks are separate ifs, not else-ifs. For example, type UPLOAD with a view whose
	 * id is delete_button runs both the delete branch and the upload branch.
	 */
	public void onClick(View v) {
		int currentID = v.getId();
		if(currentID == R.id.delete_button||type==DELETE)
		{
			if(actToFinish!=null){
				String deleteText = actToFinish.getResources().getString(R.string.delete_tour_text) + " "+data.getTourName();
				DeleteDialog dialog=new DeleteDialog(actToFinish,this,deleteText);
				dialog.show();
			}
			else{
				String deleteText = act.getResources().getString(R.string.delete_tour_text) + " "+data.getTourName();
				DeleteDialog dialog=new DeleteDialog(act,this,deleteText);
				dialog.show();
			}
		}
		if(currentID == R.id.upload_button||type==UPLOAD)
		{
			// In test mode, or when the tour is already marked uploaded, the demo message is shown
			// instead and nothing is sent.
			SharedPreferences sh=act.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			boolean inTestMode=sh.getBoolean(JalteVia.TestMode, false);
			if(inTestMode||data.isTourIsUpload())
			{
				act.showDemoMsg();
			}
			else
			{
				if(actToFinish != null)
				{
					// The progress dialog is shown before StartUpload because every upload step
					// only changes its message.
					processDialog = ProgressDialog.show(actToFinish, "",
							actToFinish.getResources().getString(R.string.uploading_create_gpx_text));
				}
				else
				{
					processDialog = ProgressDialog.show(act, "",
							act.getResources().getString(R.string.uploading_create_gpx_text));
				}
				StartUpload();
			}
		}
		if(type == RENAME)
		{
			doTourRenameAction();
		}
	}

	/**
	 * Reloads the tour from the database by id, so the edit field starts with the stored name. The
	 * field is kept in nameField so that RenameTour can read it when the positive button is
	 * pressed.
	 */
	private void doTourRenameAction()
	{
		nameField = new EditText(act);
		Tour tour = TourDBController.getInstance().getTourByTourID(data.getTourID());
		nameField.setText(tour.getTourName());
		
		if(act != null && !act.isFinishing())
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(act);
		    builder.setMessage(act.getResources().getString(R.string.rename_dialog_text)).setCancelable(
		    		true).setView(nameField).setPositiveButton(act.getResources().getString(R.string.track_menu_rename_title), new DialogInterface.OnClickListener() {
		    			public void onClick(DialogInterface dialog, int id) {
		    				RenameTour();
		    				dialog.cancel();
		    				}
		    			});
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	}
	/**
	 * Renames and saves the database copy of the tour, not data. A SQLException is logged and
	 * shown to the user, and the list is refreshed whether or not the save succeeded.
	 */
	private void RenameTour()
	{
		String Tourname = nameField.getText().toString();
		Tour tour = TourDBController.getInstance().getTourByTourID(data.getTourID());
		tour.setTourName(Tourname);
		TourTabsActivity.getInstance();
		
		try {
			Dao<Tour, Object> tourDao = TourDBController.getInstance().getTourDao();
			tourDao.update(tour);		
		} catch (SQLException e) {
			JalteVia.writeInLogFile(act, false, debug, "RenameTour", "failed to save tour name : " + e.getMessage());
			JalteVia.showDialogMessage(act, act.getString(R.string.rename_tour_failed_text));
		}
		act.refreshTours();
	}
	
	/**
	 * Called back by the DeleteDialog built in onClick. The row is removed from the list right
	 * away rather than after the task reports back through postDeleteAction.
	 */
	@Override
	public void doDeleteAction() {
		if(actToFinish != null)
		{
			processDialog= ProgressDialog.show(actToFinish,"",
					actToFinish.getResources().getString(R.string.deleting_text));
		}
		else
		{
			processDialog= ProgressDialog.show(act,"",
					act.getResources().getString(R.string.deleting_text));
		}
		TourDeleteDBTask task = new TourDeleteDBTask(act,this,processDialog);
		task.execute(data);
		act.RemoveDataRowFromList(position);
	}

	
	private Context getActiveContext()
	{
		// Prefers actToFinish, so dialogs and resources come from the activity in front when one
		// was given.
		return actToFinish != null ? actToFinish : act;
	}
	
 /**
  * Dispatches on the upload state. A state of -1 means the tour file is not yet sent, and its task
  * reports to postTourFileUploading. A state n of 0 or more is the index of the next picture: with
  * state 2 and 5 pictures it uploads picture 2. Once n reaches the picture count it goes on to the
  * tour log if that preference is on, and otherwise reports success.
  */
 private void StartUpload()
 {
  int uploadState=data.getUploadState();

 
   if(uploadState==-1)
     {
      
	  JalteVia.writeInLogFile(getActiveContext(), false, debug, "StartUpload", "start uploading");
      ChangeProcessDialogMsg(getActiveContext().getResources().getString(R.string.uploading_create_gpx_text));
      TourUploaderDBTask task = new TourUploaderDBTask(getActiveContext().getApplicationContext(),this,processDialog,false);
      task.execute(data);

     }
   else if(data.getTourPictureCount() > uploadState) //means  there are pictures to upload
    {
     UploadImage(uploadState);
    }
  else if(JalteVia.getSharedPrefrenceBool(getActiveContext(), "is_tour_log_switched", false))
    {
  	  uploadTourLog();
    }
   else
   {
    //no pictures left and tour log upload switched off

    postTourUploading(1);

   }

 }

    /**
     * Looks the picture up by index. If it is found, the uploader receives its path, the portal id
     * stored by postTourFileUploading and the picture count, and reports to
     * postTourImageUploading. A missing record is reported as a failed upload. The shown counter
     * is 1-based, so index 0 displays "(1)".
     */
    private void UploadImage(int index)
     {
      JalteVia.writeInLogFile(getActiveContext(), false, debug, "UploadImage", "upload image with index : " + index);
      WayPointPicture picture=TourDBController.getInstance().getPictureWithIndex(index, data);
      if(picture!=null)
      {
       ChangeProcessDialogMsg(getActiveContext().getString(R.string.uploading_tour_image_msg) + " ("+(index+1)+")");
       //Upload new Image
       tourImageUploader imageUploader = new tourImageUploader(picture.getPicturePath(),
           this,index,data.getTourPortalID(),data.getTourPictureCount(),data.getTourID());
       imageUploader.execute();
      }
      else
      {
       //picture not found, report a failed upload
       postTourUploading(2);
      }
    }
    
    /**
     * Runs after the user acknowledges that the picture at the current state is gone. It uses the
     * uploader constructor without a picture path, and the result comes back through
     * postTourImageUploading like a normal upload.
     */
    private void UploadLostImage()
    {
     int index=data.getUploadState();
     JalteVia.writeInLogFile(getActiveContext(), false, debug, "UploadLostImage", "image with index : " + index +
    		 " is deleted from phone");
     ChangeProcessDialogMsg(getActiveContext().getString(R.string.skip_uploading_tour_image_msg) + " ("+(index+1)+")");
     tourImageUploader imageUploader = new tourImageUploader(this,index,data.getTourPortalID(),data.getTourPictureCount(),data.getTourID());
     imageUploader.execute();
    }
    
    
    /**
     * Re-shows the dialog if a retry or lost-image dialog dismissed it earlier, so a resumed chain
     * shows progress again.
     */
    protected void ChangeProcessDialogMsg(String ProgressMessage) {
     processDialog.setMessage(ProgressMessage);
     if(!processDialog.isShowing())
     {
      processDialog.show();
     }
    }
    /**
     * On status 1 the state becomes 0, meaning the file is uploaded and picture 0 is next, and the
     * portal id used by later picture uploads is stored. On any other status the state stays -1,
     * so a retry sends the file again.
     */
    @Override
    public void postTourFileUploading(int Status,String tourPortalID) {
     if(Status==1)
     {
      data.setUploadState(0);
      data.setTourPortalID(tourPortalID);
      if(data.getTourPictureCount()>0)
      {
       // there are images to upload
       UploadImage(0);
      }
      else if(JalteVia.getSharedPrefrenceBool(getActiveContext(), "is_tour_log_switched", false))
      {
       uploadTourLog();
      }
      else
      {
       //no images
       postTourUploading(1);
      }
     }
     else
     {
      //tour file upload failed
      retryUploadDialog(getActiveContext().getResources().getString(R.string.upload_alert_message));
     }
    }

    /**
     * 
     * @param Status 1-image uploaded successfully 3-image no longer on the phone, otherwise upload failed
     */
    @Override
    public void postTourImageUploading(int Status) {
     // The state is incremented before the next step is chosen, so it always equals the number of
     // pictures sent. With 3 pictures, the third success gives state 3, which is not below the
     // count, so the log step or completion follows. Status 3 opens the lost-image dialog, whose
     // OK skips the same index.
     if(Status==1)
     {
    	 JalteVia.writeInLogFile(getActiveContext(), false, debug, "postTourImageUploading", "image " 
    			 + data.getUploadState() + "uploaded successfully");
    	 data.setUploadState(data.getUploadState()+1);
    	 int uploadState = data.getUploadState();
    	 if(data.getTourPictureCount()>uploadState)
    	 {
    		 //otherpictures to upload
    		 UploadImage(uploadState);
    	 }
    	 else if(JalteVia.getSharedPrefrenceBool(getActiveContext(), 
    			 "is_tour_log_switched", false))
    	 {
    		 uploadTourLog();
    	 }
    	 else
    	 {
    		 //post uploading - no more images nor tour log
    		 postTourUploading(1);
    	 }
     }
     else if(Status==3)
     {
      //image deleted
      lostImageDialog(getActiveContext().getResources().getString(R.string.skip_uploading_image_warnning));
     }
     else
     {
    	 // A failure leaves the state unchanged, so a retry resumes at the same picture.
    	 JalteVia.writeInLogFile(getActiveContext(), false, debug, "postTourImageUploading", "failed to upload image "
    			 + data.getUploadState());
    	 retryUploadDialog(getActiveContext().getResources().getString(R.string.upload_alert_message));
     }
    }
    
    /**
     * The task's result arrives in postUploadTourLog.
     */
    private void uploadTourLog() {
 	   ChangeProcessDialogMsg(getActiveContext().getString(R.string.uploading_tour_log_msg));
 	   UploadTourLogTask task = new UploadTourLogTask(data.getTourID(),getActiveContext(),this);
 	   task.execute();
 	   
    }
    /**
     * On success the state moves one past the picture count; with 3 pictures it becomes 4. On
     * failure the state still equals the count, so retryUploading goes back to the log step.
     */
    @Override
    public void postUploadTourLog(int status) {
     if(status!=1)
     {
      retryUploadDialog(getActiveContext().getResources().getString(R.string.upload_alert_message));
     }
     else
     {
    	 data.setUploadState(data.getUploadState() + 1);
    	 postTourUploading(1);
    	 
     }
    }
    /**
     * Dismissing is wrapped in a try because the dialog may no longer be attached. The alert
     * cannot be cancelled, so the user must choose. Retry continues from the stored state. Later
     * reports a failed upload, then saves data so the current upload state is kept for the next
     * attempt. The cast assumes the active context is an Activity.
     */
    private void retryUploadDialog(String message)
    {
     if(processDialog!=null)
     {
      try{
      processDialog.dismiss();
      }
      catch(Exception ex)
      {
       
      }
     }
     if(getActiveContext() != null && !((Activity)getActiveContext()).isFinishing())
     {
    	 
    	 AlertDialog.Builder builder = new AlertDialog.Builder(getActiveContext());
    	 builder.setMessage(message).setCancelable(
    			 false).setPositiveButton(getActiveContext().getResources().getString(R.string.upload_alert_retry), 
    					 new DialogInterface.OnClickListener() {
    		 public void onClick(DialogInterface dialog, int id) {
    			 retryUploading();
    		 }
    	 }).setNegativeButton(getActiveContext().getResources().getString(R.string.upload_alert_upload_later), new DialogInterface.OnClickListener() {
    		 public void onClick(DialogInterface dialog, int id) {
    			 JalteVia.writeInLogFile(getActiveContext(), false, debug, "retryUploadDialog", "will retry uploading later");
    			 postTourUploading(2);
    			 TourDBController.getInstance().updateTourGeneral(data);
    		 }
    	 });
    	 AlertDialog alert = builder.create();
    	 alert.show();
     }
     
    }
    
    /**
     * Uses the same dismissal and host checks as retryUploadDialog. Its only button skips the
     * missing picture through UploadLostImage.
     */
    private void lostImageDialog(String message)
    {
     if(processDialog!=null)
     {
      try{
       processDialog.dismiss();
      }
      catch(Exception ex)
      {
       
      }
     }
     if(getActiveContext() != null && !((Activity)getActiveContext()).isFinishing())
     {
    	 AlertDialog.Builder builder = new AlertDialog.Builder(getActiveContext());
    	 builder.setMessage(message).setCancelable(
    			 false).setPositiveButton(getActiveContext().getResources().getString(R.string.ok_text), 
    					 new DialogInterface.OnClickListener() {
    		 public void onClick(DialogInterface dialog, int id) {
    			 UploadLostImage();
    		 }
    	 });
    	 AlertDialog alert = builder.create();
    	 alert.show();
     }
     
    }
    /**
     * Repeats the decisions of StartUpload for each state. A state of 0 with pictures starts at
     * index 0, and a higher state resumes at that index, or moves on to the log or to completion.
     */
    private void retryUploading()
 {
  int uploadState=data.getUploadState();
  if(uploadState==-1)//no file was uploaded
  {
   StartUpload();
  }
  else if(uploadState==0)//file uploaded
    {
     //upload pictures or log
     if(data.getTourPictureCount()>0)
     {
      //there are images to upload
      UploadImage(0);
     }
     else if(JalteVia.getSharedPrefrenceBool(getActiveContext(), "is_tour_log_switched", false))
     { 
      //need to upload tour log
    	 uploadTourLog();
     }
     else
     {
      //no pictures nor tour log
      postTourUploading(1);
     }
    }
    else
    {
     if(data.getTourPictureCount()>uploadState)
     {
      //there are more images to upload
      UploadImage(uploadState);
     }
     else if(JalteVia.getSharedPrefrenceBool(getActiveContext(), "is_tour_log_switched", false))
     {
      //need to upload tour log
    	 uploadTourLog();
     }
     else
     {
      //no images nor tour log
      postTourUploading(1);
     }
    }
 }
 

 /**
  * Status 1 - tour uploaded successfully 2 - upload fail 3 - portal upload fail
  */
 @Override
 public void postTourUploading(int Status) {

  // A success is reported as status 2 if saving the uploaded flag fails, and the in-memory flag is
  // reverted. After that the list is refreshed, the progress dialog is closed and the message is
  // built as the tour word, the tour name and the state text.
  if(Status==1)
  {
   TourDBController dbController = TourDBController.getInstance();
   data.setTourIsUpload(true);
   boolean stat= dbController.updateTourGeneral(data);
   if(!stat)
   {
    data.setTourIsUpload(false);
    Status=2;
   }
  }

  
  //refresh the list
  act.updateListView();
  
  if(processDialog!=null)
  {
   try{
   processDialog.dismiss();
   }
   catch(Exception ex)
   {
    
   }
  }
  String spaceDelim = " ";
  String message =
    act.getResources().getString(R.string.word_tour_text) + spaceDelim + data.getTourName() + spaceDelim;
  String tmp ="";
  if(Status == 1)
  {
	  JalteVia.writeInLogFile(act, false, debug, "postTourUploading", "finished uploading successfully");
   postExtraActionRequired = true;
   // The list's own Tour object at position is marked as uploaded too. It is null-checked because
   // the lookup may return null.
   Tour result = act.getTourAtPosition(position);
   
   if(result != null)
   {
    result.setTourIsUpload(true);
   }
   
   tmp = act.getResources().getString(R.string.successful_upload_state_text);
   String postMessageHeader = act.getString(R.string.tour_upload_post_message_header) + " " + "\"" + data.getTourName() + "\"";
   // Runs only after a fully successful upload, with the application context.
   CategoryUpdaterTask task = new CategoryUpdaterTask(act.getApplicationContext());
   task.execute();
  }

  else if(Status == 3)
	  tmp = act.getResources().getString(R.string.portal_fail_upload_state_text);
  else if(Status == 2)
	  tmp = act.getResources().getString(R.string.fail_upload_state_text);
  // A status other than 1, 2 or 3 leaves tmp empty, so the message ends after the tour name.
  message += tmp;
  // The dialog's OK finishes actToFinish only when a successful upload or a delete has set the flag.
  showInfoDialog(message);
 }

 /**
  * The local act shadows the field so the dialog uses the activity in front. Pressing OK cancels
  * the dialog and then runs doPostExtraActions.
  */
 private void showInfoDialog(String message)
 {
 Activity act = null;
 if(actToFinish != null)
 act = actToFinish;
 else
 act = this.act;
 AlertDialog.Builder builder = new AlertDialog.Builder(act);
 builder.setMessage(message).setCancelable(
 true).setPositiveButton(act.getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
 public void onClick(DialogInterface dialog, int id) {
 dialog.cancel();
 doPostExtraActions();

 }
 });
 AlertDialog	alert = builder.create();
 alert.show();

 }
 /**
  * The status is not checked. The flag is set and actToFinish is finished right away, without an
  * info dialog.
  */
 @Override
 public void postDeleteAction(int status) {

  postExtraActionRequired = true;
  if(processDialog!=null)
  {
   try{
   processDialog.dismiss();
   }
   catch(Exception ex)
   {
    
   }
  }
  doPostExtraActions();
 }
 private void doPostExtraActions()
 {
 // Both conditions must hold. Without actToFinish, nothing is closed.
 if(postExtraActionRequired)
 if(actToFinish != null)
  actToFinish.finish();
 }




	/**
	 * Returns act even when actToFinish was given.
	 */
	@Override
	public Context getContext() {
		return act;
	}
}
