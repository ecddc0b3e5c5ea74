/*
 * Turns a click on one of four navigation buttons into a code from 0 to 3 (start, previous, next,
 * end) and passes it to the track player adaptor so it can update its view.
 */
package com.evriMex.controllers;

import android.view.View;

import com.evriMex.Adabtors.TrackPlayerAdaptor;
import com.evriMex.R;

public class TrackPlayerListener implements View.OnClickListener{

	private TrackPlayerAdaptor trackPlayer = null;
	
	public TrackPlayerListener(TrackPlayerAdaptor trackPlayer) {
		this.trackPlayer = trackPlayer;
	}

	@Override
	public void onClick(View view) {
		// Any other view id leaves the code at -1, and that value is still passed on.
		int type = -1;
		switch(view.getId()) {
		case R.id.go_start_button:
			type = 0;
			break;
		case R.id.go_prev_button:
			type = 1;
			break;
		case R.id.go_next_button:
			type = 2;
			break;
		case R.id.go_end_button:
			type = 3;
			break;
		}
		trackPlayer.updateViewToCurrentPlayed(type);
	}

}
