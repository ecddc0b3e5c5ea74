// Stand-in for the TrivialDrive billing helper class Inventory: listed products and the ones the user owns.
package com.evriMex.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Inventory {
	final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();
	final Set<String> owned = new HashSet<String>();

	/** null when the product was not asked for. */
	public SkuDetails getSkuDetails(String sku) {
		return skuDetails.get(sku);
	}

	public boolean hasPurchase(String sku) {
		return owned.contains(sku);
	}
}
