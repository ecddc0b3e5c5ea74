/*
 * Uploads one tour photo to the application API on a background thread, or a bundled "no image
 * available" picture when the task is built without a path. doInBackground checks connectivity,
 * loads the bitmap, compresses it to JPEG at quality 50, encodes the bytes as hex text and calls
 * uploadImage. uploadImage posts form fields with the stored access token and sets uploadState
 * from the JSON reply. onPostExecute hands uploadState, not the value doInBackground returned, to
 * the adaptor, so each exit path relies on the field.
 */
package com.evriMex.DBServiceTasks;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourUploadAdaptor;
import com.evriMex.Entities.Tour;
import com.evriMex.R;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;
import org.json.JSONTokener;

public class tourImageUploader extends AsyncTask<Tour, Integer, Integer> {
    private TourUploadAdaptor uploadNeeder =null;
   
    private static final int MAX_IMAGE_SIZE = 500*1024;
   	private static final String DEBUG ="tourImageUploader";
    /**
     * Starts as FAILED_STATE, so any path that never sets it reports failure.
     */
    public int uploadState = FAILED_STATE;
   
    public static final int SUCCESSFUL_STATE = 1;
    public static final int FAILED_STATE = 2;
    public static final int IMAGE_NOT_FOUND = 3;
    private boolean skipPhoto = false;
    
    private String picturePath;
    
    private int photoIndex;
    private String tourID;
    private int tourTotalPhotoNo;
    private int tourLocalId;
    public tourImageUploader(String path,TourUploadAdaptor uploadNeeder , int photoInd ,
      String tour , int TotalPhotoNo , int tourLocalid)
    {
        this.uploadNeeder = uploadNeeder;
        picturePath = path;
        photoIndex = photoInd ;
        tourID = tour;
        tourTotalPhotoNo = TotalPhotoNo;
        tourLocalId = tourLocalid;
    }
    
    /**
     * Placeholder constructor: picturePath stays null, and the placeholder drawable is uploaded
     * under the given photo index.
     */
    public tourImageUploader(TourUploadAdaptor uploadNeeder , int photoInd ,
      String tour , int TotalPhotoNo , int tourLocalid)
    {
        this.uploadNeeder = uploadNeeder;
        skipPhoto = true;
        photoIndex = photoInd ;
        tourID = tour;
        tourTotalPhotoNo = TotalPhotoNo;
        tourLocalId = tourLocalid;
    }

    

