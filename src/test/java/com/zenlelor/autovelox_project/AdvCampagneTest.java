/*
 * These tests check the ad flow end to end under Robolectric against the StubServer. They cover
 * banners with and without NoAds, storing the fetched campaigns only on a fresh start, and the
 * exit campaign popup with its link and app shutdown. They also test the display counters of
 * lanciaCampagna and the image cache. AppHost.launch starts Main, AppHost.idle runs the looper,
 * and the prefs file "AutoveloxPref" is read directly to see what the code stored.
 */
package com.zenlelor.autovelox_project;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.android.vending.billing.InAppBillingService;
import com.google.android.gms.ads.AdView;
import com.zenlelor.autovelox_project.adv.CampagnaListener;
import com.zenlelor.autovelox_project.adv.MyAdvManager;

import org.junit.After;
import org.junit.Test;
import org.json.JSONArray;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.Callable;

import server.StubServer;

/** Banners, the campaigns fetched at the first start and the exit campaign. */
@RunWith(RobolectricTestRunner.class)
public class AdvCampagneTest {

	/**
	 * The image address the stub server's campaign carries; the stored "Immagine" must equal it.
	 */
	private static final String IMG = "http://ads.example/campagna.png";

	@After
	public void tearDown() {
		// Clears owned purchases in the billing stub so one test's packs don't change another's
		// banners.
		InAppBillingService.resetForTest();
	}

	/**
	 * Idles the looper and sleeps alternately, then asserts once more, so a timeout fails on the
	 * condition itself.
	 */
	private static void waitFor(Callable<Boolean> cond) throws Exception {
		for (int i = 0; i < 200 && !cond.call(); i++) { // about 10 s: the image arrives on a real thread
			AppHost.idle(50);
			Thread.sleep(50);
		}
		assertTrue(cond.call());
	}

