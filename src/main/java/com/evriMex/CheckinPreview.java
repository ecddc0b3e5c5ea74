package com.evriMex;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.FacebookTwitterAdabtor;
import com.evriMex.Adabtors.ImageLoaderFromWebAdabtor;
import com.evriMex.controllers.CheckinCommentBoxListener;
import com.evriMex.controllers.CheckinPreviewListener;
import com.evriMex.externelServiceTasks.ImageLoaderFromWebOperations;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;

/**
 * An activity implementing the user interface for checking in at a
 * Point of interest. It implements the {@link ExternalImageAdapter} interface
 * to support the POI image, the {@link ImageLoaderFromWebAdabtor} interface to load
 * the category icon for the loaded POI, and the {@link FacebookTwitterAdabtor} interface
 * to manage the Facebook, Twitter and portal buttons
 * 
 * @see ExternalImageAdapter
 * @see ImageLoaderFromWebAdabtor
 * @see FacebookTwitterAdabtor
 */
public class CheckinPreview extends MapActivity implements ExternalImageAdapter, ImageLoaderFromWebAdabtor, FacebookTwitterAdabtor
{
	
	/** debug tag */
	public static final String debug = "CHECKIN_PRV";
	/** ImageView to show the point of interest's image */
	private ImageView poiImage = null;
	/** MapView to show the point of interest's location */
	MapView mapView = null;
	/** The details of the selected POI */
	private POIDataAdapter myData;
	/** The custom listener of this {@link Activity } */
	private CheckinPreviewListener listener;
	/**
	 * Created only in showCommentBox, so getRating and getComment can be called only after a
	 * successful check-in has shown the comment dialog.
	 */
	private CommentPopupDialog dialogue;
	/** The external URL of the POI, opened when a link in the description is clicked */
	private String poiURL;
	/**  true if the POI is a wikipedia POI; false otherwise */
	private boolean isWikiPedia = false;
	/** true if the POI is a Qype POI; false otherwise */
	private boolean isQype = false;
	private boolean isYelp = false;
	/**
	 * Built lazily by getProgressDialogue. It is set back to null on the Back key and in
	 * onDestroy, but not in onSubmit.
	 */
	private ProgressDialog progress;
	private ImageView logoImage;
	
