package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.UrlQuerySanitizer;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.basic.DefaultOAuthConsumer;
import oauth.signpost.basic.DefaultOAuthProvider;
import oauth.signpost.exception.OAuthCommunicationException;
import oauth.signpost.exception.OAuthExpectationFailedException;
import oauth.signpost.exception.OAuthMessageSignerException;
import oauth.signpost.exception.OAuthNotAuthorizedException;

/**
 * 
 * This class handles processing a single request to an OAuth1 server. APIs such as twitter, flickr, etc 
 * describe how to use the authentication, how to get the tokens and finally authentication for requests.
 * <br/>
 * OAuth1 web client should make life easy when connecting to those web services as it wraps around the
 * signpost OAuth library.
 * <br/>
 * The class also provides visual indiction that the page is being loaded.
 */
public class OAuthWebClient extends WebViewClient {

	/** Log's debug tag. */	
	private static final String debug = "OAUTH1_CLIENT";
	
	/** application key as supplied by the web service api, this value should be kept private. */
	private String key;
	/** application secret as supplied by the web service api, this value should be kept private. */	
	private String secret;	
	/** OAuth1 Callback URL, this is a fake url and should be unique for logging. */	
	private String callBack;
	/** Request token url, will always be the same for OAuth1 logins. */	
	private String UrlRequestToken;
	/** Access token url, will always be the same for OAuth1 logins. */
	private String UrlAccessToken;
	/** Authorize url, will always be the same for oauthl1 logins. */	
	private String UrlAuthorize;
	
	/** This boolean is used to over ride the close of the progress bar. */
	private boolean overideCloseProgress = false;
	/** Boolean to verify if there's an internet connection. */ 
	private boolean connected = true;
	
	/** OAuthProvider is part of the core implementation of signpost. */
	private OAuthProvider provider;
	/** OAuthConsumer is apart of the core implementation of signpost. */	
	private OAuthConsumer consumer;
	
	/** Final auth url, this is the url that will be opened within the web view. */
	private String authUrl;
	/** Reference to the Context of the application calling the class. */	
	private Context context;
	
	/** Reference to the calling web views initiating class. */	
	private OAuthAdapter activity;
	
	/** Progress dialog bar will be shown then page is initially loaded, finished loading, or receives an error. */	
	private  ProgressDialog progress;
	
	/**
	 * Constructor for the preformatted url and the data required
	 * to generate the callback.
	 * 
	 * OAuthAdaper is a generic interface containing what is required
	 * for interfacing with the web views proceeding class.
	 */
	public OAuthWebClient(OAuthAdapter activity) {
		// Set the activity
		this.activity = activity;
		// Check connection
		ConnectivityManager conMgr = (ConnectivityManager) ((Activity)activity).getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, so null is treated
		// the same as a network that is not connected.
		NetworkInfo i = conMgr.getActiveNetworkInfo();
		if (i == null || !i.isConnected()){
			// The dialog's only button closes the calling activity, so on a failed check the
			// screen ends once the user presses it.
			showNoInternetDialogue();
			connected = false;
		}
	}
	
	/**
	 * Check to see if there's an internet connection.
	 * 
	 * @return Boolean value if there's a connection or not.
	 */
	public boolean isConnected(){
		// This reports only the state seen in the constructor and is not re-checked later.
		return connected;
	}
	
