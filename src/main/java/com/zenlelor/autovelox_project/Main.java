/*
 * Main runs the app as one activity that swaps numbered screens through fragmentInit. A fresh
 * start shows Splash and hands over to Home after SPLASH_DURATION. It starts and binds CoreService
 * and gives it two MyServiceListener relays created beforehand, so screens can later change the
 * receiver inside a relay through the static setters without touching the service. The purchase
 * flags are static and are recomputed together from DbAdapter. After each recompute the
 * AcquistiListener responders are told, and the service can be restarted so it receives the new
 * intent extras. The static setters and getters need onCreate to have run, since they use the
 * relays and adapters it builds.
 */
package com.zenlelor.autovelox_project;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.facebook.Session;
import com.facebook.SessionState;
import com.zenlelor.autovelox_project.adv.MyAdvManager;
import com.zenlelor.autovelox_project.billing.IabHelper;
import com.zenlelor.autovelox_project.db.DbAdapter;
import com.zenlelor.autovelox_project.fragments.Billing;
import com.zenlelor.autovelox_project.fragments.Home;
import com.zenlelor.autovelox_project.fragments.Impostazioni;
import com.zenlelor.autovelox_project.fragments.Map;
import com.zenlelor.autovelox_project.fragments.ModificaPostazioni;
import com.zenlelor.autovelox_project.fragments.NuovaSegnalazione;
import com.zenlelor.autovelox_project.fragments.Registrazione;
import com.zenlelor.autovelox_project.fragments.Splash;
import com.zenlelor.autovelox_project.fragments.VotaCommenta;
import com.zenlelor.autovelox_project.gcm.GcmCustomization;
import com.zenlelor.autovelox_project.util.AcquistiListener;
import com.zenlelor.autovelox_project.util.AsyncHttpRequest;
import com.zenlelor.autovelox_project.util.BackgroundListener;
import com.zenlelor.autovelox_project.util.MyApplication;
import com.zenlelor.autovelox_project.util.MyFragment;
import com.zenlelor.autovelox_project.util.MyFragmentActivity;
import com.zenlelor.autovelox_project.util.MyServiceListener;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The activity that runs the app: it holds the screens (fragments, ids 0 Splash, 1 Home,
 * 2 Impostazioni, 3 Map, 4 Registrazione, 5 NuovaSegnalazione, 6 ModificaPostazioni,
 * 7 VotaCommenta, 8 Billing), the drawer, the alert service it starts and binds, the purchase
 * flags and the adapters the screens share.
 */
public class Main extends MyFragmentActivity implements View.OnClickListener {

	public static final String TAG = "Main";

	public static final String APPBRAIN_SETTING_NAME_RANGE = "altre_app_range";
	public static final String APPBRAIN_SETTING_NAME_FIRST = "altre_app_first";
	public static final String APPBRAIN_SETTING_DEFAULT_RANGE = "3";
	public static final String APPBRAIN_SETTING_DEFAULT_FIRST = "1";
	public static final boolean APPBRAIN_DEBUG = false;

	/**
	 * Milliseconds that Splash stays before the delayed task in onCreate replaces it with screen
	 * 1.
	 */
	private static final int SPLASH_DURATION = 1500;

	/**
	 * These mirror the prefs "socialv3" and "background". They are loaded in onCreate, and
	 * activeSocialAutovelox and startAutoveloxService write the pref and the field together so the
	 * two stay equal.
	 */
	public static boolean socialAutovelox = false;
	public static boolean isServiceInBackground = false;

