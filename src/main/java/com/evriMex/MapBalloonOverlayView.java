package com.evriMex;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Map balloon holding an inflated layout with a date text, an activity icon and a go button.
 */
public class MapBalloonOverlayView extends FrameLayout {

	private LinearLayout layout;
	private TextView dateText;
	private ImageView activityImage;
	private Button goButton;

	/**
	 * Create a new BalloonOverlayView.
	 * 
	 * @param context
	 *            - The activity context.
	 * @param balloonBottomOffset
	 *            - The bottom padding (in pixels) to be applied when rendering
	 *            this view.
	 */
	public MapBalloonOverlayView(Context context, int balloonBottomOffset) {

		super(context);

		// 10 px horizontal padding. The bottom padding lifts the balloon by balloonBottomOffset.
		setPadding(10, 0, 10, balloonBottomOffset);

		layout = new LinearLayout(context);
		layout.setVisibility(VISIBLE);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// With a non-null root, inflate attaches the views and returns the root, so v is layout.
		View v = inflater.inflate(R.layout.map_ballon_layout, layout);

		// Any of these may be null if the layout lacks the id, which is why setData checks each
		// one.
		dateText = (TextView) v.findViewById(R.id.date_text);
		activityImage = (ImageView) v.findViewById(R.id.type_icon);
		goButton = (Button) v.findViewById(R.id.arrow_button);

		// Setup the new overlay view and add it to this BalloonOverlayView.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.gravity = Gravity.NO_GRAVITY;

		addView(layout, params);
	}

	/**
	 * Sets the view data.
	 * 
	 * @param dateStr
	 *            - The date text to show.
	 * @param acivityIcon
	 *            - The activity icon to show.
	 * @param isEmptyToolTip
	 *            - Hides the go button when true.
	 * @param listener
	 *            - Click listener for the go button.
	 */
	public void setData(String dateStr, Drawable acivityIcon,
			boolean isEmptyToolTip, android.view.View.OnClickListener listener) {

		if (dateText != null)
			dateText.setText(dateStr);
		if (activityImage != null)
			activityImage.setImageDrawable(acivityIcon);

		// Nothing here makes the button visible again, so a reused view stays hidden. A null
		// listener keeps any earlier one.
		if (isEmptyToolTip) {
			if (goButton != null)
				goButton.setVisibility(View.GONE);
		} else if (goButton != null && listener != null) {
			goButton.setOnClickListener(listener);
		}
	}

}
