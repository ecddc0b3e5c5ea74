// Stand-in for the TrivialDrive billing helper class IabHelper (Google Play in-app billing v3). No Play
// store is contacted: setup succeeds, the three products of the app are listed, none is owned, and a
// purchase is cancelled by the user unless a test has called setPurchasedForTest(sku) first.
// Listeners are called later on the UI thread, also when the helper was made on another thread.
package com.evriMex.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IabHelper {
	// Play billing response codes
	static final int RESULT_OK = 0;
	static final int RESULT_USER_CANCELED = 1;

	private static final Map<String, SkuDetails> SHOP = new HashMap<String, SkuDetails>();
	static {
		SHOP.put("com.sensofeed.evrimex.supertestuser", new SkuDetails("Super test user", "0.99 €",
				"Try the features that are still in test before everyone else."));
		SHOP.put("com.sensofeed.evrimex.adsfreeuser", new SkuDetails("No ads", "1.99 €",
				"Removes the banner ads from every screen."));
		SHOP.put("com.sensofeed.evrimex.funfeatures", new SkuDetails("Fun features", "2.99 €",
				"Unlocks the fun features of the app."));
	}

	// Products a test lets the user buy, and the products bought so far.
	private static final Set<String> buyableForTest = new HashSet<String>();
	private static final Set<String> owned = new HashSet<String>();

	private final Handler uiHandler = new Handler(Looper.getMainLooper());
	private boolean disposed = false;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	/** For tests only: the next purchase flow for sku ends bought. */
	public static void setPurchasedForTest(String sku) {
		buyableForTest.add(sku);
	}

	/** For tests only: forgets every purchase. */
	public static void clearPurchasesForTest() {
		buyableForTest.clear();
		owned.clear();
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		queryInventoryAsync(false, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		if (querySkuDetails && moreSkus != null) {
			for (String sku : moreSkus) {
				if (SHOP.containsKey(sku)) {
					inventory.skuDetails.put(sku, SHOP.get(sku));
				}
			}
		}
		inventory.owned.addAll(owned);
		post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	/** Ends without showing any screen, so handleActivityResult never gets this flow's result. */
	public void launchPurchaseFlow(Activity act, final String sku, int requestCode,
			final OnIabPurchaseFinishedListener listener, String extraData) {
		post(new Runnable() {
			public void run() {
				if (buyableForTest.remove(sku)) {
					owned.add(sku);
					listener.onIabPurchaseFinished(new IabResult(RESULT_OK, "Success"), new Purchase(sku));
				} else {
					listener.onIabPurchaseFinished(new IabResult(RESULT_USER_CANCELED, "User canceled."), null);
				}
			}
		});
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** Listeners not yet called are dropped. */
	public void dispose() {
		disposed = true;
	}

	private void post(final Runnable call) {
		uiHandler.post(new Runnable() {
			public void run() {
				if (!disposed) {
					call.run();
				}
			}
		});
	}
}
