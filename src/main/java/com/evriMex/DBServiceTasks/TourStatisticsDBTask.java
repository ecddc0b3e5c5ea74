/*
 * Builds the statistics shown for a single tour, and formats tour durations and distances for
 * display. getStatisticsData, which doWork calls, loads the tour and formats its start and end
 * dates. It then works out total and in-motion time, and on first use computes and saves missing
 * statistics from the tour's waypoints. Finally it converts distance, speed, altitude and
 * temperature into the units chosen in the "globalSettings" preferences. The static unit label
 * fields are shared by every instance and by the static helpers, and the constructor overwrites
 * them with localized text, so FormatTourTotalDistance uses the built-in English labels until an
 * instance has been created. The result is both returned and handed to the adaptor given to the
 * constructor.
 */
package com.evriMex.DBServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;

import jalteVia.JalteVia;

import com.evriMex.Adabtors.TourStatisticsDataRetrieverAdaptor;
import com.evriMex.Entities.Tour;
import com.evriMex.Entities.WayPoint;
import com.evriMex.Prefs;
import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.serviceModel.TourStatisticsDataModel;
import com.singleTask.CalculateStatistics;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class TourStatisticsDBTask 
{
	 public static final double CELSIUS_TO_FAHRENHEIT_COEFF = 1.8;
	 public static final double CELSIUS_TO_FAHRENHEIT_OFFSET = 32;	
	 public static final String DEBUG="TourStatisticsDBTask";
	 /**
	  * Millisecond divisors used to split durations; getHoursMinsSeconds and the average-speed
	  * formula divide or multiply by these.
	  */
	 public static final double HOURS_IN_MILLIS = 1000.0f *60*60;
     public static final double MINS_IN_MILLIS = 1000.0f *60;
     public static final double SECONDS_IN_MILLIS = 1000.0f ;
     /**
      * Used to turn a speed in metres per second into km/h: divide by metersInKm, then multiply by
      * secondsInHour.
      */
     public static final float metersInKm = 1000;
     public static final float secondsInHour = 60*60;
     /**
      * Miles per kilometre; it is also multiplied by MILES_IN_FEETS to turn kilometres into feet
      * for altitudes.
      */
     public static final double MILES_IN_KM = 0.621371192237;
     public static final double MILES_IN_FEETS = 5280;
     /**
      * Mutable display labels; the constructor replaces most of them with localized text, while
      * hours_min and feets keep these values.
      */
     public static String hours_min = "h:min";
     public static String kmPerHour = "km/h";
     public static String kms = "km";
     public static String meters = "m";
     public static String miles = "miles";
     public static String feets = "feet";
     public static String milesPerHour = "miles/h";
     public static String metersPerSecond = "m/h";
	 private TourStatisticsDataRetrieverAdaptor dataNeeder = null;
	 private Context cx = null;
	    
	 /**
	  * Overwrites the static unit labels from string resources, so the most recently constructed
	  * instance decides the labels that every caller sees.
	  */
	 public TourStatisticsDBTask(TourStatisticsDataRetrieverAdaptor dataNeeder , Context cx) 
	 {
	     this.dataNeeder = dataNeeder;
	     this.cx = cx;
	     
	     String kmText = cx.getResources().getString(R.string.km_unit_text);
	     String mileText = cx.getResources().getString(R.string.mile_unit_text);
	     String meterText = cx.getResources().getString(R.string.meter_unit_text);
	     
	     kmPerHour = kmText + "/h";
	     kms = kmText;
	     meters = meterText;
	     
	     miles = mileText;
	     milesPerHour = mileText + "/h";
	     metersPerSecond = meterText + "/s";
	     
     }
	 
	 /**
	  * Only the first parameter is used as the tour ID; with no parameters the index error is
	  * swallowed and -1 is passed on.
	  */
	 public TourStatisticsDataModel doWork(Integer... params)
     {
	  int tourID = -1;
      try
      {
    	  tourID = params[0];
      }
      catch(Exception ex)
      {
    	  
      }

      return getStatisticsData(tourID,false,null);   	  
     }
	 
	 
	 /**
	  * Splits a millisecond span into whole hours, minutes and seconds, truncating each part.
	  * Example: 3,725,000 ms gives 1 hour, (3,725,000 - 3,600,000) / 60,000 = 2 minutes and
	  * (125,000 - 120,000) / 1,000 = 5 seconds, so "01:02:05". Parts below 10 are zero-padded, and
	  * 100 hours or more give three or more hour digits.
	  */
	 public static String getHoursMinsSeconds(long timeDiff)
     {
      double tmp = timeDiff / HOURS_IN_MILLIS;
      int hours = (int)tmp;
      tmp = hours * HOURS_IN_MILLIS;
      int mintes = (int) ((timeDiff - tmp) / MINS_IN_MILLIS);
      int seconds = (int) ((timeDiff - hours * HOURS_IN_MILLIS - mintes * MINS_IN_MILLIS) / SECONDS_IN_MILLIS);

      String hoursStr = hours+"";
      if(hours <10)
      {
       hoursStr = "0" + hoursStr;
      }
      
      String mintesStr = mintes+"";
      if(mintes <10)
      {
       mintesStr = "0" + mintesStr;
      }
      
      String secondsStr = seconds+"";
      if(seconds <10)
      {
       secondsStr = "0" + secondsStr;
      }
      
      return hoursStr+":"+mintesStr+":"+secondsStr;
     }

	 
	 /**
	  * Stores the tour's elapsed time on the tour as "HH:mm:ss" text. A tour with no end date is
	  * measured up to now, and one with no start date gets "00:00:00". A null tour is ignored.
	  */
	 public void setTourDurationTime(Tour tour)
	 {
		 if(tour != null)
		 {
			 Date startDate = tour.getTourStartDate();
		     Date endDate = tour.getTourEndDate();
		     
		     Calendar cal = Calendar.getInstance(); 
		     Date currentTime = cal.getTime(); 
		     
		     if(endDate == null)
		       endDate = currentTime;
		     
		     
		     long totalTimedifference = 0;
		     
		     if(startDate!= null && endDate != null){
		      totalTimedifference = endDate.getTime() - startDate.getTime();
		     } else if(startDate!= null && endDate == null) {
		      totalTimedifference = currentTime.getTime() - startDate.getTime();
		     }
		     
		     tour.setTotalDurationTime(getHoursMinsSeconds(totalTimedifference));
		 }
	 }
	 
	 /**
	  * Returns "" when the tour is null or has no waypoints. Otherwise the stored total distance
	  * in metres is divided by 1000, rounded to two decimals and labelled in kilometres. It is
	  * shown in miles instead when the preference asks for miles and isKMForced is false.
	  */
	 public static String FormatTourTotalDistance(Tour tour , boolean isKMForced , Context cx)
	 {
		 String returnedStr="";
	   
		 if(tour == null)
			 return returnedStr;
		 
		 
		 List<WayPoint> waypoints = 
			      TourDBController.getInstance().getWayPointsForTour(tour.getTourID());
		 
		 	
		 if(waypoints != null && waypoints.size()>0)
		 {
			
			
			 double finalDistance = 0;
			 
			 double totalDistanceKms = 0;
		     
		     if(tour.getTotalDistance() != null)
		      totalDistanceKms = tour.getTotalDistance() / 1000;
		     
		     double totalDistanceMiles = totalDistanceKms * MILES_IN_KM;
		     
		     SharedPreferences sh = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
		     
		     boolean isMilesUnits = Prefs.isMilesUnit(sh);
		     
		     
		     // Locale.ENGLISH keeps the decimal separator a dot, so Double.parseDouble can read
		     // the formatted text back.
		     NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH); 
		     
		    String unitStr = kms;
		     
		     DecimalFormat twoDigit = (DecimalFormat)nf;
		     twoDigit.applyPattern("#0.00");
		  
		     if(isMilesUnits && !isKMForced )
		     {
		    	 // Formatting then parsing rounds to two decimals, and the double is then printed
		    	 // without trailing zeros: 12,340 m becomes "12.34 km" but 12,500 m becomes "12.5
		    	 // km".
		    	 finalDistance = Double.parseDouble(twoDigit.format(totalDistanceMiles));
		    	 unitStr = miles;
		     }
		    
		     else
		     {
		    	 finalDistance = Double.parseDouble(twoDigit.format(totalDistanceKms));
		    	 unitStr = kms;
		     }
		     
		     returnedStr  = finalDistance + " " + unitStr; 
		 }
		 
		 return returnedStr ;
	 }
	 
	    
	    /**
	     * isNative and tourObj only control whether the raw metric values are also copied into
	     * tourObj. A tour that isn't found leaves the result null.
	     */
	    public TourStatisticsDataModel getStatisticsData(int tourID,boolean isNative , Tour tourObj)
	    {
	    	TourStatisticsDataModel returnedData = null;
	    	
	        try
	        {
	         // Taken once, so total time and the length of the current pause are measured against
	         // the same instant.
	         long currentTime=  System.currentTimeMillis();
	       
	         SharedPreferences sh = cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
	         boolean isMilesUnits = Prefs.isMilesUnit(sh);
	  
	         TourDBController tourDBController = TourDBController.getInstance();
	         
	         Tour currentTour = tourDBController.getTourByTourID(tourID);
	         	         
	         if(currentTour != null)
	         {
	         returnedData = new TourStatisticsDataModel(cx.getString(R.string.statistics_unkown_keyword));
	         
	         
	         String localeLanguage = cx.getString(R.string.current_lang);
	         
	         String currentFormat = "";
	         // The German date pattern is chosen when the current_lang resource matches de_lang;
	         // any other language gets the year-first pattern.
	         if(localeLanguage.equalsIgnoreCase(cx.getResources().getString(R.string.de_lang)))
	        	 currentFormat = "dd.MM.yyyy HH:mm:ss";
	         else
	        	 currentFormat = "yyyy/MM/dd HH:mm:ss";
	         
	         SimpleDateFormat formatter1 = new SimpleDateFormat(currentFormat);
	         
	         
	         Date startDate = currentTour.getTourStartDate();
	         if(startDate != null)
	         {
	          returnedData.setStartTime(formatter1.format(startDate));
	          
	         }
	         else
	         {
	          returnedData.setStartTime(cx.getResources().getString(R.string.tour_statistics_not_started));
	         }
	        
	         Date endDate = currentTour.getTourEndDate();
	         if(endDate != null)
	         {
	           returnedData.setEndTime(formatter1.format(endDate));
	         }
	         else
	         {
	          returnedData.setEndTime(cx.getResources().getString(R.string.tour_statistics_active_text));
	         }
	        
	         long totalTimedifference = 0;
	     
	      
	         // A missing start date leaves the span at 0, so total time reads "00:00:00".
	         if(startDate!= null && endDate != null){
	          totalTimedifference = endDate.getTime() - startDate.getTime();
	         } else if(startDate!= null && endDate == null) {
	          totalTimedifference = currentTime - startDate.getTime();
	         }
	      
	         returnedData.setTotalTime(getHoursMinsSeconds(totalTimedifference));
	      
	         long motionTime = 0;
	         
	         // Manual tours count all elapsed time as motion. Auto-GPS tours subtract the stored
	         // paused total in milliseconds and, while still paused, the time since the last pause
	         // began. Example: 2 h elapsed, 30 min paused earlier and paused again 10 min ago
	         // gives 7,200,000 - 1,800,000 - 600,000 = 4,800,000 ms, shown as "01:20:00". An
	         // auto-GPS tour with no elapsed time keeps 0.
	         if(!currentTour.isTourAutoGPS()){
	          motionTime = totalTimedifference;
	         } else {
	          if(totalTimedifference > 0) {
	        
	           long pausedTimeTillNow = 0;
	           // tour states 1 and 5 are paused states
	           if(currentTour.getTourState() == 1 || currentTour.getTourState() == 5) {
	            pausedTimeTillNow = currentTime - currentTour.getTourLastPausedTime().getTime();
	           }
	           motionTime = totalTimedifference - currentTour.getTourTotalPausedTime() - pausedTimeTillNow;
	          } 
	         }
	      
	         returnedData.setMotionTime(getHoursMinsSeconds(motionTime));
	         
	         List<WayPoint> waypoints = 
	         tourDBController.getWayPointsForTour(tourID);
	 
	        if(waypoints != null && waypoints.size()>0)
	        {
	           double totalAltitude = 0.0;
	     
	           /*
	            * statistics are not calculated yet
	            */
	           if( currentTour.getMaxSpeed() != null && currentTour.getMaxSpeed() == -1)
	           {
	        	   // The waypoints are loaded again by the tour's own ID. The results are written
	        	   // into the tour and saved with updateTour, so later calls read the stored
	        	   // values unless the stored max speed is still -1.
	        	   CalculateStatistics calculateStatistics = 
	        			     new CalculateStatistics(tourDBController.getWayPointsForTour(currentTour.getTourID()));
	             
	        	   calculateStatistics.CalculateAllStatistics();
	               
	               /*
	                * save the calculated values to the data base
	                */
	                       
	        	   currentTour.setMaxTemperature(calculateStatistics.getMaxTempreture());
	        	   currentTour.setMinTemperature(calculateStatistics.getMinTempreture());	           
	        	   currentTour.setMaxSpeed(calculateStatistics.getMaxSpeed());
	        	  
	        	   // A distance already stored on the tour is kept; only a missing or zero
	        	   // distance is replaced by the computed one.
	        	   if(currentTour.getTotalDistance() == null || currentTour.getTotalDistance() == 0.0 )
	        		   currentTour.setTotalDistance(calculateStatistics.getTotalDistance());		   
	        	   
	        	  
               
	               currentTour.setMaxAltitude(calculateStatistics.getMaxAltitude());
	               currentTour.setMinAltitude(calculateStatistics.getMinAltitude());
	                       
	               currentTour.setElevationDown(calculateStatistics.getTotalDownDistance());
	               currentTour.setElevationUp(calculateStatistics.getTotalUpDistance());
	                       
	               tourDBController.updateTour(currentTour);
	   
	           }
	          
	          /*
	           * take the previously calculated statistics
	           */
	          if(currentTour.getElevationUp()!=null)
	          returnedData.setUpElevation(currentTour.getElevationUp());
	         
	          if(currentTour.getElevationDown()!=null)
	          returnedData.setDownElevation(currentTour.getElevationDown());
	           
	      
	        
	        Float minAltitude   = currentTour.getMinAltitude();
	        Float maxAltitude   = currentTour.getMaxAltitude();
	                  
	        Float minWeather  = currentTour.getMinTemperature();
	        Float maxWeather  = currentTour.getMaxTemperature();
	     
	        Double totalDistance = currentTour.getTotalDistance();
	        Float maxSpeed = currentTour.getMaxSpeed() != null ? currentTour.getMaxSpeed() : 0.0F;
	      
	     
	        // totalDistance must be non-null here; a null value throws on unboxing, and the outer
	        // catch ends the method with only the fields set so far.
	        double totalDistanceKms = totalDistance / 1000;
	        double totalDistanceMiles = totalDistanceKms * MILES_IN_KM;
	     
	        float averageSpeedKms = 0;
	        
	        // Kilometres times milliseconds per hour, divided by motion milliseconds, gives km/h;
	        // for example 30 km in 5,400,000 ms gives 20 km/h. Zero or negative motion time leaves
	        // the average at 0.
	        if(motionTime > 0) {
	         averageSpeedKms = (float)(totalDistanceKms * HOURS_IN_MILLIS / motionTime);
	        }
	         
	        float averageSpeedMiles = (float)(averageSpeedKms * MILES_IN_KM);
	     
	      	     
	        float maxSpeedKms = 0.0F;
	        /*if statistics is not calculated yet! */
	     
	        if(maxSpeed <=0 && averageSpeedKms > 0)
	        {
	        	maxSpeedKms = averageSpeedKms;
	        }
	        
	        else
	        {
	        maxSpeedKms = (float)((maxSpeed / metersInKm) * secondsInHour);
	        }
	        
	        float maxSpeedMiles = (float)(maxSpeedKms * MILES_IN_KM);
	    
	   
	        /*
	         * take the native value
	         */
	        if(isNative && tourObj != null){
	         tourObj.setInMotionTime(returnedData.getMotionTime());
	         tourObj.setTotalDistanceNative(totalDistance+"");
	         tourObj.setTotalDistanceUnitNative(meters);
	         tourObj.setAvgAltitude(totalAltitude+"");
	         tourObj.setAvgAltitudeUnit(meters);
	         tourObj.setAvgSpeed((((averageSpeedKms/(float)secondsInHour)*metersInKm))+"");
	         tourObj.setSpeedUnit(metersPerSecond);
	        }    
	          
	      	  NumberFormat nf = NumberFormat.getNumberInstance(Locale.ENGLISH);
	      	  DecimalFormat twoDigit = (DecimalFormat)nf;
	          twoDigit.applyPattern("#0.00");
	          
	          
	          float finalAvgSpeed   = 0.0F;
	          Float finalMaxSpeed   = 0.0F;
	          double finalDistance    = 0.0 ;
	         
	     
	          // Every displayed speed and distance is rounded to two decimals through the
	          // English-locale formatter, in mile-based units when the preference says so and in
	          // kilometres otherwise.
	          if(isMilesUnits){
	        	  finalAvgSpeed   = Float.parseFloat(twoDigit.format(averageSpeedMiles));
		          finalMaxSpeed  = Float.parseFloat(twoDigit.format(maxSpeedMiles));
		          finalDistance    = Double.parseDouble(twoDigit.format(totalDistanceMiles));
	        
	          } else {
	        	  finalAvgSpeed   = Float.parseFloat(twoDigit.format(averageSpeedKms));
		          finalMaxSpeed  = Float.parseFloat(twoDigit.format(maxSpeedKms));
		          finalDistance    = Double.parseDouble(twoDigit.format(totalDistanceKms));
	     
	          }
	     
	    
	          returnedData.setAverageSpeed(finalAvgSpeed);
	          returnedData.setMaxSpeed(finalMaxSpeed);
	          returnedData.setTotalDistance(finalDistance);
	         
	          if(minAltitude != null)
	          {
	            // In miles mode, altitudes in metres are converted to feet through kilometres and
	            // miles: 100 m gives 0.1 * 0.621371 * 5280 ≈ 328.08 feet. In kilometre mode the
	            // metre value is only rounded.
	            double minAltitudeMiles = ((minAltitude / 1000) * MILES_IN_KM);
	       
	            Float finalMinAltitude = 0.0F;
	       
	            if(isMilesUnits)
	             finalMinAltitude = Float.parseFloat(twoDigit.format(MILES_IN_FEETS*minAltitudeMiles));
	            
	             else
	             finalMinAltitude = Float.parseFloat(twoDigit.format(minAltitude));
	         
	             returnedData.setMinAltitude(finalMinAltitude+"");

	          }
	          
	          if(maxAltitude != null)
	          {
	            double maxAltitudeMiles = ((maxAltitude / 1000) * MILES_IN_KM);
	      
	        Float finalMaxAltitude = 0.0F;
	       
	        if(isMilesUnits)
	         finalMaxAltitude = Float.parseFloat(twoDigit.format(MILES_IN_FEETS*maxAltitudeMiles));
	            
	        else
	         finalMaxAltitude = Float.parseFloat(twoDigit.format(maxAltitude));
	    
	          returnedData.setMaxAltitude(finalMaxAltitude+"");
	          }
	        
	       
	      // Temperatures are stored as Celsius text, and the Fahrenheit branch below reads these
	      // strings back.
	      if(minWeather != null)
	       returnedData.setMinTemperature(minWeather+"");
	      
	      if(maxWeather != null)
	       returnedData.setMaxTemperature(maxWeather+"");
	    
	  
	        }
	      
	      // Units are set whenever the tour exists, even when it has no waypoints and no values
	      // were filled in.
	      returnedData.setMotionTimeUnit("h");
	      returnedData.setTotalTimeUnit("h");
	      
	      if(isMilesUnits) {
	       returnedData.setTotalDistanceUnit(miles);
	       returnedData.setTotalAltitudeUnit(feets);
	       returnedData.setSpeedUnit(milesPerHour);
	      } else {
	       returnedData.setTotalDistanceUnit(kms);
	       returnedData.setTotalAltitudeUnit(meters);
	       returnedData.setSpeedUnit(kmPerHour);
	      }       

	      
	      returnedData.setTemperatureUnit(" °C");
	 
	      // Fahrenheit mode relabels the unit and replaces each present temperature with
	      // JalteVia.getTempInFahrenheit of the Celsius value, rounded to a whole number.
	      if(Prefs.isFahrenheitUnit(sh))
	      {
	    	  returnedData.setTemperatureUnit(" °F");
	      
	    	  if(currentTour.getMaxTemperature() != null)
	    	  {
	    		  Float maxTemp = Float.parseFloat(returnedData.getMaxTemperature());
	    		  returnedData.setMaxTemperature(Math.round(JalteVia.getTempInFahrenheit(maxTemp))+"");
	    	  }
	       
	    	  if(currentTour.getMinTemperature() != null)
	    	  {
	    		  Float maxTemp = Float.parseFloat(returnedData.getMinTemperature());
			       returnedData.setMinTemperature(Math.round(JalteVia.getTempInFahrenheit(maxTemp))+"");
	    	  }
	      }     
	         }
	        }
	       catch(Exception ex)
	       {
          
	       }
	
	       // Any exception above is swallowed; whatever returnedData holds at that point, possibly
	       // null or only partly filled, is still passed to the adaptor and returned.
	       dataNeeder.setREtrievedData(returnedData);
	       return returnedData;
	    
	    }
	   
}