	/**
	 * isBillingSupported is fixed in onCreate. The other flags are static so screens can read them
	 * without a reference to the activity, and richiediAggiornamentoSituazioneAcquisti rewrites
	 * them together.
	 */
	public static boolean isBillingSupported = false;
	public static boolean isPlusPackPurchased = false;
	public static boolean isPremiumPackPurchased = false;
	public static boolean isPurchasedMappa = false;
	public static boolean isPurchasedAutoveloxMobili = false;
	public static boolean isPurchasedBoxSemipermanenti = false;
	public static boolean isPurchasedSorpassometri = false;
	public static boolean isPurchasedZonePericolose = false;
	public static boolean isPurchasedVoce = false;
	public static boolean isPurchasedBackground = false;
	public static boolean isPurchasedNoAds = false;
	/**
	 * Starts as DbAdapter.PRODOTTO_NON_ACQUISTATO. Both getServiceIntent and the pack calculation
	 * treat any value >= 0 as an active Facebook subscription.
	 */
	public static long secondiProvaRestantiFacebook = DbAdapter.PRODOTTO_NON_ACQUISTATO;

	// the screen that gets the service's results
	public static MyServiceListener.Receiver mReceiver;
	/**
	 * One relay carries service results to the shown screen and one carries them to the map. Both
	 * are made once in onCreate, so the service keeps the same objects while screens swap the
	 * receiver inside them.
	 */
	private static MyServiceListener serviceListener;
	private static MyServiceListener mapServiceListener;
	/**
	 * Null until the connection arrives, and again after onServiceDisconnected or closeService.
	 * Every use checks for null, so calls made while unbound do nothing.
	 */
	private static CoreService coreService;

	/**
	 * Static so screens reach them through the getters; each onCreate replaces them, and the
	 * getters return null before the first onCreate.
	 */
	private static MyAdvManager advManager;
	private static MyHttpAdapter myHttpAdapter;
	private static MyFacebookAdapter myFacebookAdapter;

	/**
	 * Callers add and remove their own listeners. Both lists are notified over a copy, so a
	 * listener may remove itself during its callback without a ConcurrentModificationException.
	 */
	private static final ArrayList<AcquistiListener> acquistiResponders = new ArrayList<AcquistiListener>();
	private static final ArrayList<BackgroundListener> backgroundResponders = new ArrayList<BackgroundListener>();

	public DrawerLayout mDrawerLayout;

	private SharedPreferences prefs;
	private DbAdapter dbAdapter;
	private IabHelper iabHelper;
	/**
	 * True only when bindService accepted the binding; it keeps onDestroy and closeService from
	 * unbinding a connection twice.
	 */
	private boolean isBound = false;
	/**
	 * Filled by freezeLocations and read by nuovaPostazione; while it is empty, nuovaPostazione
	 * sends nothing.
	 */
	private ArrayList<Location> frozenLocations = new ArrayList<Location>();
	/**
	 * Created with the activity, so it posts to the main looper. The adapters, both relays and the
	 * splash delay share it, which means service results reach receivers on the UI thread.
	 */
	private final Handler handler = new Handler();

