/*
 * Runs in the background, turning Android location fixes into speed figures and warnings about
 * nearby postazioni, which it loads from two local databases and, when the social setting is on,
 * from a server. Each accepted fix updates the speed statistics and sends them to the main screen
 * through a ResultReceiver. It then filters the combined postazioni by distance, heading and a
 * forward cone, and the nearest match drives visualizzaSegnalazione, which shows the signal, plays
 * voice sounds and starts a repeating warning. Three MyTimer instances feed onMyTimeSignal: one
 * reloads database points, one sends HTTP requests whose replies arrive in onHttpResponse, and one
 * repeats the warning beep. onCreate opens the databases and builds the timers, onStartCommand
 * sets the purchase flags, notification and keep-alive alarm before calling startGpsTracking, the
 * first accepted fix starts the timers, and checkFix stops them when the fix is lost.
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
import com.zenlelor.autovelox_project.util.SequenzaSuoniBT;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The CoreService running in background, gets Listener of a location (GPS and Network) and
 * calculate speed and current positions. Then display information using callbacks to the Main Activity
 * using ResultReceiver. It also implements notifications for Foreground Service to not be killed.
 *  */
public class CoreServiceNewSounds extends Service implements MyTimerListener, AsyncHttpRequestListener {

    /**TAG for Logs. */
	public static String TAG = "service";
	
	/**Constants for Updating UI with ResultReceiver. */
	public static final int MSG_GPS_NON_ATTIVO=101,
							MSG_GPS_ATTIVO=102,
							MSG_RICERCA_SEGNALE=103,
							MSG_SCANSIONE=104,
							MSG_SEGNALAZIONE=105,
							MSG_ERRORE_INIZIALIZZAZIONE = 106,
                            MSG_START_ANIMATION_WARNING = 200,
							MSG_SET_VELOCITA = 300,
							MSG_SET_VELOCITA_TO_NULL = 301,
							MSG_CHIEDI_CONFERMA_POSTAZIONE=400,
                            MSG_CANCELLA_TUTTE_POSTAZIONI=504,
                            MSG_CANCELLA_TUTTE_POSTAZIONI_SOCIAL=505,
                            MSG_INSERT_POSTAZIONE=502,
                            MSG_INSERT_POSTAZIONE_SOCIAL=503,
                            MSG_POSIZIONE_ATTUALE=501;
	

	/**
	 * Bundle keys for the MSG_SET_VELOCITA, MSG_SEGNALAZIONE and MSG_CHIEDI_CONFERMA_POSTAZIONE
	 * payloads; the receiving activity must read the values back with these same strings.
	 */
	public static final String  BOUNDLE_VAR_VELOCITA_ISTANTANEA = "vel_istantanea",
								BOUNDLE_VAR_VELOCITA_MAX = "vel_max",
								BOUNDLE_VAR_VELOCITA_MEDIA="vel_media",
								BOUNDLE_SEGNALAZIONE_IMMAGINE_SINISTRA="segnalazione_immagine_sinistra",
								BOUNDLE_SEGNALAZIONE_ZONA_TUTOR="segnalazione_zona_tutor",
								BOUNDLE_SEGNALAZIONE_LIMITE="segnalaione_limite",
								BOUNDLE_SEGNALAZIONE_DISTANZA="segnalaione_distanza",
								BOUNDLE_SEGNALAZIONE_PRIMA_VOLTA="segnalaione_prima_volta",
								BOUNDLE_CONFERMA_ID_POSTAZIONE="id_pdi",
								BOUNDLE_CONFERMA_VERSO="verso";

    /**
     * Set to true in a MSG_SEGNALAZIONE bundle when the signalled postazione has a negative id,
     * which covers the rows from dbAdapterMP and the server entries, since both are stored
     * negated.
     */
    public static final String BOUNDLE_SEGNALAZIONE_SOCIAL_VALUE ="segnalazione_social_value";
	
	/**Http Scaninning Interval of /device POST in miliseconds. */
	public static final int HTTPSCANNINGINTERVAL=120000;
	
	/**Scanning interval of local postazioni in miliseconds. */
	public static final int SCANNINGINTERVAL=60000;
	
	/**First starting delay of Http Scanning in miliseconds. */
	public static final int SCANNINGDELAY=500;
	
	/**Repeat interval of the warning sound in miliseconds. */
	public static final int SOUNWARNINGINTERVAL=1000;

	/**IDs of Postazione Timer for ON/OFF . */
	public static final int TIMERIDCARICAPUNTI=1,
							TIMERIDCARICAPUNTIHTTP=2,
							TIMERIDWARNINGSOUND=3;

	/**Boolean to see if GPS is got as fixed location. */
	public static boolean isGPSFix = false;
	
	/**
	 * Written by startGpsTracking on each call: true when the GPS provider is enabled, false
	 * otherwise.
	 */
	public static boolean isGPSActive=true; 
	
	/**Boolean to see if Bluetooth Headphone is Active. */
	public static boolean bluetoothActive=false; 
	
	/**Request code for enabling Bluetooth. */
	private static final int REQUEST_ENABLE_BT = 1;
	
	/**
	 * Fixes with an accuracy radius above 500 still move the map marker and
	 * latitudine/longitudine, but they never reach the speed statistics or the postazioni scan; a
	 * value of exactly 500 passes.
	 */
	private int MIN_ACCURACY=500; 

	
	/**
	 * Set when opening the databases throws in onCreate. It makes onMyTimeSignal skip all timer
	 * work, makes onDestroy skip closing dbAdapter, and is reported by setReceiver once a receiver
	 * exists.
	 */
	private boolean serviceOnCreateError;
	
	/**Takes the current speed velocita in Km/h or Mi/h. */
	private double velocita, velocita2;
	
	/**Current lat & long. */
	public static double latitudine = 40.420448303222656;
	/**
	 * Static and shared: onCreate resets both to 0, and every location not dropped by the network
	 * filter overwrites them. They are the centre of the database and HTTP queries and the origin
	 * of the cartesian projection in chekPostazione.
	 */
	public static double longitudine = -3.696593999862671;
	
	/**Takes the current verso and velMax and velMedia. velMax is max value of all velocita catched.
	 * velMedia is average of all velocita. locationNumber is number of locations considered. */
	private float verso, verso2, velMax, velMedia;
	
	/**Current location coming from GPS. */
	private Location tempLocation,lastLoc;
	
	/**ArrayList of the last ten GPS locations. */
	private ArrayList<Location> tenLocation;
	
	/**Get last 10 locations. */
	public ArrayList<Location> getTenLocation() {
		// Returns the field itself, so a caller sees later fixes as they rotate through the list.
		return tenLocation;
	}

    /**SharedPreferences object. */
    private SharedPreferences prefs;

    /**Sound file for the speed warning. */
	private String  soundWarningSuono;
	
	/**ArrayList of postazioni. */
	ArrayList<Postazione> postazioni, postazioniRilevanti, postazioniHttp;

	/**Sequenza of sounds for Bluetooth. */
	SequenzaSuoniBT suonoWarning, suonoSegnalazione;

	/**Timers. */
	private MyTimer myTimer,// timer for loading postazioni from the local DB.
					myTimerHttp, // timer for loading social postazioni from the server.
					soundWarningTimer;

	/**MyDBAdapter to save Autovelox to Local DataBase. */
	private CryptoDbAdapter dbAdapter;
	/**
	 * Second database adapter. Its loadPostazioniMie rows become postazioni with negated ids, and
	 * it records each positive-id postazione that is signalled for the first time.
	 */
	private DbAdapterModificaPostazioni dbAdapterMP;
    
	//Receivers.
	ResultReceiver receiver=null, mapReceiver=null;
	
	//Used for Alarm Manager to keep Service Running.
	
	int PERIODO_MANTENIMENTO = 120, 
		ID_PENDING_INTENT_MANTENIMENTO = 0;
	
	/**
	 * Shared by startForeground and updateBackgroundNotification, so each status update replaces
	 * the foreground notification instead of adding another.
	 */
	private int myServiceForegroundID=1234;
	
	/**Listeners are registered or not. */
	private boolean listenersRegistrati=false;
	
	/**Location number 0 initially. */
    private int locationNumber, 
    			angoloRicerca = 20, 
    			distanzaRicerca = 200,
    			idPostazioneCorrente=0,
    			tipoPostazioneCorrente=0, 
                numeroRichiestaPostazioniHttp = 0,
                ultimoNumeroRispostaPostazioniHttp = 0;
    
