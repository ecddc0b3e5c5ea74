/*
 * Provides static helpers for an Android app: resource lookups that turn a tour category into
 * drawables and strings, builders for link and HTML text, preference accessors, dialogs,
 * notifications, file logging, zipping and image loading. Most persistent state lives in the
 * private SharedPreferences file "globalSettings". The timestamp-throttled prompts and tasks
 * (rating, buying, friends reload, unread count) read and write it, and it also holds the
 * test-mode, ad and tour-log switches. Log output goes from writeInLogFile to writeLogData, which
 * appends timestamped entries under the EvriMexLog directory on external storage; unless a crash
 * file is requested, isTourLogOn gates it. The throttled prompts record their timestamp before
 * showing anything, and dialog methods need a Context able to host a dialog.
 */
package jalteVia;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.text.format.Time;
import android.util.Log;
import android.webkit.CookieManager;
import android.widget.LinearLayout;

import com.evriMex.C2DM.C2DMController;
import com.evriMex.C2DM.SendC2DMKey;
import com.evriMex.CMTActivityBase;
import com.evriMex.Entities.Tour;
import com.evriMex.MainMenu;
import com.evriMex.Prefs;
import com.evriMex.R;
import com.evriMex.RegisterForExtraFeatures;
import com.evriMex.TourDBController;
import com.evriMex.TourTeamActivity;
import com.evriMex.externelServiceTasks.LoadFriendsTask;
import com.evriMex.externelServiceTasks.UnreadNotificationsCountTask;
import com.google.android.maps.MapView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class JalteVia
{
	/**
	 * Log tag, also passed as the class-name column by the tour log calls in this class.
	 */
	final public static String debug = "JalteVia";
	/**
	 * Preference keys: TestMode holds the test-mode flag and TestModeCount the number of tours
	 * counted in test mode, which incTestTourCount raises and canStartTour checks.
	 */
	public static String TestMode = "TestMode";
	public static String TestModeCount = "TestModeCount";
	/**
	 * Preference key set to true before the push question is shown, so askToUsePushNotification
	 * asks at most once while it stays set.
	 */
	final public static String ASKED_TO_USE_PUSH_NOTIFY = "askedToUsePushNotify";
	
	public static String tutorialOpened   = "tutorialOpened";
	
	/**
	 * Intervals in days. Because these are Long, callers multiply them by 24*60*60*1000 in long
	 * arithmetic, so 28 days becomes 2419200000 ms without exceeding the int range.
	 */
	public static Long DAYS_FOR_RATE_ASKING     = 28L;//4 weeks;
	public static Long DAYS_FOR_RELOAD_FRIENDS  = 2L;//2 days
	public static Long DAYS_FOR_BUY_ASKING      = 28L;

	public static boolean stringIsNullOrEmpty(String str)
	{
		// Null and the zero-length string both count as empty; a string of spaces does not.
		boolean retVal = false;
		if(str == null || str.equals(""))
		{
			retVal = true;
		}
		return retVal;
	}
	//////////////////////////////////////
	//////////////////////////////////////
	public static String getIconName(String tourCategory)
	{
		// Lowercases the category so it can form resource names; the argument must not be null, so
		// callers check it first.
		tourCategory = tourCategory.toLowerCase();
		return tourCategory;
	}
	//////////////////////////////////////
	public static Drawable getTourPin(Context cx,String tourCategory)
	{
		// Looks up a drawable named <category>_pin in the com.evriMex package, so "Bicycle"
		// becomes bicycle_pin. getIdentifier returns 0 when no such drawable exists, and then
		// bicycle_empty_pin is used. A null context or category returns null.
		Drawable TourPin = null;
		if(cx != null)
		{
			if(tourCategory != null)
			{
				tourCategory = JalteVia.getIconName(tourCategory);
				int identifier=cx.getResources().getIdentifier(tourCategory + "_pin", "drawable", "com.evriMex");
				if(identifier != 0)
				{
					TourPin = cx.getResources().getDrawable(identifier);
				}
				else
				{
					TourPin = cx.getResources().getDrawable(R.drawable.bicycle_empty_pin);
				}
			}
		}
		return TourPin;
	}
	//////////////////////////////////////
	public static Drawable getTourActionPin(Context cx,String tourCategory,String prefix,int defaultImg)
	{
		// Same lookup as getTourPin, but the name is the lowercased category followed by prefix,
		// so "Run" with "_start" gives run_start, and the fallback is the caller's defaultImg
		// resource.
		Drawable TourPin = null;
		if(cx != null)
		{
			if(tourCategory != null)
			{
				tourCategory = JalteVia.getIconName(tourCategory);
				int identifier=cx.getResources().getIdentifier(tourCategory + prefix, "drawable", "com.evriMex");
				if(identifier != 0)
				{
					TourPin = cx.getResources().getDrawable(identifier);
				}
				else
				{
					TourPin = cx.getResources().getDrawable(defaultImg);
				}
			}
		}
		return TourPin;
	}
	//////////////////////////////////////
	public static String getTitleToView(Context cx,String title)
	{
		// Titles longer than 20 characters keep characters 0 to 19 followed by the etc_text
		// string, so a 25-character title loses its last 5. Null or empty input yields an empty
		// string.
		String contentStr = "";
		if(!stringIsNullOrEmpty(title))
		{
			if(title.length() > 20)
			{
				contentStr  = title.substring(0,20) + cx.getResources().getString(R.string.etc_text);
			}
			else
			{
				contentStr = title;
			}
		}
		return contentStr;
	}
	//////////////////////////////////////
	public static String getTypeAsResources(Context cx,String tourCategory)
	{
		// Returns the <category>_category_text string, so "Hiking" looks up hiking_category_text.
		// A null context or category gives an empty string.
		String postedTourCategory = "";
		if(tourCategory != null && cx != null)
		{
			tourCategory = JalteVia.getIconName(tourCategory);
			// falls back to the lower-cased category when no resource exists
			postedTourCategory = tourCategory;
			
			int identifier=cx.getResources().getIdentifier(tourCategory + "_category_text", "string", "com.evriMex");
			if(identifier != 0)
			{
				postedTourCategory = cx.getResources().getString(identifier);
			}
		}
		return postedTourCategory;
	}
	//////////////////////////////////////
	public static String getPostedTourCategory(Context cx,String tourCategory,boolean isFaceBook)
	{
		// The flag chooses between the facebook_<category>_tour_text and
		// twitter_<category>_tour_text strings. Unlike getTypeAsResources there is no fallback, so
		// a missing resource yields an empty string.
		String postedTourCategory = "";
		if(tourCategory != null && cx != null)
		{
			tourCategory = JalteVia.getIconName(tourCategory);
			
			int identifier = 0;
			if(isFaceBook)
			{
				identifier =cx.getResources().getIdentifier("facebook_" + tourCategory + "_tour_text", "string", "com.evriMex");
			}
			else
			{
				identifier =cx.getResources().getIdentifier("twitter_" + tourCategory + "_tour_text", "string", "com.evriMex");	
			}
			if(identifier != 0)
			{
				postedTourCategory = cx.getResources().getString(identifier);
			}
		}
		return postedTourCategory;
	}
	//////////////////////////////////////
	public static String getPostedTourCategoryForEnd(Context cx,String tourCategory)
	{
		// Returns the <category>_end_tour_text string, or an empty string when the resource is
		// missing or an argument is null.
		String postedTourCategory = "";
		if(tourCategory != null && cx != null)
		{
			tourCategory = JalteVia.getIconName(tourCategory);
			int identifier =cx.getResources().getIdentifier(tourCategory + "_end_tour_text", "string", "com.evriMex");
			if(identifier != 0)
			{
				postedTourCategory = cx.getResources().getString(identifier);
			}
		}
		return postedTourCategory;
	}
	//////////////////////////////////////
    public static void setMapView(String tourCategory, MapView mapView)
	{
			// The category is not consulted; every call turns satellite mode off.
			mapView.setSatellite(false);
	}
    ///////////////////////////////////
    public static String getLocationURLOnCMTMaps(Context cx, Location location)
    {
		// Appends the coordinates as query parameters to the facebook_location_map_link string,
		// longitude first. Doubles become text by string concatenation, so latitude 48.5 and
		// longitude 9.25 give "?long=9.25&lat=48.5". A null location gives an empty string; the
		// context must be non-null.
		String locationLink = "";
		if(location != null)
		{
			String latiude    = location.getLatitude() + "";
			String longtude   = location.getLongitude() + "";
			String location_link = cx.getResources().getString(R.string.facebook_location_map_link);
			locationLink = location_link + "?long=" + longtude + "&lat=" + latiude;
		}
		return locationLink;
	}

    //////////////////////////////////////
    public static String getPictureURLOnGoogleMaps(Context cx,Location location)
    {
		// Adds a marker and the sensor and zoom=10 parameters, each starting with "&", so the
		// header resource must already contain the start of the query. Latitude 48.5 and longitude
		// 9.25 add "&markers=48.5,9.25&sensor=true&zoom=10".
		String google_location_link = "";
		if(location != null)
		{
			String latiude =  location.getLatitude() + "";
			String longtude =  location.getLongitude() + "";
			String picture_link = cx.getResources().getString(R.string.picture_on_google_maps_header);
			google_location_link = picture_link + "&markers=" + latiude + "," + longtude + "&sensor=true&zoom=10";
		}
		return google_location_link;
	}
   //////////////////////////////////////
    
    public static boolean isEmailValid(String email)
	{
    	boolean isValid = false;
    	// Accepts word characters, dots and hyphens before the @, then one or more labels each
    	// ending in a dot, then a final label of 2 to 4 letters. A domain with no dot, or one
    	// ending in a label of five or more letters, is rejected.
    	String emailPattern = "^[\\w\\.-]+@([\\w\\-]+\\.)+[A-Z]{2,4}$";
    	// Case-insensitive match against the address pattern
    	CharSequence inputStr = email;
    	Pattern pattern = Pattern.compile(emailPattern, Pattern.CASE_INSENSITIVE);
    	Matcher matcher = pattern.matcher(inputStr);
    	// matches() tests the whole string, not a substring, so trailing text after the address
    	// fails.
    	if (matcher.matches())
    	{
    		isValid = true;
    	}
	    return(isValid);
	}
    
    public static String getUTCTimewithApiFormat(long timeinLong)
	{
    	String returnedTime = "";
		String currentFormat = "yyyy-MM-dd HH:mm:ss";
		
		try
		{
			// Formats epoch milliseconds in UTC; DateFormat.format accepts the boxed long as a
			// Number. Any exception leaves the empty string as the result.
			SimpleDateFormat formatter1 = new SimpleDateFormat(currentFormat);
			formatter1.setTimeZone(TimeZone.getTimeZone("UTC"));
			returnedTime = formatter1.format(timeinLong);
		}
		catch(Exception ex)
		{
			
		}
	    return returnedTime;
	}
    
    public static int convertBooleanToInt(boolean value)
	{
		int returnedValue;
		if(value)
		{
			returnedValue = 1;
		}
		else
		{
			returnedValue = 0;
		}
		return returnedValue;
	}
    
    public static String getTourPrivacy(Context cx)
    {
		// Reads the sharing setting from globalSettings: 0, 1 and 2 map to the fixed English
		// values Private, Friends and Public. Any other value, or a null context, yields an empty
		// string.
		String returnedValue = "";
		if(cx != null)
		{
			SharedPreferences sh    = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			int type = Prefs.getTourSharingSetting(sh);
			
			switch (type) {
			case 0:
				returnedValue = "Private";
				break;
			case 1:
				returnedValue = "Friends";
				break;
			case 2:
				returnedValue = "Public";
				break;
			}				
		}
		return returnedValue;
	}
    
    public static String getTourPrivacyLocaleString(Context cx)
    {
		// Same mapping as getTourPrivacy, but it returns the localized labels, which
		// getTourPrivacyWellString turns back into the English values.
		String returnedValue = "";
		if(cx != null)
		{
			SharedPreferences sh    = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			int type = Prefs.getTourSharingSetting(sh);
			
			switch (type) {
			case 0:
				returnedValue = cx.getString(R.string.prefs_tourSharingVerbosePrivate);
				break;
			case 1:
				returnedValue = cx.getString(R.string.prefs_tourSharingVerboseFreinds);
				break;
			case 2:
				returnedValue = cx.getString(R.string.prefs_tourSharingVerbosePublic);
				break;
			}
		}
		return returnedValue;
	}
    
    public static String getTourPrivacyWellString(Context cx,String privacy)
    {
		// Compares case-insensitively against the localized labels. A null context, empty input or
		// an unmatched label all fall back to Public.
		String returnedValue = "Public";
		if(cx != null && !stringIsNullOrEmpty(privacy))
		{
			if(privacy.equalsIgnoreCase(cx.getString(R.string.prefs_tourSharingVerboseFreinds)))
			{
				returnedValue = "Friends";
			}
			else if(privacy.equalsIgnoreCase(cx.getString(R.string.prefs_tourSharingVerbosePrivate)))
			{
				returnedValue = "Private";
			}
			else if(privacy.equalsIgnoreCase(cx.getString(R.string.prefs_tourSharingVerbosePublic)))
			{
				returnedValue = "Public";
			}
		}
		return returnedValue;
	}

    
    public static String getPOISource(int source)
    {		
		// Maps source codes 0 to 4 to fixed provider names; any other code yields an empty string.
		String returnedSource = "";
  
		switch (source) {
		case 0:
			returnedSource = "Foursquare";
			break;
		case 1:
			returnedSource = "Wikipedia";
			break;
		case 2:
			returnedSource = "Qype";
			break;
		case 3:
			returnedSource = "Gowalla";
			break;
		case 4:
			returnedSource = "Yelp";
			break;
		}
		
		return returnedSource;
	}
    

	public static String getCityLinkedLocation(Context cx,String location, Location loc)
	{
		// Builds an HTML anchor to the map link of loc, labelled with the location text. Empty
		// location text is replaced by facebook_location_text, and without loc the plain text is
		// returned. A null context gives an empty string.
		String returnedValue = "";
		if(cx != null)
		{
			if(stringIsNullOrEmpty(location))
			{
				location = cx.getString(R.string.facebook_location_text);
			}

			if(loc == null)
			{
				returnedValue = location;
			}
			else
			{
				String url = getLocationURLOnCMTMaps(cx,loc);
				returnedValue = "<a href=\"" + url + "\">" + location + "</a>";
			}
		}
		return returnedValue;
	}
   
    //////////////////////////////////////
	// Clears cookies in a background task
	public static void clearCookies(Context context,String pageUrl)
	{
		// pageUrl is not used, and a null context does nothing.
		if (context != null)
		{
			CustomDeleteCookiesTask task =  new CustomDeleteCookiesTask(context);
			task.execute();
		}
	}
	
	public static void stopTakingCookie()
	{
		// CookieManager is a process-wide singleton, so this affects every WebView in the app
		// until setTakingCookie is called.
		CookieManager.getInstance().setAcceptCookie(false);
	}
	
	public static void setTakingCookie()
	{
		CookieManager.getInstance().setAcceptCookie(true);
	}

    
    //////////////////////////////////////
 	public static String getWellStringFor(String inputStr)
 	{
 		// Turns null into an empty string; other input is returned unchanged.
 		String outPutStr = "";
 		if(!stringIsNullOrEmpty(inputStr))
 		{
 			outPutStr = inputStr;
 		}
 		return outPutStr;
 	}
 	//////////////////////////////////////
 	public static int convertWaypointPoiType(String servertype)
 	{
 		// Only the server value "1" maps to 1; every other string maps to 0.
 		int retType = 0;
 		if(servertype.equalsIgnoreCase("1"))
 		{
 			retType = 1;
 		}
 		return retType;
 	}
 	
 	//////////////////////////////////////////////////////
 	public static void writeLocationInLog(Context cx,String classname,Location loc,String req,String got,boolean rejected)
 	{
 	}
 	
 	///////////////////////////////////////////////////////////////////
 	public static String getStackTrace(final Throwable throwable)
 	{
 		// Prints the throwable's trace into an in-memory writer and returns the text; if that
 		// fails, an empty string is returned.
 		String resultStr = "";
 	    try
 	    {
 	    	final Writer result = new StringWriter();
 	        final PrintWriter printWriter = new PrintWriter(result);
 	        throwable.printStackTrace(printWriter);
 	        resultStr = result.toString();
 		}
 	    catch(Exception excp)
 	    {
 	    	
 	    }
 	    return resultStr;
 	}
 	//////////////////////////////////////////
 	
 	public static boolean isnewOne(long time)
	{
		// A time counts as new when it lies at most 10*60*1000 = 600000 ms (10 minutes) before
		// now. A time in the future gives a negative difference and also counts as new. Epoch
		// milliseconds do not depend on the calendar's time zone.
		boolean result = true;
		long currentTimeLong = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
		long differnce = currentTimeLong - time;
		if(differnce > 10*60*1000)
		{
			result = false;
		}
		
		return result;
	}
 	/////////////////////////////////////////
	
    public static void showDialogMessage(Context cx,String text)
	{
    	// A null context or text does nothing. Exceptions while building or showing the dialog are
    	// swallowed, so in that case the message is simply not shown.
    	if(cx != null && text != null)
    	{
    		try
    		{
    			AlertDialog alertDialog = createOKDialog(cx);
    			alertDialog.setMessage(text);	   
    			alertDialog.show();
    		}
    		catch(Exception ex)
    		{
    		
    		}
    	}
	}
    
    private static AlertDialog createOKDialog(Context cx)
	{
		// Builds a non-cancelable dialog whose only button dismisses it. The message starts empty
		// and the caller sets it. A null context returns null.
		AlertDialog alertDialog = null;
		if(cx != null)
		{
			AlertDialog.Builder builder = new AlertDialog.Builder(cx);
			
			builder.setMessage("")
			       .setCancelable(false)
			       .setPositiveButton(cx.getString(R.string.ok_text), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			           }
			       });
			alertDialog = builder.create();
		}
		return alertDialog;
	}
    ////////////////////////////////////////////////////////////////
    public static void showNotification(Context cx,String from, String message,Intent intent,int notificationID)
    {   
    	// Posts a notification that opens intent when tapped and clears itself through
    	// FLAG_AUTO_CANCEL. Posting again with the same notificationID replaces the earlier one. A
    	// null context or any exception means nothing is posted.
    	if(cx != null)
    	{
    		try
    		{
    			String ns = android.content.Context.NOTIFICATION_SERVICE;
    			NotificationManager mNotificationManager = (NotificationManager) cx.getSystemService(ns);
    	    
    			// The icon is fixed, whatever the sender or message.
    			int icon = R.drawable.battery_icon_noty;
    			CharSequence tickerText = message;
			        long when = System.currentTimeMillis();

			        Notification notification = new Notification(icon, tickerText, when);
			        Context context = cx;
			        CharSequence contentTitle = from;
			        CharSequence contentText = message;
    	
			        PendingIntent contentIntent = PendingIntent.getActivity(cx, 0, intent, 0);

			        notification.flags = Notification.FLAG_AUTO_CANCEL;
			        notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
			        
			        mNotificationManager.notify(notificationID, notification);
    		}
    		catch(Exception ex)
    		{
    			
    		}
    	}
    }

    public static void dismissANotification(Context cx, int notificationID)
    {
    	// Removes the notification that showNotification posted under the same ID; the context
    	// must not be null.
    	NotificationManager mNotificationManager = (NotificationManager) cx.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancel(notificationID);
    }
    
    public static void checkForDirectory(String path)
    {
    	// mkdirs is called only when service_url.txt is absent inside the directory, and it does
    	// nothing if the directory already exists. path must end with a separator because the file
    	// name is appended to it directly.
    	String crashPath=path + "service_url.txt";
    	File f2 = new File(path);
		File f1 = new File(crashPath);
		
		if(!f1.exists())
		{
			f2.mkdirs();
		}
    }
    
    public static String getServiceURL(Context cx)
    {
    	// With a non-null context the result is always the application_api_url string. If
    	// service_url.txt exists, its first line is read and discarded, and the file is
    	// overwritten with that URL. If it does not exist, FileReader throws, the catch returns
    	// the same URL and no file is written. A null context gives an empty string.
    	String serviceURL = "";
    	if(cx != null)
    	{
    		String path = Environment.getExternalStorageDirectory() + "/EvriMexLog/";
    		String crashPath=path + "service_url.txt";
			try
			{
				File f1 = new File(crashPath);
				File f2 = new File(path);
				if(!f1.exists())
				{
					f2.mkdirs();
				}
	      	      
				///////////////////////////////////
			    BufferedReader bufRead = new BufferedReader(new FileReader(crashPath));
			    try
			    {
			    	bufRead.readLine();
			    }
			    finally
			    {
			    	bufRead.close();
			    }
			    
			    // The stored URL is always replaced with the bundled API URL
			    String apiURL = cx.getString(R.string.application_api_url);
			    BufferedWriter bw = new BufferedWriter(new FileWriter(crashPath, false));
			    bw.write(apiURL);
			    bw.close();
			    
			    serviceURL = apiURL;
			}
			catch (Exception ex)
			{
				serviceURL = cx.getString(R.string.application_api_url);
			}
    	}
    	return serviceURL;
    }
    
    // Network Connectivity
	public  static boolean ensureInternetConnection(Context cx)
    {
		// Reports whether an active network exists and is connected; it does not test whether any
		// server is reachable. A null context gives false.
		boolean retBool = false;
		if(cx != null)
    	{
			ConnectivityManager conMgr = (ConnectivityManager)cx.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = conMgr.getActiveNetworkInfo();
			if (info != null && info.isConnected())
			{
				retBool = true;
			}
			else
			{
				retBool = false;
			}
    	}
		return retBool;
    }
	
 /////////////////////////////////////////
	
	public static Bitmap getWellRotatedBitmap(String filePath,int MAX_IMAGE_SIZE, Context cx, int tour_id)
	{
		// Decodes the image at filePath and then rotates it by its EXIF orientation. When the file
		// has at least MAX_IMAGE_SIZE bytes, inSampleSize 2 halves width and height (a quarter of
		// the pixels), so a 4000x3000 photo over the limit decodes as 2000x1500. The limit is
		// compared with the file length in bytes, not with pixels.
		Bitmap  pic = null; 
		File f = new File(filePath);
		boolean willReduce = false;
		if(f.exists())
		{
			if(f.length() >=MAX_IMAGE_SIZE)
			{
				willReduce = true;
			}
		}
		// The log calls write only when isTourLogOn is true. f.length() is 0 for a missing file.
		writeInLogFile(cx,"getWellRotatedBitmap",JalteVia.debug,"isexist : " + f.exists() + " f.length : " + f.length() + " MAX_IMAGE_SIZE : " + MAX_IMAGE_SIZE ,tour_id);
		try
		{
			// Load image
			BitmapFactory.Options  options = new BitmapFactory.Options();
			if(willReduce)
			{
				options.inSampleSize = 2;
			}
			else
			{
				options.inSampleSize = 1;
			}
			// decodeFile returns null for a missing or undecodable file, and the method then
			// returns null without rotating.
			pic = BitmapFactory.decodeFile(filePath, options);
			if(pic != null)
			{
				writeInLogFile(cx,"getWellRotatedBitmap",JalteVia.debug,"pic not null",tour_id);
				ExifInterface exif = new ExifInterface(filePath);
				Matrix mtx = new Matrix(); 
				
				// A missing tag reads as -1. Values other than the three rotations, including
				// mirrored ones, leave the matrix as identity.
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
				
				switch (orientation)
				{
					case ExifInterface.ORIENTATION_ROTATE_90 :
	    				mtx.setRotate(90);
	    				break;
                    case ExifInterface.ORIENTATION_ROTATE_180 :
                    	mtx.setRotate(180);
                    	break;
                    case ExifInterface.ORIENTATION_ROTATE_270 :
                    	mtx.setRotate(270);
                    	break;
				}

				// Rotating Bitmap
				pic = Bitmap.createBitmap(pic, 0, 0, pic.getWidth(), pic.getHeight(), mtx, true);
			}
		}
		catch(OutOfMemoryError ommExp)
		{
			// On OutOfMemoryError or any exception the method returns pic as it stood: null if
			// decoding failed, or the unrotated bitmap if the failure came after decoding.
			writeInLogFile(cx,"getWellRotatedBitmap",ommExp.toString(),"out of memory exception : " + JalteVia.getStackTrace(new Throwable(ommExp)),tour_id);
		}
		catch(Exception Excep)
		{
			writeInLogFile(cx,"getWellRotatedBitmap",Excep.toString(),"out of memory exception : " + JalteVia.getStackTrace(new Throwable(Excep)),tour_id);
		}
		
	    return pic;           
	}
	
	public static String getLocaleweatherConditionName(Context cx,String weatherConditionName)
	{
		// Looks up a string resource named exactly like the condition, and uses default_weather
		// when none exists or the name is empty.
		String returnedStr = weatherConditionName;
		if(cx != null && !stringIsNullOrEmpty(weatherConditionName))
		{
			int identifier =cx.getResources().getIdentifier(returnedStr, "string", "com.evriMex");
			if(identifier != 0)
			{
				returnedStr = cx.getString(identifier);
			}
			else
			{
				returnedStr = cx.getString(R.string.default_weather);
			}
		}
		else
		{
			returnedStr = cx.getString(R.string.default_weather);
		}
		return returnedStr;
	}
	////////////////////////////
	public static void askToRateDialog(final Context cx)
	{
		// Nothing happens once appRatedBefore is true. The first call only records LastAskForRate.
		// Later calls show the dialog once more than 28 days have passed since that record, so a
		// record 29 days old qualifies and one 27 days old does not.
		SharedPreferences sh    = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		boolean isRated = sh.getBoolean("appRatedBefore", false);
		
		if(!isRated)
		{
			final SharedPreferences sh1    = sh;
		    Time now = new Time();
		    now.setToNow();
		    long lastTimeMsgViewd = sh.getLong("LastAskForRate", 0);

		    if(lastTimeMsgViewd == 0)
		    {
		    	sh1.edit().putLong("LastAskForRate", now.toMillis(true)).commit();
		    }
		    else
		    {
		    	long calucatedDays;
		    	calucatedDays = now.toMillis(true) - lastTimeMsgViewd;
		    	
		    	if( calucatedDays > DAYS_FOR_RATE_ASKING*24*60*60*1000)
		    	{
		    		// The timestamp is renewed before the dialog shows, so the negative button
		    		// postpones the next prompt by a full interval. Only the positive button sets
		    		// appRatedBefore, which ends all future prompts.
		    		sh.edit().putLong("LastAskForRate", now.toMillis(true)).commit();
		    		if(cx != null)
					{
						JalteVia.writeInLogFile(cx,false,JalteVia.debug,"askToRateDialog","");
						AlertDialog.Builder builder = new AlertDialog.Builder(cx);
						builder.setMessage(cx.getResources().getString(R.string.rate_alert_message))
						       .setCancelable(false)
						       .setPositiveButton(cx.getString(R.string.rate_alert_ok_message), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	    // Opens rate_application_url with a VIEW intent, so a
						        	    // browser or store app handles it.
						        	    Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(cx.getString(R.string.rate_application_url)));
						        	    cx.startActivity(browserIntent);
						        	    dialog.dismiss();
						        	    sh1.edit().putBoolean("appRatedBefore", true).commit();
						           }
						       })
						       .setNegativeButton(cx.getString(R.string.rate_alert_cancel_message), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           
						        	   dialog.dismiss();
						           }
						       });
						
						AlertDialog alert = builder.create();
						alert.show();
					}
		    	}
		    }
		}
	}
	////////////////////////////
	public static void loadFriends(Context cx,TourTeamActivity activity)
	{
		// Starts LoadFriendsTask when more than 2 days (172800000 ms) have passed since
		// LastFriendsLoadDate, when no load was ever recorded, or whenever a non-null activity is
		// passed, which skips the interval check. The date is stored before the task runs, so it
		// changes whether or not the task succeeds.
		SharedPreferences sh    = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		Time now = new Time();
	    now.setToNow();
		long lastTimeMsgViewd = sh.getLong("LastFriendsLoadDate", 0);
		long calucatedDays;
		calucatedDays = now.toMillis(true) - lastTimeMsgViewd;
		if( (calucatedDays > (DAYS_FOR_RELOAD_FRIENDS*24*60*60*1000)) || lastTimeMsgViewd == 0 || activity != null)
	    {
			sh.edit().putLong("LastFriendsLoadDate", now.toMillis(true)).commit();
			LoadFriendsTask task = new LoadFriendsTask(cx,activity);
			task.execute();
		}
	}
	
	public static String getLiveTourLink(String liveTour, Resources res)
	{
		// Each hyphen in the id becomes 'x', so "12-34" becomes "12x34", before the id goes into a
		// relative tourbook link labelled with here_link.
		liveTour = liveTour.replace('-', 'x');
		String liveTourLink = "<a href=\"tourbook/live-tour?id=" + liveTour + "\">" + res.getString(R.string.here_link) + "</a>";

		return liveTourLink;
	}
	
	public static void addParamToSharedPrefrence(Context cx,String key,String value)
	{
		// All preference helpers below use the same private globalSettings file that the rest of
		// this class reads directly. commit() writes synchronously.
		SharedPreferences sharedPrefs = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		sharedPrefs.edit().putString(key, value).commit();
	}
	
	public static String getSharedPrefrenceParam(Context cx,String key)
	{
		SharedPreferences sharedPrefs = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		// A missing key reads as an empty string.
		return sharedPrefs.getString(key, "");
	}
	
	public static int getSharedPrefrenceInt(Context cx,String key,int deafultValue)
	{
		SharedPreferences sharedPrefs = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		return sharedPrefs.getInt(key, deafultValue);
	}
	
	public static void addParamToSharedPrefrence(Context cx,String key,int value)
	{
		SharedPreferences sharedPrefs = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		sharedPrefs.edit().putInt(key, value).commit();
	}
	
	public static void addBoolToSharedPrefrence(Context cx,String key,Boolean value)
	{
		SharedPreferences sharedPrefs = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		sharedPrefs.edit().putBoolean(key, value).commit();
	}
	
	public static Boolean getSharedPrefrenceBool(Context cx,String key,Boolean defaultValue)
	{
		SharedPreferences sharedPrefs = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		return sharedPrefs.getBoolean(key, defaultValue);
	}
	
	public static void getNumberOfUpdates(Context cx,boolean forceRequest,MainMenu mainmenu)
	{
		// Does nothing until a push registration id exists. After that it starts
		// UnreadNotificationsCountTask when more than 60000 ms (1 minute) have passed since
		// NotificationCountTime, when that time was never stored, or when forceRequest is true.
		if(!JalteVia.stringIsNullOrEmpty(C2DMController.getRegistrationId(cx)))
		{
		    SharedPreferences sh            = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		    Time now = new Time();
		    now.setToNow();
		    long lastGetUpdatesTime = sh.getLong("NotificationCountTime", 0);
			
		    if((now.toMillis(true) - lastGetUpdatesTime > 1*60*1000) || lastGetUpdatesTime == 0 || forceRequest)
		    {
		    	UnreadNotificationsCountTask task = new UnreadNotificationsCountTask(cx,mainmenu);
		    	task.execute();
		    	
		    	// The time is stored after the task is started, so calls within the next minute
		    	// are skipped even if the task fails.
		    	sh.edit().putLong("NotificationCountTime", now.toMillis(true)).commit();
		    }
		}
	}
	
	public static void askToUsePushNotification(final Context cx,String message)
	{
		
		// Shows a non-cancelable yes/no question only while ASKED_TO_USE_PUSH_NOTIFY is not set.
		SharedPreferences sh    = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		boolean showedBefore = sh.getBoolean(ASKED_TO_USE_PUSH_NOTIFY, false);
		if(!showedBefore)
		{
			// The flag is stored before the dialog is shown. The question is asked once, whichever
			// button is pressed, and again only after a failed registration has cleared the flag.
			sh.edit().putBoolean(ASKED_TO_USE_PUSH_NOTIFY, true).commit();
			AlertDialog.Builder builder = new AlertDialog.Builder(cx);
			builder.setMessage(message)
			       .setCancelable(false)
			       .setPositiveButton(cx.getString(R.string.start_push_notif_alert_ok), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			           
			        	   // Stores 0 under Prefs.PUSH_NOTIFICATION first. Without a registration
			        	   // id it starts registration; with one it sends the existing key through
			        	   // SendC2DMKey.
			        	   addParamToSharedPrefrence(cx, Prefs.PUSH_NOTIFICATION, 0);
			        	   if(stringIsNullOrEmpty(C2DMController.getRegistrationId(cx)))
						   {
							   C2DMController.register(cx);
						   }
						   else
						   {
							   SendC2DMKey task = new SendC2DMKey(cx);
							   task.execute();
						   }
			        	   
			        	   dialog.dismiss();
			           }
			       })
			       .setNegativeButton(cx.getString(R.string.start_push_notif_alert_cancel), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   dialog.dismiss();
			           }
			       });
			
			AlertDialog alert = builder.create();
			alert.show();
		}
	}
	
	public static String getCityName(String cityName,int maxStringLengh)
	{
		// Keeps the text before the first comma, strips digits, spaces and hyphens, and when the
		// result is longer than maxStringLengh cuts it to that length and adds "..". For "Rome
		// 00184, Italy" and 3: "Rome 00184" becomes "Rome", which is longer than 3, giving
		// "Rom..". A result exactly maxStringLengh long stays without dots.
		String retString = "";
		if(!JalteVia.stringIsNullOrEmpty(cityName))
		{
			String tempCityName = cityName;

			if(cityName.contains(","))
			{
				int index = cityName.indexOf(',');
				tempCityName = cityName.substring(0, index);
				
			}
			
			retString = tempCityName.replaceAll("[\\d]", "").replaceAll(",", "").replaceAll(" ", "").replaceAll("-", "");

			if(maxStringLengh < retString.length())
			{
				retString = retString.substring(0, maxStringLengh) + "..";
			}
			
		}
		return retString;
	}
	
	public static boolean isApplicationRunning(Context cx)
	{
		// True when the top activity of any listed task belongs to the com.evriMex package,
		// compared case-insensitively. The task need not be in the foreground, only present in the
		// running-task list.
		boolean retBool = false;
		String packageName = "com.evriMex";
		ActivityManager am = (ActivityManager) cx.getSystemService(Context.ACTIVITY_SERVICE);
		List< ActivityManager.RunningTaskInfo > taskInfo = am.getRunningTasks(Integer.MAX_VALUE);
		Iterator i = taskInfo.iterator();
		while(i.hasNext())
		{
			ActivityManager.RunningTaskInfo task = ((ActivityManager.RunningTaskInfo)i.next());
			if(packageName.equalsIgnoreCase(task.topActivity.getPackageName()) )
			{
				retBool = true;
				break;
			}
		}
		return retBool;
	}
	
	public static boolean isTourLogOn(Context cx)
	{
		// True only when the tour log switch is on and test mode is off. The non-short-circuit &
		// reads both preferences in every case.
		boolean returnedValue = false;
		boolean isTestMode = JalteVia.getSharedPrefrenceBool(cx, TestMode, false);
		boolean isSwitchedOn = JalteVia.getSharedPrefrenceBool(cx, "is_tour_log_switched", false);
		returnedValue = !isTestMode & isSwitchedOn;
		
		return returnedValue;
	}
	
	public static void writeInLogFile(Context cx,boolean isCrashFile,String ClassName,String Name,String Message)
	{
		 // Crash entries go to crashLog.txt whatever the log switch says. Tour entries need the
		 // log switch, a current tour from TourDBController and a tour state other than 2, and
		 // they go to tour_<id>_log.txt, so tour 7 writes tour_7_log.txt. If any condition fails,
		 // nothing is written.
		 if(isCrashFile || isTourLogOn(cx))
		 {
			TourDBController dbCon = TourDBController.getInstance();
			Tour tourObj = null;
			if(dbCon != null)
			{
				tourObj = dbCon.getTourObject();
			}

			String fileName = "";
			if(isCrashFile)
			{
				fileName  = "crashLog.txt";
			}
			else 
			{
				if(tourObj != null)
				{
					// state 2: the tour is finished, nothing is logged for it
					if(tourObj.getTourState() != 2)
					{
						fileName  = "tour_" + tourObj.getTourID() + "_log.txt";
					}
					else
					{
						return;
					}
				}
				else
				{
					return;
				}
			}
			writeLogData(fileName, ClassName, Name, Message);
	    }
	}
	
	public static void writeInLogFile(Context cx,String ClassName,String Name,String Message,int tourID)
	{
		// Writes to tour_<tourID>_log.txt for the given id without consulting the current tour or
		// its state; isTourLogOn still gates it.
		if(isTourLogOn(cx)) //enable file creation
		{
			String  fileName  = "tour_" + tourID + "_log.txt";
			writeLogData(fileName, ClassName, Name, Message);
		}
	}
	
	public static void writeLogData(String fileName,String ClassName,String Name,String Message)
	{
		// Each entry is "yyyy/MM/dd HH:mm:ss : ClassName : Name : Message" followed by a blank
		// line, appended to the named file in EvriMexLog. The date uses the device's default time
		// zone. Exceptions inside the try are swallowed, so a failed write is silent.
		checkForDirectory(Environment.getExternalStorageDirectory() + "/EvriMexLog/");
		String path = Environment.getExternalStorageDirectory() + "/EvriMexLog/";
		String crashPath=path + fileName;
		String delimiter=" : ";
		String enterStr="\n\n";
		SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd HH:mm:ss");
		try
		{
			String dataString = formatter.format(System.currentTimeMillis());
			String formattedDateTime =  dataString + delimiter + ClassName + delimiter + Name + delimiter + Message + enterStr;
			File f1 = new File(crashPath);
			File f2 = new File(path);
			// The file is created explicitly only the first time; FileWriter in append mode then
			// adds each entry to its end.
			if(!f1.exists())
			{
				f2.mkdirs();
				boolean succeed = f1.createNewFile();	
			    
			    Log.e("writeInLogFile", "created : " + succeed);
			}
	
			BufferedWriter bw = new BufferedWriter(new FileWriter(crashPath, true));
			try
			{
				bw.write(formattedDateTime);
				bw.flush();
			}
			finally
			{
				bw.close();
			}
		}
		catch(Exception ex)
		{
			
		}
	}
	public static boolean deleteFile(String path)
	{
		boolean dRet = false;
		try
		{
			File file = new File(path);
			// Returns false when the file is missing, cannot be deleted, or an exception occurs.
			dRet = file.delete();
		}
		catch(Exception ex)
		{
		
		}

		return dRet;
	}
	
	public static void compress(String file,String zipedFile)
	{
		// Writes a zip at zipedFile holding a single entry, copied in 1024-byte chunks. Errors are
		// swallowed, which can leave a partial or empty zip. The finally block closes whatever
		// streams were opened, and closeQuietly ignores any exception from closing them again.
		FileOutputStream dest = null;
		ZipOutputStream out = null;
		BufferedInputStream origin = null;
		try
		{
			dest = new FileOutputStream(zipedFile);
			out = new ZipOutputStream(new BufferedOutputStream(dest));
		
			byte data[] = new byte[1024];

			FileInputStream fi =new FileInputStream(file);
			origin = new BufferedInputStream(fi, 1024);
			
			// The entry is named after the part of the path after its last "/", so
			// "logs/tour_7_log.txt" becomes "tour_7_log.txt". A path with no "/" gives lastIndexOf
			// -1, and the whole string is used.
			ZipEntry entry = new ZipEntry(file.substring(file.lastIndexOf("/") + 1));
			out.putNextEntry(entry);
			int count;
			while ((count = origin.read(data, 0, 1024)) != -1)
			{
				out.write(data, 0, count);
			}
			// Closing out writes the zip's central directory, so the archive is complete only
			// after this line runs.
			origin.close();
			out.close();
		}
		catch(Exception ex)
		{

		}
		finally
		{
			closeQuietly(origin);
			closeQuietly(out);
			closeQuietly(dest);
		}
	}

	/**
	 * Copies the stream into the file at path, then closes both.
	 */
	public static void copyToFile(InputStream in, String path) throws IOException
	{
		// An IOException from reading or writing reaches the caller, but both streams, including
		// the caller's in, are still closed.
		FileOutputStream out = null;
		try
		{
			out = new FileOutputStream(path);
			byte data[] = new byte[1024];
			int count;
			while ((count = in.read(data)) != -1)
			{
				out.write(data, 0, count);
			}
		}
		finally
		{
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	public static void closeQuietly(Closeable c)
	{
		// Accepts null and ignores any exception from close(), so it can follow a stream that
		// failed to open.
		if(c != null)
		{
			try
			{
				c.close();
			}
			catch(Exception ex)
			{
			}
		}
	}

	////////////////////////////////
	public static boolean getGPSState(Context cx)
	{
		// True when either the GPS or the network location provider is enabled, so true does not
		// mean GPS itself is on.
		boolean retVal = false;
		LocationManager manager = (LocationManager) cx.getSystemService(Context.LOCATION_SERVICE);
		boolean statusOfGPS = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean statusOfNetworkProvider = manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		retVal = statusOfGPS || statusOfNetworkProvider;  
		return retVal;
	}
	
	public static double getTempInFahrenheit(double temp)
	{
		// Converts Celsius to Fahrenheit: 20 becomes 1.8*20 + 32 = 68.
		double retValueF = (1.8*temp) + 32;
		
		return retValueF;
	}
	
	
	public static boolean isAdsEnabled(Context cx)
	{
		// In test mode ads show unless testSuperUser is set; otherwise they show unless
		// noAdsPayment is set. Both flags default to false, so ads are on by default.
		boolean adsEnabled = false;
		boolean isTestMode          = JalteVia.getSharedPrefrenceBool(cx, JalteVia.TestMode, false);
		if(isTestMode)
		{
			adsEnabled = !JalteVia.getSharedPrefrenceBool(cx, "testSuperUser", false);
		}
		else
		{
			adsEnabled = !JalteVia.getSharedPrefrenceBool(cx, "noAdsPayment", false);
		}
		
		return adsEnabled;
	}
	
	public static boolean isLargeScreen(Context cx)
	{
		// Any size class other than small counts as large, including normal and an undefined size.
		boolean isLarge = ((cx.getResources().getConfiguration().screenLayout & 
	            Configuration.SCREENLAYOUT_SIZE_MASK) != 
	            Configuration.SCREENLAYOUT_SIZE_SMALL);
		
		return isLarge;
	}
	
	public static void incTestTourCount(Context cx)
	{
		boolean isTestMode          = JalteVia.getSharedPrefrenceBool(cx, JalteVia.TestMode, false);
		if(isTestMode)
		{
			// test tours are only counted while ads are enabled
			boolean isSuperUser         = JalteVia.isAdsEnabled(cx);
			
			if(isSuperUser)
			{
				// Adds one to TestModeCount, the value that canStartTour compares with 3.
				int tmpCount = JalteVia.getSharedPrefrenceInt(cx, JalteVia.TestModeCount, 0);
				JalteVia.addParamToSharedPrefrence(cx,JalteVia.TestModeCount,tmpCount + 1);
				
			}
		}
	}	
	public static boolean canStartTour(Context cx)
	{
		// Outside test mode, or when ads are disabled, a tour can always start. In test mode with
		// ads enabled the limit is three: counts 0, 1 and 2 allow a start, and 3 or more block it.
		boolean retVal = false;
		SharedPreferences sh = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		boolean isTestMode          = sh.getBoolean(JalteVia.TestMode, false);
		
		if(isTestMode && isAdsEnabled(cx))
		{
			int count = sh.getInt(JalteVia.TestModeCount, 0);
			if(count < 3)
			{
				retVal = true;
			}
			else
			{	
				retVal = false;
			}
		}
		else
		{
			retVal = true;
		}
		
		return retVal;
	}
	
	public static void askToBuyDialog(final Context cx)
	{
		// Prompts when ads are enabled, or when neither test mode nor the funFeaturesPayment
		// purchase is set. Like askToRateDialog, it only records LastAskToBuy on the first call
		// and later waits more than 28 days, renewing the time before the dialog shows.
		SharedPreferences sh                  = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		
		boolean isTestMode          = JalteVia.getSharedPrefrenceBool(cx, JalteVia.TestMode, false);
		boolean funFeaturesbuyBefore = JalteVia.getSharedPrefrenceBool(cx, "funFeaturesPayment", false);
		
		if(isAdsEnabled(cx) || (!isTestMode && !funFeaturesbuyBefore))
		{
			final SharedPreferences sh1    = sh;
			Time now = new Time();
		    now.setToNow();
		    long lastTimeMsgViewd = sh.getLong("LastAskToBuy", 0);

		    if(lastTimeMsgViewd == 0)
		    {
		    	sh1.edit().putLong("LastAskToBuy", now.toMillis(true)).commit();
		    }
		    else
		    {
		    	long calucatedDays;
		    	calucatedDays = now.toMillis(true) - lastTimeMsgViewd;
		    	
		    	if( calucatedDays > DAYS_FOR_BUY_ASKING*24*60*60*1000)
		    	{
		    		sh.edit().putLong("LastAskToBuy", now.toMillis(true)).commit();
		    		if(cx != null)
					{
						JalteVia.writeInLogFile(cx,false,JalteVia.debug,"askToRateDialog","");
						AlertDialog.Builder builder = new AlertDialog.Builder(cx);
						builder.setMessage(cx.getResources().getString(R.string.buy_remainder_alert_message))
						       .setCancelable(false)
						       .setPositiveButton(cx.getString(R.string.buy_remainder_alert_ok_message), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						        	   dialog.dismiss();
						        	   // The positive button opens RegisterForExtraFeatures; the
						        	   // dialog is dismissed first.
						        	   cx.startActivity(new Intent(cx, RegisterForExtraFeatures.class));
						           
						           }
						       })
						       .setNegativeButton(cx.getString(R.string.buy_remainder_alert_cancel_message), new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						            dialog.dismiss();
						           }
						       });
						
						AlertDialog alert = builder.create();
						alert.show();
					}
		    	}
		    }
		}
	}
	
	public static void handleAds(Activity activity)
	{		
		// Sets up ads in the ads_pannel view, which the activity's layout must contain, only when
		// ads are enabled and the screen is not small. In every other case ads are stopped.
		if (isAdsEnabled(activity) && isLargeScreen(activity)) {
			LinearLayout adsLayout = (LinearLayout) activity
					.findViewById(R.id.ads_pannel);
			CMTActivityBase.adViewSetUp(adsLayout, activity);
		} else {
			CMTActivityBase.stopAds();
		}
	}
	
	public static String constructPortalUrl(Context cx, int tour_id, String baseUrl, String[] URLarguments)
	{
		String url = "";
		// CMTAuthenticationToken is read from globalSettings; if it is absent, the token stays an
		// empty string. Decoding its default-charset bytes as UTF-8 leaves it unchanged when the
		// default charset is UTF-8, which it is on Android.
		String access_token = "";
		try
		{
			
			String oldToken = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE).getString("CMTAuthenticationToken", null);
			if(oldToken != null)
			{
				access_token = new String(oldToken.getBytes(),"UTF8");
			}
		}
		catch (UnsupportedEncodingException e)
		{
			Log.e("error", e.getMessage());
		}
			
		// Requires a stored tour with this id and a start date. A tour without an end date yields
		// an empty string.
		Tour currTour = TourDBController.getInstance().getTourByTourID(tour_id);
		Date start_date =  currTour.getTourStartDate();
		Date finish_date = currTour.getTourEndDate();
		
		if(finish_date == null)
			return "";
		
		String start_date_compact = getUTCTimewithApiFormat(start_date.getTime());
		String finish_date_compact = getUTCTimewithApiFormat(finish_date.getTime());
		
		// URLarguments must hold at least three parameter names (token, start, end), and baseUrl
		// must already end where a parameter can begin. The dates are UTC "yyyy-MM-dd HH:mm:ss"
		// strings, URL-encoded so the space becomes "+" and each colon "%3A". The token goes in as
		// it is.
		url = baseUrl  +
		URLarguments[0] + "=" + access_token + "&" +
		URLarguments[1] + "=" + URLEncoder.encode(start_date_compact) + "&" +
		URLarguments[2] + "=" + URLEncoder.encode(finish_date_compact);

		return url;
	}
	
	public static void writeFacebookStateToFile(String state)
	{
		try
		{
			// Appends one "Facebook state: <state>" line to FacebookState.txt in EvriMexLog,
			// creating the file if it is missing. The directory itself is not created here. Errors
			// are printed to standard output and not rethrown.
			String localPath = Environment.getExternalStorageDirectory() + "/EvriMexLog/";

			String fileName = "FacebookState" + ".txt";

			File file= new File(localPath+ "/" +  fileName);
			file.createNewFile();
			 
				try 
				{
	    	        BufferedWriter bos = new BufferedWriter(new FileWriter(file,true));
	    	        bos.write("Facebook state: "+ state + "\n");
	    	        bos.flush();
	    	        bos.close();
				} 
				catch (Exception ex) 
				{
					System.out.println("ex: " + ex);		
				}
		}
		catch (Exception e) 
		{
			System.out.println("e: " + e);
		}
	
	}
	
}
