/*
 * Draws a tour route as a red line over a map, leaving gaps where a waypoint's status says the
 * segment after it should not be drawn. On each draw, getPathToDraw projects points to screen
 * pixels from pointsArray. constructWayPointsToPointsArray builds that array once and also records
 * the route's bounding box in microdegrees. Gaps apply only when auto GPS was on at construction.
 * The activity-list helpers compute the same kind of points from grouped activities, where a
 * group's draw flag depends on the first and last waypoint statuses inside it; draw renders only
 * data passed through the waypoint constructor.
 */
package com.evriMex;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.location.Location;

import com.evriMex.Entities.WayPoint;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.serviceModel.PathPointData;
import com.evriMex.serviceModel.TourActivitiesDataModel;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class MapPathOverlay extends Overlay {
	private List<TourActivitiesDataModel> groupedData = null;
	List<WayPoint> waypointsData = null;
	private Path path = null;

	// Defines top left hand corner of viewable map and bottom right hand corner
	public long minLatitude = Integer.MAX_VALUE;
	/**
	 * These bounds are filled in microdegrees by constructWayPointsToPointsArray; an empty
	 * waypoint list leaves the sentinel values in place.
	 */
	public long maxLatitude = Integer.MIN_VALUE;
	public long minLongitude = Integer.MAX_VALUE;
	public long maxLongitude = Integer.MIN_VALUE;

	private boolean isAutoGPs = false;
	private boolean isPathGot = false;
	private ArrayList<PathPointData> pointsArray = null;

	public MapPathOverlay(List<TourActivitiesDataModel> data) {
		super();
		groupedData = data;
		// Read once here, so later changes to the auto GPS setting do not affect this overlay.
		isAutoGPs = TourDBController.getInstance().isAutoGPS();
	}

	public MapPathOverlay(List<WayPoint> data, boolean returnArray) {
		super();
		waypointsData = data;
		isAutoGPs = TourDBController.getInstance().isAutoGPS();
	}

	@Override
	public void draw(Canvas canvas, MapView mapView, boolean shadow) {
		if (waypointsData != null) {
			// Locks the list so code synchronizing on the same list cannot change it mid-draw; an
			// empty list draws nothing.
			synchronized (waypointsData) {
				if (waypointsData.size() > 0) {
					Paint mPaint = new Paint();
					mPaint.setDither(true);
					mPaint.setColor(Color.RED);
					mPaint.setStyle(Paint.Style.STROKE);
					mPaint.setAntiAlias(true);
					mPaint.setStrokeWidth(3);
					// The path is rebuilt on every draw because pixel positions change with pan
					// and zoom.
					path = getPathToDraw(mapView);
					canvas.drawPath(path, mPaint);
				}
			}
		}
		super.draw(canvas, mapView, shadow);
	}

	private GeoPoint convertToGeoPoint(WayPoint currData) {
		// Degrees are multiplied by 1E6 and truncated to int microdegrees, so 12.5 becomes
		// 12500000.
		GeoPoint tmpGeoPoint = new GeoPoint(
				(int) (currData.getLocationLat() * 1E6),
				(int) (currData.getLocationLong() * 1E6));
		return tmpGeoPoint;
	}

	private boolean willDrawToNext(WayPoint currentData) {
		if (currentData != null) {
			int type = currentData.getWaypointStatus();
			// Statuses 1 and 5 break the line after this waypoint; a null waypoint or any other
			// status keeps it.
			if (type == 1
					|| type == 5) {
				return false;
			}
		}
		return true;
	}

	private void constructWayPointsToPointsArray() {
		// The array is built only on the first call and later calls return at once, so waypoints
		// added afterwards never reach the path.
		if (pointsArray == null) {
			pointsArray = new ArrayList<PathPointData>();
		} else {
			return;
		}
		long lat = 0;
		long lon = 0;
		int counter = 0;
		for (WayPoint currData : waypointsData) {

			GeoPoint currPoint = convertToGeoPoint(currData);
			// Seeds the bounds with the first point, so the sentinels do not survive a non-empty
			// list.
			if (counter == 0) {
				maxLatitude = currPoint.getLatitudeE6();
				minLatitude = currPoint.getLatitudeE6();
				maxLongitude = currPoint.getLongitudeE6();
				minLongitude = currPoint.getLongitudeE6();
			}

			lat = currPoint.getLatitudeE6();
			lon = currPoint.getLongitudeE6();

			maxLatitude = Math.max(lat, maxLatitude);
			minLatitude = Math.min(lat, minLatitude);
			maxLongitude = Math.max(lon, maxLongitude);
			minLongitude = Math.min(lon, minLongitude);

			boolean isDrawToNext = true;
			if (isAutoGPs) {
				isDrawToNext = willDrawToNext(currData);
			}
			PathPointData newRecord = new PathPointData(currPoint, isDrawToNext);
			pointsArray.add(newRecord);
			counter++;
		}
	}

	private GeoPoint convertToGeoPoint(TourActivitiesDataModel currData) {
		Location tmpLocation = currData.getLocation();
		GeoPoint tmpGeoPoint = new GeoPoint(
				(int) (tmpLocation.getLatitude() * 1E6),
				(int) (tmpLocation.getLongitude() * 1E6));
		return tmpGeoPoint;
	}

	private boolean willDrawToNext(TourActivitiesDataModel currentData) {
		if (currentData != null) {
			int type = currentData.getType();
			// Only group type 5 is inspected; its data is a list of child activities.
			switch (type) {
			case 5:
				List<TourActivitiesDataModel> data = (List<TourActivitiesDataModel>) currentData
						.getData();
				int minIndex = -1;
				int minType = -1;
				int maxType = -1;
				int counter = 0;
				// Among type 4 children with status 3, 6, 1 or 5, keeps the first status in
				// minType and the last in maxType; for example, statuses 3, 2, 5 give minType 3
				// and maxType 5, so the group returns false.
				for (TourActivitiesDataModel activity : data) {
					if (activity != null) {
						if (activity.getType() == 4) {
							WayPointStatus wpStatus = (WayPointStatus) activity
									.getData();
							int type1 = wpStatus.getStatus();
							if (type1 == 3
									|| type1 == 6
									|| type1 == 1
									|| type1 == 5) {
								if (minIndex < 0) {
									minIndex = counter;
									minType = type1;
								}
								maxType = type1;
							}
						}
					}
					counter++;
				}
				// A group starting at 1 or 5 keeps drawing if it ends at 3 or 6 and stops if it
				// ends at 1; one starting at 3 or 6 keeps drawing only if it also ends at 3 or 6;
				// unlisted pairs, and groups with no matching children, fall through to true.
				if ((minType == 1 || minType == 5)
						&& (maxType == 3 || maxType == 6)) {
					return true;
				} else if ((minType == 1 || minType == 5)
						&& maxType == 1) {
					return false;
				} else if ((minType == 3 || minType == 6)
						&& (maxType == 3 || maxType == 6)) {
					return true;
				} else if ((minType == 3 || minType == 6)
						&& (maxType == 1 || maxType == 5)) {
					return false;
				} else if (minType < 0 && maxType < 0) {
					return true;
				}
			}
		}
		return true;
	}

	private Path getPathToDraw(MapView mapView) {
		Projection projection = mapView.getProjection();
		Path path = new Path();
		// The first waypoint is where the pen starts, so the loop's first lineTo goes to that same
		// point.
		GeoPoint start = convertToGeoPoint(waypointsData.get(0));
		Point startPt = new Point();
		projection.toPixels(start, startPt);

		path.moveTo(startPt.x, startPt.y);
		GeoPoint nextPoint = null;
		boolean isDrawToNext = true;
		int counter = 0;
		constructWayPointsToPointsArray();
		for (PathPointData currPoint : pointsArray) {
			nextPoint = currPoint.getPoint();
			Point nxtPt = new Point();
			projection.toPixels(nextPoint, nxtPt);
			// isDrawToNext still holds the previous point's flag, so a false flag skips the
			// segment into this point and just moves the pen here.
			if (isDrawToNext) {
				path.lineTo(nxtPt.x, nxtPt.y);
			} else {
				path.addPath(path);
				path.moveTo(nxtPt.x, nxtPt.y);
			}
			isDrawToNext = currPoint.isDrawToNext();
			counter++;
		}
		return path;
	}

	private void constructPointsArray() {
		if (pointsArray == null) {
			pointsArray = new ArrayList<PathPointData>();
		} else {
			return;
		}
		boolean isDrawToNext = true;
		int counter = 0;
		for (TourActivitiesDataModel currData : groupedData) {
			GeoPoint currPoint = convertToGeoPoint(currData);
			// Type 4 with status 1 or 5 turns drawing off and 3 or 6 turns it back on; other
			// statuses and types carry the previous flag forward.
			if (isAutoGPs) {
				if (currData
						.getType() == 5) {
					isDrawToNext = willDrawToNext(currData);
				} else if (currData
						.getType() == 4) {
					WayPointStatus status = (WayPointStatus) currData.getData();
					if (status.getStatus() == 1
							|| status.getStatus() == 5)
						isDrawToNext = false;
					else if (status.getStatus() == 3
							|| status.getStatus() == 6)
						isDrawToNext = true;
				}
			} else {
				isDrawToNext = true;
			}

			counter++;
			PathPointData newRecord = new PathPointData(currPoint, isDrawToNext);
			pointsArray.add(newRecord);
		}
	}

}
