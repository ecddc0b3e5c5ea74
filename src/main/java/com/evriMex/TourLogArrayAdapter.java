/*
 * Builds the tour log list rows, each showing an entry's type icon, title and time, with a delete
 * button or an arrow. The adapter's context must be a TourLog activity, since getView reads its
 * edit flag and hands it to DeleteTourActivityListener.
 */
package com.evriMex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriMex.Adabtors.TourActivityUtilitySelector;
import com.evriMex.controllers.DeleteTourActivityListener;
import com.evriMex.serviceModel.TourActivitiesDataModel;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adaptor for the tourlog list
 *
 */
public class TourLogArrayAdapter extends ArrayAdapter<TourActivitiesDataModel>{
	
	private Context context;
	private List<TourActivitiesDataModel> myList;

	public TourLogArrayAdapter(Context cx, int textViewResourceId , List<TourActivitiesDataModel> objects) {
		super(cx, textViewResourceId, objects);
		context = cx;
		// Kept to read entries by position in getView.
		myList = objects;
	}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View v = convertView;
		// Recycled rows are reused as they are, so each view field below is set again on every
		// call.
		if (v == null)
		{
			LayoutInflater  vi = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.tourlog_custom_row, null);
		}
		
		// current entry of the list
		TourActivitiesDataModel currEntry = myList.get(position);
		
		ImageView arrow_icon = (ImageView) v.findViewById(R.id.arrow_button);
		// Hidden first because a recycled row may still show the arrow from an earlier entry.
		arrow_icon.setVisibility(View.GONE);  
		// row Icon
		ImageView icon = (ImageView) v.findViewById(R.id.row_icon);
		icon.setImageDrawable(TourActivityUtilitySelector.getActivityIcon(context,currEntry));
		// text
		TextView text = (TextView) v.findViewById(R.id.tourlog_row_text);
		text.setText(currEntry.getTitle());
		// date 
		SimpleDateFormat formatter = new SimpleDateFormat ("dd.MM.yyyy HH:mm:ss");
		String dateStr = formatter.format( currEntry.getTimestamp() ); 
		TextView dateText = (TextView) v.findViewById(R.id.tourlog_row_date_text);
		dateText.setText(dateStr);
		
		 // retrieve calling activity
		TourLog tlog = (TourLog)context;
				
		Button deleteBtn = (Button) v.findViewById(R.id.delete_button);
				
		// A new listener on each call binds the button to this position and entry, since the row
		// view may have served another position before.
		DeleteTourActivityListener listener = new DeleteTourActivityListener(tlog,position,myList.get(position));
		deleteBtn.setOnClickListener(listener);
		

		// Edit flag 0 shows the arrow and hides delete; any other value shows delete and keeps the
		// arrow hidden.
		if (tlog.getEditFlag() == 0)
		{
			deleteBtn.setVisibility(View.GONE);
			arrow_icon.setVisibility(View.VISIBLE); 
		}
		
		else 
			deleteBtn.setVisibility(View.VISIBLE);
		
		// status entries cannot be deleted
		if ( currEntry.getType() == 4)
		{
			arrow_icon.setVisibility(View.VISIBLE);
			deleteBtn.setVisibility(View.GONE);
		}
		return v;
	}
}
