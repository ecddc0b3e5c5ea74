/*
 * Loads the tour archive in the background and prunes it before handing it to the UI.
 * doInBackground reads every tour newest first, always keeps the first one, and deletes any other
 * tour whose state equals 4 through deleteTour. For each kept tour it starts a duration
 * calculation, then records the kept count in TourDBController. onPostExecute delivers the list,
 * or null on any failure, to the adaptor on the UI thread. deleteTour removes a tour's child rows
 * by waypoint ID range, then the waypoints, team members and the tour row.
 */
package com.evriMex.DBServiceTasks;

import android.os.AsyncTask;

import com.evriMex.Adabtors.TourArchieveDataRetrieverAdabtor;
import com.evriMex.Adabtors.TourStatisticsDataRetrieverAdaptor;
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
import com.evriMex.serviceModel.TourStatisticsDataModel;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import java.util.ArrayList;
import java.util.List;

public class TourArchiveDBTask extends
AsyncTask<Void, Integer, List<Tour>> implements TourStatisticsDataRetrieverAdaptor

{

	private static final String DEBUG = "TourArchiveDBTask";	
	/**
	 * Supplies the Context for the statistics tasks and receives the final list.
	 */
	private TourArchieveDataRetrieverAdabtor dataNeeder = null;


	public TourArchiveDBTask(TourArchieveDataRetrieverAdabtor dataNeeder)
	{
		this.dataNeeder = dataNeeder;
	}

	@Override
	protected List<Tour> doInBackground(Void... params)
	{
		List<Tour>  returnedData = null;
		List<Tour>  actualData = null;
		try
		{
			Dao<Tour, Object> tourDao = TourDBController.getInstance()
					.getTourDao();
			QueryBuilder<Tour, Object> qb = tourDao.queryBuilder();
			// Passing false sorts descending, so index 0 is the tour with the latest start date.
			qb.orderBy("tourStartDate", false);

			returnedData = tourDao.query(qb.prepare());	
			actualData = new ArrayList<Tour>();
			if (returnedData != null && returnedData.size() >= 1)
			{
				// The newest tour is kept even when its state is 4; only the older ones are
				// checked.
				actualData.add(returnedData.get(0));
				for (int i = 1; i < returnedData.size(); i++) 
				{
					Tour tour = returnedData.get(i);
					if (tour.getTourState() == 4)
					{
						deleteTour(tour);
					}
					else
					{
						actualData.add(tour);
					}
				}					
				for (Tour tourTmp : actualData) 
				{
					// This task acts as the statistics adaptor, whose callback below does nothing;
					// only the setTourDurationTime side effect on each kept tour matters here.
					TourStatisticsDBTask task = new TourStatisticsDBTask(this, this.dataNeeder.getContext());		
					task.setTourDurationTime(tourTmp);
				}
			}		
			// Runs after the deletions, so the stored count equals the kept list size, for example
			// 5 tours with 2 in state 4 give a count of 3.
			TourDBController.getInstance().setToursCount(actualData.size());
		}
		catch (Exception e)
		{
			// Any exception during loading, pruning or statistics yields null, which is still
			// passed to setRetrievedData.
			actualData = null;
		}
		return actualData;
	}

	@Override
	protected void onPostExecute(List<Tour> result) {	
		// Runs on the UI thread after doInBackground finishes.
		this.dataNeeder.setRetrievedData(result);
		super.onPostExecute(result);

	}

	@Override
	public void setREtrievedData(TourStatisticsDataModel data) {

	}

	/**
	 * The function deletes tour data from all dependent tables
	 * 
	 * @param tourDB the tour to delete
	 */
	private void deleteTour(Tour tourDB)
	{
		TourDBController tourDBController;
		if (tourDB != null)
		{
			tourDBController = TourDBController.getInstance();
			// When the tour has no waypoint bounds, nothing is deleted, including the tour row
			// itself.
			BoundedRange waypointsBounds = tourDBController.getWayPointsBoundsForTour(tourDB);

			if (waypointsBounds != null)
			{
				// Each table gets its own try block, so a failure in one table does not stop the
				// deletions after it; children go first and the waypoints and tour row go last.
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
					// The waypoint table is filtered on its waypointID column, while the child
					// tables use waypoint_id.
					deleteBuilder.where().ge("waypointID", waypointsBounds.getMinValue()).and()
					.le("waypointID", waypointsBounds.getMaxValue());
					wpDao.delete(deleteBuilder.prepare());
				}
				catch (Exception e)
				{

				}
				// Team members are removed by tour ID rather than by waypoint range, and this call
				// sits outside any try block here.
				TourDBController.getInstance().DeleteTeamMembers("tourID", tourDB.getTourID());



				try
				{
					Dao<Tour, Object> tourDao = tourDBController.getTourDao();
					tourDao.delete(tourDB);
					// The shared tour count is decremented only if the delete call did not throw.
					TourDBController.getInstance().updateToursCount(false);
				}
				catch (Exception e)
				{

				}

			}
		}
	}
}
