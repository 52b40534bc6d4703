/*
 * Tests the registration screen (screen 4) against StubServer, together with the push registration
 * that a successful sign-up starts. launch() brings the app up and empties the server. submit()
 * fills the mail and terms fields and presses the button. register() goes through Home's
 * new-report button and blocks until the push registration is confirmed. Each test then checks the
 * stored preferences, the static Main.socialAutovelox flag, which screen is on top and what the
 * server logged. Requests run off the main thread, so waitFor polls the condition while idling the
 * app.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenlelor.autovelox_project.util.MyFragmentActivity;
import com.zenlelor.autovelox_project.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import server.StubServer;

/** Registration on its screen (user-registration) and the push registration it starts (user-pushReg). */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

	static Main launch() {
		Main main = AppHost.launch();
		// The server is reset only after the app is up, so any requests made during launch are
		// dropped. The later empty-log checks then see only what the test itself triggers.
		StubServer.start().reset();
		return main;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Each round idles the app for 50 ms and then sleeps 50 ms so background requests can
		// finish. At most 200 rounds run, about 10 s of sleep, and none run if the condition
		// already holds.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
			AppHost.idle(50);
			Thread.sleep(50);
		}
		// Checked once more after the loop, so a condition still false fails with "timed out"
		// rather than passing silently.
		assertTrue("timed out", done.getAsBoolean());
	}

	/** Fills the screen on top (Registrazione) and presses "register now". */
	static View submit(Main main, String mail, boolean terms) {
		// Assumes screen 4 is already shown: its fragment's view holds the mail field, the terms
		// box and the error labels.
		View v = main.getFragmentByID(4).getView();
		((EditText) v.findViewById(R.id.editMail)).setText(mail);
		((CheckBox) v.findViewById(R.id.accettaCondizioni)).setChecked(terms);
		// The click runs the screen's own validation. The view is returned so callers can inspect
		// its error labels afterwards.
		v.findViewById(R.id.registraora).performClick();
		return v;
	}

	static SharedPreferences prefs(Main main) {
		return main.getSharedPreferences("AutoveloxPref", 0);
	}

	/** Registers from Home's new-report button and waits for the push registration to reach the server. */
	static String register(Main main, String mail) throws InterruptedException {
		// Starting from Home's new-report button checks that an unregistered user is sent to the
		// registration screen first.
		main.getFragmentByID(1).getView().findViewById(R.id.buttonnuovasegnalazione).performClick();
		AppHost.idle(0);
		assertEquals(4, MyFragmentActivity.getLastFragmentID());
		submit(main, mail, true);
		// GCM_reg_to_myserver turns true only after the push registration is acknowledged, so a
		// UDID read after this point is final.
		waitFor(() -> prefs(main).getBoolean("GCM_reg_to_myserver", false));
		return prefs(main).getString("UDID", "");
	}

	@Test
	public void registrationOnItsScreenTurnsSocialOnAndRegistersForPush() throws Exception {
		Main main = launch();
		StubServer server = StubServer.start();
		String udid = register(main, "ana@correo.es");

		SharedPreferences p = prefs(main);
		assertEquals(32, udid.length());
		assertEquals("ana@correo.es", server.registrations().get(udid));
		assertEquals("ana@correo.es", p.getString("email", ""));
		assertTrue(p.getBoolean("AccettaCondizioni", false));
		// social mode on: prefs, Main, Home's new-report button, and the service asks for the social points
		assertTrue(p.getBoolean("socialv3", false) && Main.socialAutovelox);
		assertEquals(1, MyFragmentActivity.getLastFragmentID());
		assertEquals(View.VISIBLE, main.getFragmentByID(1).getView().findViewById(R.id.buttonnuovasegnalazione_layout).getVisibility());
		// The social points request must carry the new UDID, which proves the service picked up
		// the registration.
		waitFor(() -> server.requestLog().stream().anyMatch(l -> l.contains("pdi-get_dynamicPDI") && l.contains("UDID=" + udid)));
		// push: the stand-in's id stored with the app version, sent with its md5, the reply stored
		String pri = p.getString("GCM_registration_id", "");
		assertEquals(pri, server.pushRegistrations().get(udid));
		assertEquals(618, p.getInt("GCM_appVersion", 0));
		assertTrue(p.getBoolean("riceviNotificheType1", false));
		// PRIC must be the MD5 from Utils.md5 of the registration id followed by the fixed suffix,
		// computed on the test side in the same way.
		assertTrue(server.requestLog().stream().anyMatch(l -> l.contains("user-pushReg")
				&& l.contains("PRIC=" + Utils.md5(pri + "PRIC_SALT_PLACEHOLDER"))));
	}

	@Test
	public void emptyMailUnacceptedTermsAndBadMailStayOnTheScreen() throws Exception {
		Main main = launch();
		StubServer server = StubServer.start();
		main.goTo(4);
		AppHost.idle(0);
		View v = submit(main, "", true);
		// An empty mail is rejected locally with the invalid-mail label, and no request is sent.
		assertEquals(View.VISIBLE, v.findViewById(R.id.textMailNonValida).getVisibility());
		submit(main, "ana@correo.es", false);
		assertEquals(main.getString(R.string.registrazione_devi_accettare_condizioni), ShadowToast.getTextOfLatestToast());
		// Submitting again first hides the mail label. The terms check then stops the submission
		// with a toast, so the server log is still empty.
		assertEquals(View.INVISIBLE, v.findViewById(R.id.textMailNonValida).getVisibility());
		assertTrue(server.requestLog().isEmpty());

		submit(main, "ana.correo.es", true); // server: "3"
		// Here the rejection comes from the server's reply, so the invalid-mail label shows only
		// after the request returns. The server-error label must stay hidden.
		waitFor(() -> v.findViewById(R.id.textMailNonValida).getVisibility() == View.VISIBLE);
		assertEquals(View.INVISIBLE, v.findViewById(R.id.textErroreServerRegistrazione).getVisibility());
		assertEquals(4, MyFragmentActivity.getLastFragmentID());
		assertEquals("", prefs(main).getString("UDID", ""));
		assertFalse(Main.socialAutovelox);
	}

	@Test
	public void knownDeviceKeepsItsUdidAndSameDataSkipTheServer() throws Exception {
		Main main = launch();
		StubServer server = StubServer.start();
		String udid = register(main, "ana@correo.es");
		String pri = prefs(main).getString("GCM_registration_id", "");
		// Social mode is switched off first, so the later check proves that the second
		// registration turns it back on.
		main.activeSocialAutovelox(false);

		main.goTo(4);
		AppHost.idle(0);
		submit(main, "ana.nueva@correo.es", true); // server: "2"
		// the push registration is sent again with the id already held
		waitFor(() -> server.requestLog().stream().filter(l -> l.contains("user-pushReg") && l.contains("PRI=" + pri)).count() == 2);
		waitFor(() -> prefs(main).getBoolean("GCM_reg_to_myserver", false));
		// The device's UDID is kept, and the server updates the mail on the existing record
		// instead of adding a second one.
		assertEquals(udid, prefs(main).getString("UDID", ""));
		assertEquals("ana.nueva@correo.es", prefs(main).getString("email", ""));
		assertEquals("ana.nueva@correo.es", server.registrations().get(udid));
		assertEquals(1, server.registrations().size());
		assertTrue(Main.socialAutovelox);

		main.activeSocialAutovelox(false);
		main.goTo(4);
		AppHost.idle(0);
		submit(main, "ana.nueva@correo.es", true);
		AppHost.idle(500);
		// Still two user-registration requests, the first sign-up and the mail change.
		// Resubmitting unchanged data sends nothing yet still returns to Home with social mode on.
		assertEquals(2, server.requestLog().stream().filter(l -> l.contains("user-registration")).count());
		assertTrue(Main.socialAutovelox);
		assertEquals(1, MyFragmentActivity.getLastFragmentID());
	}

	@Test
	public void serverDownShowsTheServerError() throws Exception {
		Main main = launch();
		main.goTo(4);
		AppHost.idle(0);
		// Stopping the server makes the request fail, which must show the server-error label and
		// store no UDID.
		StubServer.stop();
		try {
			View v = submit(main, "ana@correo.es", true);
			waitFor(() -> v.findViewById(R.id.textErroreServerRegistrazione).getVisibility() == View.VISIBLE);
			assertEquals(View.INVISIBLE, v.findViewById(R.id.textMailNonValida).getVisibility());
			assertEquals("", prefs(main).getString("UDID", ""));
			assertEquals(4, MyFragmentActivity.getLastFragmentID());
		} finally {
			// Restarted in finally so later tests find the server running even when an assertion
			// here fails.
			StubServer.start();
		}
	}
}