    @Override
    protected Integer doInBackground(Tour... arg0)
    {
  	  boolean isThereInternet = 
  	    	JalteVia.ensureInternetConnection(uploadNeeder.getContext());
  	  
  	  // Returns null here, but the callback reads uploadState, so the adaptor still sees
  	  // FAILED_STATE.
  	  if(!isThereInternet)
  	  {
  	   uploadState = FAILED_STATE;
  	   return null;
  	  }
  	  
  	  
  	  JalteVia.writeInLogFile(uploadNeeder.getContext(),
        "UploadImage"
        ,
        DEBUG,"tour : "+tourLocalId + " picture : "+photoIndex +
          " url : " + picturePath+ " total # : "+ tourTotalPhotoNo
          +" isSkipPhoto : " + skipPhoto,tourLocalId);
  	  
  	  
      System.gc();
        
        Bitmap bitmap = null;
        
        if(skipPhoto)
        {
        	bitmap = ((BitmapDrawable)uploadNeeder.getContext().getResources().getDrawable(R.drawable.no_image_available)).getBitmap();
        }
        
        
      else
      {
        // The first load passes 0 as the size argument; if that yields no bitmap, a second attempt
        // uses the absolute path and MAX_IMAGE_SIZE.
        bitmap = JalteVia.getWellRotatedBitmap(picturePath,0,uploadNeeder.getContext() , tourLocalId);
        
        if(bitmap == null)
        {
        	  JalteVia.writeInLogFile(uploadNeeder.getContext(),
  	            "UploadImage"
  	            ,
  	            DEBUG,"couldn't get the picture step 1",
  	            tourLocalId);
        	
              File tmpFile = new File(picturePath);
              final String fname = tmpFile.getAbsolutePath();
        	
              bitmap = JalteVia.getWellRotatedBitmap(fname, MAX_IMAGE_SIZE,uploadNeeder.getContext() , tourLocalId);
        }
      }
        
        
      if(bitmap != null)
      {      
            ByteArrayOutputStream bos = 
            new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG,50,bos);
        
            System.gc();
            byte[] bosByteArray = bos.toByteArray();
            
        
        
            System.gc();
            // the photo is sent as an upper-case hex string
            final String HEXES = "0123456789ABCDEF";
            final StringBuilder hex = new StringBuilder();
        
            // Each byte becomes two characters, high nibble first: a byte of -1 (0xFF) masks to 15
            // and 15, giving "FF". Masking before the shift keeps the sign bit of negative bytes
            // out of the index. The text is twice the size of the JPEG.
            for(int k=0;k<bosByteArray.length;k++){
            hex.append(HEXES.charAt(
              (bosByteArray[k] & 0xF0) >> 4)).append(HEXES.charAt((bosByteArray[k] & 0x0F)));
            }
            
            
            SharedPreferences sharedPreferences = uploadNeeder.getContext().getSharedPreferences(
              "globalSettings", 0);
          
          // A missing token is null, which makes uploadImage fail when it calls getBytes; that
          // failure sets FAILED_STATE.
          String access_token = sharedPreferences.getString("CMTAuthenticationToken", null);
          
          uploadImage(hex.toString(),access_token);
           
           
            return uploadState;
      
      }
      else
       {
    	  JalteVia.writeInLogFile(uploadNeeder.getContext(),
  	            "UploadImage"
  	            ,
  	            DEBUG,"couldn't get the picture step 2",
  	            tourLocalId);
    	  
	    // Both load attempts failed, so no request is sent and IMAGE_NOT_FOUND is reported.
	    uploadState = IMAGE_NOT_FOUND;
	    return uploadState;
       }
        
    }

    /**
     * Posts the fields access_token, photo_data, photo_id, tour_id and photos_count joined by "&".
     * It reads the whole reply into one string without line breaks and parses it as a JSON object.
     * Any I/O or parsing exception sets FAILED_STATE.
     */
    private void uploadImage(String tempPictureData,String access_token) 
    {
      OutputStreamWriter os = null;
      BufferedReader reader = null;
      try {
        
       //round-trip the access token through UTF-8
       String tmp1 = new String(access_token.getBytes(), "UTF8");
     
       String post1 = "access_token=" + tmp1;
      
        String link = uploadNeeder.getContext().getResources().getString(R.string.application_api_url)+"/api/save-tour-photo";
        URL url = new URL(link);
        URLConnection conn = url.openConnection();
        conn.setDoOutput(true);
        os = new OutputStreamWriter(conn.getOutputStream());
        String ambersendStr = "&";
          
        os.write(post1);
        
        //extra parameters
        os.write(ambersendStr);
   
        String tmp2 = new String(tempPictureData.getBytes(), "UTF8");
        os.write("photo_data="+tmp2);
        os.write(ambersendStr);
        os.write("photo_id="+photoIndex);
        os.write(ambersendStr);
        os.write("tour_id="+tourID);
        os.write(ambersendStr);
        os.write("photos_count="+tourTotalPhotoNo);
        os.flush();
      
         String results = "";
         // Get the response
         reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
         String line;
          
         while ((line = reader.readLine()) != null) {
             results +=line;
         }     
          os.close();
          reader.close();
         
          try
          {
              JSONTokener tokener  = new JSONTokener(results);
              JSONObject globalScope = (JSONObject)tokener.nextValue();
              
              // The value is unused, but getString throws when "message" is missing, so a reply
              // without it counts as failed.
              globalScope.getString("message");
              String statusStr	= globalScope.getString("status");
              
              // A status containing "created" (case-insensitive) means success; a status with
              // neither marker leaves uploadState unchanged, which is FAILED_STATE unless it was
              // set earlier.
              if(statusStr.toLowerCase().contains("unsuccesfull"))
              {
            	  uploadState = FAILED_STATE;
              }
              
              else if(statusStr.toLowerCase().contains("created"))
              {
            	  uploadState = SUCCESSFUL_STATE;
              }
              
          }
          catch(Exception ex)
          {
        	  uploadState = FAILED_STATE;
          }
         
     }
     catch(Exception ex){
      uploadState = FAILED_STATE;
     }
     finally {
      // Closes again after the explicit closes above, ignoring any error.
      try { if (os != null) os.close(); } catch (Exception e) { }
      try { if (reader != null) reader.close(); } catch (Exception e) { }
     }
       
    }
   
    @Override
    protected void onPostExecute(Integer result) {
     super.onPostExecute(result);
     // Runs on the UI thread after doInBackground; the adaptor receives SUCCESSFUL_STATE,
     // FAILED_STATE or IMAGE_NOT_FOUND.
     uploadNeeder.postTourImageUploading(uploadState);
    }
}
