/*
 * Keeps GPS tracking running as an Android service, derives speed statistics from each fix and
 * warns when the device nears a stored point with a speed limit (a Postazione). onStartCommand
 * calls startGpsTracking, which registers myLocListener. The first usable fix starts myTimer,
 * whose ticks reload points near the static latitudine/longitudine from two local databases;
 * myTimerHttp asks a remote server and onHttpResponse fills postazioniHttp. Each later fix filters
 * both lists with chekPostazione, sorts the matches and hands the first one to
 * visualizzaSegnalazione, which drives sounds, the warning timer and UI messages. Results go
 * through the ResultReceivers that bound activities set with setReceiver and setMapReceiver; while
 * a receiver is null its messages are dropped.
 */
package com.zenlelor.autovelox_project;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.zenlelor.autovelox_project.db.CryptoDbAdapter;
import com.zenlelor.autovelox_project.db.DbAdapterModificaPostazioni;
import com.zenlelor.autovelox_project.fragments.Impostazioni;
import com.zenlelor.autovelox_project.util.AsyncHttpRequest;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestListener;
import com.zenlelor.autovelox_project.util.MyReportSender;
import com.zenlelor.autovelox_project.util.MyTimer;
import com.zenlelor.autovelox_project.util.MyTimerListener;
import com.zenlelor.autovelox_project.util.SequenzaSuoni;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Implements both listener interfaces so that timer ticks arrive in onMyTimeSignal and HTTP
 * replies arrive in onHttpResponse.
 */
public class CoreService extends Service implements MyTimerListener, AsyncHttpRequestListener
{
	//definisco la tipologia di broadcast da sollevare
	public final static int SCANNINGDELAY	 					= 500;
	/**
	 * Period in ms between database reloads; the first reload runs with no delay on the first
	 * accepted fix.
	 */
	public final static int SCANNINGINTERVAL 					= 60000;
	/**
	 * Period in ms between remote point requests made by myTimerHttp.
	 */
	public final static int HTTPSCANNINGINTERVAL				= 120000;
	/**
	 * Period in ms between warning beeps while the speed is above the current point's limit.
	 */
	public final static int SOUNWARNINGINTERVAL					= 1000;
	/**
	 * Codes from 101 to 400 go to the main activity through sendToUI; the 50x codes go only to the
	 * map through sendToMap.
	 */
	public final static int MSG_GPS_NON_ATTIVO 					= 101;
	public final static int MSG_GPS_ATTIVO 						= 102;
	public final static int MSG_RICERCA_SEGNALE					= 103;
	public final static int MSG_SCANSIONE 						= 104;
	public final static int MSG_SEGNALAZIONE 					= 105;
	public final static int MSG_ERRORE_INIZIALIZZAZIONE			= 106;
	public final static int MSG_SET_VELOCITA 					= 300;
	public final static int MSG_SET_VELOCITA_TO_NULL			= 301;
	public final static int MSG_START_ANIMATION_WARNING			= 200;
	public final static int MSG_CHIEDI_CONFERMA_POSTAZIONE		= 400;
	public final static int MSG_CANCELLA_TUTTE_POSTAZIONI		= 504;
	public final static int MSG_INSERT_POSTAZIONE				= 502;
	public final static int MSG_POSIZIONE_ATTUALE				= 501;
	public final static int MSG_INSERT_POSTAZIONE_SOCIAL		= 503;
	public final static int MSG_CANCELLA_TUTTE_POSTAZIONI_SOCIAL= 505;
	/**
	 * Keys of the MSG_SEGNALAZIONE bundle built in visualizzaSegnalazione; -1 or false in a value
	 * means that element is hidden.
	 */
	public final static String BOUNDLE_SEGNALAZIONE_IMMAGINE_SINISTRA 	= "segnalazione_immagine_sinistra";
	public final static String BOUNDLE_SEGNALAZIONE_ZONA_TUTOR 			= "segnalazione_zona_tutor";
	public final static String BOUNDLE_SEGNALAZIONE_LIMITE 				= "segnalaione_limite";
	public final static String BOUNDLE_SEGNALAZIONE_DISTANZA 			= "segnalaione_distanza";
	public final static String BOUNDLE_SEGNALAZIONE_PRIMA_VOLTA 		= "segnalaione_prima_volta";
	public final static String BOUNDLE_SEGNALAZIONE_SOCIAL_VALUE 		= "segnalazione_social_value";
	/**
	 * Keys of the MSG_CHIEDI_CONFERMA_POSTAZIONE bundle built in richiediConferma.
	 */
	public final static String BOUNDLE_CONFERMA_ID_POSTAZIONE 			= "id_pdi";
	public final static String BOUNDLE_CONFERMA_VERSO 					= "verso";
	/**
	 * Keys of the MSG_SET_VELOCITA bundle; the values are rounded numbers sent as strings.
	 */
	public final static String BOUNDLE_VAR_VELOCITA_ISTANTANEA 			= "vel_istantanea";
	public final static String BOUNDLE_VAR_VELOCITA_MEDIA				= "vel_media";
	public final static String BOUNDLE_VAR_VELOCITA_MAX					= "vel_max";
	private final static int REQUEST_ENABLE_BT = 1;

	/* CLASSI PER LE POSTAZIONI */
	ArrayList<Postazione> postazioni;
	// postazioni dal social
	ArrayList<Postazione> postazioniHttp;
	
	//postazioni ordinate in base alla distanza, utili per visualizzare la segnalazione
	ArrayList<Postazione> postazioniRilevanti;
	
	/**
	 * suonoSegnalazione is rebuilt for each new point from the previous sequence; suonoWarning is
	 * rebuilt on each warning tick and takes suonoSegnalazione as its reference.
	 */
	SequenzaSuoni suonoSegnalazione;
	SequenzaSuoni suonoWarning;

	/**
	 * Every send path assigns a fresh Bundle here before filling it, so a bundle already handed to
	 * a receiver is not changed afterwards.
	 */
	private Bundle genericBundle;
	/**
	 * Sliding window of the ten most recent accepted GPS fixes: each accepted fix removes index 0
	 * and appends, so the size stays 10.
	 */
	private ArrayList<Location> tenLocation;
	private Location tempLocation ;
	
	public static String TAG = "service";
	/**
	 * Previous accepted GPS fix, null until the first one. It gates the fix check in
	 * gpsStatusListener and is saved to prefs on unbind.
	 */
	private Location lastLoc;
	private MyTimer myTimer;
	private MyTimer myTimerHttp;
	private MyTimer soundWarningTimer;
	/**
	 * Raw sound resource played on each warning tick, or 0 when sound is off; it is chosen when
	 * the warning timer starts.
	 */
	private int soundWarningSuono;
	private SharedPreferences prefs;
	/**
	 * True while the last location arrived less than 3000 ms before a satellite status event;
	 * checkFix and the network-fix filter read it.
	 */
	public static boolean isGPSFix = false;
	/**
	 * Set when the databases fail to open; it blocks all timer work and is reported to the UI on
	 * setReceiver.
	 */
	private boolean serviceOnCreateError;

