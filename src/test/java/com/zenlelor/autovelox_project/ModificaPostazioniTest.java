/*
 * Tests the camera-editing screen, fragment 6 opened from the drawer, against the stub server.
 * Cameras met while driving, or recorded directly with met, appear as markers, and tapping a
 * marker's info window opens its details form. Edits, new cameras, deletions and photos are sent
 * to the server, where they appear under ids such as "F1" or "O1". They are also kept in the local
 * table of own cameras, read through DbAdapterModificaPostazioni. Saves complete on other threads,
 * so tests wait with MapScreenTest.waitFor on the server's points or on synced. MediaStoreHost
 * resolves picture URIs to files on disk for the photo test.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Spinner;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.zenlelor.autovelox_project.db.DbAdapterModificaPostazioni;
import com.zenlelor.autovelox_project.fragments.Impostazioni;
import com.zenlelor.autovelox_project.fragments.ModificaPostazioni;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import server.StubServer;

/** The screen to edit speed cameras (drawer entry, goTo 6) against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class ModificaPostazioniTest {

	/**
	 * JUnit creates a new instance for each test, and setUp resets the server before each launch.
	 */
	private final StubServer server = StubServer.start();
	private Main main;
	private ModificaPostazioni screen;
	private GoogleMap map;

	/** The phone's media store: a picture's DATA column is DIR/<last segment>.png; a new picture is ".../camera". */
	public static class MediaStoreHost extends ContentProvider {
		/**
		 * A relative path, resolved against the test's working directory.
		 */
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

	@Before
	public void setUp() {
		server.reset();
		main = AppHost.launch();
	}

	private void open() {
		main.findViewById(R.id.drawer_modifica_postazioni).performClick();
		// The 500 ms idle lets the fragment transaction and map setup finish before fragment 6 is
		// read.
		AppHost.idle(500);
		screen = (ModificaPostazioni) main.getFragmentByID(6);
		map = ((SupportMapFragment) screen.getChildFragmentManager().findFragmentByTag("modifica_postazioni_map")).getMap();
	}

	/**
	 * Returns the first marker at exactly that position, or null. Passing null on to details would
	 * hand the listener a null marker.
	 */
	private Marker markerAt(double lat, double lng) {
		for (Marker m : map.getMarkers())
			if (m.getPosition().equals(new LatLng(lat, lng)))
				return m;
		return null;
	}

	private void click(int id) {
		screen.getView().findViewById(id).performClick();
		// The idle runs the work the click posted, so the next step sees its effect.
		AppHost.idle(100);
	}

	private void select(int spinner, int position) {
		((Spinner) screen.getView().findViewById(spinner)).setSelection(position);
		AppHost.idle(100);
	}

	private Cursor mine() {
		// Returns every own camera. Callers must close the cursor.
		return DbAdapterModificaPostazioni.getInstance(main).loadPostazioniMieAll();
	}

	/** The app has stored the server's id of every camera saved. */
	private boolean synced() {
		Cursor c = DbAdapterModificaPostazioni.getInstance(main).loadPostazioniMieNonSincronizzate();
		// No unsynchronised rows means every saved camera has received its server id. The cursor
		// is closed here.
		boolean none = c.getCount() == 0;
		c.close();
		return none;
	}

	private void details(double lat, double lng) {
		// Calls the map's listener directly, since there is no real tap on the map view.
		map.getOnInfoWindowClickListener().onInfoWindowClick(markerAt(lat, lng)); // the user taps its info window
		AppHost.idle(100);
	}

	@Test
	public void camerasMetAreEditedSavedAndDeletedOnTheServerAndInTheDatabase() {
		// 45 readings end at 40.420 + 44 × 0.000125 = 40.4255, the latitude of camera 8.
		for (int i = 0; i < 45; i++) // north along the Castellana, past cameras 1 (40.425) and 8 (the tunnel)
			MapScreenTest.drive(40.420 + i * 0.000125, -3.692, 50, 0);
		open();
		Marker camera = markerAt(40.425, -3.692); // the fixed camera met
		details(40.425, -3.692);
		assertEquals(View.VISIBLE, screen.getView().findViewById(R.id.modificaPostazioneLayout).getVisibility());
		select(R.id.postazione_limite, 3); // "30"
		// Enters position editing. The marker is then moved, and button_ok confirms the new spot.
		click(R.id.button_modifica_posizione);
		camera.setPosition(new LatLng(40.4251, -3.6921)); // the user drags it
		click(R.id.button_ok);
		click(R.id.button_save);
		// Opening another camera before the save's reply arrives checks that the first save still
		// completes and syncs.
		details(40.4255, -3.6935); // the next camera, before the reply
		// Waiting for sync before the second save keeps the two server writes in order.
		MapScreenTest.waitFor(this::synced);
		select(R.id.postazione_limite, 4); // "40"
		click(R.id.button_save);
		MapScreenTest.waitFor(() -> server.points().containsKey("F8"));
		StubServer.Punto p = server.points().get("F1");
		assertEquals(30, p.limite);
		assertEquals(40.4251, p.lat, 1e-9);
		assertNull("no photo chosen, no picture part", p.picture);
		assertEquals(40, server.points().get("F8").limite);
		MapScreenTest.waitFor(this::synced);
		Cursor c = mine();
		// Two own rows, one for each camera saved. The first is camera 1 with its new limit and
		// position.
		assertEquals(2, c.getCount());
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(c.getColumnIndex("ID_PDI")));
		assertEquals(30, c.getInt(c.getColumnIndex("Limite")));
		assertEquals(40.4251, c.getDouble(c.getColumnIndex("Lat")), 1e-9);
		c.close();

		details(40.4251, -3.6921);
		click(R.id.button_delete);
		// Delete asks for confirmation in dialog_21, and its positive button performs the
		// deletion.
		DialogFragment dialog = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_21");
		((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.idle(100);
		// The marker goes at once, while the server removal is checked separately because it
		// completes later.
		assertNull(markerAt(40.4251, -3.6921));
		MapScreenTest.waitFor(() -> !server.points().containsKey("F1"));
		c = mine();
		assertTrue("a deleted camera is no longer among mine", c.moveToFirst() && c.getCount() == 1);
		assertEquals(8, c.getInt(c.getColumnIndex("ID_PDI")));
		c.close();
	}

	@Test
	public void aNewCameraAtTheMapCentreIsStoredAndListedAsMine() {
		// Recording cameras 1 and 8 directly gives the screen cameras met without driving.
		met(1, 8);
		open();
		// The map centres between the two: camera 1 (40.425, -3.692) and camera 8 (40.4255,
		// -3.6935) average to (40.42525, -3.69275).
		assertEquals("the map frames the cameras met", new LatLng(40.42525, -3.69275), map.getCameraPosition().target);
		click(R.id.buttonnuovasegnalazione);
		// A new camera has nothing to delete, so the delete button is hidden.
		assertEquals(View.GONE, screen.getView().findViewById(R.id.button_delete).getVisibility());
		click(R.id.button_save);
		// A new camera gets an "O" id from the server, not an "F" one.
		MapScreenTest.waitFor(() -> server.points().containsKey("O1"));
		assertEquals(40.42525, server.points().get("O1").lat, 1e-9);
		MapScreenTest.waitFor(this::synced);
		Cursor c = mine();
		assertTrue(c.moveToFirst());
		// A camera created here has no fixed-camera id and is stored with ID_PDI -1.
		assertEquals(-1, c.getInt(c.getColumnIndex("ID_PDI")));
		c.close();
		select(R.id.modifica_postazioni_mode, 1); // last met
		assertEquals(2, map.getMarkers().size());
		select(R.id.modifica_postazioni_mode, 2); // mine
		// In mode 1 both cameras met are shown. In mode 2 only the new own camera is shown.
		assertEquals(1, map.getMarkers().size());
		assertNotNull(markerAt(40.42525, -3.69275));
	}

	private void met(int... ids) {
		// The adapter is opened before rows are added. Each id is stored as a camera met.
		DbAdapterModificaPostazioni db = DbAdapterModificaPostazioni.getInstance(main).open();
		for (int id : ids)
			db.addPostazioneIncontrata(id); // as the service records a camera met
	}

	private void pickPhoto(int resultCode, Intent data) {
		click(R.id.button_foto);
		ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
		assertEquals("image/*", ((Intent) chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
		shadowOf(main).receiveResult(chooser.intent, resultCode, data);
		AppHost.idle(100);
	}

	/**
	 * Every uploaded picture must begin with the JPEG marker bytes FF D8, even though the source
	 * file is a PNG.
	 */
	private static void assertJpeg(byte[] picture) {
		assertNotNull(picture);
		assertEquals((byte) 0xFF, picture[0]);
		assertEquals((byte) 0xD8, picture[1]);
	}

	@Test
	public void aPhotoFromTheGalleryOrTheCameraIsSentWithTheCamera() throws Exception {
		Robolectric.buildContentProvider(MediaStoreHost.class).create("media");
		new File(MediaStoreHost.DIR).mkdirs();
		// The same PNG is copied under both names MediaStoreHost can resolve: 42 for a gallery
		// pick, camera for a new picture.
		for (String name : new String[] { "42", "camera" })
			Files.copy(Paths.get("src/main/res/drawable/pin_avfisso.png"), Paths.get(MediaStoreHost.DIR, name + ".png"), StandardCopyOption.REPLACE_EXISTING);
		met(1, 5, 8);
		open();
		details(40.425, -3.692);
		// A gallery pick: the URI's last segment 42 resolves to 42.png.
		pickPhoto(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/42")));
		click(R.id.button_save);
		MapScreenTest.waitFor(() -> server.points().containsKey("F1"));
		assertJpeg(server.points().get("F1").picture);

		details(40.427, -3.692);
		// A cancelled pick sets no picture and shows a toast.
		pickPhoto(Activity.RESULT_CANCELED, null);
		assertEquals("Picture was not taken", ShadowToast.getTextOfLatestToast());
		// With no data, the app reads the media store entry it created, which resolves to
		// camera.png.
		pickPhoto(Activity.RESULT_OK, null); // the camera wrote into the media store entry it was given
		click(R.id.button_save);
		MapScreenTest.waitFor(() -> server.points().containsKey("F5"));
		assertJpeg(server.points().get("F5").picture);

		details(40.4255, -3.6935);
		// An intent without data is handled like a null one and falls back to the same camera
		// entry.
		pickPhoto(Activity.RESULT_OK, new Intent()); // a camera app that answers with an empty intent
		click(R.id.button_save);
		MapScreenTest.waitFor(() -> server.points().containsKey("F8"));
		assertJpeg(server.points().get("F8").picture);
	}

	@Test
	public void directionTurnsIntoTheMapBearingAndBack() {
		met(5); // southbound only: direction 270
		DbAdapterModificaPostazioni.getInstance(main).editItem(0, 0, 1, 40.43, -3.70, 270, 0, 50, "mine", "", "", "", "", "", "", false);
		open();
		Marker camera = markerAt(40.427, -3.692);
		details(40.427, -3.692);
		click(R.id.button_modifica_direzione);
		// Camera 5's stored direction of 270 opens the direction editor with the map turned to
		// bearing 180, and the one-way/both-ways spinner on its first entry.
		assertEquals(180f, map.getCameraPosition().bearing, 0f);
		assertEquals(0, ((Spinner) screen.getView().findViewById(R.id.modificaDirezioneUnaDue)).getSelectedItemPosition());
		select(R.id.modificaDirezioneUnaDue, 1); // both ways
		// A bearing of 45.7 is saved as 45, so the fraction is dropped.
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.getPosition(), 15, 0, 45.7f))); // the user turns the map
		click(R.id.button_ok);
		click(R.id.button_modifica_direzione);
		assertEquals(45f, map.getCameraPosition().bearing, 0f);
		map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(camera.getPosition(), 15, 0, 300f)));
		// Turning the map to 300 and then cancelling the direction edit keeps the 45 already
		// confirmed.
		click(R.id.button_annulla_modifica);
		click(R.id.button_save);
		MapScreenTest.waitFor(() -> server.points().containsKey("F5"));
		assertEquals(45, server.points().get("F5").verso);
		// Choosing both ways in the spinner is sent as sm 2.
		assertEquals(2, server.points().get("F5").sm);

		select(R.id.modifica_postazioni_mode, 2); // mine: a row one way with SM 0 is shown turned round
		details(40.43, -3.70);
		click(R.id.button_modifica_direzione);
		// The own row stored with 270 opens at bearing 0, half a turn from camera 5's 180 for the
		// same stored value.
		assertEquals(0f, map.getCameraPosition().bearing, 0f);
	}

	@Test
	public void limitAndTypeSpinnersMapToTheCameraAndCancelRestoresIt() {
		met(8); // tunnel camera, type 12, limit 60
		open();
		details(40.4255, -3.6935);
		Spinner limit = (Spinner) screen.getView().findViewById(R.id.postazione_limite);
		Spinner type = (Spinner) screen.getView().findViewById(R.id.postazione_tipo);
		assertEquals("60", limit.getSelectedItem());
		assertEquals(main.getString(R.string.tipo_postazione_autovelox_tunnel), type.getSelectedItem());
		select(R.id.postazione_tipo, 6);
		select(R.id.postazione_limite, 0);
		// Spinner changes show on the marker at once, before anything is saved.
		assertTrue(markerAt(40.4255, -3.6935).toString().contains("icon=resource 0x" + Integer.toHexString(R.drawable.pin_avmobile)));
		click(R.id.button_annulla);
		// Cancel puts back the camera's limit and fixed-camera pin.
		assertTrue(markerAt(40.4255, -3.6935).toString().contains("snippet=60, icon=resource 0x" + Integer.toHexString(R.drawable.pin_avfisso)));

		details(40.4255, -3.6935);
		assertEquals("60", limit.getSelectedItem());
		// After the cancel the form reopens with the original values, the tunnel type at position
		// 1.
		assertEquals(1, type.getSelectedItemPosition());
		select(R.id.postazione_tipo, 6);
		select(R.id.postazione_limite, 0);
		click(R.id.button_save);
		MapScreenTest.waitFor(() -> server.points().containsKey("F8"));
		assertEquals(Impostazioni.AUTOVELOX_MOBILI_ID, server.points().get("F8").tipo);
		// Type position 6 is sent as AUTOVELOX_MOBILI_ID, and limit position 0 as 0.
		assertEquals(0, server.points().get("F8").limite);

		DbAdapterModificaPostazioni.getInstance(main).editItem(0, 0, 1, 40.43, -3.70, 90, 1, 15, "mine", "", "", "", "", "", "", false);
		select(R.id.modifica_postazioni_mode, 2); // mine: a limit that is not among the listed ones
		details(40.43, -3.70);
		// A stored limit of 15 is not in the spinner's list, so the spinner falls back to position
		// 0.
		assertEquals(0, limit.getSelectedItemPosition());
	}
}
