/*
 * Drives the real app under Robolectric the way a phone would, with AppHost launching SplashScreen
 * into Main and binding CoreService. Each fix goes through the shadowed location manager and then
 * advances both the main looper and real time. Assertions read Home's views, the "AutoveloxPref"
 * preferences, the user's points database and what StubServer recorded. The static CoreService
 * flags and the billing and frame state are reset around every test, because they outlive a test
 * in the JVM. launch() must run before any fix, click or view read, since it sets main and home.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.LocationManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.zenlelor.autovelox_project.db.DbAdapterModificaPostazioni;
import com.zenlelor.autovelox_project.fragments.Home;
import com.zenlelor.autovelox_project.fragments.Impostazioni;
import com.zenlelor.autovelox_project.fragments.NuovaSegnalazione;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestListener;
import com.zenlelor.autovelox_project.util.MyFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import server.StubServer;

/**
 * The alert service (CoreService) as Main joins it to Home, driven by GPS fixes given to
 * the host's location manager; then the rules the alerts rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertServiceTest {

	/**
	 * Longitude of most of the tests' fixes; the latitudes given in the tests place each fix
	 * before, at or past the cameras at this longitude.
	 */
	private static final double LNG = -3.692; // Paseo de la Castellana, the asset database's cameras
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Reset before each test, so points, confirmations and the request log hold only what the
	 * current test caused.
	 */
	private final StubServer server = StubServer.start();
	private Main main;
	private View home;

	@Before
	public void freshProcess() {
		// Static fields survive between tests, so every test starts with no fix yet and the GPS
		// counted as active.
		CoreService.isGPSFix = false;
		CoreService.isGPSActive = true;
		server.reset();
	}

	@After
	public void unpaid() {
		// Purchases marked owned with setOwnedForTest are static, so they would otherwise unlock
		// paid camera types in later tests.
		InAppBillingService.resetForTest();
		// Undoes framesWithTheClock so the next test gets immediate frames again.
		ShadowChoreographer.setPaused(false);
	}

	/** Frames follow the host's clock (by default they all run at once), so the warning's blink lasts. */
	private static void framesWithTheClock() {
		// Must run after launch, because launch idles for two seconds with frames still running at
		// once.
		ShadowChoreographer.setPaused(true);
	}

	private SharedPreferences prefs() {
		// The same preferences file the app writes to: the asserts on primaaperturadbv3 and
		// background read values the app stored here.
		return app.getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
	}

	private void social() {
		// commit() is synchronous, so the flags and the UDID "U1" are stored before launch reads
		// them; the confirmation test expects that UDID back from the server.
		prefs().edit().putBoolean("socialv3", true).putBoolean("AccettaCondizioni", true).putString("UDID", "U1").commit();
	}

	private void launch() {
		main = AppHost.launch();
		// Fragment ID 1 is Home, the screen the app returns to, and its view is cached here, so
		// after a recreate it must be fetched again.
		home = main.getFragmentByID(1).getView();
	}

	private HostLocationManager gps() {
		// The location service's shadow is the HostLocationManager registered for these tests,
		// which can switch providers off and simulate fixes.
		return (HostLocationManager) Shadow.extract(app.getSystemService(Context.LOCATION_SERVICE));
	}

	/** One fix, then a second of the host's time; true if the over-limit warning showed meanwhile. */
	private boolean fix(double lat, double lng, float kmh, float bearing) {
		AppHost.fix(lat, lng, kmh, bearing);
		boolean warned = false;
		// Twenty slices of 50 ms make one second of looper time per fix, and the visibility is
		// sampled in each slice, so a warning that blinks on and off within the second still
		// counts.
		for (int i = 0; i < 20; i++) {
			AppHost.idle(50);
			warned |= shown(R.id.warningLayout);
			// Real sleep of 5 ms per slice adds up to about 100 ms of wall time per fix for the
			// service's timer.
			pause(5); // the service's warning timer ticks in real time
		}
		return warned;
	}

	/** n fixes a second apart along a meridian (bearing 0 north, 180 south); true if warned at any. */
	private boolean drive(double lat, double lng, float kmh, float bearing, int n) {
		boolean warned = false;
		// Metres per second divided by about 111195 metres per degree of latitude gives degrees
		// per fix; for example 65 km/h is 18.06 m/s, about 0.0001624 degrees, the step used in the
		// first test. Any bearing other than 0 moves south.
		double step = kmh / 3.6 / 111195 * (bearing == 0 ? 1 : -1);
		for (int i = 0; i < n; i++)
			warned |= fix(lat + i * step, lng, kmh, bearing);
		return warned;
	}

	private boolean shown(int id) {
		// Both INVISIBLE and GONE count as not shown.
		return home.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private String text(int id) {
		return ((TextView) home.findViewById(id)).getText().toString();
	}

	private void click(View root, int id) {
		root.findViewById(id).performClick();
		// Runs what the click posted and hands any service start it caused to CoreService before
		// the test reads the result.
		AppHost.idle(0);
	}

	private static void waitFor(BooleanSupplier done) {
		// At most 200 rounds of 50 ms looper time plus 50 ms of real sleep, so work finishing off
		// the main looper, such as server replies, has about ten seconds to arrive; the final
		// assert fails the test on timeout.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			AppHost.idle(50);
			pause(50);
		}
		assertTrue(done.getAsBoolean());
	}

	private static void pause(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// The interruption becomes an unchecked exception so the helpers need no throws
			// clause.
			throw new IllegalStateException(e);
		}
	}

	/** The user's points: their server ids (ID_PDI) or, with unsynced, those of the ones not yet synced. */
	private String myPoints(boolean unsynced, String column) {
		DbAdapterModificaPostazioni db = DbAdapterModificaPostazioni.getInstance(app).open();
		Cursor c = unsynced ? db.loadPostazioniMieNonSincronizzate() : db.loadPostazioniMieAll();
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getInt(c.getColumnIndex(column))).append(' ');
		c.close();
		return sb.toString();
	}

	// ---------------------------------------------------------------- jobs

	@Test
	public void homeShowsSearchScanningSpeedAndTheCameraAheadWithItsWarning() {
		launch();
		framesWithTheClock();
		// Before any fix Home shows the signal search and the placeholder speed.
		assertTrue(shown(R.id.ricercaSegnale));
		assertEquals("---", text(R.id.valueVistantanea));

		// north at 65 km/h towards the fixed camera at 40.4250 (limit 50): asset rows copied and loaded
		StringBuilder bars = new StringBuilder();
		for (int i = 0; i < 5; i++) {
			fix(40.4215 + i * 0.0001624, LNG, 65, 0);
			bars.append(shown(R.id.layoutbarresegnale1) ? 1 : 0).append(shown(R.id.layoutbarresegnale2) ? 1 : 0)
					.append(shown(R.id.layoutbarresegnale3) ? 1 : 0).append(' ');
		}
		// The first fix made the app copy the asset database and clear its first-run flag.
		assertFalse(prefs().getBoolean("primaaperturadbv3", true));
		assertTrue(shown(R.id.ricezioneSegnale));
		// One more signal bar lights with each fix from the third on, until all three are lit at
		// the fifth.
		assertEquals("000 000 100 110 111 ", bars.toString());
		assertEquals("65", text(R.id.valueVistantanea));
		assertEquals("65", text(R.id.valueVmedia));
		assertEquals("65", text(R.id.valueVmax));

		boolean warned = false;
		// Starts just above 250 m, so the first distance shown must already lie within that band.
		int last = 251;
		// The fixes run from about 40.4228 to 40.4249, so the camera at 40.4250 goes from about
		// 245 m ahead to about 12 m.
		for (int i = 8; i < 22; i++) {
			warned |= fix(40.4215 + i * 0.0001624, LNG, 65, 0);
			assertTrue(shown(R.id.segnalazioniLayout));
			assertEquals("50", text(R.id.segnalazioneLimiteText));
			int distance = Integer.parseInt(text(R.id.segnalazioneDistanzaSegnalazione));
			assertTrue(distance < last);
			last = distance;
			assertFalse(shown(R.id.segnalazionetutorzona));
			assertFalse(shown(R.id.segnalazioneSocial));
		}
		assertTrue(warned);
		// 40.4255 is about 56 m past the camera, so it is no longer ahead.
		drive(40.4255, LNG, 65, 0, 3); // passed: scanning again
		assertTrue(shown(R.id.ricezioneSegnale));
	}

	@Test
	public void withoutGpsHomeShowsItsPanelWhoseButtonOpensTheLocationSettingsAndTheGpsTurnedOnIsTrackedOnReturn() {
		// Switched off before launch, so Home opens on its no-GPS panel.
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		prefs().edit().putBoolean("background", true).commit();
		launch();
		assertTrue(shown(R.id.noGps));
		click(home, R.id.noGPSButton);
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(main).getNextStartedActivity().getAction());
		// Opening the settings from that panel also leaves background mode, both in the
		// preferences and in Main's static flag.
		assertFalse(prefs().getBoolean("background", true));
		assertFalse(Main.isServiceInBackground);
		assertTrue(shown(R.id.noGps));

		// the user turns the GPS on in the settings and comes back to the app
		AppHost.main.pause().stop();
		gps().setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		AppHost.main.restart().resume();
		AppHost.idle(0);
		assertTrue(shown(R.id.ricercaSegnale));
		assertFalse(shown(R.id.noGps));
		drive(40.4100, LNG, 50, 0, 2);
		assertTrue(shown(R.id.ricezioneSegnale));
		assertEquals("50", text(R.id.valueVistantanea));
	}

	@Test
	public void homeButtonsResetTheServiceSpeedsOpenTheDrawerAndTheirScreens() {
		launch();
		fix(40.4100, LNG, 90, 0);
		fix(40.4102, LNG, 30, 0);
		// The average of the two fixes, (90 + 30) / 2 = 60.
		assertEquals("60", text(R.id.valueVmedia));
		click(home, R.id.buttonReset);
		// After a reset the next fix alone sets both the average and the maximum.
		assertEquals("0", text(R.id.valueVmax));
		fix(40.4104, LNG, 40, 0);
		assertEquals("40", text(R.id.valueVmedia));
		assertEquals("40", text(R.id.valueVmax));

		click(home, R.id.buttonImpostazioni);
		AppHost.idle(1000);
		main.mDrawerLayout.computeScroll(); // the frame the host does not draw
		assertTrue(main.mDrawerLayout.isDrawerVisible(GravityCompat.START));
		main.mDrawerLayout.closeDrawers();

		click(home, R.id.buttonnuovasegnalazione); // without user reports: the registration
		assertEquals(app.getString(R.string.toastnecessitasocial), ShadowToast.getTextOfLatestToast());
		// Fragment 4 is the screen shown when user reports are off, after the toast asking for
		// them.
		assertEquals(4, MyFragmentActivity.getLastFragmentID());
		click(home, R.id.ricordaAcquistiButton);
		assertEquals(8, MyFragmentActivity.getLastFragmentID());
	}

	@Test
	public void backgroundModeRunsTheServiceInForegroundWithItsMaintenanceAlarm() {
		// Owning the premium pack unlocks the settings' background checkbox that this test clicks.
		InAppBillingService.setOwnedForTest("radar_premium_pack", System.currentTimeMillis());
		launch();
		main.restorePurchases();
		AppHost.idle(0);
		click(main.findViewById(R.id.left_drawer), R.id.drawer_impostazioni);
		AppHost.idle(1000);
		// Fragment ID 2 is the settings screen opened from the drawer.
		View settings = main.getFragmentByID(2).getView();
		click(settings, R.id.checkBackground);
		assertTrue(prefs().getBoolean("background", false));
		assertTrue(Main.isServiceInBackground);
		// Background mode makes the service post a foreground notification.
		assertNotNull(shadowOf(AppHost.service).getLastForegroundNotification());
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
		Intent restart = shadowOf(alarm.operation).getSavedIntent();
		assertEquals(CoreService.class.getName(), restart.getComponent().getClassName());
		assertTrue(restart.getBooleanExtra("mantenimento", false));
		assertTrue(restart.getBooleanExtra("radar_premium_pack", false));
		// The maintenance alarm fires about 120 s ahead, within 5 s either way.
		assertEquals(120, (alarm.triggerAtTime - System.currentTimeMillis()) / 1000.0, 5);

		// Called directly with false, so the checkbox can only change because the settings screen
		// listens to Main.
		main.startAutoveloxService(false); // the settings screen, a BackgroundListener, follows
		AppHost.idle(0);
		assertFalse(((android.widget.CheckBox) settings.findViewById(R.id.checkBackground)).isChecked());
		assertTrue(shadowOf(AppHost.service).isForegroundStopped());

		main.closeService();
		// Closing the service cancels its maintenance alarm as well as stopping it.
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(CoreService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
	}

	@Test
	public void aDatabaseErrorOfTheServiceEndsInDialog101() throws Exception {
		File db = new File(app.getApplicationInfo().dataDir + "/databases/" + ProjectConsts.DATABASE_NAME);
		db.getParentFile().mkdirs();
		// The file exists but has no tables, so the service's first camera query fails.
		assertTrue(db.createNewFile()); // an empty file without the cameras' table
		// Marked as already copied, so the app opens the empty file instead of replacing it.
		prefs().edit().putBoolean("primaaperturadbv3", false).commit();
		launch();
		fix(40.4215, LNG, 50, 0);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("dialog_101"));
		// The error handling sets the flag back so the asset database is copied on the next start.
		assertTrue(prefs().getBoolean("primaaperturadbv3", false)); // copied again at the next start
	}

	@Test
	public void socialCamerasFromTheServerWarnWithTheSocialMark() {
		social();
		launch();
		// another user's report, 220 m north of the start; a fixed camera, limit 60
		Main.getMyHttpAdapter().editPDI(false, 0, 0, 40.4330, -3.699, 60, 1, 90, 1, "", null, "40.433", "-3.699", "", "", "", false, null);
		// A report from the social side is stored by the server under an id starting with O.
		waitFor(() -> server.points().containsKey("O1"));
		fix(40.4310, -3.699, 45, 0);
		// The fix at 40.4310 makes the service request the points around it; the list fills once
		// the reply arrives.
		waitFor(() -> !AppHost.service.postazioniHttp.isEmpty());
		assertTrue(server.requestLog().toString().contains("pdi-get_dynamicPDI"));
		assertTrue(server.requestLog().toString().contains("lat=40.431"));
		// From 40.4311 the point at 40.4330 is about 210 m ahead, within the 250 m band at 45
		// km/h.
		drive(40.4311, -3.699, 45, 0, 2);
		assertTrue(shown(R.id.segnalazioniLayout));
		assertEquals("60", text(R.id.segnalazioneLimiteText));
		assertTrue(shown(R.id.segnalazioneSocial));
	}

	@Test
	public void aNewReportSendsTheNewestFrozenFixAndTheTenFixesAndKeepsTheServerId() {
		social();
		launch();
		drive(40.4310, -3.699, 45, 0, 3);
		click(home, R.id.buttonnuovasegnalazione);
		// With user reports on, the report button opens fragment 5 instead of 4.
		assertEquals(5, MyFragmentActivity.getLastFragmentID());
		View report = main.getFragmentByID(5).getView();
		click(report, R.id.segnalaautoveloxfisso);
		for (int i = 0; i < 5; i++)
			click(report, R.id.segnalazionevelocitapiu);
		click(report, R.id.segnalazionebottonesensoproprio);
		click(report, R.id.segnalazioneinvia);
		// Sending returns to Home at once; the upload goes on in the background.
		assertEquals(1, MyFragmentActivity.getLastFragmentID());

		waitFor(() -> server.points().containsKey("O1"));
		StubServer.Punto p = server.points().get("O1");
		// The third fix of the drive above, index 2, is the newest one.
		double newest = 40.4310 + 2 * 45 / 3.6 / 111195;
		assertEquals(newest, p.lat, 1e-9);
		assertEquals(-3.699, p.lng, 1e-9);
		assertEquals(90, p.verso); // heading north, in the direction convention of the cameras
		assertEquals(1, p.tipo);
		assertEquals(50, p.limite);
		assertEquals(1, p.sm);
		String[] lats = p.vlat.split("_");
		assertEquals(10, lats.length);
		assertEquals(newest, Double.parseDouble(lats[9]), 1e-9);
		// The speeds sent are in metres per second: 45 km/h is 12.5.
		assertEquals(45 / 3.6, Double.parseDouble(p.vvelocity.split("_")[9]), 1e-4);
		// Once synced, the point keeps the id the server replied with, -1 here as for any social
		// report.
		waitFor(() -> myPoints(true, "ID_PDI").isEmpty());
		assertEquals("-1 ", myPoints(false, "ID_PDI"));
	}

	@Test
	public void aNewReportLeftAloneAfterARotationClosesOnceBackToHome() throws Exception {
		social();
		launch();
		click(home, R.id.buttonnuovasegnalazione);
		AppHost.main.recreate();
		main = AppHost.main.get();
		Field countdown = NuovaSegnalazione.class.getDeclaredField("progressBarStatus");
		countdown.setAccessible(true);
		// The field counts the report's timeout; set to 1450, the two seconds below are enough for
		// it to end.
		countdown.set(main.getFragmentByID(5), 1450); // near its end (15 s in all)
		pause(2000);
		AppHost.idle(100);
		// The report closed by itself and Home is shown again.
		assertEquals(1, MyFragmentActivity.getLastFragmentID());
	}

	@Test
	public void afterACameraInSocialModeHomeAsksForConfirmationAndSendsTheAnswer() {
		social();
		launch();
		// Seventeen fixes at about 0.0001124 degrees each end near 40.4303, just past the traffic
		// light.
		drive(40.4285, LNG, 45, 0, 17); // past the traffic light at 40.4300 (id 2)
		assertTrue(shown(R.id.confermaPostazioneFrameLayout));
		Fragment conferma = main.getFragmentByID(1).getChildFragmentManager().findFragmentByTag(Home.FRAGMENT_TAG_CONFERMA_POSTAZIONE);
		click(conferma.getView(), R.id.confermabottonesisu);
		waitFor(() -> server.confirmations().size() == 1);
		Map<String, String> c = server.confirmations().get(0);
		assertEquals("U1", c.get("UDID"));
		// The confirmation names the light by its database id with an F prefix, as fixed points
		// are sent.
		assertEquals("F2", c.get("ID_PDI"));
		assertEquals("90", c.get("Verso"));
		assertEquals("1", c.get("Presente"));
		assertEquals("1", c.get("SensoMarcia"));
		// Answering removes the confirmation fragment from Home.
		assertNull(main.getFragmentByID(1).getChildFragmentManager().findFragmentByTag(Home.FRAGMENT_TAG_CONFERMA_POSTAZIONE));
	}

	// ---------------------------------------------------------------- rules

	@Test
	public void filterKeepsCamerasWithinTheSpeedBandAheadAndInTheirDirection() {
		launch();
		fix(40.4236, LNG, 20, 0);
		// 40.42365 is about 150 m before the camera at 40.4250, beyond the 100 m band at 20 km/h.
		fix(40.42365, LNG, 20, 0); // fixed camera 150 m ahead: beyond 100 m under 30 km/h
		assertTrue(shown(R.id.ricezioneSegnale));
		// 40.4237 is about 145 m away, inside the 250 m band at 45 km/h.
		fix(40.4237, LNG, 45, 0); // 145 m: within 250 m at 30-70 km/h
		assertTrue(shown(R.id.segnalazioniLayout));

		// north of 40.4256: the fixed camera and the tunnel one behind, the southbound one at 40.4270
		drive(40.4256, LNG, 45, 0, 3);
		assertTrue(shown(R.id.ricezioneSegnale));
		// Southbound only the camera facing south at 40.4270 is ahead.
		drive(40.4285, LNG, 45, 180, 2); // southbound: it is 150 m ahead, the traffic light behind
		assertTrue(shown(R.id.segnalazioniLayout));
		assertEquals("150", text(R.id.segnalazioneDistanzaSegnalazione));
	}

	@Test
	public void settingsAndPurchasesGateTheirCameraTypesAsMainPassesThem() {
		prefs().edit().putBoolean(Impostazioni.AUTOVELOX_FISSI, false).commit();
		launch();
		// The second fix, near 40.4233, is about 190 m from the camera, yet nothing shows because
		// the type is off.
		drive(40.4232, LNG, 45, 0, 2); // fixed camera 200 m ahead, switched off
		assertTrue(shown(R.id.ricezioneSegnale));
		drive(40.4335, LNG, 45, 0, 2); // mobile camera 150 m ahead, unpaid
		assertTrue(shown(R.id.ricezioneSegnale));

		InAppBillingService.setOwnedForTest("radar_premium_pack", System.currentTimeMillis());
		main.restorePurchases();
		// Main passes the purchase to the service as an extra of a new start command.
		assertTrue(shadowOf(app).peekNextStartedService().getBooleanExtra("radar_premium_pack", false));
		drive(40.4338, LNG, 45, 0, 2);
		assertTrue(shown(R.id.segnalazioniLayout));
		assertEquals("70", text(R.id.segnalazioneLimiteText));
	}

	@Test
	public void aTutorZoneWarnsOnTheAverageSpeedOtherCamerasOnTheCurrentOne() {
		launch();
		DbAdapterModificaPostazioni mine = DbAdapterModificaPostazioni.getInstance(app).open(); // the user's points
		// Points of the user, stored through the same adapter the service reads them from.
		mine.editItem(0, 0, Impostazioni.TUTOR_ZONA_ID, 40.4180, -3.694, 90, 1, 50, "", null, "", "", "", "", "", false);
		mine.editItem(0, 0, Impostazioni.AUTOVELOX_FISSI_ID, 40.4189, -3.694, 90, 1, 50, "", null, "", "", "", "", "", false);
		framesWithTheClock();
		// Five fixes at 100 km/h raise the running average well above the zone's 50.
		drive(40.4100, -3.694, 100, 0, 5); // far from both: the average goes to 100
		// Only 45 km/h now, but the average still exceeds 50, so the tutor zone warns.
		assertTrue(drive(40.4172, -3.694, 45, 0, 6)); // 45 km/h in the zone, average above 50
		assertTrue(shown(R.id.segnalazionetutorzona));
		// A tutor zone shows no distance, only its limit.
		assertEquals("", text(R.id.segnalazioneDistanzaSegnalazione));
		assertEquals("50", text(R.id.segnalazioneLimiteText));
		fix(40.4181, -3.694, 45, 0); // the fixed one ahead: a tick already due may blink once more
		assertFalse(drive(40.4182, -3.694, 45, 0, 5)); // 45 is under its 50
		assertTrue(shown(R.id.segnalazioniLayout));
		assertFalse(shown(R.id.segnalazionetutorzona));
	}

	@Test
	public void dynamicPdiRepliesReplaceTheSocialCamerasTheServiceHandsTheMap() {
		launch();
		fix(40.4215, LNG, 45, 0);
		final List<String> map = new ArrayList<String>();
		// Codes 502 and 503 carry a point's latitude, type and limit; the other codes are recorded
		// by number only.
		Main.setMapReceiver((code, b) -> map.add(code == 502 || code == 503 ? b.getDouble("latitudine") + "/" + b.getInt("tipo_postazione") + "/" + b.getInt("limite") : "" + code));
		assertEquals(10 + 3, map.size()); // 504, the ten asset rows, 505, 501
		map.clear();
		CoreService s = AppHost.service;
		// Reply lines: status and ids, then latitudes, longitudes, types, a column all zeros here,
		// and limits, each split on "_"; the last argument is the request's number.
		s.onHttpResponse("1;O4_Ox_O5\n40.44_40.45_40.46\n-3.69_-3.69_-3.69\n1_1_99\n0_0_0\n60_70_80", 10);
		assertEquals("[505, 40.44/1/60]", map.toString()); // Ox unreadable, type 99 unknown
		// Number 9 is lower than the 10 already applied, so this reply changes nothing.
		s.onHttpResponse("1;O6_O7\n40.47_40.48\n-3.69_-3.69\n1_1\n0_0\n90_90", 9); // older than the one kept: ignored
		s.onHttpResponse("", 11); // no answer: kept
		map.clear();
		Main.setMapReceiver((code, b) -> map.add("" + code));
		// The one social point kept from the reply numbered 10 adds one entry.
		assertEquals(10 + 1 + 3, map.size());
		// Status 2 means no points around and empties the social list.
		s.onHttpResponse("2", 12); // none around: cleared
		map.clear();
		Main.setMapReceiver((code, b) -> map.add("" + code));
		assertEquals(10 + 3, map.size());
	}

	@Test
	public void dynamicPdiSuccessRepliesWithoutTheirSixLinesLeaveNoSocialCameras() {
		launch();
		CoreService s = AppHost.service;
		s.onHttpResponse("1;O4\n40.44\n-3.69\n1\n0\n60", 1);
		// Status 1 without its six lines clears the list.
		s.onHttpResponse("1", 2);
		assertTrue(s.postazioniHttp.isEmpty());
		s.onHttpResponse("1;O4\n40.44\n-3.69\n1\n0\n60", 3);
		// Only two of the six lines also clears it.
		s.onHttpResponse("1;O5_O6\n40.45_40.46", 4);
		assertTrue(s.postazioniHttp.isEmpty());
	}

	@Test
	public void inMilesPerHourTheSpeedIsComparedWithTheLimitInKmh() {
		// Set before launch so Home shows speeds in miles per hour.
		prefs().edit().putBoolean("isInKmH", false).commit();
		launch();
		framesWithTheClock();
		assertTrue(drive(40.4228, LNG, 65, 0, 8)); // 40 mph towards the fixed camera at 40.4250, limit 50 km/h
		// 65 km/h shows as 40 mph, yet the warning came because 65 km/h, not 40, was compared with
		// the 50 km/h limit.
		assertEquals("40", text(R.id.valueVistantanea));
	}

	@Test
	public void editPdiRepliesGiveTheServerIdSocialNegativeFixedPositive() {
		launch();
		final List<Integer> ids = new ArrayList<Integer>();
		AsyncHttpRequestListener got = new AsyncHttpRequestListener() {
			public void onHttpResponse(Object r, int id) {
				ids.add((Integer) r);
			}

			public void onHttpResponseSeparateThread(Object r, int id) {
			}

			public void onHttpRequestPreExecute(int id) {
			}
		};
		MyHttpAdapter http = Main.getMyHttpAdapter();
		// A new point with server id 0 is stored by the server as a social report, replying with a
		// negative id.
		http.editPDI(true, 0, 0, 40.44, -3.69, 50, 1, 90, 1, "", null, "40.44", "-3.69", "", "", "", false, got);
		waitFor(() -> ids.size() == 1);
		// An existing positive id comes back unchanged.
		http.editPDI(true, 0, 7, 40.45, -3.69, 50, 1, 90, 1, "", null, "40.45", "-3.69", "", "", "", false, got);
		waitFor(() -> ids.size() == 2);
		// The server answers 0 for the unknown id -99, refusing it.
		http.editPDI(true, 0, -99, 40.46, -3.69, 50, 1, 90, 1, "", null, "40.46", "-3.69", "", "", "", false, got);
		waitFor(() -> ids.size() == 3);
		assertEquals("[-1, 7, 0]", ids.toString());
		assertEquals("-1 7 -99 ", myPoints(false, "ID_PDI"));
		assertEquals("-99 ", myPoints(true, "ID_PDI")); // refused: left to sync again
	}

	@Test
	public void newReportDirectionCodes() {
		social();
		launch();
		fix(40.4310, -3.699, 45, 0);
		// Five reports in a row, each ending back on Home, so the next click reaches Home's button
		// again.
		int[][] presses = {{1, 0, 1}, {0, 1, 0}, {0, 0, -1}, {1, 1, 2}, {2, 2, -1}}; // own, opposite -> SM
		for (int[] p : presses) {
			click(home, R.id.buttonnuovasegnalazione);
			View report = main.getFragmentByID(5).getView();
			click(report, R.id.segnalaautoveloxmobile);
			for (int i = 0; i < p[0]; i++)
				click(report, R.id.segnalazionebottonesensoproprio);
			for (int i = 0; i < p[1]; i++)
				click(report, R.id.segnalazionebottonesensoopposto);
			click(report, R.id.segnalazioneinvia);
		}
		// No presses, or two on each side, give -1; one on a single side gives 1 or 0; one on each
		// side gives 2.
		assertEquals("1 0 -1 2 -1 ", myPoints(false, "SensoMarcia"));
	}
}
