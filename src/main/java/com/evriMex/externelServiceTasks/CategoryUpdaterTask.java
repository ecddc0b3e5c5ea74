/*
 * Fetches the category list from the app's API in the background, saves each category into the
 * local tour database, and then refreshes the settings of any active tour. doInBackground checks
 * connectivity and then calls getCategories. getCategories posts the stored access token, reads
 * the whole JSON reply and hands each parsed category to persistCategoryOnDB. The outcome is kept
 * in status: SUCCESSFUL_STATE once all categories are stored, FAILED_STATE when there is no
 * connection or parsing fails, and -1 if the request itself throws.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.Entities.Category;
import com.evriMex.R;
import com.evriMex.TourDBController;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class CategoryUpdaterTask extends AsyncTask{
	public static final String DEBUG = "CategoryUpdaterTask";
	Context cx = null;
	private String message = "";
	/**
	 * Starts at -1, which matches neither state constant, and stays there when the outer catch in
	 * getCategories swallows a network or token error.
	 */
	private int status = -1;
	public static final int SUCCESSFUL_STATE = 0;
	public static final int FAILED_STATE = SUCCESSFUL_STATE+1;
	public CategoryUpdaterTask(Context cx) {
		this.cx = cx;
	}
	
	public void getCategories()
	{
		try
		{
			String myUrl=cx.getString(R.string.application_api_url);
			String urlString = myUrl+"/api/get-categories";
			URL url = new URL(urlString);
			URLConnection conn = url.openConnection();
			conn.setDoOutput(true);
			OutputStreamWriter os = new OutputStreamWriter(conn.getOutputStream());
			SharedPreferences sh = cx.getSharedPreferences("globalSettings",Context.MODE_PRIVATE);
			String accessToken = sh.getString("CMTAuthenticationToken", null);
			String tmp1 = new String(accessToken.getBytes(), "UTF8");
			String post1 = "access_token="+tmp1;

			try
			{
				os.write(post1);
				os.flush();
			}
			finally
			{
				os.close();
			}
		 	// Lines are joined without separators, which the JSON parser does not need.
		 	String results = "";
			BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
			try
			{
				String line = null;
				while ((line = reader.readLine()) != null)
				{
					results+=line;
				}
			}
			finally
			{
				reader.close();
			}
			try
			{
 
				JSONObject globalScope = (JSONObject)new JSONTokener(results).nextValue();
				JSONObject response = globalScope.getJSONObject("response");
				JSONArray categories = response.getJSONArray("categories");
				for(int i=0;i<categories.length();i++)
				{
					JSONObject currentCategory = categories.getJSONObject(i);
					Category tempCategory = new Category();
					tempCategory.setCategoryName(currentCategory.getString("name"));
					// Numeric settings arrive as strings and are parsed here. One malformed value
					// throws, skips the remaining categories and sets FAILED_STATE, while the
					// categories already persisted stay stored.
					tempCategory.setCategoryGPSAccuracy(Float.parseFloat(currentCategory.getString("gps_accuracy")));
					tempCategory.setCategoryMinDistance(Float.parseFloat(currentCategory.getString("min_distance")));
					tempCategory.setCheckPauseDistance(Float.parseFloat(currentCategory.getString("check_pause_distance")));
					tempCategory.setCheckPauseTime(Float.parseFloat(currentCategory.getString("check_pause_time")));
					persistCategoryOnDB(tempCategory); 
				}  
				status = SUCCESSFUL_STATE;
				TourDBController tourController = TourDBController.getInstance();
				// Runs only after every category has been persisted; when no tour is loaded there
				// is nothing to refresh.
				if(tourController.getTourObject()!=null)
					tourController.updateDictanceAndAccuracy(tourController.getTourObject().getTourCategory());
				
			}
			catch(Exception e) 
			{
				status = FAILED_STATE;
			}
		}
		catch(Exception e){}
	}
	
	/**
	 * Upserts by name: an existing category with the same name gets the four numeric settings
	 * copied onto it and is updated, otherwise the new object is inserted. A null argument is
	 * ignored.
	 */
	private void persistCategoryOnDB(Category category)
	{
		if(category!=null)
		{

			TourDBController tourController = TourDBController.getInstance();
			Category tempCategory = tourController.getCategoryByName(category.getCategoryName());
			if(tempCategory!=null)
			{
				tempCategory.setCategoryGPSAccuracy(category.getCategoryGPSAccuracy());
				tempCategory.setCategoryMinDistance(category.getCategoryMinDistance());
				tempCategory.setCheckPauseDistance(category.getCheckPauseDistance());
				tempCategory.setCheckPauseTime(category.getCheckPauseTime());
				tourController.updateCategory(tempCategory);
			}
			else
				tourController.createCategory(category);
		}
	}
	
	@Override
	protected Object doInBackground(Object... params) 	
	{  
  
		boolean isThereInternet = JalteVia.ensureInternetConnection(cx);
		if(!isThereInternet)
		{
			status = FAILED_STATE;
		}
		else
			getCategories();	
		return null;
	}
}
