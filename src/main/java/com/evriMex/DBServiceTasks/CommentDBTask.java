/*
 * Saves a rated comment against the current tour's latest waypoint on a background thread, then
 * tells the DBOperationNeeder it has finished. createComment sets the text and rate and executes
 * the task. doInBackground acts only for the CREATE_COMMENT task type, and onPostExecute notifies
 * whether or not anything was saved.
 */
package com.evriMex.DBServiceTasks;

import android.content.Context;
import android.os.AsyncTask;

import com.evriMex.Adabtors.DBOperationNeeder;
import com.evriMex.Entities.DatabaseHelper;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.TourDBController;
import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.Calendar;

public class CommentDBTask extends AsyncTask<Void, Integer, Void> {

	public static final String CREATE_COMMENT = "CREATE_COMMENT";
	private static final String DEBUG = "CommentDBTask";

	private String taskType = "";
	private String comment = "";
	private int rate = 0;
	private Context cx = null;
	private DBOperationNeeder dbNeeder = null;

	/**
	 * dbNeeder must not be null, since its context is read right away.
	 */
	public CommentDBTask(DBOperationNeeder dbNeeder, String taskType) {
		this.dbNeeder = dbNeeder;
		this.cx = dbNeeder.getContext();
		this.taskType = taskType;
	}

	/**
	 * An AsyncTask executes only once, so each instance can save just one comment.
	 */
	public void createComment(String comment, int rate) {
		this.comment = comment;
		this.rate = rate;
		this.execute();
	}

	private WayPointComment saveCommentToWayPoint(DatabaseHelper dbHelper,
			WayPoint wp) {
		WayPointComment comment;
		try {

			// save the comment to the given way point
			comment = new WayPointComment();
			comment.setCommentText(this.comment).setCommentRate(rate)
					.setWaypoint(wp);

			// The timestamp is stored as milliseconds since the epoch.
			comment.setTimeStamp(Calendar.getInstance().getTime().getTime());
			dbHelper.getWaypointComment().create(comment);

			TourDBController tourController = TourDBController.getInstance();
			// The comment count rises only after the create succeeds. Any exception skips it and
			// returns null, which the caller ignores.
			tourController.updateCurrentTourCommentCount(true);

		}

		catch (Exception e) {
			comment = null;

		}
		return comment;
	}

	private void saveCommentToLastWayPoint() {
		// Every getHelper needs a matching releaseHelper; the finally ensures the release even
		// with no waypoint or after an error.
		DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper(cx
				.getApplicationContext());
		try {
			WayPoint wp = TourDBController.getInstance().getWaypointObject();
			// Without a waypoint nothing is saved, but the caller is still notified.
			if (wp != null) {
				saveCommentToWayPoint(dbHelper, wp);
			}
		} finally {
			OpenHelperManager.releaseHelper();
		}
	};

	@Override
	protected Void doInBackground(Void... params) {
		// Other task types do no work but still reach onPostExecute.
		if (taskType.equalsIgnoreCase(CREATE_COMMENT)) {
			saveCommentToLastWayPoint();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		// Runs on the UI thread and is called even after a failed save.
		if (dbNeeder != null) {
			dbNeeder.notifyFinish();
		}
	}
}
