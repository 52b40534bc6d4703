/*
 * Tests purchases, restoring them, the Billing screen (fragment 8) and the Facebook trial. The
 * tests drive Main through real clicks and check Main's static purchase flags, the DbAdapter rows
 * and the views. Ownership is set through InAppBillingService's test hooks before launching or
 * restoring, and it is reset after each test. Trial states are written with insertFacebookVersion
 * and then applied by calling richiediAggiornamentoSituazioneAcquisti. openBilling takes the same
 * route a user would, so each test also checks the navigation.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.zenlelor.autovelox_project.billing.IabHelper;
import com.zenlelor.autovelox_project.db.DbAdapter;
import com.zenlelor.autovelox_project.fragments.Map;
import com.zenlelor.autovelox_project.util.MyApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;

import server.StubServer;

/** Purchases, restoring them, the Billing screen and the Facebook trial. */
@RunWith(RobolectricTestRunner.class)
public class PurchasesTest {

	/**
	 * Seconds in a day, 86400. Trial starts are stored in seconds, so now is taken as milliseconds
	 * / 1000.
	 */
	private static final long DAY = 24 * 60 * 60;

	@After
	public void unpaid() {
		InAppBillingService.resetForTest();
	}

	/** Home -> drawer -> settings -> purchases page, by clicks. */
	private static View openBilling(Main main) {
		// The drawer opens settings (fragment 2), and its purchases button opens fragment 8.
		main.findViewById(R.id.drawer_impostazioni).performClick();
		AppHost.idle(100);
		main.getFragmentByID(2).getView().findViewById(R.id.buttonPaginaAcquisti).performClick();
		AppHost.idle(100);
		assertEquals(8, Main.getLastFragmentID());
		return main.getFragmentByID(8).getView();
	}

	private static boolean dialog(Main main, int n) {
		// A dialog counts as shown while a fragment tagged "dialog_" + n exists.
		return main.getSupportFragmentManager().findFragmentByTag("dialog_" + n) != null;
	}

	private static DbAdapter db() {
		return DbAdapter.getInstance(RuntimeEnvironment.getApplication(), false);
	}

	@Test
	public void buyingWhileUnpaidEndsUnpurchased() {
		Main main = AppHost.launch();
		View billing = openBilling(main);
		assertEquals(View.VISIBLE, billing.findViewById(R.id.layout_subscriptions).getVisibility());

		// Nothing is set as owned, so the purchase flow ends without a purchase: no flag, no row
		// and no dialog 2.
		billing.findViewById(R.id.button_purchase_plus).performClick();
		AppHost.idle(100);

		assertFalse(Main.isPlusPackPurchased);
		assertFalse(Main.isPurchasedMappa);
		assertFalse(db().isItemOrSubscriptionPurchased("radar_plus_pack"));
		assertEquals(View.VISIBLE, billing.findViewById(R.id.button_purchase_plus).getVisibility());
		assertFalse(dialog(main, 2));
	}

