/*
 * Application subclass that holds state shared by the app's screens for the life of the process.
 * onCreate saves the application context in a static field for getAppContext and starts a
 * CheckPaymentTask. Instance members keep the GPS service reference, a lazily created
 * TourDBController, two redirect flags and two single-use handoff slots between screens. Static
 * members keep the main menu and one ad banner, which adViewSetUp moves between layouts until
 * stopAds destroys it.
 */
package com.evriMex;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.Gravity;
import android.widget.LinearLayout;

import jalteVia.JalteVia;

import com.evriMex.externelServiceTasks.CheckPaymentTask;
import com.google.ads.AdRequest;
import com.google.ads.AdSize;
import com.google.ads.AdView;

public class CMTActivityBase extends Application {
	public static final String SERVICE_URL_KEY = "serviceurl";
	public static final String GLOBAL_SETTINGS = "globalSettings";
	
	/**
	 * These flags are set by one screen and read by another to decide navigation. Nothing in this
	 * class resets them apart from their setters.
	 */
	private boolean redirectFromLoginToMainMenu=false;
	private boolean redirectFromNewTourtoMainMenu=false;

	private GPSBackgroundService gps;
	private TourDBController tourDB;
	
	/** this will hold information between pages (from last page to new page)*/
	private Object tempObject;
	/** this will hold information between pages (from last page to new page)*/
	private Object tempObject2;

	/**
	 * Every call sends the pause flag in a start intent, which a running service applies too.
	 * startService only queues the start, so the returned instance may still be null.
	 */
	public GPSBackgroundService runGPSService(boolean isPaused) {
		// get the running tracking service or start a new one.
		Intent gpsService = new Intent(this,GPSBackgroundService.class);
		gpsService.putExtra("isPaused", isPaused);
		startService(gpsService);
		gps = GPSBackgroundService.getInstance();

		return gps;
	}
	
	public void setGPSService(GPSBackgroundService _instance){
		gps = _instance;
	}
	
	public void setTourDBController(TourDBController tour){
		tourDB = tour;
	}
	public TourDBController getTourDBController(){
		// Created on first request with this Application as context, then reused unless
		// setTourDBController replaces it.
		if (tourDB==null)
			tourDB = new TourDBController(this);
		return tourDB;
	}

	public void setRedirectFromLoginToMainMenu(boolean redirectFromLoginToMainMenu) {
		this.redirectFromLoginToMainMenu = redirectFromLoginToMainMenu;
	}

	public boolean isRedirectFromLoginToMainMenu() {
		return redirectFromLoginToMainMenu;
	}

	public void setRedirectFromNewTourtoMainMenu(
			boolean redirectFromNewTourtoMainMenu) {
		this.redirectFromNewTourtoMainMenu = redirectFromNewTourtoMainMenu;
	}

	public boolean isRedirectFromNewTourtoMainMenu() {
		return redirectFromNewTourtoMainMenu;
	}
	
	public void setTempObject(Object tempObject) {
		this.tempObject = tempObject;
	}
	
	public Object getTempObject() {
		// The slot is cleared when read, so a second call returns null until setTempObject is
		// called again.
		Object tmp = tempObject;
		tempObject = null;
		return tmp;
	}

	public void setTempObject2(Object tempObject) {
		this.tempObject2 = tempObject;
	}
	
	public Object getTempObject2() {
		// The second slot follows the same read-once rule.
		Object tmp = tempObject2;
		tempObject2 = null;
		return tmp;
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// store the application context so we query it later
		context = getApplicationContext();
		// Runs once each time the process creates the Application, using the application context.
		CheckPaymentTask task = new CheckPaymentTask(getApplicationContext());
		task.execute();
		JalteVia.writeInLogFile(this, false, "CMTActivityBase", "onCreate", "");
	}
	
	@Override
	public void onTerminate() {
		JalteVia.writeInLogFile(this, false, "CMTActivityBase", "onTerminate", "");
		super.onTerminate();
	}
	
	@Override
	public void onLowMemory() {
		JalteVia.writeInLogFile(this, false, "CMTActivityBase", "onLowMemory", "");
		super.onLowMemory();
	}
    
	/**
	 * Null until onCreate has run.
	 */
	public static Context getAppContext() {
		return CMTActivityBase.context;
	}
	
	private static Context context;

	private static MainMenu mainMenu;
	public static MainMenu getMainMenu() {
		return mainMenu;
	}

	public static void setMainMenu(MainMenu mainMenu) {
		CMTActivityBase.mainMenu = mainMenu;
	}
	
	/**
	 * A single banner shared by all activities. AdLayout is the layout it currently sits in, which
	 * is needed to detach it before moving it.
	 */
	private static AdView adView;
	private static LinearLayout AdLayout;
	public static void adViewSetUp(LinearLayout layout, Activity activity) {
		// The first call creates the banner, adds it and requests an ad. Later calls only move the
		// existing banner into the new layout, so no new request is made.
		if (adView==null) {
			adView = new AdView(activity, AdSize.BANNER, "YOUR_ADMOB_PUBLISHER_ID");
			adView.setGravity(Gravity.CENTER);
			AdRequest adRequest = new AdRequest();
			adRequest.addTestDevice(AdRequest.TEST_EMULATOR);
			layout.addView(adView);
			adView.loadAd(adRequest);
		} else {
			AdLayout.removeView(adView);
			layout.addView(adView);
		}
		AdLayout = layout;
	}
	
	public static void stopAds() {
		// Detaches and destroys the banner so the next adViewSetUp builds and loads a new one.
		// Does nothing when there is no banner.
		if (adView!=null) {
			AdLayout.removeView(adView);
			adView.destroy();
			adView = null;
		}
	}

}
