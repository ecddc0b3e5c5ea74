/*
 * doInBackground reads the whole log into memory and sends it with the portal token and tour id as
 * a URL-encoded form. It turns the JSON status into one of the two states, and onPostExecute hands
 * that state to the TourUploadAdaptor on the UI thread. The log file stays on storage in every
 * case.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourUploadAdaptor;
import com.evriMex.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts the tour's log file (EvriMexLog/tour_<id>_log.txt, written while the server allows tour
 * logging) to /api/save-tour-log and reports 1 on success, 2 on failure to postUploadTourLog. A
 * tour without a log file has nothing to send and counts as uploaded.
 */
public class UploadTourLogTask extends AsyncTask<Void, Void, Integer> {

	private static final String DEBUG = "UploadTourLogTask";
	public static final int SUCCESSFUL_STATE = 1;
	public static final int FAILED_STATE = 2;

	private int tourID;
	private Context cx = null;
	private TourUploadAdaptor uploadNeeder = null;

	public UploadTourLogTask(int tourID, Context cx, TourUploadAdaptor uploadNeeder) {
		this.tourID = tourID;
		this.cx = cx;
		this.uploadNeeder = uploadNeeder;
	}

	@Override
	protected Integer doInBackground(Void... params) {

		File logFile = new File(Environment.getExternalStorageDirectory() + "/EvriMexLog/" + "tour_" + tourID + "_log.txt");
		// This return comes before the token and network steps, so it works offline too.
		if (!logFile.exists()) {
			return SUCCESSFUL_STATE;
		}
		try {
			StringBuilder logData = new StringBuilder();
			BufferedReader logReader = new BufferedReader(new FileReader(logFile));
			String line;
			try {
				while ((line = logReader.readLine()) != null) {
					// readLine drops line endings, so each line gets a \n back: a\r\nb is sent as
					// a\nb\n.
					logData.append(line).append("\n");
				}
			} finally {
				logReader.close();
			}

			// With no stored token this chain throws, and the task reports FAILED_STATE.
			String access_token = new String(cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE).getString("CMTAuthenticationToken", null).getBytes(), "UTF8");

			String link = cx.getString(R.string.application_api_url) + "/api/save-tour-log";
			URL url = new URL(link);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			String results = "";
			OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
			try {
				os.write("access_token=" + URLEncoder.encode(access_token, "UTF-8"));
				os.write("&tour_id=" + tourID);
				// Every value is URL-encoded because a log line may hold & or =, which would
				// otherwise split the form.
				os.write("&log_data=" + URLEncoder.encode(logData.toString(), "UTF-8"));
				os.flush();

				BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				try {
					while ((line = reader.readLine()) != null) {
						results += line;
					}
				} finally {
					reader.close();
				}
			} finally {
				os.close();
			}

			JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
			// A reply whose status lacks created falls through to FAILED_STATE without a log
			// entry.
			if (globalScope.getString("status").toLowerCase().contains("created")) {
				JalteVia.writeInLogFile(cx, false, DEBUG, "doInBackground", "tour log uploaded");
				return SUCCESSFUL_STATE;
			}
		}
		catch (Exception e) {
			Log.e(DEBUG, "tour log upload failed", e);
		}
		return FAILED_STATE;
	}

	@Override
	protected void onPostExecute(Integer result) {
		super.onPostExecute(result);
		// Runs on the UI thread with 1 or 2, the only values doInBackground returns.
		uploadNeeder.postUploadTourLog(result);
	}
}