	private final ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is the in-process LocalBinder. Both relays are handed over here so
			// results flow even when screens set their receivers before the connection existed.
			coreService = ((CoreService.LocalBinder) service).getService();
			coreService.setReceiver(serviceListener);
			coreService.setMapReceiver(mapServiceListener);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			coreService = null;
		}
	};

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.main);
		// Registered before anything that reads it: Utils.getAndroidId, for one, reads the content
		// resolver through this activity.
		MyApplication.setMainActivity(this);
		prefs = getSharedPreferences("AutoveloxPref", MODE_PRIVATE);

		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		findViewById(R.id.drawer_impostazioni).setOnClickListener(this);
		findViewById(R.id.drawer_modifica_postazioni).setOnClickListener(this);

		// Opened once and shared by both adapters and by the purchase methods below.
		dbAdapter = DbAdapter.getInstance(getApplicationContext(), false).open();
		myHttpAdapter = new MyHttpAdapter(getGeneralState(), dbAdapter, prefs, handler, this);
		myFacebookAdapter = new MyFacebookAdapter(getGeneralState(), dbAdapter, prefs, handler, this);
		iabHelper = new IabHelper(this);
		isBillingSupported = iabHelper.isBillingSupported();

		socialAutovelox = prefs.getBoolean("socialv3", false);
		isServiceInBackground = prefs.getBoolean("background", false);

		// Only on a fresh start, not on recreation. The general state gets the count from before
		// this opening, and prefs get it plus one. For example, a stored 1 puts 1 in the general
		// state and 2 in prefs.
		if (bundle == null) {
			getGeneralState().putInt("numero_aperture_da_v6", prefs.getInt("numero_aperture_da_v6", 0));
			prefs.edit().putInt("numero_aperture_da_v6", prefs.getInt("numero_aperture_da_v6", 0) + 1).commit();
		}

		// The purchase rows are initialised only on the very first run; the stored flag keeps
		// later starts from wiping purchases recorded since.
		if (!prefs.getBoolean("acquisti_inizializzati", false)) {
			dbAdapter.initialize();
			prefs.edit().putBoolean("acquisti_inizializzati", true).commit();
		}
		// The flags are computed before the ad manager and the service intent are built so both
		// see the purchases. restartService is false because the service hasn't been started yet.
		richiediAggiornamentoSituazioneAcquisti(null, TAG, false);

		advManager = new MyAdvManager(prefs, this);
		advManager.onCreate();
		getGeneralState().putBoolean("primoavvio", false);

		// The relays must exist before bindService, since onServiceConnected hands them to the
		// service. startService comes first so the service is a started one and keeps running
		// after onDestroy unbinds.
		serviceListener = new MyServiceListener(handler);
		mapServiceListener = new MyServiceListener(handler);
		startService(getServiceIntent());
		isBound = bindService(getServiceIntent(), serviceConnection, Context.BIND_AUTO_CREATE);

		// On recreation the screens are not navigated again; only a fresh start shows Splash and
		// schedules the switch to screen 1.
		if (bundle == null) {
			goTo(0);
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					goToRemoveCurrent(1);
				}
			}, SPLASH_DURATION);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The ad manager follows the activity's start, stop and destroy.
		advManager.onStart();
	}

	/**
	 * Back in front, the bound service checks the GPS again (it may have been turned on meanwhile)
	 * before the screens show their panels.
	 */
	@Override
	public void onResume() {
		if (coreService != null)
			coreService.startGpsTracking();
		super.onResume();
	}

	@Override
	protected void onStop() {
		advManager.onStop();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		advManager.onDestroy();
		// Unbinding leaves the started service running; only closeService stops it.
		if (isBound) {
			unbindService(serviceConnection);
			isBound = false;
		}
		super.onDestroy();
	}

	/**
	 * The service's intent, with the purchases it reads.
	 */
	private Intent getServiceIntent() {
		// The extras carry the purchase state at call time, so a purchase change reaches the
		// service only through a new startService with a fresh intent.
		Intent intent = new Intent(this, CoreService.class);
		intent.putExtra("radar_plus_pack", isPlusPackPurchased);
		intent.putExtra("radar_premium_pack", isPremiumPackPurchased);
		intent.putExtra("radar_facebook_subscription", secondiProvaRestantiFacebook >= 0);
		return intent;
	}

	// ---------------- screens

	@Override
	public MyFragment fragmentInit(MyFragment attuale, int id, int daanim) {
		// An existing fragment is reused as is; an id outside 0 to 8 gives a plain MyFragment.
		if (attuale != null)
			return attuale;
		switch (id) {
		case 0: return new Splash();
		case 1: return new Home();
		case 2: return new Impostazioni();
		case 3: return new Map();
		case 4: return new Registrazione();
		case 5: return new NuovaSegnalazione();
		case 6: return new ModificaPostazioni();
		case 7: return new VotaCommenta();
		case 8: return new Billing();
		default: return new MyFragment();
		}
	}

	@Override
	public MyFragment goTo(int newfragment) {
		// Every navigation by id uses goToHideCurrent; only the splash hand-over in onCreate uses
		// goToRemoveCurrent.
		return goToHideCurrent(newfragment);
	}

	@Override
	public void onClick(View v) {
		// The drawer is closed first for either item, then the chosen screen is opened.
		mDrawerLayout.closeDrawers();
		switch (v.getId()) {
		case R.id.drawer_impostazioni:
			goTo(2);
			break;
		case R.id.drawer_modifica_postazioni:
			goTo(6);
			break;
		}
	}

	public void opendDrawerLayout() {
		mDrawerLayout.openDrawer(GravityCompat.START);
	}

	@Override
	public void onBackPressed() {
		// Back is checked in order: an open drawer closes, then the ad manager may consume it,
		// then on screen 0 or 1 the exit dialog 100 appears, and anywhere else returnBack steps
		// back one screen.
		if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
			mDrawerLayout.closeDrawers();
		} else if (advManager.onBackPressed()) {
			return;
		} else if (getLastFragmentID() <= 1) {
			showFragmentDialog(100);
		} else {
			returnBack();
		}
	}

	public void exitForError() {
		showFragmentDialog(101);
	}

	// ---------------- push notifications

	@Override
	public boolean checkPushNotificationOnStart() {
		// True while a push saved in prefs under GcmCustomization.PUSH_INCOMING is pending;
		// deletePusNotificationOnStart removes it.
		return prefs.getBoolean(GcmCustomization.PUSH_INCOMING, false);
	}

	@Override
	public void onPushNotificationOnStart() {
		onPushNotificationOnExec();
	}

	@Override
	public void deletePusNotificationOnStart() {
		prefs.edit().remove(GcmCustomization.PUSH_INCOMING).commit();
	}

	@Override
	public void onPushNotificationOnExec() {
		// The title falls back to the app name when no sender was stored, and the message falls
		// back to an empty string.
		new AlertDialog.Builder(this)
				.setTitle(prefs.getString(GcmCustomization.PUSH_MITTENTE, getString(R.string.app_name)))
				.setMessage(prefs.getString(GcmCustomization.PUSH_MESSAGE, ""))
				.setPositiveButton(android.R.string.ok, null)
				.show();
	}

	// ---------------- the service

	public static void setReceiver(MyServiceListener.Receiver receiver) {
		// mReceiver keeps the current receiver. The relay is updated in place, so a null receiver
		// makes it drop results. The service is given the relay again only when the receiver is
		// non-null and the service is connected.
		mReceiver = receiver;
		serviceListener.setReceiver(receiver);
		if (receiver != null && coreService != null)
			coreService.setReceiver(serviceListener);
	}

	public static void setMapReceiver(MyServiceListener.Receiver receiver) {
		// Unlike setReceiver, this hands the relay to a connected service even when the receiver
		// is null.
		mapServiceListener.setReceiver(receiver);
		if (coreService != null)
			coreService.setMapReceiver(mapServiceListener);
	}

	/**
	 * Starts the service in the background mode given, and tells the screens that show it.
	 */
	public void startAutoveloxService(boolean background) {
		// The pref makes the mode survive the next onCreate. startService on a running service
		// only delivers the new intent, which carries the current purchase extras.
		prefs.edit().putBoolean("background", background).commit();
		isServiceInBackground = background;
		startService(getServiceIntent());
		for (BackgroundListener l : new ArrayList<BackgroundListener>(backgroundResponders))
			l.setBackground();
	}

	public void closeService() {
		// The steps run in a fixed order: eliminaMantenimento on the live service, then unbind,
		// then stopService. Stopping is needed because the service was started and unbinding alone
		// leaves it running.
		if (coreService != null)
			coreService.eliminaMantenimento();
		if (isBound) {
			unbindService(serviceConnection);
			isBound = false;
		}
		coreService = null;
		stopService(new Intent(this, CoreService.class));
	}

	public void onResetVel() {
		if (coreService != null)
			coreService.resetVel();
	}

	public void activeSocialAutovelox(boolean active) {
		prefs.edit().putBoolean("socialv3", active).commit();
		socialAutovelox = active;
		if (coreService != null)
			coreService.activeSocialAutovelox();
		// Either screen may not have been created yet. The casts rely on fragmentInit building
		// Home for id 1 and Impostazioni for id 2.
		MyFragment home = getFragmentByID(1);
		if (home != null)
			((Home) home).activeSocialAutovelox();
		MyFragment impostazioni = getFragmentByID(2);
		if (impostazioni != null)
			((Impostazioni) impostazioni).activeSocialAutovelox();
	}

	/**
	 * Keeps a copy of the service's last ten positions, for the report that follows.
	 */
	public void freezeLocations() {
		// A new list so later service updates don't change the frozen fixes; with no service the
		// previous frozen list stays.
		if (coreService != null)
			frozenLocations = new ArrayList<Location>(coreService.getTenLocation());
	}

	/**
	 * Sends a new social report at the newest frozen position, with the ten frozen fixes; its
	 * direction is the newest fix's bearing turned into the cameras' VERSO as CoreService does.
	 */
	public void nuovaPostazione(int tipo, int limite, int SM) {
		if (frozenLocations.isEmpty())
			return;
		StringBuilder vlat = new StringBuilder(), vlng = new StringBuilder(), vvelocity = new StringBuilder(),
				vaccuracy = new StringBuilder(), vang = new StringBuilder();
		for (Location l : frozenLocations) {
			// Each value but the first is preceded by "_". For example, two fixes at latitudes
			// 45.1 and 45.2 give "45.1_45.2", and the other four strings are built the same way.
			String sep = vlat.length() > 0 ? "_" : "";
			vlat.append(sep).append(l.getLatitude());
			vlng.append(sep).append(l.getLongitude());
			vvelocity.append(sep).append(l.getSpeed());
			vaccuracy.append(sep).append(l.getAccuracy());
			vang.append(sep).append(l.getBearing());
		}
		Location ultima = frozenLocations.get(frozenLocations.size() - 1);
		// The direction is (360 - bearing + 90) % 360, truncated to int. Bearing 0 gives 450 % 360
		// = 90, bearing 90 gives 0, and bearing 180 gives 270.
		myHttpAdapter.editPDI(true, 0, 0, ultima.getLatitude(), ultima.getLongitude(), limite, tipo,
				(int) ((360 - ultima.getBearing() + 90) % 360), SM, "", null, vlat.toString(), vlng.toString(),
				vvelocity.toString(), vaccuracy.toString(), vang.toString(), false, null);
	}

	/**
	 * Sends the user's answer about a camera met on the road.
	 */
	public void confermaPostazione(int idPdi, int verso, int presente, int sensoMarcia) {
		HashMap<String, String> data = new HashMap<String, String>();
		data.put("command", "pdi-confermaPDI");
		data.put("device_command", "1");
		data.put("UDID", prefs.getString("UDID", ""));
		// The sign picks the prefix: -12 is sent as "O12", while 7 becomes "F7" and 0 becomes
		// "F0".
		data.put("ID_PDI", idPdi < 0 ? "O" + (-idPdi) : "F" + idPdi);
		data.put("Verso", String.valueOf(verso));
		data.put("Presente", String.valueOf(presente));
		data.put("SensoMarcia", String.valueOf(sensoMarcia));
		data.put("idApp", "11");
		// A null listener makes this fire-and-forget; the response body is not read.
		new AsyncHttpRequest(0, data, null).execute("http://api.example/device");
	}

	public static void addBackgroundResponder(BackgroundListener l) {
		// Duplicates are allowed, and remove drops only the first equal entry.
		backgroundResponders.add(l);
	}

	public static void removeBackgroundResponder(BackgroundListener l) {
		backgroundResponders.remove(l);
	}

	// ---------------- purchases

	public static void addAcquistiResponder(AcquistiListener l) {
		acquistiResponders.add(l);
	}

	public static void removeAcquistiResponder(AcquistiListener l) {
		acquistiResponders.remove(l);
	}

	/**
	 * Reads the packs from the purchases database, sets the flags, tells the listeners and, when
	 * asked, restarts the service with the new purchases.
	 */
	public void richiediAggiornamentoSituazioneAcquisti(AcquistiListener listener, String from, boolean restartService) {
		logWrite(TAG, "aggiornamento acquisti da " + from);
		// For example, with only the premium pack owned, all the pack flags plus Background and
		// NoAds become true. With only the plus pack, or Facebook seconds >= 0, the pack flags
		// become true while Background and NoAds stay false.
		isPlusPackPurchased = dbAdapter.isItemOrSubscriptionPurchased("radar_plus_pack");
		isPremiumPackPurchased = dbAdapter.isItemOrSubscriptionPurchased("radar_premium_pack");
		secondiProvaRestantiFacebook = dbAdapter.isPseudoSubscriptionPurchased("radar_facebook_subscription",
				DbAdapter.NUMERO_SECONDI_VALIDITA_ABBONAMENTO_FACEBOOK);
		boolean pack = isPlusPackPurchased || isPremiumPackPurchased || secondiProvaRestantiFacebook >= 0;
		isPurchasedMappa = pack;
		isPurchasedAutoveloxMobili = pack;
		isPurchasedBoxSemipermanenti = pack;
		isPurchasedSorpassometri = pack;
		isPurchasedZonePericolose = pack;
		isPurchasedVoce = pack;
		isPurchasedBackground = isPremiumPackPurchased;
		isPurchasedNoAds = isPremiumPackPurchased;
		for (AcquistiListener l : new ArrayList<AcquistiListener>(acquistiResponders))
			l.aggiornaSituazioneAcquisti();
		// The service reads purchases only from its start intent, so a restart is how it learns of
		// a change.
		if (restartService)
			startService(getServiceIntent());
	}

	/**
	 * False when billing is unsupported; otherwise runs the flow and records a completed purchase.
	 */
	public boolean launchPurchaseItemFlow(String sku) {
		if (!isBillingSupported)
			return false;
		// A null purchase records nothing, yet the method still returns true, because true only
		// means billing was available.
		IabHelper.Purchase p = iabHelper.launchPurchaseFlow(sku, "");
		if (p != null) {
			dbAdapter.updatePurchaseOrder(p.orderId, p.sku, p.state, p.purchaseTime, p.developerPayload);
			richiediAggiornamentoSituazioneAcquisti(null, "acquisto", true);
		}
		return true;
	}

	/**
	 * Resets the purchase rows and records again every purchase the store says is owned.
	 */
	public void restorePurchases() {
		// Resetting first makes purchases the store no longer reports drop out. Only what
		// queryPurchases returns is written back, then the flags and the service are refreshed.
		dbAdapter.initialize();
		for (IabHelper.Purchase p : iabHelper.queryPurchases())
			dbAdapter.updatePurchaseOrder(p.orderId, p.sku, p.state, p.purchaseTime, p.developerPayload);
		richiediAggiornamentoSituazioneAcquisti(null, "ripristino", true);
	}

	/**
	 * Opens the Facebook session when there is none, stores the user and runs the runnable.
	 */
	public void checkfacebookLoginAndRun(final Runnable runnable) {
		Session session = Session.getActiveSession();
		// With a session already open the runnable runs only if getMyData returns true. Otherwise
		// the session is opened with login UI allowed, and the runnable runs from the callback
		// once the session is open and the data is stored.
		if (session != null && session.isOpened()) {
			if (myFacebookAdapter.getMyData())
				runnable.run();
			return;
		}
		Session.openActiveSession(this, true, new Session.StatusCallback() {
			@Override
			public void call(Session session, SessionState state, Exception exception) {
				if (session.isOpened() && myFacebookAdapter.getMyData())
					runnable.run();
			}
		});
	}

	// ---------------- shared adapters

	public static MyAdvManager getAdvManager() {
		return advManager;
	}

	public static MyHttpAdapter getMyHttpAdapter() {
		return myHttpAdapter;
	}

	public static MyFacebookAdapter getMyFacebookAdapter() {
		return myFacebookAdapter;
	}
}