	/* GESTIONE GPS */
	private LocationManager lm;
	/**
	 * Current position. onCreate resets it to 0 and each location that passes the provider filter
	 * updates it; it is the centre of database and HTTP queries and the origin in chekPostazione.
	 */
	public static double latitudine = 40.420448303222656;
	public static double longitudine = -3.696593999862671;
	// calcolista velocità
	private int locationNumber;
	/**
	 * Speed in the user's unit (km/h, or mph when isInKmH is false), or -1 when the fix has no
	 * speed.
	 */
	private double velocita ;
	/**
	 * Heading converted by (360 - bearing + 90) % 360, or -1 when there is none. For example,
	 * bearing 0 (north) gives 90 and bearing 90 (east) gives 0, so angles run counter-clockwise
	 * from east.
	 */
	private float verso;
	/**
	 * Speed and heading worked out from two consecutive fixes rather than from the fix's own
	 * fields.
	 */
	private double velocita2 ;
	private float verso2;
	/**
	 * Running mean and maximum speed, kept across binds through Main.getGeneralState and cleared
	 * by resetVel.
	 */
	private float velMedia;
	private float velMax;

	/**
	 * Fixes with an accuracy radius above this many metres still move the map marker but are not
	 * used for speed or point search.
	 */
	private int MIN_ACCURACY = 500;


	public static boolean isGPSActive = true;
	/**
	 * Receiver of the main activity; sendToUI drops messages while it is null.
	 */
	ResultReceiver receiver = null;
	//receiver dell'attivita della mappa
	ResultReceiver mapReceiver = null;


	/**
	 * on Create, inizializzo tutte le variabili
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();	
		// The window starts as ten references to one empty Location, which accepted fixes then
		// push out one by one.
		Location emptyLocation = new Location("");
		tenLocation = new ArrayList<Location>(
				Arrays.asList(emptyLocation,emptyLocation,emptyLocation,emptyLocation,emptyLocation,emptyLocation,emptyLocation,emptyLocation,emptyLocation,emptyLocation));
		suonoWarning = new SequenzaSuoni(this);
		suonoSegnalazione = new SequenzaSuoni(this);
		prefs = getSharedPreferences("AutoveloxPref", MODE_PRIVATE);
		try {
			dbAdapter = CryptoDbAdapter.getInstance(this, prefs.getBoolean("primaaperturadbv3", true));
			dbAdapter.open();
			if (!dbAdapter.isOpen())
				Main.logWrite(TAG, " DB NOT OPEN");
			dbAdapterMP = DbAdapterModificaPostazioni.getInstance(this);
			if (!dbAdapterMP.isOpen())
				Main.logWrite(TAG, " DB NOT OPEN");
			prefs.edit().putBoolean("primaaperturadbv3", false).commit();
		} catch (Exception e) 
		{
			MyReportSender.sendCustomLog(this,1,"dbadapter_init_in_coreservice",Log.getStackTraceString(e),"");
			Main.logWrite(TAG, " errore nell'apertura del db metto prima apertura a true");
			prefs.edit().putBoolean("primaaperturadbv3", true).commit();
			// With this set, onMyTimeSignal does nothing and setReceiver reports
			// MSG_ERRORE_INIZIALIZZAZIONE.
			serviceOnCreateError = true;
		}
		locationNumber = 0;
		velMedia = 0;
		velMax = 0;
		
		velocita = 0;
		velocita2 = 0;
		
		// A heading of -1 makes chekPostazione accept points by distance alone until a real
		// heading arrives.
		verso = -1;
		
		// Overrides the static defaults, so the position reads 0,0 until the first location
		// arrives.
		latitudine = 0;
		longitudine = 0;
		
		verso2 = -1;
		
		postazioni = new ArrayList<Postazione>();
		postazioniHttp = new ArrayList<Postazione>();

		// The timers are only created here. myTimer starts on the first accepted fix, myTimerHttp
		// in activeSocialAutovelox or on that fix, and soundWarningTimer in
		// visualizzaSegnalazione.
		myTimer = new MyTimer(TIMERIDCARICAPUNTI);
		myTimer.addListener(this);

		myTimerHttp = new MyTimer(TIMERIDCARICAPUNTIHTTP);
		myTimerHttp.addListener(this);
		
		soundWarningTimer = new MyTimer(TIMERIDWARNINGSOUND);
		soundWarningTimer.addListener(this);

		// Must run after myTimerHttp exists, because it may start that timer at once when the
		// social preference is on.
		activeSocialAutovelox();
	}

	/**
	 * Both stay null if getInstance throws, which is why onDestroy checks serviceOnCreateError and
	 * dbAdapterMP for null before closing them.
	 */
	private CryptoDbAdapter dbAdapter;
	private DbAdapterModificaPostazioni dbAdapterMP;
	/**
	 * set receiver quando l'attivita main torna in primo piano
	 * @param res
	 */
	public void setReceiver(ResultReceiver res){

		// The init error is reported here, because during onCreate no receiver existed to receive
		// it.
		receiver = res;
		if(serviceOnCreateError)
		{
			sendToUI(MSG_ERRORE_INIZIALIZZAZIONE, Bundle.EMPTY);
		}
	}
	
	/**
	 * set receiver quando l'attivita della mappa torna in primo piano
	 * @param res
	 */
	public void setMapReceiver(ResultReceiver res){

		// A newly attached map is cleared and then sent every point of both lists whose type is a
		// key in ProjectConsts.postazioniTipiStringhe.
		mapReceiver = res;
		sendToMap(MSG_CANCELLA_TUTTE_POSTAZIONI,null);
		Postazione post;
		Iterator<Postazione> iterator = postazioni.iterator();
		while (iterator.hasNext()) {
			post = iterator.next();
			if(ProjectConsts.postazioniTipiStringhe.containsKey(post.tipo))
			{
				genericBundle = new Bundle();
				genericBundle.putDouble("latitudine", post.latitudine);
				genericBundle.putDouble("longitudine",post.longitudine);
				genericBundle.putInt("tipo_postazione", post.tipo);
				genericBundle.putInt("limite", post.limite);
				sendToMap(MSG_INSERT_POSTAZIONE, genericBundle);
			}
		}
		
		//postazioni social
		sendToMap(MSG_CANCELLA_TUTTE_POSTAZIONI_SOCIAL,null);
		iterator = postazioniHttp.iterator();
		while (iterator.hasNext()) {
			post = iterator.next();
			if(ProjectConsts.postazioniTipiStringhe.containsKey(post.tipo))
			{
				genericBundle = new Bundle();
				genericBundle.putDouble("latitudine", post.latitudine);
				genericBundle.putDouble("longitudine",post.longitudine);
				genericBundle.putInt("tipo_postazione", post.tipo);
				genericBundle.putInt("limite", post.limite);
				sendToMap(MSG_INSERT_POSTAZIONE_SOCIAL, genericBundle);
			}
		}
		
		// Pushes a position so the map shows the current location straight away.
		getLastKnownLocation();
	}
	
	
	
	
	/**
	 * A chiamare da UI! inizia il gps, se è disattivo i messaggi il tutto
	 */
	public void startGpsTracking() {
		Main.logWrite(TAG, " start gps tracking");
		// Kept in a field so onDestroy can unregister the listeners.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) 
		{
			// Every onStartCommand calls this method, so the flag stops listeners from being
			// registered twice.
			if(!listenersRegistrati)
			{
				lm.addGpsStatusListener(gpsStatusListener);
				// Zero minimum time and distance ask for every update the provider produces.
				lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocListener);
				try
				{
					// Network updates are optional; myLocListener drops them while a GPS fix
					// exists.
					if ( lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER) )
					{
						lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocListener); 
					}
				} catch(Exception e){e.printStackTrace();}

