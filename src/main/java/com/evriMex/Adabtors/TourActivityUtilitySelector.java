/*
 * Turns a TourActivitiesDataModel into its display form: getActivityIcon picks an icon Drawable
 * from the entry's numeric type and payload fields, and updateActivityTitle writes a title back
 * into the same model. Both switch on getType and cast getData to the payload class tied to that
 * type (0 POI, 1 picture, 2 location shared, 3 comment, 4 status), so type and payload must agree
 * or the cast throws a ClassCastException. The two methods share no state and can be called in any
 * order.
 */
package com.evriMex.Adabtors;

import android.content.Context;
import android.graphics.drawable.Drawable;

import jalteVia.JalteVia;

import com.evriMex.Entities.WayPointComment;
import com.evriMex.Entities.WayPointLocationShared;
import com.evriMex.Entities.WayPointPOI;
import com.evriMex.Entities.WayPointPicture;
import com.evriMex.Entities.WayPointStatus;
import com.evriMex.R;
import com.evriMex.serviceModel.TourActivitiesDataModel;

public class TourActivityUtilitySelector {
	
	/**
	 * Returns null for any type outside 0 to 5, for a POI whose source is not 0 to 4, and for a
	 * status value outside 1 to 6, so callers must handle a null Drawable.
	 */
	public static Drawable getActivityIcon(Context cx,TourActivitiesDataModel currentData)
	{
		Drawable currActivityIcon=null;
		switch (currentData.getType()) {
		case 0: // logged POI
		{
			 WayPointPOI tmp=(WayPointPOI)currentData.getData();
			 
			 int poiSource=tmp.getPOISource();
			 
			 // A POI type string equal to "1", case ignored, marks the POI as taken online; a null
			 // type counts as not online. This flag only affects source 3.
			 boolean isOnlineTaken=false;
			 if(tmp.getPOIType()!=null && tmp.getPOIType().equalsIgnoreCase("1"))
				 isOnlineTaken=true;
			 // The gray icon is kept only for source 3 when the POI is not online-taken: source 3
			 // with type "0" yields cmt_icon_gray, while source 3 with type "1" switches to the
			 // source-3 drawable.
			 int resourceID=R.drawable.cmt_icon_gray;
			if(poiSource==0)
			{
				resourceID=R.drawable.foursquare;
				currActivityIcon=cx.getResources().getDrawable(resourceID);
			}
			else if(poiSource==1)
		    {
				resourceID=R.drawable.wiki;
		    	currActivityIcon=cx.getResources().getDrawable(resourceID);
		    }
		    else if(poiSource==3)
		    {
		    	if(isOnlineTaken)
		    		resourceID=R.drawable.gowalla;
		    	currActivityIcon=cx.getResources().getDrawable(resourceID);
		    }
		    else if(poiSource==2)
		    {
		    	resourceID=R.drawable.qype;
		    	currActivityIcon=cx.getResources().getDrawable(resourceID);
		    }
		    else if (poiSource == 4)
			{
				resourceID=R.drawable.yelp;
				currActivityIcon=cx.getResources().getDrawable(resourceID);
			}
		}
		break;
		case 1: // picture taken
		{	
		currActivityIcon=cx.getResources().getDrawable(R.drawable.log_picture);
		}
		break;
		case 2: // location shared
		{
			currActivityIcon=cx.getResources().getDrawable(R.drawable.log_loc_shared);
		}
		break;
		case 3: // comment recorded
		{
			// Both branches load log_comment, so manual and automatic comment waypoints get the
			// same icon here.
			boolean IsManual=((WayPointComment)currentData.getData()).isManualWayPoint();
			if(IsManual)
			{
				currActivityIcon=cx.getResources().getDrawable(R.drawable.log_comment);
			}
			else
			{
				currActivityIcon=cx.getResources().getDrawable(R.drawable.log_comment);
			}
		}
		break;
		case 4: // tour status switched
		{
			// Each of the status values 1 to 6 has its own drawable (start, finish, pause, battery
			// pause, continue, auto-continue by resource name); any other value leaves the icon
			// null.
			int status=((WayPointStatus)currentData.getData()).getStatus();
			if(status==4)
			{
				currActivityIcon=cx.getResources().getDrawable(R.drawable.log_start);
			}
			else if(status==2)
			{
				currActivityIcon=cx.getResources().getDrawable(R.drawable.log_finish);
			}
			else if(status==1)
			{
				currActivityIcon=cx.getResources().getDrawable(R.drawable.pause_disabled2);
			}
			else if(status==5)
			{
				currActivityIcon=cx.getResources().getDrawable(R.drawable.pause_battery_disabled);
			}
			else if(status==3)
			{
				currActivityIcon=cx.getResources().getDrawable(R.drawable.log_continue);
			}
			else if(status==6)
			{
				currActivityIcon=cx.getResources().getDrawable(R.drawable.log_auto_continue);
			}
			
		}
		break;
		case 5: // day folder
		{
			currActivityIcon=cx.getResources().getDrawable(R.drawable.small_folder);
		}
		break;
		}
		return currActivityIcon;
	}
	
