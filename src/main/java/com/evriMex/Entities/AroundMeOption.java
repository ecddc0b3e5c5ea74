package com.evriMex.Entities;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * ORMLite table around_me_option; one on/off option of the around-me map, keyed by the server's
 * option id. The group is stored as the foreign column optionGroupID_id; a loaded option's group
 * holds only its groupID.
 */
@DatabaseTable(tableName = "around_me_option")
public class AroundMeOption {
	@DatabaseField(id = true) private int optionID;
	@DatabaseField private String name;
	@DatabaseField private boolean value;
	@DatabaseField(foreign = true) private OptionGroup optionGroupID;

	/**
	 * No-argument constructor needed by ORMLite.
	 */
	public AroundMeOption(){}

	public int getOptionID() {
		return optionID;
	}

	public AroundMeOption setOptionID(int optionID) {
		this.optionID = optionID;
		return this;
	}

	public String getName() {
		return name;
	}

	public AroundMeOption setName(String name) {
		this.name = name;
		return this;
	}

	public boolean getValue() {
		return value;
	}

	public AroundMeOption setValue(boolean value) {
		this.value = value;
		return this;
	}

	public OptionGroup getOptionGroupID() {
		return optionGroupID;
	}

	public AroundMeOption setOptionGroupID(OptionGroup optionGroupID) {
		this.optionGroupID = optionGroupID;
		return this;
	}
}
