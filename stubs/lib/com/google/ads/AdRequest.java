// Stand-in for com.google.ads.AdRequest (old AdMob SDK): an ad request that is never sent.
package com.google.ads;

public class AdRequest {
	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public AdRequest addTestDevice(String device) {
		return this;
	}
}
