package com.evriMex;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import jalteVia.JalteVia;

/**
 * Inflates the GPS bar into the given container and shows the current tour's name, the GPS state
 * (gps_red: no location provider on, gps_indicator animation: the tour is recording, gps_green:
 * provider on but not recording) and the live-tracking indicator while a live tour records.
 */
public class GPSBarAdabtor {
	/**
	 * The bar on screen, refreshed by updateLastOneGps() from outside its activity (the GPS service).
	 */
	private static GPSBarAdabtor lastOneGps = null;
	private Activity activity = null;
	private LinearLayout barContainer = null;
	private TextView tourName = null;
	private ImageView gpsStatus = null;
	private ImageView liveTrackingIndicator = null;

	public GPSBarAdabtor(Activity activity,LinearLayout barContainer) {
		this.activity = activity;
		this.barContainer = barContainer;
	}

	public void show(){
		activity.getLayoutInflater().inflate(R.layout.gps_bar_layout, barContainer);
		tourName = (TextView) barContainer.findViewById(R.id.gps_bar_tour_name);
		gpsStatus = (ImageView) barContainer.findViewById(R.id.gps_status);
		liveTrackingIndicator = (ImageView) barContainer.findViewById(R.id.live_tracking_indecator);
		update();
	}

	public void update(){
		TourDBController tourController = ((CMTActivityBase) activity.getApplication()).getTourDBController();
		int tourState = tourController.getTourState();
		// states 3, 4 and 6 record waypoints; -1 and 2 mean no active tour
		boolean isRecording = tourState == 3 || tourState == 4 || tourState == 6;
		boolean isTourActive = tourState != -1 && tourState != 2;

		tourName.setText(isTourActive ? tourController.getTourName() : "");
		if (!JalteVia.getGPSState(activity)) {
			gpsStatus.setImageResource(R.drawable.gps_red);
		} else if (isRecording) {
			gpsStatus.setImageResource(R.drawable.gps_indicator);
		} else {
			gpsStatus.setImageResource(R.drawable.gps_green);
		}
		if (isRecording && tourController.getTourObject().isLiveTracked()) {
			liveTrackingIndicator.setImageResource(R.drawable.livetracking_indecator);
			liveTrackingIndicator.setVisibility(View.VISIBLE);
		} else {
			liveTrackingIndicator.setVisibility(View.GONE);
		}
	}

	public void updateGPSBar(){
		update();
		startAnimation();
	}

	/**
	 * Frame animations start only once the window has focus, so the screens call this from
	 * onWindowFocusChanged and onResume; a call on a running animation restarts nothing.
	 */
	public void startAnimation(){
		if (gpsStatus.getDrawable() instanceof AnimationDrawable)
			((AnimationDrawable) gpsStatus.getDrawable()).start();
		if (liveTrackingIndicator.getDrawable() instanceof AnimationDrawable)
			((AnimationDrawable) liveTrackingIndicator.getDrawable()).start();
	}

	public static void setLastOneGps(GPSBarAdabtor gpsBar){
		lastOneGps = gpsBar;
	}

	public static void updateLastOneGps(){
		final GPSBarAdabtor gpsBar = lastOneGps;
		if (gpsBar != null) {
			gpsBar.activity.runOnUiThread(new Runnable() {
				public void run() {
					gpsBar.updateGPSBar();
				}
			});
		}
	}
}
