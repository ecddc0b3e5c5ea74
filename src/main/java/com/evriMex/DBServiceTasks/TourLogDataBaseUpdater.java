/*
 * Writes one edited tour activity back to the local database off the UI thread, choosing the
 * TourDBController update method by the model's type code.
 */
package com.evriMex.DBServiceTasks;

import android.os.AsyncTask;

import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.TourActivitiesDataModel;

public class TourLogDataBaseUpdater extends AsyncTask<TourActivitiesDataModel, Integer, Void> {

	private static final String DEBUG ="TourLogDataBaseUpdater";
	@Override
	protected Void doInBackground(TourActivitiesDataModel... params) {
		
		TourActivitiesDataModel data = params[0];
		
		if (data != null) {
			// Type 0 is a POI, 1 a picture, 2 a shared location and 3 a comment, and the payload
			// must be of that class or the cast throws. Other codes and a null model do nothing,
			// and only the first argument is read.
			switch (data.getType()) {
			case 3:
				WayPointComment commentDb=(WayPointComment)data.getData();
				TourDBController.getInstance().updateCommentGeneral(commentDb);
				break;
			case 2:
				WayPointLocationShared shareDb=(WayPointLocationShared)data.getData();
				TourDBController.getInstance().updateLocationSharedGeneral(shareDb);
				break;
			case 1:
				WayPointPicture picDb=(WayPointPicture)data.getData();
				TourDBController.getInstance().updatePictureGeneral(picDb);
				break;
			case 0:
				WayPointPOI poiDb=(WayPointPOI)data.getData();
				TourDBController.getInstance().updatePOIGeneral(poiDb);
				break;
			default:
				break;
			}
			
			
		}
		
		return null;
	}

}
