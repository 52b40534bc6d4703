package com.zenlelor.autovelox_project;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Field;
import java.time.Duration;

import server.StubServer;

/**
 * Test helper doing the host's part, as a phone would: the server replacement up, the service the
 * app starts and binds created and connected, SplashScreen launched and Main opened from it.
 */
public final class AppHost {

	public static CoreService service;
	public static ActivityController<Main> main;
	private static int startId;

	private AppHost() {
	}

	/** Launches the app and waits until Home replaces the splash screen. */
	public static Main launch() {
		StubServer.start();
		resetSingletons();
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, CoreService.class);
		service = Robolectric.buildService(CoreService.class, intent).create().get();
		// Binding to CoreService hands back this service's binder, so Main talks to the instance
		// the test holds.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CoreService.class), service.onBind(intent));
		// SplashScreen decides what opens Main, and its intent is reused as is.
		Intent toMain = shadowOf(Robolectric.buildActivity(SplashScreen.class).setup().get()).getNextStartedActivity();
		main = Robolectric.buildActivity(Main.class, toMain).setup();
		// Two seconds of host time for Home to replace the splash screen.
		idle(2000);
		return main.get();
	}

	/** Runs the main looper for ms, delivering what the app started meanwhile to the service. */
	public static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent started;
		// Robolectric only records startService calls, so each one is delivered here with a new
		// start id.
		while ((started = app.getNextStartedService()) != null) {
			service.onStartCommand(started, 0, ++startId);
		}
		// Runs what the service posted while handling those starts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One GPS fix as the phone's GPS gives it: the location, then the satellites' status. */
	public static void fix(double lat, double lng, float kmh, float bearing) {
		HostLocationManager gps = (HostLocationManager) Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lng);
		l.setSpeed(kmh / 3.6f);
		l.setBearing(bearing);
		l.setAccuracy(5);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		gps.simulateLocation(l);
		idle(0);
		// The satellite status comes after the location, as on a phone. The signal display counts
		// on it.
		gps.satelliteStatus();
	}

	/** The app's singletons outlive a test in the JVM; each test starts from a new install. */
	private static void resetSingletons() {
		// Each is cleared so the next getInstance builds anew on this test's files.
		clear("com.zenlelor.autovelox_project.db.DbAdapter", "dbadapter");
		clear("com.zenlelor.autovelox_project.db.CryptoDbAdapter", "dbadapter");
		clear("com.zenlelor.autovelox_project.db.DbAdapterModificaPostazioni", "dbadapter");
		clear("com.zenlelor.autovelox_project.gcm.GcmAdapter", "istanza");
	}

	private static void clear(String className, String field) {
		try {
			Field f = Class.forName(className).getDeclaredField(field);
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
