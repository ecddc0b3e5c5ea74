/*
 * Hosts a WebView that loads the URL passed in the launching intent, with JavaScript and zoom
 * enabled, and offers back, forward and refresh through an options menu. onCreate reads the URL
 * and the optional updates flag, wires MyWebViewClient and MyWebChromeViewClient, and loads the
 * page only if JalteVia reports a connection. Each load it starts calls showLoadingDialog, and the
 * page-finished and error callbacks call dismissLoadingDialog; the isProgressRunning flag keeps
 * this to one dialog at a time. A file-chooser request from the page is held in mUploadMessage
 * until onActivityResult answers it.
 */
package com.evriMex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jalteVia.JalteVia;

import com.evriMex.C2DM.C2DMNotifications;

public class CustomBrowserActivity extends Activity {
	private static final String	debug	= "CustomBrowserActivity"; 


	/**
	 * Intent extra key for the URL that onCreate loads.
	 */
	public static final String URL_KEY = "url_key";
	static final String	DEBUG	= "CustomBrowserActivity";
	private WebView myWebView;
	private ProgressDialog processDialog = null;
	/**
	 * Set by showLoadingDialog and cleared by dismissLoadingDialog, so repeated navigation
	 * callbacks never stack a second dialog.
	 */
	private boolean isProgressRunning = false;
	/**
	 * Set in onBackPressed and never cleared here; afterwards the page-finished and error
	 * callbacks leave the dialog alone and show no error message.
	 */
	private boolean isBackPressed = false;
	/**
	 * Boolean intent extra; when true, onCreate dismisses all C2DM notifications.
	 */
	public static final String SHOW_UPDATES = "showUpdates";

