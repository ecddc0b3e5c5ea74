/*
 * Builds a long-press action list for a row of either the tour archive or a tour log and runs the
 * chosen action. The constructor stores the row's view, position and data object and builds the
 * AlertDialog at once; showDialog and DismissDialog only act on that dialog. For archive rows,
 * both the item labels and the meaning of each index depend on whether the tour is uploaded. The
 * GPX email path runs TourGpxConstructingTask with this object as its callback, and
 * postTourFileUploading sends the mail with the generated file on success. doEmailAction is static
 * and sends either a portal link or that file.
 */
package com.evriMex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourUploadAdaptor;
import com.evriMex.DBServiceTasks.TourGpxConstructingTask;
import com.evriMex.Entities.Tour;
import com.evriMex.controllers.DeleteTourActivityListener;
import com.evriMex.controllers.TourArchiveEditListener;
import com.evriMex.serviceModel.TourActivitiesDataModel;

/**
 * Class for showing a dialog with a list of items.. and call some actions on click on the item inside the dialog
 */
public class LogLongPressDialog implements TourUploadAdaptor {
	
	private static final String DEBUG="LogLongPressDialog";
	/**
	 * Stays null when type is neither LOG nor ARCHIVE.
	 */
	private AlertDialog actionAlert  =null;	
	/**
	 * Must be a Tour for ARCHIVE and a TourActivitiesDataModel for LOG, matching the casts in the
	 * click handler and getTitle.
	 */
	private Object data = null;
	private int position = -1;
	private View view=null;
	private Context cx = null;
	private int type = -1;
	