	GPSBarAdabtor gpsBarAdabtor=null;
	FacebookTwitterButtonManager fbTwitterManager=null;
	
	
	/**
	 * Shows the details of the POI selected by the user, its location on the map,
	 * and sets the check in, Facebook, Twitter and portal buttons.
	 * 
	 * @see CheckinPreviewListener
	 * 
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		JalteVia.writeInLogFile(this, false, debug, "onCreate", "");
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_RIGHT_ICON);
		setContentView(R.layout.checkin_preview);
		mapView = (MapView) findViewById(R.id.location_mapView);
		com.google.android.maps.MapController myMC = mapView.getController();
		String sCategory = TourDBController.getInstance().getTourObject().getTourCategory();
		JalteVia.setMapView(sCategory, mapView);
		mapView.setBuiltInZoomControls(true);
		// Zoom level 16 is applied before the marker is placed, so the POI opens at street level.
		myMC.setZoom(16);

		String tourCategory=TourDBController.getInstance().getTourObject().getTourCategory();
		Drawable map_pin= JalteVia.getTourPin(this, tourCategory);
		MarkerOnMap mapMarker = new MarkerOnMap();
		mapMarker.setTargetedMapAndMarker(mapView, map_pin);

		LinearLayout upperContainer=(LinearLayout) findViewById(R.id.poi_upper_container);
		// set POI's Icon and its details' fields
		poiImage=(ImageView)findViewById(R.id.checkin_preview_spotPicture);
		logoImage = (ImageView)findViewById(R.id.logo);
		// The selected POI is handed over through the application's temp object.
		// CheckinTabs.onDestroy sets it to null, so this screen must be created while that object
		// is still set.
		myData = (POIDataAdapter) ((CMTActivityBase)getApplication()).getTempObject();		
		mapMarker.updateLocation(myData.getLocationObject());
		// The value "1" marks an online-taken POI. It only decides whether a Wikipedia POI gets
		// the wiki icon or the app icon.
		boolean isOnlineTaken=(myData.getTypeLocal().equalsIgnoreCase("1"))?true:false;
		int local_icon_id=R.drawable.cmt_icon;

		//set the POI Data   
		String data="";
		int webViewIndex=0;
		WebView mWebView=null;
		// POI types
		// 0 -> Foursquare
		// 3 -> Gowalla
		if (myData.getType()==0)
		{
			int foursquare_icon_id=R.drawable.foursquare;
			setFeatureDrawableResource (Window.FEATURE_RIGHT_ICON, foursquare_icon_id);
			logoImage.setImageDrawable(getResources().getDrawable(
					R.drawable.foursquare_logo));
			// Only Foursquare gets a description text; every other type loads an empty page into
			// the description view.
			data=getResources().getString(R.string.checkin_preview_defaultSpotDescription_foursquare);		
		}
		else if(myData.getType()==3)
		{
			int gowalla_icon_id=R.drawable.gowalla;
			setFeatureDrawableResource (Window.FEATURE_RIGHT_ICON, gowalla_icon_id);	
		}
		//Yelp --> 4
		else if(myData.getType()==4){
			isYelp = true;
			int yelp_icon_id=R.drawable.yelp_ann;
			setFeatureDrawableResource (Window.FEATURE_RIGHT_ICON, yelp_icon_id);
		}
		else if(myData.getType()==1)
		{	
			isWikiPedia=true;
			int wikipedia_icon_id = (isOnlineTaken)? R.drawable.wiki:local_icon_id;
			setFeatureDrawableResource(Window.FEATURE_RIGHT_ICON, wikipedia_icon_id);

		}
		// webViewIndex stays 0 in this method, so this lookup always runs before mWebView is
		// dereferenced below.
		if(webViewIndex==0)	
			mWebView=(WebView)findViewById(R.id.checkin_preview_spotInformation);
		// Colour 0 is fully transparent ARGB, so the layout background shows through the
		// description.
		mWebView.setBackgroundColor(0);		
		if (!isWikiPedia && !isYelp)
		{
			// The POI's own image is preferred. The category icon is fetched only when there is no
			// image, or for Qype POIs.
			if (!isQype && myData.getImage()!=null)
			{
				ExternalImageLoader img =new ExternalImageLoader(myData.getImage(), this);
				img.execute();
			}
			else if(myData.getCategoryIcon()!=null)
			{
				ImageLoaderFromWebOperations task= new ImageLoaderFromWebOperations(this);
				task.execute(myData.getCategoryIcon());
			}

			// Empty strings replace null so the concatenation below never prints the word "null".
			if (JalteVia.stringIsNullOrEmpty(myData.getName()))
				myData.setName("");
			if (JalteVia.stringIsNullOrEmpty(myData.getAddress()))
				myData.setAddress("");
			poiURL=myData.getExternalURL();

			WebSettings settings=mWebView.getSettings() ;
			settings.setDefaultTextEncodingName("UTF-8");
			mWebView.loadData(data, "text/html","UTF-8") ;

			// Any link clicked in the description is routed through CheckinWebViewClient rather
			// than the WebView itself.
			mWebView.setWebViewClient(new CheckinWebViewClient());								

			((TextView)findViewById(R.id.checkin_preview_spotName)).setText(myData.getName()+ "\n" + myData.getAddress());	
		}
		else
		{
			// Wikipedia and Yelp POIs hide the map, details and description, and show a full-page
			// web view with JavaScript enabled instead.
			RelativeLayout lc = (RelativeLayout)findViewById(R.id.webview_container);
			lc.setVisibility(View.GONE);
			mWebView.setVisibility(View.GONE);
			upperContainer.setVisibility(View.GONE);
			mapView.setVisibility(View.GONE);

			RelativeLayout lc1 = (RelativeLayout) findViewById(R.id.wiki_view_text_container);
			lc1.setVisibility(View.VISIBLE);
			WebView wikiView = (WebView)findViewById(R.id.wiki_view_text);
			WebSettings webSettings = wikiView.getSettings();
			webSettings.setJavaScriptEnabled(true);
			wikiView.loadUrl(myData.getUrl());
			//Yelp --> 4
			if(isYelp)
				wikiView.loadUrl(myData.getExternalURL());
		}

		// This must exist before the button is wired, because the same instance is returned by
		// getListener.
		listener = new CheckinPreviewListener(this);

		Button checkinButton=(Button) this.findViewById(R.id.checkin_preview_button);
		checkinButton.setOnClickListener(listener);
		
		Button toggleFB = (Button)this.findViewById(R.id.facebook_button);
		Button toggleTwitter = (Button)this.findViewById(R.id.twitter_button);
		Button togglePortal = (Button)this.findViewById(R.id.portal_post_button);
		fbTwitterManager=new FacebookTwitterButtonManager(this);
		fbTwitterManager.mange(toggleFB, toggleTwitter, togglePortal);
		
		LinearLayout gps_layout_container =(LinearLayout)findViewById(R.id.gps_layout_container);
		gpsBarAdabtor=new GPSBarAdabtor(this, gps_layout_container);
		gpsBarAdabtor.show();

	}
	/**
	 * 
	 * @return the rating entered in the comment dialog
	 */
	public float getRating()
	{
		return dialogue.getRating();
	}
	/**
	 * 
	 * @return the comment entered in the comment dialog
	 */
	public String getComment()
	{
		return dialogue.getComment();
	}
	
