/*
 * Deletes one tour item off the UI thread through TourDBController. The item may be a point of
 * interest, a picture, a shared location or a comment. If the item belongs to the currently active
 * tour, the matching statistics counter is also decremented.
 */
package com.evriMex.DBServiceTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.TourActivitiesDataModel;

public class DeleterFromDBTask extends AsyncTask<TourActivitiesDataModel, Integer, Void> {
	private static final String DEBUG = "DeleterFromDBTask,TOUR_LOG";

	private Context cx = null;

	public DeleterFromDBTask(Context cx) {
		this.cx = cx;
	}


	@Override
	protected Void doInBackground(TourActivitiesDataModel... params) {

		// Only the first argument is read, so calling execute() with no arguments throws on this
		// index.
		TourActivitiesDataModel data = params[0];
		if (data != null) {
			TourDBController tourDBController = TourDBController.getInstance();

			WayPointPOI poiDB;
			WayPointPicture pictureDB;
			WayPointLocationShared sharedDB;
			WayPointComment commentDB;

			// Items from older tours are deleted without touching counters, because the counters
			// describe only the active tour.
			int CurrentActiveTourID = tourDBController.getTourID();


			// The type code chooses both the cast of getData() and the counter; any code other
			// than 0 to 3 deletes nothing.
			switch (data.getType()) {
				case 0: // POI
					poiDB = (WayPointPOI) data.getData();
					tourDBController.deletePOI(poiDB);
					if (data.getTourID() == CurrentActiveTourID)
						tourDBController.updateCurrentTourPOICount(false);

					break;

				case 1: // picture
					pictureDB = (WayPointPicture) data.getData();
					tourDBController.deletePicture(pictureDB);
					if (data.getTourID() == CurrentActiveTourID)
						tourDBController.updateCurrentTourPictureCount(false);


					break;

				case 2: // location shared
					sharedDB = (WayPointLocationShared) data.getData();
					tourDBController.deleteLocationShared(sharedDB);
					if (data.getTourID() == CurrentActiveTourID)
						tourDBController.updateCurrentTourShareCount(false);


					break;

				case 3: // comment
					commentDB = (WayPointComment) data.getData();
					tourDBController.deleteComment(commentDB);
					if (data.getTourID() == CurrentActiveTourID) {
						// A comment flagged as a manual way point was counted as a manual way
						// point when it was saved, so it is uncounted the same way.
						if (commentDB.isManualWayPoint() == true)
							tourDBController.updateCurrentTourManualWayPointCount(false);
						else
							tourDBController.updateCurrentTourCommentCount(false);
					}
					Log.d(DEBUG, "DELETING COMMENT");
					break;

			}
		}
		return null;
	}


}
