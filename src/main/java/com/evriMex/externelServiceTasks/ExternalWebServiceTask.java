/*
 * Fetches data for one Location on a background thread and hands it to an ExternelServiceAdabtor.
 * The data is either the current weather from the GeoNames findNearByWeatherXML service or the
 * date, altitude and reverse-geocoded address, fixed by the serviceType passed to the constructor.
 * doInBackground builds the model and passes it to the adaptor's setter, and onPostExecute then
 * asks the adaptor to refresh the matching view on the UI thread. Errors are swallowed at each
 * step, so a failed lookup reaches the adaptor as null weather or a partly filled address model.
 */
package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.AsyncTask;

import com.evriMex.ExternelServiceAdabtor;
import com.evriMex.R;
import com.evriMex.serviceModel.Date_Altitude_AddressServiceModel;
import com.evriMex.serviceModel.WeatherServiceModel;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ExternalWebServiceTask extends AsyncTask <Location,Integer,Object>{
	
	private ExternelServiceAdabtor extNeeder = null;
	Context cx = null;
	/**
	 * Compared case-insensitively with WEATHER_SERVICE and DATE_ALTITUDE_ADDRESS_SERVICE; any
	 * other value makes the task do nothing and return null.
	 */
	private String serviceType = "";
	public static final String WEATHER_SERVICE = "WEATHER_SERVICE";
	public static final String DATE_ALTITUDE_ADDRESS_SERVICE = "DATE_ALTITUDE_ADDRESS_SERVICE";
	
	public ExternalWebServiceTask(ExternelServiceAdabtor extNeeder, Context cx,String serviceType) {
		this.extNeeder = extNeeder;
		this.cx = cx;
		this.serviceType = serviceType;
	}

	@Override
	protected Object doInBackground(Location... arg0) {
		// Only the first Location is used; executing the task without one throws here.
		Location location = arg0[0];
		Object o= null;
		WeatherServiceModel currentWeatherState = null;
		if(serviceType.equalsIgnoreCase(WEATHER_SERVICE))
		{
			currentWeatherState = getCurrentWeatherState(location);
			o = currentWeatherState;
			try
			{
				extNeeder.setWeatherData(currentWeatherState);
			}
			catch (Exception e) {
			}
		}else if(serviceType.equalsIgnoreCase(DATE_ALTITUDE_ADDRESS_SERVICE))
		{
			Date_Altitude_AddressServiceModel add = getCurrentDate_Altitude_Address(location);
			o = add;
			try
			{
				extNeeder.setLocationData(add);
			}
			catch (Exception e) {
			}
		}
		
		
		return o;
	}
	/**
	 * Runs on the UI thread after doInBackground, so the view updates see the data set there;
	 * exceptions from the adaptor are ignored.
	 */
	protected void onPostExecute(Object result) {


		try
		{
		if(serviceType.equalsIgnoreCase(WEATHER_SERVICE))
		{
			extNeeder.updateWeatherView();
		}
		else if(serviceType.equalsIgnoreCase(DATE_ALTITUDE_ADDRESS_SERVICE))
		{
			extNeeder.updateLocationView();
		}
		}
		catch (Exception e) {
		}
		super.onPostExecute(result);
	}
	
	
	
	/**
	 * Downloads the URL into one string, parses it as XML and returns the root element, or null on
	 * any network or parse error; the input stream is closed in every case.
	 */
	private Element getRootXMLElementForURL(String URLStr){
		InputStream is = null;

		try{
			URL myURL = new URL(URLStr);
			URLConnection ucon = myURL.openConnection(); 
			ucon.setRequestProperty("Content-Type","text/plain");
			ucon.setRequestProperty("charset", "utf-8");
			 is = ucon.getInputStream();
			 
			 
			InputStreamReader isreader = new InputStreamReader(is);
		    BufferedReader br = new BufferedReader(isreader);
	 
		    String theLine = null;     
		    StringBuffer stBaf=new StringBuffer();
		    
		    while ((theLine = br.readLine()) != null) {	
		    	stBaf.append(theLine);
		    	}
	
		    String myString = new String(stBaf.toString());
		    DocumentBuilderFactory  factory = DocumentBuilderFactory.newInstance();
		    // do not expand entities coming from the remote document
		    factory.setExpandEntityReferences(false);
		    DocumentBuilder builder = factory.newDocumentBuilder();
		    // Every external entity resolves to an empty input, so the parser reads nothing beyond
		    // the downloaded text.
		    builder.setEntityResolver(new EntityResolver() {
		    	public InputSource resolveEntity(String publicId, String systemId) {
		    		return new InputSource(new StringReader(""));
		    	}
		    });
		    InputSource isp = new InputSource(new StringReader(myString));
		    Document d = builder.parse(isp); 
		    return d.getDocumentElement();
			}catch(Exception e){}
			finally{
				if(is!=null)
					try{ is.close(); }catch(Exception e){}
			}
		return null;
	}
	
	/**
	 * Returns the first descendant of element with the given tag, in document order, or null when
	 * element or name is null or nothing matches; the element itself is not tested.
	 */
	public Element getMineFirstElementByTagName(Element element,String name){
	    Element resultElement = null;
	    if(element!=null && name!=null && name!=""){
	    	//list underneath doc node    
	    			NodeList nlist = element.getElementsByTagName(name);
	    			if(nlist != null && nlist.getLength() > 0){
	    			//get first item
	    			
	    			 Node node = nlist.item(0);
	    			
	    			 if(node instanceof org.w3c.dom.Element){
	    				 resultElement = (org.w3c.dom.Element)node;
	    			}
	    		}
	    	}
	   
	    return  resultElement;
	    
	}

	private WeatherServiceModel getCurrentWeatherState(Location location)
	{
		try{
			
	String currentTemperature = "";
	String latiude = location.getLatitude()+"";
	String longtude = location.getLongitude()+"";
	
	String urlStr = "http://api.geonames.org/findNearByWeatherXML?lat="+latiude+"&lng="+longtude+"&username="+cx.getString(R.string.geonames_usernames);
	
	Element rootElement = getRootXMLElementForURL(urlStr);
	
	// The reply's root may be geonames itself or wrap it. If the download failed, rootElement is
	// null here and the exception ends the method with a null result.
	if(!rootElement.getTagName().equals("geonames"))
		rootElement = getMineFirstElementByTagName(rootElement, "geonames");
	rootElement = getMineFirstElementByTagName(rootElement, "observation");
	Element tmpElement = getMineFirstElementByTagName(rootElement, "temperature");
	
	if(tmpElement!=null)
	{
		currentTemperature = tmpElement.getTextContent();
	}
	
	// Normalises the text through a float, so "12" becomes "12.0"; an empty temperature stays
	// empty.
	if(currentTemperature.length() > 0)
		currentTemperature = Float.parseFloat(currentTemperature)+"";
	tmpElement = getMineFirstElementByTagName(rootElement, "weatherCondition");
	Element cloudCode = getMineFirstElementByTagName(rootElement, "clouds");
	// The weather condition code takes priority over the cloud code. A code such as "abc" is
	// looked up as the string resource weather_condition_abc, whose value names a drawable. When
	// that resource or drawable is missing, default_weather is used.
	String switchStr = "default_weather";
	Drawable weatherStateImage = cx.getResources().getDrawable(R.drawable.default_weather);
	
	// set string code
	
	if(tmpElement != null && !tmpElement.getAttribute("code").equalsIgnoreCase("")){
		
		String code = tmpElement.getAttribute("code");
		int stringid = cx.getResources().getIdentifier("weather_condition_"+code,"string","com.evriMex");
		if(stringid!=0){
			switchStr = cx.getResources().getString(stringid);                                    		
		}

	}
	else if (cloudCode != null &&  !cloudCode.getAttribute("code").equalsIgnoreCase("")){

		String code = cloudCode.getAttribute("code"); 
		int stringid = cx.getResources().getIdentifier("weather_cloud_"+code,"string","com.evriMex");
		if(stringid!=0)
			switchStr = cx.getResources().getString(stringid);

	}

	// getIdentifier returns 0 when no drawable has that name, so the name and the image fall back
	// to default_weather together.
	int drawableId = cx.getResources().getIdentifier(switchStr,"drawable","com.evriMex");
	if(drawableId!=0){
		weatherStateImage = cx.getResources().getDrawable(drawableId);
	}
	else{
		switchStr = "default_weather";
		weatherStateImage = cx.getResources().getDrawable(R.drawable.default_weather);
	}
	 
	// Create service output object
	WeatherServiceModel returnedData = new WeatherServiceModel(currentTemperature, weatherStateImage, switchStr);
	return returnedData;

		}
		
		
		catch(Exception e){}
		return null;
	}
	
		
		
		private Date_Altitude_AddressServiceModel getCurrentDate_Altitude_Address(Location location)
		{
			Date_Altitude_AddressServiceModel returnedData = new Date_Altitude_AddressServiceModel(); 
			String latiude = location.getLatitude()+"";
			String longtude = location.getLongitude()+"";
			Calendar currentDate = Calendar.getInstance();
			// The pattern gives day.month.year hours:minutes in 24-hour form. Altitude is the
			// location's double turned into text, so 512.0 becomes "512.0".
			SimpleDateFormat formatter=new SimpleDateFormat("dd.MM.yyyy HH:mm");
			String nowDate = formatter.format(currentDate.getTime());
			returnedData.setCurrentDate(nowDate);
			returnedData.setAltitude(location.getAltitude()+"");

			Geocoder geoCoder = new Geocoder(cx, Locale.getDefault());
			try
			{
				List<Address> addresses = geoCoder.getFromLocation(location.getLatitude(), location.getLongitude(),1);
				if(addresses.size()>0)
				{
					Address currentAddress = addresses.get(0);
					String country = currentAddress.getCountryName();
					returnedData.setCounty(country);
	  
					if(currentAddress.getCountryCode()!=null)
						returnedData.setCountryCode(currentAddress.getCountryCode());
					int index = currentAddress.getMaxAddressLineIndex();
					if(index>0)
					{
						String city = currentAddress.getAddressLine(index-1);
						returnedData.setCity(city);
					}
					if(index>=0)
					{
						String street = currentAddress.getAddressLine(0);
						returnedData.setStreet(street);
					}
				}
			}catch(Exception e){}

			// A geocoder failure or empty result still returns the date and altitude, with the
			// address fields unset.
			return returnedData;
		}

}
