/*
 * Builds the AlertDialog once in the constructor from the given message, so show() only displays
 * it and may be called again for the same prompt.
 */
package com.evriMex.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.evriMex.Adabtors.DeleteEntryAdaptor;
import com.evriMex.R;

/**
 * Yes/no confirmation before a delete. Yes closes the dialog and hands over to
 * deleteNeeder.doDeleteAction(); No only closes it.
 */
public class DeleteDialog {

	private DeleteEntryAdaptor deleteNeeder = null;
	private AlertDialog deleteAlertDialog = null;

	public DeleteDialog(Context cx, DeleteEntryAdaptor adaptor, String message)
	{
		deleteNeeder = adaptor;
		AlertDialog.Builder builder = new AlertDialog.Builder(cx);
		// Being cancelable, the dialog also closes on back or a tap outside, like No, without
		// calling doDeleteAction.
		builder.setMessage(message)
		.setCancelable(true)
		.setPositiveButton(cx.getResources().getString(R.string.yes_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// Dismissed first, so the dialog is gone before the delete action starts.
				dialog.dismiss();
				deleteNeeder.doDeleteAction();
			}
		})
		.setNegativeButton(cx.getResources().getString(R.string.no_text), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.dismiss();
			}
		});
		deleteAlertDialog = builder.create();
	}

	public void show()
	{
		deleteAlertDialog.show();
	}
}
