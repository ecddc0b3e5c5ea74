/*
 * Downloads an image URL on a background thread and keeps two cached copies: the full image and a
 * version resized to the optional target size. The cache file name is the URL's MD5 as hex, an
 * underscore and the URL's last path segment. If the full copy exists, the resized copy is read,
 * or rebuilt from the full copy when it is missing; otherwise the image is downloaded and both
 * copies are written. The resulting Drawable goes to the adapter on the UI thread; any failure
 * gives null and deletes both cache files.
 */
package com.evriMex;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;

public class ExternalImageLoader extends AsyncTask<Void, String, Drawable>{
	protected String url;
	protected ExternalImageAdapter adp;
	
	/**
	 * Target size in pixels after density scaling; 0 means no resizing.
	 */
	protected float width = 0;
	protected float height = 0;
	
	protected static final String debug = "EXT_IMG_LOADER";
	protected DisplayMetrics metrics;
	private String downloadPathGood;
	private String downloadPathCompressed;
	
	
	public ExternalImageLoader(String url, ExternalImageAdapter adp) {
	    this.url = url;
	    this.adp = adp;
	    downloadPathGood = Environment.getDataDirectory() + "/data/com.evriMex/cache/downloaded_images/";
	    downloadPathCompressed = Environment.getDataDirectory() + "/data/com.evriMex/cache/downloaded_images2/";
    }
	
	public ExternalImageLoader(String url) {
        this(url, null);
    }
	
	/**
	 * Converts dp to pixels, e.g. width 100 at density 1.5 becomes 150; must be called before
	 * execute for resizing to apply.
	 */
	public void setDimensions(int width, int height, DisplayMetrics metrics) {
	    
	    this.width = width * metrics.density;
	    this.height = height * metrics.density;
	}
	
	@Override
	protected Drawable doInBackground(Void... params) {
		
		Drawable image = null;
		URL loc;
		File imgFileCompressed;
		File imgFileGood;
		try {
	        loc = new URL(url);
	        String[] splitedPath = loc.getPath().split("/");
	        byte[] urlDigest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
	        // BigInteger's hex form drops leading zeros, so the hash part can be shorter than 32
	        // digits. A path of just "/" splits to an empty array, so the index throws and the
	        // task returns null.
	        String fileName = new BigInteger(1, urlDigest).toString(16) + "_" + splitedPath[splitedPath.length-1];
	        imgFileCompressed = new File(downloadPathCompressed + fileName);
	        imgFileGood = new File(downloadPathGood + fileName);
		}
		catch (Exception e) {
            // A malformed URL or a failed digest returns null before any cache file is touched.
            return image;
		}
		

		
		try 
		{
		    
		    File storeDireGood = new File(downloadPathGood);
		    File storeDireCompressed = new File(downloadPathCompressed);
		    if (!storeDireGood.isDirectory()) {
		        storeDireGood.mkdirs();
		    }
		    if (!storeDireCompressed.isDirectory()) {
		        storeDireCompressed.mkdirs();
		    }
		    Bitmap bitmapResized;
		    // The full copy's existence is the cache-hit test; it is created empty before
		    // downloading, and the catch deletes it if the download fails.
		    if(!imgFileGood.exists())
		    {
		        imgFileGood.createNewFile();
		        imgFileCompressed.createNewFile();
                
		        URLConnection connection = loc.openConnection();
		        connection.setUseCaches(true);
		        Object content = connection.getContent();
		        // If getContent returns something other than an InputStream, the cast throws and
		        // the catch removes both files.
		        InputStream is = (InputStream)content;
		        Bitmap bitmap;
		        try {
		            bitmap = BitmapFactory.decodeStream(is);
		        } finally {
		            is.close();
		        }
		        saveBitmap(bitmap, imgFileGood);


		        bitmapResized = compressAndSave(bitmap , imgFileCompressed);
		    }
		    else
		    {
		        // An existing resized copy is reused as it is, even if the target size has changed
		        // since it was written.
		        if (imgFileCompressed.exists()) {
		            bitmapResized = BitmapFactory.decodeFile(imgFileCompressed.getPath());
                }
		        else
		        {
		            Bitmap tmpBitMap = BitmapFactory.decodeFile(imgFileGood.getPath());
		            bitmapResized = compressAndSave(tmpBitMap, imgFileCompressed);
		        }
            }
		    // If decoding produced no bitmap, a null bitmap reaches saving or scaling and fails,
		    // and the catch below deletes both files.
		    image = new BitmapDrawable(bitmapResized);
		} 
		catch (Exception e) 
		{
		    imgFileGood.delete();
		    imgFileCompressed.delete();
		}
		
		return image;
	}
	
	@Override
	protected void onPostExecute(Drawable image) {

		// Runs on the UI thread and passes null when loading failed.
		adp.updateImageWhenLoaded(image);
		super.onPostExecute(image);
	}

	private Bitmap compressAndSave(Bitmap bitmap, File imgFileCompressed)
	{
	    Bitmap bitmapResized = null;
	    try
	    {  
	        imgFileCompressed.createNewFile();
	        if (width > 0 && height > 0) {
                Matrix mx = new Matrix();
                // Each axis is scaled on its own, so the aspect ratio is not kept: a 200x100
                // bitmap with a 150x150 target scales by 0.75 and 1.5.
                mx.postScale(width / bitmap.getWidth(), height / bitmap.getHeight());
                bitmapResized = Bitmap.createBitmap(bitmap,0,0, bitmap.getWidth(), bitmap.getHeight(), mx, true);
                saveBitmap(bitmapResized, imgFileCompressed);
            }
	        else 
            {
	            // no target size: the original bitmap is used as is
	            bitmapResized = bitmap;
	            saveBitmap(bitmap, imgFileCompressed);
            }
	    }
	    catch (Exception e) {}
	    // Exceptions are swallowed: the result is null if scaling failed, or the scaled bitmap if
	    // only the save failed.
	    return bitmapResized;
	}

	private static void saveBitmap(Bitmap bitmap, File file) throws IOException
	{
	    FileOutputStream out = new FileOutputStream(file);
	    try {
	        // PNG is lossless, so the quality value 100 has no effect.
	        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
	    } finally {
	        out.close();
	    }
	}
}
