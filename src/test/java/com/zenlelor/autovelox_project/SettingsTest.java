/*
 * Drives the settings screen (screen 2) through Home's settings button and the drawer, checking
 * the preferences each box writes and their effect on the rest of the app. drive() feeds GPS fixes
 * so Home's alerts and speed panel can be observed. frames() draws the window repeatedly so the
 * drawer animation actually completes. The gated boxes depend on the in-app billing state, which a
 * test can mark paid and which is reset after every test. Other tests cover the social box's
 * detour through registration, the back button on the drawer, on a sub-screen and on Home, leaving
 * and returning to the app, and the rating screen's three answers plus its offline case.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.zenlelor.autovelox_project.fragments.Impostazioni;
import com.zenlelor.autovelox_project.util.MyFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The settings reached through the drawer, the gated and multi-key boxes, rating, back
 * and leaving the app.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	/**
	 * Set up fresh in launch() before every test, and shared by the helpers.
	 */
	private Main main;
	private SharedPreferences prefs;

	@Before
	public void launch() {
		main = AppHost.launch();
		prefs = main.getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
	}

	@After
	public void unpaid() {
		// Clears any purchase a test marked as owned, so the next test starts unpaid again.
		InAppBillingService.resetForTest();
	}

	@Test
	public void lightsTurnedOffThroughTheDrawerSilenceTheNextTrafficLightAlert() {
		View home = main.getFragmentByID(1).getView();
		// Three northward fixes 0.0002° of latitude apart, about 22 m each, bring up a report on
		// Home with the limit 50.
		drive(40.4280);
		drive(40.4282);
		drive(40.4284);
		assertEquals(View.VISIBLE, home.findViewById(R.id.segnalazioniLayout).getVisibility());
		assertEquals("50", ((TextView) home.findViewById(R.id.segnalazioneLimiteText)).getText().toString());

		View settings = openSettings();
		assertTrue(box(settings, R.id.checkSemaforiControllati).isChecked());
		// The box starts checked, and one click must store false under SEMAFORI_CONTROLLATI at
		// once.
		settings.findViewById(R.id.checkSemaforiControllati).performClick();
		assertFalse(prefs.getBoolean(Impostazioni.SEMAFORI_CONTROLLATI, true));
		settings.findViewById(R.id.buttonReturn).performClick();
		AppHost.idle(200);
		assertEquals(1, MyFragmentActivity.getLastFragmentID());

		// The next fix along the same road no longer raises the report, so the setting is read
		// while driving.
		drive(40.4286);
		assertEquals(View.INVISIBLE, home.findViewById(R.id.segnalazioniLayout).getVisibility());
	}

	@Test
	public void gatedBoxesAreRefusedWhileUnpaidAndStoredOncePaid() {
		View settings = openSettings();
		// While unpaid, both clicks are refused: the boxes revert to unchecked, dialogs 5 and 6
		// are shown, and neither key is stored as true.
		settings.findViewById(R.id.checkAutoveloxMobili).performClick();
		settings.findViewById(R.id.checkBackground).performClick();
		AppHost.idle(200);
		assertFalse(box(settings, R.id.checkAutoveloxMobili).isChecked());
		assertFalse(box(settings, R.id.checkBackground).isChecked());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog_5"));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog_6"));
		assertFalse(prefs.contains(Impostazioni.AUTOVELOX_MOBILI));
		assertFalse(prefs.getBoolean(Impostazioni.BACKGROUND, false));

		// Marks the pack owned, then restorePurchases so the app reads it. The same clicks must
		// now be accepted.
		InAppBillingService.setOwnedForTest("radar_premium_pack", System.currentTimeMillis());
		main.restorePurchases();
		settings.findViewById(R.id.checkAutoveloxMobili).performClick();
		settings.findViewById(R.id.checkBackground).performClick();
		AppHost.idle(200);
		assertTrue(prefs.getBoolean(Impostazioni.AUTOVELOX_MOBILI, false));
		assertTrue(box(settings, R.id.checkBackground).isChecked());
		assertTrue(prefs.getBoolean(Impostazioni.BACKGROUND, false));
		// Turning background on puts the app's service in the foreground with a notification.
		assertNotNull(shadowOf(AppHost.service).getLastForegroundNotification());
	}

	@Test
	public void boxesWriteEveryKeyTheyStandFor() {
		View settings = openSettings();
		settings.findViewById(R.id.checkAutoveloxFissi).performClick();
		settings.findViewById(R.id.checkTutor).performClick();
		settings.findViewById(R.id.checkCeleritasVergilius).performClick();
		// getBoolean with a default of true returns true for a missing key. So the three clicks
		// must together have written false to all seven keys, and a box that skipped a key would
		// fail here.
		for (String key : new String[] { Impostazioni.AUTOVELOX_FISSI, Impostazioni.AUTOVELOX_FISSI_IN_TUNNEL,
				Impostazioni.TUTOR_INIZIO, Impostazioni.TUTOR_FINE, Impostazioni.TUTOR_ZONA, Impostazioni.CELERITAS,
				Impostazioni.VERGILIUS })
			assertFalse(key, prefs.getBoolean(key, true));
	}

	@Test
	public void socialBoxGoesThroughRegistrationAndOffSwitchesTheAppOff() {
		View settings = openSettings();
		View report = main.getFragmentByID(1).getView().findViewById(R.id.buttonnuovasegnalazione_layout);
		// Without a registration, the social box sends the user to screen 4 and stays unchecked,
		// with nothing stored.
		settings.findViewById(R.id.checkSocial).performClick();
		AppHost.idle(200);
		assertEquals(4, MyFragmentActivity.getLastFragmentID());
		assertFalse(box(settings, R.id.checkSocial).isChecked());
		assertFalse(prefs.contains("socialv3"));

		// what a completed registration does, then back on the settings
		main.activeSocialAutovelox(true);
		// Returning to settings must show the box checked and Home's report button visible, driven
		// by the now-active social mode.
		main.returnBack();
		AppHost.idle(200);
		assertTrue(box(settings, R.id.checkSocial).isChecked());
		assertEquals(View.VISIBLE, report.getVisibility());
		// Unchecking switches social mode off everywhere: the static flag, the stored socialv3 and
		// Home's report button.
		settings.findViewById(R.id.checkSocial).performClick();
		assertFalse(box(settings, R.id.checkSocial).isChecked());
		assertFalse(Main.socialAutovelox);
		assertFalse(prefs.getBoolean("socialv3", true));
		assertEquals(View.GONE, report.getVisibility());
	}

	@Test
	public void backClosesTheDrawerGoesBackOneScreenAndAsksOnHome() {
		View home = main.getFragmentByID(1).getView();
		home.findViewById(R.id.buttonImpostazioni).performClick();
		frames();
		assertTrue(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
		// With the drawer open, back closes it and must not bring up the exit dialog 100.
		main.onBackPressed();
		frames();
		assertFalse(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
		assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog_100"));

		home.findViewById(R.id.buttonImpostazioni).performClick();
		frames();
		// A drawer entry closes the drawer and opens screen 6, and back from there returns to
		// Home.
		main.findViewById(R.id.drawer_modifica_postazioni).performClick();
		frames();
		assertFalse(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
		assertEquals(6, MyFragmentActivity.getLastFragmentID());
		main.onBackPressed();
		AppHost.idle(200);
		assertEquals(1, MyFragmentActivity.getLastFragmentID());

		// Back on Home asks before leaving with dialog 100, and the orientation stays locked while
		// that dialog is held.
		main.onBackPressed();
		AppHost.idle(200);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, main.getRequestedOrientation()); // as it is held
		// The negative answer keeps the activity running on Home.
		dialogButton("dialog_100", AlertDialog.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());
		assertEquals(1, MyFragmentActivity.getLastFragmentID());
	}

	@Test
	public void leavingTheAppTwiceFromTheSettingsKeepsHomeWorkingOnReturn() {
		View home = main.getFragmentByID(1).getView();
		openSettings();
		AppHost.main.pause().stop();
		AppHost.main.restart().resume();
		AppHost.main.pause().stop(); // Home, hidden, is stopped while no screen holds the receiver
		AppHost.main.restart().resume();
		// After the second return, back from settings must still reach Home, and the next fix must
		// update its speed value.
		main.onBackPressed();
		AppHost.idle(200);
		assertEquals(1, MyFragmentActivity.getLastFragmentID());
		drive(40.4100);
		assertEquals("50", ((TextView) home.findViewById(R.id.valueVistantanea)).getText().toString());
	}

	@Test
	public void ratingButtonsStoreTheAnswerAndOfflineShowsDialogZero() {
		View settings = openSettings();
		settings.findViewById(R.id.buttonVotaCommenta).performClick();
		AppHost.idle(200);
		View rate = main.getFragmentByID(7).getView();
		// Rating now opens the market page for this package, stores the answer as true and returns
		// to settings.
		rate.findViewById(R.id.buttonvotacommentaora).performClick();
		AppHost.idle(200);
		assertTrue(prefs.getBoolean("commentoinseritoononinteressato", false));
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals("market://details?id=" + main.getPackageName(), market.getDataString());
		assertEquals(2, MyFragmentActivity.getLastFragmentID());

		settings.findViewById(R.id.buttonVotaCommenta).performClick();
		AppHost.idle(200);
		rate = main.getFragmentByID(7).getView();
		// Deferring stores false, so the rating screen will be offered again.
		rate.findViewById(R.id.buttonvotacommentainseguito).performClick();
		AppHost.idle(200);
		assertFalse(prefs.getBoolean("commentoinseritoononinteressato", true));

		settings.findViewById(R.id.buttonVotaCommenta).performClick();
		AppHost.idle(200);
		rate = main.getFragmentByID(7).getView();
		// Not interested stores true, the same as having rated.
		rate.findViewById(R.id.buttonnonmiinteressa).performClick();
		AppHost.idle(200);
		assertTrue(prefs.getBoolean("commentoinseritoononinteressato", false));

		settings.findViewById(R.id.buttonVotaCommenta).performClick();
		AppHost.idle(200);
		// The answer is removed and the network dropped after screen 7 opens, so the offline click
		// below starts from no stored answer.
		prefs.edit().remove("commentoinseritoononinteressato").commit();
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		rate = main.getFragmentByID(7).getView();
		rate.findViewById(R.id.buttonvotacommentaora).performClick();
		AppHost.idle(200);
		// Offline, rating now shows dialog 0 instead, stores nothing and stays on screen 7. Its
		// own back button returns to settings.
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog_0"));
		assertFalse(prefs.contains("commentoinseritoononinteressato"));
		assertEquals(7, MyFragmentActivity.getLastFragmentID());
		rate.findViewById(R.id.buttonIndietroFromVotaCommenta).performClick();
		AppHost.idle(200);
		assertEquals(2, MyFragmentActivity.getLastFragmentID());
	}

	/** Home's settings button, then the drawer's settings entry. */
	private View openSettings() {
		main.getFragmentByID(1).getView().findViewById(R.id.buttonImpostazioni).performClick();
		frames();
		assertTrue(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
		main.findViewById(R.id.drawer_impostazioni).performClick();
		frames();
		assertFalse(main.mDrawerLayout.isDrawerOpen(GravityCompat.START));
		assertEquals(2, MyFragmentActivity.getLastFragmentID());
		return main.getFragmentByID(2).getView();
	}

	/** The screen's frames as the phone draws them: the drawer slides only while drawn. */
	private void frames() {
		// 40 frames of 16 ms each idle about 640 ms, each one drawn onto an off-screen 480×800
		// bitmap, which is enough for the drawer to finish sliding.
		Canvas canvas = new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 40; i++) {
			AppHost.idle(16);
			main.getWindow().getDecorView().draw(canvas);
		}
	}

	/** One GPS fix heading north at 50 km/h, fed as Start does. */
	private void drive(double lat) {
		// Each fix is followed by 1000 ms of idle so the speed and alert checks can run before the
		// test asserts.
		AppHost.fix(lat, -3.692, 50, 0);
		AppHost.idle(1000);
	}

	private static CheckBox box(View screen, int id) {
		return (CheckBox) screen.findViewById(id);
	}

	private void dialogButton(String tag, int which) {
		// The tag must name a shown DialogFragment whose dialog is an AlertDialog. A missing tag
		// ends in a NullPointerException.
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
		((AlertDialog) dialog.getDialog()).getButton(which).performClick();
		AppHost.idle(200);
	}
}
