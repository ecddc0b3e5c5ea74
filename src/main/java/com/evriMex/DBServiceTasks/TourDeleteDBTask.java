/*
 * Deletes one tour and all its dependent rows on a background thread, then reports back to an
 * adaptor on the UI thread. doInBackground derives the tour's waypoint ID range and deletes
 * matching weather, shared-location, POI, comment, picture and status rows, then the waypoints,
 * team members and the tour row. It always returns 0, which onPostExecute forwards to the adaptor
 * when one was given.
 */
package com.evriMex.DBServiceTasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.evriMex.Adabtors.DeleteTourAdaptor;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.Entities.Weather;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.BoundedRange;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;

public class TourDeleteDBTask extends AsyncTask<Tour, Integer, Integer>

{

	private static final String DEBUG = "TourDeleteDBTask";	
	private DeleteTourAdaptor deleteNeeder = null;
	private ProgressDialog processDialog = null;
	private Context cx = null;
	/**
	 * A null deleteNeeder is allowed; no callback is made in that case.
	 */
	public TourDeleteDBTask(Context cx, DeleteTourAdaptor deleteNeeder,
			ProgressDialog processDialog)
	{
		this.deleteNeeder =  deleteNeeder;
		this.processDialog = processDialog;
		this.cx = cx;
	}

	@Override
	protected Integer doInBackground(Tour... params)
	{
		// Only the first argument is deleted, and execute must pass at least one Tour or indexing
		// the empty array throws.
		Tour tourDB = params[0];
		TourDBController tourDBController;
		if (tourDB != null)
		{
			tourDBController = TourDBController.getInstance();
			// Without waypoint bounds the method skips every deletion, including the tour row, and
			// still returns 0.
			BoundedRange waypointsBounds = tourDBController.getWayPointsBoundsForTour(tourDB);

			if (waypointsBounds != null)
			{
				// Each delete sits in its own try block so one failing table does not stop the
				// rest; dependent rows are removed before the waypoints and the tour.
				try
				{
					Dao<Weather, Object> weatherDao = tourDBController.getWeatherDao();
					DeleteBuilder<Weather, Object> deleteBuilder = weatherDao.deleteBuilder();
					deleteBuilder.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue());
					weatherDao.delete(deleteBuilder.prepare());
				}
				catch (Exception e)
				{

				}

				try
				{
					Dao<WayPointLocationShared, Object> sharedDao = tourDBController.getSharedDao();
					DeleteBuilder<WayPointLocationShared, Object> deleteBuilder = sharedDao.deleteBuilder();
					deleteBuilder.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue());
					sharedDao.delete(deleteBuilder.prepare());

				}
				catch (Exception e)
				{

				}

				try
				{
					Dao<WayPointPOI, Object> poiDao = tourDBController.getPOIDao();
					DeleteBuilder<WayPointPOI, Object> deleteBuilder = poiDao.deleteBuilder();
					deleteBuilder.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue());
					poiDao.delete(deleteBuilder.prepare());

				}
				catch (Exception e)
				{

				}

				try
				{
					Dao<WayPointComment, Object> commentDao = tourDBController.getCommentDao();
					DeleteBuilder<WayPointComment, Object> deleteBuilder = commentDao.deleteBuilder();
					deleteBuilder.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue());
					commentDao.delete(deleteBuilder.prepare());

				}
				catch (Exception e)
				{

				}

				try
				{
					Dao<WayPointPicture, Object> pictureDao = tourDBController.getPictureDao();
					DeleteBuilder<WayPointPicture, Object> deleteBuilder = pictureDao.deleteBuilder();
					deleteBuilder.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue());
					pictureDao.delete(deleteBuilder.prepare());
				}
				catch (Exception e)
				{

				}
				try
				{
					Dao<WayPointStatus, Object> statusDao = tourDBController.getWaypointStatusDao();
					DeleteBuilder<WayPointStatus, Object> deleteBuilder = statusDao.deleteBuilder();
					deleteBuilder.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue());
					statusDao.delete(deleteBuilder.prepare());
				}
				catch (Exception e)
				{

				}
				try
				{
					Dao<WayPoint, Object> wpDao = tourDBController.getWaypointDao();
					DeleteBuilder<WayPoint, Object> deleteBuilder = wpDao.deleteBuilder();
					// The waypoint table uses the waypointID column, unlike the waypoint_id column
					// of the child tables.
					deleteBuilder.where().ge("waypointID", waypointsBounds.getMinValue()).and()
					.le("waypointID", waypointsBounds.getMaxValue());
					wpDao.delete(deleteBuilder.prepare());
				}
				catch (Exception e)
				{

				}
				// Removes team members by tour ID before the tour row itself is deleted.
				TourDBController.getInstance().DeleteTeamMembers("tourID", tourDB.getTourID());



				try
				{
					Dao<Tour, Object> tourDao = tourDBController.getTourDao();
					tourDao.delete(tourDB);
					// The tour count is decremented only if the tour delete did not throw.
					TourDBController.getInstance().updateToursCount(false);
				}
				catch (Exception e)
				{

				}

			}
		}
		// The result is 0 whether or not anything was deleted, so callers cannot tell success from
		// a skipped or failed delete.
		return 0;
	}

	@Override
	protected void onPostExecute(Integer result) {
		if(this.deleteNeeder != null)
		{
			// Called on the UI thread once the background work has finished.
			this.deleteNeeder.postDeleteAction(result);
		}
		super.onPostExecute(result);
	}


}
