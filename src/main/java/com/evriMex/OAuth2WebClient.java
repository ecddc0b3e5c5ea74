/*
 * Drives an OAuth2 sign-in inside a WebView for an OAuthAdapter activity. Pages load with a shared
 * progress dialog until one whose URL contains breakUrl starts. At that point loading stops, the
 * URL-encoded code parameter is appended to finalAuthUrl, and an OAuth2HttpRequests task fetches
 * the token. requestDone finishes the activity, closes the dialog and forwards a non-null result
 * to updateGlobalSettings. The dialog is built from the context captured in onPageStarted.
 */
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
import android.net.http.SslError;
import android.view.KeyEvent;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jalteVia.JalteVia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class OAuth2WebClient extends WebViewClient {

	private String breakUrl;
	private String finalAuthUrl;
	private boolean method, facebook;
	private OAuthAdapter activity;
	private ProgressDialog progress;
	/**
	 * hideWhenFinished keeps the dialog up while the token request runs. showDialogue is cleared
	 * when there is no connection or Back is pressed, so later page loads do not open the dialog.
	 */
	private boolean hideWhenFinished = false,showDialogue=true;
	OAuth2HttpRequests rqTask;
	private Context context;
	private static final String debug = "OAUTH2_CLIENT";
	
	

	public OAuth2WebClient(OAuthAdapter act, String brkurl,
			String finalAuthenticationUrl, boolean me, boolean face) {
		breakUrl = brkurl;
		activity = act;
		finalAuthUrl = finalAuthenticationUrl;
		method = me;
		facebook = face;
		
		//Check that there's an internet connection,and if not, show message dialogue
		
		ConnectivityManager conMgr = (ConnectivityManager) ((Activity) activity).
				getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo info = conMgr.getActiveNetworkInfo();

		// With no active connected network, a dialog is shown whose OK button closes the activity.
		if (info == null || !info.isConnected()) {
			showNoInternetDialogue();			
		}

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		String tmpBreak = "", tmpURL = "";
		boolean out;

		if (!JalteVia.stringIsNullOrEmpty(breakUrl) &&
                !JalteVia.stringIsNullOrEmpty(url)) {
			tmpBreak = breakUrl.toLowerCase();

			tmpURL = url.toLowerCase();
		}

		// A URL containing breakUrl is left to the WebView (false) so that onPageStarted can catch
		// it; any other URL is loaded explicitly and reported as handled.
		if (url.contains(breakUrl))
		{
			out=false;
		}
		else
		{
			view.loadUrl(url);
			out=true;
		}

		return out;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		String tmpBreak = "", tmpURL = "";

		if (!JalteVia.stringIsNullOrEmpty(breakUrl) &&
                !JalteVia.stringIsNullOrEmpty(url)) {
			tmpBreak = breakUrl.toLowerCase();

			tmpURL = url.toLowerCase();
		}
		
		if(context==null){
			context=view.getContext();
		}

		// redirected to the break URL: exchange the received code for a token
		if (tmpURL.contains(tmpBreak)) {
			view.stopLoading();			

			UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(url);
			String code = sanitizer.getValue("code");
			if (code == null) {
				// Without a code parameter, the activity closes and the settings are left
				// unchanged.
				requestDone(null);
				return;
			}
			try {
				// If encoding throws, the raw code is appended unchanged.
				code =URLEncoder.encode(code, "ISO-8859-1");
			} catch (UnsupportedEncodingException e) {
			} catch(Exception e) {}

			
			this.getDialogue().setMessage(
					activity.getContext().getResources()
					.getString(R.string.authentication_message));
			
			hideWhenFinished = true;			

			rqTask = new OAuth2HttpRequests(this, method, facebook);			
			

			// finalAuthUrl is expected to end where the code value belongs, since the code is
			// simply concatenated onto it.
			rqTask.execute(finalAuthUrl + code);


		} else if(showDialogue)
		{
			try {
			this.getDialogue().show();
			}
			catch(Exception e){}
		}
		
		
	}

	@Override
    public void onPageFinished(WebView view, String url){
		if (!hideWhenFinished) {
			this.getDialogue().hide();
		}
		
	}
	
	@Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	   this.getDialogue().hide();
	}
	
	
	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    // Any certificate error cancels the load instead of proceeding.
	    handler.cancel() ;
	}	
	

	/**
	 * A null result, from a failed request or a missing code, only closes the activity and the
	 * dialog.
	 */
	public void requestDone(String[] result) {
		((Activity) activity).finish();
		this.getDialogue().hide();
		this.getDialogue().dismiss();
		if (result != null) {
			activity.updateGlobalSettings(result);
		} 

	}
	
	private ProgressDialog getDialogue(){
		
		if(progress==null){
		progress = ProgressDialog.show(context, "",
					activity.getContext().getResources().getString(R.string.loading_text), true);
			progress.setCancelable(true);
			// Back dismisses the dialog and clears progress, so the next getDialogue builds a new
			// one. It also stops further dialogs and closes the activity; every key event is
			// consumed.
			progress.setOnKeyListener(new DialogInterface.OnKeyListener() {
		        @Override
		        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		            if (keyCode == KeyEvent.KEYCODE_BACK) { 
		            	progress.dismiss();
		            	progress=null;
		            	showDialogue=false;
		            	activity.closeActivity();
		            }
		            	
		            return true;
		        }
		    });	
		}
		
		
		return progress;
	}
	public void destroy(){
		// After cancel, AsyncTask does not call onPostExecute, so requestDone is not reached from
		// the task.
		if(rqTask!=null) rqTask.cancel(true);
		if(progress!=null) progress.dismiss();
	}
	
	private void showNoInternetDialogue(){
		
		showDialogue=false;
		if(progress!=null) progress.hide();
		AlertDialog.Builder builder = new AlertDialog.Builder(activity.getContext());
		builder.setMessage(activity.getContext().getResources().getString(R.string.no_internet_message));
		builder.setCancelable(false);
		builder.setPositiveButton(activity.getContext().getResources().getString(R.string.ok_text), new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int which) {	        	   
	        	   activity.closeActivity();
	           }
	       });
			
		  AlertDialog alert=builder.create();
		  alert.show();
	}

}
