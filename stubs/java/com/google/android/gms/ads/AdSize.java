/* Stand-in for Google Mobile Ads' AdSize (not served by any registry): the banner size constant the app picks. */
package com.google.android.gms.ads;

public final class AdSize {

	/** Full screen width, height chosen by the ad service. */
	public static final AdSize SMART_BANNER = new AdSize();

	private AdSize() {
	}
}
