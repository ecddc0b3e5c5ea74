/*
 * Lets the user take a camera picture or pick one from the image library, confirm it, and then
 * upload it as their profile photo. Both routes store the chosen file in `selectedImagePath` and
 * `imageName` before `assureUpload` asks for confirmation. `uploadImage` shows a progress dialog
 * and starts `uploadProfilePicTask` with that path. `uploadProfilePicture` posts the form to the
 * API and records the outcome in `uploadState` and `uploadStateMsg`. `closeLoading` reads
 * `uploadState` to choose the result dialog, whose OK button finishes the activity.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import jalteVia.JalteVia;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

public class ProfilePicActivity
extends Activity
{
	/**
	 * Log tag passed to `JalteVia.writeInLogFile` and `Log.e` throughout this activity.
	 */
	private static final String DEBUG = "change profile Picture Activity";
	
	public static final int max_chunk = 1024 * 1;

	/**
	 * Set in `onCreate` to the external storage directory plus "/Android/data/com.evriMex"; camera
	 * captures and copied library pictures are written into this folder.
	 */
	private String CMT_IMAGES_PATH;

	/**
	 * The request codes let `onActivityResult` tell a camera result from a library result; any
	 * other code finishes the activity.
	 */
	private static final int REQ_CODE_CAMERA_PIC = 2;
	private static final int REQ_CODE_PICK_IMAGE = 3;
	/**
	 * Read by `uploadImage` when it starts the upload task, so it must hold the file path before
	 * the user confirms.
	 */
	public String selectedImagePath = "";
	public String uploadStateMsg = "";
	/**
	 * Starts at `FAILED_STATE` (2), so the result counts as a failure unless a server status
	 * containing "created" sets it to `SUCCESSFUL_STATE`.
	 */
	public int uploadState = 2;
	/**
	 * Sent as photo_name; camera captures store it without the ".jpg" extension, while library
	 * picks keep the file's full name with extension.
	 */
	public String imageName = "";

	String tour_name = "";

	/**
	 * Stays null until `uploadImage` runs, and `closeLoading` dismisses it without a check, so
	 * `closeLoading` must only follow `uploadImage`.
	 */
	private ProgressDialog processDialog = null;
	
	/**
	 * Kept in a field so that `performUpload` can dismiss the confirmation dialog before the
	 * upload starts.
	 */
	private AlertDialog uploadpic;
	
	public static final int SUCCESSFUL_STATE = 1;
	public static final int FAILED_STATE = 2;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.changeprofilepic_new);

		JalteVia.writeInLogFile(this,false, DEBUG, "onCreate", "");
		
		CMT_IMAGES_PATH = Environment.getExternalStorageDirectory()
			+ "/Android/data/com.evriMex";

		File projDir = new File(CMT_IMAGES_PATH);
		// `mkdirs` also creates missing parent folders; its result is not checked.
		if (!projDir.exists()) projDir.mkdirs();
		
		tour_name = TourDBController.getInstance().getTourName();
		
		ClickListener listener = new ClickListener();
		Button capture = (Button) findViewById(R.id.capture_cmd);
		capture.setOnClickListener(listener);
		Button library = (Button) findViewById(R.id.pick_cmd);
		library.setOnClickListener(listener);
		
		
	}


	/**
	 * Routes both buttons; any exception while starting the camera or picker becomes a short toast
	 * instead of ending the activity.
	 */
	private class ClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{
				
				case R.id.capture_cmd:
					try
					{
						startCapturePhoto();
					}
					catch (Exception e)
					{
						Toast.makeText(v.getContext(),v.getContext()
								.getResources()
								.getString(R.string.picture_sd_camera_error_alert),
								Toast.LENGTH_SHORT).show();
					}
					break;
				case R.id.pick_cmd:
					try
					{
						startPhotoLibrary();
					}
					catch (Exception e)
					{
						Toast.makeText(v.getContext(),v.getContext()
								.getResources()
								.getString(R.string.picture_library_error_alert),
								Toast.LENGTH_SHORT).show();
					}
					break;

			}
		}
	};

	/**
	 * Names the capture by the current milliseconds, so a value of 12345 gives `CMT_IMAGES_PATH +
	 * "/12345.jpg"`. It registers that path in MediaStore and asks the camera to write to the
	 * resulting URI.
	 */
	public void startCapturePhoto()
	{
		JalteVia.writeInLogFile(this,false, DEBUG, "startCapturePhoto", "");
		
		String imageFileStartName = System.currentTimeMillis() + "";
		String directoryPath = CMT_IMAGES_PATH;
		File projDir = new File(directoryPath);
		String imageProjDirPath = projDir.toString().toLowerCase();
		String projectName = projDir.getName().toLowerCase();

		ContentValues values = new ContentValues();
		values.put(Media.TITLE,
				getResources().getString(R.string.picture_image_title));
		// The bucket id is the hash code of the lowercased folder path, grouping these captures as
		// one album named after the folder.
		values.put(Media.BUCKET_ID, imageProjDirPath.hashCode());
		values.put(Media.BUCKET_DISPLAY_NAME, projectName);
		values.put(Media.MIME_TYPE, "image/jpeg");
		values.put(Media.DESCRIPTION,
				getResources().getString(R.string.picture_image_description));

		String image_capture_path = directoryPath.concat("/");
		image_capture_path = image_capture_path.concat(imageFileStartName)
				.concat(".jpg");
		// Set before the camera starts, because the camera branch of `onActivityResult` never
		// reads the returned intent and relies on this path.
		selectedImagePath = image_capture_path;
		imageName = imageFileStartName;
		values.put(Media.DATA, image_capture_path);

		// Inserting a row whose DATA column is the target path yields a content URI; passed as
		// `EXTRA_OUTPUT`, it makes the camera save into that file.
		Uri uri = getContentResolver().insert(Media.EXTERNAL_CONTENT_URI,
				values);

		Intent i = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

		i.putExtra(MediaStore.EXTRA_OUTPUT, uri);

		
		startActivityForResult(i, REQ_CODE_CAMERA_PIC);
	}

	public void startPhotoLibrary()
	{
		JalteVia.writeInLogFile(this,false, DEBUG, "startPhotoLibrary", "");
		
		Intent intent = new Intent();
		intent.setType("image/*");
		intent.setAction(Intent.ACTION_GET_CONTENT);
		
		startActivityForResult(intent, REQ_CODE_PICK_IMAGE);
	}

	/**
	 * A result other than `RESULT_OK` finishes the activity; an exception here is only logged,
	 * leaving the activity open without an upload.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent imageReturnedIntent)
	{
		try
		{
			switch (requestCode)
			{

				case REQ_CODE_CAMERA_PIC:
					if (resultCode == Activity.RESULT_OK)
					{
						assureUpload();
					}
					else
					{
						finish();
					}
					super.onActivityResult(requestCode, resultCode,
							imageReturnedIntent);
					break;

				case REQ_CODE_PICK_IMAGE:
					super.onActivityResult(requestCode, resultCode,
							imageReturnedIntent);
					if (resultCode == Activity.RESULT_OK)
					{
						Uri selectedImage = imageReturnedIntent.getData();
						
						// Asks the provider for the DATA column to turn the picked content URI
						// into a file path.
						String [] filePathColumn = { MediaStore.Images.Media.DATA };
				        
						Cursor cursor = getContentResolver().query(selectedImage,
				                filePathColumn, null, null, null);
				        String filePath;
				        try
				        {
				        cursor.moveToFirst();

				        int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
				        filePath = cursor.getString(columnIndex);
				        }
				        finally
				        {
				        // The cursor is closed in `finally`, so it is released even when reading
				        // the column throws.
				        cursor.close();
				        }
				        // Providers such as downloads or a cloud drive give no file path, so their
				        // picture is copied into the images folder.
				        if (filePath == null)
				        {
				        filePath = CMT_IMAGES_PATH + "/" + System.currentTimeMillis() + ".jpg";
				        JalteVia.copyToFile(getContentResolver().openInputStream(selectedImage), filePath);
				        }
				        
				        selectedImagePath = filePath;
				        
				        File f = new File(filePath);
						// `File.getName` keeps the extension, so a library pick sends names such
						// as "12345.jpg".
						imageName = f.getName();
						assureUpload();

					}
					else
					{
						finish();
					}
					break;
				default:
					super.onActivityResult(requestCode, resultCode,
							imageReturnedIntent);
					finish();
					break;

			}
		}
		catch (Exception e)
		{
			JalteVia.writeInLogFile(getApplicationContext(),false, DEBUG, e.toString(), JalteVia.getStackTrace(new Throwable(e)));

		}
	}

	/**
	 * The dialog has only a positive button and can be cancelled; cancelling leaves the activity
	 * on screen with nothing uploaded.
	 */
	private void assureUpload()
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				getResources().getString(
						R.string.sure_to_cont)).setCancelable(true).setPositiveButton(
								getResources().getString(R.string.ok_text),
								new DialogInterface.OnClickListener()
								{
									public void onClick(DialogInterface dialog, int id)
									{
										performUpload();
									}
								});
		
		uploadpic = builder.create();
		uploadpic.show();

	}

	void performUpload()
	{
		// The confirmation dialog is dismissed first so the progress dialog from `uploadImage` is
		// not hidden behind it.
		uploadpic.dismiss();
		uploadImage();
	}

	void uploadImage()
	{
		processDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.profile_pic_uploading));

		uploadProfilePicTask profPic = new uploadProfilePicTask(this,
				selectedImagePath);
		profPic.execute();

	}


	/**
	 * Any `uploadState` other than `SUCCESSFUL_STATE` (1) shows the failure message.
	 */
	public void closeLoading()
	{
		processDialog.dismiss();
		if (uploadState == SUCCESSFUL_STATE)
		{
			showSuccessDialog(getResources().getString(
					R.string.profile_pic_upload_successfull));
		}
		else
		{
			showSuccessDialog(getResources().getString(
					R.string.profile_pic_upload_failed));
		}

	}
	
	/**
	 * Used for both the success and the failure message; it cannot be cancelled, so OK, which
	 * finishes the activity, is the only way out.
	 */
	private void showSuccessDialog(String message)
	{

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(
				message).setCancelable(false).setPositiveButton(
						getResources().getString(R.string.ok_text),
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int id)
							{
								finishActivity();
							}
						});
		
		AlertDialog alert = builder.create();		
		alert.show();
	}
	

	private void finishActivity()
	{
		finish();
	}



	/**
	 * Builds the body "access_token=…&photo_data=…&photo_name=…&photo_comment=" and POSTs it to
	 * "/api/set-profile-photo". `uploadState` is set from the JSON reply's status, and
	 * `uploadStateMsg` from its message.
	 */
	public void uploadProfilePicture(String tempPictureData, String access_token)
	{
		// Send data
		OutputStreamWriter wr = null;
		BufferedReader rd = null;
		try
		{
			String encaccess_token = new String(access_token.getBytes(),"UTF8");
			// The token is written as is, not passed through `URLEncoder` like `photo_data` and
			// `photo_name`.
			String access_tokenpost = "access_token=" + encaccess_token;

			// Holds the "&" that separates the form fields.
			String backslash = "&";
			
			String postactivity_url = getResources().getString(
					R.string.application_api_url)
					+ "/api/set-profile-photo";
			URL url = new URL(postactivity_url);
			URLConnection conn = url.openConnection();
			// With output enabled, an HTTP connection sends the body as a POST.
			conn.setDoOutput(true);
			wr = new OutputStreamWriter(conn
					.getOutputStream());
			wr.write(access_tokenpost);
			wr.write(backslash);

			String encphoto_data = URLEncoder.encode(tempPictureData, "UTF-8");
			wr.write("photo_data=" + encphoto_data);
			wr.write(backslash);

			String encimname = URLEncoder.encode(imageName, "UTF-8");
			wr.write("photo_name=" + encimname);
			
			wr.write(backslash);
			wr.write("photo_comment=");

			// The body must be flushed before `getInputStream`, which sends the request and waits
			// for the reply.
			wr.flush();

			// Get the response
			rd = new BufferedReader(new InputStreamReader(conn
					.getInputStream()));
			String line;
			String jstr = "";
			// Lines are joined without newlines, which is harmless for JSON.
			while ((line = rd.readLine()) != null)
			{
				jstr += line;
			}
			wr.close();
			rd.close();
			try
			{ // JSON response
				JSONTokener tokener = new JSONTokener(jstr);
				JSONObject finalResult = (JSONObject) tokener.nextValue();
				uploadStateMsg = finalResult.getString("message");

				String state = finalResult.getString("status");
				// "unsuccesfull" is tested before "created", so a status containing both fails.
				// For example, "Created" lowercases to "created" and succeeds. A status with
				// neither leaves `uploadState` unchanged.
				if (state.toLowerCase().contains("unsuccesfull"))
				{
					uploadState = FAILED_STATE;
					return;
				}
				if (state.toLowerCase().contains("created"))
				{
					uploadState = SUCCESSFUL_STATE;
					return;
				}
			}
			catch (Exception e)
			{
				// A reply that is not a JSON object, or lacks message or status, counts as a
				// failure.
				uploadState = FAILED_STATE;
				return;

			}

		}
		catch (Exception e)
		{
			// Network and stream errors are logged and reported as a failed upload.
			Log.e(DEBUG, "error on tour upload", e);
			uploadState = FAILED_STATE;
		}
		finally
		{
			// Runs on every exit, including the early returns; on the normal path the streams were
			// already closed above.
			JalteVia.closeQuietly(wr);
			JalteVia.closeQuietly(rd);
		}
	}

}
