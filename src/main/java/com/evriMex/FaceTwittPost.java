/*
 * Lets the user type a message and post it to the service chosen by the launching activity, then
 * returns to the main menu. Both the send button and the keyboard's send action call sendMessage,
 * which adds the current waypoint's position and hands the text to FacebookTwitterPosterTask.
 */
package com.evriMex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.evriMex.Entities.WayPoint;
import com.evriMex.externelServiceTasks.FacebookTwitterPosterTask;

public class FaceTwittPost extends Activity
{

	private EditText			msgText;

	private Button				send;

	private char 			sendTo;
	
	private String 			MessageToSend;
	
	private Context				cx			= null;
	
	@Override
	protected void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);
		setContentView(R.layout.facetwittpost);
		msgText = (EditText) findViewById(R.id.post_message);
		Intent i = getIntent();
		// The launching intent must carry a char extra "sendTo": 'f' posts to Facebook, 't' to
		// Twitter, and any other value posts nothing.
		sendTo = i.getExtras().getChar("sendTo");
		send = (Button) findViewById(R.id.comments_send_button);
		send.setOnClickListener(SendListener);
		// Both listeners are field initializers, so they already exist when onCreate attaches
		// them.
		msgText.setOnEditorActionListener(sendListener);

	}

	private TextView.OnEditorActionListener	sendListener	= new TextView.OnEditorActionListener()
															{
																public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
																{
																	if (actionId == EditorInfo.IME_ACTION_SEND)
																	{
																		sendMessage(v);
																	}
																	// Returning true consumes every editor action, not
																	// only send.
																	return true;
																}
															};

	private View.OnClickListener			SendListener	= new View.OnClickListener()
															{
																public void onClick(View v)
																{
																	sendMessage(v);
																}
															};

	private void sendMessage(View v)
	{
		MessageToSend = msgText.getText().toString();
		cx = v.getContext();
		String appName = cx.getString(R.string.cmyt_text);
		WayPoint wp = TourDBController.getInstance().getWaypointObject();
		Location location = null;
		// Without a current waypoint the task receives a null location.
		if(wp != null)
		{
			location = new Location("create");
			location.setLatitude(wp.getLocationLat());
			location.setLongitude(wp.getLocationLong());
			location.setAltitude(wp.getLocationAltitude());
			location.setSpeed(wp.getLocationSpeed());
		}
		
		switch (sendTo)
		{
		// Both cases pass the same arguments; only the service name given to the task differs.
		case 'f':
			FacebookTwitterPosterTask ftTask = new FacebookTwitterPosterTask(cx, "FACEBOOK");
			ftTask.post(MessageToSend, location, "", "", appName, 1, "");
			break;
		case 't':
			FacebookTwitterPosterTask ftTask2 = new FacebookTwitterPosterTask(cx, "TWITTER");
			ftTask2.post(MessageToSend, location, "", "", appName, 1, "");
			break;
		default:
			break;
		}
		// Runs for every sendTo value, even when nothing was posted.
		cx.startActivity(new Intent(cx.getApplicationContext(), MainMenu.class));
	}

}