	/**
	 * Let the web view itself load every url.
	 */		
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, final String url) {
		// Every url, including the callback, loads in the web view itself; the callback is caught
		// in onPageStarted, not here.
		return false;
	}
	
	/**
	 * Check the status if the page has loaded or started loading.
	 * 
	 * This required to show or hide the progress bar.
	 */
	@Override
	public void onPageStarted(WebView view, final String url, Bitmap favicon){

		// The context is taken from the first web view that starts a page and kept after that.
		if(context == null)
			context = view.getContext();
			
		// If the progress dialog hasn't been shown.
		if(progress == null){
			// The dialog is created once; later page starts call show() on the same object again.
			progress = ProgressDialog.show(context, "", activity.getContext().getResources().getString(R.string.loading_text));
			progress.setCancelable(true);
			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
				// Returning true consumes every key, so the back key closes the activity through
				// this listener instead of the dialog's default cancel.
				public boolean onKey(DialogInterface dialog, int keyCode, 
					KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK) {
						progress.dismiss();
						progress = null;
					activity.closeActivity();
				}
				return true;
			}
		});
		}
		else
			progress.show();
		
		// If the page contains a url of the callback then kick
		// off the authentication.
		if(url.contains(callBack)){
			// This branch runs when the loading url contains callBack, so callBack must be set
			// before any page loads.
			progress.setMessage(activity.getContext().getResources().getString(R.string.authentication_message));
			// Stop the page loading under any circumstances
			view.stopLoading();
			
			// Setup the required strings
			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
			// UrlQuerySanitizer returns null for a missing parameter; without a verifier no access
			// token is requested.
			String auth_verif = sanitizer.getValue("oauth_verifier");
			sanitizer.getValue("oauth_token");

			// If not null then start con.
			if( auth_verif != null){
				// This is a blocking network call on the calling thread; on success the consumer
				// holds the access token and secret read back in onPageFinished. On a failure the
				// consumer still holds the request token, so nothing is handed back.
				try { 
				// Get access token, and get the oatuh token with the secret. 
				provider.retrieveAccessToken(consumer,auth_verif);
				// Keep the dialog open until the tokens have been returned
				overideCloseProgress = true;

				} catch (OAuthMessageSignerException e) {
				}catch (OAuthNotAuthorizedException e) {
				}catch (OAuthExpectationFailedException e) {
				}catch (OAuthCommunicationException e) {
					showNoInternetDialogue();
				}
					
			}
		}
	}
	
	/**
	 * When the page has finished loading this then hides the progress dialog.
	 * 
	 * If the overideCloseProgress is set to true, then the is over ride 
	 * to close the progress bar. In most cases is set when the progress set to 
	 * be checking authentication.
	 * 
	 * The result is then passed back to the calling activity and closed.
	 */
	public void onPageFinished(WebView view, final String url){
		// Any exception, including a null progress or consumer, ends the method silently.
		try{
			// If not overide then normal function
			if(!overideCloseProgress){
				// The dialog is hidden, not dismissed, so the next onPageStarted can show it
				// again.
				progress.hide();
			// If override has be set then overide.
			}else if(overideCloseProgress){
	
				// Hide and dismiss the progress bar and return the oauth token's
				// back to the calling activity.
				progress.hide();
				// The field still refers to this dismissed dialog, so a later onPageStarted calls
				// show() on it instead of creating a new one.
				progress.dismiss();
				// The order is token first, then secret, which is the order the adapter receives.
				String[] data = {consumer.getToken(),consumer.getTokenSecret()};
				activity.updateGlobalSettings(data);
			}
		// General error catch for - progress null pointer etc.
		}catch(Exception e){
			return;
		}
	}
	
	/**
	 * If an error occurs while loading the page then the progress
	 * bar is then hidden.
	 */
	public void onReceivedError (WebView view, int errorCode, String description, String failingUrl){
		// The dialog is hidden, not dismissed, so it stays available for the next page start.
		progress.hide();
	}

	/**
	 * This is the main method, it generates a link based on the pre-defined settings.
	 * 
	 * @return String representing the link of the request.
	 */
	public String getAuthUrl(){

		// Generate consumer and provider objects
		consumer = new DefaultOAuthConsumer(
				key, secret);
		// A new consumer and provider are made on every call, so key, secret and the three urls
		// must be set before this.
		provider = new DefaultOAuthProvider(
				UrlRequestToken,
                UrlAccessToken,
                UrlAuthorize);
		
		// Create the url and return it.
        try {
    
            // This blocking request passes callBack, so the server redirects there after the user
            // approves. If it throws, authUrl keeps its earlier value, which is null on the first
            // call.
            authUrl = provider.retrieveRequestToken(consumer
,callBack);
    
    	} catch (OAuthMessageSignerException e) {
    	} catch (OAuthNotAuthorizedException e) {
    	} catch (OAuthExpectationFailedException e) {
    	} catch (OAuthCommunicationException e) {
    		// Only communication failures show the no-internet dialog; the other failures just
    		// return.
    		showNoInternetDialogue();
    	}
    	
    	return authUrl;
	}
	
	/**
	 * Destroy the dialog object
	 */
	public void destroy(){
		// The null check lets destroy run before any page has loaded, and run more than once.
		if(progress != null){
			progress.dismiss();
			progress = null;
		}
	}
	
	/**
	 * Display the required alert box offering the user some feedback that 
	 * there's an issue with the internet comection.
	 */
	private void showNoInternetDialogue() {
		// Create the alert dialog
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getContext());
		// The dialog is not cancelable, so its OK button, which closes the activity, is the only
		// way out.
		builder.setMessage(activity.getContext().getResources().getString(R.string.no_internet_message))
		.setCancelable(false)
		.setPositiveButton(activity.getContext().getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int id) {
				activity.closeActivity();
			}
		});
		// Create the final alert and show.
		AlertDialog alert = builder.create();
		alert.show();
	}

	// Setters for all attributes other than the loading progress bar.
	/**
	 * Method to set oauth key (public key of application).
	 * 
	 * @param key oauth key
	 * @return This will return the object itself for chaining the value
	 */
	public OAuthWebClient setKey(final String key) {
		this.key = key;
		return this;
	}

	/**
	 * Method to set oauth secret (private key of application).
	 * 
	 * @param secret oauth secret key
	 * @return This will return the object itself for chaining the value
	 */
	public OAuthWebClient setSecret(final String secret) {
		this.secret = secret;
		return this;
	}

	/**
	 * Method to set oauth callback, generally a fake url that
	 * is used for logging, nevertheless it should be unique to
	 * the application.
	 * 
	 * @param callBack oauth callback url.
	 * @return This will return the object itself for chaining the value
	 */
	public OAuthWebClient setCallBack(final String callBack) {
		// Every loading url is tested with contains() against this value, so it must not occur
		// inside ordinary page urls.
		this.callBack = callBack;
		return this;
	}

	/**
	 * Method to set oauth request token url, what is used to return
	 * the request tokens. 
	 * 
	 * @param urlRequestToken oauth request token url
	 * @return This will return the object itself for chaining the value
	 */
	public OAuthWebClient setUrlRequestToken(final String urlRequestToken) {
		UrlRequestToken = urlRequestToken;
		return this;
	}

	/**
	 * Method to set oauth access token url, this is used to create
	 * the token and secret pair required to authenticate the user 
	 * with each request. 
	 * 
	 * @param urlAccessToken oauth access token url
	 * @return This will return the object itself for chaining the value
	 */
	public OAuthWebClient setUrlAccessToken(final String urlAccessToken) {
		UrlAccessToken = urlAccessToken;
		return this;
	}

	/**
	 * Method to set oauth authorize url, this url is used to request
	 * access rights to the specific application.
	 * 
	 * @param urlAuthorize oauth authorize url
	 * @return This will return the object itself for chaining the value
	 */
	public OAuthWebClient setUrlAuthorize(final String urlAuthorize) {
		UrlAuthorize = urlAuthorize;
		return this;
	}

}
