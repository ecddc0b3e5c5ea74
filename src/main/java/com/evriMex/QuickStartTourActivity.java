/*
 * Offers two ways to begin a tour. One button opens `NewTour` with "isQuickTour" set to false and
 * closes this screen. The other builds a tour at once: it names the tour after the current date in
 * the `date_format_text` pattern and saves that name under "tour_default_name". It resolves
 * privacy and type, hands them to `QuickStartController`, then starts GPS location lookup.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jalteVia.JalteVia;

import com.evriMex.controllers.QuickStartController;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * this class to handle new tour activity.
 * 
 * 
 */
public class QuickStartTourActivity extends Activity
{

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.quick_start_layout);

		ClickListener clicklistener = new ClickListener();
		Button tourBtn = (Button) findViewById(R.id.start_tour);
		tourBtn.setOnClickListener(clicklistener);
		Button quickStartBtn = (Button) findViewById(R.id.quick_start_tour);
		quickStartBtn.setOnClickListener(clicklistener);

	}

	/**
	 * hook to handling click events.
	 */
	private class ClickListener implements View.OnClickListener
	{
		public void onClick(View v)
		{
			switch (v.getId())
			{

				case R.id.start_tour:
					Intent startTour = new Intent(QuickStartTourActivity.this,
							NewTour.class);
					startTour.putExtra("isQuickTour", false);
					QuickStartTourActivity.this.startActivity(startTour);
					QuickStartTourActivity.this.finish();
					break;
				case R.id.quick_start_tour:
					quickStartTour(v.getContext());
					break;

			}
		}

		/**
		 * Synchronized on the listener, so quick-start runs one at a time. `cx` comes from the
		 * clicked view and is cast to `Activity` when passed to the controller.
		 */
		private synchronized void quickStartTour(Context cx)
		{
			QuickStartController quickStartController = new QuickStartController(cx);
			String dateFormat = getString(R.string.date_format_text);
			SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
			String tourName = sdf.format(Calendar.getInstance().getTime());
			JalteVia.addParamToSharedPrefrence(cx, "tour_default_name",
					tourName);
			String tourPrivacy = JalteVia.getTourPrivacyLocaleString(cx);
			// The locale-specific privacy string is converted by `JalteVia` before being stored
			// with the tour.
			tourPrivacy = JalteVia.getTourPrivacyWellString(QuickStartTourActivity.this
					.getApplicationContext(), tourPrivacy);
			String tourType = ((CMTActivityBase) getApplication())
					.getTourDBController().getTourType();
			// With no saved tour type, the first entry of `tourCategoriesOrdered` is used.
			if (tourType == null)
			{
				tourType = getResources().getStringArray(
						R.array.tourCategoriesOrdered)[0];
			}

			quickStartController.setTourData(false, tourName, tourPrivacy,
					tourType, (Activity) cx);
			quickStartController.handleGettingGPSLocation();

		}
	};
}
