// Stand-in for com.google.ads.AdSize (old AdMob SDK): the banner size constant.
package com.google.ads;

public class AdSize {
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
