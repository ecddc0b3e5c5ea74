package com.evriMex.externelServiceTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.AsyncTask;

import jalteVia.JalteVia;

import com.evriMex.R;
import com.evriMex.TourDBController;
import com.evriMex.TwitterAuthentication;
import com.evriMex.Entities.Tour;

import java.util.ArrayList;
import java.util.List;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

/**
 * Posts a message in the background to Facebook (feed of the user) or Twitter (status update),
 * with the tokens kept by FacebookAuthentication and TwitterAuthentication. Nothing is sent without
 * a connection or without a token, and all errors are swallowed.
 */
public class FacebookTwitterPosterTask extends AsyncTask<Object, Object, Object> {

	private Context cx = null;
	private String network = "";
	private String message = "";
	private Location location = null;
	private String temperature = "";
	private String weatherConditionStr = "";
	private String cityName = "";
	private int mode = 0;
	private String trailingText = "";

	/*. the tour finished post keeps the live tracking link of the finished tour .*/
	public boolean isFinishAction = false;

	/*. networks .*/
	public static final String FACEBOOK = "FACEBOOK";
	public static final String TWITTER = "TWITTER";
	/*. mode 0 composes the full post, mode 1 posts the text as given .*/
	public static final int COMPOSED_POST = 0;

	public static final int TWITTER_MAX_LENGTH = 140;
	public static final String DEBUG = "FacebookTwitterPosterTask";

	public FacebookTwitterPosterTask(Context cx, String network) {
		this.cx = cx;
		this.network = network;
	}

	/**
	 * Keeps the values and starts the task. Temperature, condition, city and trailing text may be
	 * "", and location may be null.
	 */
	public void post(String message, Location location, String temperature, String weatherConditionStr, String cityName, int mode, String trailingText) {
		this.message = message;
		this.location = location;
		this.temperature = temperature;
		this.weatherConditionStr = weatherConditionStr;
		this.cityName = cityName;
		this.mode = mode;
		this.trailingText = trailingText;
		execute();
	}

	/**
	 * Live tracking link of the current tour, or "" when it is not live tracked or already finished
	 * (a finished tour keeps it for the tour finished post).
	 */
	private String getLiveTrackingLink() {
		String link = "";
		Tour tour = TourDBController.getInstance().getTourObject();
		if (tour != null && tour.isLiveTracked() && (tour.getTourState() != 2 || isFinishAction)) {
			link = cx.getResources().getString(R.string.live_tracking_url) + tour.getGUID().replace('-', 'x');
		}
		return link;
	}

