/*
 * Draws a three-position page indicator into a given container. It inflates the bar layout into
 * that container and paints all three images gray. It then paints the one that matches the
 * adaptor's getType() white. Nothing appears until show() is called, and any exception during
 * drawing leaves the bar as it is.
 */
package com.evriMex;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.evriMex.Adabtors.TourBarNavigatorAdaptor;

public class TourNavigatorBar {
	private static final String debug = "TourNavigatorBar";
	private RelativeLayout barContainer = null;
	private TourBarNavigatorAdaptor navigatorNeeder = null;

	/**
	 * Both references are only stored; nothing is inflated until show().
	 */
	public TourNavigatorBar(TourBarNavigatorAdaptor navigatorNeeder,RelativeLayout barContainer) {
		this.navigatorNeeder = navigatorNeeder;
		this.barContainer = barContainer;
	}

	public void show(){
		try{
			RelativeLayout main = barContainer;
			// Inflating with the container as root attaches the bar to it. The images are then
			// looked up through the activity, which returns the first views in it with these ids.
			RelativeLayout 	log_nav_bar_layout = (RelativeLayout) navigatorNeeder.getBarActivity().getLayoutInflater().inflate(R.layout.tour_navigator_bar_layout,
					main);

			ImageView bar_image1 = (ImageView) navigatorNeeder.getBarActivity().findViewById(
					R.id.bar_image1);
			ImageView bar_image2 = (ImageView) navigatorNeeder.getBarActivity().findViewById(
					R.id.bar_image2);
			ImageView bar_image3 = (ImageView) navigatorNeeder.getBarActivity().findViewById(
					R.id.bar_image3);
			Drawable gray_lump = navigatorNeeder.getBarActivity().getResources().getDrawable(
					R.drawable.gray_lumb_shape);
			Drawable white_lump = navigatorNeeder.getBarActivity().getResources().getDrawable(
					R.drawable.white_lumb_shape);
			// All three are reset to gray first, so types 1 to 3 highlight exactly one image and
			// any other type highlights none.
			bar_image1.setImageDrawable(gray_lump);
			bar_image2.setImageDrawable(gray_lump);
			bar_image3.setImageDrawable(gray_lump);

			// Highlight the indicator of the current screen
			switch (navigatorNeeder.getType()) {
			case 1:
				bar_image1.setImageDrawable(white_lump);
				break;
			case 2:
				bar_image2.setImageDrawable(white_lump);
				break;
			case 3:
				bar_image3.setImageDrawable(white_lump);
				break;
			default:
				break;
			}
		}catch (Exception e) {

		}
	}
}
