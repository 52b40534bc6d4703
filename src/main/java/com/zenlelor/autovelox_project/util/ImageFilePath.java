package com.zenlelor.autovelox_project.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Turns the URI of a chosen picture into a file path.
 */
public class ImageFilePath {

	/**
	 * The file path of a media store content:// URI (its DATA column) or of a file:// URI; null
	 * when it can't tell. A failing query throws to the caller.
	 */
	public static String getPath(Context context, Uri uri) {
		// A URI without a scheme matches neither branch and gives null.
		if ("file".equalsIgnoreCase(uri.getScheme())) {
			return uri.getPath();
		}
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
			try {
				if (cursor != null && cursor.moveToFirst()) {
					// getColumnIndexOrThrow throws when the provider has no DATA column. The
					// finally below closes the cursor on every path.
					return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
				}
			} finally {
				if (cursor != null)
					cursor.close();
			}
		}
		return null;
	}
}
