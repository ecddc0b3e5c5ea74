package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.util.Log;

import com.evriMex.R;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 *  The class provides users with API to shorten URLs submitted by the Shorten URL API
 * 
 *
 */
public class GoogleShortner 
{
	private static final String DEBUG = "GoogleShortner";
	
	
	/**
	 *  The function shortens a long URL using Goggle API 
	 * @param cx - the calling activity's context.
	 * @param urlLong - the URL to be shortened.
	 * @return the shortened URL.
	 */
	public static String shortenURL(Context cx, String urlLong)
	{
		String result = "";
		
		if(cx != null)
		{
			String googleShortnerAPIUrl = cx.getString(R.string.google_shortener_api_url);
			String googleShortnerAPIKey  = cx.getString(R.string.google_shortener_api_key);
			
			OutputStream os = null;
			BufferedReader reader = null;
			try
			{
				String urlStr = "https://www.googleapis.com/urlshortener/v1/url?key=" + googleShortnerAPIKey;
				URL url = new URL(urlStr);
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				os = connection.getOutputStream();
				
				String post1 = "longUrl=" + urlLong;
				os.write(post1.getBytes());
				os.flush();
				
				String responseMsg = ((HttpURLConnection)connection).getResponseMessage();
				String content = ((HttpURLConnection)connection).getContent().toString();
				
				String results = "";
				reader = new BufferedReader(new InputStreamReader(connection.getInputStream(),"UTF8"));
				
				String line;
				
				while((line = reader.readLine()) != null)
				{
					results += line;
				}

				reader.close();
				
				try 
				{
					// get the JSON object from parsed results
					JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
					result = globalScope.optString("id");
				} 
				catch (Exception e) {}
				
				//close all connections
				os.close();
			}
			catch(Exception e){ Log.e(DEBUG, "shortenURL failed", e); }
			finally
			{
				try { if (reader != null) reader.close(); } catch (Exception e) {}
				try { if (os != null) os.close(); } catch (Exception e) {}
			}
		}
		
		return result;
	}
	
	/**
	 *  The function shortens a long URL using Goggle API
	 * @param cx - the calling activity's context.
	 * @param urlLong - the URL to be shortened.
	 * @return the shortened URL.
	 */
	public static String shortenURL2(Context cx, String urlLong)
	{
		String result = "";
		
		if(cx != null)
		{
			// the shortener API provided by google
			String googleShortnerAPIUrl = cx.getString(R.string.google_shortener_api_url);
			// Google shortner API key
			String googleShortnerAPIKey  = cx.getString(R.string.google_shortener_api_key);
			
			InputStream in = null;
			try
			{
				// get the shortener URL that shortens long url using the key
				String urlStr = "https://www.googleapis.com/urlshortener/v1/url?key=" + googleShortnerAPIKey;
				// init StringBuilder to store response from the google URL shortener API
	    		StringBuilder data = new StringBuilder() ;
	    		
	    		// init the HTTPClient 
	    		HttpClient hc = new DefaultHttpClient();
	    		
	    		// create a post message with the above URL
	    		HttpPost httppost = new HttpPost(urlStr);
	    		
	    		// create body message with the long URL to shorten
	    		StringEntity se = new StringEntity("{\"longUrl\": \"" + urlLong + "\"}");
	    		se.setContentType("text/xml");
	    		
	    		// set the post message properties
	    		httppost.setHeader("Content-Type","application/json");
	    		httppost.setEntity(se);
	    		
	    		// execute the POST message and get the response
	    		HttpResponse rs = hc.execute(httppost);
	    		in = rs.getEntity().getContent();
	    		// store the response in Reader on order to parse it 
	    		DataInputStream reader = new DataInputStream(in);
	    		String currLine = "" ;
	    		
	    		// get the data from the reader while it has not reached to the end of the file
	    		while((currLine = reader.readLine()) != null)
	    		{            
	        		data.append(currLine);
	    		}
	    		
	    		// get the string representation of the reader
	    		String datas = new String(data.toString().getBytes(), "UTF-8") ; 
	    		try 
				{
	    			// create a JSON object from the string representation of the above reply received as JSON
	    			JSONTokener jst = new JSONTokener(datas) ;
					JSONObject gblScope = (JSONObject) jst.nextValue();	
					// get the shortened URL
					result = gblScope.optString("id");
				} 
				catch (Exception e) {}
	    		
			}
			catch(Exception e){ Log.e(DEBUG, "shortenURL2 failed", e); }
			finally
			{
				try { if (in != null) in.close(); } catch (Exception e) {}
			}
		}
		
		return result;
	}

}
