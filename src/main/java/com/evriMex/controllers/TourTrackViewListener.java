/*
 * Forwards clicks on the arrow button to the track player's viewCurrentActivity and ignores clicks
 * on every other view.
 */
package com.evriMex.controllers;

import android.view.View;

import com.evriMex.Adabtors.TrackPlayerAdaptor;
import com.evriMex.R;

public class TourTrackViewListener implements View.OnClickListener
{
	private TrackPlayerAdaptor trackPlayer =null;
	public TourTrackViewListener(TrackPlayerAdaptor trackPlayer)
	{
		this.trackPlayer=trackPlayer;
	}
	@Override
	public void onClick(View arg0) {
		if(arg0.getId()==R.id.arrow_button)
		{
			trackPlayer.viewCurrentActivity();
		}
	}

}