	@Test
	public void ownedPlusPackIsRestoredAndUnlocksTheMapAndGatedSettingsOnly() {
		Main main = AppHost.launch();
		// Owned since an hour ago, so restore finds a past purchase.
		InAppBillingService.setOwnedForTest("radar_plus_pack", System.currentTimeMillis() - 3600000L);
		View billing = openBilling(main);
		// Clearing earlier service starts makes getNextStartedService return the one the restore
		// triggers.
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();

		billing.findViewById(R.id.button_purchase_restore).performClick();

		Intent restart = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertTrue(restart.getBooleanExtra("radar_plus_pack", false));
		// A default of true proves the extra is present and false, not merely absent.
		assertFalse(restart.getBooleanExtra("radar_premium_pack", true));
		AppHost.idle(100);
		assertTrue(Main.isPlusPackPurchased);
		assertEquals(View.GONE, billing.findViewById(R.id.button_purchase_plus).getVisibility());
		assertEquals(View.VISIBLE, billing.findViewById(R.id.button_purchase_premium).getVisibility());

		// settings: a gated flag is stored; background stays a premium feature (dialog 6)
		billing.findViewById(R.id.buttonImpostazioni).performClick();
		AppHost.idle(100);
		assertEquals(2, Main.getLastFragmentID());
		View settings = main.getFragmentByID(2).getView();
		// With the plus pack owned the flag is stored as false in AutoveloxPref, and no dialog 5
		// is shown.
		settings.findViewById(R.id.checkAutoveloxMobili).performClick();
		assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE)
				.getBoolean("autovelox_mobili", true));
		assertFalse(dialog(main, 5));
		settings.findViewById(R.id.checkBackground).performClick();
		AppHost.idle(100);
		// Background still needs the premium pack, so dialog 6 appears and no-ads stays off.
		assertTrue(dialog(main, 6));
		assertFalse(Main.isPurchasedNoAds);

		// the map opens instead of dialog 5
		main.onBackPressed();
		AppHost.idle(100);
		main.getFragmentByID(1).getView().findViewById(R.id.buttonMap).performClick();
		AppHost.idle(100);
		assertTrue(main.getFragmentByID(3) instanceof Map);
	}

	@Test
	public void billingUnsupportedShowsDialog2OnBuy() {
		// Set before launch so the Billing screen starts out knowing billing is unsupported.
		InAppBillingService.setBillingSupportedForTest(false);
		Main main = AppHost.launch();
		View billing = openBilling(main);
		assertEquals(View.VISIBLE, billing.findViewById(R.id.textBillingGooglePlayNonAggiornato).getVisibility());

		billing.findViewById(R.id.button_purchase_premium).performClick();
		AppHost.idle(100);

		assertTrue(dialog(main, 2));
		assertFalse(Main.isPremiumPackPurchased);
	}

	@Test
	public void facebookTrialIsRefusedWithDialog8() throws Exception {
		Main main = AppHost.launch();
		StubServer.start().reset();
		View billing = openBilling(main);

		billing.findViewById(R.id.button_purchase_facebook).performClick();
		// Polls for up to 200 rounds of 50 ms of looper time for the server's refusal to show
		// dialog 8.
		for (int i = 0; i < 200 && !dialog(main, 8); i++)
			AppHost.idle(50);

		assertTrue(dialog(main, 8));
		String reg = null;
		// Keeps the last logged request to user-facebookTestVersionReg, which must carry the user
		// id.
		for (String line : StubServer.start().requestLog())
			if (line.contains("user-facebookTestVersionReg"))
				reg = line;
		assertNotNull(reg);
		assertTrue(reg, reg.contains("100000000000001"));
		// A refused trial leaves the remaining time at PRODOTTO_NON_ACQUISTATO and the map locked.
		assertEquals(DbAdapter.PRODOTTO_NON_ACQUISTATO, Main.secondiProvaRestantiFacebook);
		assertFalse(Main.isPurchasedMappa);
		assertEquals(View.VISIBLE, billing.findViewById(R.id.button_purchase_facebook).getVisibility());
	}

	/** The trial's rules as the Billing screen shows them: days left (kept by a restore), ended, a start in the future. */
	@Test
	public void trialStartShowsDaysLeftEndedOrNothing() {
		Main main = AppHost.launch();
		View billing = openBilling(main);
		TextView giorni = (TextView) billing.findViewById(R.id.text_giorni_facebook);
		long now = System.currentTimeMillis() / 1000;

		db().insertFacebookVersion(now - 10 * DAY);
		main.richiediAggiornamentoSituazioneAcquisti(null, "test", false);
		// Started 10 days ago with 21 days left, which means a 31-day trial. While it runs the map
		// is unlocked but background is not.
		assertEquals("21 " + main.getString(R.string.billing_giorni_prova_facebook_rimasti), giorni.getText().toString());
		assertTrue(Main.isPurchasedMappa);
		assertFalse(Main.isPurchasedBackground);
		// restoring purchases keeps the running trial as it was
		billing.findViewById(R.id.button_purchase_restore).performClick();
		AppHost.idle(100);
		// The 5-second tolerance allows for time passing between now and the restore.
		assertEquals(21 * DAY, Main.secondiProvaRestantiFacebook, 5);

		db().insertFacebookVersion(now - 40 * DAY);
		main.richiediAggiornamentoSituazioneAcquisti(null, "test", false);
		// Started 40 days ago, beyond the 31 days, so the trial shows as ended and the map locks
		// again.
		assertEquals(main.getString(R.string.billing_giorni_prova_facebook_terminati), giorni.getText().toString());
		assertFalse(Main.isPurchasedMappa);

		db().insertFacebookVersion(now + 2 * DAY);
		main.richiediAggiornamentoSituazioneAcquisti(null, "test", false);
		// A start 2 days in the future counts as no trial: the button shows and the days text is
		// hidden.
		assertEquals(DbAdapter.PRODOTTO_NON_ACQUISTATO, Main.secondiProvaRestantiFacebook);
		assertEquals(View.VISIBLE, billing.findViewById(R.id.button_purchase_facebook).getVisibility());
		assertEquals(View.GONE, giorni.getVisibility());
	}

	/** A recorded purchase counts; once a signed field of its row is changed, it does not. */
	@Test
	public void purchaseRowWithWrongSignatureIsNotPurchased() {
		AppHost.launch();
		db().updatePurchaseOrder("o1", "radar_premium_pack", IabHelper.PurchaseState.PURCHASED,
				System.currentTimeMillis(), "");
		assertTrue(db().isItemOrSubscriptionPurchased("radar_premium_pack"));

		// Opens kpautovelox.db directly, bypassing DbAdapter, so the row can be changed without
		// the adapter re-signing it.
		SQLiteDatabase raw = SQLiteDatabase.openDatabase(
				RuntimeEnvironment.getApplication().getDatabasePath("kpautovelox.db").getPath(), null,
				SQLiteDatabase.OPEN_READWRITE);
		ContentValues v = new ContentValues();
		v.put("kppt", 1L);
		// Only the kppt column of the pkd row for this product changes, and that alone makes the
		// purchase stop counting.
		raw.update("pkd", v, "kpid=?", new String[] { "radar_premium_pack" });
		raw.close();

		assertFalse(db().isItemOrSubscriptionPurchased("radar_premium_pack"));
	}

	@Test
	public void profilePictureUrlSizes() throws Exception {
		for (String id : new String[] { null, "" })
			assertNull(thrown(id, 10, 10));
		assertNull(thrown("42", 0, -5));
		assertEquals("https://graph.facebook.com/42/picture?width=100&migration_overrides=%7Boctober_2012%3Atrue%7D",
				MyApplication.getProfilePictureUrl("42", 100, -1).toString());
		URL both = MyApplication.getProfilePictureUrl("42", 50, 60);
		// With both sizes given, height comes before width in the query.
		assertEquals("height=60&width=50&migration_overrides=%7Boctober_2012%3Atrue%7D", both.getQuery());
	}

	/** null when getProfilePictureUrl throws IllegalArgumentException, the URL otherwise. */
	private static URL thrown(String id, int w, int h) throws Exception {
		try {
			// Only IllegalArgumentException is turned into null. Any other exception propagates
			// and fails the test.
			return MyApplication.getProfilePictureUrl(id, w, h);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}
