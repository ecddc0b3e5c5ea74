package com.evriMex.externelServiceTasks;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;

import com.evriMex.Adabtors.ImageLoaderFromWebAdabtor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

/**
 * The class provides users with 
 * Loading from an image from the web 
 * asynchronously and update the requesting image container once the downloading is finished.  
 * 
 *
 */
public class ImageLoaderFromWebOperations extends AsyncTask<String, Integer, Drawable> 
{
	protected static final String debug = "ImageLoaderFromWebOperations";
	
	// the image container who initiate the downloading process
	private ImageLoaderFromWebAdabtor imageNeeder = null;
	// the place where downloaded images will be stored
	private String downloadPath = "";
	
	/**
	 * The CTOR sets the instantiating image
	 * loader
	 * @param imgNeeder - the image loader wishing to download the web image.
	 */
	public ImageLoaderFromWebOperations(ImageLoaderFromWebAdabtor imgNeeder)
	{
		imageNeeder = imgNeeder;
		downloadPath = Environment.getDataDirectory() + "/data/com.evriMex/cache/downloaded_images/";
	}
	
	/**
	 * The function downloads the image only if
	 * they have not been downloaded before and
	 * got cached.
	 * @param params - params[0] is the image URL
	 */
	@Override
	protected Drawable doInBackground(String... params) 
	{
		Drawable result = null ;
		try
		{
			String url = params[0] ;
			if(url != null)
			{
				result = downloadAndCacheImage(url);
			}
		}
		catch(Exception e)
		{
			
		}
		return result;
	}
	
	/**
	 * After the downloding the image is returned
	 * and the container update its focus to get the 
	 * downloaded image instead of the default one.
	 */
	@Override
	protected void onPostExecute(Drawable result) 
	{
		if(imageNeeder != null)
		{
			imageNeeder.updateImageView(result);
		}
		super.onPostExecute(result);
	}
	

	/**
	 * The function downloads the image from
	 * the given web stream 
	 * and return it
	 * @param urlStr - the URL of the image
	 * @return the drawable of the image.
	 */
	private Drawable LoadImageFromWebOperations(String urlStr)
	{
	    try
	    {
	        InputStream is = (InputStream) new URL(urlStr).getContent();
	        Drawable d = Drawable.createFromStream(is, "src name");
	        return d ;
	    }
	    catch (Exception e)
	    {
	        System.out.println("Exc=" + e);
	        return null ;
	    }
	}
	
	/**
	 * The function retrieve an image
	 * from a certain URL path:
	 * 	1. Download the image from the web
	 *  2. Cache it locally
	 * @param target - the image URL
	 * @return the downloaded image.
	 */
	private Drawable downloadAndCacheImage(String target)
	{
		Drawable result = null ;
		URL url = null ;
		File sourceFile = null ;
		
		try
		{
			url = new URL(target);
			
			// get the different parts of the path of the image
			String [] splitedPath = url.getPath().split("/") ;
			// get the file name from the path of the image, prefixed with the digest of the whole URL
			byte[] urlDigest = MessageDigest.getInstance("MD5").digest(target.getBytes("UTF-8"));
			String fileName = new BigInteger(1, urlDigest).toString(16) + "_" + splitedPath[splitedPath.length - 1];
			
			// get the file with that name
			sourceFile = new File(downloadPath + fileName) ;
		}
		catch(Exception e)
		{
			return result;
		}
		
		// download the image from the web if it has not been cached before,
		// else decode the cached file directly 
		try
		{
			// create a file for the download directory
			File storeDire = new File(downloadPath);
			// if the folder does not exist it will be created
			if(!storeDire.isDirectory())
			{
				storeDire.mkdirs() ;
			}

			// the image is downloaded only if it has not been downloaded before
			Bitmap mIcon_val = null ;
			if(!sourceFile.exists())
			{
				sourceFile.createNewFile();
				
				InputStream is = null;
				FileOutputStream out = null;
				boolean stored = false;
				try
				{
					URLConnection connection = url.openConnection();
			        connection.setUseCaches(true);

			        Object response = connection.getContent();
			        is = (InputStream) response;
			        mIcon_val = BitmapFactory.decodeStream(is);
			        // store the image on the local storage
			        out = new FileOutputStream(sourceFile);
			        boolean written = mIcon_val.compress(Bitmap.CompressFormat.PNG, 100, out);
			        out.close();
			        stored = written;
				}
				finally
				{
					if(is != null) { try { is.close(); } catch(Exception e) { } }
					if(out != null) { try { out.close(); } catch(Exception e) { } }
					// do not keep an empty or partial file in the cache
					if(!stored) { sourceFile.delete(); }
				}
			}
			else
			{
				mIcon_val = BitmapFactory.decodeFile(sourceFile.getPath());
			}
	        result = new BitmapDrawable(mIcon_val);
		}
		catch (Exception e) 
		{
		}
				
        return result;
	}
}