	/**
	 * Each call builds a new dialog with the rating bar visible and replaces the previous
	 * reference.
	 */
	public void showCommentBox()
	{
		CheckinCommentBoxListener listener = new CheckinCommentBoxListener(this);
		dialogue=new CommentPopupDialog(this, true);
		dialogue.setOKOnClickListener(listener);
		dialogue.setDoneKeyListener(listener);
		dialogue.show();
	}
	
	
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * 
	 * @return the Selected POI's details
	 */
	public POIDataAdapter getDataObject()
	{
		return myData;
	}
	
	/**
	 * 
	 * @return the {@link CheckinPreviewListener} associated with this {@link Activity}
	 */
	public CheckinPreviewListener getListener()
	{
		return listener;
	}

	/**
	 * Returns a {@link ProgressDialog} used for visualizing multiple 
	 * types of interactions 
	 * @param isCheckingIN a flag to deturmine whether to show the checking in message or the loading message
	 * @return a {@link ProgressDialog} the was constructed
	 * 
	 * @see ProgressDialog
	 */
	public ProgressDialog getProgressDialogue(boolean isCheckingIN)
	{
		// The message is chosen only when the dialog is first built. Later calls return the
		// existing dialog with its original text, whatever isCheckingIN is.
		if (progress==null)
		{
			String progressMesage="";
			if (isCheckingIN)
				progressMesage=getResources().getString(R.string.checking_in_message);
			else
				progressMesage=getResources().getString(R.string.loading_text);
			progress = ProgressDialog.show(this, "", progressMesage);
			progress.setCancelable(true);

			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					// Back dismisses the dialog and clears the field so a fresh one can be built.
					// It also closes the listener's open services and leaves the screen.
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						progress.dismiss();
						progress=null;
						listener.closeAllOpenServices();
						finish();

					}
					// Returning true consumes every key while the dialog is shown, not only Back.
					return true;
				}

			});
		}
		return progress;
	}
	
	/**
	 * Notifies the {@link Activity} of the result of the check in
	 * , and in the same time shows a dialog box to indicate the result of the operation
	 * @param status the result of the check in
	 */
	public void onSubmit(boolean status)
	{
		// Assumes getProgressDialogue was called first. The field is not reset here, so a later
		// call returns this same instance.
		progress.dismiss();
		//Checked In
		if (status)
		{
			showCommentBox();
		}
		//Failed
		else
		{
			JalteVia.writeInLogFile(this, false, debug, "onSubmit", "checkin failed");
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.checkin_failed_text))
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.return_text),  new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			});
			builder.create().show();

		}
	}
	/**
	 * Notifies the {@link Activity} of the result of the check in
	 * , and in the same time shows a dialog box to indicate the result of the operation
	 * @param status the response code of the check in
	 */
	public void onSubmit(int status)
	{
		progress.dismiss();
		// check in success
		if (status ==200 ||(status==201 && myData.getType()==2))
		{	
			showCommentBox();
		}
		// Check in failed
		else
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			String msg="";
			// A duplicate check-in is reported as 403 for type 3 and as 409 for type 2. Both show
			// the duplicate message instead of the failure text.
			if ((status==403 && myData.getType() ==3)
					||(status==409 && myData.getType()==2))
			{
				msg+=getResources().getString(R.string.checked_in_duplicated_text);				
			}
			else 
			{
				msg=getResources().getString(R.string.checkin_failed_text);			
				if (status==401 && myData.getType()==3)
				{
					// A 401 for type 3 removes the stored GowallaAuthCodeExpire entry from
					// globalSettings.
					SharedPreferences sharedPrefs= getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
					sharedPrefs.edit().remove("GowallaAuthCodeExpire").commit();
				}
			}
			JalteVia.writeInLogFile(this, false, debug, "onSubmit", msg);
			builder.setMessage(msg)
			.setCancelable(false)
			.setPositiveButton(getResources().getString(R.string.return_text),  new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int id)
				{
					finish();
				}
			});
			builder.create().show();

		}
	}	
	
	protected void onResume()
	{
		super.onResume();
		JalteVia.writeInLogFile(this, false, debug, "onResume", "");
		if (gpsBarAdabtor!=null)
		{
			// The bar is registered with GPSBarAdabtor before it is refreshed, every time the
			// screen comes back.
			GPSBarAdabtor.setLastOneGps(gpsBarAdabtor);
			gpsBarAdabtor.update();
			gpsBarAdabtor.startAnimation();
		}	
		if (fbTwitterManager!=null)
		{
			fbTwitterManager.detectISButtonsEnabled();
		}
		// check and set ads
				JalteVia.handleAds(this);
	}
	/**
	 * Dismisses the progress dialog and the comment dialog if they are shown
	 */
	public void onDestroy(){
		JalteVia.writeInLogFile(this, false, debug, "onDestroy", "");
		super.onDestroy();
		// Open dialogs are dismissed here so they do not outlive the activity's window.
		if (progress!=null)
		{
			progress.dismiss();
			progress=null;
		}
		if(dialogue != null)
		{
			dialogue.dissmiss();
		}

	}
	/**
	 * Sets the {@link ImageView} with the loaded image
	 * @param img the loaded {@link Drawable} to be used to update the POI's icon
	 * 
	 * @see ImageLoaderFromWebAdabtor#updateImageWhenLoaded(Drawable)
	 */
	public void updateImageWhenLoaded(Drawable img){
		// A null result is ignored and the current image stays.
		if (img !=null)	
			poiImage.setImageDrawable(img);
	}

	/**
	 * Sets the {@link ImageView} with downloaded POI's icon
	 * 
	 * @see ExternalImageAdapter#updateImageView(Drawable)
	 */
	public void updateImageView(Drawable drawableImage)
	{
		if (drawableImage!=null)			
			poiImage.setImageDrawable(drawableImage);

	}
	/**
	 * Restarts the GPS bar animation when the window focus changes
	 * 
	 * @see Activity#onWindowFocusChanged(boolean)
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (gpsBarAdabtor!=null)
		{
			gpsBarAdabtor.startAnimation();
		}
	}
	public boolean isPostedToTwitter() {
		boolean result=fbTwitterManager.isPostToTwitter();	
		// Button indexes match the saved keys: 0 portal, 1 Facebook, 2 Twitter. The choice is
		// remembered only while that button is enabled.
		if(fbTwitterManager.isButtonEnabled(2)){
			Prefs.setLastChosenOption(getSharedPrefrences(), "twitter_last_chosen", result);
		}
		return result;
	}
	public boolean isPostedToFacebook() {
		boolean result=fbTwitterManager.isPostToFacebook();	
		if(fbTwitterManager.isButtonEnabled(1)){
			Prefs.setLastChosenOption(getSharedPrefrences(), "facebook_last_chosen", result);
		}
		return result;
		
	}
	public boolean isAutoPostOn() {
		
		
		boolean result=fbTwitterManager.isPostToPortal();
        if(fbTwitterManager.isButtonEnabled(0)){
			Prefs.setLastChosenOption(getSharedPrefrences(), "portal_post_last_chosen", result);
		
        }
		return result;
	}
	@Override
	public SharedPreferences getSharedPrefrences() {
		
		// This is the same preferences file onSubmit edits for the Gowalla entry.
		return getSharedPreferences("globalSettings", Context.MODE_PRIVATE);	
	}
	@Override
	public void update_FB_Twitter_Portal_RelatedView(boolean isEbanbled) {
		
	}
	
	@Override
	public Context getContext() {		
		return this;
	}
	/**
	 * An extention of WebViewClient to open the POI URL in a custom WebView {@link Activity}
	 * instead of returning to the Browser
	 */
	private class CheckinWebViewClient extends WebViewClient 
	{
		/**
		 * Load the  POI URL in a new WebView {@link Activity}
		 * 
		 * @see WebViewClient#shouldOverrideUrlLoading(WebView, String)
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Always opens poiURL, not the clicked url. Returning true stops the WebView from
			// navigating itself.
			view.getContext().startActivity(new Intent(view.getContext(), CustomBrowserActivity.class).putExtra("url_key", poiURL));
            return true;
		}  
	}
	/**
	 * Safe to call before any check-in; does nothing while no comment dialog exists.
	 */
	public void closeCommentDialoug() {
		if(dialogue != null)
		{
			dialogue.dissmiss();
		}
		
	}
}
