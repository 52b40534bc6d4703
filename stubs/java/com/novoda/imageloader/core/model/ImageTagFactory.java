/* Stand-in for Novoda ImageLoader's ImageTagFactory (not served by any registry): makes ImageTags sharing a size and default/error images. */
package com.novoda.imageloader.core.model;

import android.content.Context;

/**
 * Every built tag shares this factory's size, images and thumbnail flag; build ignores its
 * Context.
 */
public class ImageTagFactory {

	private final int width;
	private final int height;
	private final int defaultResId;
	private int errorResId;
	private boolean saveThumbnail;

	private ImageTagFactory(int width, int height, int defaultResId) {
		this.width = width;
		this.height = height;
		this.defaultResId = defaultResId;
		this.errorResId = defaultResId;
	}

	public static ImageTagFactory newInstance(int width, int height, int defaultResId) {
		return new ImageTagFactory(width, height, defaultResId);
	}

	public void setErrorImageId(int errorResId) {
		this.errorResId = errorResId;
	}

	public void setSaveThumbnail(boolean saveThumbnail) {
		this.saveThumbnail = saveThumbnail;
	}

	public ImageTag build(String url, Context context) {
		return new ImageTag(url, width, height, saveThumbnail, defaultResId, errorResId);
	}
}
