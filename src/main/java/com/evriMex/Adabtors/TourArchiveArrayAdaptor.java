/*
 * List adapter that renders each stored Tour as an archive row: a category icon colored by upload
 * status, the tour name, a date/distance/duration line, and controls chosen by the hosting
 * activity's edit flag and by whether the tour is the one currently running. Rendering has a side
 * effect: a tour not yet flagged uploaded is marked uploaded and saved through TourDBController
 * once its upload state reaches its waypoint count. The context must be a TourArchieveActivity,
 * because getView casts it to read the edit flag.
 */
package com.evriMex.Adabtors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.DBServiceTasks.TourStatisticsDBTask;
import com.evriMex.Entities.Tour;
import com.evriMex.R;
import com.evriMex.TourArchieveActivity;
import com.evriMex.TourDBController;
import com.evriMex.controllers.TourArchiveEditListener;

import java.text.SimpleDateFormat;
import java.util.List;

public class TourArchiveArrayAdaptor extends ArrayAdapter<Tour> {
	private Context context;
	/**
	 * The same list given to ArrayAdapter; getView indexes it directly by position, so it must
	 * stay in step with the adapter's contents.
	 */
	private List<Tour> myList;
	/**
	 * Layout inflated for each new row; the constructor's textViewResourceId is used as a whole
	 * row layout, not as a TextView id.
	 */
	private  int layoutResource=-1;

	public TourArchiveArrayAdaptor(Context context,
			int textViewResourceId, List<Tour> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.myList = objects;
		this.layoutResource=textViewResourceId;
	}
	

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// A recycled row is reused as given and only a missing one is inflated, so each view
		// changed below has to be set again for every position.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResource, null);
		}

		Tour currEntry = myList.get(position);
		ImageView icon = (ImageView) v.findViewById(R.id.row_icon);
		String category=currEntry.getTourCategory();
		// A tour with no category falls back to the first entry of tourCategoriesOrdered.
		if (category==null)
			category=context.getResources().getStringArray(R.array.tourCategoriesOrdered)[0];
		boolean uploadedFlag=currEntry.isTourIsUpload();
		if(!uploadedFlag)
		{
			// Expected count is the picture count plus one when the is_tour_log_switched
			// preference is on; e.g. 3 pictures with the switch on gives 4, so an upload state of
			// 4 or more marks the tour uploaded.
			int logWayPointsCount=currEntry.getTourPictureCount();
			boolean switchTourLog=JalteVia.getSharedPrefrenceBool(context, "is_tour_log_switched", false);
			if(switchTourLog)
				logWayPointsCount++;
			
			if(logWayPointsCount<=currEntry.getUploadState())
			{
				uploadedFlag=true;
				//mark tour as uploaded
				currEntry.setTourIsUpload(true);
				// Saving the flag means later renders of this tour skip the count check and show
				// it as uploaded directly.
				TourDBController myController=TourDBController.getInstance();
				myController.updateTourGeneral(currEntry);
			}
		}
			
		String iconName=JalteVia.getIconName(category);
		
		// Icons are found by name in package com.evriMex: the category icon name plus _green when
		// uploaded, _yellow when the upload state is 0 or more, _red when it is negative.
		// getIdentifier returns 0 for a missing drawable, so the icon is only set for a nonzero
		// id.
		int resourceID=0;
		if(uploadedFlag)
		{
			resourceID=context.getResources().getIdentifier(iconName+"_green", "drawable", "com.evriMex");
		}
		else
		{
			if(currEntry.getUploadState()>=0)
				resourceID=context.getResources().getIdentifier(iconName+"_yellow", "drawable", "com.evriMex");
			else
			 resourceID=context.getResources().getIdentifier(iconName+"_red", "drawable", "com.evriMex");
		}
		
		if(resourceID!=0)
			icon.setImageDrawable(context.getResources().getDrawable(resourceID));
		TextView title = (TextView) v.findViewById(R.id.row_text);
		title.setText(currEntry.getTourName());

		TextView detailsText = (TextView) v
				.findViewById(R.id.row_text_details_info);
		String detailsInfo = "";
		String startDate="";
		String delimSpace = " ";
		String delimComma = ",";
		// Without a start date the date part stays empty and the details line begins with ", ".
		if(null!=currEntry.getTourStartDate())
		{
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy");
			startDate = df.format(currEntry.getTourStartDate());
		}
		
		// Date, formatted total distance and total duration are joined with ", " into one line.
		detailsInfo = startDate + delimComma + delimSpace
				+ TourStatisticsDBTask.FormatTourTotalDistance(currEntry, false, context)
				+ delimComma + delimSpace
				+ currEntry.getTotalDurationTime();
		detailsText.setText(detailsInfo);
		Button deleteBtn = (Button) v.findViewById(R.id.delete_button);
		Button uploadBtn = (Button) v.findViewById(R.id.upload_button);
		TextView activeTourText = (TextView) v
				.findViewById(R.id.info_text);
		ImageView arrowSign = (ImageView) v.findViewById(R.id.arrow_button);
		// All four controls are hidden first so a recycled row does not keep the previous tour's
		// buttons; the branches below re-show only what applies.
		deleteBtn.setVisibility(View.GONE);
		uploadBtn.setVisibility(View.GONE);
		activeTourText.setVisibility(View.GONE);
		arrowSign.setVisibility(View.GONE);
		TourArchieveActivity tmpRef = (TourArchieveActivity) context;
		int editFlag = tmpRef.getEditFlag();
		// A row is active only when its tour ID equals the controller's current tour ID and that
		// tour's state is not 2.
		boolean isActiveTour=false;
		TourDBController tmpController=TourDBController.getInstance();
		if(currEntry.getTourID()==tmpController.getTourID())
		{
			int currTourState=tmpController.getTourState();
			// state 2: tour ended
			if(currTourState!=2)
			{
				isActiveTour=true;
			}
		}
		// The active tour shows only the info text, with no delete, upload or arrow controls even
		// in edit mode. For other tours, an edit flag that is neither 0 nor 1 leaves every control
		// hidden.
		if ( isActiveTour)
			activeTourText.setVisibility(View.VISIBLE);
		else
		{
		           // 1: editing mode, 0: normal mode
		           if (editFlag == 1) 
		        	{
		        	   // One listener, built with this activity, the row position, the tour and
		        	   // the value 2, is shared by the delete button and, for tours not yet
		        	   // uploaded, the upload button.
		        	   TourArchiveEditListener myListener=new TourArchiveEditListener(tmpRef,position,currEntry,2);
		        	   deleteBtn.setVisibility(View.VISIBLE);
		        	   deleteBtn.setOnClickListener(myListener);
		        	   if(!uploadedFlag)
		        	   {
		        		   uploadBtn.setVisibility(View.VISIBLE);
		        		   uploadBtn.setOnClickListener(myListener);
		        	   }
		        	} 
		        else if(editFlag==0)  
		        	arrowSign.setVisibility(View.VISIBLE);  
		}

		return v;
	}


}
