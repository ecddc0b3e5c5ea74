package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table option_group; a group of around-me options, keyed by the server's group id.
 */
@DatabaseTable(tableName = "option_group")
public class OptionGroup {
	@DatabaseField(id = true) private int groupID;
	@DatabaseField private String name;

	/**
	 * No-argument constructor needed by ORMLite.
	 */
	public OptionGroup(){}

	public int getGroupID() {
		return groupID;
	}

	public OptionGroup setGroupID(int groupID) {
		this.groupID = groupID;
		return this;
	}

	public String getName() {
		return name;
	}

	public OptionGroup setName(String name) {
		this.name = name;
		return this;
	}
}