	private void postOnFacebook() {
		try {
			SharedPreferences sh = this.cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			String accessToken = sh.getString("facebookAuthCode", null);
			if (accessToken == null) {
				JalteVia.writeInLogFile(cx, false, DEBUG, "postOnFacebook", "no facebook token");
				return;
			}
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("access_token", accessToken));
			params.add(new BasicNameValuePair("message", message));
			if (mode == COMPOSED_POST) {
				String picture_link = JalteVia.getPictureURLOnGoogleMaps(this.cx, this.location);
				if (JalteVia.stringIsNullOrEmpty(picture_link)) {
					picture_link = cx.getResources().getString(R.string.facebook_picture_link);
				}
				String link = getLiveTrackingLink();
				if (JalteVia.stringIsNullOrEmpty(link)) {
					link = JalteVia.getLocationURLOnCMTMaps(this.cx, this.location);
				}
				if (JalteVia.stringIsNullOrEmpty(cityName)) {
					cityName = cx.getResources().getString(R.string.facebook_location_text);
				}
				params.add(new BasicNameValuePair("picture", picture_link));
				if (!JalteVia.stringIsNullOrEmpty(link)) {
					params.add(new BasicNameValuePair("link", link));
				}
				params.add(new BasicNameValuePair("caption", ActivityPosterTask.getWellFormatedWeatherForPosting(cx, temperature, weatherConditionStr)));
				params.add(new BasicNameValuePair("name", cityName));
				params.add(new BasicNameValuePair("description", cx.getResources().getString(R.string.facebook_description_text)));
			}
			HttpPost httppost = new HttpPost("https://graph.facebook.com/me/feed");
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpClient hc = new DefaultHttpClient();
			HttpResponse rs = hc.execute(httppost);
			if (rs.getStatusLine().getStatusCode() == 200) {
				JalteVia.writeInLogFile(cx, false, DEBUG, "postOnFacebook", "posted to facebook successfully");
			} else {
				JalteVia.writeInLogFile(cx, false, DEBUG, "postOnFacebook", "failed to post to facebook: " + rs.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			/*. do nothing .*/
		}
	}

	/**
	 * Mode 0 builds message, city and trailing text followed by a shortened live tracking or
	 * location link, cutting the message part so the tweet keeps to 140 characters. Mode 1 sends
	 * the message, cut to 140 characters.
	 */
	private String getTweetText() {
		String tweet;
		if (mode == COMPOSED_POST) {
			String head = message.trim();
			if (!JalteVia.stringIsNullOrEmpty(cityName)) {
				head = head + " " + cityName;
			}
			String link = getLiveTrackingLink();
			if (JalteVia.stringIsNullOrEmpty(link)) {
				link = JalteVia.getLocationURLOnCMTMaps(this.cx, this.location);
			}
			String tail = trailingText;
			if (!JalteVia.stringIsNullOrEmpty(link)) {
				tail = tail + " " + GoogleShortner.shortenURL2(cx, link);
			}
			int diff = head.length() + tail.length() - TWITTER_MAX_LENGTH;
			if (diff > 0) {
				head = head.substring(0, Math.max(0, head.length() - (diff + 3))) + "...";
			}
			tweet = head + tail;
		} else {
			tweet = message;
		}
		if (tweet.length() > TWITTER_MAX_LENGTH) {
			tweet = tweet.substring(0, TWITTER_MAX_LENGTH - 3) + "...";
		}
		return tweet;
	}

	private void postOnTwitter() {
		try {
			SharedPreferences sh = this.cx.getSharedPreferences("globalSettings", Context.MODE_PRIVATE);
			String token = sh.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY, null);
			String tokenSecret = sh.getString(TwitterAuthentication.GLOBAL_SETTINGS_KEY_SECRET, null);
			if (token == null || tokenSecret == null) {
				JalteVia.writeInLogFile(cx, false, DEBUG, "postOnTwitter", "no twitter token");
				return;
			}
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(
					TwitterAuthentication.API_KEY, TwitterAuthentication.SECRET_KEY);
			consumer.setTokenWithSecret(token, tokenSecret);

			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("status", getTweetText()));
			HttpPost httppost = new HttpPost("https://api.twitter.com/1.1/statuses/update.json");
			httppost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			/*. the form body is part of the OAuth 1 signature .*/
			consumer.sign(httppost);
			HttpClient hc = new DefaultHttpClient();
			HttpResponse rs = hc.execute(httppost);
			if (rs.getStatusLine().getStatusCode() == 200) {
				JalteVia.writeInLogFile(cx, false, DEBUG, "postOnTwitter", "posted to twitter successfully");
			} else {
				JalteVia.writeInLogFile(cx, false, DEBUG, "postOnTwitter", "failed to post to twitter: " + rs.getStatusLine().getStatusCode());
			}
		} catch (Exception e) {
			/*. do nothing .*/
		}
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		// Without a connection nothing is sent.
		if (JalteVia.ensureInternetConnection(cx) == false) {
			JalteVia.writeInLogFile(cx, false, DEBUG, "doInBackground", "no internet connection");
		} else if (FACEBOOK.equals(network)) {
			postOnFacebook();
		} else if (TWITTER.equals(network)) {
			postOnTwitter();
		}
		return null;
	}
}
