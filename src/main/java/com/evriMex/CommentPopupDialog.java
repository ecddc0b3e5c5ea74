/*
 * Builds a comment dialog with a text field and five rating stars, optionally hiding the rating
 * bar, and exposes show, dismiss, the typed comment and the chosen rating. Callers attach the OK
 * click handler and the keyboard Done handler after construction.
 */
package com.evriMex;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evriMex.controllers.TextFocusListener;

public class CommentPopupDialog {
	

	private Context dialogContext=null;
	
	private Dialog popUpCommentDialog=null;
	
	RatingStarAdapter rating=null;
	
	TextView commentTextView=null;
	
	public CommentPopupDialog(Context dialogContext, boolean viewRating)
	{
		this.dialogContext=dialogContext;
		
		popUpCommentDialog= new Dialog(dialogContext);
		popUpCommentDialog.setContentView(R.layout.comments_popup_layout);
		popUpCommentDialog.setTitle(R.string.comment_activity_title);
		// When viewRating is false the bar is only hidden; the stars are still wired below, so
		// getRating returns the adapter's value, which starts at 0.
		if (!viewRating)
		{
			LinearLayout ratingBar = (LinearLayout) popUpCommentDialog.findViewById(R.id.ratings_bar);
			ratingBar.setVisibility(View.GONE);
		}
		// Back cannot close the dialog, so it stays open until dissmiss is called.
		popUpCommentDialog.setCancelable(false);
		// Stars are listed in order from one to five for the rating adapter.
		ImageView[] stars=
			{
				(ImageView)popUpCommentDialog.findViewById(R.id.rating_start_1),
				(ImageView)popUpCommentDialog.findViewById(R.id.rating_start_2),
				(ImageView)popUpCommentDialog.findViewById(R.id.rating_start_3),
				(ImageView)popUpCommentDialog.findViewById(R.id.rating_start_4),
				(ImageView)popUpCommentDialog.findViewById(R.id.rating_start_5)
			};
		rating= new RatingStarAdapter(0, dialogContext.getResources(),stars);
		commentTextView = (TextView)popUpCommentDialog.findViewById(R.id.comment_popup_comment);
		commentTextView.setOnFocusChangeListener(new TextFocusListener(dialogContext));

	}
	
	
	public void show()
	{
		popUpCommentDialog.show();
	}
	
	public void dissmiss()
	{
		popUpCommentDialog.dismiss();
	}
	
	public String getComment()
	{
		return commentTextView.getText().toString();
	}
	public int getRating()
	{
		return rating.getRating();
	}
	
	
	public void setOKOnClickListener(View.OnClickListener listener)
	{
		// The OK button is looked up on each call, so a later call replaces the earlier listener.
		Button ok_buttton=(Button)popUpCommentDialog.findViewById(R.id.comment_popup_ok_button);
		ok_buttton.setOnClickListener(listener);
	}
	
	public void setDoneKeyListener(TextView.OnEditorActionListener listener)
	{
		commentTextView.setOnEditorActionListener(listener);
	}
	

}
