/*
 * Runs the registration upload off the UI thread and carries its outcome to the UI thread in the
 * isSuccessful field. That field is set only inside doInBackground and is read afterwards by
 * onPostExecute.
 */
package com.evriMex.C2DM;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;

import jalteVia.JalteVia;

import com.evriMex.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Posts the stored registration id, the saved auth token and the OS version. Unless the reply
 * status contains "created", the user is asked again about push notifications when the main menu
 * next resumes.
 */
public class SendC2DMKey extends AsyncTask<Void, Void, Void> {
	private static final String debug = "SendC2DMKey";
	private Context context;
	/**
	 * AsyncTask runs onPostExecute after doInBackground, so it sees the final value. It stays
	 * false on every path except a "created" status.
	 */
	private boolean isSuccessful = false ; 
	public SendC2DMKey(Context cx) {
		super();
		this.context = cx;

	}

	@Override
	protected Void doInBackground(Void... params) {

		// Without a connection no request is sent, so isSuccessful stays false and the asked flag
		// is reset.
		boolean isThereInternet = JalteVia
				.ensureInternetConnection(context);

		if (isThereInternet) {
			String registerationKey = C2DMController
					.getRegistrationId(context);

			OutputStreamWriter os = null;
			BufferedReader rd = null;
			try {
				String link = context
						.getString(R.string.application_api_url)
						+ "/api/save-register-id";
				// Send data
				URL url = new URL(link);
				URLConnection conn = url.openConnection();
				// Enabling output makes the connection send the written form fields as a POST
				// body.
				conn.setDoOutput(true);
				String results = "";
				os = new OutputStreamWriter(conn
						.getOutputStream());
				SharedPreferences sh = context.getSharedPreferences(
						"globalSettings",
						Context.MODE_PRIVATE);
				// Null when no token has been saved. The getBytes call below then throws, the
				// catch absorbs it, and the upload counts as failed.
				String accessToken = sh.getString(
						"CMTAuthenticationToken", null);
				String access_token = new String(accessToken.getBytes(),
						"UTF8");
				// Body example: "access_token=T&reg_id=R&os_version=Android+2.3". Only the last
				// field has no trailing "&".
				os.write("access_token=" + access_token + "&");
				os.write("reg_id=" + URLEncoder.encode(String.valueOf(registerationKey), "UTF-8") + "&");
				String osVersion = "Android " + Build.VERSION.RELEASE;
				os.write("os_version=" + URLEncoder.encode(osVersion, "UTF-8"));
				os.flush();
				// Get the response
				rd = new BufferedReader(
						new InputStreamReader(conn.getInputStream()));
				String line;
				// Lines are joined without separators, which is harmless for a single JSON reply.
				while ((line = rd.readLine()) != null) {
					results += line;
				}
				os.close();
				rd.close();
				JSONTokener jsonParser = new JSONTokener(results);
				JSONObject jsonResult = (JSONObject) jsonParser
						.nextValue();
				jsonResult.getString("message");
				// A missing "message" or "status" key throws JSONException, which the catch turns
				// into failure.
				String status = jsonResult.getString("status");
				// The status match ignores case and is a substring test, so "Created" or "record
				// created" both count as success.
				if (status.toLowerCase().contains("created")) {
					isSuccessful = true ;
				}
			} catch (Exception e) {

			} finally {
				if (os != null) {
					try {
						os.close();
					} catch (IOException e) {
					}
				}
				if (rd != null) {
					try {
						rd.close();
					} catch (IOException e) {
					}
				}
			}
		}

		return null;
	}
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Any failure, including no connection, lands here.
		if(!isSuccessful){
			JalteVia.addBoolToSharedPrefrence(context, JalteVia.ASKED_TO_USE_PUSH_NOTIFY, false);
		}
	}

}
