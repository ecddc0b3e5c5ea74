/*
 * Sells three in-app products through IabHelper and records which ones the user owns. onCreate
 * starts billing setup behind a progress dialog and a waiter with a 30000 ms period. A successful
 * setup queries product details into productsHash, keyed by payment type. That query then asks for
 * owned purchases, which marks each entry as paid, rebuilds the product views and records
 * ownership. Tapping a product shows its details page, the buy button launches the purchase flow
 * for the selected type, and onActivityResult hands the result back to IabHelper; the static
 * userPayed and paymentCheck keep a paid flag and a confirmed flag per product in shared
 * preferences.
 */
package com.evriMex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.WaitingNeederAdabtor;
import com.evriMex.android.trivialdrivesample.util.IabHelper;
import com.evriMex.android.trivialdrivesample.util.IabResult;
import com.evriMex.android.trivialdrivesample.util.Inventory;
import com.evriMex.android.trivialdrivesample.util.Purchase;
import com.evriMex.externelServiceTasks.PaymentNotifierTask;
import com.evriMex.serviceGPSAndExternelAndDB.AnotherWaiter;
import com.evriMex.serviceModel.ProductData;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class RegisterForExtraFeatures extends Activity implements View.OnClickListener, WaitingNeederAdabtor{

	/**
	 * Filled by mQueryFinishedListener with one ProductData per payment type, 1 to 3.
	 * constructView and both purchase listeners read entries by the same keys.
	 */
	Hashtable<Integer, ProductData> productsHash = new Hashtable<Integer, ProductData>();

	IabHelper mHelper;

	public static final String DEBUG = "RegisterForExtraFeatures";

	// product ids
	public static final String TEST_SUPER_PRODUCT_ID = "com.sensofeed.evrimex.supertestuser";
	public static final String FUN_FEATURES_PRODUCT_ID = "com.sensofeed.evrimex.funfeatures";
	public static final String NO_ADS_PRODUCT_ID = "com.sensofeed.evrimex.adsfreeuser";
	
	private ProgressDialog processDialog = null;
	/**
	 * timedOut and getResult decide whether the billing setup callback or the timeout acts first.
	 * The setup callback does nothing once timedOut is set, and notifyTimeOut shows its alert only
	 * while getResult is still false.
	 */
	private boolean timedOut = false;
	private boolean getResult= false;
	private AnotherWaiter waiter;
	// currently selected type
	private int currentType;

	// layouts
	private LinearLayout productsLayout;
	private RelativeLayout detailsLayout;

	// controlers
	private Button buyBtn;
	private Button backBtn;
	private WebView detailsWebView;

	/**
	 * Payment types serve both as productsHash keys and as the tags of each product's buy button.
	 * onClick tells them apart from the two button resource ids that are also used as tags.
	 */
	public static final int TEST_SUPER_PAYMENT_TYPE = 1;
	// no ads, shown only on large screens
	public static final int NO_ADS_PAYMENT_TYPE = 2;
	public static final int FUN_FEATURES_PAYMENT_TYPE = 3;
	/**
	 * userPayed sets these PAYMENT keys to true once a product is owned. paymentCheck reads them
	 * together with the matching PORTAL_CONFIRMED keys; a true confirmed value stops further
	 * notifier tasks for that product.
	 */
	public static final String TEST_SUPER_PAYMENT_KEY = "testSuperUser";
	public static final String NO_ADS_PAYMENT_KEY = "noAdsPayment";
	public static final String FUN_FEATURES_PAYMENT_KEY = "funFeaturesPayment";
	
	public static final String TEST_SUPER_PORTAL_CONFIRMED = "testSuperUserConfirmed";
	public static final String NO_ADS_PORTAL_CONFIRMED = "noAdsPaymentConfirmed";
	public static final String FUN_FEATURES_PORTAL_CONFIRMED = "funFeaturesPaymentConfirmed";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.buy_extra_features);
		detailsLayout = (RelativeLayout) findViewById(R.id.details_view);
		buyBtn = ((Button) findViewById(R.id.buy_now_btn));
		detailsWebView =  (WebView) findViewById(R.id.purchase_details);
		buyBtn.setOnClickListener(this);
		// The button's own id is stored as its tag because onClick dispatches on tags, not on view
		// ids.
		buyBtn.setTag(R.id.buy_now_btn);

		backBtn = (Button) findViewById(R.id.back_btn);
		backBtn.setTag(R.id.back_btn);
		backBtn.setOnClickListener(this);

		productsLayout = (LinearLayout) findViewById(R.id.products_view);
		detailsWebView.getSettings().setBuiltInZoomControls(true);

		// public key of the application from the developer console
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
		//initilaize class
		mHelper = new IabHelper(this, base64EncodedPublicKey);
		initRegister();
		//show proccess dialog
		processDialog = ProgressDialog.show(this, "", "");
		// If notifyTimeOut runs before billing setup has answered, the progress dialog is replaced
		// by a no-internet alert whose OK button closes the screen.
		waiter = new AnotherWaiter(this);
		waiter.setTimmer_period(30000);
		waiter.start();
	}

	@Override
	public void notifyTimeOut() {
		// Set first, so a setup callback that arrives later is ignored.
		timedOut = true;
		//if finished everything
		if(!getResult){
			if(processDialog!=null)
				try{
					processDialog.dismiss();
				}catch (Exception e) {
					//nothing
				}
			// The alert is shown only while the activity is not already finishing, because its
			// window may no longer be usable.
			if(!isFinishing()){
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setCancelable(false)
				.setMessage(R.string.no_internet_msg)
				.setPositiveButton(R.string.ok_text, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						finish();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}
	}


	private void initRegister() {


		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				 // Once the timeout has fired, the callback is ignored; otherwise getResult is set
				 // so that a later notifyTimeOut leaves the screen alone. On failure the dialog is
				 // closed and an error message shown. On success the next step is querying product
				 // details.
				 if(!timedOut){
					 getResult = true;
					 if (!result.isSuccess()) {
						 // Oh no, there was a problem.
						 Log.d(DEBUG, "Problem setting up In-app Billing: " + result);
						 //if dialog is open try to close it
						 if(processDialog!=null)
							 try{
								 processDialog.dismiss();
							 }
							 catch (Exception e) {
								 //nothing
							 }
						 JalteVia.showDialogMessage(RegisterForExtraFeatures.this, getString(R.string.pruchase_error_alert_msg));
						 return;
					 }
					// Hooray, IAB is fully set up!
					 Log.d(DEBUG, "finished with result: " +result);
					 getProductsData();
				}
			}
		});
	}

	 // Listener that's called when we finish querying the product details
    IabHelper.QueryInventoryFinishedListener mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        // On failure the dialog is closed and an error is shown. On success each product's
        // SkuDetails is wrapped with its payment type and stored, and owned purchases are then
        // queried. The screen is built only when that second query answers.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
            	Log.d(DEBUG, "getProductData failed with error : "+result.getMessage());
            	processDialog.dismiss();
            	JalteVia.showDialogMessage(RegisterForExtraFeatures.this, getString(R.string.pruchase_error_alert_msg));
                return;
            }
            // update the ui with the new product

            productsHash.put(TEST_SUPER_PAYMENT_TYPE, new ProductData(inventory.getSkuDetails(TEST_SUPER_PRODUCT_ID), TEST_SUPER_PAYMENT_TYPE));

            productsHash.put(NO_ADS_PAYMENT_TYPE, new ProductData(inventory.getSkuDetails(NO_ADS_PRODUCT_ID), NO_ADS_PAYMENT_TYPE));

            productsHash.put(FUN_FEATURES_PAYMENT_TYPE, new ProductData(inventory.getSkuDetails(FUN_FEATURES_PRODUCT_ID), FUN_FEATURES_PAYMENT_TYPE));
    		//check if purchase is paied
            getPurchasedProducts();
            Log.d(DEBUG, "superTestPrice : "+productsHash.get(TEST_SUPER_PAYMENT_TYPE).getTitle()+" "+productsHash.get(TEST_SUPER_PAYMENT_TYPE).getPrice()+" "+productsHash.get(TEST_SUPER_PAYMENT_TYPE).getDescription());
            Log.d(DEBUG, "superTestPrice : "+productsHash.get(NO_ADS_PAYMENT_TYPE).getTitle()+" "+productsHash.get(NO_ADS_PAYMENT_TYPE).getPrice()+" "+productsHash.get(NO_ADS_PAYMENT_TYPE).getDescription());
            Log.d(DEBUG, "superTestPrice : "+productsHash.get(FUN_FEATURES_PAYMENT_TYPE).getTitle()+" "+productsHash.get(FUN_FEATURES_PAYMENT_TYPE).getPrice()+" "+productsHash.get(FUN_FEATURES_PAYMENT_TYPE).getDescription());
        }
    };

	
	private void getProductsData(){
		List<String> productList = new ArrayList<String>();
		productList.add(TEST_SUPER_PRODUCT_ID);
		productList.add(NO_ADS_PRODUCT_ID);
		productList.add(FUN_FEATURES_PRODUCT_ID);
		// The true argument asks for item details as well as owned purchases, limited to these
		// three product ids. The results arrive in mQueryFinishedListener.
		mHelper.queryInventoryAsync(true, productList, mQueryFinishedListener);
	}

	// Listener that's called when a purchase flow finishes
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener () {
        // Failed or cancelled purchases return without changes. For a known sku the product is
        // recorded as paid in preferences, which may start a PaymentNotifierTask. It is also
        // marked paid in productsHash, and the views are rebuilt so its buy button becomes
        // disabled.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
        	if (result.isFailure()) {
                return;
            }
            
            if (purchase.getSku().equals(TEST_SUPER_PRODUCT_ID)) {
                userPayed(TEST_SUPER_PAYMENT_TYPE, RegisterForExtraFeatures.this);
			  	// update the ui with the new product
		        ProductData temp = productsHash.get(TEST_SUPER_PAYMENT_TYPE);
		        temp.setPaied(true);
		        constructView();
                
            }else if(purchase.getSku().equals(NO_ADS_PRODUCT_ID)){
                userPayed(NO_ADS_PAYMENT_TYPE, RegisterForExtraFeatures.this);
                //get the ui with the new product
                ProductData temp = productsHash.get(NO_ADS_PAYMENT_TYPE);
		        temp.setPaied(true);
		        constructView();
                
            }else if(purchase.getSku().equals(FUN_FEATURES_PRODUCT_ID)){
                userPayed(FUN_FEATURES_PAYMENT_TYPE, RegisterForExtraFeatures.this);
                //get the ui with the new product
                ProductData temp = productsHash.get(FUN_FEATURES_PAYMENT_TYPE);
		        temp.setPaied(true);
		        constructView();
            }
        }
    };

    public void launchPurchaseFlow(String productId){
    	String accessToken = getSharedPreferences("globalSettings", Context.MODE_PRIVATE).
				getString("CMTAuthenticationToken", null);
        // mHelper.handleActivityResult matches request code 10001 in onActivityResult. The saved
        // authentication token, or null if none is stored, is passed as the last argument.
        mHelper.launchPurchaseFlow(this, productId, 10001,   
                mPurchaseFinishedListener, accessToken);
    }
    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {

        public void onQueryInventoryFinished(IabResult result,
                Inventory inventory) {
        	// On failure the paid flags and views stay as they were, and the progress dialog is
        	// not dismissed here.
        	if (result.isFailure()) {
        		Log.d(DEBUG, "Error purchasing: "+result.getMessage());
                return;
            }
        	boolean mIsSuperTestUser = inventory.hasPurchase(TEST_SUPER_PRODUCT_ID);
            boolean mIsAdsFreeUser = inventory.hasPurchase(NO_ADS_PRODUCT_ID);
            boolean mIsFunFeature = inventory.hasPurchase(FUN_FEATURES_PRODUCT_ID);
            Log.d(DEBUG, "mIsSuperTestUser : "+mIsSuperTestUser);
            Log.d(DEBUG, "mIsAdsFreeUser : "+mIsAdsFreeUser);
            Log.d(DEBUG, "mIsFunFeature : "+mIsFunFeature);
            // The null checks skip any payment type that has no entry in productsHash.
            ProductData temp = productsHash.get(TEST_SUPER_PAYMENT_TYPE);
            if(temp!=null)
            	temp.setPaied(mIsSuperTestUser);
            temp = productsHash.get(NO_ADS_PAYMENT_TYPE);
            if(temp!=null)
            	temp.setPaied(mIsAdsFreeUser);
            temp = productsHash.get(FUN_FEATURES_PAYMENT_TYPE);
            if(temp!=null)
            	temp.setPaied(mIsFunFeature);
            constructView();
            
            
           // userPayed runs for every owned product on each inventory query, so paymentCheck tries
           // again to report any product that is still unconfirmed.
           if(mIsSuperTestUser)
        	   userPayed(TEST_SUPER_PAYMENT_TYPE, RegisterForExtraFeatures.this);
           if(mIsAdsFreeUser)
        	   userPayed(NO_ADS_PAYMENT_TYPE, RegisterForExtraFeatures.this);
           if(mIsFunFeature)
        	   userPayed(FUN_FEATURES_PAYMENT_TYPE, RegisterForExtraFeatures.this);
        }
    };
	
    public void getPurchasedProducts(){
        mHelper.queryInventoryAsync(mGotInventoryListener);
    }
	


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(DEBUG, "onActivityResult("+requestCode+","+resultCode+","+data);
		// IabHelper consumes only the result of its own purchase request; any other result goes to
		// the default handling.
		if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(DEBUG, "onActivityResult handled by IABUtil.");
		}
	}

	@Override
	public void onDestroy() {
		// The helper is disposed and cleared when the activity is destroyed.
		if (mHelper != null) 
			mHelper.dispose();
		mHelper = null;
		super.onDestroy();
	}

	/**
	 *  in addition, we have a special boolean value for each of the payment
	 *  which is in the shared preference. in order to change the controlers.
	 * @param paymentType
	 * @param context
	 */
	public static void userPayed(int paymentType, Context context){
		// An unknown type stores nothing but still runs paymentCheck for the three known products.
		switch (paymentType) {
		case TEST_SUPER_PAYMENT_TYPE:
			JalteVia.addBoolToSharedPrefrence(context, TEST_SUPER_PAYMENT_KEY, true);
			break;
		case NO_ADS_PAYMENT_TYPE:
			JalteVia.addBoolToSharedPrefrence(context, NO_ADS_PAYMENT_KEY, true);
			break;
		case FUN_FEATURES_PAYMENT_TYPE:
			JalteVia.addBoolToSharedPrefrence(context, FUN_FEATURES_PAYMENT_KEY, true);
			break;
		default:
			break;
		}
		paymentCheck(context);
	}
	
	public static void ConfirmPayment(int paymentType, Context context){
		// Each call starts its own task, so one check can start up to three tasks, one per
		// unconfirmed product.
		PaymentNotifierTask task = new PaymentNotifierTask(context, paymentType);
		task.execute();
	}
	
	public static void paymentCheck(Context context){
		// Without a connection nothing is reported, and the flags stay in preferences for the next
		// check. For each product a task starts only when its paid flag is true and its confirmed
		// flag is false. For example, paid true and confirmed false under the no-ads keys starts
		// one task for type 2.
		boolean isThereInternet = JalteVia.ensureInternetConnection(context);
		if(isThereInternet){
			boolean isPaied = JalteVia.getSharedPrefrenceBool(context, TEST_SUPER_PAYMENT_KEY, false);
			boolean isConfirmed = JalteVia.getSharedPrefrenceBool(context, TEST_SUPER_PORTAL_CONFIRMED, false);
			if(isPaied && !isConfirmed)
				ConfirmPayment(TEST_SUPER_PAYMENT_TYPE, context);
			isPaied = JalteVia.getSharedPrefrenceBool(context, NO_ADS_PAYMENT_KEY, false);
			isConfirmed = JalteVia.getSharedPrefrenceBool(context, NO_ADS_PORTAL_CONFIRMED, false);
			if(isPaied && !isConfirmed)
				ConfirmPayment(NO_ADS_PAYMENT_TYPE, context);
			isPaied = JalteVia.getSharedPrefrenceBool(context, FUN_FEATURES_PAYMENT_KEY, false);
			isConfirmed = JalteVia.getSharedPrefrenceBool(context, FUN_FEATURES_PORTAL_CONFIRMED, false);
			if(isPaied && !isConfirmed)
				ConfirmPayment(FUN_FEATURES_PAYMENT_TYPE, context);
		}
	}
	@Override
	public void onClick(View v) {
		// Tags here are Integers: either one of the two button ids set in onCreate, or a payment
		// type set by displayProductData.
		int tag = (Integer)v.getTag();
		if(tag == R.id.back_btn){
			detailsLayout.setVisibility(View.INVISIBLE);
			productsLayout.setVisibility(View.VISIBLE);
		}else if (tag == R.id.buy_now_btn){
			// Buy hides the details page and starts the flow for currentType, the type of the
			// product last opened. While currentType still holds its initial 0, the default case
			// does nothing.
			detailsLayout.setVisibility(View.GONE);
			productsLayout.setVisibility(View.VISIBLE);
			switch (currentType) {
			case TEST_SUPER_PAYMENT_TYPE:
				launchPurchaseFlow(TEST_SUPER_PRODUCT_ID);
				break;
			case NO_ADS_PAYMENT_TYPE:
				launchPurchaseFlow(NO_ADS_PRODUCT_ID);
				break;
			case FUN_FEATURES_PAYMENT_TYPE:
				launchPurchaseFlow(FUN_FEATURES_PRODUCT_ID);
				break;
			default:
				break;
			}
		}else {
			// Tag 3, for example, gives the string resource name "funf_purchase_details_url". A
			// resource id of 0 means no such string exists, so the web view keeps its previous
			// page, but the details page is still shown.
			currentType = tag;
			int resID = getResources().getIdentifier(getTypeString(tag)+"_purchase_details_url", "string", "com.evriMex");
			if(resID!=0)
				detailsWebView.loadUrl(getResources().getString(resID));
			detailsLayout.setVisibility(View.VISIBLE);
			productsLayout.setVisibility(View.INVISIBLE);
		}
	}


	private String getTypeString(int type){
		// An unknown type gives an empty prefix, so the lookup uses the name
		// "_purchase_details_url".
		String typeString ="";
		switch (type) {
		case TEST_SUPER_PAYMENT_TYPE:
			typeString = "test";
			break;
		case NO_ADS_PAYMENT_TYPE:		
			typeString = "noads";
			break;
		case FUN_FEATURES_PAYMENT_TYPE:
			typeString = "funf";
			break;
		default:
			break;
		}
		return typeString;
	}

	/**
	 * In test mode only the test product is shown. Otherwise the no-ads product is shown on large
	 * screens and the fun features product on all screens. Each container is emptied first because
	 * this runs after every inventory or purchase result, and the views would otherwise pile up.
	 */
	private void constructView(){
		LayoutInflater inflater = this.getLayoutInflater();
		 SharedPreferences preferences = getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		 boolean inTestMode = preferences.getBoolean(JalteVia.TestMode, false);
		 if(inTestMode){
			 // test mode
			 LinearLayout main = (LinearLayout) findViewById(R.id.test_user_container);
			 main.removeAllViews();
			 //get rawdata
			 LinearLayout tmp = (LinearLayout) inflater.inflate(R.layout.product_display, main);
			 ProductData rawData = productsHash.get(TEST_SUPER_PAYMENT_TYPE);
			 displayProductData(tmp, rawData);
		 }
		 else{
			if(JalteVia.isLargeScreen(this)){
				// tablet and above
				 LinearLayout main = (LinearLayout) findViewById(R.id.no_ads_container);
				 main.removeAllViews();
				 //get rawdata
				 LinearLayout tmp = (LinearLayout) inflater.inflate(R.layout.product_display, main);
				 ProductData rawData = productsHash.get(NO_ADS_PAYMENT_TYPE);
				 displayProductData(tmp, rawData);
			}
			 // all devices
			 LinearLayout main = (LinearLayout) findViewById(R.id.fun_features_container);
			 main.removeAllViews();
			 //get rawdata
			 LinearLayout tmp = (LinearLayout) inflater.inflate(R.layout.product_display, main);
			 ProductData rawData = productsHash.get(FUN_FEATURES_PAYMENT_TYPE);
			 displayProductData(tmp, rawData);
		 }

		// Dismissing here ends the loading state on the success path.
		if(processDialog!=null)
			processDialog.dismiss ();
	}

	private void displayProductData(LinearLayout layout, ProductData productData){
		TextView temp = (TextView) layout.findViewById(R.id.product_name);
		temp.setText(productData.getTitle());
		temp = (TextView) layout.findViewById(R.id.product_price);
		temp.setText(productData.getPrice());
		temp = (TextView) layout.findViewById(R.id.product_discription);
		temp.setText(productData.getDescription());
		Button btn = (Button) layout.findViewById(R.id.buy_now);
		// The payment type becomes the button tag, which onClick stores as currentType.
		btn.setTag(productData.getProductType());
		btn.setOnClickListener(this);
		String isPaid = getResources().getString(R.string.product_not_paid_lbl);
		// A paid product gets the paid label and a disabled button, so it cannot be bought again
		// from this screen.
		if(productData.isPaied()){
			isPaid = getResources().getString(R.string.product_paid_lbl);
			btn.setEnabled(false);
			btn.setBackgroundResource(R.drawable.long_disabled_button);
		}
		temp = (TextView) layout.findViewById(R.id.is_paid);
		temp.setText(isPaid);
	}


}
