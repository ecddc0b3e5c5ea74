package com.evriMex;

import android.util.Log;

import oauth.signpost.OAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * One HTTP request to an external service (method 0 = POST, 1 = GET), signed by the OAuth
 * consumer when one is given. The request is sent on the first getResponse* call, so headers
 * must be added before that; it blocks and belongs in doInBackground.
 */
public class HttpRequestParser
{
	private static final String debug = "HttpRequestParser";
	
	private HttpRequestBase request;
	private OAuthConsumer consumer = null;
	
	private boolean isExecuted = false;
	// -1 when no response was received
	private int responseCode = -1;
	private String responseString = null;
	
	public HttpRequestParser(String url, int method)
	{
		if(method == 0)
		{
			request = new HttpPost(url);
		}
		else
		{
			request = new HttpGet(url);
		}
	}
	
	public HttpRequestParser(String url, int method, OAuthConsumer consumer)
	{
		this(url, method);
		this.consumer = consumer;
	}
	
	public void addHeader(String name, String value)
	{
		request.addHeader(name, value);
	}
	
	private void execute()
	{
		if(isExecuted)
		{
			return;
		}
		isExecuted = true;
		try
		{
			if(consumer != null)
			{
				consumer.sign(request);
			}
			HttpClient hc = new DefaultHttpClient();
			HttpResponse rs = hc.execute(request);
			responseCode = rs.getStatusLine().getStatusCode();
			if(rs.getEntity() != null)
			{
				responseString = EntityUtils.toString(rs.getEntity(), "UTF-8");
			}
		}
		catch(Exception e)
		{
			Log.e(debug, "request failed", e);
		}
	}
	
	public String getResponseString()
	{
		execute();
		return responseString;
	}
	
	public JSONObject getResponseJSONObject()
	{
		execute();
		try
		{
			return (JSONObject) new JSONTokener(responseString).nextValue();
		}
		catch(Exception e)
		{
			return null;
		}
	}
	
	public int getResponseCode()
	{
		execute();
		return responseCode;
	}
}
