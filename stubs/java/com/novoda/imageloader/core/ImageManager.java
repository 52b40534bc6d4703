/*
 * Stand-in for Novoda ImageLoader's ImageManager (not served by any registry): a small working image
 * loader. getLoader().load(view) reads the view's ImageTag, downloads the URL (HttpURLConnection, on
 * a background thread) into the cache file getFileManager().getFile(url) unless it is there already,
 * decodes it and sets it on the view on the main thread, then tells the OnImageLoadedListener. On
 * failure the tag's error image is set and the listener is not called.
 */
package com.novoda.imageloader.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.novoda.imageloader.core.model.ImageTag;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ImageManager {

	private final Context context;
	private final LoaderSettings settings;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final Loader loader = new Loader();
	private final FileManager fileManager = new FileManager();
	private volatile OnImageLoadedListener listener;

	public ImageManager(Context context, LoaderSettings settings) {
		this.context = context.getApplicationContext();
		this.settings = settings;
	}

	public Loader getLoader() {
		return loader;
	}

	public FileManager getFileManager() {
		return fileManager;
	}

	public void setOnImageLoadedListener(OnImageLoadedListener listener) {
		this.listener = listener;
	}

	/** The downloaded images: one file per URL under the app's cache directory, in "imagecache". */
	public class FileManager {

		public File getFile(String url) {
			try {
				byte[] digest = MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"));
				return new File(new File(context.getCacheDir(), "imagecache"), String.format("%032x", new BigInteger(1, digest)));
			} catch (NoSuchAlgorithmException | IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public class Loader {

		public void load(final ImageView view) {
			if (!(view.getTag() instanceof ImageTag)) {
				return;
			}
			final ImageTag tag = (ImageTag) view.getTag();
			final String key = tag.url + "#" + (tag.thumbnail ? tag.width + "x" + tag.height : "full");
			Bitmap cached = settings.cache.get(key);
			if (cached != null) {
				loaded(view, cached);
				return;
			}
			if (tag.defaultResId != 0) {
				view.setImageResource(tag.defaultResId);
			}
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					final Bitmap bitmap = fetch(tag);
					mainHandler.post(new Runnable() {
						@Override
						public void run() {
							if (view.getTag() != tag) {
								return; // the view was given another image meanwhile
							}
							if (bitmap != null) {
								settings.cache.put(key, bitmap);
								loaded(view, bitmap);
							} else if (tag.errorResId != 0) {
								view.setImageResource(tag.errorResId);
							}
						}
					});
				}
			}, "ImageManager-load");
			worker.setDaemon(true);
			worker.start();
		}

		private void loaded(ImageView view, Bitmap bitmap) {
			view.setImageBitmap(bitmap);
			OnImageLoadedListener l = listener;
			if (l != null) {
				l.onImageLoaded(view);
			}
		}

		/** The decoded image, downloading it first if it is not in the file cache; null on failure. */
		private Bitmap fetch(ImageTag tag) {
			File file = fileManager.getFile(tag.url);
			try {
				if (!file.exists()) {
					download(tag.url, file);
				}
			} catch (IOException e) {
				return null;
			}
			BitmapFactory.Options options = new BitmapFactory.Options();
			if (tag.thumbnail && tag.width > 0 && tag.height > 0) {
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(file.getPath(), options);
				int sample = 1;
				while (options.outWidth / (sample * 2) >= tag.width && options.outHeight / (sample * 2) >= tag.height) {
					sample *= 2;
				}
				options = new BitmapFactory.Options();
				options.inSampleSize = sample;
			}
			Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
			if (bitmap == null) {
				file.delete(); // not an image: do not keep it as the cached copy
			}
			return bitmap;
		}

		private void download(String url, File file) throws IOException {
			File dir = file.getParentFile();
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("cannot create " + dir);
			}
			File part = new File(dir, file.getName() + ".part");
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(part);
				try {
					byte[] buffer = new byte[8192];
					int n;
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
					}
				} finally {
					out.close();
					in.close();
				}
			} finally {
				connection.disconnect();
			}
			if (!part.renameTo(file)) {
				part.delete();
				throw new IOException("cannot write " + file);
			}
		}
	}
}
