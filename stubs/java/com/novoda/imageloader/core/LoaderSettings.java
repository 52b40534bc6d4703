/* Stand-in for Novoda ImageLoader's LoaderSettings (not served by any registry): the loader's memory cache, set through SettingsBuilder. */
package com.novoda.imageloader.core;

import android.content.Context;

import com.novoda.imageloader.core.cache.LruBitmapCache;

public class LoaderSettings {

	final LruBitmapCache cache;

	private LoaderSettings(LruBitmapCache cache) {
		this.cache = cache;
	}

	public static class SettingsBuilder {

		private LruBitmapCache cache;

		public SettingsBuilder withCacheManager(LruBitmapCache cache) {
			this.cache = cache;
			return this;
		}

		public LoaderSettings build(Context context) {
			return new LoaderSettings(cache != null ? cache : new LruBitmapCache(context));
		}
	}
}
