/*
 * Tests how a push message reaches the user depending on whether Main is in the foreground. push()
 * imitates the delivery broadcast, and notifications() reads what the app posted. With Main
 * running, the message must appear at once as an alert titled with the app name, and nothing is
 * stored or posted. With Main stopped, the app posts a notification that opens SplashScreen and
 * sets the PUSH_INCOMING preference. When Main returns, that flag makes it show the same alert and
 * clear the flag.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.zenlelor.autovelox_project.gcm.GcmCustomization;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** A push delivered as the GCM service does (a RECEIVE broadcast with type and message). */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	/**
	 * Builds the RECEIVE intent with the type and message extras, sends it as an ordinary
	 * broadcast, and then idles the app so the caller's assertions see what the receiver did.
	 */
	static void push(String type, String message) {
		Application app = RuntimeEnvironment.getApplication();
		// The category is the app's own package name, as on GCM deliveries, so a receiver
		// filtering on that category matches this intent.
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName());
		intent.putExtra("type", type);
		intent.putExtra("message", message);
		app.sendBroadcast(intent);
		AppHost.idle(0);
	}

	static NotificationManager notifications() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushWhileMainRunsIsShownAtOnce() {
		Main main = AppHost.launch();
		push("1", "Control en la M-30");

		AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shown.isShowing());
		assertEquals("Control en la M-30", shadowOf(shown).getMessage().toString());
		assertEquals(main.getString(R.string.app_name), shadowOf(shown).getTitle().toString());
		// The flag must be absent, not merely false, because a message shown at once leaves
		// nothing pending for a later resume.
		assertFalse(main.getSharedPreferences("AutoveloxPref", 0).contains(GcmCustomization.PUSH_INCOMING));
		assertTrue(shadowOf(notifications()).getAllNotifications().isEmpty());
	}

	@Test
	public void pushWhileMainIsAwayPostsANotificationAndIsShownOnReturn() {
		Main main = AppHost.launch();
		// Main is paused and stopped before the push, so the receiver finds no foreground screen
		// and takes the notification path.
		AppHost.main.pause().stop();
		push("1", "Radar movil en la A-6");

		Notification n = shadowOf(notifications()).getNotification(GcmCustomization.NOTIFICATION_ID);
		assertEquals("Radar movil en la A-6", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(main.getString(R.string.app_name), n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(SplashScreen.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		assertTrue(main.getSharedPreferences("AutoveloxPref", 0).getBoolean(GcmCustomization.PUSH_INCOMING, false));
		// No alert yet: while Main is stopped, the message is only held in the notification and
		// the flag.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Restart and resume is the return path that reads PUSH_INCOMING, shows the held message
		// and removes the key.
		AppHost.main.restart().resume();
		AppHost.idle(0);
		assertEquals("Radar movil en la A-6", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(main.getSharedPreferences("AutoveloxPref", 0).contains(GcmCustomization.PUSH_INCOMING));
	}
}
