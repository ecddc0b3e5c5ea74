/*
 * Shows a help page from a string resource in a WebView and wires five option buttons to one
 * shared click listener. The facebook and twitter buttons are disabled and greyed when their flags
 * in the "globalSettings" preferences are off. Links tapped in the help page never load inside the
 * WebView. A link containing "@" opens an email chooser, and any other link goes to an external
 * viewer through ACTION_VIEW.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.MailTo;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.evriMex.controllers.AboutActivityListener;

public class AboutActivity extends Activity 
{
	private Button rateBtn;
	private Button emailBtn;
	private Button twitterBtn;
	private Button facebookBtn;
    private Button ratingBtn;
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout_new);
		
		String data="";
		
		SharedPreferences sh = getSharedPreferences("globalSettings", MODE_PRIVATE);
        // Both flags are read only here, so a changed preference takes effect the next time this
        // screen is created.
        boolean isFacebookEnabled=Prefs.detectIsOn(sh, "facebook", 1);
    	boolean isTwitterEnabled=Prefs.detectIsOn(sh, "twitter", 1);
		
		WebView mWebView=(WebView)findViewById(R.id.about_view_text);
		// Set before loading so the HTML string from resources is decoded as UTF-8 rather than the
		// WebView default.
		mWebView.getSettings().setDefaultTextEncodingName("UTF-8");
		
		data=getResources().getString(R.string.help_html_text);
		mWebView.loadData(data, "text/html", "UTF-8");
		
		// Installed after loadData but still in time, since it only has to catch link taps the
		// user makes later.
		mWebView.setWebViewClient( new HelloWebViewClient());
		
		// One listener instance serves all five buttons, so it has to tell them apart by the
		// clicked view.
		AboutActivityListener listener=new AboutActivityListener();
		
		rateBtn=(Button)findViewById(R.id.rate_option_button);
		rateBtn.setOnClickListener(listener);
		emailBtn=(Button)findViewById(R.id.email_option_button);
		emailBtn.setOnClickListener(listener);
		twitterBtn=(Button)findViewById(R.id.twitter_option_button);
		twitterBtn.setOnClickListener(listener);
		facebookBtn=(Button)findViewById(R.id.facebook_option_button);
		facebookBtn.setOnClickListener(listener);
        ratingBtn=(Button)findViewById(R.id.rating_option_button);
        ratingBtn.setOnClickListener(listener);
		
		
		// The disabled buttons keep their listener, but a disabled button delivers no clicks to
		// it.
		if(!isFacebookEnabled)
		{
			disableBtn(facebookBtn);
		}
		
		if(!isTwitterEnabled)
		{
			disableBtn(twitterBtn);
		}
	}
	
	/**
	 * Turns off clicks and replaces the background with button_ok_alpha at alpha 150 of 255, about
	 * 59% opaque, so the button looks greyed out.
	 */
	private void disableBtn(Button button)
	{
		button.setEnabled(false);
		Drawable drawableImage=getResources().getDrawable(R.drawable.button_ok_alpha);
		drawableImage.setAlpha(150);
		button.setBackgroundDrawable(drawableImage);
	}
	
	private class HelloWebViewClient extends WebViewClient
	{
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url)
	    {
	        try
	        {
	        	 // Any link containing "@" counts as an email address. For mailto links the
	        	 // address part becomes the recipient, otherwise the whole URL string.
	        	 if(url.contains("@")==true)
	        	 {
	    			        
	                  Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
	                  
	                  emailIntent.setType("plain/text");
	                  String recipient = MailTo.isMailTo(url) ? MailTo.parse(url).getTo() : url;
	                  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] {recipient});
	                  startActivity(Intent.createChooser(emailIntent, ""));
	    		 }
	    		 else
	    		 {
	    			 // Started from the WebView's context, so the page opens outside this screen.
	    			 Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
	    			 view.getContext().startActivity(browserIntent);
	    		 }
	    		 
	         } catch(Exception e) { }
	        // True is returned in every case, including when starting the intent throws and the
	        // exception is dropped, so the WebView never navigates away from the help text.
	        return true; 
	  }
	}
}
