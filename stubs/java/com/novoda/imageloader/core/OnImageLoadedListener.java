/* Stand-in for Novoda ImageLoader's OnImageLoadedListener (not served by any registry): told when an image has been set on its view. */
package com.novoda.imageloader.core;

import android.widget.ImageView;

public interface OnImageLoadedListener {

	void onImageLoaded(ImageView view);
}
