/*
 * Tests the map screen: it opens from the home screen's map button only after a purchase is
 * restored, and otherwise shows a dialog that leads to the purchases screen. Each test launches
 * the app against a reset stub server and reset billing, buys and opens the map through
 * buyAndOpenMap, then feeds it GPS readings through drive or hand-built result bundles and checks
 * the GoogleMap's markers and camera. drive and waitFor are static and reused by other test
 * classes. Both advance the app's main looper through AppHost.idle so posted handlers and timers
 * run in step with the test.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenlelor.autovelox_project.fragments.Map;
import com.zenlelor.autovelox_project.util.MyFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import server.StubServer;

/** The map screen (goTo 3), purchase-gated, fed by the service's results. */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {

	private Main main;
	/**
	 * map and gm stay null until buyAndOpenMap runs, so any test that reads them must call it
	 * first.
	 */
	private Map map;
	private GoogleMap gm;

	/** One GPS fix, as the route of the start gives them. */
	static void drive(double lat, double lng, float kmh, float bearing) {
		AppHost.fix(lat, lng, kmh, bearing);
		// The 1000 ms of looper time per reading lets the service handle it before the next one
		// arrives.
		AppHost.idle(1000);
	}

	/** Waits (about 10 s at most) for what a server reply or a timer thread brings. */
	static void waitFor(BooleanSupplier condition) {
		// At most 200 rounds of a 50 ms sleep plus 50 ms of idled looper time. The condition is
		// checked before each round, so one that already holds returns without waiting.
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			try {
				// The real sleep lets background threads such as server replies progress, and the
				// idle that follows runs the main-looper work they posted.
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupted wait becomes a test failure rather than a silent early return.
				throw new AssertionError(e);
			}
			AppHost.idle(50);
		}
		// Checked once more after the loop, so a condition that turns true on the last round still
		// passes.
		assertTrue("timed out", condition.getAsBoolean());
	}

	@Before
	public void setUp() {
		// Billing is reset before launch so the app starts with nothing owned, and again in
		// tearDown so a purchase cannot carry into the next test.
		InAppBillingService.resetForTest();
		StubServer.start().reset();
		main = AppHost.launch();
	}

	@After
	public void tearDown() {
		InAppBillingService.resetForTest();
	}

	private void buyAndOpenMap() {
		// The product is recorded as owned and restorePurchases reads it back. The idle lets the
		// result reach Main's purchase flags before the map button is pressed.
		InAppBillingService.setOwnedForTest("radar_plus_pack", System.currentTimeMillis());
		main.restorePurchases();
		AppHost.idle(100);
		main.getFragmentByID(1).getView().findViewById(R.id.buttonMap).performClick();
		AppHost.idle(500);
		map = (Map) main.getFragmentByID(3);
		// The GoogleMap is reached through the map screen's child fragment tagged "map".
		gm = ((SupportMapFragment) map.getChildFragmentManager().findFragmentByTag("map")).getMap();
	}

	/**
	 * LatLng.equals compares exact doubles, so callers must pass coordinates exactly as the app
	 * places them.
	 */
	private int markersAt(double lat, double lng) {
		int n = 0;
		for (Marker m : gm.getMarkers())
			if (m.getPosition().equals(new LatLng(lat, lng)))
				n++;
		return n;
	}

	@Test
	public void mapOpensOnlyWhenPurchasedElseDialog5LeadsToPurchases() {
		// Without a purchase the click leaves fragment 1 current and shows the dialog tagged
		// "dialog_5".
		main.getFragmentByID(1).getView().findViewById(R.id.buttonMap).performClick();
		AppHost.idle(100);
		assertEquals(1, MyFragmentActivity.getLastFragmentID());
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_5");
		assertNotNull(dialog);
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		// The positive button moves to fragment 8, the purchases page that PurchasesTest reaches
		// through settings.
		assertEquals(8, MyFragmentActivity.getLastFragmentID());

		main.goTo(1);
		AppHost.idle(100);
		buyAndOpenMap();
		assertEquals(3, MyFragmentActivity.getLastFragmentID());
		assertTrue(map.getView().isShown());
		// Main.mReceiver is the screen that gets the service's results, and the map takes it once
		// shown.
		assertSame(map, Main.mReceiver);
	}

	@Test
	public void markersShowTheCamerasNearTheRouteAndTheCameraFollowsTheCar() {
		buyAndOpenMap();
		// Each step moves 0.000125° north, about 13.9 m, which is one second at 50 km/h and
		// matches drive's 1000 ms of idle time.
		for (int i = 0; i < 8; i++)
			drive(40.420 + i * 0.000125, -3.692, 50, 0);
		// Each marker's toString gives its position, title, snippet (the limit) and icon resource,
		// so one string check covers all four.
		String markers = gm.getMarkers().toString(); // one per camera, with its type's title and pin
		assertTrue(markers, markers.contains("(40.425,-3.692), title=" + main.getString(R.string.tipo_postazione_autovelox_fisso)
				+ ", snippet=50, icon=resource 0x" + Integer.toHexString(R.drawable.pin_avfisso)));
		assertTrue(markers, markers.contains("(40.435,-3.692), title=" + main.getString(R.string.tipo_postazione_autovelox_mobile)
				+ ", snippet=70, icon=resource 0x" + Integer.toHexString(R.drawable.pin_avmobile)));
		// The mobile camera is placed once even though eight readings passed near it.
		assertEquals(1, markersAt(40.435, -3.692));
		CameraPosition camera = gm.getCameraPosition();
		// The camera follows the last reading: 40.420 + 7 × 0.000125 = 40.420875.
		assertEquals(new LatLng(40.420 + 7 * 0.000125, -3.692), camera.target);
		assertEquals(65.5f, camera.tilt, 0f);
	}

	@Test
	public void backToHomeByTheStandardViewHomeKeepsGettingTheServiceResults() {
		buyAndOpenMap();
		drive(40.420, -3.692, 50, 0);
		map.getView().findViewById(R.id.buttonStandard).performClick();
		AppHost.idle(500);
		assertEquals(1, MyFragmentActivity.getLastFragmentID());
		// Leaving the map hands mReceiver back to the home fragment.
		assertSame(main.getFragmentByID(1), Main.mReceiver);
		TextView speed = (TextView) main.getFragmentByID(1).getView().findViewById(R.id.valueVistantanea);
		// The text is cleared so that a non-empty value afterwards can only come from the next
		// reading.
		speed.setText("");
		drive(40.420125, -3.692, 50, 0);
		assertTrue(speed.getText().length() > 0);
	}

	/**
	 * Returns the AdView inside boxAd, failing the test if there is none.
	 */
	private static View banner(android.support.v4.app.Fragment screen) {
		ViewGroup box = (ViewGroup) screen.getView().findViewById(R.id.boxAd);
		for (int i = 0; i < box.getChildCount(); i++)
			if (box.getChildAt(i) instanceof AdView)
				return box.getChildAt(i);
		throw new AssertionError("no banner");
	}

	@Test
	public void noAdsBoughtKeepsTheBannerHiddenWhenTheOverlayChanges() {
		buyAndOpenMap();
		assertEquals(View.VISIBLE, banner(map).getVisibility());
		InAppBillingService.setOwnedForTest("radar_premium_pack", System.currentTimeMillis());
		main.restorePurchases();
		AppHost.main.pause().resume(); // back on the map, which hides the banner on show
		drive(40.420, -3.692, 50, 0); // searching, then receiving the signal
		// After the premium pack is restored, the map hides its banner and keeps it hidden through
		// the searching and signal overlay changes.
		assertTrue(banner(map).getVisibility() != View.VISIBLE);
		map.getView().findViewById(R.id.buttonStandard).performClick();
		AppHost.idle(500);
		drive(40.420125, -3.692, 50, 0);
		assertTrue(banner(main.getFragmentByID(1)).getVisibility() != View.VISIBLE);
	}

	private static void socialCameraOnTheServer(double lat, double lng, String id) {
		// Sends a new camera through the app's own HTTP adapter, then waits until the stub server
		// stores it under the id the test expects.
		Main.getMyHttpAdapter().editPDI(false, 0, 0, lat, lng, 50, 6, 0, 1, "", null, "", "", "", "", "", false, null);
		waitFor(() -> StubServer.start().points().containsKey(id));
	}

	@Test
	public void socialCamerasAreReplacedOnEachFetchNotPiledUp() {
		socialCameraOnTheServer(40.4205, -3.6915, "O1");
		buyAndOpenMap();
		drive(40.420, -3.692, 50, 0);
		main.activeSocialAutovelox(true);
		// Turning social cameras on starts a fetch, and the wait covers the server round trip.
		waitFor(() -> markersAt(40.4205, -3.6915) == 1);
		socialCameraOnTheServer(40.4210, -3.6915, "O2");
		main.activeSocialAutovelox(false);
		// Switching off and on again triggers an immediate second fetch.
		main.activeSocialAutovelox(true); // fetches again at once
		waitFor(() -> markersAt(40.4210, -3.6915) == 1);
		// The first camera is still drawn exactly once, so the second fetch replaced the social
		// markers instead of adding to them.
		assertEquals(gm.toString(), 1, markersAt(40.4205, -3.6915));
		AppHost.service.onMyTimeSignal(1); // the fixed cameras' reload clears only the fixed markers
		assertEquals(1, markersAt(40.4205, -3.6915));
		assertEquals(1, markersAt(40.425, -3.692));
	}

	/**
	 * kv alternates key and value. String values go in as strings and anything else is cast to
	 * Double, so an Integer value throws ClassCastException and an odd length runs past the end of
	 * the array.
	 */
	private void result(int code, Object... kv) {
		Bundle b = new Bundle();
		for (int i = 0; i < kv.length; i += 2) {
			if (kv[i + 1] instanceof String)
				b.putString((String) kv[i], (String) kv[i + 1]);
			else
				b.putDouble((String) kv[i], (Double) kv[i + 1]);
		}
		map.onReceiveResult(code, b);
	}

	private float zoomAt(String speed) {
		// All three speed fields carry the same value. The position and direction result comes
		// second, and the zoom is read after it, when the camera moves with that speed's zoom.
		result(300, "vel_istantanea", speed, "vel_max", speed, "vel_media", speed);
		result(501, "latitudine", 40.42, "longitudine", -3.69, "direzione", 30.0);
		return gm.getCameraPosition().zoom;
	}

	@Test
	public void zoomFollowsTheSpeedUntilTheUserMovesTheCameraByHand() {
		buyAndOpenMap();
		// The zoom goes 0 → 16, 10 → 18, 65 → 17, 130 → 16, 200 → 15: close in when slow, wider at
		// higher speeds, except at standstill.
		assertEquals(16f, zoomAt("0"), 0f);
		assertEquals(18f, zoomAt("10"), 0f);
		assertEquals(17f, zoomAt("65"), 0f);
		assertEquals(16f, zoomAt("130"), 0f);
		assertEquals(15f, zoomAt("200"), 0f);
		// The bearing follows the reported direction, here 30.
		assertEquals(30f, gm.getCameraPosition().bearing, 0f);

		gm.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(40.5, -3.5), 12)); // the user's gesture
		result(501, "latitudine", 40.43, "longitudine", -3.69, "direzione", 0.0);
		// Once the camera is moved by hand, new positions no longer move it.
		assertEquals(new LatLng(40.5, -3.5), gm.getCameraPosition().target);

		map.getView().findViewById(R.id.button_map_return_my_location).performClick();
		// The return button recentres on the last reported position with the zoom of the last
		// speed, 200 → 15. Following then resumes, as the next result shows.
		assertEquals(new LatLng(40.43, -3.69), gm.getCameraPosition().target);
		assertEquals(15f, gm.getCameraPosition().zoom, 0f);
		result(501, "latitudine", 40.44, "longitudine", -3.69, "direzione", 0.0);
		assertEquals(new LatLng(40.44, -3.69), gm.getCameraPosition().target);
	}
}