	private static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
	}

	/**
	 * Counts the AdView children in a screen's boxAd; it is 0 once NoAds is owned.
	 */
	private static int banners(Main main, int fragment) {
		ViewGroup box = (ViewGroup) main.getFragmentByID(fragment).getView().findViewById(R.id.boxAd);
		int n = 0;
		for (int i = 0; i < box.getChildCount(); i++)
			if (box.getChildAt(i) instanceof AdView)
				n++;
		return n;
	}

	/**
	 * Successful downloads of the campaign image in the stub log; a cached show adds none.
	 */
	private static int imageGets() {
		int n = 0;
		for (String line : StubServer.start().requestLog())
			if (line.equals("[server] GET /campagna.png 200"))
				n++;
		return n;
	}

	/** Back on Home, "yes" on the exit dialog. */
	private static void leave(Main main) {
		main.onBackPressed();
		AppHost.idle(0);
		// The tag matches the exit dialog that onBackPressed opens with showFragmentDialog(100).
		DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog_100");
		((AlertDialog) d.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.idle(0);
	}

	@Test
	public void bannerShownUnpaidNoneWhenNoAdsOwnedAndExitEndsWithoutCampaign() throws Exception {
		Main main = AppHost.launch();
		// Unpaid, screens 1 and 6 each show one banner. After restorePurchases records the premium
		// pack, isPurchasedNoAds is set and Impostazioni opens with none.
		assertEquals(1, banners(main, 1));
		main.findViewById(R.id.drawer_modifica_postazioni).performClick();
		AppHost.idle(500);
		assertEquals(1, banners(main, 6));
		main.onBackPressed();
		AppHost.idle(500);

		InAppBillingService.setOwnedForTest("radar_premium_pack", System.currentTimeMillis());
		main.restorePurchases();
		assertTrue(Main.isPurchasedNoAds);
		main.findViewById(R.id.drawer_impostazioni).performClick();
		AppHost.idle(500);
		assertEquals(0, banners(main, 2));
		main.onBackPressed();
		AppHost.idle(500);

		// With campaigns stored and NoAds owned, exiting finishes the app without a new popup and
		// leaves campaign 101's counter at 0.
		waitFor(() -> prefs().getString("campagne_adv", "").length() > 0);
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		leave(main);
		assertTrue(main.isFinishing());
		assertSame(before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
		assertEquals(0, prefs().getInt("SPLASHAD_CAMPAGNA_101", 0));
	}

	@Test
	public void campaignsFetchedAndStoredAtFirstStartOnly() throws Exception {
		StubServer.start().reset();
		// A stored 1 must become 2 in prefs and 1 in the general state, as onCreate does on a
		// fresh start.
		prefs().edit().putInt("numero_aperture_da_v6", 1).commit(); // one earlier opening
		Main main = AppHost.launch();
		waitFor(() -> prefs().getString("campagne_adv", "").length() > 0);
		JSONArray stored = new JSONArray(prefs().getString("campagne_adv", ""));
		assertEquals(3, stored.length());
		assertEquals("101", stored.getJSONObject(0).getString("ID"));
		assertEquals(IMG, stored.getJSONObject(0).getString("Immagine"));
		assertEquals(2, prefs().getInt("numero_aperture_da_v6", 0));
		assertEquals(1, Main.getGeneralState().getInt("numero_aperture_da_v6"));
		assertFalse(Main.getGeneralState().getBoolean("primoavvio", true));
		assertEquals(1, ShadowLog.getLogsForTag("PRESAGE").size()); // asked within the first two openings

		// Recreation passes saved state, so neither the opening count nor the campaign fetch runs
		// a second time.
		AppHost.main.recreate();
		AppHost.idle(2000);
		assertEquals(2, prefs().getInt("numero_aperture_da_v6", 0));
		int fetches = 0;
		for (String line : StubServer.start().requestLog())
			if (line.contains("general-getCampagne"))
				fetches++;
		assertEquals(1, fetches);
	}

	@Test
	public void exitShowsTheCustomCampaignFromTheServerAndEndsTheApp() throws Exception {
		StubServer.start().reset();
		final Main main = AppHost.launch();
		// Waits for campaign 101 itself, since the exit popup is built from it.
		waitFor(() -> prefs().getString("campagne_adv", "").contains("\"101\""));
		leave(main);

		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(pw.isShowing());
		final ImageView img = (ImageView) pw.getContentView().findViewById(R.id.splashadcustomImage);
		waitFor(() -> pw.getContentView().findViewById(R.id.splashProgressBar).getVisibility() == View.INVISIBLE); // onImageLoaded
		Bitmap shown = ((BitmapDrawable) img.getDrawable()).getBitmap();
		System.out.println(StubServer.start().requestLog() + " popup showing=" + pw.isShowing() + " image "
				+ shown.getWidth() + "x" + shown.getHeight());
		assertEquals(480, shown.getWidth()); // stubs/server/campagna.png
		assertEquals(1, imageGets());
		// While the popup shows, the app stays open.
		assertFalse(main.isFinishing());

		// A tap on the popup opens the campaign link with ACTION_VIEW, closes the popup, finishes
		// Main and stops CoreService.
		pw.getContentView().performClick();
		Intent link = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://www.example.com/", link.getDataString());
		assertFalse(pw.isShowing());
		assertTrue(main.isFinishing());
		assertEquals(CoreService.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
		System.out.println("after the tap: popup showing=" + pw.isShowing() + " link=" + link.getDataString() + " finishing=" + main.isFinishing());
	}

	/**
	 * Counts how each campaign ended.
	 */
	private static final class Esito implements CampagnaListener {
		int go, close;

		public void onGo() {
			go++;
		}

		public void onClose() {
			close++;
		}
	}

	/**
	 * Builds one stored campaign: ID, DisplayOffset and MaxDisplay as strings and Posizione as a
	 * number.
	 */
	private static String campagna(int id, int offset, int max, int pos) {
		return "{\"ID\":\"" + id + "\",\"DisplayOffset\":\"" + offset + "\",\"MaxDisplay\":\"" + max + "\",\"Posizione\":" + pos + "}";
	}

	/**
	 * The per-campaign display counter kept in prefs, 0 when absent.
	 */
	private static int count(int id) {
		return prefs().getInt("SPLASHAD_CAMPAGNA_" + id, 0);
	}

	@Test
	public void lanciaCampagnaCounterRules() throws Exception {
		AppHost.launch();
		waitFor(() -> prefs().getString("campagne_adv", "").length() > 0);
		MyAdvManager adv = Main.getAdvManager();
		int uscita = MyAdvManager.ADV_TAG_INTERSTITIAL_USCITA;
		// 6: every 3rd exit, at most twice; 7 (no cap) shows whenever 6 does not; 8 sits on the other position
		prefs().edit().putString("campagne_adv", "[" + campagna(6, 3, 2, uscita) + "," + campagna(7, 1, 1000, uscita) + ","
				+ campagna(8, 1, 1000, 0) + "]").commit();
		Esito esito = new Esito();
		StringBuilder seq = new StringBuilder();
		// Trace of the expected sequence: at counts 0 and 3 campaign 6 shows, and 7 takes the
		// other exits. At count 6 a third show of 6 would pass MaxDisplay 2, so 6 stays at 6 and 7
		// takes each remaining exit.
		for (int i = 0; i < 8; i++) {
			adv.lanciaCampagna(uscita, esito);
			seq.append(count(6)).append('/').append(count(7)).append(' ');
		}
		assertEquals("1/0 2/1 3/2 4/2 5/3 6/4 6/5 6/6 ", seq.toString());
		assertEquals(8, esito.close);
		assertEquals(0, count(8));
		// Position 0 reaches only campaign 8, and a null listener is accepted.
		adv.lanciaCampagna(0, null);
		assertEquals(1, count(8));
		assertEquals(6, count(6));

		// above MaxDisplay: 999 is a cap, 1000 is none
		prefs().edit().putString("campagne_adv", "[" + campagna(6, 1, 999, uscita) + "," + campagna(7, 1, 1000, uscita) + "]")
				.putInt("SPLASHAD_CAMPAGNA_6", 5000).putInt("SPLASHAD_CAMPAGNA_7", 5000).commit();
		// Campaign 6, capped at 999, stays at 5000 and doesn't show. Campaign 7 moves on to 5001.
		adv.lanciaCampagna(uscita, esito);
		assertEquals(5000, count(6));
		assertEquals(5001, count(7));

		// nothing stored (the fetch failed): the exit still goes on
		prefs().edit().putString("campagne_adv", "").commit();
		// With no campaigns stored, onClose is still called exactly once.
		esito = new Esito();
		adv.lanciaCampagna(uscita, esito);
		assertEquals(1, esito.close);
	}

	@Test
	public void customCampaignImageCachedAfterTheFirstShow() throws Exception {
		StubServer.start().reset();
		Main main = AppHost.launch();
		waitFor(() -> prefs().getString("campagne_adv", "").length() > 0);
		MyAdvManager adv = Main.getAdvManager();
		Esito esito = new Esito();
		adv.lanciaCampagna(MyAdvManager.ADV_TAG_INTERSTITIAL_USCITA, esito); // 101 at count 0, not cached yet
		PopupWindow pw = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// The progress bar stays visible while the image downloads; onImageLoaded hides it.
		assertEquals(View.VISIBLE, pw.getContentView().findViewById(R.id.splashProgressBar).getVisibility());
		waitFor(() -> pw.getContentView().findViewById(R.id.splashProgressBar).getVisibility() == View.INVISIBLE); // onImageLoaded
		assertEquals(View.VISIBLE, main.findViewById(R.id.superLayout).getVisibility());
		// The close button reports onClose, not onGo, and dismisses the popup.
		pw.getContentView().findViewById(R.id.splashadcustomClose).performClick();
		assertFalse(pw.isShowing());
		assertEquals(0, esito.go);
		assertEquals(1, esito.close);

		adv.lanciaCampagna(MyAdvManager.ADV_TAG_INTERSTITIAL_USCITA, esito); // count 1: off its cycle
		adv.lanciaCampagna(MyAdvManager.ADV_TAG_INTERSTITIAL_USCITA, esito); // count 2: shown from the cache
		PopupWindow again = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		// Each launch builds a new popup, and the hidden progress bar shows no download was
		// needed.
		assertTrue(again != pw && again.isShowing());
		assertEquals(View.INVISIBLE, again.getContentView().findViewById(R.id.splashProgressBar).getVisibility());
	}
}