	/**
	 * Sets the title on the model in place rather than returning it. Only types 0 to 3 are
	 * handled; any other type keeps its existing title. For types 1 to 3 a null or empty raw text
	 * falls back to a fixed string resource, otherwise the text goes through
	 * JalteVia.getTitleToView.
	 */
	public static void updateActivityTitle( Context cx,TourActivitiesDataModel tmpData )
	{
	   String commentToDisplay=null;
	   String rawComment=null;
		switch (tmpData.getType()) {
		case 0:
		{
			WayPointPOI wpPoi=(WayPointPOI)tmpData.getData();
			rawComment=wpPoi.getPOIName();
			// Unlike the other cases there is no empty-text fallback: the POI name goes to
			// getTitleToView as is, even when null or empty.
			commentToDisplay=JalteVia.getTitleToView(cx, rawComment);
			tmpData.setTitle(commentToDisplay);
		}
		break;
		case 1:
		{
			WayPointPicture wpPic=(WayPointPicture)tmpData.getData();
			rawComment=wpPic.getPictureComment();
			if(JalteVia.stringIsNullOrEmpty(rawComment))
				tmpData.setTitle(cx.getResources().getString(R.string.tour_log_picture_title));
			else
			{
				commentToDisplay=JalteVia.getTitleToView(cx, rawComment);
				tmpData.setTitle(commentToDisplay);
			}
		}
		break;
		case 2:
		{
			WayPointLocationShared wpLocShared=(WayPointLocationShared)tmpData.getData();
			rawComment=wpLocShared.getLocationSharedComment();
			if(JalteVia.stringIsNullOrEmpty(rawComment))
				tmpData.setTitle(cx.getResources().getString(R.string.tour_log_location_shared_title));
			else
			{
				commentToDisplay=JalteVia.getTitleToView(cx, rawComment);
				tmpData.setTitle(commentToDisplay);
			}
		}
		break;
		case 3:
		{
			WayPointComment wpComment=(WayPointComment)tmpData.getData();
			rawComment=wpComment.getCommentText();
			if(JalteVia.stringIsNullOrEmpty(rawComment))
			{
				// An empty comment gets the generic comment title for an automatic waypoint and
				// the manual-waypoint title for a manual one.
				if(!wpComment.isManualWayPoint())
					tmpData.setTitle(cx.getResources().getString(R.string.tour_log_Comment_title));
				else
					tmpData.setTitle(cx.getResources().getString(R.string.tour_log_manual_waypoint_title));
			}
			else
			{
				commentToDisplay=JalteVia.getTitleToView(cx, rawComment);
				tmpData.setTitle(commentToDisplay);
			}
		}
		break;
		}	
	}

}
