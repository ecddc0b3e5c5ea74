package com.evriMex;

import android.location.Location;

/**
 * Basic adaptor object that contains the data required
 * for displaying the required data to users.
 *
 * More data can be added if required or when required.
 * 
 * This also is used to parse into the arraylist data adaptor.
 */
public class POIDataAdapter {

	/** Foursquare server name. */
	public static final String FOURSQUARE_STR = "Foursquare";
	/** Foursquare server code, 0 in array. */
	public static final int FOURSQUARE = 0;
	
	/** Wikipedia server name. */	
	public static final String WIKIPEDIA_STR = "Wikipedia";
	/** Wikipedia server code, 1 in array. */
	public static final int WIKIPEDIA = 1;
	
	/** Qype server name. */
	public static final String QYPE_STR = "Qype";
	/** Qype server code, 2 in array. */
	public static final int QYPE = 2;
	
	/** Gowalla server name. */
	public static final String GOWALLA_STR = "Gowalla";
	/** Gowalla server code, 3 in array. */
	public static final int GOWALLA = 3;
	
	/** Yelp server name. */
	public static final String YELP_STR = "Yelp";
	/** Yelp server code, 4 in array. */
	public static final int YELP = 4;
	
	/** One line address string that is used to display to users, in the view.*/
	private String address;
	/** City the the object is located.*/	
	private String city;
	/** Name of the object, what will be displayed in the view.*/	
	private String name;
	/** ID in which the object is cataloged in the server.*/	
	private String id;
	/** Latitude of the object's location. */
	private double latitude;
	/** Longitude of the object's location. */
	private double longitude;
	/** Distance of the object from the location of query. */	
	private float distance;
	/** Category name of the object, what will be displayed in the view.*/
	private String categoryName;
	/** Categor icon that will be used to graphically represent the category in the view. */	
	private String categoryIcon;
	/** Category id that will be used to catalog the object in the server. */
	private String categoryID;
	/** Description of the object. */
	private String summary;	
	/** Image URL for the location of the objects thumbnail. */
	private String image;
	/** Type of the object: Landmark or not. */
	private String typeLocal = "0";
	/** Type of server from which the object was taken. */
	private int type;
	/** Additional data for server url access.*/	
	private String url = "";
	/** Postal code of the object.*/
	private String postalCode;
	
	/** Informal description of the object. */
	protected String mDescription;
	/** Default name for the object. */
	protected String mItem;
	/**
	 * External site link; it stays null until setExternalURL is called.
	 */
	private String externalURL;
	/**
	 * This is stored on its own and never synced with latitude and longitude; getLocationObject
	 * does not use it.
	 */
	private Location actualLocation;
	
	/**
	 * Return the address of the object.
	 * 
	 * If the address hasn't been set then it 
	 * is made from the city and postal code.
	 * 
	 * @return String address
	 */
	public String getAddress() {
		// An explicit address wins and city and postal code are ignored. With no address, city
		// "Springfield" and postal code "12345", the result is "\nSpringfield, 12345". If all
		// three are null, it is "".
		StringBuilder out = new StringBuilder();
		if(address != null)
			out.append(address);
		else if( city != null){
			out.append("\n"+city);
			if(postalCode != null)
				out.append(", "+postalCode);
		}else if(postalCode != null){
			out.append("\n"+postalCode);
		}
		return out.toString();
	}
	
	/**
	 * Set the address of the object.
	 * 
	 * @param address String - preformated address
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setAddress(String address) {
		this.address = address;
		return this;
	}
	
	/**
	 * Return the city of the object.
	 * 
	 * @return String city
	 */
	public String getCity() {
		// A null city comes back as "", unlike getName or getSummary, which can return null.
		return (city == null) ? "": city;
	}
	
	/**
	 * Set the city of the object.
	 * 
	 * @param city String - city
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setCity(String city) {
		this.city = city;
		return this;
	}
	
	/**
	 * Return the postal code of the object.
	 * 
	 * @return String;postal code
	 */
	public String getPostalCode() {
		// A null postal code comes back as "".
		return (this.postalCode == null) ? "":postalCode;
	}
	
	/**
	 * Set the postal code of the object.
	 * 
	 * @param postalCode String - postal code
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setPostalCode(String postalCode) {
		this.postalCode = postalCode;
		return this;
	}
	
	/**
	 * Returns the name of the object.
	 * 
	 * @return String name of object.
	 */
	public String getName() {
		return name;
	}
	
	/**
	 * Set the default name of the object.
	 * 
	 * @param name String representing the name of the object.
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setName(String name) {
		this.name = name;
		return this;
	}
	
	/**
	 * Return the Latitude of the object.
	 * 
	 * @return double latitude
	 */
	public double getLatitude() {
		// This is 0.0 until set, which is also a valid coordinate, so an unset value can't be told
		// apart.
		return latitude;
	}
	
	/**
	 * Set the Latitude of the object.
	 * 
	 * @param latitude - Latitude of object
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setLatitude(double latitude) {
		this.latitude = latitude;
		return this;
	}
	
	/**
	 * Return the Longitude of the object.
	 * 
	 * @return double longitude
	 */
	public double getLongitude() {
		return longitude;
	}
	
