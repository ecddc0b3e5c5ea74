/*
 * Shows a web-based tour animation page for the current tour in a WebView with zoom controls and
 * JavaScript enabled. The tour id comes from TourTabsActivity, or from TourDBController when that
 * lookup throws. The page address is built by JalteVia.constructPortalUrl from the tour id, a URL
 * string resource and three parameter names. A non-cancelable loading dialog is shown before
 * loading starts and is dismissed by the WebView client once the page finishes or fails.
 */
package com.evriMex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jalteVia.JalteVia;

public class TourAnimationActivity extends Activity {

	private WebView webView;
	/**
	 * Stays -1 until one of the two lookups in onCreate supplies an id.
	 */
	private int tourId = -1;

	private ProgressDialog processDialog = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tour_animation);

		try {
			tourId = TourTabsActivity.getInstance().getTourID();
		} catch (Exception ex) {
			// Reached only when the TourTabsActivity lookup throws, in which case tourId is still
			// -1, so the check always passes here.
			if (tourId < 0)
				tourId = TourDBController.getInstance().getTourID();
		}

		webView = (WebView) findViewById(R.id.tour_animation_web_view);
		webView.setWebViewClient(new MyWebViewClient());
		WebSettings webSettings = webView.getSettings();
		webSettings.setBuiltInZoomControls(true);
		webSettings.setJavaScriptEnabled(true);

		// Shown before loadUrl so the dialog is already up when MyWebViewClient's callbacks
		// dismiss it.
		showLoadingDialog(getString(R.string.loading_text));

		String[] params = new String[] { "access_token", "start_date", "end_date" };
		webView.loadUrl(JalteVia.constructPortalUrl(this, tourId, getString(R.string.tour_animation_url), params));
	}

	private void showLoadingDialog(String message) {
		try {
			processDialog = ProgressDialog.show(this, "", message);
			// With cancel disabled, the dialog can only go away through dismissLoadingDialog.
			processDialog.setCancelable(false);
		} catch (Exception ex) {

		}
	}

	private void dismissLoadingDialog() {
		if (processDialog != null) {
			try {
				processDialog.dismiss();
				// Nulling the field makes a second callback, such as an error followed by page
				// finished, a no-op.
				processDialog = null;
			} catch (Exception ex) {

			}
		}
	}

	private class MyWebViewClient extends WebViewClient {
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			dismissLoadingDialog();
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			dismissLoadingDialog();
		}
	}

}
