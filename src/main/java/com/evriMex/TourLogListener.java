/*
 * Handles taps and long presses on the tour log list. A tap stores the chosen entry in the
 * application object and then starts the screen for its type, which reads the entry back from
 * there, so the application context must be a CMTActivityBase.
 */
package com.evriMex;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.evriMex.serviceModel.TourActivitiesDataModel;

import java.util.List;

public class TourLogListener implements AdapterView.OnItemClickListener , AdapterView.OnItemLongClickListener
{
	private List<TourActivitiesDataModel> data = null;
	private Context context = null;
	private static final String debug ="TOURLOG_LSTN";
	
	public TourLogListener( List<TourActivitiesDataModel> data, Context context)
	{
		this.data = data;
		this.context = context;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		
		TourActivitiesDataModel current = data.get(position);
		
		// Types 0, 1, 3 and 4 open TourLogActivitiesActivity, type 2 opens
		// TourLogLocationSharedActivity, and any other type does nothing.
		switch(current.getType())
        {
        	case 0 :
        		((CMTActivityBase)context.getApplicationContext()).setTempObject(data.get(position)); 
        		// The entry is stored before the start, because the started screen reads it when
        		// created, and TourLogActivitiesActivity closes itself if none is there.
        		context.startActivity(new Intent(context , TourLogActivitiesActivity.class));
        		break;
        		
        	case 3 :
        		((CMTActivityBase)context.getApplicationContext()).setTempObject(data.get(position)); 
        		context.startActivity(new Intent(context , TourLogActivitiesActivity.class));
        		break;
        		
        	case 2 :
        		((CMTActivityBase)context.getApplicationContext()).setTempObject(data.get(position)); 
        		context.startActivity(new Intent(context , TourLogLocationSharedActivity.class));
        		break;
        		
        	case 1 :
        		((CMTActivityBase)context.getApplicationContext()).setTempObject(data.get(position)); 
        		context.startActivity(new Intent(context , TourLogActivitiesActivity.class));
        		break;
        		
        	case 4 :
        		((CMTActivityBase)context.getApplicationContext()).setTempObject(data.get(position)); 
        		context.startActivity(new Intent(context , TourLogActivitiesActivity.class));
        		break;
        		
        	default:
        		break;
        }
		
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		
		boolean retVal = false;
		
		try
		{
			// Status entries get no long-press dialog; returning false leaves the press
			// unconsumed, as does any exception, e.g. an out-of-range position.
			if (data.get(position).getType() != 4)
			{
				LogLongPressDialog dialog = new LogLongPressDialog(view, position, data.get(position), 0);
				dialog.showDialog();
				retVal = true;
			}
			else
				retVal = false;
		}
		catch (Exception e){}
		
		return retVal;
	}
	

}
