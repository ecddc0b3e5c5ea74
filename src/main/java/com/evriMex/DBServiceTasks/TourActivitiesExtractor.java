/*
 * Builds one combined, display-ready activity log for a single tour from its waypoint status,
 * comment, shared-location, picture and POI rows. doWork loads the tour and its waypoints, then
 * turns their first and last waypoint IDs into an inclusive ID range. It queries each of the five
 * tables for rows in that range and wraps every row in a TourActivitiesDataModel with a type code,
 * title, timestamp and coordinates. The list is handed to the listener and also returned, grouped
 * by kind in that query order rather than sorted by time. The waypoint list fetched in doWork is
 * kept in a field and reused to look up coordinates for every entry.
 */
package com.evriMex.DBServiceTasks;

import android.app.Activity;
import android.content.Context;

import jalteVia.JalteVia;

import com.evriMex.Entities.DatabaseHelper;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.R;
import com.evriMex.TourActivitiesDataListener;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.BoundedRange;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.QueryBuilder;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TourActivitiesExtractor
{
	private static final String		debug				= "TOURLOG_FETCHER";

	/**
	 * Receives the finished list; doWork also casts it to Activity to obtain the ORMLite helper,
	 * so it must be an Activity instance.
	 */
	private TourActivitiesDataListener	activity;
	private int							tourID;
	private boolean						isTourUploaded	= false;
	/**
	 * Filled by doWork and passed to the listener along with the activities, so the caller gets
	 * the waypoints without a second query.
	 */
	private List<WayPoint>			waypointsData	= null;
	/**
	 * Used only to resolve localized title strings.
	 */
	private Context					cx						= null;

	public TourActivitiesExtractor(Context cx, TourActivitiesDataListener activity, int tourID)
	{
		this.activity = activity;
		this.tourID = tourID;
		this.cx = cx;
	}

	/**
	 * Must run after construction; it does blocking database reads and calls the listener on the
	 * calling thread before returning.
	 */
	public List<TourActivitiesDataModel> doWork()
	{
		// Every exit path, including the early return, passes through the finally block that
		// releases this helper.
		DatabaseHelper dbHelper = (DatabaseHelper) OpenHelperManager.getHelper((Activity) activity);

		List<TourActivitiesDataModel> activityList = new ArrayList<TourActivitiesDataModel>();

		try
		{
			Dao<WayPointStatus, Object> wpStatusDao = TourDBController.getInstance().getWaypointStatusDao();
			Dao<WayPointComment, Object> wpCommentDao = dbHelper.getWaypointComment();
			Dao<WayPointLocationShared, Object> wpLSDao = dbHelper.getWaypointLocationShared();
			Dao<WayPointPicture, Object> wpPicDao = dbHelper.getWaypointPicture();
			Dao<WayPointPOI, Object> wpPoiDao = dbHelper.getWaypointPOI();
			Dao<WayPoint, Object> wpDao = TourDBController.getInstance().getWaypointDao();

			List<WayPointStatus> status = null;
			List<WayPointComment> comment = null;
			List<WayPointLocationShared> ls = null;
			List<WayPointPicture> pictures = null;
			List<WayPointPOI> pois = null;
			wpDao.queryBuilder();

			QueryBuilder<WayPointStatus, Object> qbStatus = wpStatusDao.queryBuilder();
			QueryBuilder<WayPointComment, Object> qbComment = wpCommentDao.queryBuilder();
			QueryBuilder<WayPointLocationShared, Object> qbLS = wpLSDao.queryBuilder();
			QueryBuilder<WayPointPicture, Object> qbPicture = wpPicDao.queryBuilder();
			QueryBuilder<WayPointPOI, Object> qbPoi = wpPoiDao.queryBuilder();
			Tour tourDB = null;
			tourDB = new Tour();
			tourDB.setTourID(tourID);
			// A missing tour leaves waypointsBounds null, which leads to the early return with an
			// empty list and a null waypoint list.
			tourDB = TourDBController.getInstance().getTourByTourID(tourID);

			if (tourDB != null)
			{
				this.isTourUploaded = tourDB.isTourIsUpload();
			}
			BoundedRange waypointsBounds = null;
			if (tourDB != null)
			{
				this.waypointsData = TourDBController.getInstance().getWayPointsForTour(tourDB.getTourID());

				// The range comes from the first and last entries as returned; for example,
				// waypoints 40, 41 and 45 give the range 40..45, and every child row with
				// waypoint_id from 40 to 45 inclusive is read.
				if (this.waypointsData != null && this.waypointsData.size() > 0)
				{
					waypointsBounds = new BoundedRange();
					waypointsBounds.setMinValue(this.waypointsData.get(0).getWaypointID());
					waypointsBounds.setMaxValue(this.waypointsData.get(this.waypointsData.size() - 1).getWaypointID());
				}
			}

			if (waypointsBounds == null)
			{
				// no waypoints for this tour, so there are no activities to list
				this.activity.onRetrievedData(activityList, this.waypointsData);
				// Returning here inside the try still runs the finally block, so the helper is
				// released and the listener is called exactly once.
				return activityList;
			}

			qbStatus.setWhere(qbStatus.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue()));
			// Each table is queried with the same inclusive ge/le range on its waypoint_id column.
			status = wpStatusDao.query(qbStatus.prepare());
			
			/**
			 * set the status list
			 */
			for (Iterator<WayPointStatus> statusIt = status.iterator(); statusIt.hasNext();)
			{
				WayPointStatus currWpStatus = statusIt.next();
				TourActivitiesDataModel currActivity = new TourActivitiesDataModel();
				currActivity.setData(currWpStatus);
				currActivity.setTimestamp(currWpStatus.getTimestamp());
				// Type codes per source: status 4, comment 3, shared location 2, picture 1, POI 0.
				currActivity.setType(4);

				// Status values 1 and 5 both map to the paused title, and 3 and 6 both map to
				// resumed; any other value leaves the title unset.
				switch (currWpStatus.getStatus())
				{
				case 1:
					currActivity.setTitle(this.cx.getResources().getString(R.string.tour_log_tour_paused));
					break;
				case 2:
					currActivity.setTitle(this.cx.getResources().getString(R.string.tour_log_tour_ended));
					break;
				case 3:
				case 6:
					currActivity.setTitle(this.cx.getResources().getString(R.string.tour_log_tour_resumed));
					break;
				case 4:
					currActivity.setTitle(this.cx.getResources().getString(R.string.tour_log_tour_started));
					break;
				case 5:
					currActivity.setTitle(this.cx.getResources().getString(R.string.tour_log_tour_paused));
					break;
				default:
					break;
				}
				WayPoint wp = currWpStatus.getWaypoint();

				currActivity.setWaypointID(wp.getWaypointID());
				currActivity.setTourID(this.tourID);
				currActivity.setTourUploaded(this.isTourUploaded);

				// Looks up the coordinates by waypoint ID, so the waypoint ID must be set before
				// this call.
				setLocationToTourActivity(this.waypointsData, currActivity);				
				activityList.add(currActivity);
			}
			/**
			 * set the comment list
			 */
			qbComment.setWhere(qbComment.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue()));
			comment = wpCommentDao.query(qbComment.prepare());
			for (Iterator<WayPointComment> commentIt = comment.iterator(); commentIt.hasNext();)
			{
				WayPointComment currComment = commentIt.next();

				{
					TourActivitiesDataModel currActivity = new TourActivitiesDataModel();
					currActivity.setData(currComment);
					String commentText = currComment.getCommentText();
					String title = commentText;
					// check if it is null
					if (JalteVia.stringIsNullOrEmpty(commentText))
					{
						if (!currComment.isManualWayPoint())
						{
							title = this.cx.getResources().getString(R.string.tour_log_Comment_title);
							currActivity.setTitle(title);
						}
						else
						{
							title = this.cx.getResources().getString(R.string.tour_log_manual_waypoint_title);
							currActivity.setTitle(title);
						}
					}
					else
					{
						title = getTextToView(commentText);
						currActivity.setTitle(title);
					}

					currActivity.setTimestamp(currComment.getTimeStamp());
					currActivity.setType(3);

					WayPoint wp = currComment.getWaypoint();
					currActivity.setWaypointID(wp.getWaypointID());
					currActivity.setTourID(this.tourID);
					currActivity.setTourUploaded(this.isTourUploaded);
					setLocationToTourActivity(this.waypointsData, currActivity);					
					activityList.add(currActivity);

				}
			}
			/**
			 * set the ls list
			 */
			qbLS.setWhere(qbLS.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue()));
			// Shared-location entries take their title from the share comment, falling back to a
			// fixed title when it is null or empty.
			ls = wpLSDao.query(qbLS.prepare());
			for (Iterator<WayPointLocationShared> lsIt = ls.iterator(); lsIt.hasNext();)
			{
				WayPointLocationShared currLs = lsIt.next();
				{
					TourActivitiesDataModel currActivity = new TourActivitiesDataModel();
					currActivity.setData(currLs);
					currActivity.setTimestamp(currLs.getLocationSharedTimeStamp());
					currActivity.setType(2);
					WayPoint wp = currLs.getWaypoint();
					currActivity.setWaypointID(wp.getWaypointID());
					currActivity.setTourID(this.tourID);
					currActivity.setTourUploaded(this.isTourUploaded);
					setLocationToTourActivity(this.waypointsData, currActivity);
					String title = null;
					String commentText = currLs.getLocationSharedComment();
					if (JalteVia.stringIsNullOrEmpty(commentText))
					{
						title = this.cx.getResources().getString(R.string.tour_log_location_shared_title);
						currActivity.setTitle(title);
					}
					else
					{
						title = getTextToView(commentText);
						currActivity.setTitle(title);
					}
					activityList.add(currActivity);
				}
			}
			/**
			 * set the picture list
			 */
			qbPicture.setWhere(qbPicture.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue()));
			// Picture entries follow the same title rule using the picture comment.
			pictures = wpPicDao.query(qbPicture.prepare());
			for (Iterator<WayPointPicture> picturesIt = pictures.iterator(); picturesIt.hasNext();)
			{
				WayPointPicture currPicture = picturesIt.next();
				{
					TourActivitiesDataModel currActivity = new TourActivitiesDataModel();
					currActivity.setData(currPicture);
					currActivity.setTimestamp(currPicture.getPictureTimeStamp());
					String title = null;
					String commentText = currPicture.getPictureComment();
					if (JalteVia.stringIsNullOrEmpty(commentText))
					{
						title = this.cx.getResources().getString(R.string.tour_log_picture_title);
						currActivity.setTitle(title);
					}
					else
					{
						title = getTextToView(commentText);
						currActivity.setTitle(title);
					}
					currActivity.setType(1);
					WayPoint wp = currPicture.getWaypoint();
					currActivity.setWaypointID(wp.getWaypointID());
					currActivity.setTourID(this.tourID);
					currActivity.setTourUploaded(this.isTourUploaded);
					setLocationToTourActivity(this.waypointsData, currActivity);					
					activityList.add(currActivity);
				}
			}
			/**
			 * set the POI list
			 */
			qbPoi.setWhere(qbPoi.where().ge("waypoint_id", waypointsBounds.getMinValue()).and()
					.le("waypoint_id", waypointsBounds.getMaxValue()));
			pois = wpPoiDao.query(qbPoi.prepare());
			for (Iterator<WayPointPOI> poisIt = pois.iterator(); poisIt.hasNext();)
			{
				WayPointPOI currPoi = poisIt.next();
				{
					TourActivitiesDataModel currActivity = new TourActivitiesDataModel();
					currActivity.setData(currPoi);
					currActivity.setTimestamp(currPoi.getPOITimeStamp());
					// POI titles always go through getTextToView, so a null or empty POI name
					// yields an empty title rather than a fallback string.
					currActivity.setTitle(getTextToView(currPoi.getPOIName()));
					currActivity.setType(0);
					WayPoint wp = currPoi.getWaypoint();
					currActivity.setWaypointID(wp.getWaypointID());
					currActivity.setTourID(this.tourID);
					currActivity.setTourUploaded(this.isTourUploaded);
					setLocationToTourActivity(this.waypointsData, currActivity);					
					activityList.add(currActivity);
				}
			}
		}
		catch (SQLException e)
		{

		}
		finally
		{
			// Matches the getHelper call above.
			OpenHelperManager.releaseHelper();
		}
		// On a SQLException the list still holds every entry built before the failure, and that
		// partial list is delivered.
		this.activity.onRetrievedData(activityList, this.waypointsData);
		return activityList;
	}

	/**
	 * Does a linear scan of the tour's waypoints; the first waypoint with a matching ID supplies
	 * the location, and a null or empty list or no match leaves the location unset.
	 */
	private void setLocationToTourActivity(List<WayPoint> data,
			TourActivitiesDataModel currActivity)
	{
		if (data != null && data.size() > 0)
		{
			if (currActivity != null)
			{
				for (Iterator<WayPoint> it = data.iterator(); it.hasNext();)
				{
					WayPoint wp = it.next();
					if(wp.getWaypointID() == currActivity.getWaypointID())
					{
						// Arguments are passed longitude first, then latitude.
						currActivity.setLocation(wp.getLocationLong(), wp.getLocationLat());
						break;
					}
				}
			}
		}
	}

	/**
	 * Turns text into a short display title: null or empty gives "", and anything longer than 20
	 * characters is cut.
	 */
	private String getTextToView(String commentText)
	{
		String resultString = "";

		if (!JalteVia.stringIsNullOrEmpty(commentText))
		{

			// A 25-character comment becomes its first 20 characters followed by the etc_text
			// string; a comment of exactly 20 characters is returned unchanged.
			if (commentText.length() > 20)
			{
				resultString = commentText.substring(0, 20);
				resultString += this.cx.getResources().getString(R.string.etc_text);
			}
			else
			{
				resultString = commentText;
			}
		}

		return resultString;
	}

}
