/*
 * Does all its work in doInBackground. It compresses filePath next to itself and streams a form
 * body of token, bare file name and hex zip data to the portal. It then reads the JSON reply and
 * removes the original only on a created status. Nothing is reported back to a caller; every
 * outcome goes to the log file.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.R;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

/*. zips a file and posts it as upper-case hex to /api/<apiMethod>; the file is deleted once the portal has it .*/
public class FileUploader extends AsyncTask<Void, Void, Void>
{
	private static final String debug = "FileUploader";
	
	private String filePath;
	private String apiMethod;
	private Context context;
	
	public FileUploader(String filePath, String apiMethod, Context cx)
	{
		this.filePath = filePath;
		this.apiMethod = apiMethod;
		this.context = cx;
	}
	
	@Override
	protected Void doInBackground(Void... arg0)
	{
		boolean isThereInternet = JalteVia.ensureInternetConnection(context);
		if(isThereInternet)
		{
			String zipFilePath = filePath + ".zip";
			try
			{
				// A zip left by an earlier run is removed first, so compress writes a fresh one.
				JalteVia.deleteFile(zipFilePath);
				JalteVia.compress(filePath, zipFilePath);
				
				String link = context.getString(R.string.application_api_url) + "/api/" + apiMethod;
				URL url = new URL(link);
				URLConnection connection = url.openConnection();
				connection.setDoOutput(true);
				
				OutputStreamWriter os = new OutputStreamWriter(connection.getOutputStream());
				String results = "";
				try
				{
				SharedPreferences sh = context.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
				String accessToken = sh.getString("CMTAuthenticationToken", null);
				String access_token = new String(accessToken.getBytes(), "UTF8");
				os.write("access_token=" + access_token + "&");
				// Only the part after the last slash is sent, so /a/b/track.gpx goes out as
				// track.gpx.
				os.write("file_name=" + filePath.substring(filePath.lastIndexOf("/") + 1) + "&");
				// the zipped file as upper-case hex
				os.write("file_data=");
				final String HEXES = "0123456789ABCDEF";
				FileInputStream in = new FileInputStream(zipFilePath);
				try
				{
				byte[] buffer = new byte[1024];
				int count;
				while((count = in.read(buffer)) != -1)
				{
					StringBuilder hex = new StringBuilder();
					for(int k = 0; k < count; k++)
					{
						// The masks drop Java's sign extension: byte -89 (0xA7) gives high nibble
						// 10 and low nibble 7, written as A7, so every byte becomes exactly two
						// characters.
						hex.append(HEXES.charAt((buffer[k] & 0xF0) >> 4)).append(HEXES.charAt(buffer[k] & 0x0F));
					}
					os.write(hex.toString());
				}
				}
				finally
				{
					in.close();
				}
				// The body has to be complete before getInputStream sends the request and waits
				// for the reply.
				os.flush();
				
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
				try
				{
				String line;
				while((line = reader.readLine()) != null)
				{
					results += line;
				}
				}
				finally
				{
					reader.close();
				}
				}
				finally
				{
					os.close();
				}
				
				JSONObject globalScope = (JSONObject) new JSONTokener(results).nextValue();
				String message = globalScope.getString("message");
				String statusStr = globalScope.getString("status");
				// Any other status leaves the original file in place.
				if(statusStr.toLowerCase().contains("created"))
				{
					JalteVia.deleteFile(filePath);
				}
				JalteVia.writeInLogFile(context, false, debug, "doInBackground", apiMethod + " status : " + statusStr + " message : " + message);
			}
			catch(Exception e)
			{
				JalteVia.writeInLogFile(context, false, debug, "doInBackground", JalteVia.getStackTrace(e));
			}
			// Outside the try, so the zip is removed after success and after any failure.
			JalteVia.deleteFile(zipFilePath);
		}
		return null;
	}
}
