// Stand-in for the TrivialDrive billing helper class Purchase: one bought product.
package com.evriMex.android.trivialdrivesample.util;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
