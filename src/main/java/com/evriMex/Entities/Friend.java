package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table friend; one row per portal friend of the user, keyed by the friend's portal user id.
 */
@DatabaseTable(tableName = "friend")
public class Friend {
	@DatabaseField(id = true) private int friendID;
	@DatabaseField private String name;

	/**
	 * No-argument constructor needed by ORMLite.
	 */
	public Friend(){}

	public int getFriendID() {
		return friendID;
	}

	public Friend setFriendID(int friendID) {
		this.friendID = friendID;
		return this;
	}

	public String getName() {
		return name;
	}

	public Friend setName(String name) {
		this.name = name;
		return this;
	}
}
