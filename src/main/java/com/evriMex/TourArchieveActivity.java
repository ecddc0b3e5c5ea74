/*
 * Lists archived tours that a TourArchiveDBTask loads and hands back through setRetrievedData.
 * That callback replaces the adapter contents, attaches a TourArchiveViewListener for clicks and
 * long clicks, dismisses the loading dialog and shows a toast when nothing was found. A static
 * _instance exposes the live activity through getInstanse(); it is set at the end of onCreate and
 * cleared in onDestroy. editFlag switches between view and edit mode, which changes the title and
 * redraws rows, and Back leaves edit mode before it leaves the screen. PostOnCreate makes only
 * later resumes, not the first, start a fresh load.
 */
package com.evriMex;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourArchieveDataRetrieverAdabtor;
import com.evriMex.Adabtors.TourArchiveArrayAdaptor;
import com.evriMex.DBServiceTasks.TourArchiveDBTask;
import com.evriMex.Entities.Tour;
import com.evriMex.controllers.TourArchiveViewListener;

import java.util.ArrayList;
import java.util.List;

public class TourArchieveActivity extends ListActivity
		implements TourArchieveDataRetrieverAdabtor {

	public static final String DEBUG = "TourArchieveActivity";
	/**
	 * Values held by editFlag; doEdit and unDoEdit switch between them and make the adapter redraw
	 * its rows.
	 */
	public static final int ON_VIEW = 0;
	public static final int ON_EDIT = 1;
	/**
	 * Holds the live activity between the end of onCreate and onDestroy, and is null otherwise.
	 */
	private static TourArchieveActivity _instance = null;

	private Toast toast;

	private ListView viewList = null;
	private TourArchiveArrayAdaptor listAdp = null;
	private ProgressDialog processDialog = null;
	GPSBarAdabtor gpsBarAdabtor = null;

	public int getEditFlag() {
		return editFlag;
	}

	public void setEditFlag(int editFlag) {
		this.editFlag = editFlag;
	}

	private int editFlag = ON_VIEW;
	private Button editBtn = null;
	/**
	 * The list last delivered by the task; RemoveDataRowFromList removes the same position from it
	 * and from the adapter.
	 */
	private List<Tour> data = null;

	public static TourArchieveActivity getInstanse() {
		return _instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_layout);

		JalteVia.writeInLogFile(this, false, DEBUG, "onCreate", "");

		// The task reports back through setRetrievedData, which replaces the empty adapter
		// contents created below.
		TourArchiveDBTask task = new TourArchiveDBTask(this);
		task.execute();

		processDialog = ProgressDialog.show(this, "",
				getResources().getString(R.string.loading_text));
		viewList = getListView();
		viewList.setTextFilterEnabled(true);
		viewList = getListView();
		List<Tour> dataTmp = new ArrayList<Tour>();
		// The adapter starts with an empty list so the ListView has an adapter before any data
		// arrives.
		listAdp = new TourArchiveArrayAdaptor(this, R.layout.tour_row_layout,
				dataTmp);
		viewList.setAdapter(listAdp);

		setTitle(getResources().getString(R.string.tour_Archive_text));
		editBtn = (Button) findViewById(R.id.edit_button);
		editBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				doEdit();
			}

		});
		editBtn.setVisibility(View.GONE);

		LinearLayout gps_layout_container = (LinearLayout) this
				.findViewById(R.id.gps_layout_container);
		gpsBarAdabtor = new GPSBarAdabtor(this, gps_layout_container);
		gpsBarAdabtor.show();

		// Assigned last, and setRetrievedData skips its empty-archive toast and list refresh while
		// this is still null.
		_instance = this;

	}

	/**
	 * True only until the first onResume, which follows onCreate's own load and so must not start
	 * another.
	 */
	private boolean PostOnCreate = true;

	@Override
	protected void onResume() {
		super.onResume();

		if (!PostOnCreate) {
			// On onCreate() the refreshTours() already done!!!!!
			refreshTours();
		} else {
			if (gpsBarAdabtor != null) {
				GPSBarAdabtor.setLastOneGps(gpsBarAdabtor);
				gpsBarAdabtor.update();
			}
			// upadte changes
			updateListView();

			System.gc();

		}

		PostOnCreate = false;

		JalteVia.handleAds(this);

	}

	public void refreshTours() {

		// upadte changes
		TourArchiveDBTask task = new TourArchiveDBTask(this);
		task.execute();

	}

	/**
	 * Removes the row from the adapter first and then from data. For example, with three tours,
	 * position 1 removes the second row from both, while position 5 makes getItem throw inside the
	 * try and returns false.
	 */
	public boolean RemoveDataRowFromList(int position) {
		boolean result = false;
		try {

			listAdp.remove(listAdp.getItem(position));
			if (data != null) {
				data.remove(position);
			}

			result = true;

		} catch (Exception ex) {

		}

		return result;

	}

	public void updateListView() {

		listAdp.notifyDataSetChanged();
		// Notifies both a data change and an invalidation, so the list redraws every visible row,
		// edit-mode state included.
		listAdp.notifyDataSetInvalidated();

	}

	/**
	 * This method called by TourArchiveDBTask
	 * 
	 * @param data
	 */
	@Override
	public void setRetrievedData(List<Tour> data) {
		this.data = data;
		TourArchiveViewListener listener = new TourArchiveViewListener(data,
				this);

		viewList.setOnItemClickListener(listener);
		viewList.setOnItemLongClickListener(listener);
		listAdp.clear();
		// Treats a null list and an empty list alike, so both leave the adapter empty and trigger
		// the toast below.
		Boolean isEmpty = (data == null);
		if (!isEmpty) {
			isEmpty = data.isEmpty();
		}
		if (!isEmpty)
			for (Tour row : data) {
				listAdp.add(row);
			}
		if (processDialog != null) {
			try {
				processDialog.dismiss();
				// Nulled after dismissal so onDestroy does not dismiss the dialog a second time.
				processDialog = null;
			} catch (Exception e) {

			}
		}

		if (_instance != null) {
			if (isEmpty) {

				toast = Toast.makeText(listAdp.getContext(),
						getResources().getString(R.string.empty_archive_message),
						Toast.LENGTH_LONG);
				toast.show();
			}

			// upadte changes
			updateListView();
		}
	}

	/**
	 * Returns null instead of throwing when the position is outside the adapter's range.
	 */
	public Tour getTourAtPosition(int position) {
		Tour result = null;

		try {
			Tour selectedTour = listAdp.getItem(position);
			result = selectedTour;
		} catch (Exception ex) {

		}

		return result;

	}


	@Override
	public void onBackPressed() {
		JalteVia.writeInLogFile(this, false, DEBUG, "onBackPressed", "");
		// check if we on edit mode
		if (editFlag == ON_EDIT) {
			unDoEdit();
			JalteVia.writeInLogFile(this, false, DEBUG, "onBackPressed",
					"unDoEdit");

		} else {
			super.onBackPressed();

		}

	}

	@Override
	protected void onDestroy() {

		JalteVia.writeInLogFile(this, false, DEBUG, "onDestroy", "");

		// Covers the case where the activity is destroyed before the task has delivered its data.
		if (processDialog != null) {
			processDialog.dismiss();
			processDialog = null;
		}

		super.onDestroy();

		if (toast != null) {
			toast.cancel();
			toast = null;
		}

		_instance = null;

		System.gc();
	}

	private void doEdit() {

		try {
			editFlag = ON_EDIT;
			setTitle(getResources().getString(R.string.tour_Archive_edit_text));
			listAdp.notifyDataSetChanged();
		} catch (Exception ex) {

		}

	}

	private void unDoEdit() {

		try {
			editFlag = ON_VIEW;
			setTitle(getResources().getString(R.string.tour_Archive_text));
			listAdp.notifyDataSetChanged();
		} catch (Exception ex) {

		}

	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		if (gpsBarAdabtor != null)
			gpsBarAdabtor.startAnimation();

	}

	@Override
	public Context getContext() {

		return this;
	}

	/**
	 * Asks the user to register. The positive button opens LoginActivity and the negative button
	 * only closes the dialog.
	 */
	public void showDemoMsg() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setMessage(getString(R.string.upload_register_need))
				.setCancelable(false)
				.setPositiveButton(getString(R.string.popup_register_now),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int id) {
								dialog.dismiss();
								startActivity(new Intent(getApplicationContext(), LoginActivity.class));
							}
						})
				.setNegativeButton(getString(R.string.test_mode_cancel),
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.dismiss();
							}
						});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

}
