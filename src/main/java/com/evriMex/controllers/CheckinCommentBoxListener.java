/*
 * Finishes a check-in from its comment box: either the editor action key or a button click hides
 * the soft keyboard, saves the check-in to the database, closes the comment dialog and finishes
 * the CheckinPreview activity.
 */
package com.evriMex.controllers;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.CheckinPreview;

public class CheckinCommentBoxListener implements View.OnClickListener, TextView.OnEditorActionListener{

	private CheckinPreview checkin;

	public CheckinCommentBoxListener(CheckinPreview checkin){
		this.checkin = checkin;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		InputMethodManager imm = (InputMethodManager) checkin.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		saveToDb();

		return true;
	}

	/**
	 * Saving happens entirely inside the CheckinSubmitToDB constructor, so the dialog is closed
	 * and the activity finished only after the insert attempt returns.
	 */
	private void saveToDb(){
		//Save to db
		new CheckinSubmitToDB(checkin);
		JalteVia.writeInLogFile(checkin, false, "CheckinCommentBoxListener", "saveToDb", "save checkin to DB");
		checkin.closeCommentDialoug();
		checkin.finish();
	}

	@Override
	public void onClick(View v) {
		InputMethodManager imm = (InputMethodManager) checkin.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
		saveToDb();
	}

}
