// Stand-in for the TrivialDrive billing helper class SkuDetails: the shop listing of one product.
package com.evriMex.android.trivialdrivesample.util;

public class SkuDetails {
	private final String title;
	private final String price;
	private final String description;

	SkuDetails(String title, String price, String description) {
		this.title = title;
		this.price = price;
		this.description = description;
	}

	public String getTitle() {
		return title;
	}

	public String getPrice() {
		return price;
	}

	public String getDescription() {
		return description;
	}
}
