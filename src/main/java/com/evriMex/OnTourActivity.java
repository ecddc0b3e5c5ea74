/*
 * Shows a tour menu with three buttons that all share one listener. Each click reads the current
 * tour id and category from the TourDBController singleton, starts TourTabsActivity on the
 * matching tab, and then closes this screen.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import jalteVia.JalteVia;

public class OnTourActivity extends Activity{

	private static final String DEBUG = "OnTourActivity";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.on_tour_layout);
		JalteVia.writeInLogFile(OnTourActivity.this, false, DEBUG, "onCreate", "");

		// One listener instance serves all three buttons and tells them apart by view id in the
		// switch.
		ClickListener clickListener = new ClickListener();
		Button tourTrack = (Button) findViewById(R.id.tour_track);
		tourTrack.setOnClickListener(clickListener);
		Button tourBook = (Button) findViewById(R.id.tour_book);
		tourBook.setOnClickListener(clickListener);
		Button tourStatistics = (Button) findViewById(R.id.statistics);
		tourStatistics.setOnClickListener(clickListener);
		
	}
	
	private class ClickListener implements android.view.View.OnClickListener {

		@Override
		public void onClick(View view) {
			
			// The id and category are read before the switch on every click, so the singleton's
			// tour object must already be set or the click throws.
			int id = TourDBController.getInstance().getTourID();
			String tourCat = TourDBController.getInstance().getTourObject().getTourCategory();
			switch(view.getId()){
			// TAB_TYPE_KEY picks the tab: 0 for track, 1 for book and 2 for statistics, while
			// POSITION_ON_LIST is -1 in all three.
			case R.id.tour_track:{
				Intent tabsTour = new Intent(getApplicationContext(), TourTabsActivity.class)
				.addCategory(Intent.CATEGORY_TAB).putExtra("Tour_ID_KEY", id)
				.putExtra("Tour_Category_KEY", tourCat).
				putExtra("TAB_TYPE_KEY", 0).
				putExtra("POSITION_ON_LIST", -1);	
				startActivity(tabsTour);
				break;
			}
			case R.id.tour_book:{
				Intent tabsTour = new Intent(getApplicationContext(), TourTabsActivity.class)
				.addCategory(Intent.CATEGORY_TAB).putExtra("Tour_ID_KEY", id)
				.putExtra("Tour_Category_KEY", tourCat).
				putExtra("TAB_TYPE_KEY", 1).
				putExtra("POSITION_ON_LIST", -1);	
				startActivity(tabsTour);
				break;
			}
			case R.id.statistics:{
				Intent tabsTour = new Intent(getApplicationContext(), TourTabsActivity.class)
				.addCategory(Intent.CATEGORY_TAB).putExtra("Tour_ID_KEY", id)
				.putExtra("Tour_Category_KEY", tourCat).
				putExtra("TAB_TYPE_KEY", 2).
				putExtra("POSITION_ON_LIST", -1);	
				startActivity(tabsTour);
				break;
			}
			default:
				break;
			}
			// finish runs after every branch, default included, so any click removes this screen
			// from the back stack.
			finish();
		}

	}
}