    /**
     * The purchase flags are set in onStartCommand from intent extras. They gate tipi 6, 7, 8 and
     * 9 in chekPostazione and the voice sounds in visualizzaSegnalazione; haPostazioneCorrente is
     * true while the last scan found at least one relevant postazione.
     */
    private boolean socialAutovelox = false,
                    isPurchasedAutoveloxMobili=false,
                    isPurchasedZonePericolose=false,
                    isPurchasedSorpassometri=false,
                    isPurchasedBoxSemipermanenti=false,
                    isPurchasedVoce=false,
                    isPurchasedMappa=false,
                    haPostazioneCorrente = false;
	
	/**Current Bundle to be sent to Main Activity. */
	private Bundle genericBundle;
	
	/**
	 * Handed out by onBind so a local client can call public methods such as setReceiver and
	 * resetVel directly on this instance.
	 */
	private final IBinder mBinder = new LocalBinder();
	
	/**Start and Stop Activity State. */
    boolean servizioAttivo=false, backgroundState=false;
    
    /**
     * mLastLocationMillis is elapsedRealtime at the last location that passed the network filter,
     * and the GPS status listener compares it against 3000 ms. backgroundNotificationTime is fixed
     * when the foreground notification is first built and reused as its "when", so later updates
     * keep the original timestamp.
     */
    long mLastLocationMillis, backgroundNotificationTime;
    
    /**LocationManager. */
    private LocationManager lm;

	/**Begin Methods */
	
	public class LocalBinder extends Binder {
        /**
         * Lets a bound client get this running service instance without going through IPC.
         */
        public CoreServiceNewSounds getService() {
            return CoreServiceNewSounds.this;
        }
    }
	
	/**Override onCreate, sets timers, sound sequences and DB Adapters. */
	public void onCreate() {
		
		// Called once per service instance, before any onStartCommand or onBind.
		super.onCreate();
		
		// A placeholder Location with an empty provider name.
		Location emptyLocation = new Location("");
		// The list holds ten references to the same empty Location. Each accepted GPS fix calls
		// remove(0) and then add, so the size stays at ten and the newest fix is always last.
		tenLocation = new ArrayList<Location>(Arrays.asList(emptyLocation, emptyLocation, emptyLocation, emptyLocation, emptyLocation, emptyLocation, emptyLocation, emptyLocation, emptyLocation, emptyLocation));
		
		// The initial sound sequences; visualizzaSegnalazione and the warning timer later replace
		// them with new sequences built from the previous suonoSegnalazione.
		this.suonoWarning=new SequenzaSuoniBT(this);
		this.suonoSegnalazione=new SequenzaSuoniBT(this);

        //obtain the instance for SharePreferences object.
        prefs = getSharedPreferences("AutoveloxPref", MODE_PRIVATE);

		// Any exception while opening either adapter skips the rest of this block, leaves the
		// service running in error mode, and reports the stack trace.
		try {
            // The "primaaperturadbv3" flag is passed in here, set to false only after both
            // adapters open without an exception, and forced back to true in the catch, so a
            // failed start is treated as a first opening next time.
            dbAdapter = CryptoDbAdapter.getInstance(this, prefs.getBoolean("primaaperturadbv3", true));
			dbAdapter.open();
			if(!dbAdapter.isOpen()){
				Main.logWrite(TAG, " DB NOT OPEN");
			}
            dbAdapterMP = DbAdapterModificaPostazioni.getInstance(this);
            if(!dbAdapterMP.isOpen()){
                Main.logWrite(TAG, " DB NOT OPEN");
            }
            // commit writes synchronously, so the flag is on disk before any timer queries the
            // database.
            prefs.edit().putBoolean("primaaperturadbv3", false).commit();
		}
		catch (Exception e) {
            //send exception to developers.
            MyReportSender.sendCustomLog(this, 1, "dbadapter_init_in_coreservice", Log.getStackTraceString(e), "");
            //hard reset the sharepref state.
            Main.logWrite(TAG, " errore nell'apertura del db metto prima apertura a true");
            // Reset so the next onCreate passes true to CryptoDbAdapter.getInstance again.
            prefs.edit().putBoolean("primaaperturadbv3", true).commit();
            //error of starting service in OnCreate.
            serviceOnCreateError=true;
		}
		
		//initial values for locationNumber, velMedia, velocita,...
		locationNumber=0;
		// The running mean and maximum start from zero; onBind may overwrite them with values
		// saved by the previous client.
		velMedia=0;
		velMax=0;
		velocita=0;
		velocita2=0;
		// A verso of -1 means no known direction, which makes chekPostazione accept points by
		// distance alone.
		verso=-1;
		latitudine=0;
		longitudine=0;
		verso2=-1;
		
		//initialize postazioni, postazioniHttp Arrays, Timers for signal scanning.
		postazioni = new ArrayList<Postazione>();
		postazioniHttp = new ArrayList<Postazione>();
		// The local timer is only created here; the first accepted fix in onLocationChanged starts
		// it, and checkFix stops it when the fix is lost.
		myTimer = new MyTimer(TIMERIDCARICAPUNTI);
		myTimer.addListener(this);
		
		//Timer http for http scanning
		myTimerHttp = new MyTimer(TIMERIDCARICAPUNTIHTTP);
		// The server timer is started by activeSocialAutovelox or by the first accepted fix, but
		// only while socialAutovelox is true.
		myTimerHttp.addListener(this);
		
		//timer waring sounds
		soundWarningTimer = new MyTimer(TIMERIDWARNINGSOUND);
		// Started by visualizzaSegnalazione when the speed exceeds a limit; each tick fires
		// TIMERIDWARNINGSOUND in onMyTimeSignal.
		soundWarningTimer.addListener(this);
		
		//active Social Autovelox.
		activeSocialAutovelox();
	};
	
	/**
	 * @param res: Activity of Main to pass Callbacks.
	 * Activity sets Callback Main MainActivity to send informations back.
	 */
	public void setReceiver(ResultReceiver res){
		//set receiver from Main.
		receiver=res;
		//If error occurs during creation,
        //inform MainActivity error of initialization MSG_ERRORE_INIZIALIZZAZIONE
		if(serviceOnCreateError){
			// onCreate runs before any receiver is set, so a database error there can only be
			// reported now; sendToUI drops messages while receiver is null.
			sendToUI(MSG_ERRORE_INIZIALIZZAZIONE, Bundle.EMPTY);
		}
		
	};
	
	/**
	 * @param res: Map Activity of Map Main to pass Callbacks.
	 * Activity sets Callback DrawMap MapActivity to send informations of Markers back.
	 */
	public void setMapReceiver(ResultReceiver res){
		//set mapRecevier from Main.
		mapReceiver=res;
        // clear the map, then send every postazione with MSG_INSERT_POSTAZIONE, the social ones with MSG_INSERT_POSTAZIONE_SOCIAL.
        sendToMap(MSG_CANCELLA_TUTTE_POSTAZIONI, null);
		// Rebuilds the map from scratch: the whole local layer is cleared and refilled, then the
		// social layer, so a newly set map receiver shows the current lists.
		for (Postazione post : postazioni) {
			genericBundle=new Bundle();
			genericBundle.putDouble("latitudine", post.latitudine);
			genericBundle.putDouble("longitudine", post.longitudine);
			genericBundle.putInt("tipo_postazione", post.tipo);
			genericBundle.putInt("limite", post.limite);
			sendToMap(MSG_INSERT_POSTAZIONE, genericBundle);
		}
        sendToMap(MSG_CANCELLA_TUTTE_POSTAZIONI_SOCIAL, null);
        for (Postazione post : postazioniHttp) {
            genericBundle=new Bundle();
            genericBundle.putDouble("latitudine", post.latitudine);
            genericBundle.putDouble("longitudine", post.longitudine);
            genericBundle.putInt("tipo_postazione", post.tipo);
            genericBundle.putInt("limite", post.limite);
            sendToMap(MSG_INSERT_POSTAZIONE_SOCIAL, genericBundle);
        }

        // Also pushes the current position to the new map, because getLastKnownLocation ends in
        // onLocationChanged, which sends MSG_POSIZIONE_ATTUALE.
        getLastKnownLocation();
	};
	
	/**
	 * Method to Start GPS Tracking, Look for LocationManager, add Location Listener from Main.
	 * Also look is GPS is active and working or not.
	 */
	
