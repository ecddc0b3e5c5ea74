/*
 * Shows a web page of places around the user's position, with optional place types read from the
 * database as URL parameters. In onCreate, a running tour whose last waypoint is not old supplies
 * the position directly. Otherwise a fine and a coarse location provider are asked at once, and a
 * 30-second waiter runs alongside them. The first fix to reach postGPSLocationObtained wins, and
 * notifyTimeOut ends the wait if none arrives. ConstructURL builds the base URL from the position,
 * starts AroundMeOptionsTask and shows a loading dialog. Once isclosed is set by the back key, no
 * loading dialog is shown or dismissed and no error dialog appears.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.DBServiceTasks.AroundMeOptionsTask;
import com.evriMex.Entities.AroundMeOption;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.controllers.OneTimeLocationListner;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

import java.util.List;

public class AroundMeActivity extends Activity implements WaitingNeederAdabtor,ExternelServiceAdabtor
{
	private static final String debug = "AroundMeActivity";
	/**
	 * PageURL is the full URL including option parameters. PageBaseURL holds only the position
	 * part, so the parameters can be rebuilt without being appended twice.
	 */
	private String PageURL;
	private String PageBaseURL;
	private WebView myWebView;
	private ProgressDialog processDialog = null;
	/**
	 * Keeps more than one loading dialog from being open at the same time.
	 */
	private boolean isProgressRunning = false;
	private AnotherWaiter waiter = null;
	/**
	 * Set by the first fix, so later fixes and the timeout skip their work.
	 */
	private boolean isLocationGot = false;	
	/**
	 * Stays -1 until handleGettingGPSLocation reads the waypoint distance from the tour
	 * controller.
	 */
	private float minDistance = -1f;
	/**
	 * Two listener and manager pairs, one for fine and one for coarse accuracy, so whichever
	 * provider answers first ends the wait.
	 */
	OneTimeLocationListner gpsListener;
	private LocationManager locationMgr;
	Criteria criteria = null;
	OneTimeLocationListner gpsListener2;
	private LocationManager locationMgr2;
	Criteria criteria2 = null;
	private boolean isclosed=false;
	/**
	 * Set only when the options screen is opened from the menu; onResume reloads the page only
	 * while this is true.
	 */
	private boolean isGPSPointGotten=false;
	private boolean isOptionsOpened=false;
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.around_me_layout);
		JalteVia.writeInLogFile(this, false, debug,"onCreate", "");

		myWebView = (WebView) findViewById(R.id.around_me_web_view);
		myWebView.setWebViewClient(new MyWebViewClient());
		final WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);        
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSavePassword(true);
		TourDBController controller=TourDBController.getInstance();
		boolean isTourOn = false;
		Tour currentTour=null;
		// Falls back to the controller held by the application object when no singleton instance
		// exists.
		if(controller!=null)
		{
			currentTour=controller.getTourObject();
		}
		else
		{
			controller=((CMTActivityBase)getApplication()).getTourDBController();
			if(controller!=null)
			{
				currentTour=controller.getTourObject();
			}
		}

		if(currentTour!=null)
		{
			// Any tour state other than 2 counts as a running tour.
			isTourOn =(currentTour.getTourState()!=2); 
		}


		// isTourOn can be true only when currentTour came from a non-null controller, so the
		// controller calls here cannot run on null.
		if(isTourOn&&!controller.lastPointIsOld())
		{
			JalteVia.writeInLogFile(this, false, debug,"onCreate", "no 30 sec passed since the last wp so will use it");
			WayPoint wp=controller.getWaypointObject();
			ConstructURL(wp.getLocationLat(), wp.getLocationLong());
		}
		else
		{
			handleGettingGPSLocation();
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.aroundme_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch(item.getItemId())
		{
		case R.id.aroundme_settings_item:
			JalteVia.writeInLogFile(this, false, debug,"onOptionsItemSelected", "around me menu settings click");
			isGPSPointGotten=true;
			Intent intent = new Intent(this, AroundMeOptionsActivity.class);
			startActivity(intent);
			isOptionsOpened=true;
			break;
			
		case R.id.aroundme_refrsh_item:
			JalteVia.writeInLogFile(this, false, debug,"onOptionsItemSelected", "around me menu refresh click");
			showLoadingDialog(getString(R.string.loading_map));
			StartLoadPage();
			break;
		}
		// False is returned even for the items handled above.
		return false;
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		JalteVia.writeInLogFile(this, false, debug,"onResume", "");
		// Read on every resume, but acted on only when returning from the options screen opened
		// through the menu.
		boolean isThereChanges=JalteVia.getSharedPrefrenceBool(this,"isThereOptionsChange",false);
		if(isOptionsOpened)
		{
			isOptionsOpened=false;
			if(isThereChanges)
			{
				JalteVia.writeInLogFile(this, false, debug,"onResume", "options changed so relaod around me");
				if(isGPSPointGotten)
				{
					isGPSPointGotten=false;
					// The base URL gets fresh parameters, so options from the earlier load are
					// replaced, not repeated. For example "...long=35.2&lat=31.7&lang=en" becomes
					// "...long=35.2&lat=31.7&lang=en&cafe=1&atm=0".
					PageURL=PageBaseURL+ConstructURLFromDB();
					showLoadingDialog(getString(R.string.loading_map));
					StartLoadPage();
				}
			}
		}
		
		JalteVia.handleAds(this);
	}

	/**
	 * Turns each stored option into "&name=1" when on or "&name=0" when off. For example, cafe on
	 * and atm off give "&cafe=1&atm=0", and a null list gives "".
	 */
	private String ConstructURLFromDB()
	{
		String result = "";

		TourDBController tourController = TourDBController.getInstance();
		List<AroundMeOption> DBoptions = tourController.getAroundMeAllOptions();
		if (DBoptions != null) 
		{
			for (int i = 0; i < DBoptions.size(); i++)
			{
				AroundMeOption option = DBoptions.get(i);
				int value = 0;
				if (option.getValue())
				{
					value = 1;
				}
				result += "&" + option.getName() + "=" + value;
			}
		}
		return result;
	}

	private void handleGettingGPSLocation()
	{
		// Both managers are the same system service; only the criteria differ, so one request
		// prefers a fine provider and the other a coarse one.
		locationMgr = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);

		locationMgr2 = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
		criteria2 = new Criteria();
		criteria2.setAccuracy(Criteria.ACCURACY_COARSE);

		minDistance = TourDBController.getInstance().getWAYPOINT_DISTANCE();
		gpsListener=getGPSLocation(locationMgr, criteria);
		gpsListener2=getGPSLocation(locationMgr2, criteria2);
		// One enabled provider is enough to start waiting. With neither available the user gets an
		// alert, and its OK button closes the screen.
		if (gpsListener!=null||gpsListener2!=null) 
		{
			waiter = new AnotherWaiter(this);
			// 30000 ms gives the providers 30 seconds before notifyTimeOut.
			waiter.setTimmer_period(30000);
			waiter.start();
			this.isLocationGot = false;
			this.showLoadingDialog(this.getString(R.string.getting_location_loading_text));
		} 
		else
		{
			JalteVia.writeInLogFile(this, false, debug,"handleGettingGPSLocation", "gps is turned off cann't get wp");
			showAlert(AroundMeActivity.this, getString(R.string.gps_turned_off_message));
		}
		
	}

	private OneTimeLocationListner getGPSLocation(LocationManager locMgr,Criteria cri)
	{
		OneTimeLocationListner listener1=null;
		// With enabledOnly set to true, only an enabled provider is returned; null means none
		// fits, and then no listener is made.
		String bestProvider = locMgr.getBestProvider(cri, true);

		if (bestProvider != null) 
		{
			listener1=new OneTimeLocationListner(this, this,locMgr,true);
			listener1.setLocationProvider(bestProvider);
			// Minimum time 0 asks for updates as often as the provider gives them, limited only by
			// the waypoint distance.
			locMgr.requestLocationUpdates(bestProvider, 0, minDistance, listener1);
		} 
		
		return listener1;
	}
	
	@Override
	public void setWeatherData(WeatherServiceModel weatherModel) {}

	@Override
	public void setLocationData(Date_Altitude_AddressServiceModel locationModel) {}

	@Override
	public void postGPSLocationObtained(Location location) 
	{
		// Both requests are removed before the check, so the slower provider stops even when its
		// fix comes second.
		removeLocationUpdates();
		if(!isLocationGot)
		{
			isLocationGot = true;
			this.dismissLoadingDialog();
			JalteVia.writeInLogFile(this, false, debug,"handleGettingGPSLocation", "wp gotten ,start constructing around me url");
			ConstructURL(location.getLatitude(), location.getLongitude());
			try 
			{
				// Dropping the waiter goes with isLocationGot being set, which already makes a
				// later notifyTimeOut skip its alert.
				if (waiter != null) 
				{
					waiter.cancel(true);
				}
				waiter = null;
			}
			catch (Exception e) {}
		}
	}

	void removeLocationUpdates()
	{
		try 
		{
			if (locationMgr2 != null) 
			{
				locationMgr2.removeUpdates(gpsListener2);
			}

		}catch (Exception e) {}

		try {
			if (locationMgr != null) 
			{
				locationMgr.removeUpdates(gpsListener);
			}
		}
		catch (Exception e) {}
	}


	@Override
	public void updateLocationView() {}

	@Override
	public void updateWeatherView() {}

	@Override
	public void notifyTimeOut()
	{
		// Runs whether or not a fix came, so updates are always removed and the dialog is always
		// dismissed; the failure alert appears only when no fix arrived.
		removeLocationUpdates();
		this.dismissLoadingDialog();
		if(!isLocationGot)
		{
			JalteVia.writeInLogFile(this, false, debug,"notifyTimeOut", "failed to get wp");
			showAlert(AroundMeActivity.this, getString(R.string.failed_to_get_gps_point));
		}
	}

	private void ConstructURL(double latitude, double longitude) 
	{

		// Adds position and language to the link resource. For example latitude 31.77 and
		// longitude 35.21 append "long=35.21&lat=31.77&lang=" followed by the current_lang string.
		PageURL=getResources().getString(R.string.aroundme_link);
		PageURL+="long="+longitude+"&lat="+latitude+"&lang="+getString(R.string.current_lang);
		// Saved before any option parameters are added, for onResume to rebuild from.
		PageBaseURL=PageURL;

		AroundMeOptionsTask loadData=new AroundMeOptionsTask(this);
		loadData.execute();

		showLoadingDialog(getString(R.string.loading_map));
	}

	/**
	 * Each call appends again, so calling twice repeats the parameters; onResume avoids this by
	 * starting over from PageBaseURL.
	 */
	public void addParams(String params)
	{
		PageURL+=params;
	}

	/**
	 * The page loads only when JalteVia reports a connection; otherwise a message is shown and
	 * nothing loads.
	 */
	public void StartLoadPage()
	{
		boolean isThereInternet = JalteVia.ensureInternetConnection(getApplicationContext());

		if(isThereInternet)
		{
			JalteVia.writeInLogFile(this, false, debug,"StartLoadPage", "start loading web page");
			myWebView.loadUrl(PageURL);
		}
		else
		{
			JalteVia.writeInLogFile(this, false, debug,"StartLoadPage", "there is no internet to start loading web page");
			JalteVia.showDialogMessage(this,getString(R.string.no_internet_message));
		}
	}
	private class MyWebViewClient extends WebViewClient 
	{
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			super.onPageFinished(view, url);
			// Ends the loading dialog shown by ConstructURL, the refresh item or onResume.
			dismissLoadingDialog();
			JalteVia.writeInLogFile(AroundMeActivity.this, false, debug,"onPageFinished", "");
		}


		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			JalteVia.writeInLogFile(AroundMeActivity.this, false, debug,"shouldOverrideUrlLoading", "open clicked url in browser");
			// Every link tapped in the page opens outside the app, and returning true keeps the
			// WebView on the current page.
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
			view.getContext().startActivity(browserIntent);
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) 
		{
			super.onReceivedError(view, errorCode, description, failingUrl);
			JalteVia.writeInLogFile(AroundMeActivity.this, false, debug,"onReceivedError", "errorCode="+errorCode+"&description="+description);
			dismissLoadingDialog();
			// No error dialog is shown after the user has left this screen.
			if(!isclosed)
            {
				JalteVia.showDialogMessage(AroundMeActivity.this,getString(R.string.error_connection_login_message_text));
            }
		}
	}

	private void showLoadingDialog(String message) 
	{
		try 
		{
			if (!isProgressRunning && !isclosed)
			{
				isProgressRunning = true;
				processDialog = ProgressDialog.show(this, "", message);
				// The dialog cannot be cancelled the usual way; instead the key listener below
				// turns the back key into leaving the screen.
				processDialog.setCancelable(false);
				processDialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
				{
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) 
					{
						if (keyCode == KeyEvent.KEYCODE_BACK)
						{
							// Dismissing comes before isclosed is set, because
							// dismissLoadingDialog does nothing once isclosed is true.
							dismissLoadingDialog();
							isclosed=true;
							removeLocationUpdates();
							try
							{
								if (waiter != null)
								{
									waiter.cancel(true);
								}
								waiter = null;
							}
							catch (Exception e) {}
							finish();
						}
						// True is returned for every key, so all key presses are consumed while
						// the dialog is up.
						return true;
					}
				});
			}
		} 
		catch (Exception e){}
	}

	private void dismissLoadingDialog() 
	{
		// Once isclosed is true the dialog is not dismissed here at all, so the order of dismiss
		// and close matters to callers.
		if (processDialog != null && !isclosed) 
		{
			try 
			{
				processDialog.dismiss();
			} catch (Exception e){}
			isProgressRunning = false;
			processDialog = null;
		}
	}
	
	@Override
	public void onBackPressed() 
	{
		JalteVia.writeInLogFile(this, false, debug,"onBackPressed", "");
		// Set before finishing so callbacks that come during shutdown show no dialogs.
		isclosed=true;
		super.onBackPressed();
	}

	public void showAlert(Context cx, String message)
    {
        this.dismissLoadingDialog();
        if(!isclosed)
        {
			try
            {
				AlertDialog.Builder builder=new AlertDialog.Builder(cx);
				builder.setCancelable(false)
				.setMessage(message)
				.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener(){
					public void onClick(DialogInterface dialog, int id) 
					{
						dialog.dismiss();
						// Leaving after OK means every alert from this screen also closes it.
						goToMain();
				    }
				});
				AlertDialog alert=builder.create();
				alert.show();
				
			} catch(Exception ex) { }
        }
    }
	
	private void goToMain()
	{
		this.finish();
	}
}
