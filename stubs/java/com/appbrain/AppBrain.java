/*
 * Stand-in for the AppBrain SDK (not served by any registry; the ad service is not rebuilt): no
 * remote settings reach it, so every setting is the caller's default, and it has no ads to show.
 */
package com.appbrain;

import android.content.Context;

public final class AppBrain {

	/** The settings the ad service would send down; the stand-in receives none. */
	public static final class Settings {

		private Settings() {
		}

		public String get(String name, String defaultValue) {
			return defaultValue;
		}
	}

	/** The ad service's ads; the stand-in has none. */
	public static final class Ads {

		private Ads() {
		}

		/** Returns whether an interstitial was shown: never. */
		public boolean showInterstitial(Context context) {
			return false;
		}
	}

	private static final Settings SETTINGS = new Settings();
	private static final Ads ADS = new Ads();

	private AppBrain() {
	}

	public static void init(Context context) {
	}

	public static Settings getSettings() {
		return SETTINGS;
	}

	public static Ads getAds() {
		return ADS;
	}
}
