/*
 * List adapter for check-in entries. Each row shows the entry's name and an icon chosen from its
 * type code: 0, 2, 3 and 4 each map to one drawable. Type 1 uses a drawable when getTypeLocal is
 * "1", compared ignoring case, and otherwise the shared gray icon.
 */
package com.evriMex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/*
 * main View Update procedure for check in POIs list
 **/

public class CheckinArrayAdapter extends ArrayAdapter<POIDataAdapter> {
	
	private Context context; 
	private List<POIDataAdapter> myList;
	/**
	 * Loaded once in the constructor and reused for every type 1 row that is not marked as taken.
	 */
	Drawable local_icon=null;
	
	public CheckinArrayAdapter(Context context, int id, List<POIDataAdapter> objects) {
		super(context, id, objects);
		this.context=context;
		myList=objects;
		local_icon=context.getResources().getDrawable(R.drawable.cmt_icon_gray);
	}
	
	public View getView(int position, View convertView, ViewGroup parent){
		// Reuses a recycled row when one is given. A type outside 0–4 leaves that row's previous
		// icon in place.
		View v = convertView;
		
		if (v == null) {
			LayoutInflater vi=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.checkin_custom_row, null);
		}
		
		POIDataAdapter currEntry = myList.get(position);
		boolean isTaken=currEntry.getTypeLocal().equalsIgnoreCase("1");
		//update icon
		ImageView icon=(ImageView)v.findViewById(R.id.checkin_row_icon);
		if(currEntry.getType()==0){
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.foursquare));
		}else if(currEntry.getType()==1){
			
			if(isTaken)
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.wiki));
			else
			icon.setImageDrawable(local_icon);
		
		}else if(currEntry.getType()==3){
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.gowalla));
		}else if(currEntry.getType()==2){
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.qype_ann));
		}else if(currEntry.getType()==4){
			icon.setImageDrawable(context.getResources().getDrawable(R.drawable.yelp_ann));
		}		
		//update text
		TextView text=(TextView) v.findViewById(R.id.checkin_row_text);
		text.setText(currEntry.getName());
		
		return v;
		
	}
}
