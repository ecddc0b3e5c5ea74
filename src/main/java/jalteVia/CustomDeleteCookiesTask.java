/*
 * Clears all WebView cookies but keeps the ones for four portal URLs. On the UI thread,
 * onPreExecute saves the cookie strings of those URLs and removes everything. doInBackground then
 * only waits one second. onPostExecute writes the saved cookies back one by one and syncs the
 * cookie store.
 */
package jalteVia;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.evriMex.CustomBrowserActivity;

public class CustomDeleteCookiesTask extends AsyncTask
{
	Context context = null;
	CookieManager cookieManager=null;
	String[] tempCookie=null;
	public CustomDeleteCookiesTask(Context context)
	{
		this.context=context;
	}

	protected void onPreExecute() 
	{
		CookieSyncManager.createInstance(context);
		cookieManager = CookieManager.getInstance();
		
		// keep the portal cookies so they can be restored after clearing all cookies
		tempCookie= new String[4];

		// getCookie gives null when a URL has no cookies, and onPostExecute skips those entries.
		tempCookie[0]=cookieManager.getCookie(CustomBrowserActivity.portalURL);
		tempCookie[1]=cookieManager.getCookie(CustomBrowserActivity.portalURL2);
		tempCookie[2]=cookieManager.getCookie(CustomBrowserActivity.portalURL3);
		tempCookie[3]=cookieManager.getCookie(CustomBrowserActivity.portalURL4);


		cookieManager.removeAllCookie();
		super.onPreExecute();
	}

	@Override
	protected Object doInBackground(Object... arg0) 
	{
		// The pause is the task's only background work; it puts a delay between removal and
		// restore.
		SystemClock.sleep(1000);
		return null;
	}

	protected void onPostExecute(Object result) 
	{  

		super.onPostExecute(result);
		if (tempCookie[0] != null)
			restoreCookies(CustomBrowserActivity.portalURL, tempCookie[0]);
		if (tempCookie[1] != null)
			restoreCookies(CustomBrowserActivity.portalURL2, tempCookie[1]);
		if (tempCookie[2] != null)
			restoreCookies(CustomBrowserActivity.portalURL3, tempCookie[2]);
		if (tempCookie[3] != null)
			restoreCookies(CustomBrowserActivity.portalURL4, tempCookie[3]);

		CookieSyncManager.getInstance().sync();

	}

	private void restoreCookies(String url, String cookies)
	{
		// getCookie returns pairs such as "a=1; b=2". Splitting on ";" and trimming sets "a=1" and
		// then "b=2" as separate cookies, since setCookie takes one cookie at a time.
		for (String part : cookies.split(";"))
			cookieManager.setCookie(url, part.trim());
	}
}
