/*
 * Builds the new-tour form: a category spinner drawn by a custom adapter that shows an icon and a
 * check mark on the chosen row, a privacy spinner, a date-based default name and a live-tracking
 * toggle. onCreate preselects the current tour's category and the privacy stored in preferences,
 * and reads whether this is a quick-start tour from the launching intent. startSubmitTour and
 * setQuickStartData read the same form values through the getters and pass them either to the
 * SubmitNewTour screen or to a QuickStartController. The category sent onward is
 * tourCategoriesOrdered at the spinner's selected position, so that array must line up index by
 * index with tourTypes.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.ToggleButton;

import jalteVia.JalteVia;

import com.evriMex.controllers.NewTourListener;
import com.evriMex.controllers.QuickStartController;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;

public class NewTour extends Activity implements
		View.OnClickListener, AdapterView.OnItemSelectedListener {
	private Spinner privacySpinner, typeSpinner;
	private AlertDialog alert;
	private ToggleButton liveTracking;
	private EditText tourName;
	/**
	 * isAutoGPS is only ever set to true, in onCreate, so the gpsStatus extra always carries true.
	 */
	private boolean isAutoGPS, isQuickStartTour;
	private MyCustomAdapter customAdapter;
	private final static String debug="NewTour_Activity";

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.new_tour);
		JalteVia.writeInLogFile(this, false, debug, "onCreate","");

		typeSpinner = (Spinner) findViewById(R.id.new_tour_type);
		privacySpinner = (Spinner) findViewById(R.id.privacy_type);

		// Get items of spinners from string's values
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(this, R.array.tourTypes,
                        android.R.layout.simple_spinner_item);
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter
				.createFromResource(this,
						R.array.prefs_tourSharing,
                        android.R.layout.simple_spinner_item);

		// sort the category items
		adapter.sort(new CategoryComparer(true));

		// Specify the layout to use when the list of choices appears
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);



		// The spinner items keep the resource order of tourTypes, because tourCategoriesOrdered is
		// indexed by the same positions.
		final String[] list = this.getResources().getStringArray(
				R.array.tourTypes);
		this.customAdapter = new MyCustomAdapter(this,
                android.R.layout.simple_spinner_dropdown_item, list);
		typeSpinner.setAdapter(customAdapter);
		typeSpinner.setOnItemSelectedListener(this);
		privacySpinner.setAdapter(adapter2);

		// try to set the default tour type the same as the current tour
		String lastType = ((CMTActivityBase)getApplication()).getTourDBController().getTourType();
		String lastTypeAsResources = JalteVia.getTypeAsResources(this,lastType);
		int lastTypePosition = customAdapter.getPosition(lastTypeAsResources);
		// If the last tour's type is not among the items, the default category's label is tried
		// next; if that is also missing, the first row is used.
		if(lastTypePosition < 0) { // something wrong?
			// fall back to the default category
 			lastTypePosition = customAdapter.getPosition(this.getString(R.string.category_default_value));
			if(lastTypePosition < 0)
				lastTypePosition = 0;
 		}
		typeSpinner.setSelection(lastTypePosition);
		// set new tour custom adapter with the same position
		customAdapter.setSelectedPosition(lastTypePosition);

		// set the tour sharing as it was set on preferences
		String privacyValue = JalteVia.getTourPrivacyLocaleString(getApplicationContext());
		int privacyPosition = adapter2.getPosition(privacyValue);
		// getPosition returns -1 when the stored privacy label is not in the list, and the first
		// entry is used instead.
		if(privacyPosition < 0)
			privacyPosition = 0;

		privacySpinner.setSelection(privacyPosition);

		// set the default tour name as required
		tourName = (EditText) findViewById(R.id.new_tour_nameEditField);
		// The default name is today's date in the resource's date format, and it is also saved as
		// tour_default_name.
		final String dateFormat = this.getString(R.string.date_format_text);
		final SimpleDateFormat df = new SimpleDateFormat(dateFormat);
		String date = df.format(Calendar.getInstance().getTime());
		tourName.setText(date);

		// store the tour name as the default name
		JalteVia.addParamToSharedPrefrence(this, "tour_default_name", date);

		final SharedPreferences sh = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		this.isAutoGPS = true;
		liveTracking = (ToggleButton) findViewById(R.id.new_tour_live_tracking);
		liveTracking.setOnClickListener(this);
		boolean isTestMode = sh.getBoolean(JalteVia.TestMode, false);
		boolean isThereInternet = JalteVia.ensureInternetConnection(this.getApplicationContext());
		// Live tracking always starts off, and it cannot be switched on in test mode or when there
		// is no internet connection.
		liveTracking.setChecked(false);
		if (isTestMode || !isThereInternet)
			liveTracking.setEnabled(false);

		NewTourListener listener = new NewTourListener();
		Button submit = (Button) findViewById(R.id.new_tour_submitButton);
		submit.setOnClickListener(listener);

		// Quick Start Mode
		this.isQuickStartTour = this.getIntent().getExtras().getBoolean("isQuickTour");
		listener.setQuickStartTour(this.isQuickStartTour);
	}

	@Override
	public void onItemSelected(AdapterView<?> parent,
			View view, int position, long id) {
		// Keeps the drop-down check mark on the row the user just picked.
		customAdapter.setSelectedPosition(position);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
		// Do nothing.
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.new_tour_live_tracking:
			/*
			 * Check if the user make click in order to set live tracking option
			 * for the first time, if so display an alert with the explain. If
			 * not do nothing
			 */
			boolean isLTExplainedBefore = JalteVia.getSharedPrefrenceBool(this,
					"isLTExplainedBefore", false);
			// The explanation appears only the first time the toggle is switched on. The flag is
			// stored before the dialog opens, so it is not shown again even if the dialog is never
			// read.
			if (this.liveTracking.isChecked() && !isLTExplainedBefore) {
				JalteVia.addBoolToSharedPrefrence(this, "isLTExplainedBefore", true);
				this.ExplainLiveTracking();
			}

		}
	}

	@Override
	public void onResume() {
		JalteVia.writeInLogFile(this, false, debug, "onResume", "");
		super.onResume();

		// if back from submit
		if(((CMTActivityBase)getApplication()).isRedirectFromNewTourtoMainMenu()) {
			this.finish();
		}
		else 
			JalteVia.handleAds(this);
	}

	public String getTourName() {
		return tourName.getText().toString();
	}

	public String getTourPrivacy() {

		// The spinner shows a localized label, which JalteVia.getTourPrivacyWellString converts
		// back before it is sent on.
		String value = (String) privacySpinner.getSelectedItem();

		return JalteVia.getTourPrivacyWellString(getApplicationContext(), value);
	}

	public boolean getTourAutoGPS() {
		return this.isAutoGPS;
	}

	public boolean getLiveTrackingStatus() {
		return this.liveTracking.isChecked();
	}

	public void startSubmitTour() {

		// switch to submit tour page
		Intent submitTour = new Intent(this.getApplicationContext(),
				SubmitNewTour.class);
		// and send it the parameters for live tracking and back to home
		// activity

		submitTour.putExtra("tourName", tourName.getText().toString());
		final String[] OrderedCategories = this.getResources()
				.getStringArray(R.array.tourCategoriesOrdered);
		submitTour.putExtra("tourType", OrderedCategories[typeSpinner
				.getSelectedItemPosition()]);
		submitTour.putExtra("tourPrivacy", this.getTourPrivacy());
		submitTour.putExtra("gpsStatus", this.isAutoGPS);

		SharedPreferences sh = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		boolean isTestMode = sh.getBoolean(JalteVia.TestMode, false);
		// Live tracking is passed on only when the toggle is checked and test mode is off.
		submitTour.putExtra("liveTrakingStatus", this.liveTracking.isChecked()
				&& !isTestMode);

		JalteVia.writeInLogFile(this, false, debug,"start submit tour page clicked","tourname="+tourName.getText().toString()
					+"&category="+OrderedCategories[typeSpinner.getSelectedItemPosition()]+"&privicy="+this.getTourPrivacy()+"&live="+this.liveTracking.isChecked() );
		startActivity(submitTour);
	}

	public void setQuickStartData(QuickStartController quickStartController) {
		final String[] OrderedCategories = this.getResources()
				.getStringArray(R.array.tourCategoriesOrdered);

		// Passes the same form values as startSubmitTour, plus this activity, to the quick-start
		// controller.
		quickStartController.setTourData( this.liveTracking.isChecked(), tourName.getText().toString(),
				this.getTourPrivacy(),OrderedCategories[typeSpinner.getSelectedItemPosition()],this
				);

	}

	public void turnLiveTrackingOff() {
		this.liveTracking.setChecked(false);
	}


	/**
	 * Orders labels case-insensitively; for example "bike" against "Car" gives -1 when ascending
	 * and 1 when descending.
	 */
	class CategoryComparer implements Comparator<CharSequence> {
		private int greaterValue = 0, lessValue = 0;

		public CategoryComparer(boolean ascending) {
			if (ascending) {
				greaterValue = 1;
				lessValue = -1;
			} else {
				greaterValue = -1;
				lessValue = 1;
			}
		}

		public int compare(CharSequence object1, CharSequence object2) {
			String string1 = object1.toString();
			String string2 = object2.toString();

			return string1.compareToIgnoreCase(string2) < 0 ? lessValue : string1
					.compareToIgnoreCase(string2) > 0 ? greaterValue : 0;
		}
	}

	/**
	 * Draws every row with a check mark and a category icon. The label is read from tourTypes at
	 * the row position and the icon name from tourCategoriesOrdered at the same position.
	 */
	public class MyCustomAdapter extends ArrayAdapter<String> {

		public MyCustomAdapter(Context context, int textViewResourceId,
				String[] objects) {
			super(context, textViewResourceId, objects);
		}

		// here set the current position according of the current type
		private int currentPosition = -1;

		@Override
		public View getDropDownView(int position, View convertView,
				ViewGroup parent) {
			return getCustomView(position, convertView, parent,
					R.layout.new_tour_spinner_item);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return getCustomView(position, convertView, parent,
					R.layout.new_tour_spinner_title);
		}

		public void setSelectedPosition(int pos) {
			currentPosition = pos;
			// inform the view of this change
			notifyDataSetChanged();
		}

		public View getCustomView(int position, View convertView,
				ViewGroup parent, int layout) {
			LayoutInflater inflater = getLayoutInflater();
			View row = inflater.inflate(layout, parent, false);
			// The layout must contain a CheckedTextView with id spinner_item_text and an ImageView
			// with id spinner_item_icon.
			CheckedTextView label = (CheckedTextView) row
					.findViewById(R.id.spinner_item_text);

			// get category name from string values using 'position' as index
			final String[] list = getResources().getStringArray(
					R.array.tourTypes);
			label.setText(list[position]);
			// For example, after setSelectedPosition(2) only the row at position 2 is drawn
			// checked.
			label.setChecked(position == this.currentPosition);

			// get category icon by using its name
			final ImageView icon = (ImageView) row.
					findViewById(R.id.spinner_item_icon);
			final String[] OrderedCategories = getResources().
					getStringArray(R.array.tourCategoriesOrdered);
			// The drawable is looked up by name: the category's icon name plus "_newtour", in
			// package com.evriMex.
			int drawebleId = getResources().getIdentifier(
					JalteVia.getIconName(OrderedCategories[position]) +
                            "_newtour", "drawable", "com.evriMex");
			icon.setImageResource(drawebleId);

			return row;
		}
	}

	/**
	 * Opens a dialog that cannot be cancelled, so only OK closes it. The dialog is kept in the
	 * alert field, which is how the button's listener reaches it to dismiss it.
	 */
	private void ExplainLiveTracking() {

		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.explain_live_tracking))
				.setCancelable(false)
				.setPositiveButton(getResources().getString(R.string.ok_text),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								alert.dismiss();
							}
						});

		alert = builder.create();
		alert.show();
	}

}
