package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.zenlelor.autovelox_project.util.ImageFilePath;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Issue 5: ImageFilePath.getPath, the file behind a chosen picture's URI. */
@RunWith(RobolectricTestRunner.class)
public class ImageFilePathTest {

	/** The phone's media store: a picture's DATA column is DIR/<last segment>.png; a new picture is ".../camera". */
	public static class MediaStoreHost extends ContentProvider {
		public static final String DIR = "target/media";

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { DIR + "/" + uri.getLastPathSegment() + ".png" });
			return c;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return Uri.withAppendedPath(uri, "camera");
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Test
	public void pathOfMediaStoreAndFileUrisNullOtherwise() {
		Robolectric.buildContentProvider(MediaStoreHost.class).create("media");
		Context context = RuntimeEnvironment.getApplication();
		assertEquals(MediaStoreHost.DIR + "/42.png", ImageFilePath.getPath(context, Uri.parse("content://media/external/images/media/42")));
		assertEquals("/sdcard/DCIM/photo one.jpg", ImageFilePath.getPath(context, Uri.parse("file:///sdcard/DCIM/photo%20one.jpg")));
		assertNull(ImageFilePath.getPath(context, Uri.parse("content://com.example.nobody/images/42")));
		assertNull(ImageFilePath.getPath(context, Uri.parse("https://example.org/photo.jpg")));
	}
}