	public static final int LOG = 0;
	public static final int ARCHIVE = 1; 
	/**
	 * Constructor
	 * 
	 * @param view -> link view for link listener
	 * @param rowPosition -> position selected in the list
	 * @param data -> object which shows this dialog e.g. a tour , a log of a tour ....
	 * @param type -> type for this dialog ( it could be log or archive )
	 */
	public LogLongPressDialog(View view , int rowPosition , Object data ,int type){
		
		this.type = type;
		this.view = view;
		// The click handler casts this context to TourArchieveActivity or TourLog, so the view
		// must belong to one of them.
		cx = view.getContext();		
		this.data = data;
		position = rowPosition;
		prepareDialog();
	}
	/**
	 * method to create the dialog items
	 */
	private void prepareDialog(){
		
		CharSequence[] items = null;
		
		switch (this.type) {
		
		case ARCHIVE:
			items = getArchiveItems();
			break;
		case LOG:
			items = new String[]{cx.getResources().getString(R.string.delete_text)};
			break;
		}
		// An unknown type leaves actionAlert null, so showDialog does nothing.
		if(items==null)
			return;
		AlertDialog.Builder builder = new AlertDialog.Builder(cx);
		builder.setTitle(LogLongPressDialog.this.getTitle(type));
		builder.setItems(items, new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int item) {
		    	try{
		    		switch (type) {
					case ARCHIVE:
		    			Tour tour = (Tour) data;
						// Indexes follow getArchiveItems: uploaded is delete, GPX mail, link mail;
						// not uploaded is upload, delete, rename, sent as modes 0, 1 and 3, so
						// delete is mode 1 in both branches.
						if(tour.isTourIsUpload()){
							if(item == 0 ){
								TourArchiveEditListener obj = new TourArchiveEditListener((TourArchieveActivity) cx, position, tour, 1);
								obj.onClick(view);									
							}else if(item == 1){
								ProgressDialog processDialog = ProgressDialog.show(cx, "", cx.getResources().getString(R.string.uploading_create_gpx_text));
								// This object is the task's callback, so postTourFileUploading
								// gets the result.
								TourGpxConstructingTask gpxTask =new TourGpxConstructingTask(cx, LogLongPressDialog.this , processDialog , false);
								gpxTask.execute(tour);
							}else if(item == 2){
								LogLongPressDialog.doEmailAction(cx, tour.getTourID() , false);
							}
						}else{
							if(item == 0 ){
								TourArchiveEditListener obj = new TourArchiveEditListener((TourArchieveActivity) cx, position, tour, 0);
								obj.onClick(view);									
							}
							else if(item == 1){
								TourArchiveEditListener obj = new TourArchiveEditListener((TourArchieveActivity) cx, position, tour, 1);
								obj.onClick(view);								
							}
							else if(item == 2){
								TourArchiveEditListener obj = new TourArchiveEditListener((TourArchieveActivity) cx, position, tour, 3);
								obj.onClick(view);			
							}			
						}						
						break;
					case LOG:
						DeleteTourActivityListener obj = new DeleteTourActivityListener((TourLog) cx, position, (TourActivitiesDataModel) data);
						obj.onClick(view);
						break;
					}
		    	}catch(Exception e){}
		        
		        }
		    });
		    actionAlert = builder.create();
	}
	
	public static void doEmailAction(Context cx ,int tourId, boolean isGpx){
		try{
			//append the server part for this tour
	        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	      	emailIntent.setType("text/plain");
	      	emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, cx.getResources().getString(R.string.share_email_subject_text));
	      	String tmpMessage = "";
	      	
	      	if(isGpx){
	      		String strFile =  Environment.getExternalStorageDirectory().getAbsolutePath()+"/EvriMexLog/tour.gpx";
	      		emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse("file://"+strFile));
	      		
	      	}else{
	      		String [] params = {"at","st","et"};
			      // The link goes at the start of the body, after a newline, with the fixed
			      // description appended below it.
			      tmpMessage = "\n"+JalteVia.constructPortalUrl(cx, tourId,cx.getResources().getString(R.string.tour_book_url),params);
	      	}
	      	
	      	tmpMessage +="\n\n"+cx.getResources().getString(R.string.facebook_description_text);		    
		    	      	
	      	emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, tmpMessage);
	      	// Lets the user pick the sending app; the chooser has an empty title.
	      	cx.startActivity(Intent.createChooser(emailIntent, ""));
		}catch(Exception e){}
	}
	public void showDialog(){
		if(actionAlert !=null){
			actionAlert.show();
		}
	}
	public void DismissDialog(){
		if(actionAlert !=null){
			actionAlert.dismiss();
		}
	}
	private String getTitle(int type ){
		try{
			switch (type) {
			case LOG:
				return ((TourActivitiesDataModel)this.data).getTitle();
			case ARCHIVE:
				return ((Tour)this.data).getTourName();
			}
		}catch(Exception e){}
		// Returned for an unknown type or when data is not of the expected class.
		return "";
	}
	
	private CharSequence[] getArchiveItems(){
		
		CharSequence[] items = null;
		boolean isUploaded = false;
		try{
			// If data is not a Tour the cast fails and the not-uploaded items are shown.
			isUploaded =((Tour)this.data).isTourIsUpload(); 
		}catch(Exception e){}
		if(!isUploaded){
			items = new String[]{cx.getResources().getString(R.string.upload_text),cx.getResources().getString(R.string.delete_text),cx.getResources().getString(R.string.track_menu_rename_title)};
		}else{
			items = new String[]{cx.getResources().getString(R.string.delete_text),cx.getResources().getString(R.string.send_mail_gpx),cx.getResources().getString(R.string.send_mail_link)};			
		}
		return items;
	}
	@Override
	public Context getContext() {
		return this.cx;
	}
	@Override
	public void postTourImageUploading(int status) {
	}
	@Override
	public void postUploadTourLog(int status) {
	}
	@Override
	public void postTourFileUploading(int Status, String tourPortalID) {
		if(Status == TourGpxConstructingTask.SUCCESSFUL_STATE)
			LogLongPressDialog.doEmailAction(cx, -1 , true);
	}
	@Override
	public void postTourUploading(int Status) {
	}

}
