package com.evriMex.serviceModel;

/**
 * Lowest and highest waypointID of a tour; both ends are inclusive.
 */
public class BoundedRange {

	private int minValue;
	private int maxValue;

	public BoundedRange() {

	}

	public int getMinValue() {
		return minValue;
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
	}

	public int getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
	}

}
