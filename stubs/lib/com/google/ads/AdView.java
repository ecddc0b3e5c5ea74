// Stand-in for com.google.ads.AdView (old AdMob SDK): an empty banner view; it loads no ads and uses no network.
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** No ad is loaded. */
	public void loadAd(AdRequest request) {
	}

	public void destroy() {
	}
}
