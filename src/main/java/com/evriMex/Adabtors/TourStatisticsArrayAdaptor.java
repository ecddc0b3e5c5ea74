/*
 * List adapter for tour statistics rows: each TourStatisticsDataRow's numeric type picks an icon
 * and a label string, and the row's title becomes the value text. Rows reuse the passed-in view
 * and inflate layoutResource only when none is given. Types 0 to 10 are matched; for any other
 * type neither icon nor label is set, so a reused view keeps what it showed before.
 */
package com.evriMex.Adabtors;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evriMex.R;
import com.evriMex.serviceModel.TourStatisticsDataRow;

import java.util.List;

public class TourStatisticsArrayAdaptor extends ArrayAdapter<TourStatisticsDataRow> {
	private Context context;
	/**
	 * The same list given to ArrayAdapter; getView reads rows from it by position, so position
	 * must be within its size.
	 */
	private List<TourStatisticsDataRow> myList;
	/**
	 * Layout for new rows; the constructor's textViewResourceId is inflated as a whole row layout
	 * rather than used as a TextView id.
	 */
	private  int layoutResource=-1;

	public TourStatisticsArrayAdaptor(Context context,
			int textViewResourceId, List<TourStatisticsDataRow> objects) {
		super(context, textViewResourceId, objects);
		this.context = context;
		this.myList = objects;
		this.layoutResource=textViewResourceId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		View v = convertView;
		// Only a missing view is inflated; a recycled one keeps its old icon and texts until they
		// are set again below.
		if (v == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(layoutResource, null);
		}

		TourStatisticsDataRow currEntry = myList.get(position);
		ImageView icon = (ImageView) v.findViewById(R.id.row_icon);
		TextView rowLabel = (TextView) v.findViewById(R.id.row_label);
		// Some types share resources: 0 and 7 both use time_blue, 5 and 6 both use speed_blue, and
		// 4 and 8 set the identical altitude icon and label, so they differ only in their value
		// text.
		switch (currEntry.getType()) {
		case 0: // total time
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.time_blue));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_total_time_text));
		}
		break;
		case 1: // start time
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.start_blue));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_started_text));
		}
		break;
		case 2: // end time
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.finish_blue));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_ended_text));
		}
		break;
		case 3: // total distance
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.distance_blue));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_total_distance_text));
		}
		break;
		case 4: // altitude
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.altitude_icon));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_altitude_text));
		}
		break;
		case 5: // max speed
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.speed_blue));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_max_speed_text));
		}
		break;
		case 6: // average speed
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.speed_blue));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_avg_speed_text));
		}
		break;
		case 7: // in-motion time
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.time_blue));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_in_motion_text));
		}
		break;
		case 8: // altitude
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.altitude_icon));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_altitude_text));
		}
		break;
		case 9: // temperature
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.weather_stat_icon));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_temperature_text));
		}
		break;
		case 10: // elevation
		{
			icon.setImageDrawable(context.getResources().getDrawable(
					R.drawable.elevation_icon));
			rowLabel.setText(context.getResources().getString(
					R.string.tour_statistics_elevation_text));
		}
		break;
			
	}

		// The value text is set for every row, including types the switch does not match.
		TextView text = (TextView) v.findViewById(R.id.row_text);
		text.setText(currEntry.getTitle());
		return v;

	}
}
