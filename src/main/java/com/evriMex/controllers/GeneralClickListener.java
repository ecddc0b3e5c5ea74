/*
 * Opens the legal page in a browser or the about screen, depending on which view was clicked;
 * other view ids are ignored.
 */
package com.evriMex.controllers;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.evriMex.AboutActivity;
import com.evriMex.R;

public class GeneralClickListener implements View.OnClickListener {

	@Override
	public void onClick(View v) {
		 
		Context cx=v.getContext();
		switch (v.getId())
		{
		case R.id.privacy_link:
			// The address comes from a string resource, so it can differ per locale.
			Intent browserIntent = new Intent(
					Intent.ACTION_VIEW,
					Uri.parse(cx.getResources().getString(
							R.string.legal_link_text)));
			cx.startActivity(browserIntent);
			break;
  
		case R.id.logo_image:
			cx.startActivity(new Intent(cx,AboutActivity.class));
			break;
		}
	}

	

}
