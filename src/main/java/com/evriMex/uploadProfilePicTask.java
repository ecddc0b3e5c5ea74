/*
 * Turns the picture at imagePath into a hex string off the UI thread and hands it, together with
 * the stored portal token, to ProfilePicActivity.uploadProfilePicture. onPostExecute then calls
 * closeLoading on the UI thread on every path, including a missing connection or an unreadable
 * picture.
 */
package com.evriMex;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import java.io.ByteArrayOutputStream;

/**
 * Encodes the chosen picture like tourImageUploader does (rotated, JPEG quality 50, upper-case
 * hex) and lets ProfilePicActivity.uploadProfilePicture post it; the activity hears the end in closeLoading.
 */
public class uploadProfilePicTask extends AsyncTask<Void, Void, Void>
{
	private static final String DEBUG = "uploadProfilePicTask";
	/**
	 * 500*1024 = 512000, given to getWellRotatedBitmap as the size bound for the decoded picture.
	 */
	private static final int MAX_IMAGE_SIZE = 500*1024;
	
	private ProfilePicActivity activity;
	private String imagePath;
	
	public uploadProfilePicTask(ProfilePicActivity activity, String imagePath)
	{
		this.activity = activity;
		this.imagePath = imagePath;
	}
	
	@Override
	protected Void doInBackground(Void... arg0)
	{
		// uploadState stays FAILED_STATE unless uploadProfilePicture hears "created"
		if(!JalteVia.ensureInternetConnection(activity))
		{
			// With no connection nothing is sent, but onPostExecute still closes the loading view.
			return null;
		}
		// The tour ID is used only to tag the log entries.
		int tourID = TourDBController.getInstance().getTourID();
		JalteVia.writeInLogFile(activity, DEBUG, "doInBackground", "picture : " + imagePath, tourID);
		
		Bitmap bitmap = JalteVia.getWellRotatedBitmap(imagePath, MAX_IMAGE_SIZE, activity, tourID);
		if(bitmap != null)
		{
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, 50, bos);
			byte[] bosByteArray = bos.toByteArray();
			
			// the photo is sent as an upper-case hex string
			final String HEXES = "0123456789ABCDEF";
			final StringBuilder hex = new StringBuilder();
			for(int k = 0; k < bosByteArray.length; k++)
			{
				// Masking with the int 0xF0 or 0x0F keeps both indexes in 0..15 even for negative
				// bytes: the byte 0xA7 (-89) gives 0xA0 >> 4 = 10 ('A') and 7 ('7'), so "A7".
				hex.append(HEXES.charAt((bosByteArray[k] & 0xF0) >> 4)).append(HEXES.charAt((bosByteArray[k] & 0x0F)));
			}
			
			SharedPreferences sharedPreferences = activity.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			// Null when no token was stored; it is passed on unchanged.
			String access_token = sharedPreferences.getString("CMTAuthenticationToken", null);
			
			// This runs on the background thread, so the activity's upload method is called off
			// the UI thread.
			activity.uploadProfilePicture(hex.toString(), access_token);
		}
		else
		{
			JalteVia.writeInLogFile(activity, DEBUG, "doInBackground", "couldn't get the picture", tourID);
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		activity.closeLoading();
	}
}
