/* Stand-in for Novoda ImageLoader's ImageTag (not served by any registry): set as an ImageView's tag, it says which image the loader puts there. */
package com.novoda.imageloader.core.model;

public class ImageTag {

	public final String url;
	/** Wanted size, used to scale the decoded image down when thumbnails are on; 0 means any. */
	public final int width;
	public final int height;
	public final boolean thumbnail;
	/** Drawable shown while loading; 0 for none. */
	public final int defaultResId;
	/** Drawable shown after a failure; 0 for none. */
	public final int errorResId;

	ImageTag(String url, int width, int height, boolean thumbnail, int defaultResId, int errorResId) {
		this.url = url;
		this.width = width;
		this.height = height;
		this.thumbnail = thumbnail;
		this.defaultResId = defaultResId;
		this.errorResId = errorResId;
	}
}
