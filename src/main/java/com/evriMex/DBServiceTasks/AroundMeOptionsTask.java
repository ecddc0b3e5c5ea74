/*
 * Downloads the around-me option groups and their options, merges them into the local database
 * through TourDBController, and hands AroundMeActivity a query-string fragment of option values.
 * doInBackground does the request and parsing. parseResponse upserts each group and option,
 * records the ids it received, and then deletes stored rows whose ids were not received. The
 * fields done and finalOut are filled in the background and read by onPostExecute, which either
 * adds the parameters and loads the page or shows the no-internet alert.
 */
package com.evriMex.DBServiceTasks;

import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.AroundMeActivity;
import com.evriMex.Entities.AroundMeOption;
import com.evriMex.Entities.OptionGroup;
import com.evriMex.R;
import com.evriMex.TourDBController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class AroundMeOptionsTask extends AsyncTask<Void, Void, Void> {

	private static final String debug = "AroundMeOptionsTask";

	/**
	 * Becomes true only after parseResponse has finished without an exception.
	 */
	private boolean done = false;
	/**
	 * Builds up "&name=value" pairs. For example, options "wifi" stored true and "parking" stored
	 * false give "&wifi=1&parking=0".
	 */
	private String finalOut = "";
	private AroundMeActivity activity;

	public AroundMeOptionsTask(AroundMeActivity act) {
		activity = act;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		try {
			JalteVia.writeInLogFile(activity, false, debug,
					"doInBackground", "start to get around me options");
			boolean isThereInternet = JalteVia
					.ensureInternetConnection(activity);

			if (isThereInternet) {
				String urlStr = activity
						.getString(R.string.application_api_url)
						+ "/api/get-around-me-options";
				URL url = new URL(urlStr);
				URLConnection conn = url.openConnection();
				conn.setDoOutput(true);
				OutputStreamWriter os = new OutputStreamWriter(conn
						.getOutputStream());
				String results = "";
				BufferedReader rd = null;
				try {
					// Nothing is written before the flush, so the POST body is empty.
					os.flush();
					// Get the response
					rd = new BufferedReader(
							new InputStreamReader(conn.getInputStream()));
					String line;
					while ((line = rd.readLine()) != null) {
						results += line;
					}
				} finally {
					// The nested finally still closes the reader if closing the writer throws.
					try {
						os.close();
					} finally {
						if (rd != null) {
							rd.close();
						}
					}
				}
				try {
					JSONTokener jsonParser = new JSONTokener(results);
					JSONObject jsonResult = (JSONObject) jsonParser
							.nextValue();
					jsonResult.getString("message");
					JSONObject response = jsonResult.getJSONObject("message");
					parseResponse(response);
					done = true;

				} catch (Exception e) {
					activity.showAlert(activity, activity
							.getString(R.string.no_internet_message));
				}
			}

		} catch (Exception e) {
			activity.showAlert(activity, activity
					.getString(R.string.no_internet_message));
		}
		return null;
	}

	private void parseResponse(JSONObject response) throws JSONException {
		// Expected shape: a "mapping" array of {id, group} entries, plus one key per group id
		// holding that group's option array. For example, group id 5 has its options under the key
		// "5".
		JSONArray Groups = response.getJSONArray("mapping");
		Hashtable<Integer, String> recivedGroups = new Hashtable<Integer, String>();
		Hashtable<Integer, String> recivedoptions = new Hashtable<Integer, String>();
		for (int i = 0; i < Groups.length(); i++) {
			JSONObject currentGroup = Groups.getJSONObject(i);
			OptionGroup tmpOptionGroup = new OptionGroup();
			tmpOptionGroup.setGroupID(currentGroup.getInt("id"));
			tmpOptionGroup.setName(currentGroup.getString("group"));
			InsertOptionsGroup(tmpOptionGroup);
			// Used as a set of received ids; the empty-string values carry nothing.
			recivedGroups.put(tmpOptionGroup.getGroupID(), "");
			// options of a group are listed under the group id as key
			JSONArray currentGroupMembers = response.getJSONArray(tmpOptionGroup
					.getGroupID()
					+ "");
			for (int index = 0; index < currentGroupMembers.length(); index++) {
				JSONObject currentOption = currentGroupMembers
						.getJSONObject(index);
				AroundMeOption tmpOption = new AroundMeOption();
				tmpOption.setOptionID(currentOption.getInt("param_id"));
				tmpOption.setName(currentOption.getString("param_name"));
				tmpOption.setOptionGroupID(tmpOptionGroup);
				
				// A param_value of 1 means true; any other number means false.
				tmpOption.setValue((currentOption.getInt("param_value") == 1));
				// The value comes from the stored row returned by InsertOption. An existing option
				// therefore keeps its stored value, and the server value is used only when the
				// option is first created.
				int value = (InsertOption(tmpOption)) ? 1 : 0;
				recivedoptions.put(tmpOption.getOptionID(), "");

				finalOut += "&" + tmpOption.getName() + "=" + value;
			}
		}
		
		TourDBController tourController = TourDBController.getInstance();
		// Runs only when the whole response parsed, since any earlier JSONException skips these
		// deletions.
		tourController.deleteOldAroundMeOptions(recivedoptions);
		tourController.deleteOldOptionGroups(recivedGroups);
	}

	private boolean InsertOption(AroundMeOption option) {
		boolean varToReturn = false;
		TourDBController tourController = TourDBController.getInstance();
		AroundMeOption DBoption = tourController
				.getAroundMeOptionByid(option.getOptionID());
		if (DBoption == null) {
			tourController.createAroundMeOption(option);
			DBoption = option;
		} else {
			// The name is compared first. The group is compared and updated only when the name
			// already matches, so each call writes at most one change.
			if (!DBoption.getName().equalsIgnoreCase(option.getName())) {
				DBoption.setName(option.getName());
				tourController.updateAroundMeOption(DBoption);
			} else if (DBoption.getOptionGroupID().getGroupID() != option
					.getOptionGroupID().getGroupID()) {
				DBoption.setOptionGroupID(option.getOptionGroupID());
				tourController.updateAroundMeOption(DBoption);
			}
		}
		// Starting from false, the OR leaves exactly the stored option's value.
		varToReturn |= DBoption.getValue();
		return varToReturn;
	}

	private void InsertOptionsGroup(OptionGroup group) {
		TourDBController tourController = TourDBController.getInstance();

		OptionGroup DBgroup = tourController
				.getOptionGroupByid(group.getGroupID());
		if (DBgroup == null) {
			tourController.createOptionGroup(group);
		} else {
			// Names are compared ignoring case, so a change of case alone is not stored.
			if (!DBgroup.getName().equalsIgnoreCase(group.getName())) {
				DBgroup.setName(group.getName());
				tourController.updateOptionGroup(group);
			}
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (done) {
			JalteVia.writeInLogFile(activity, false, debug,
					"onPostExecute", "around me options gotten successfully");
			activity.addParams(finalOut);
			// Parameters are added before the page load starts so the load can include them.
			activity.StartLoadPage();
		} else {
			JalteVia.writeInLogFile(activity, false, debug,
					"onPostExecute", "there is no internet to get options");
			activity.showAlert(activity, activity
					.getString(R.string.no_internet_message));
		}
	}
}
