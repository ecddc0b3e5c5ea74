/*
 * Lists the user's friends in two groups, those on the current tour's team and the rest, each row
 * with a toggle that moves the friend between groups. LoadTourTeam records the team's friend IDs
 * as they are when the page opens, and upDateView builds the two titled groups from the
 * controller's friend list. If there are no friends yet, upDateView reloads them once through
 * JalteVia.loadFriends behind a dialog, and finishLoadingFriends rebuilds the view. Each toggle
 * updates the team in the DB at once. On back, friends added during this visit are sent a
 * FriendAddedNotifyTask.
 */
package com.evriMex;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;
import android.widget.ToggleButton;

import jalteVia.JalteVia;

import com.evriMex.Entities.Friend;
import com.evriMex.Entities.TourTeamMember;
import com.evriMex.externelServiceTasks.FriendAddedNotifyTask;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

public class TourTeamActivity extends Activity implements
		OnCheckedChangeListener {

	/**
	 * ID counter for the group layouts; each layout is placed BELOW the one with the previous ID.
	 */
	private int viewID = 0;
	private static final String debug = "TourTeamActivity";
	LinearLayout addedFriendsLayout;
	LinearLayout otherFriendsLayout;
	/**
	 * Keys are the friend IDs on the team when the page opened; the values are empty and only the
	 * presence of a key matters.
	 */
	Hashtable<Integer, String> FriendsAddedBefore;
	/**
	 * Number of friends in the added group; it decides when the empty-team note is shown.
	 */
	private int addedFriendsNo;
	/**
	 * Maps friend ID to its row so onCheckedChanged can move that row between the two groups.
	 */
	private Hashtable<Integer, RelativeLayout> addedFriendsViews;
	private Hashtable<Integer, RelativeLayout> otherFriendsViews;
	/**
	 * Row without a toggle, shown in the added group while that group is empty.
	 */
	private RelativeLayout noneAddedFriendsNote;
	private ProgressDialog processDialog = null;

	/**
	 * Allows only one reload: if the list is still empty afterwards, upDateView builds empty
	 * groups instead of loading again.
	 */
	private boolean isReloaded = false;

	/**
	 * for DB functionality
	 */
	TourDBController tourController;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.tour_team_layout);

		JalteVia.writeInLogFile(this, false, debug, "onCreate", "");

		addedFriendsViews = new Hashtable<Integer, RelativeLayout>();
		otherFriendsViews = new Hashtable<Integer, RelativeLayout>();
		tourController = TourDBController.getInstance();

		// The team must be loaded before upDateView, which uses it to split the friends into the
		// two groups.
		LoadTourTeam();

		upDateView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		JalteVia.handleAds(this);
	}

	private void LoadTourTeam() {

		// Team of the controller's current tour; a null result leaves the map empty.
		List<TourTeamMember> tourTeam = tourController
				.getTeamMembersForATour(tourController.getTourID());
		FriendsAddedBefore = new Hashtable<Integer, String>();

		if (tourTeam != null)
			for (int i = 0; i < tourTeam.size(); i++)
				FriendsAddedBefore.put(tourTeam.get(i).getFriendID(), "");
	}

	private void reloadFriends() {
		// create process dialog
		processDialog = ProgressDialog
				.show(this, "",
						this.getString(R.string.tour_team_loading_message));
		// The dialog cannot be cancelled, so it stays until finishLoadingFriends dismisses it.
		processDialog.setCancelable(false);
		// Set before loading starts so the upDateView called after loading builds the layouts even
		// if no friends were found.
		isReloaded = true;
		// get friends
		JalteVia.loadFriends(this, this);
	}

	public void finishLoadingFriends() {

		// close processing dialog if opened
		if (processDialog != null)
			try {
				processDialog.dismiss();
			} catch (Exception e) {
				// the processing dialog may already be closed
			}
		// isReloaded is now true, so this call builds the layouts.
		upDateView();
	}

	public void upDateView() {

		List<Friend> allFriends = tourController.getFriends();

		// when there is no any friend
		// reload them directly
		if (allFriends.size() == 0 && !isReloaded)
			reloadFriends();
		else {
			RelativeLayout mainLayout = (RelativeLayout) findViewById(R.id.team_layout);
			// One shared params object aligns every toggle to the right edge of its row.
			RelativeLayout.LayoutParams toggleParam = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

			toggleParam.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			LayoutParams layoutParam = new RelativeLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			layoutParam.setMargins(10, 10, 10, 10);

			// create the layout of added friends
			LinearLayout firstGroupTitlelayout = addGroupTitle(layoutParam,
					getString(R.string.tour_team_invited_title));
			addedFriendsLayout = addGroup(layoutParam);

			// create the layout of the rest of the friends
			LinearLayout secondGroupTitlelayout = addGroupTitle(layoutParam,
					getString(R.string.tour_team_not_invited_title));
			otherFriendsLayout = addGroup(layoutParam);
			// this to vieww added friend before under added friend group
			if (allFriends != null)
				for (int i = 0; i < allFriends.size(); i++) {
					Friend friend = allFriends.get(i);

					// Friends already on the team go into the added group with their toggle
					// checked; all others go unchecked into the other group.
					if (FriendsAddedBefore.get(friend.getFriendID()) != null) {
						addedFriendsLayout
								.addView(addProperty(toggleParam, layoutParam,
										friend.getName(), true, friend
												.getFriendID()));
					} else
						otherFriendsLayout.addView(addProperty(toggleParam,
								layoutParam, friend.getName(), false, friend
										.getFriendID()));
				}

			// The count is taken from the team size read at load time.
			addedFriendsNo = FriendsAddedBefore.size();
			// Built with ID -1, so it has no toggle, and addProperty stores it in
			// otherFriendsViews under key -1.
			noneAddedFriendsNote = addProperty(toggleParam, layoutParam,
					this.getString(R.string.empty_tour_team_note), true, -1);
			if (addedFriendsNo == 0)
				addedFriendsLayout.addView(noneAddedFriendsNote);

			// Order matters: each group layout is positioned BELOW the one added just before it.
			mainLayout.addView(firstGroupTitlelayout);
			mainLayout.addView(addedFriendsLayout);

			mainLayout.addView(secondGroupTitlelayout);
			mainLayout.addView(otherFriendsLayout);
		}

	}

	private LinearLayout addGroupTitle(LayoutParams layoutParam, String title) {
		LayoutParams groupLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		groupLayoutParam.setMargins(10, 0, 10, 0);

		// The first call sets ID 9002 with no rule; later calls go BELOW the current ID and then
		// take the next one. Traced: title 9002, group 9003 below 9002, title 9004 below 9003,
		// group 9005 below 9004.
		if (viewID != 0) {
			groupLayoutParam.addRule(RelativeLayout.BELOW, viewID);
			viewID++;
		} else {
			viewID = 9002;
		}
		LinearLayout grouplayout = new LinearLayout(this);
		// Orientation 1 is vertical.
		grouplayout.setOrientation(1);
		grouplayout.setGravity(Gravity.CENTER);

		grouplayout.setId(viewID);

		grouplayout.setLayoutParams(groupLayoutParam);

		grouplayout.setPadding(10, 0, 10, 0);

		RelativeLayout layout = new RelativeLayout(this);

		layout.setLayoutParams(layoutParam);

		TextView textView = new TextView(this);

		// The title is wrapped in bold HTML tags.
		textView.setText(Html.fromHtml("<b>" + title + "</b>"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		textView.setTextColor(Color.WHITE);
		textView.setPadding(10, 10, 10, 0);

		layout.addView(textView);
		grouplayout.addView(layout);

		return grouplayout;
	}

	private LinearLayout addGroup(LayoutParams layoutParam) {
		LayoutParams groupLayoutParam = new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		groupLayoutParam.setMargins(10, 10, 10, 10);

		if (viewID != 0) {
			groupLayoutParam.addRule(RelativeLayout.BELOW, viewID);
			viewID++;
		} else {
			viewID = 9002;
		}
		LinearLayout grouplayout = new LinearLayout(this);
		grouplayout.setOrientation(1);

		grouplayout.setBackgroundDrawable(this.getResources().getDrawable(
				R.drawable.login_table_shape));

		grouplayout.setGravity(Gravity.CENTER);

		grouplayout.setId(viewID);
		grouplayout.setLayoutParams(groupLayoutParam);
		grouplayout.setPadding(10, 10, 10, 10);

		return grouplayout;
	}

	private RelativeLayout addProperty(LayoutParams toggleParam,
			LayoutParams layoutParam, String Name, boolean value, int friendID) {
		// create the row layout holding the name and its toggle
		RelativeLayout layout = new RelativeLayout(this);
		layout.setLayoutParams(layoutParam);

		TextView textView = new TextView(this);
		textView.setText(Html.fromHtml("<b>" + Name + "</b>"));
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		textView.setTextColor(Color.BLACK);
		textView.setPadding(10, 10, 10, 10);
		layout.addView(textView);

		// just add toggle button when the row belongs to a friend
		if (friendID != -1) {
			// The toggle's tag holds the friend ID, which onCheckedChanged reads back. A row is
			// stored in addedFriendsViews only when it has an ID and starts checked.
			ToggleButton toggle = new ToggleButton(this);
			toggle.setLayoutParams(toggleParam);
			toggle.setChecked(value);
			toggle.setOnCheckedChangeListener(this);
			toggle.setTag(friendID);

			layout.addView(toggle);
		}

		// add view to the list to delete it easly in on changed
		if (friendID != -1 && value)
			addedFriendsViews.put(friendID, layout);
		else
			otherFriendsViews.put(friendID, layout);

		return layout;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

		// The tag set in addProperty holds the friend ID as an Integer.
		Integer id = (Integer) buttonView.getTag();

		TourTeamMember memberShip = new TourTeamMember();
		memberShip.setFriendID(id);
		memberShip.setTourID(tourController.getTourID());
		if (isChecked) {
			// The note is removed only when the group was empty before this friend joined.
			if (addedFriendsNo == 0)
				addedFriendsLayout.removeView(noneAddedFriendsNote);

			// The same row view is removed from one parent before it is added to the other, and
			// the maps are updated to match.
			otherFriendsLayout.removeView(otherFriendsViews.get(id));
			addedFriendsLayout.addView(otherFriendsViews.get(id));
			addedFriendsViews.put(id, otherFriendsViews.get(id));
			otherFriendsViews.remove(id);

			addedFriendsNo++;

			// The DB is updated on every toggle; notifications wait until the page is left.
			tourController.addMemberToTourTeam(memberShip);
		} else {
			// Decrementing first means that unchecking the last friend (1 to 0) shows the note
			// again.
			addedFriendsNo--;

			if (addedFriendsNo == 0)
				addedFriendsLayout.addView(noneAddedFriendsNote);

			addedFriendsLayout.removeView(addedFriendsViews.get(id));
			otherFriendsLayout.addView(addedFriendsViews.get(id));
			otherFriendsViews.put(id, addedFriendsViews.get(id));
			addedFriendsViews.remove(id);

			tourController.RemoveTourTeamMember(memberShip);
		}
	}

	@Override
	public void onBackPressed() {
		// The notify loop below still runs after the default back handling.
		super.onBackPressed();
		JalteVia.writeInLogFile(this, false, debug, "onBackPressed", "");
		// get all any friend added to team that not added before
		Enumeration<Integer> e = addedFriendsViews.keys();
		while (e.hasMoreElements()) {
			Integer id = (Integer) e.nextElement();

			if (FriendsAddedBefore.get(id) == null) {
				JalteVia.writeInLogFile(this, false, debug,
						"onBackPressed", "added friend with id " + id + " to team");
				FriendAddedNotifyTask task = new FriendAddedNotifyTask(this,
						tourController.getTourName(), id);
				task.execute();
			}
		}
	}
}
