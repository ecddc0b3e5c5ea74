package com.evriMex;

import android.app.Activity;
import android.os.Bundle;

/**
 * Blank content of the placeholder tab that TourTabsActivity shows while the tour data loads.
 */
public class main extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
	}
}
