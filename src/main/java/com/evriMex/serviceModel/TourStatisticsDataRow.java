package com.evriMex.serviceModel;

/**
 * One row of the statistics list. The type picks the icon and label in
 * TourStatisticsArrayAdaptor, the title is the value text.
 */
public class TourStatisticsDataRow {

	private String title = "";
	private int type;

	public TourStatisticsDataRow() {

	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

}
