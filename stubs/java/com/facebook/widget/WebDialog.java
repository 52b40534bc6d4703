/*
 * Stand-in for the Facebook SDK 3 WebDialog (not served by any registry; the sign-in service is not
 * rebuilt): the feed dialog shows nothing to fill in; show() opens and closes it, then tells the
 * OnCompleteListener the story was posted, with a generated "post_id" (test user id + "_" + a number).
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.Session;

import java.util.concurrent.atomic.AtomicLong;

public class WebDialog extends Dialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	private static final AtomicLong lastPostId = new AtomicLong(System.currentTimeMillis());

	private final OnCompleteListener listener;

	private WebDialog(Context context, OnCompleteListener listener) {
		super(context);
		this.listener = listener;
	}

	@Override
	public void show() {
		// Closes at once and reports a post; the real dialog waits for the user.
		super.show();
		dismiss();
		if (listener != null) {
			Bundle values = new Bundle();
			values.putString("post_id", "100000000000001_" + lastPostId.incrementAndGet());
			listener.onComplete(values, null);
		}
	}

	public static class FeedDialogBuilder {

		private final Context context;
		private OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			if (session == null || !session.isOpened()) {
				throw new FacebookException("Attempted to use a Session that was not open.");
			}
			this.context = context;
		}

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(context, listener);
		}
	}
}
