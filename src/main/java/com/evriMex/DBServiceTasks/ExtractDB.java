/*
 * Copies the app's evriMex.db database to the root of external storage on a background thread,
 * then on the UI thread dismisses the given progress dialog and shows a saved message only when
 * the copy succeeded.
 */
package com.evriMex.DBServiceTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import jalteVia.JalteVia;

import com.evriMex.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

/**
 * Copies the database file evriMex.db to the root of external storage (the settings entry
 * extractDB), then closes the progress dialog and tells the user.
 */
public class ExtractDB extends AsyncTask<Void, Void, Boolean> {

	private ProgressDialog processDialog = null;
	private Activity activity = null;

	public ExtractDB(ProgressDialog processDialog, Activity activity) {
		this.processDialog = processDialog;
		this.activity = activity;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		File dbFile = activity.getDatabasePath("evriMex.db");
		// An empty child name makes this the external storage directory itself, so the copy lands
		// at its root under the database's own file name.
		File exportDir = new File(Environment.getExternalStorageDirectory(), "");
		if (!exportDir.exists()) {
			exportDir.mkdirs();
		}
		File file = new File(exportDir, dbFile.getName());
		try {
			// createNewFile does nothing when the file already exists, and the FileOutputStream in
			// copyFile truncates it, so an earlier export is overwritten.
			file.createNewFile();
			copyFile(dbFile, file);
			return true;
		} catch (IOException e) {
			Log.e("ExtractDB", "Failed to copy database to external storage", e);
			return false;
		}
	}

	private void copyFile(File src, File dst) throws IOException {
		FileChannel inChannel = new FileInputStream(src).getChannel();
		FileChannel outChannel = new FileOutputStream(dst).getChannel();
		try {
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		try {
			// Any exception from dismiss is swallowed so that the result message below still runs.
			processDialog.dismiss();
		} catch (Exception e) {
		}
		// A failed copy was only logged in doInBackground, so the user sees no message in that
		// case.
		if (result) {
			JalteVia.showDialogMessage(activity, activity.getString(R.string.database_saved_msg));
		}
	}
}
