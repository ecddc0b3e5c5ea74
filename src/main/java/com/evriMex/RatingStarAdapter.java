package com.evriMex;

import android.app.Activity;
import android.content.res.Resources;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class RatingStarAdapter {
	private ImageView[] stars;
	private int rating;
	public static final int starsNumber = 5;
	Activity activity=null;
	Resources resources = null;
	public static final String debug = "RATING_ADAPTER";
	
	public RatingStarAdapter(int numOfStarts, Resources resources, ImageView[] stars){
		if(resources==null || stars==null || stars.length!=starsNumber)
			return;
		this.stars = stars;
		this.resources=resources;
		setRating(numOfStarts);
		RatingTouchListener touchListener = new RatingTouchListener();
		//set onTouchListener to all the stars
		for(int i=0; i<starsNumber; i++)
			stars[i].setOnTouchListener(touchListener);
	}
	
	/**
	 * Constructor
	 * @param numOfStarts the initial number of stars
	 * @param activity the activity holding the star views
	 */
	public RatingStarAdapter(int numOfStarts, Activity activity){
		//create the array of the stars
		stars = new ImageView[]{(ImageView)activity.findViewById(R.id.rating_start_1), (ImageView)activity.findViewById(R.id.rating_start_2),
				(ImageView)activity.findViewById(R.id.rating_start_3), (ImageView)activity.findViewById(R.id.rating_start_4),
				(ImageView)activity.findViewById(R.id.rating_start_5)};
		this.activity=activity;
		this.resources=activity.getResources();

		setRating(numOfStarts);
		RatingTouchListener touchListener = new RatingTouchListener();
		//set onTouchListener to all the stars
		for(int i=0; i<starsNumber; i++)
			stars[i].setOnTouchListener(touchListener);	
	}

	/**
	 * A private class which is responsible to handle touch events for the stars in the array.
	 */
	private class RatingTouchListener implements View.OnTouchListener{
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			//in order to decide which location was clicked, we look at the id of the view
			switch(view.getId()){
			case R.id.rating_start_1:setRating(1);break;
			case R.id.rating_start_2:setRating(2);break;
			case R.id.rating_start_3:setRating(3);break;
			case R.id.rating_start_4:setRating(4);break;
			case R.id.rating_start_5:setRating(5);break;
			}
			return false;
		}
	}
	
	private void disableAllAfter(int index){
		boolean disabled = index<0 ? false : true;
		for(int i=0; i<starsNumber; i++){
			if(disabled)
					stars[i].setImageDrawable(resources.getDrawable(R.drawable.start_fill));
			else
				stars[i].setImageDrawable(resources.getDrawable(R.drawable.start_empty));
			if(i==index)
				disabled=false;
		}
	}
	
	public void setRating(int rating){
		this.rating=rating;
		disableAllAfter(rating-1);
	}
	
	public int getRating(){
		return rating;
	}
}