				listenersRegistrati = true;
			}
			checkFix();
			isGPSActive = true;
		} else {
			isGPSActive = false;
			sendToUI(MSG_GPS_NON_ATTIVO, Bundle.EMPTY);
		}
		// Runs whether or not GPS is on, so a position is known even with the provider disabled.
		getLastKnownLocation();
	}
	
	
	/**
	 * metodo usato per definire l'ultima postazione conosciuta
	 */
	public void getLastKnownLocation()
	{
		// Walks the enabled providers from last to first and keeps the last-known location with
		// the smallest accuracy radius. For example, network at 1500 m is taken first and then
		// replaced by gps at 20 m.
		Location location = null;
		LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		List<String> providers = lm.getProviders(true);

		for (int i=providers.size()-1; i>=0; i--) 
		{
			if(location==null)
			{
				location = lm.getLastKnownLocation(providers.get(i));
			}
			else if( lm.getLastKnownLocation(providers.get(i)) != null && location.getAccuracy() > lm.getLastKnownLocation(providers.get(i)).getAccuracy())
			{
				location = lm.getLastKnownLocation(providers.get(i));
			}
		}
		if  (location != null) 
		{
			// Fed through the listener like a live fix, so it passes the same provider and
			// accuracy filters.
			myLocListener.onLocationChanged(location);
			Main.logWrite(TAG, " ultima postazione conosciuta: "+location.getLatitude()+location.getLongitude());
		}
		else
		{//se non c'è assolutamente un gps vuol dire che non l'ha mai presa, definisco una posizione fasulla dalle preferences
			// Fallback uses the position saved in onUnbind. Its accuracy of 1000 is above
			// MIN_ACCURACY, so it only sets the position and map marker and starts no timer.
			location = new Location("MYPROVIDER");
			location.setAccuracy(1000f);
			location.setLatitude(prefs.getFloat("default_latitude", 40.420450f));
			location.setLongitude(prefs.getFloat("default_longitude", -3.696594f));
			Main.logWrite(TAG, " ultima postazione conosciuta: NULLA, utilizzo la mia "+location.getLatitude()+location.getLongitude());
			myLocListener.onLocationChanged(location);
		}
		
	}

	/**
	 * aggiorna lo stato in base al fix del gps: senza fix ferma i timer e segnala la ricerca del segnale
	 */
	private void checkFix()
	{
		// With a fix only the background notification is refreshed. Without one, all three timers
		// stop and restart only through later fixes and warnings.
		if(isGPSFix)
		{
			if(backgroundState)
				updateBackgroundNotification(getString(R.string.notification_background_content_tutto_ok),
						R.drawable.notificabackverde, Color.GREEN);
		}
		else
		{
			sendToUI(MSG_RICERCA_SEGNALE, Bundle.EMPTY);
			if (myTimer.isStarted())
				myTimer.stop();
			if (myTimerHttp.isStarted())
				myTimerHttp.stop();
			if (soundWarningTimer.isStarted())
				soundWarningTimer.stop();
			if(backgroundState)
				updateBackgroundNotification(getString(R.string.notification_background_content_ricerca_gps),
						R.drawable.notificabackrossa, Color.RED);
		}
	}

	/**
	 * aggiorna la notifica del servizio in background
	 */
	private void updateBackgroundNotification(String contentText, int icon, int lightColor)
	{
		// Reuses myServiceForegroundID so it replaces the notification posted by startForeground
		// instead of adding a second one.
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		Intent intent = new Intent(this, Main.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		builder.setSmallIcon(icon)
				.setContentTitle(getString(R.string.notification_background_title))
				.setContentText(contentText)
				.setContentInfo("")
				.setTicker(getString(R.string.notification_background_ticker))
				.setLights(lightColor, 500, 5000)
				.setContentIntent(pendingIntent)
				.setAutoCancel(true);
		Notification notification = builder.build();
		// Keeps the timestamp of the original foreground start, so refreshes do not move it.
		notification.when = backgroundNotificationTime;
		mNotificationManager.notify(myServiceForegroundID, notification);
	}

	private boolean listenersRegistrati = false;
	/**
	 * elapsedRealtime of the last location that passed the provider filter in myLocListener.
	 */
	long mLastLocationMillis = 0;
	/* listener ed altri oggetti per gestire il gps  */
	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		public void onGpsStatusChanged(int event) {
			switch (event) {
			case GpsStatus.GPS_EVENT_STARTED:
				Main.logWrite(TAG, "GPS STARTED BY USER");
				break;
			case GpsStatus.GPS_EVENT_STOPPED:
				Main.logWrite(TAG, "GPS STOPPED BY USER");
				break;

			case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
				// Before the first accepted GPS fix, isGPSFix keeps its previous value.
				if (lastLoc != null) {
					isGPSFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
				}
				// Runs on every satellite event, so timers stop within about 3 s of losing
				// updates.
				checkFix();
				break;
			}
		}
	};

	public static final int TIMERIDCARICAPUNTI = 1;
	public static final int TIMERIDCARICAPUNTIHTTP = 2;
	public static final int TIMERIDWARNINGSOUND = 3;
	
	private LocationListener myLocListener = new LocationListener()
	{
		public void onLocationChanged(Location location)
		{
			// While GPS has a fix, network locations are ignored entirely; any other location
			// updates the position and the map.
			if(!(location.getProvider().equals(LocationManager.NETWORK_PROVIDER) && isGPSFix)){

				latitudine = location.getLatitude();
				longitudine = location.getLongitude();
				genericBundle = new Bundle();
				genericBundle.putDouble("latitudine", latitudine);
				genericBundle.putDouble("longitudine",longitudine);
				genericBundle.putDouble("direzione", location.getBearing());
				sendToMap(MSG_POSIZIONE_ATTUALE, genericBundle);
				mLastLocationMillis = SystemClock.elapsedRealtime();
				// Only non-network fixes with an accuracy of at most MIN_ACCURACY (exactly 500
				// passes) go on to speed and point search.
				if (location != null && !(location.getAccuracy() > MIN_ACCURACY) && !location.getProvider().equals(LocationManager.NETWORK_PROVIDER))
				{
					//calcolo della velocità
					tenLocation.remove(0);
					tenLocation.add(location);
					if(location.hasSpeed()){

						// m/s to km/h: 25 m/s gives 90 km/h, and in mph 90 / 1.609344 ≈ 55.9.
						velocita =  location.getSpeed()*3.6;

						if(!prefs.getBoolean("isInKmH", true))
							velocita = velocita/1.609344f;

						locationNumber ++;
						// Incremental mean (old·(n−1)+v)/n. For example, a mean of 50 over 2 fixes
						// plus 80 gives (100+80)/3 = 60.
						velMedia  = (float)(velMedia * (locationNumber-1) + velocita)/locationNumber;
						velMax = Math.max((float)velocita, velMax);
						
						genericBundle = new Bundle();
						//passo all'acrtività le info sulla velocità effettiva
						genericBundle.putString(BOUNDLE_VAR_VELOCITA_ISTANTANEA, String.valueOf(Math.round(velocita)));
						genericBundle.putString(BOUNDLE_VAR_VELOCITA_MAX, String.valueOf(Math.round(velMax)));
						genericBundle.putString(BOUNDLE_VAR_VELOCITA_MEDIA, String.valueOf(Math.round(velMedia)));
						sendToUI(MSG_SET_VELOCITA,genericBundle);
					}else{
						// -1 is below 5, so chekPostazione treats the device as stopped and
						// matches points by distance only.
						velocita =  -1;
						sendToUI(MSG_SET_VELOCITA_TO_NULL,Bundle.EMPTY);
					}
							
					if( location.hasBearing()){
						// Same conversion as for verso2 and postazione.angolazione, so all three
						// angles can be compared directly.
						verso = location.getBearing();
						verso =  (360 - verso + 90) % 360;
					}else{
						verso = -1;
					}

					if (lastLoc != null) {
						verso2 = lastLoc.bearingTo(location);
						verso2 =  (360 - verso2 + 90) % 360;
						double deltatime = ( location.getTime()-lastLoc.getTime() )*1000l;
						velocita2 =  location.distanceTo(lastLoc)/deltatime  * 3.6;
						
						if(!prefs.getBoolean("isInKmH", true))
							velocita2 = velocita2/1.609344f;
					}
					// Updated after verso2 and velocita2 are derived, because they need the
					// previous fix.
					lastLoc = location;

					// On the first accepted fix this only starts the timers; point search runs
					// from the next accepted fix on, after the lists have had a chance to load.
					if (!myTimer.isStarted()) 
					{
						myTimer.start(0,SCANNINGINTERVAL);
						//attivo anche il timer del http
						if (!myTimerHttp.isStarted() && socialAutovelox)
							myTimerHttp.start(SCANNINGDELAY,HTTPSCANNINGINTERVAL);
					}else{

						//rendo dinamico il campo di ricerca in base alla velocità
						if(!haPostazioneCorrente)
						{
							// The thresholds are in km/h, so a mph speed is converted there and
							// back. For example, 50 mph is 80.5 km/h, which gives 400 m and 55°,
							// and then 400/0.9144 = 437 yards.
							if(!prefs.getBoolean("isInKmH", true))
								velocita = velocita*1.609344f;
							if(velocita < 30)
							{
								distanzaRicerca = 100;
								angoloRicerca = 90;
							}
							else if(velocita >= 30 && velocita < 70)
							{
								distanzaRicerca = 250;
								angoloRicerca = 80;
							}
							else if(velocita >= 70 && velocita < 110)
							{
								distanzaRicerca = 400;
								angoloRicerca = 55;
							}
							else if(velocita >= 110 && velocita < 140)
							{ 
								distanzaRicerca = 600;
								angoloRicerca = 35;
							}
							else if(velocita >= 140)
							{ 
								distanzaRicerca = 750;
								angoloRicerca = 30;
							}
							if(!prefs.getBoolean("isInKmH", true)) {
								velocita = velocita / 1.609344f;
								distanzaRicerca = (int) (distanzaRicerca / 0.9144f);
							}
						}
						
						// A fresh match list is built on each fix from a merged copy of the remote
						// and database points.
						postazioniRilevanti = new ArrayList<Postazione>();
						ArrayList<Postazione> tempPostazioni = new ArrayList<Postazione> (postazioniHttp);
						tempPostazioni.addAll(postazioni);
						for (Postazione postazione : tempPostazioni) 
						{
							tempLocation = new Location("");
							tempLocation.setLatitude(postazione.latitudine);
							tempLocation.setLongitude(postazione.longitudine);
							// Distance in whole metres, converted to yards in mph mode to match
							// the unit of distanzaRicerca.
							postazione.distanza = (int)location.distanceTo(tempLocation);

							//convertiamo la distanza, perchè è calcolata in metri
							if(!prefs.getBoolean("isInKmH", true))
								postazione.distanza = (int) (postazione.distanza / 0.9144f);

							postazione.angolazione = (360 - location.bearingTo(tempLocation) + 90) % 360;

							if (chekPostazione(postazione)) 
							{
								//definisco la lista delle postazioni rilevanti
								postazioniRilevanti.add(postazione);
							}

						}	

						//a questo punto riordiniamo la lista delle postazioni in base alla distanza

						Collections.sort(postazioniRilevanti, new PostazioneComparator());

						// No match while a point was shown means the device has just left that
						// point.
						if (postazioniRilevanti.isEmpty())
						{
							//se c'è una postazione corrente fai il reset
							if(haPostazioneCorrente)
							{
								//richiedere conferma solamente se non si è in una zona pericolosa e non si è su un autovelox mobile del db
								if( tipoPostazioneCorrente != 8
										 &&
										(tipoPostazioneCorrente != 6 || idPostazioneCorrente <= 0)
										)
									richiediConferma();
								//se la reset velocità è attiva
								if(prefs.getBoolean("resetvel", true))
									if(resetVel)
									{
										resetVel = false;
										resetVel();
									}
							}
							haPostazioneCorrente = false;
							if(soundWarningTimer.isStarted())
								soundWarningTimer.stop();
							sendToUI(MSG_SCANSIONE, Bundle.EMPTY);
						} 
						else 
						{
							haPostazioneCorrente = true;
							visualizzaSegnalazione();
						}
					}
				}
			}
		}
		public void onProviderDisabled(String provider) {
		}
		public void onProviderEnabled(String provider) {
		}
		public void onStatusChanged(String provider, int status, Bundle extras) 
		{
		}
	};

	/**
	 * Set in visualizzaSegnalazione when a type 2, 19 or 20 point is closer than
	 * minDistanzaResetVel, which is in the same unit as distanza.
	 */
	private boolean resetVel = false;
	private int minDistanzaResetVel = 80;
	/**
	 * Id of the point shown last, 0 at start; a change in id marks a new point for sounds and the
	 * warning timer.
	 */
	private int idPostazioneCorrente = 0;
	private int tipoPostazioneCorrente = 0;

	private boolean haPostazioneCorrente = false;
	/**
	 * Defaults used until the first speed-based adjustment.
	 */
	private int angoloRicerca = 20;
	private int distanzaRicerca = 200;
	/**
	 * Each request gets a higher number; onHttpResponse ignores replies whose number is not above
	 * the last one applied, so a slow older reply cannot overwrite a newer list.
	 */
	private int numeroRichiestaPostazioniHttp = 0;
	private int ultimoNumeroRispostaPostazioniHttp = 0;
	private boolean socialAutovelox = false;

	/**
	 * chiudo il servizio 
	 */
	@Override
	public void onDestroy() {
		// lm stays null if startGpsTracking never ran.
		if (lm != null)
		{
			lm.removeGpsStatusListener(gpsStatusListener);
			lm.removeUpdates(myLocListener);
		}
		if (myTimer.isStarted())
			myTimer.stop();
		if ( myTimerHttp.isStarted())
			myTimerHttp.stop();
		if ( soundWarningTimer.isStarted())
			soundWarningTimer.stop();
		// dbAdapter is skipped after an init failure, because it may never have been assigned.
		if(!serviceOnCreateError && dbAdapter.isOpen())
			dbAdapter.close();
		if(dbAdapterMP != null && dbAdapterMP.isOpen())
			dbAdapterMP.close();
		super.onDestroy();
	}
	/**
	 * on bind, ripristino i valori di velocita salvati
	 */
	@Override
	public IBinder onBind(Intent arg0) {
		Main.logWrite(TAG, "SERVICE, onbind");
		// Restores the statistics saved by onUnbind, so the mean and maximum survive rebinding.
		if(Main.getGeneralState() != null )
		{
			Main.logWrite(TAG, "on bind. general state non \u00c3\u00a8 nullo");
			velMax = Main.getGeneralState().getFloat("vel_max",0);
			velMedia = Main.getGeneralState().getFloat("vel_media",0);
			locationNumber = Main.getGeneralState().getInt("location_number",0);

			Main.logWrite(TAG, "SERVICE i valori trovati sono: velmedia:"+velMedia+" velmax:"+velMax+" locationNumber:"+locationNumber);
		}
		return mBinder;
	}

	/**
	 * il service binder
	 * @return
	 */
	public class LocalBinder extends Binder {
		/**
		 * Clients in the same process get the service object itself and then call setReceiver,
		 * startGpsTracking and the other public methods.
		 */
		public CoreService getService() {
			return CoreService.this;
		}
	}
	private final IBinder mBinder = new LocalBinder(); // Binder given to clients

	/**
	 * on unbind
	 */
	@Override
	public boolean onUnbind(Intent intent){
		Main.logWrite(TAG, "SERVICE, onunbind");

		if(Main.getGeneralState() != null )
		{
			Main.logWrite(TAG, "SERVICE, onunbind. general state non \u00c3\u00a8 nullo");
			Main.getGeneralState().putFloat("vel_max",velMax);
			Main.getGeneralState().putFloat("vel_media",velMedia);
			Main.getGeneralState().putInt("location_number",locationNumber);
		}
		// The last fix becomes the fallback position used by getLastKnownLocation; it is stored as
		// a float, so some precision is lost.
		if(lastLoc != null){
			prefs.edit().putFloat("default_latitude", (float)lastLoc.getLatitude()).commit();
			prefs.edit().putFloat("default_longitude", (float)lastLoc.getLongitude()).commit();    
		}
		return super.onUnbind(intent);
	}
	/**
	 * controlla se una postazione è da segnalare
	 */
	private boolean chekPostazione(Postazione postazione)
	{

		// Passes when a settings key exists for the type and either the preference and the
		// purchase checks for types 6–9 hold, or the id is at most 0; the || binds only inside the
		// parentheses.
		String key = Impostazioni.IDPOSTAZIONI.get(postazione.tipo);
		if(key != null && (prefs.getBoolean(key, true) && (postazione.tipo != 7 || isPurchasedBoxSemipermanenti) 
				&& (postazione.tipo != 6 || isPurchasedAutoveloxMobili)
				&& (postazione.tipo != 9 || isPurchasedSorpassometri)
				&& (postazione.tipo != 8 || isPurchasedZonePericolose) 
				|| postazione.id <= 0)
				){
			// Beyond the speed-dependent radius the point is rejected.
			if ( postazione.distanza > distanzaRicerca) return false;
			//il 5 vuol dire conseiderare anche quando si e fermi
			// ho solo il verso perciò considerare -1
			if ( velocita < 5 || verso < 0 ) return true;
			// A point with a heading must face within 45° of travel; the >315 branch covers
			// wrap-around, so 10 against 350 (a difference of 340) still matches.
			if ( postazione.verso > 0 && !(Math.abs(postazione.verso-verso)<45 || Math.abs(postazione.verso-verso)>315)) return false;

			double x;
			double y;
			double M;

			// Flat local projection in metres relative to the device: about 81000 m per degree of
			// longitude and 111000 m per degree of latitude, with x pointing east and y north.
			x = ( postazione.longitudine - longitudine ) * 81000;
			y = ( postazione.latitudine - latitudine ) * 111000;


			// Bumps the verso field itself by 1° where the line would be vertical, because
			// tan(90°) has no finite slope.
			if(verso+90==90 || verso+90==270) verso = verso + 1;
			// M is the slope of the line through the device perpendicular to the heading; the test
			// below keeps only points on its forward side.
			M = Math.tan((verso + 90)/180*Math.PI);

			if( ( y > M*x && verso>0 && verso<180 ) || ( y<M*x && verso>180 && verso<360 ) )
			{

				if( !(Math.abs( postazione.angolazione-verso)<90) || !(Math.abs( postazione.angolazione-verso)>270 ) )
				{

					double M2;
					double M3;
					int segno2;
					int segno3;
					int alpha2;
					int alpha3;
					double d2;
					double d3;

					// M2 and M3 are the slopes of the two cone edges at heading ± angoloRicerca,
					// nudged the same way to avoid vertical lines.
					if(verso+angoloRicerca==90 || verso+angoloRicerca==270) verso = verso + 1;
					M2 =  Math.tan(( verso+angoloRicerca )/180*Math.PI);

					if(verso-angoloRicerca==90 || verso-angoloRicerca==270) verso = verso + 1;
					M3 =  Math.tan(( verso-angoloRicerca )/180*Math.PI);

					// alpha2 and alpha3 are the normals of the edges; segno2 and segno3 flip each
					// inequality so the inside of the cone is tested whichever half of the circle
					// the edge points into.
					alpha2 = ( (int) ( verso+90+angoloRicerca ) )%360;
					alpha3 = ( (int) ( verso+90-angoloRicerca ) )%360;
					//d=6 per coprire un'area di 12mx12m
					d2 = 6 * Math.sqrt( (M2*M2) + 1);
					d3 = 6 * Math.sqrt( (M3*M3) + 1);
					segno2 = -1;
					if(alpha2>0&&alpha2<180) segno2 =1;
					segno3 = -1;
					if(alpha3>0&&alpha3<180) segno3 = 1;

					// The point matches only if it lies on the inner side of both shifted edges.
					if( ( segno2*( y - (M2*x) -d2 ) ) < 0 && ( segno3*( y - (M3*x) -d3 ) ) > 0) 
					{
						return true;
					}else{
						return false;
					}
				}
				else
				{
					return true;
				}
			}
			else
			{
				return false;
			}
		}
		else
			return false;
	}

	/**
	 * riprestinare i dati di velocita media e velocita massima 
	 */
	public void resetVel()
	{
		// Called after passing a point that sets resetVel and leaving it; it zeroes the mean, the
		// maximum and the divisor together.
		locationNumber     = 0;
		velMedia    = 0;
		velMax     = 0;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<Location> getTenLocation() {
		return tenLocation;
	}

	/**
	 * All six flags get the same value in onStartCommand: true when any of the three extras is
	 * true.
	 */
	private boolean isPurchasedAutoveloxMobili = false;
	private boolean isPurchasedZonePericolose = false;
	private boolean isPurchasedSorpassometri = false;
	private boolean isPurchasedBoxSemipermanenti = false;
	private boolean isPurchasedVoce = false;
	private boolean isPurchasedMappa = false;

	/**
	 * Read from the "background" preference on each start; when true, the service runs in the
	 * foreground with a status notification.
	 */
	boolean backgroundState = false;
	long backgroundNotificationTime = 0;
	private int myServiceForegroundID = 1234;

	/**
	 * True after any onStartCommand; a keep-alive start that finds it true only re-arms the alarm.
	 */
	boolean servizioAttivo = false;
	// secondi dopo i quali il servizio viene riavviato quando e' in background
	int PERIODO_MANTENIMENTO = 120;
	int ID_PENDING_INTENT_MANTENIMENTO = 0;

	/**
	 * avvio del servizio: imposta gli acquisti, la notifica in background e il riavvio periodico
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// A null intent is only counted, and the purchase flags keep their previous values.
		if(intent != null)
		{
			boolean premium = intent.getExtras().getBoolean("radar_premium_pack");
			boolean plus = intent.getExtras().getBoolean("radar_plus_pack");
			boolean facebook = intent.getExtras().getBoolean("radar_facebook_subscription");
			boolean acquistato = premium || facebook || plus;
			isPurchasedAutoveloxMobili = acquistato;
			isPurchasedZonePericolose = acquistato;
			isPurchasedSorpassometri = acquistato;
			isPurchasedBoxSemipermanenti = acquistato;
			isPurchasedVoce = acquistato;
			isPurchasedMappa = acquistato;

			backgroundState = prefs.getBoolean("background", false);
			if(backgroundState)
			{
				boolean mantenimento = intent.getExtras().getBoolean("mantenimento", false);
				// programmo il prossimo riavvio del servizio
				Intent mantenimentoIntent = new Intent(this, CoreService.class);
				mantenimentoIntent.putExtra("radar_plus_pack", plus);
				mantenimentoIntent.putExtra("radar_premium_pack", premium);
				mantenimentoIntent.putExtra("radar_facebook_subscription", facebook);
				mantenimentoIntent.putExtra("mantenimento", true);
				PendingIntent pendingMantenimentoIntent = PendingIntent.getService(this, ID_PENDING_INTENT_MANTENIMENTO, mantenimentoIntent, 0);
				AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(System.currentTimeMillis());
				calendar.add(Calendar.SECOND, PERIODO_MANTENIMENTO);
				alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingMantenimentoIntent);
				// The early return skips the notification rebuild, the start counters and
				// startGpsTracking, because they are already set up.
				if(mantenimento && servizioAttivo)
					return START_REDELIVER_INTENT;

				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				Intent intentForeground = new Intent(this, Main.class);
				intentForeground.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intentForeground, 0);
				builder.setSmallIcon(R.drawable.notificabackverde)
						.setContentTitle(getString(R.string.notification_background_title))
						.setContentText(getString(R.string.notification_background_content_tutto_ok))
						.setContentInfo("")
						.setTicker(getString(R.string.notification_background_ticker))
						.setLights(Color.GREEN, 500, 5000)
						.setContentIntent(pendingIntent)
						.setAutoCancel(true);
				Notification notification = builder.build();
				startForeground(myServiceForegroundID, notification);
				backgroundNotificationTime = System.currentTimeMillis();
				// Turns the new green notification red straight away if there is no fix yet.
				checkFix();
			}
			else
			{
				// Removes the foreground notification when background mode is off.
				stopForeground(true);
			}
		}
		else
		{
			prefs.edit().putInt("numeroapertureservizioconintentnullo", prefs.getInt("numeroapertureservizioconintentnullo", 0) + 1).commit();
		}
		servizioAttivo = true;
		prefs.edit().putInt("numeroapertureservizio", prefs.getInt("numeroapertureservizio", 0) + 1).commit();
		startGpsTracking();
		return START_REDELIVER_INTENT;
	}

	/**
	 * cancella il riavvio periodico del servizio
	 */
	public void eliminaMantenimento()
	{
		// Intent matching ignores extras, so this intent with the same request code finds the
		// alarm armed in onStartCommand; both the PendingIntent and the alarm are cancelled.
		Intent mantenimentoIntent = new Intent(this, CoreService.class);
		PendingIntent pendingMantenimentoIntent = PendingIntent.getService(this, ID_PENDING_INTENT_MANTENIMENTO, mantenimentoIntent, 0);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		pendingMantenimentoIntent.cancel();
		alarmManager.cancel(pendingMantenimentoIntent);
	}

	/**
	 * visualizza la segnalazione di una determinata postazione
	 */
	private void visualizzaSegnalazione()
	{
		// -1 and false are the "hide" values the UI receives for the image, limit and distance.
		int segnalazioneImmagineSinistra = -1;
		boolean segnalazioneZonaTutor = false;
		int segnalazioneLimite = -1;
		int segnalazioneDistanza = -1;

		//settaggi suono
		int suonoPostazione  = 0;
		int suonoLimite = 0;
		int suonoAvvisoPostazione = R.raw.avvisopostazione;
		int suonoAttenzione = R.raw.attenzione;

		// Called only when postazioniRilevanti is not empty.
		Postazione post = postazioniRilevanti.get(0);

		if (ProjectConsts.postazioniTipiStringhe.containsKey(post.tipo)) 
		{
			//i limiti sono in km/h: velocità e media in miglia orarie vanno convertite
			double fattoreKmH = prefs.getBoolean("isInKmH", true) ? 1 : 1.609344f;
			// The beeps stop when the speed is back under the limit, the limit is missing, the
			// point has changed, or the mean is under the limit on a type 4 point.
			if ( (velocita * fattoreKmH <= post.limite || post.limite <= 0 || post.id != idPostazioneCorrente 
					|| ( (post.tipo == 4 && velMedia * fattoreKmH <= post.limite) ) ) && soundWarningTimer.isStarted())
				soundWarningTimer.stop();
			
			// The beeps start when the instant speed (or the mean on type 4) is above a positive
			// limit, for types other than 8 and 9. For example, 40 mph is 64.4 km/h, which is
			// above a limit of 50.
			if ( ( (velocita * fattoreKmH > post.limite) || ( post.tipo == 4 && velMedia * fattoreKmH > post.limite ) ) && post.limite > 0 && post.tipo != 8 & post.tipo != 9 && !soundWarningTimer.isStarted())
			{
				// With sound off the timer still runs, so the warning animation keeps firing
				// silently.
				if(!prefs.getBoolean("suono",true)) soundWarningSuono = 0;
				else soundWarningSuono = R.raw.beep6;
				
				// Starts with no delay, so the first beep is immediate.
				soundWarningTimer.start(0, SOUNWARNINGINTERVAL);
			}
			
			
			// definisco la distanza
			if(post.tipo != 4 && post.tipo != 8 && post.tipo != 10)
				segnalazioneDistanza = Math.round(post.distanza/5)*5;

			// definisco le cose specifiche da visualizzare da nascondere
			if(post.tipo != 8 && post.tipo != 9 && post.tipo != 10)
				if(post.limite>0) segnalazioneLimite = post.limite;
			// definisco le cose nascoste/visualizzate e l'immagine e la distanza in metri
			if(post.tipo == 4) segnalazioneZonaTutor = true;
			
			//flag per vedere se devo cercare di generare la voce per la velocità
			int flagVoceVelocita = 0;

			// Types not listed keep image -1 and no voice; flagVoceVelocita marks the types whose
			// limit is also spoken.
			switch (post.tipo) {

			case 1 :// autovelox fisso
				segnalazioneImmagineSinistra= R.drawable.segnalazioneautoveloxfisso;
				suonoPostazione = R.raw.autoveloxfisso;
				flagVoceVelocita = 1;
				break;

			case 6 :// autovelox  mobile
				segnalazioneImmagineSinistra= R.drawable.segnalazioneautoveloxmobile2;
				suonoPostazione = R.raw.autoveloxmobile;
				flagVoceVelocita = 1;
				break;

			case 7 :// box semipermanenti
				segnalazioneImmagineSinistra= R.drawable.segnalazioneautoveloxfisso;
				suonoPostazione = R.raw.autoveloxfisso;
				flagVoceVelocita = 1;
				break;

			case 9 :// sorpassometri
				segnalazioneImmagineSinistra= R.drawable.segnalazionesorpassometro;
				suonoPostazione = R.raw.sorpassometro;
				break;

			case 2: // controllo tutor inizio
				segnalazioneImmagineSinistra= R.drawable.segnalazionetutorinizio;
				suonoPostazione = R.raw.controllotutor;
				flagVoceVelocita = 1;
				// Arms the speed reset once the device comes closer than minDistanzaResetVel; the
				// reset happens on leaving the point.
				if(post.distanza < minDistanzaResetVel)
					resetVel = true;
				break;

			case 4: // zona tutor a velocita media inizio
				segnalazioneImmagineSinistra= R.drawable.segnalazionetutorinizio;
				suonoPostazione = R.raw.stradaconcontrollotutor;
				flagVoceVelocita = 1;
				break;

			case 3: // controllo tutor fine
				segnalazioneImmagineSinistra= R.drawable.segnalazionetutorfine;
				suonoPostazione = R.raw.finetutor;
				break;

			case 8: // zone pericolose
				segnalazioneImmagineSinistra= R.drawable.segnalazionepericolo;
				suonoPostazione = R.raw.seisuunastradapericolosa;
				break;

			case 10: // zona con problemi di traffico
				segnalazioneImmagineSinistra= R.drawable.segnalazionecoda;
				break;

			case 5: // semaforo
				segnalazioneImmagineSinistra= R.drawable.segnalazionesemaforo;
				suonoPostazione = R.raw.semaforo;
				flagVoceVelocita = 1;
				break;

			case 12: // casistica superiore (sistema)
				segnalazioneImmagineSinistra= R.drawable.segnalazioneautoveloxfisso;
				suonoPostazione = R.raw.autoveloxfisso;
				flagVoceVelocita = 1;
				break;

			case 20: // vergilius
				segnalazioneImmagineSinistra= R.drawable.segnalazionevergilius;
				suonoPostazione = R.raw.controllovergilius;
				flagVoceVelocita = 1;
				if(post.distanza < minDistanzaResetVel)
					resetVel = true;
				break;

			case 19: // celeritas
				segnalazioneImmagineSinistra= R.drawable.segnalazioneceleritas;
				suonoPostazione = R.raw.controlloceleritas;
				flagVoceVelocita = 1;
				if(post.distanza < minDistanzaResetVel)
					resetVel = true;
				break;
			}

			genericBundle = new Bundle();
			genericBundle.putInt(BOUNDLE_SEGNALAZIONE_IMMAGINE_SINISTRA, segnalazioneImmagineSinistra);
			genericBundle.putBoolean(BOUNDLE_SEGNALAZIONE_ZONA_TUTOR, segnalazioneZonaTutor);
			genericBundle.putInt(BOUNDLE_SEGNALAZIONE_LIMITE, segnalazioneLimite);
			genericBundle.putInt(BOUNDLE_SEGNALAZIONE_DISTANZA,	segnalazioneDistanza);
			boolean isSocial = false;
			// Points from both the remote list and the user's own database list carry negated ids,
			// so both are flagged here.
			if(post.id< 0)
				isSocial = true;
			genericBundle.putBoolean(BOUNDLE_SEGNALAZIONE_SOCIAL_VALUE, isSocial);
			//invia il valore di segnalazione 
			sendToUI(MSG_SEGNALAZIONE, genericBundle);

			//nuova postazione incontrata: la registro e riproduco gli avvisi sonori
			if(post.id != idPostazioneCorrente)
			{
				if(post.id > 0)
				{
					Main.logWrite(TAG, "MODIFICA_POST AGGIUNGO POSTAZIONE");
					dbAdapterMP.addPostazioneIncontrata(post.id);
				}
				if(flagVoceVelocita == 1)
				{
					// Only the listed limits have a voice clip; any other value gives 0 (silence).
					switch (post.limite) {
					case 20: suonoLimite = R.raw.limitevelocita20; break;
					case 30: suonoLimite = R.raw.limitevelocita30; break;
					case 40: suonoLimite = R.raw.limitevelocita40; break;
					case 50: suonoLimite = R.raw.limitevelocita50; break;
					case 60: suonoLimite = R.raw.limitevelocita60; break;
					case 70: suonoLimite = R.raw.limitevelocita70; break;
					case 80: suonoLimite = R.raw.limitevelocita80; break;
					case 90: suonoLimite = R.raw.limitevelocita90; break;
					case 100: suonoLimite = R.raw.limitevelocita100; break;
					case 110: suonoLimite = R.raw.limitevelocita110; break;
					case 120: suonoLimite = R.raw.limitevelocita120; break;
					case 130: suonoLimite = R.raw.limitevelocita130; break;
					case 140: suonoLimite = R.raw.limitevelocita140; break;
					default: suonoLimite = 0; break;
					}
				}
				if(!prefs.getBoolean("suono",true)) suonoAvvisoPostazione = 0;
				// Voice needs both the preference and the purchase; the opening beep depends only
				// on the "suono" preference.
				if(!prefs.getBoolean("voce",true) || !isPurchasedVoce){suonoAttenzione = 0;suonoPostazione = 0; suonoLimite = 0;}

				suonoSegnalazione = new SequenzaSuoni(this,suonoSegnalazione,SequenzaSuoni.MOD_BLOCCA_PRECEDENTE );
				suonoSegnalazione.playSounds(suonoAvvisoPostazione,suonoAttenzione,suonoPostazione,suonoLimite); //ci vuole un po di tempo
			}
			// Set after the id comparison above, so the next fix on the same point skips the
			// sounds.
			idPostazioneCorrente = post.id;
			tipoPostazioneCorrente = post.tipo;
		}
	}

	/**
	 * invia un messaggio all'attivita principale
	 * @param resultCode
	 * @param resultData
	 */
	private void sendToUI(int resultCode, Bundle resultData){

		// Messages are dropped while no activity has attached a receiver.
		if (receiver != null)
			receiver.send(resultCode, resultData);
	}
	
	private void sendToMap(int resultCode, Bundle resultData){

		if (mapReceiver != null)
			mapReceiver.send(resultCode, resultData);
	}

	/**
	 * richiedi conferma postazioni peidnenti
	 *
	 */
	private void richiediConferma(){
		// Sends the id of the point just left and the current heading, which may be -1.
		genericBundle = new Bundle();
		genericBundle.putInt(BOUNDLE_CONFERMA_ID_POSTAZIONE, idPostazioneCorrente);
		genericBundle.putInt(BOUNDLE_CONFERMA_VERSO, (int)verso);
		sendToUI(MSG_CHIEDI_CONFERMA_POSTAZIONE, genericBundle);
	}

	/**
	 * attiva o disattiva il timer per il social Autovelox
	 */
	public void activeSocialAutovelox(){
		//seguendo il valore del preference attiva o disattiva social Autovelox
		socialAutovelox = prefs.getBoolean("socialv3", false);
		// Public so it can be called again when the preference changes; turning it off also
		// empties the remote list.
		if(socialAutovelox)
		{
			if (!myTimerHttp.isStarted())
				myTimerHttp.start(0,HTTPSCANNINGINTERVAL);
		}
		else
		{
			if (myTimerHttp.isStarted())
				myTimerHttp.stop();
			postazioniHttp = new ArrayList<Postazione>();

		}
	}

	/**
	 * Dispatches on the id each MyTimer was built with; nothing runs after an init failure,
	 * because the databases may not exist.
	 */
	@Override
	public void onMyTimeSignal(int timerId) 
	{
		if(!serviceOnCreateError){
			Cursor postazioniCaricate = null;
			Cursor postazioniCaricateMP = null;
			switch (timerId) 
			{
			case TIMERIDCARICAPUNTI: 
				try {
					// Reopens the connections that may have been closed between ticks.
					if( !dbAdapter.isOpen())
						dbAdapter.open();
					if(!dbAdapterMP.isOpen())
						dbAdapterMP.open();
					// Both queries are centred on the current position, passed as strings.
					postazioniCaricate = dbAdapter.loadPostazioni(String.valueOf(latitudine), String.valueOf(longitudine), dbAdapterMP.loadStringPostazioniMie());
					postazioniCaricateMP = dbAdapterMP.loadPostazioniMie(String.valueOf(latitudine), String.valueOf(longitudine));
					postazioni = new ArrayList<Postazione>();
					int k = 0;
					while (postazioniCaricate.moveToNext()) 
					{	
						k++;
						//crea l'arrayList, ho bisogno dei seguenti parametri per ogni postazione
						Postazione postazione = new Postazione(
								postazioniCaricate.getInt(postazioniCaricate.getColumnIndex("_id")),
								 postazioniCaricate.getDouble(postazioniCaricate.getColumnIndex("LATITUDE")),
								postazioniCaricate.getDouble(postazioniCaricate.getColumnIndex("LONGITUDE")),
								postazioniCaricate.getInt(postazioniCaricate.getColumnIndex("LIMITE")),
								 postazioniCaricate.getInt(postazioniCaricate.getColumnIndex("TIPO")),
								 postazioniCaricate.getInt(postazioniCaricate.getColumnIndex("VERSO")),
								 1,
								 postazioniCaricate.getString(postazioniCaricate.getColumnIndex("DESCRIZIONE"))
								);							
						postazioni.add(postazione);
					}
					k = 0;
					while (postazioniCaricateMP.moveToNext()) 
					{
						k++;
						//crea l'arrayList, ho bisogno dei seguenti parametri per ogni postazione
						Postazione postazione = new Postazione(
								-postazioniCaricateMP.getInt(postazioniCaricateMP.getColumnIndex("_id")),
								 postazioniCaricateMP.getDouble(postazioniCaricateMP.getColumnIndex("Lat")),
								postazioniCaricateMP.getDouble(postazioniCaricateMP.getColumnIndex("Lng")),
								postazioniCaricateMP.getInt(postazioniCaricateMP.getColumnIndex("Limite")),
								 postazioniCaricateMP.getInt(postazioniCaricateMP.getColumnIndex("Type")),
								postazioniCaricateMP.getInt(postazioniCaricateMP.getColumnIndex("Verso")),
								postazioniCaricateMP.getInt(postazioniCaricateMP.getColumnIndex("SensoMarcia")),
								postazioniCaricateMP.getString(postazioniCaricateMP.getColumnIndex("Descrizione"))
								);	
						postazioni.add(postazione);
					}
					postazioniCaricateMP.close();
					postazioniCaricate.close();
					
					Postazione post;
					
					// Each reload clears the map layer and resends every point with a known type.
					sendToMap(MSG_CANCELLA_TUTTE_POSTAZIONI,null);
					Iterator<Postazione> iterator = postazioni.iterator();
					while (iterator.hasNext()) {
						post = iterator.next();
						if(ProjectConsts.postazioniTipiStringhe.containsKey(post.tipo))
						{
							genericBundle = new Bundle();
							genericBundle.putDouble("latitudine", post.latitudine);
							genericBundle.putDouble("longitudine",post.longitudine);
							genericBundle.putInt("tipo_postazione", post.tipo);
							genericBundle.putInt("limite", post.limite);
							sendToMap(MSG_INSERT_POSTAZIONE, genericBundle);
						}
					}
				}catch (Exception e) 
				{
					// Any failure sets the flag so the next onCreate reinitializes the database,
					// and tells the UI.
					MyReportSender.sendCustomLog(this,1,"tabella_postazioni_non_trovata",Log.getStackTraceString(e),"");
					prefs.edit().putBoolean("primaaperturadbv3", true).commit();
					sendToUI(MSG_ERRORE_INIZIALIZZAZIONE, Bundle.EMPTY);
				}

				// l'id delle postazioni caricate è quello del db, le mie postazioni hanno l'id negativo

				break;
			case TIMERIDCARICAPUNTIHTTP: 
				// Numbers the request so that stale replies can be discarded in onHttpResponse.
				numeroRichiestaPostazioniHttp++;
				HashMap<String, String> data = new HashMap<String, String>();
				data.put("command", "pdi-get_dynamicPDI");
				data.put("device_command", "1");
				data.put("UDID", prefs.getString("UDID", ""));
				data.put("idApp", "YOUR_APP_ID");
				data.put("lat", String.valueOf(latitudine));
				data.put("lng", String.valueOf(longitudine));
				// The request carries its number, which comes back as the second argument of
				// onHttpResponse.
				AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(numeroRichiestaPostazioniHttp,data,this);
				String[] urls = new String[] {"http://api.example/device"};
				asyncHttpRequest.execute(urls);
				break;
			case TIMERIDWARNINGSOUND: 
				// Each warning tick triggers the UI animation together with the beep.
				sendToUI(MSG_START_ANIMATION_WARNING, Bundle.EMPTY);
				//se prima aveva chiesto a qualche altro sound di stopparsi, non facciamo ricominciare
				suonoWarning  = new SequenzaSuoni(this,suonoSegnalazione,SequenzaSuoni.MOD_NON_AVVIARE );
				suonoWarning.playSounds(soundWarningSuono); //ci vuole un po di tempo
				break;
			default: break;
			}
		}
	}
	/**
	 * The first character is a status code. "1" is followed by one separator character and six
	 * lines of '_'-separated fields (ids, latitudes, longitudes, types, headings, limits); "2"
	 * empties the list; anything else is ignored.
	 */
	public void onHttpResponse(Object result, int numeroRispostaPostazioniHttp) 
	{
		if(numeroRispostaPostazioniHttp>ultimoNumeroRispostaPostazioniHttp )
		{
			String postazioniString;
			String[] vettori;
			// An empty reply returns without advancing the counter, so a later reply can still
			// apply.
			if(result.toString().length()>0)
			{
				String[] ids;
				String[] lats;
				String[] lngs;
				String[] tipi;
				String[] versi;
				String[] limiti;
				// Codes 1 and 2 discard the old remote list before any parsing.
				if(result.toString().substring(0, 1).equals("1") || result.toString().substring(0, 1).equals("2"))
					postazioniHttp = new ArrayList<Postazione>();
				if(result.toString().substring(0, 1).equals("1"))
				{
					try
					{
						postazioniString = result.toString().substring(2);
						vettori = postazioniString.split("\n");
						ids = vettori[0].split("_");
						lats = vettori[1].split("_");
						lngs = vettori[2].split("_");
						tipi = vettori[3].split("_");
						versi = vettori[4].split("_");
						limiti = vettori[5].split("_");
					}catch(IndexOutOfBoundsException e)
					{
						//risposta senza le sei righe dell'elenco: nessuna postazione leggibile
						ids = lats = lngs = tipi = versi = limiti = new String[0];
					}
					int i=0;
					// Each id token loses its first character and is negated; a token with 12
					// after that character becomes -12. A bad or missing field skips only that
					// entry.
					for(String id:ids)
					{
						try
						{
							Postazione postazione = new Postazione(
									-Integer.parseInt(id.substring(1)),
									Double.parseDouble(lats[i]),
									Double.parseDouble(lngs[i]),
									Integer.parseInt(limiti[i]),
									Integer.parseInt(tipi[i]),
									Integer.parseInt(versi[i]),
									1,
									""
									);	
							postazioniHttp.add(postazione);
						}catch(Exception e)
						{

							e.printStackTrace();
						}
						i++;
					}
					
					Postazione post;
					
					// Refreshes the map's social layer with every parsed point whose type is
					// known.
					sendToMap(MSG_CANCELLA_TUTTE_POSTAZIONI_SOCIAL,null);
					Iterator<Postazione> iterator = postazioniHttp.iterator();
					while (iterator.hasNext()) {
						post = iterator.next();
						if(ProjectConsts.postazioniTipiStringhe.containsKey(post.tipo))
						{
							genericBundle = new Bundle();
							genericBundle.putDouble("latitudine", post.latitudine);
							genericBundle.putDouble("longitudine",post.longitudine);
							genericBundle.putInt("tipo_postazione", post.tipo);
							genericBundle.putInt("limite", post.limite);
							sendToMap(MSG_INSERT_POSTAZIONE_SOCIAL, genericBundle);
						}
					}	
				}
				else if(result.toString().substring(0, 1).equals("2"))
				{
					
				}
				else return;
			}
			else return;
			// Only replies with codes 1 and 2 advance the counter.
			ultimoNumeroRispostaPostazioniHttp = numeroRispostaPostazioniHttp;
		}
	}
	@Override
	public void onHttpResponseSeparateThread(Object result, int numeroRispostaPostazioniHttp) {
		
	}
	@Override
	public void onHttpRequestPreExecute(int numeroRispostaPostazioniHttp) {
		
	}
}
