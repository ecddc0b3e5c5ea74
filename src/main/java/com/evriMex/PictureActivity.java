/*
 * Lets the user take a photo with the camera or pick one from a content provider, then opens a
 * comment dialog wired to a PictureActivityListener. onCreate makes the images folder on external
 * storage and reads the tour name, and the two buttons launch requests whose results return to
 * onActivityResult under codes 2 and 3. For a camera shot, a MediaStore row with the target path
 * is inserted before launch, and a cancelled shot deletes that row again. Both paths set
 * selectedImagePath and imageName before the dialog is shown, and finish also dismisses the
 * dialog.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.GPSLocationNeederAdabtor;
import com.evriMex.controllers.PictureActivityListener;

import java.io.File;

public class PictureActivity extends Activity implements GPSLocationNeederAdabtor {
	private static final String debug = "PictureActivity";

	/**
	 * Request codes let onActivityResult tell the camera and picker results apart; any other code
	 * just closes the activity.
	 */
	private static final int REQ_CODE_CAMERA_PIC = 2;
	private static final int REQ_CODE_PICK_IMAGE = 3;
	
	/**
	 * Both fields are filled by startCapturePhoto or the pick branch before showCommentDialog
	 * runs.
	 */
	public String selectedImagePath = "";
	public String imageName = "";
	public CommentPopupDialog commentDialog = null;
	String tour_name = "";
	
	private Location location = null;
	private String CMT_IMAGES_PATH;

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set the content view to this
		setContentView(R.layout.picture_layout_new);
		JalteVia.writeInLogFile(PictureActivity.this, false, debug, "onCreate", "");
		// The folder is created up front so the camera output and copied picks have somewhere to
		// be written.
		CMT_IMAGES_PATH = Environment.getExternalStorageDirectory() + "/Android/data/com.evriMex";
		File projDir = new File(CMT_IMAGES_PATH);
		if (!projDir.exists()) {
			projDir.mkdirs();
		}
		// When the singleton is null, the controller is taken from the application object, which
		// must be a CMTActivityBase or the cast fails.
		TourDBController db = TourDBController.getInstance();
		if (db == null) {
			db = ((CMTActivityBase) this.getApplication()).getTourDBController();
		}
		tour_name = db.getTourName();
		
		// Create a new builder
		final CharSequence[] items = { 
				getResources().getString(R.string.picture_choice_capture), 
				getResources().getString(R.string.picture_choice_pick) };
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Item index 0 starts the camera and 1 starts the library, through StartWhichActivity.
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				StartWhichActivity(item);
			}
		});
		AlertDialog alert = builder.create();
		alert.setCancelable(false);
		ClickListener mClickListener = new ClickListener();
		Button captureButton = (Button) findViewById(R.id.capture_cmd);
		captureButton.setOnClickListener(mClickListener);
		Button pickButton = (Button) findViewById(R.id.pick_cmd);
		pickButton.setOnClickListener(mClickListener);
	}
	
	@Override
	protected void onDestroy() {
		JalteVia.writeInLogFile(PictureActivity.this, false, debug, "onCreate", "");
		super.onDestroy();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent) {
		try{
			switch (requestCode) {
	
			case REQ_CODE_CAMERA_PIC: {
	
				JalteVia.writeInLogFile(PictureActivity.this, false, debug, "onActivityResult", "resultCode : " + resultCode + " imageReturnedIntent : " + imageReturnedIntent);
				if (resultCode == Activity.RESULT_OK) {
					showCommentDialog();
				} else {
					// On a cancelled or failed shot, the MediaStore row inserted before launch is
					// removed by matching its DATA column to selectedImagePath.
					getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Images.ImageColumns.DATA + "=?", new String[] { selectedImagePath });
					finish();
				}
				super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
				break;
			}
			case REQ_CODE_PICK_IMAGE: {
				
				super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
				if (resultCode == Activity.RESULT_OK) {
	
					// The picker returns a content URI, and querying its DATA column yields a file
					// path when the provider has one.
					Uri selectedImage = imageReturnedIntent.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };
	
					Cursor cursor = getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					String filePath;
					try {
					cursor.moveToFirst();
	
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					filePath = cursor.getString(columnIndex);
					} finally {
						// The cursor is closed in finally even if reading the column throws.
						cursor.close();
					}
					// Providers such as downloads or a cloud drive give no file path, so their
					// picture is copied into the images folder.
					if (filePath == null) {
						// With currentTimeMillis 12345, the copy is written to CMT_IMAGES_PATH +
						// "/12345.jpg".
						filePath = CMT_IMAGES_PATH + "/" + System.currentTimeMillis() + ".jpg";
						JalteVia.copyToFile(getContentResolver().openInputStream(selectedImage), filePath);
					}
					selectedImagePath = filePath;
					// Here imageName includes the extension, for example "12345.jpg", while the
					// camera path stores it without ".jpg".
					imageName = new File(selectedImagePath).getName();
					showCommentDialog();
				}else{
						finish();
					}
				break;
			}
			default:
				super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
				finish();
				break;
			}
		}catch(Exception e){
			// Any failure is logged and the activity is closed.
			JalteVia.writeInLogFile(getApplicationContext(), false, debug, e.toString(),JalteVia.getStackTrace(new Throwable(e)));
			// This also covers a null result intent on the pick path and a failed copy.
			finish();
		}
	}

	// depends upon user's choice to open the
	// required Activity
	private void StartWhichActivity(int item) {
		// Any index other than 0 or 1 does nothing.
		if (item == 0)
			startCapturePhoto();
		else if (item == 1)
			startPhotoLibrary();
	}

	// Takes a picture using device camera
	public void startCapturePhoto() {
		JalteVia.writeInLogFile(PictureActivity.this, false, debug, "startCapturePhoto", "");

		// With currentTimeMillis 12345, the target becomes CMT_IMAGES_PATH + "/12345.jpg", and
		// imageName keeps "12345".
		String imageName = new StringBuilder(String.valueOf(System
				.currentTimeMillis())).toString();
		
		String tmpStringName = CMT_IMAGES_PATH;
		File imageDirectory = new File(tmpStringName);

		String path = imageDirectory.toString().toLowerCase();
		String name = imageDirectory.getName().toLowerCase();

		ContentValues values = new ContentValues();
		values.put(MediaStore.Images.ImageColumns.TITLE, getResources().getString(R.string.picture_image_title));
		// The bucket id is the hash of the lower-cased folder path, and the display name is the
		// lower-cased folder name.
		values.put(MediaStore.Images.ImageColumns.BUCKET_ID, path.hashCode());
		values.put(MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, name);
		values.put(MediaStore.Images.ImageColumns.MIME_TYPE, "image/jpeg");
		values.put(MediaStore.Images.ImageColumns.DESCRIPTION, getResources().getString(R.string.picture_image_description));
		String tmpString2 = tmpStringName;
		tmpString2 = tmpString2.concat("/");
		tmpString2 = tmpString2.concat(imageName).concat(".jpg");
		selectedImagePath = tmpString2;
		this.imageName = imageName;
		// With a fully qualified file name, now
		// you tell the content providers, too
		values.put(MediaStore.Images.ImageColumns.DATA, tmpString2);

		// The returned URI goes to the camera as EXTRA_OUTPUT, so the camera writes into this
		// row's file. selectedImagePath is set before launch because the cancel branch deletes the
		// row by that path.
		Uri uri = getContentResolver().insert(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

		// Create the intent and set .. it's
		// important that we use the output
		// parameter to ensure the content
		// provider inserts the bytes directly
		// into its cursor.
		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		i.putExtra(MediaStore.EXTRA_OUTPUT, uri);
		startActivityForResult(i, REQ_CODE_CAMERA_PIC);
	}

	// Picks picture from device library
	public void startPhotoLibrary() {
		JalteVia.writeInLogFile(PictureActivity.this, false, debug, "startPhotoLibrary", "");

		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
	}

	void showCommentDialog()
	{
		// A new dialog is built on each call, and its listener gets this activity.
		commentDialog  = new CommentPopupDialog(this,false);
		
		PictureActivityListener listener = new PictureActivityListener(this);
		commentDialog.setOKOnClickListener(listener);
		commentDialog.setDoneKeyListener(listener);		
		commentDialog.show();
	}
	@Override
	public void finish() {
			
		// The dialog is dismissed before the activity ends so it is not left attached to a closing
		// window.
		if(commentDialog != null)
		{
			commentDialog.dissmiss();
		}
		super.finish();
		
	}
	@Override
	public void onBackPressed() {
		// The base call ends in finish too, so the dialog dismissal in the override runs on back.
		super.onBackPressed();
		finish();
	}

	private class ClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.capture_cmd: {
				// A failure to start the camera is shown as a toast, and the activity stays open.
				try {
					startCapturePhoto();
				} catch (Exception e) {
					Toast.makeText(v.getContext(),v.getContext().getResources().getString(R.string.picture_sd_camera_error_alert),Toast.LENGTH_SHORT).show();
				}
				break;
			}
			case R.id.pick_cmd: {
				try {
					startPhotoLibrary();
				} catch (Exception e) {
					Toast.makeText(v.getContext(),v.getContext().getResources().getString(R.string.picture_library_error_alert),Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
		}

	}

	@Override
	public Context getContext() {
		return this;
	}

	@Override
	public LocationManager getLocationManager() {
		// Returns null if getSystemService throws.
		LocationManager locMgr = null;
		try {
			locMgr = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		} catch (Exception e) {
		}
		return locMgr;
	}

	@Override
	public void hideViews() {
		// Closes the comment dialog only if one has been shown.
		if (commentDialog != null) {
			commentDialog.dissmiss();
		}
	}

}
