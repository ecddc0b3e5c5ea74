/*
 * Background task that fetches an OAuth2 token from the URL given as its first argument, with GET
 * when method is true and POST otherwise. On status 200 the response lines are joined. With
 * facebook false the body is parsed as JSON; with facebook true the value of the first key=value
 * pair is taken. onPostExecute hands the three-slot result, or null after any other status or a
 * caught exception, to OAuth2WebClient.requestDone on the UI thread.
 */
package com.evriMex;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class OAuth2HttpRequests extends AsyncTask<String, Void, String[]> {

	OAuth2WebClient webCli;
	boolean method, facebook;
	private static final String debug = "OAUTH2_HTTP_RQST";

	public OAuth2HttpRequests(OAuth2WebClient act, boolean me, boolean face) {
		webCli = act;
		method = me;
		facebook = face;
	}

	@Override
	protected String[] doInBackground(String... urls) {


		HttpClient hc = this.getTolerantClient();
		HttpRequestBase getUrl;
		// Slots follow OAuthAdapter's AUTHENTICATION_CODE, AUTHENTICATION_EXPIRE and
		// AUTHENTICATION_REFRESH_CODE; the last two stay null when their keys are absent.
		String[] out = new String[3];
		try {
			if (method) {
				URL myUrl = new URL(urls[0]);
				getUrl = new HttpGet(myUrl.toURI());
			} else {
				getUrl = new HttpPost(urls[0]);
			}

			getUrl.addHeader("Accept", "application/json");
			HttpResponse rs = hc.execute(getUrl);

			if (rs.getStatusLine().getStatusCode() == 200) {

				String currLine;

				InputStream in = rs.getEntity().getContent();
				DataInputStream bufferedReader = new DataInputStream(in);

				StringBuilder data = new StringBuilder();

				// readLine strips line endings, so the lines are joined with no separator.
				while ((currLine = bufferedReader.readLine()) != null) {
					data.append(currLine);
				}

				if (!facebook) {

					JSONObject js = (JSONObject) new JSONTokener(
							data.toString()).nextValue();

					// A missing access_token throws JSONException, which is caught below and makes
					// the result null.
					out[0] = js.getString("access_token");

					try {
						out[1] = js.getString("expires_at");
					} catch (JSONException e) {
					}

					try {
						out[2] = js.getString("refresh_token");
					} catch (JSONException e) {
					}

				} else {

					// For example, "access_token=abc&expires=60" yields "abc".
					out[0] = data.toString().split("&")[0].split("=")[1];
				}

				return out;
			}

		} catch (ClientProtocolException e) {
		} catch (IOException | URISyntaxException | JSONException e) {
		}
		return null;
	}

	public DefaultHttpClient getTolerantClient()
	{
		DefaultHttpClient result = new DefaultHttpClient();

		return result;
	}

	@Override
	protected void onPostExecute(String[] result) {
		webCli.requestDone(result);
		super.onPostExecute(result);
	}

}
