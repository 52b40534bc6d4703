/*
 * Stand-in for Google Play services' GoogleCloudMessaging (not served by any registry; the push
 * service is not rebuilt): register() hands out a registration id made of the sender id, the app's
 * package and an install id (a random UUID kept in the app's SharedPreferences "gcm_standin").
 * No message is ever pushed.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

public final class GoogleCloudMessaging {

	private static GoogleCloudMessaging instance;

	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized GoogleCloudMessaging getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleCloudMessaging(context);
		}
		return instance;
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IllegalArgumentException("No senderIds");
		}
		// Made locally, with no network: unlike the real register, this never throws IOException.
		SharedPreferences prefs = context.getSharedPreferences("gcm_standin", Context.MODE_PRIVATE);
		String installId;
		synchronized (GoogleCloudMessaging.class) {
			installId = prefs.getString("install_id", null);
			if (installId == null) {
				installId = UUID.randomUUID().toString();
				prefs.edit().putString("install_id", installId).commit();
			}
		}
		StringBuilder senders = new StringBuilder();
		for (String id : senderIds) {
			senders.append(senders.length() == 0 ? "" : ",").append(id);
		}
		return senders + ":" + context.getPackageName() + ":" + installId;
	}
}
