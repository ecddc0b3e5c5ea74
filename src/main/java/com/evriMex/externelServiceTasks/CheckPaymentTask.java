/*
 * Looks up which of three in-app products the user owns and registers each owned one with
 * RegisterForExtraFeatures. doInBackground creates the billing helper and starts its setup, and
 * the rest runs through callbacks. A successful setup calls getProductsData, whose product query
 * ends in mQueryFinishedListener. On success that listener queries the owned items into
 * mGotInventoryListener. Each failure along the chain is only logged and ends it.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.evriMex.RegisterForExtraFeatures;
import com.evriMex.android.trivialdrivesample.util.IabHelper;
import com.evriMex.android.trivialdrivesample.util.IabResult;
import com.evriMex.android.trivialdrivesample.util.Inventory;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;

import java.util.ArrayList;
import java.util.List;

public class CheckPaymentTask extends AsyncTask<Void, Void, Void>  {
	
	private AnotherWaiter waiter;
    IabHelper mHelper;
	Context context;
	public static final String DEBUG = "CheckPaymentTask";

	public CheckPaymentTask(Context cx) {
		this.context=cx;
	}

	@Override
	protected Void doInBackground(Void... arg0) {

		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// GooglePlay InAppBilling
		mHelper = new IabHelper(context, base64EncodedPublicKey);
		initRegister();
		return null;
	}

	/**
	 * getProductsData is called only from inside this callback, once setup reports success.
	 */
	private void initRegister(){
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					Log.d(DEBUG, "Problem setting up In-app Billing: " + result);
				} else {
					Log.d(DEBUG, "finished with result: " + result);
					getProductsData();
				}

			}
		});
	}

    // listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
            	Log.d(DEBUG, "getProductData failed with error : " + result.getMessage());
            }
            else {
                mHelper.queryInventoryAsync(mGotInventoryListener);
            }
        }
    };
    
	/**
	 * The three identifiers listed here are the same ones mGotInventoryListener checks; an
	 * exception thrown while starting the query is swallowed.
	 */
	private void getProductsData(){
		try{
			List<String> productList = new ArrayList<String>();
			productList.add("com.sensofeed.evrimex.supertestuser");
			productList.add("com.sensofeed.evrimex.adsfreeuser");
			productList.add("com.sensofeed.evrimex.funfeatures");
			mHelper.queryInventoryAsync(true, productList, mQueryFinishedListener);
		}
		catch(Exception ec){ 
		}
	}
		
	
	
	/**
	 * Starts the owned-items query directly and relies on mHelper having been created and set up
	 * by doInBackground first.
	 */
	public void getPurchasedProducts(){
		mHelper.queryInventoryAsync(mGotInventoryListener);
	}
		
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Log.d(DEBUG, "Error purchasing: " + result.getMessage());
				return;
			}
			else {
				boolean mIsSuperTestUser =  inventory.hasPurchase("com.sensofeed.evrimex.supertestuser");
				boolean mIsAdsFreeUser   =  inventory.hasPurchase("com.sensofeed.evrimex.adsfreeuser");
				boolean mIsFunFeature	 =  inventory.hasPurchase("com.sensofeed.evrimex.funfeatures");

				Log.d(DEBUG, "mIsSuperTestUser : " + mIsSuperTestUser);
				Log.d(DEBUG, "mIsAdsFreeUser : " + mIsAdsFreeUser);
				Log.d(DEBUG, "mIsFunFeature : " + mIsFunFeature);

				// Each owned product maps to a fixed code for userPayed: 1 for the super test user
				// product, 2 for ads-free, 3 for fun features. A user owning several gets one call
				// per product.
				if (mIsSuperTestUser) {
					RegisterForExtraFeatures.userPayed(1, context);
				}

				if (mIsAdsFreeUser) { 
					RegisterForExtraFeatures.userPayed(2, context);
				}

				if (mIsFunFeature) {
					RegisterForExtraFeatures.userPayed(3, context);
				}

			}
		}
	};


}
