package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table tour_team_member; each row puts one friend (friendID) in the team of one tour
 * (tourID). Both are plain ints, not foreign objects.
 */
@DatabaseTable(tableName = "tour_team_member")
public class TourTeamMember {
	@DatabaseField(generatedId = true) private int memberShipID;
	@DatabaseField private int friendID;
	@DatabaseField private int tourID;

	/**
	 * No-argument constructor needed by ORMLite.
	 */
	public TourTeamMember(){}

	public int getFriendID() {
		return friendID;
	}

	public TourTeamMember setFriendID(int friendID) {
		this.friendID = friendID;
		return this;
	}

	public int getTourID() {
		return tourID;
	}

	public TourTeamMember setTourID(int tourID) {
		this.tourID = tourID;
		return this;
	}
}
