/* Stand-in for Google Mobile Ads' AdSize (not served by any registry): the banner size constant the app picks. */
package com.google.android.gms.ads;

public final class AdSize {

	/** Full screen width, height chosen by the ad service (-1 and -2 mark those as not fixed). */
	public static final AdSize SMART_BANNER = new AdSize(-1, -2);

	private final int width;
	private final int height;

	private AdSize(int width, int height) {
		this.width = width;
		this.height = height;
	}

	@Override
	public String toString() {
		return this == SMART_BANNER ? "SMART_BANNER" : width + "x" + height;
	}
}