	/**
	 * Set the Longitude of the object.
	 * 
	 * @param longitude - Longitude of object
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setLongitude(double longitude) {
		this.longitude = longitude;
		return this;
	}
	
	/**
	 * Return the distance of the object from the center of the query.
	 * 
	 * @return float distance
	 */
	public float getDistance() {
		return distance;
	}
	
	/**
	 * Set the distance of the object from the center of the query.
	 * 
	 * @param distance - distance of object
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setDistance(float distance) {
		this.distance = distance;
		return this;
	}
	
	/**
	 * Return the category name of the object, what is displayed in the view.
	 * 
	 * @return String - name of category.
	 */
	public String getCategoryName() {
		return categoryName;
	}
	
	/**
	 * Set the category name of the object, what is displayed in the view.
	 * 
	 * @param category_name name of category
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setCategoryName(String category_name) {
		this.categoryName = category_name;
		return this;
	}
	
	/**
	 * Return the category icon of the object, what is displayed in the view.
	 * 
	 * @return String - url of category icon.
	 */
	public String getCategoryIcon() {
		return categoryIcon;
	}
	
	/**
	 * Set the category icon of the object, what is displayed in the view.
	 * 
	 * @param category_icon url of category icon
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setCategoryIcon(String category_icon) {
		this.categoryIcon= category_icon;
		return this;
	}
	
	/**
	 * Set the id of the object.
	 * 
	 * @param id id of the object
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setId(String id) {
		this.id = id;
		return this;
	}
	
	/**
	 * Return the id of the object.
	 * 
	 * @return String - id of object.
	 */
	public String getId() {
		return this.id;
	}
	
	/**
	 * Set the category id of the object
	 * 
	 * @param category_id id of category.
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setCategoryID(String category_id) {
		this.categoryID = category_id;
		return this;
	}
	
	/**
	 * Return the category id of the object.
	 * 
	 * @return String - category id of object.
	 */
	public String getCategoryID() {
		return this.categoryID;
	}
	
	/**
	 * Set the type of the object.
	 * 
	 * @param type type of object
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setType(int type) {
		// The type is expected to be one of FOURSQUARE..YELP (0 to 4), but no range is enforced.
		this.type = type;
		return this;
	}
	
	/**
	 * Return the type of the object.
	 * 
	 * @return int - type of object.
	 */
	public int getType() {
		return this.type;
	}
	
	/**
	 * Set the summary description of the object.
	 * 
	 * @param summary - summary data of object.
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setSummary(String summary) {
		this.summary= summary;
		return this;
	}
	
	/**
	 * Return the summary descriptipon of the object.
	 * 
	 * @return String - summary data of object.
	 */
	public String getSummary() {
		return this.summary;
	}
	
	/**
	 * Set the url for the images location.
	 * 
	 * @param image String - url to images location
	 */
	public void setImage(String image) {
		// This returns void, unlike most setters here, so it cannot be chained.
		this.image = image;
	}
	
	/**
	 * Get the url for the images location.
	 * 
	 * @returns String - url to the thumbnail of the object
	 */
	public String getImage() {
		return this.image;
	}

	/**
	 * Get the object's location object.
	 * 
	 * @return Location object - representing the actual physical of the POI 
	 */
	public Location getActualLocation() {
		return actualLocation;
	}

	/**
	 * Set the object's location object.
	 * 
	 * @param actualLocation Location object - representing the actual physical of the POI 
	 */
	public void setActualLocation(Location actualLocation) {
		this.actualLocation = actualLocation;
	}

	/**
	 * Get the POI location of the object.
	 *
	 * @return Location Object representing latitude and longitude of the POI
	 */
	public Location getLocationObject(){	
		// A new Location is built on each call with provider "POI" and only the coordinates set;
		// changing it does not change this object.
		Location loc = new Location("POI");
		loc.setLongitude(this.longitude);
		loc.setLatitude(this.latitude);
		return loc;
	}
	
	/**
	 * Return the flag that this is a local point of interest.
	 * 
	 * @return String flag, local or not
	 */
	public String getTypeLocal() {
		// This is "0" until setTypeLocal is called.
		return typeLocal;
	}

	/**
	 * Set the flag for the point of interest.
	 * 
	 * @param typeLocal flag, local or not
	 * @return POIDataAdapter object for chaining.
	 */
	public POIDataAdapter setTypeLocal(String typeLocal) {
		this.typeLocal = typeLocal;
		return this;
	}
	
	/**
	 * Get the url that's used to make the request.
	 * 
	 * @return String url of the request
	 */
	public String getUrl() {
		// This defaults to "" rather than null.
		return url;
	}
	
	/**
	 * Set the url that's used to make the request.
	 * 
	 * @param url url of the request
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	/**
	 * Set the url link to the POI's external site.
	 * 
	 * @param externalUrl url to external site
	 */
	public void setExternalURL (final String externalUrl){
		this.externalURL = externalUrl;
	}
	
	/**
	 * Get the url link to the POI's external site.
	 * 
	 * @returns String external site
	 * 
	 */
	public String getExternalURL (){
		return this.externalURL;
	}
	
	
}
