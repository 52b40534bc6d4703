/*
 * Sets up process-wide services when the application starts. ACRA crash reporting is routed to a
 * custom sender, and a shared image loader is built on an LRU bitmap cache and exposed statically.
 * The class also keeps a static reference to the main activity and builds profile-picture URLs
 * from a user id and size.
 */
package com.zenlelor.autovelox_project.util;

import android.app.Application;
import android.net.Uri;

import com.facebook.internal.Validate;
import com.novoda.imageloader.core.ImageManager;
import com.novoda.imageloader.core.LoaderSettings;
import com.novoda.imageloader.core.cache.LruBitmapCache;

import java.net.MalformedURLException;
import java.net.URL;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "")
public class MyApplication extends Application {

	
	/**
	 * Null until some activity calls setMainActivity; being static, it outlives any single
	 * activity instance.
	 */
	static MyFragmentActivity mainActivity;

	public static void setMainActivity(MyFragmentActivity activity) {
		mainActivity=activity;
	}
	
	public static MyFragmentActivity getMainActivity() {
		return mainActivity;
	}


	public static boolean onlyOneTime = false;


	@Override
	public void onCreate() {
		// ACRA must be initialised first, because getErrorReporter is called right after it.
		ACRA.init(this);
		//attiviamo i sender personali, utilizzando MyReportSender 
		MyReportSender sender = new MyReportSender(this);
		ACRA.getErrorReporter().setReportSender(sender);
		super.onCreate();


		//per permetterci l'uso di IMAGELOADER -->
		imageManager = new ImageManager(this, new LoaderSettings.SettingsBuilder().
				withCacheManager(new LruBitmapCache(this)).build(this));
		// <--

	} 


	//per permetterci l'uso di IMAGELOADER -->
    private static ImageManager imageManager;
    /**
     * Returns null until onCreate has run.
     */
    public static ImageManager getImageLoader() {
    	return imageManager;
    }
    // <--


	static final String PROFILEPIC_URL_FORMAT = "https://graph.facebook.com/%s/picture";
	static final String WIDTH_PARAM = "width";
	static final String HEIGHT_PARAM = "height";
	static final String MIGRATION_PARAM = "migration_overrides";
	static final String MIGRATION_VALUE = "{october_2012:true}";
	static final int UNSPECIFIED_DIMENSION = 0;


	/**
	 * Negative sizes are clamped to 0, meaning unspecified, and both unspecified throws; e.g.
	 * width 200, height -5 gives height 0, so only width=200 is added, plus the migration
	 * parameter.
	 */
	public static URL getProfilePictureUrl(String userId,
			int width,
			int height) throws MalformedURLException {

		// Throws if userId is null or empty, before any URL is built.
		Validate.notNullOrEmpty(userId, "userId");

		width = Math.max(width, UNSPECIFIED_DIMENSION);
		height = Math.max(height, UNSPECIFIED_DIMENSION);
		if (width == UNSPECIFIED_DIMENSION && height == UNSPECIFIED_DIMENSION) {
			throw new IllegalArgumentException("Either width or height must be greater than 0");
		}

		Uri.Builder uriBuilder = new Uri.Builder()
		.encodedPath(String.format(PROFILEPIC_URL_FORMAT, userId));
		// The query order is height, then width, then the migration parameter.
		if (height != UNSPECIFIED_DIMENSION) {
			uriBuilder.appendQueryParameter(HEIGHT_PARAM, String.valueOf(height));
		}
		if (width != UNSPECIFIED_DIMENSION) {
			uriBuilder.appendQueryParameter(WIDTH_PARAM, String.valueOf(width));
		}
		uriBuilder.appendQueryParameter(MIGRATION_PARAM, MIGRATION_VALUE);

		// MalformedURLException propagates to the caller if the built string is not a valid URL.
		return new URL(uriBuilder.toString());
	}

	


}
