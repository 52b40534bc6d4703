package com.zenlelor.autovelox_project.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the pushes the GCM service delivers (com.google.android.c2dm.intent.RECEIVE) and hands
 * their extras on to GcmCustomization.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// getExtras is null for an intent without extras, and is passed on as such.
		GcmCustomization.sendNotification(intent.getExtras(), context);
	}
}
