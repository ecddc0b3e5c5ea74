/*
 * Handles the About screen buttons: email sharing through a chooser, Twitter or Facebook posting
 * through the FaceTwittPost activity, and opening the rating page. The context captured on each
 * click is kept so the FaceTwitterNeederAdabtor callbacks can show a toast with the outcome of a
 * post.
 */
package com.evriMex.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.evriMex.Adabtors.FaceTwitterNeederAdabtor;
import com.evriMex.FaceTwittPost;
import com.evriMex.R;

public class AboutActivityListener implements View.OnClickListener, FaceTwitterNeederAdabtor {
	/**
	 * Null until the first click; getContext and postStatus depend on it having been set by
	 * onClick.
	 */
	private Context cx = null;
	@Override
	public void onClick(View v){
		Intent browserIntent;
		cx = v.getContext();
		cx.getString(R.string.cmyt_text);
		// Built before the switch but started only by the Twitter and Facebook branches.
		Intent i = new Intent(cx.getApplicationContext(), FaceTwittPost.class);
		Bundle bundle;
		SharedPreferences sh;
		
		switch(v.getId()){
		case R.id.email_option_button:
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
			emailIntent.setType("plain/text");
			emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, cx.getResources().getString(R.string.about_email_body_text));
			cx.startActivity(Intent.createChooser(emailIntent, ""));
			break;
		case R.id.twitter_option_button:
			bundle = new Bundle();
			// The extra sendTo carries 't' here and 'f' in the Facebook branch, in an otherwise
			// identical intent.
			bundle.putChar("sendTo", 't');
			i.putExtras(bundle);
			cx.startActivity(i);
			break;
		case R.id.facebook_option_button:
			bundle = new Bundle();
			bundle.putChar("sendTo", 'f');
			i.putExtras(bundle);
			cx.startActivity(i);
			
			break;
		// Both rating buttons open the same page and then store appRatedBefore as true in
		// globalSettings; commit writes it synchronously.
		case R.id.rate_option_button:
		case R.id.rating_option_button:
			browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(cx.getResources().getString(R.string.rate_application_url)));
			cx.startActivity(browserIntent);
			sh = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			sh.edit().putBoolean("appRatedBefore", true).commit();
			break;
		default:	
		}
	}

	@Override
	public Context getContext() {
		return cx;
	}

	@Override
	public void postStatus(String postType, int status) {
		String toastText = "";
		Toast toast;
		// Status 0 counts as success; a successful post of any type other than FACEBOOK or TWITTER
		// shows an empty toast.
		if(status == 0){
			if(postType.equalsIgnoreCase("FACEBOOK")){
				toastText = cx.getString(R.string.about_facebook_onpost_text);
			}else if(postType.equalsIgnoreCase("TWITTER")){
				toastText = cx.getString(R.string.about_twitter_onpost_text);
			}	
		} else {
			toastText = cx.getString(R.string.about_onpost_failed_text);
		}
		toast = Toast.makeText(cx, toastText, Toast.LENGTH_SHORT);
		toast.show();
		
	}
}