	public static String portalURL = "http://www.tourportal.example/";
	public static String portalURL2 = "http://www.tourportal.example/socialdna/auth/login";
	public static String portalURL3 = "http://www.tourportal.example/login";
	public static String portalURL4 = "http://www.tourportal.example/members/home";
	public static String UpdatesURL = "http://www.tourportal.example/activity/notifications";
    /**
     * Request code given to startActivityForResult by the file chooser and matched in
     * onActivityResult.
     */
    private final static int FILECHOOSER_RESULTCODE=1;
    /**
     * Page callback waiting for a chosen file; set in openFileChooser and set back to null once a
     * result has been delivered.
     */
    private ValueCallback<Uri> mUploadMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.custom_app_browser_layout);

		String urlStr = "";
		// getExtras returns null when the intent has no extras, so the NullPointerException is
		// swallowed here; urlStr then stays empty and no notifications are dismissed.
		try
		{
			urlStr = getIntent().getExtras().getString(URL_KEY);
			JalteVia.writeInLogFile(this,false,debug,"onCreate","url="+urlStr);
			boolean showUpdates = getIntent().getExtras().getBoolean(SHOW_UPDATES);
			if (showUpdates)
			{
				C2DMNotifications.getInstance().dismissAllC2DMNotifications(this);
			}
		}
		catch (Exception e) {
		}

		myWebView = (WebView) findViewById(R.id.custom_web_view);
		myWebView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = myWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setSavePassword(true);
		myWebView.setWebChromeClient(new MyWebChromeViewClient());

		// With no connection nothing is loaded and no loading dialog is shown, so only the message
		// appears.
		boolean isThereInternet = JalteVia.ensureInternetConnection(getApplicationContext());
		if (isThereInternet)
		{
			showLoadingDialog();
			myWebView.loadUrl(urlStr);
		}
		else
		{
			JalteVia.showDialogMessage(this, getString(R.string.no_internet_message));			
		}
		
	}

	private class MyWebViewClient extends WebViewClient {

		public MyWebViewClient() {
			super();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// onBackPressed has already dismissed the dialog by this point, so once back is
			// pressed this callback skips logging and dismissal.
			if (!isBackPressed)
			{

				JalteVia.writeInLogFile(CustomBrowserActivity.this,false,debug,"onPageFinished","");
				dismissLoadingDialog(); 
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Every link followed inside the page shows the dialog first; returning super's value
			// (false by default) lets the WebView load the URL itself.
			showLoadingDialog();
			return super.shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Errors that arrive after back was pressed show no message, because the activity is
			// already finishing.
			if (!isBackPressed)
			{
				JalteVia.writeInLogFile(CustomBrowserActivity.this,false,debug,"onReceivedError","errorCode="+errorCode+"&description="+description);
				dismissLoadingDialog();
				JalteVia.showDialogMessage(CustomBrowserActivity.this,getString(R.string.error_connection_login_message_text));
			} 

		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.custom_browser_menu,menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{

		switch (item.getItemId()) 
		{
		case R.id.browser_back_item:
			JalteVia.writeInLogFile(this,false,debug,"onOptionsItemSelected","back");
			// The dialog is shown only when there is history to move through; otherwise the item
			// does nothing.
			if (myWebView.canGoBack())
			{
				showLoadingDialog();
				myWebView.goBack();
			}
			break;
		case R.id.browser_next_item:
			JalteVia.writeInLogFile(this,false,debug,"onOptionsItemSelected","next");
			if (myWebView.canGoForward())
			{
				showLoadingDialog();
				myWebView.goForward();
			}
			break;
		case R.id.browser_refrsh_item:
			JalteVia.writeInLogFile(this,false,debug,"onOptionsItemSelected","refresh");
			showLoadingDialog();
			myWebView.reload();
			break;
		}

		// Returns false for every item, including the ones handled above.
		return false;
	}

	
	private void showLoadingDialog()
	{
		// Only the first call creates a dialog; later calls do nothing until dismissLoadingDialog
		// resets the flag.
		if (!isProgressRunning)
		{
			isProgressRunning = true;
			processDialog = ProgressDialog.show(this, "", getString(R.string.loading_text));
			processDialog.setCancelable(true);
			// Back pressed while loading closes the dialog and finishes the whole activity.
			// Returning true consumes every key, so other keys never reach the dialog.
			processDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode,
						KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						processDialog.dismiss();
						processDialog = null;
						finish();
					}
					return true;
				}
			});
		}
	}
	
	@Override
	public void onBackPressed() {
		JalteVia.writeInLogFile(this,false,debug,"onBackPressed","");
		dismissLoadingDialog();
		// The flag is set before super.onBackPressed, so page callbacks that arrive while the
		// activity finishes are ignored.
		isBackPressed = true;
		// Stores a preference flag asking for the updates count to be refreshed.
		JalteVia.addBoolToSharedPrefrence(this, "refresh_updates_number", true);
		super.onBackPressed();
	}
	
	private void dismissLoadingDialog()
	{
		// The null check covers the case where the dialog's back-key listener has already
		// dismissed the dialog and cleared processDialog.
		if (processDialog != null)
		{
			processDialog.dismiss();
			isProgressRunning = false;
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if(requestCode==FILECHOOSER_RESULTCODE)
        {
            // A chooser result that arrives with no pending page callback is dropped.
            if (null == mUploadMessage) return;
            // If the chooser was cancelled or returned no intent, null is passed to the page
            // instead of a Uri.
            Uri result = intent == null || resultCode != RESULT_OK ? null
                    : intent.getData();
            mUploadMessage.onReceiveValue(result);
            // Cleared so the same callback never receives a second result.
            mUploadMessage = null;

        }
    }
	
	private class MyWebChromeViewClient extends WebChromeClient {
		
        public void openFileChooser(ValueCallback<Uri> uploadMsg) {

            mUploadMessage = uploadMsg;
            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
            i.addCategory(Intent.CATEGORY_OPENABLE);
            i.setType("image/*");
            startActivityForResult( Intent.createChooser( i, "Image Browser" ), FILECHOOSER_RESULTCODE );

        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {

            openFileChooser(uploadMsg);
        }

        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {

            openFileChooser( uploadMsg);
        }
    }

}