	public void startGpsTracking(){
		// Called from every onStartCommand, so it must tolerate repeated calls.
		Main.logWrite(TAG, " start gps tracking");
		
		// Stored in a field so onDestroy can unregister the listeners; it stays null if this
		// method never ran.
		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		
		// Listeners are registered only while the GPS provider is enabled; network-only devices
		// get just the last known location at the end of this method.
		if ( lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ) {
			// listenersRegistrati prevents a second registration when onStartCommand runs again,
			// for example on each keep-alive alarm.
			if(!listenersRegistrati){
				//location manager
				lm.addGpsStatusListener(gpsStatusListener);					
	            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, myLocListener);
	            // A failure to register for network updates is only printed, so GPS tracking still
	            // goes ahead.
	            try{
	            	if(lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER )){
			            lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, myLocListener);
	            	}	
	            } catch(Exception e) {
	            	e.printStackTrace();
	            }
			    listenersRegistrati=true;
			}
			// Reports the current fix state right away, without waiting for the next satellite
			// event.
			checkFix();	
			isGPSActive=true;
			
		}else{
			// With GPS disabled, nothing is registered here and listenersRegistrati stays false,
			// so a later call can still register once the provider is enabled.
			isGPSActive=false;
			//GPS disabilitato, inform the Main
			sendToUI(MSG_GPS_NON_ATTIVO,Bundle.EMPTY);
		}
		
	   
        // Gives an immediate position whether or not GPS is enabled.
        getLastKnownLocation();
	}
	
	/**
	 * Method to get last Known Location of User and do NOT wait that GPS gets Fixed.
	 * We also add this method in case user do NOT have GPS active.
	 */
	public void getLastKnownLocation(){
		//location manager
        LocationManager lm = ( LocationManager ) getSystemService(Context.LOCATION_SERVICE);

        //getting all enabled providers
        List<String> providers = lm.getProviders(true);
        
        //Location object
        Location l = null;
        
        // Walks the enabled providers from last to first and keeps the fix with the smallest
        // accuracy radius. For example, with gps at 30 m and network at 800 m, the network fix is
        // taken first, and then the gps fix replaces it because 800 > 30.
        for (int i=providers.size()-1; i>=0; i--) {
                // A provider with no last known location is skipped once l is set. If that
                // provider is the first one visited, though, l stays null and the next provider
                // fills it.
                if(l==null || (lm.getLastKnownLocation(providers.get(i))!=null && l.getAccuracy()>lm.getLastKnownLocation(providers.get(i)).getAccuracy())){
                        l=lm.getLastKnownLocation(providers.get(i));
                }
        }
        
        if(l!=null){
                // Feeds the stored fix through the same listener as live updates, so it is
                // filtered and processed the same way.
                myLocListener.onLocationChanged(l);
                Main.logWrite(TAG, " ultima postazione conosciuta: "+l.getLatitude()+l.getLongitude());
        }else{
        	// The fallback uses coordinates saved by onUnbind, or the built-in defaults. Its
        	// accuracy of 1000 is above MIN_ACCURACY, so it only positions the map and
        	// latitudine/longitudine and never starts the timers.
        	Location myLoc = new Location("MYPROVIDER");
        	myLoc.setAccuracy(1000); 
        	myLoc.setLatitude(prefs.getFloat("default_latitude", 40.420450f));
        	myLoc.setLongitude(prefs.getFloat("default_longitude", -3.696594f));
            Main.logWrite(TAG, " ultima postazione conosciuta: NULLA, utilizzo la mia "+myLoc.getLatitude()+myLoc.getLongitude());
        	myLocListener.onLocationChanged(myLoc);
        }
	}
	
	/**
	 * GPS status listener, updates the fix state on satellite status events. */
	private GpsStatus.Listener gpsStatusListener = new GpsStatus.Listener() {
		// Reacts to GPS engine events; only satellite status events change the fix state.
		public void onGpsStatusChanged(int event) {
			
				switch (event) {
			    case GpsStatus.GPS_EVENT_STARTED:
			        Main.logWrite(TAG,"GPS STARTED BY USER");
			        break;
			 
			    case GpsStatus.GPS_EVENT_STOPPED:
			        Main.logWrite(TAG,"GPS STOPPED BY USER");
			        break;
			 
			    case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
			        if (lastLoc != null) {
			            // There is a fix when the last location arrived less than 3000 ms ago.
			            // While lastLoc is still null, isGPSFix keeps its previous value.
			            isGPSFix = (SystemClock.elapsedRealtime() - mLastLocationMillis) < 3000;
			        }
			        // Runs on every satellite status event, so the timers are stopped soon after
			        // fixes stop arriving.
			        checkFix();
			        break;
			    }
			 
		}
	};

    /**
     * Methor for LocationListener *
     * Location Manager Listener with callbacks for Types and Locations differences */
    private LocationListener myLocListener= new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            
        	// Network fixes are ignored while GPS has a fix; fixes from gps or any other provider,
        	// including the fallback from getLastKnownLocation, always go through.
        	if(!location.getProvider().equals("network") || !isGPSFix){
	        	
                // The position is updated before the accuracy check, so even coarse fixes move the
                // map marker and the query centre.
                latitudine=location.getLatitude();
                longitudine=location.getLongitude();
	
                genericBundle = new Bundle();
                genericBundle.putDouble("latitudine", latitudine);
                genericBundle.putDouble("longitudine", longitudine);
                genericBundle.putDouble("direzione", (double) location.getBearing());
                sendToMap(MSG_POSIZIONE_ATTUALE, genericBundle);

                // Recorded for every fix that passes the network filter, whatever its accuracy,
                // and read by the satellite status listener.
                mLastLocationMillis = SystemClock.elapsedRealtime();

                if (location != null) {
                    if(!(location.getAccuracy()>MIN_ACCURACY)){
                        // Network fixes still update the position, but only fixes from other
                        // providers feed the ten-fix window, the speeds and the scan.
                        if(!location.getProvider().equals("network")){

                            tenLocation.remove(0);
                            tenLocation.add(location);

                            // getSpeed is in m/s, and 3.6 converts it to km/h. For example, 25 m/s
                            // gives 90 km/h, and with isInKmH false the division gives about 55.9
                            // mi/h.
                            if(location.hasSpeed()){
                                //velocita istantanea
                                velocita=location.getSpeed()*3.6;

                                if(!prefs.getBoolean("isInKmH", true)){
                                    velocita=velocita/(1.609344f);
                                }

                                //increase number location.
                                locationNumber++;

                                //velocita media
                                velMedia=(float) (velMedia*(locationNumber-1)+velocita)/(locationNumber);

                                //velocita max
                                velMax=Math.max((float) velocita, velMax);

                                //velocita istantanea update va send.
                                genericBundle = new Bundle();

                                // Values are sent as rounded strings; for example, a velocita of
                                // 89.6 is shown as "90".
                                genericBundle.putString(BOUNDLE_VAR_VELOCITA_ISTANTANEA, String.valueOf(Math.round(velocita)));
                                genericBundle.putString(BOUNDLE_VAR_VELOCITA_MAX, String.valueOf(Math.round(velMax)));
                                genericBundle.putString(BOUNDLE_VAR_VELOCITA_MEDIA, String.valueOf(Math.round(velMedia)));
                                sendToUI(MSG_SET_VELOCITA, genericBundle);
                            } else {
                                // A velocita of -1 falls in the lowest search band and fails the
                                // velocita >= 5 test, so chekPostazione accepts points by distance
                                // alone; velMedia and locationNumber are not touched.
                                velocita = -1;
                                //Print No Speed in UI
                                sendToUI(MSG_SET_VELOCITA_TO_NULL, Bundle.EMPTY);
                            }
                            // (360 - bearing + 90) % 360 turns a compass bearing into an angle
                            // counterclockwise from east: bearing 0 gives 90, bearing 90 gives 0
                            // and bearing 180 gives 270. chekPostazione relies on this angle
                            // convention.
                            if(location.hasBearing()){
                                verso=location.getBearing();
                                // TO BE CHECKED se e' verso giusto o inverso! TO DO
                                verso=(360 - verso + 90)%360;
                            }else{
                                verso=-1;
                            }
                            if (lastLoc != null) {
                                // verso2 and velocita2 are derived from the previous accepted fix,
                                // using the same angle conversion and unit setting as verso and
                                // velocita.
                                verso2 = lastLoc.bearingTo(location);
                                verso2=(360 - verso2 + 90)%360;

                                double deltatime=(location.getTime()-lastLoc.getTime())*1000;
                                velocita2 = ((location.distanceTo(lastLoc)/deltatime)*3.6);
                                if(!prefs.getBoolean("isInKmH", true)){
                                    velocita2=velocita2/(1.609344f);
                                }
                            }

                            // Kept for the next fix, for the fix-age test in the status listener
                            // and for saving the default position in onUnbind.
                            lastLoc=location;

                            // The first accepted fix only starts the timers, and the local timer
                            // fires at once with delay 0. Postazioni are scanned on later fixes,
                            // once the first load has filled the list.
                            if (!myTimer.isStarted()) {
                                myTimer.start(0, SCANNINGINTERVAL);
                                // The server timer starts here only if it is not already running
                                // and social mode is on, with the short SCANNINGDELAY.
                                if(!myTimerHttp.isStarted()){
                                    if(socialAutovelox){
                                        myTimerHttp.start(SCANNINGDELAY, HTTPSCANNINGINTERVAL);
                                    }
                                }
                            } else {

                                //search if you have a postazione
                                //set new scanning distance and angle, remove and ad new Postazioni
                                ArrayList<Postazione> tempPostazioni;
                                // A new search band is chosen only while no postazione is current,
                                // so the band used on approach is kept until the point is passed.
                                // For example, 85 km/h gives 400 m and 55 degrees.
                                if(!haPostazioneCorrente){

                                    // The bands are in km/h, so a mi/h speed is converted up first
                                    // and converted back afterwards.
                                    if(!prefs.getBoolean("isInKmH", true)){
                                        velocita=velocita*(1.609344f);
                                    }
                                    if(velocita<30){
                                        distanzaRicerca=100;
                                        angoloRicerca=90;
                                    }else if(velocita>=30 && velocita<70){
                                        distanzaRicerca=250;
                                        angoloRicerca=80;
                                    }else if(velocita>=70 && velocita<110){
                                        distanzaRicerca=400;
                                        angoloRicerca=55;
                                    }else if(velocita>=110 && velocita<140){
                                        distanzaRicerca=600;
                                        angoloRicerca=35;
                                    }else if(velocita>=140){
                                        distanzaRicerca=750;
                                        angoloRicerca=30;
                                    }
                                    if(!prefs.getBoolean("isInKmH", true)){
                                        velocita=velocita/(1.609344f);
                                        // In mi/h mode the radius is turned into yards so that it
                                        // matches postazione.distanza; for example, 400 m becomes
                                        // 437 yards.
                                        distanzaRicerca=(int) (distanzaRicerca/0.9144f);
                                    }	
                                }

                                // A fresh list is built on each scan; visualizzaSegnalazione reads
                                // its first element.
                                postazioniRilevanti = new ArrayList<Postazione>();

                                //Concatenate our local autoveloxes and those downloaded over http
                                tempPostazioni = new ArrayList<Postazione>(postazioniHttp);
                                tempPostazioni.addAll(postazioni);

                                for (Postazione postazione : tempPostazioni) {
                                    tempLocation = new Location("");
                                    tempLocation.setLatitude(postazione.latitudine);
                                    tempLocation.setLongitude(postazione.longitudine);
                                    // Writes the distance and bearing onto the shared Postazione
                                    // objects, in metres or yards to match distanzaRicerca; the
                                    // map and later scans see these values.
                                    postazione.distanza=(int) location.distanceTo(tempLocation);
                                    if(!prefs.getBoolean("isInKmH", true)){
                                        postazione.distanza=(int)(postazione.distanza/0.9144f);
                                    }
                                    // The bearing to the point is converted in the same way as
                                    // verso, so the two angles can be compared.
                                    postazione.angolazione=(360 - location.bearingTo(tempLocation) + 90)%360;
                                    if (chekPostazione(postazione)) {
                                        postazioniRilevanti.add(postazione);
                                    }
                                }

                                // order for minimun distance.
                                Collections.sort(postazioniRilevanti, new PostazioneComparator());

                                // An empty result right after a postazione was current means it
                                // has been passed. A confirmation is requested unless its tipo is
                                // 8, or its tipo is 6 with a positive id.
                                if (postazioniRilevanti.isEmpty()) {
                                    if(haPostazioneCorrente){
                                        if(tipoPostazioneCorrente!=8 && !(tipoPostazioneCorrente==6 && idPostazioneCorrente>0)){
                                            richiediConferma();
                                        }
                                        // resetVel is set by visualizzaSegnalazione when a point
                                        // of tipo 2, 19 or 20 comes within minDistanzaResetVel.
                                        // The statistics are then cleared once, after the point is
                                        // passed, if the "resetvel" setting allows it.
                                        if(prefs.getBoolean("resetvel", true)){
                                            //resettare le velocita nel caso ci si sta allontanando da un tutor o celeritas o vergilius;
                                            if(resetVel){
                                                resetVel=false;
                                                resetVel();
                                            }
                                        }
                                    }
                                    // Clearing the flag lets the next fix pick a new search band,
                                    // and the warning stops once no point is near.
                                    haPostazioneCorrente = false;
                                    if(soundWarningTimer.isStarted()){
                                        soundWarningTimer.stop();
                                    }
                                    sendToUI(MSG_SCANSIONE, Bundle.EMPTY);
                                } else {
                                    // idPostazioneCorrente is not reset when the list empties, so
                                    // coming back to the same point later does not replay its
                                    // sounds.
                                    haPostazioneCorrente=true;
                                    visualizzaSegnalazione();
                                }
                            }
                        }
                    }
                }
            }
        }


		@Override
		public void onProviderDisabled(String provider) {}
		@Override
		public void onProviderEnabled(String provider) {}
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {}

    };
    /**
     * Armed near points of tipo 2, 19 or 20 and used once, after that point is passed.
     */
    private boolean resetVel=false;
    /**
     * Compared with post.distanza, so it is read in metres or yards depending on isInKmH.
     */
    private int minDistanzaResetVel=80;

    /**
     * Updates UI, timers and background notification according to the GPS fix state.
     */
    private void checkFix() {
        // With a fix, only the notification is updated; the timers are restarted by the next
        // accepted fix in onLocationChanged, not here.
        if (isGPSFix) {

            if(backgroundState){
                updateBackgroundNotification(getString(R.string.notification_background_content_tutto_ok), R.drawable.notificabackverde, Color.GREEN);
            }
        } else {
            // Losing the fix stops all three timers, so the next accepted fix reloads local points
            // at once with delay 0.
            sendToUI(MSG_RICERCA_SEGNALE, Bundle.EMPTY);
            if (myTimer.isStarted()) {
                myTimer.stop();
            }
            if (myTimerHttp.isStarted()) {

                myTimerHttp.stop();
            }
            if(soundWarningTimer.isStarted()){
                soundWarningTimer.stop();
            }
            if(backgroundState){
                updateBackgroundNotification(getString(R.string.notification_background_content_ricerca_gps), R.drawable.notificabackrossa, Color.RED);
            }
        }
    }

    /**
     * Re-posts the notification under myServiceForegroundID, replacing the foreground one; it is
     * called only while backgroundState is true.
     */
    private void updateBackgroundNotification(String contentText, int icon, int lightColor){
        String ns = Context.NOTIFICATION_SERVICE;
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);

        //build notification.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this);
        Intent resultIntent = new Intent(this, Main.class);
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);

        mBuilder.setSmallIcon(icon)
                .setContentTitle(getString(R.string.notification_background_title))
                .setContentText(contentText)
                .setContentInfo("")
                .setTicker(getString(R.string.notification_background_ticker))
                .setLights(lightColor, 500, 5000)        //if you want to blink the device.
                .setContentIntent(resultPendingIntent)
                .setAutoCancel(true);

        Notification notification = mBuilder.build();
        // Keeps the timestamp from when the foreground notification was first shown, so status
        // changes do not reorder it.
        notification.when=backgroundNotificationTime;
        mNotificationManager.notify(myServiceForegroundID, notification);
    }

	/**
	 * Called by the system every time a client starts the service by calling
	 * {@link android.content.Context#startService}, passing it an Intent specifying the service to start.
     * @param intent Calling intent.
     * @param flags flags used.
     * @param startId startId.
     * @return how to restart the Service.
	 */
	public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent only increments a counter in prefs. The purchase flags and the background
        // state then keep their current field values, and tracking still starts.
        if(intent!=null){

            boolean radarPlusPack = intent.getExtras().getBoolean("radar_plus_pack");
            boolean radarPremiumPack = intent.getExtras().getBoolean("radar_premium_pack");
            boolean radarFacebookSubs= intent.getExtras().getBoolean("radar_facebook_subscription");

            // All three packs set the same six flags; without any of them every flag is cleared.
            if(radarPremiumPack){
                isPurchasedAutoveloxMobili=true;
                isPurchasedZonePericolose=true;
                isPurchasedSorpassometri=true;
                isPurchasedBoxSemipermanenti=true;
                isPurchasedVoce=true;
                isPurchasedMappa=true;
            }else if(radarFacebookSubs){
                isPurchasedAutoveloxMobili=true;
                isPurchasedZonePericolose=true;
                isPurchasedSorpassometri=true;
                isPurchasedBoxSemipermanenti=true;
                isPurchasedVoce=true;
                isPurchasedMappa=true;
            }else if(radarPlusPack){
                isPurchasedAutoveloxMobili=true;
                isPurchasedZonePericolose=true;
                isPurchasedSorpassometri=true;
                isPurchasedBoxSemipermanenti=true;
                isPurchasedVoce=true;
                isPurchasedMappa=true;
            }else{
                isPurchasedAutoveloxMobili=false;
                isPurchasedZonePericolose=false;
                isPurchasedSorpassometri=false;
                isPurchasedBoxSemipermanenti=false;
                isPurchasedVoce=false;
                isPurchasedMappa=false;
            }

            // The keep-alive alarm below is scheduled only in background mode.
            backgroundState = prefs.getBoolean("background", false);
            if(backgroundState){
                // The keep-alive alarm sends this service an intent with "mantenimento" set to
                // true. The same purchase extras are copied into it so the flags survive the
                // restart.
                boolean mantenimento = intent.getExtras().getBoolean("mantenimento", false);
                Intent i = new Intent(this, CoreServiceNewSounds.class);
                //set string.
                i.putExtra("radar_plus_pack", radarPlusPack);
                i.putExtra("radar_premium_pack", radarPremiumPack);
                i.putExtra("radar_facebook_subscription", radarFacebookSubs);

                i.putExtra("mantenimento", true);
                PendingIntent pi = PendingIntent.getService(this, ID_PENDING_INTENT_MANTENIMENTO, i, 0);
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(System.currentTimeMillis());
                cal.add(Calendar.SECOND, PERIODO_MANTENIMENTO);
                // A one-shot alarm 120 s ahead; every background onStartCommand sets it again, so
                // the chain continues until eliminaMantenimento cancels it.
                alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pi);

                // A keep-alive tick on a service that is already active returns here and does not
                // rebuild the notification or call startGpsTracking again.
                if(mantenimento && servizioAttivo){
                    return START_REDELIVER_INTENT;
                }

                NotificationCompat.Builder mBuilder =
                        new NotificationCompat.Builder(this);
                Intent resultIntent = new Intent(this, Main.class);
                PendingIntent resultPendingIntent = PendingIntent.getActivity(this, 0, resultIntent, 0);
                resultIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                mBuilder.setSmallIcon(R.drawable.notificabackverde)
                        .setContentTitle(getString(R.string.notification_background_title))
                        .setContentText(getString(R.string.notification_background_content_tutto_ok))
                        .setContentInfo("")
                        .setTicker(getString(R.string.notification_background_ticker))
                        .setLights(Color.GREEN, 500, 5000)        //if you want to blink the device.
                        .setContentIntent(resultPendingIntent)
                        .setAutoCancel(true);

                Notification notification = mBuilder.build();
                // Foreground status keeps the service running in background mode;
                // updateBackgroundNotification later replaces this notification under the same id.
                startForeground(myServiceForegroundID, notification);

                backgroundNotificationTime = System.currentTimeMillis();
                // Updates the new notification's colour and text at once from the current fix
                // state.
                checkFix();

            }else{
                // With background mode off, the foreground notification is removed.
                stopForeground(true);
            }
   
		}
        else{
            prefs.edit()
                    .putInt("numeroapertureservizioconintentnullo",prefs.getInt("numeroapertureservizioconintentnullo", 0)+1)
                    .commit();
        }
        // servizioAttivo becomes true only after the first start, which is what lets a later
        // keep-alive tick return early.
        servizioAttivo=true;
        prefs.edit().putInt("numeroapertureservizio",prefs.getInt("numeroapertureservizio",0)+1).commit();
		startGpsTracking();
		// START_REDELIVER_INTENT asks Android to redeliver the last intent if the service is
		// killed, so the purchase extras come back on restart.
		return START_REDELIVER_INTENT;
	}

    /**
     * Method for removing Mantenimento.
     */
    public void eliminaMantenimento(){
        // Builds a PendingIntent with the same component and request code as the alarm one. Extras
        // are ignored when PendingIntents are matched, so this finds the scheduled alarm.
        Intent i = new Intent(this, CoreServiceNewSounds.class);
        PendingIntent pi = PendingIntent.getService(this, ID_PENDING_INTENT_MANTENIMENTO, i, 0);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Both the PendingIntent and the alarm are cancelled so no later tick restarts the
        // service.
        pi.cancel();
        alarmManager.cancel(pi);
    };

    /**
     * @param resultCode from Handling Message.
     * @param resultData Bundle of data to send.
     * Setting result of Handling Message Codes to MainActivity.
     */
    private void sendToUI(int resultCode, Bundle resultData) {
        // Messages sent before setReceiver, or after the receiver is cleared, are dropped without
        // error.
        if(receiver!=null) {
          receiver.send(resultCode, resultData);
        }
   }

    /**
     * @param resultCode from Handling Message.
     * @param resultData Bundle of data to send to Map, for setting markers etc..
     * Setting result of Handling Message Codes to MapActivity.
     */

    private void sendToMap(int resultCode, Bundle resultData) {
        // Map updates are likewise dropped while no map receiver is set; setMapReceiver resends
        // the full lists.
        if(mapReceiver!=null) {
            mapReceiver.send(resultCode, resultData);
        }
    }
    /**
     * Remove all Listeners when service is destroyed.
     */

    public void onDestroy(){
    	// lm is null if startGpsTracking never ran, and then there is nothing to unregister.
    	if(lm!=null){
    	    lm.removeGpsStatusListener(gpsStatusListener);
            lm.removeUpdates(myLocListener);
    	}
        // Timers are stopped so no tick reaches a destroyed service or closed adapters.
        if(myTimer.isStarted()){
            myTimer.stop();
        }
        if(myTimerHttp.isStarted()){
            myTimerHttp.stop();
        }
        if(soundWarningTimer.isStarted()){
            soundWarningTimer.stop();
        }

        // After an onCreate error, dbAdapter may never have opened, so closing it is skipped.
        if(!serviceOnCreateError){
            if(dbAdapter.isOpen()){
                dbAdapter.close();
            }
        }
        // dbAdapterMP is checked for null because the exception in onCreate may come before it is
        // assigned.
        if(dbAdapterMP!=null && dbAdapterMP.isOpen()){
            dbAdapterMP.close();
        }
        super.onDestroy();
    }
    /**
     * Get Binder.
     * @param intent Intent
     * @return IBinder.
     */
    @Override
    public IBinder onBind(Intent intent) {
        Main.logWrite(TAG, "SERVICE, onbind");
        // Restores the speed statistics saved by onUnbind into Main's general state, so the
        // averages carry over across rebinds.
        if(Main.getGeneralState()!=null){
            Main.logWrite(TAG, "on bind. general state non è nullo");
            velMax=Main.getGeneralState().getFloat("vel_max", 0);
            velMedia=Main.getGeneralState().getFloat("vel_media", 0);
            locationNumber=Main.getGeneralState().getInt("location_number", 0);
            Main.logWrite(TAG, "SERVICE i valori trovati sono: velmedia:"+velMedia+" velmax:"+velMax+" locationNumber:"+locationNumber);
        }
        return mBinder;
    }

    /**
     * On UnBind Activity.
     * @param intent Intent
     */
    public boolean onUnbind(Intent intent){
        Main.logWrite(TAG, "SERVICE, onunbind");
        if(Main.getGeneralState()!=null){
            Main.logWrite(TAG, "SERVICE, onunbind. general state non è nullo");
            // Saves the running statistics so that the next onBind can restore them.
            Main.getGeneralState().putFloat("vel_max", velMax);
            Main.getGeneralState().putFloat("vel_media", velMedia);
            Main.getGeneralState().putInt("location_number", locationNumber);
        }
        // The last accepted fix becomes the fallback used by getLastKnownLocation.
        if(lastLoc!=null){
            prefs.edit().putFloat("default_latitude", (float) lastLoc.getLatitude()).commit();
            prefs.edit().putFloat("default_longitude", (float)lastLoc.getLongitude()).commit();
        }
        return super.onUnbind(intent);
    }
	/**
	 * @param postazione Postazioni in ArrayList
	 * @return true or false whether the current postazione is the right
 	 * filtraggio postazioni soddisfacenti i criteri di distanza, velocità, proiezione angolare */
	private boolean chekPostazione(Postazione postazione) {
		
		// Returns false unless every applicable check below passes.
		boolean posVicina=false;
		//Look if the type is enabled and purchased, or if the pdi is in "Mie Postazioni" or social
		if(Impostazioni.IDPOSTAZIONI.get(postazione.tipo) !=null 
				&& ((prefs.getBoolean(Impostazioni.IDPOSTAZIONI.get(postazione.tipo),true)
								&& !( postazione.tipo==7 && !isPurchasedBoxSemipermanenti)
								&& !( postazione.tipo==6 && !isPurchasedAutoveloxMobili)
								&& !( postazione.tipo==9 && !isPurchasedSorpassometri)
								&& !( postazione.tipo==8 && !isPurchasedZonePericolose))|| postazione.id<=0)
                                ){
			
			//Se la distanza è inferiore a quella della scansione
			if( postazione.distanza <= distanzaRicerca){
                // the angular filter is applied only when moving with a known direction,
                // otherwise the postazione is accepted by distance alone.
                if((velocita>=5) && verso>=0){
                    // A postazione verso of 0 or less means no direction constraint. Otherwise it
                    // must be within 45 degrees of verso, with wrap-around: for example, 350 and
                    // 10 differ by 340, which is above 315, so they match.
                    boolean condizioneVerso=true;
                    if(postazione.verso>0){
                        if (Math.abs(postazione.verso-verso) < 45  || (Math.abs(postazione.verso-verso)) > 315){
                            condizioneVerso=true;
                        }else{
                            condizioneVerso=false;
                        }
                    }
                    if (condizioneVerso) {
                        //proietto la posizione della postazione su un sistema di coordinate cartesiane
                        //con centro nella posizione del telefono.

                        double targetX = (postazione.longitudine - longitudine) * 81000;
                        // Converts the degree offsets to approximate metres with fixed factors of
                        // 111000 per degree of latitude and 81000 per degree of longitude; for
                        // example, 0.001 degrees north is 111 m on targetY.
                        double targetY = (postazione.latitudine - latitudine) * 111000;

                        // verso 0 or 180 would put the perpendicular at 90 or 270, where the
                        // tangent is undefined, so verso is moved by one degree. The change stays
                        // in the field until the next fix overwrites it.
                        if ((verso + 90) == 90 || (verso + 90) == 270) {
                            verso = verso + 1;
                        }
                        // M is the slope of the line through the phone perpendicular to the
                        // direction of travel.
                        double M = Math.tan(((verso + 90) / 180) * Math.PI);

                        // the postazione must be ahead of the line perpendicular to the direction of travel.
                        if ((targetY > M * targetX && verso > 0 && verso < 180)  || (targetY < M * targetX && verso > 180 && verso < 360)){
                            if((Math.abs(postazione.angolazione-verso)<90) || (Math.abs(postazione.angolazione-verso)>270)){
                            }
                            if((verso+angoloRicerca) == 90 || (verso+angoloRicerca) == 270){verso=verso+1;}//per evitare tangente di 90
                            // M1 and M2 are the slopes of the two edges of the search cone at
                            // verso plus and minus angoloRicerca; each is nudged the same way to
                            // avoid a vertical tangent.
                            double M1 = Math.tan((verso+angoloRicerca)/180*Math.PI);
                            if((verso-angoloRicerca)== 90 || (verso-angoloRicerca)== 270){verso=verso+1;}//per evitare tangente di 90
                            double M2 = Math.tan((verso-angoloRicerca)/180*Math.PI);
                            // the postazione must lie between the two lines verso+angoloRicerca and verso-angoloRicerca,
                            // widened by 6 meters.

                            int segno1=-1;
                            // segno1 and segno2 set which side of each edge counts as inside,
                            // depending on whether the edge's normal angle lies between 0 and 180.
                            int s = (int) (verso + 90 + angoloRicerca)%360;
                            if(s>0 && s < 180){
                                segno1=1;
                            }
                            int segno2 = -1;
                            int s2 = (int) (verso + 90 - angoloRicerca)%360;
                            if(s2>0 && s2 < 180){
                                segno2=1;
                            }

                            // y - Mx divided by sqrt(1 + M^2) is the perpendicular distance to the
                            // line, so the 6 * sqrt(1 + M^2) term moves each edge by 6 m. The
                            // point must be inside both moved edges.
                            if((segno1*(targetY -M1*targetX-6*Math.sqrt(1+M1*M1))<0)&&(segno2*(targetY -M2*targetX-6*Math.sqrt(1+M2*M2))>0)){
                                posVicina=true;
                            }
                        }
                    }


                }else{
                    // Below 5 speed units, or with no known direction, the distance test alone
                    // decides.
                    posVicina=true;
                }

			}
		}
		return posVicina;
	};

    /**
     * Resetting Speed calculations value (velMedia,velMax, locationNumber)
     */
    public void resetVel(){
        // Clears the statistics used for the average; onLocationChanged restarts the mean from the
        // next fix with speed.
        locationNumber=0;
        velMedia=0;
        velMax=0;
    }

    /**
     * SendTo Main via Bundle the current Postazione Signal to be shown.
     */
    private void visualizzaSegnalazione() {

        int segnalazioneImmagineSinistra=-1;
        boolean segnalazioneZonaTutor=false;
        int segnalazioneLimite=-1;
        int segnalazioneDistanza=-1;

        // postazioniRilevanti was just checked non-empty and sorted by the caller.
        Postazione post = postazioniRilevanti.get(0);
        //limits are in Km/h: speeds in Mi/h are converted before comparing.
        double fattoreKmH = prefs.getBoolean("isInKmH", true) ? 1 : 1.609344f;

        //if warning timer is started and no longer needed, stop it.
        if((velocita*fattoreKmH<=post.limite || post.limite<=0 || post.id!=idPostazioneCorrente || (post.tipo==4 && velMedia*fattoreKmH<=post.limite))&& soundWarningTimer.isStarted()){
            soundWarningTimer.stop();
        }

        // Tipo 4 also warns when the average speed is over the limit; tipi 8 and 9 and points
        // without a positive limit never warn. The timer is started only if it is not already
        // running.
        if((velocita*fattoreKmH>post.limite || (post.tipo==4 && velMedia*fattoreKmH>post.limite)) && post.limite>0
                && post.tipo!=8
                && post.tipo!=9
                && !soundWarningTimer.isStarted()){
            if(!prefs.getBoolean("suono", true)) {
                // With the sound setting off, the warning still runs and animates, but no beep
                // file is given.
                soundWarningSuono=null;
            } else {
                soundWarningSuono="src/v_italia/assets/beep6.mp3";
            }
            // Starts at once and repeats every SOUNWARNINGINTERVAL ms; each tick runs the
            // TIMERIDWARNINGSOUND branch of onMyTimeSignal.
            soundWarningTimer.start(0, SOUNWARNINGINTERVAL);
        }
            
        if(post.tipo!=4 && post.tipo != 8 && post.tipo!=10){
            // post.distanza / 5 is integer division, so the distance is rounded down to a multiple
            // of 5; for example, 237 and 239 both become 235.
            segnalazioneDistanza=Math.round((post.distanza)/5)*5;
        }

        // A limit of -1 tells the UI to hide the limit for tipi 8, 9 and 10 and for points without
        // a positive limit.
        if(post.tipo!=8 && post.tipo!=9 && post.tipo!=10 && post.limite>0){
            segnalazioneLimite=post.limite;
        }

        if(post.tipo==4){
            segnalazioneZonaTutor=true;
        }
        
        String suonoPostazione=null,
                suonoAvvisoPostazione = "src/v_italia/assets/avvisopostazione.mp3",
                suonoAttenzione = "src/v_italia/assets/attenzione.mp3",
                suonoVelocita=null;
        
        // Picks the picture and voice file per tipo. Tipo 10 has a picture but no voice, and any
        // unlisted tipo keeps -1 and null.
        switch (post.tipo) {
		case 1:
			segnalazioneImmagineSinistra = R.drawable.segnalazioneautoveloxfisso;
			suonoPostazione = "src/v_italia/assets/autoveloxfisso.mp3";
			break;

		case 2:
			segnalazioneImmagineSinistra = R.drawable.segnalazionetutorinizio;
			suonoPostazione = "src/v_italia/assets/controllotutor.mp3";
			break;
			
		case 3:
			segnalazioneImmagineSinistra = R.drawable.segnalazionetutorfine;
			suonoPostazione = "src/v_italia/assets/finetutor.mp3";
			break;
	
		case 4:
			segnalazioneImmagineSinistra = R.drawable.segnalazionetutorinizio;
			suonoPostazione = "src/v_italia/assets/stradaconcontrollotutor.mp3";
			break;
		
		case 5:
			segnalazioneImmagineSinistra = R.drawable.segnalazionesemaforo;
			suonoPostazione = "src/v_italia/assets/semaforo.mp3";
			break;
		case 6:
			segnalazioneImmagineSinistra = R.drawable.segnalazioneautoveloxmobile2;
			suonoPostazione = "src/v_italia/assets/autoveloxmobile.mp3";
			break;
			
		case 7:
			segnalazioneImmagineSinistra = R.drawable.segnalazioneautoveloxfisso;
			suonoPostazione = "src/v_italia/assets/autoveloxfisso.mp3";
			break;
		
		case 8:
			segnalazioneImmagineSinistra = R.drawable.segnalazionepericolo;
			suonoPostazione = "src/v_italia/assets/seisuunastradapericolosa.mp3";
			break;
		
		case 9:
			segnalazioneImmagineSinistra = R.drawable.segnalazionesorpassometro;
			suonoPostazione = "src/v_italia/assets/sorpassometro.mp3";
			break;
			
		
		case 10:
			segnalazioneImmagineSinistra = R.drawable.segnalazionecoda;
			break;
			
		case 12:
			segnalazioneImmagineSinistra = R.drawable.segnalazioneautoveloxfisso;
			suonoPostazione = "src/v_italia/assets/autoveloxfisso.mp3";
			break;
			
		case 19:
			segnalazioneImmagineSinistra = R.drawable.segnalazioneceleritas;
			suonoPostazione = "src/v_italia/assets/controlloceleritas.mp3";
			break;
			
		case 20:
			segnalazioneImmagineSinistra = R.drawable.segnalazionevergilius;
			suonoPostazione = "src/v_italia/assets/controllovergilius.mp3";
			break;
	
				
		default:
			break;
		}
        // "valorizza" is a marker replaced below by the sound for the limit; tipi 2, 19 and 20
        // also arm resetVel once the point is closer than minDistanzaResetVel.
        switch (post.tipo) {
			case 1:case 4:case 6:case 7:case 12:case 5:
				suonoVelocita="valorizza";
				break;
	
			case 19:
				suonoVelocita="valorizza";
                if((post.distanza<minDistanzaResetVel)){
                    resetVel=true;
                }
                break;
            case 20:
                suonoVelocita="valorizza";
                if((post.distanza<minDistanzaResetVel)){
                    resetVel=true;
                }
                    break;
            case 2:
                suonoVelocita="valorizza";
                if((post.distanza<minDistanzaResetVel)){
                    resetVel=true;
                }
                break;
			default:
				suonoVelocita=null;
				break;
			}
        
        genericBundle=new Bundle();
		genericBundle.putInt(BOUNDLE_SEGNALAZIONE_IMMAGINE_SINISTRA, segnalazioneImmagineSinistra);
		genericBundle.putBoolean(BOUNDLE_SEGNALAZIONE_ZONA_TUTOR, segnalazioneZonaTutor);
		genericBundle.putInt(BOUNDLE_SEGNALAZIONE_LIMITE, segnalazioneLimite);
		genericBundle.putInt(BOUNDLE_SEGNALAZIONE_DISTANZA, segnalazioneDistanza);
        boolean isSocial=false;
        // Negative ids are the server and dbAdapterMP entries, both stored negated when loaded.
        if(post.id<0){
            isSocial=true;
        }
        genericBundle.putBoolean(CoreServiceNewSounds.BOUNDLE_SEGNALAZIONE_SOCIAL_VALUE, isSocial);
		// The signal is sent on every scan that finds a point, so the distance shown keeps
		// updating.
		sendToUI(MSG_SEGNALAZIONE, genericBundle);

        //if i haven't sounded that postazione, play the sounds.
        if(post.id!=idPostazioneCorrente){
	        if (post.id > 0) {
	    		Main.logWrite(TAG,"MODIFICA_POST AGGIUNGO POSTAZIONE");
	    		dbAdapterMP.addPostazioneIncontrata(post.id);
	    	}
	        if(suonoVelocita!=null && suonoVelocita.equals("valorizza")){
	        	// Only the listed limits have a sound; any other limit, including 0, leaves
	        	// suonoVelocita null.
	        	switch (post.limite) {
				case 20:
					suonoVelocita="src/v_italia/assets/limitevelocita20.mp3";
					break;
				case 30:
					suonoVelocita="src/v_italia/assets/limitevelocita30.mp3";
					break;
				case 40:
					suonoVelocita="src/v_italia/assets/limitevelocita40.mp3";
					break;
				case 50:
					suonoVelocita="src/v_italia/assets/limitevelocita50.mp3";
					break;
				case 60:
					suonoVelocita="src/v_italia/assets/limitevelocita60.mp3";
					break;
				case 70:
					suonoVelocita="src/v_italia/assets/limitevelocita70.mp3";
					break;
				case 80:
					suonoVelocita="src/v_italia/assets/limitevelocita80.mp3";
					break;
				case 90:
					suonoVelocita="src/v_italia/assets/limitevelocita90.mp3";
					break;
				case 100:
					suonoVelocita="src/v_italia/assets/limitevelocita100.mp3";
					break;
				case 110:
					suonoVelocita="src/v_italia/assets/limitevelocita110.mp3";
					break;
				case 120:
					suonoVelocita="src/v_italia/assets/limitevelocita120.mp3";
					break;
				case 130:
					suonoVelocita="src/v_italia/assets/limitevelocita130.mp3";
					break;
				default:
					suonoVelocita=null;
					break;
				}
	        }        

        	// The sound setting removes only the alert beep; the voice setting or a missing voice
        	// purchase removes the three spoken parts.
        	if(!prefs.getBoolean("suono", true)) {
        		suonoAvvisoPostazione=null;
	        }
	        if(!prefs.getBoolean("voce", true) || !isPurchasedVoce){
	        	suonoAttenzione=null;
	        	suonoPostazione=null;
	        	suonoVelocita=null;
	        }

	        // The new sequence is built from the previous suonoSegnalazione with mode
	        // MOD_BLOCCA_PRECEDENTE; null entries are passed straight to playSounds.
	        suonoSegnalazione=new SequenzaSuoniBT(this, suonoSegnalazione, SequenzaSuoniBT.MOD_BLOCCA_PRECEDENTE, bluetoothActive);
	        suonoSegnalazione.playSounds(suonoAvvisoPostazione, suonoAttenzione, suonoPostazione, suonoVelocita);
        }
        //now sets the new postazione current.
        idPostazioneCorrente=post.id;
        // Remembered so that the empty-scan branch in onLocationChanged can decide whether to ask
        // for confirmation.
        tipoPostazioneCorrente=post.tipo;
    }
    /**
     * RichiediConferma of Postazioni and set id and Verso in Bundle.
     */
    private void richiediConferma(){
    	// Sends the id of the point just passed and the current verso as an int, which is -1 when
    	// no direction is known.
    	genericBundle=new Bundle();
    	genericBundle.putInt(BOUNDLE_CONFERMA_ID_POSTAZIONE, idPostazioneCorrente);
    	genericBundle.putInt(BOUNDLE_CONFERMA_VERSO, (int) verso);
		sendToUI(MSG_CHIEDI_CONFERMA_POSTAZIONE, genericBundle);
    }

    /**
     * Can be called again after the social setting changes. When the setting is on, the server
     * timer fires at once with delay 0; otherwise it is stopped and the server points are
     * discarded.
     */
    public void activeSocialAutovelox(){
        socialAutovelox=prefs.getBoolean("socialv3",false);
        if(socialAutovelox){
            if(!myTimerHttp.isStarted()){
                myTimerHttp.start(0, HTTPSCANNINGINTERVAL);
            }
        }else{
            if(myTimerHttp.isStarted()){
                myTimerHttp.stop();
            }
            postazioniHttp=new ArrayList<Postazione>();
        }
    };
    /**
     * OVERRIDEN METHOD from MyTimerListener Intereface for Handling Http Timer, SQLite Timer or Warning Sound Timer
     * @param timerId integer 1 for autovelox local 2 for http 3 for warning sound
     */
    @Override
    public void onMyTimeSignal(int timerId) {
        // After an onCreate database error every timer tick is ignored.
        if(!serviceOnCreateError){
            switch (timerId) {
            case TIMERIDCARICAPUNTI:
            	try {
            		// Either adapter is reopened if something closed it since the last tick.
            		if(!dbAdapter.isOpen()){
            			dbAdapter.open();
            		}if(!dbAdapterMP.isOpen()){
                        dbAdapterMP.open();
                    }
            		// Both queries are centred on the current latitudine and longitudine as
            		// strings. The first also gets the string built by
            		// dbAdapterMP.loadStringPostazioniMie.
            		Cursor postazioniCaricate = dbAdapter.loadPostazioni(String.valueOf(latitudine), String.valueOf(longitudine), dbAdapterMP.loadStringPostazioniMie());

                    Cursor postazioniCaricateMP = dbAdapterMP.loadPostazioniMie(String.valueOf(latitudine), String.valueOf(longitudine));
            		// empty array in order to refresh Postazioni
                    postazioni = new ArrayList<Postazione>();
            		int i=0;
            		while(postazioniCaricate.moveToNext()){
            			i++;
            			// Rows from the main database keep their positive ids, so they pass
            			// through the setting and purchase checks in chekPostazione.
            			Postazione postazione = new Postazione(
            					postazioniCaricate.getInt((postazioniCaricate.getColumnIndex("_id"))),
            					postazioniCaricate.getDouble((postazioniCaricate.getColumnIndex("LATITUDE"))),
            					postazioniCaricate.getDouble((postazioniCaricate.getColumnIndex("LONGITUDE"))),
            					postazioniCaricate.getInt((postazioniCaricate.getColumnIndex("LIMITE"))),
            					postazioniCaricate.getInt((postazioniCaricate.getColumnIndex("TIPO"))),
            					postazioniCaricate.getInt((postazioniCaricate.getColumnIndex("VERSO"))),
            					1,
            					postazioniCaricate.getString((postazioniCaricate.getColumnIndex("DESCRIZIONE")))
            					);
            			postazioni.add(postazione);

            		}
            		i=0;
            		while(postazioniCaricateMP.moveToNext()){
                        i++;
                        // Rows from dbAdapterMP get negated ids, which skip those checks and show
                        // up as social in the signal bundle.
                        Postazione postazione = new Postazione(

                                -postazioniCaricateMP.getInt((postazioniCaricateMP.getColumnIndex("_id"))),
                                postazioniCaricateMP.getDouble((postazioniCaricateMP.getColumnIndex("Lat"))),
                                postazioniCaricateMP.getDouble((postazioniCaricateMP.getColumnIndex("Lng"))),
                                postazioniCaricateMP.getInt((postazioniCaricateMP.getColumnIndex("Limite"))),
                                postazioniCaricateMP.getInt((postazioniCaricateMP.getColumnIndex("Type"))),
                                postazioniCaricateMP.getInt((postazioniCaricateMP.getColumnIndex("Verso"))),
                                postazioniCaricateMP.getInt((postazioniCaricateMP.getColumnIndex("SensoMarcia"))),
                                postazioniCaricateMP.getString((postazioniCaricateMP.getColumnIndex("Descrizione")))
                        );
                        postazioni.add(postazione);

                    }
                    // Both cursors are closed before the map is updated; an exception before this
                    // point leaves them to the catch.
                    postazioniCaricateMP.close();
            		postazioniCaricate.close();
                    
                    // The local map layer is cleared and redrawn from the freshly loaded list.
                    sendToMap(MSG_CANCELLA_TUTTE_POSTAZIONI, null);
                    for (Postazione post : postazioni) {
            			genericBundle=new Bundle();
            			genericBundle.putDouble("latitudine", post.latitudine);
            			genericBundle.putDouble("longitudine", post.longitudine);
            			genericBundle.putInt("tipo_postazione", post.tipo);
            			genericBundle.putInt("limite", post.limite);
            			sendToMap(MSG_INSERT_POSTAZIONE, genericBundle);
            		}

	            	}catch (Exception e) {
                        //send exception to developers.
                        MyReportSender.sendCustomLog(this, 1, "tabella_postazioni_non_trovata", Log.getStackTraceString(e), "");
	            		// TODO: messaggio di errore dbadapter (puoi cancellare dati app e
	            		// riprovare) 
                        //hard reset the sharepref state.
                        prefs.edit().putBoolean("primaaperturadbv3", true).commit();
                        // The flag is reset and the UI is told, so the next onCreate reopens the
                        // database as a first opening.
                        sendToUI(MSG_ERRORE_INIZIALIZZAZIONE, Bundle.EMPTY);
	            	}
	            	break;    	
	            case TIMERIDCARICAPUNTIHTTP: //Timer for loading social postazioni from the server
                    // Each request gets a rising number, which onHttpResponse uses to drop replies
                    // that arrive out of order.
                    numeroRichiestaPostazioniHttp++;

                    HashMap<String, String> data = new HashMap<String, String>();
                    data.put("command", "pdi-get_dynamicPDI");
                    data.put("device_command", "1");
                    data.put("UDID", prefs.getString("UDID", ""));
                    data.put("idApp", "11");
                    data.put("lat", String.valueOf(latitudine));
                    data.put("lng", String.valueOf(longitudine));
                    // This service is the listener, so the reply comes back through onHttpResponse
                    // with this same number.
                    AsyncHttpRequest asyncHttpRequest = new AsyncHttpRequest(numeroRichiestaPostazioniHttp, data, this);
                    asyncHttpRequest.execute("http://speedcam-service.example/device");

                    break;
                case TIMERIDWARNINGSOUND:
                    // Each tick animates the warning on screen even when soundWarningSuono is
                    // null.
                    sendToUI(MSG_START_ANIMATION_WARNING, Bundle.EMPTY);

                    // The beep sequence is built from the current suonoSegnalazione with mode
                    // MOD_NON_AVVIARE.
                    suonoWarning=new SequenzaSuoniBT(this, suonoSegnalazione, SequenzaSuoniBT.MOD_NON_AVVIARE, bluetoothActive);
                    suonoWarning.playSounds(soundWarningSuono);
                    break;
                }
            }
    }

    @Override
    public void onHttpResponse(Object response, int responseHttpRequest) {
        // Only replies newer than the last one handled are used. For example, if request 6 is
        // answered before request 5, the late reply to 5 is ignored.
        if(responseHttpRequest>ultimoNumeroRispostaPostazioniHttp){
	        	// An empty reply is ignored and leaves ultimoNumeroRispostaPostazioniHttp
	        	// unchanged.
	        	if(response.toString().length()<=0 ){
	            	return;
	        	}
	            // A reply starting with "1" or "2" replaces the server list; with "2" the list
	            // stays empty, and the map's social layer is not cleared here.
	            if(response.toString().substring(0,1).equals("1") || response.toString().substring(0,1).equals("2")){
	            	//it means we have new array
                    postazioniHttp= new ArrayList<Postazione>();
	            }
	            if(response.toString().substring(0,1).equals("1")){
                    String[] ids, lats, lngs, tipi, versi, limiti;
                    try{
                        // The first two characters are skipped. The rest is split into six lines,
                        // ids, lats, lngs, tipi, versi and limiti, each with fields separated by
                        // "_" and matched by index.
                        String postazioniString=response.toString().substring(2);
                        String[] vettori = postazioniString.split("\n");
                        ids = vettori[0].split("_");
                        lats = vettori[1].split("_");
                        lngs = vettori[2].split("_");
                        tipi = vettori[3].split("_");
                        versi = vettori[4].split("_");
                        limiti = vettori[5].split("_");
                    }catch(IndexOutOfBoundsException e){
                        //reply without the six lines of the list: no readable postazione.
                        ids = lats = lngs = tipi = versi = limiti = new String[0];
                    }
                    int i=0;
                    for (String id : ids) {

                        // An entry that fails to parse, or has no matching field in another line,
                        // is skipped. i still advances, so later entries stay aligned.
                        try{
                            // The first character of each id is dropped and the rest is negated;
                            // for example, "a12" becomes -12, so server points get negative ids.
                            Postazione postazione = new Postazione(
                                    -Integer.parseInt(id.substring(1, id.length())),
                                    Double.parseDouble(lats[i]),
                                    Double.parseDouble(lngs[i]),
                                    Integer.parseInt(limiti[i]),
                                    Integer.parseInt(tipi[i]),
                                    Integer.parseInt(versi[i]),
                                    1,
                                    ""
                            );
                            postazioniHttp.add(postazione);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        i++;
                    }
                    // The social map layer is redrawn from the parsed list.
                    sendToMap(MSG_CANCELLA_TUTTE_POSTAZIONI_SOCIAL, null);
                    for (Postazione post : postazioniHttp) {
                        genericBundle=new Bundle();
                        genericBundle.putDouble("latitudine", post.latitudine);
                        genericBundle.putDouble("longitudine", post.longitudine);
                        genericBundle.putInt("tipo_postazione", post.tipo);
                        genericBundle.putInt("limite", post.limite);
                        sendToMap(MSG_INSERT_POSTAZIONE_SOCIAL, genericBundle);
	            	}
                }else if(!response.toString().substring(0,1).equals("2")){
                    // Any other first character leaves the list and the last-handled number
                    // unchanged.
                    return;
	            }

                // Recorded only for "1" and "2" replies, so older replies arriving later are
                // ignored.
                ultimoNumeroRispostaPostazioniHttp = responseHttpRequest;
            }
        }

    /**
     * No work is done off the main thread; all parsing happens in onHttpResponse.
     */
    @Override
    public void onHttpResponseSeparateThread(Object response, int responseHttpRequest) {

    }

    /**
     * Nothing is prepared before a request runs.
     */
    @Override
    public void onHttpRequestPreExecute(int responseHttpRequest) {

    }
}
