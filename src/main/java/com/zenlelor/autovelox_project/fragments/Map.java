/*
 * Shows a Google map that follows the position sent by a background service, together with speed
 * readouts, one central status overlay at a time, alert details, markers for stations and an ad
 * banner. onCreateView builds the views and adds the child SupportMapFragment. onStart configures
 * the map through setUpMap, either at once or after polling until the map exists. onShow registers
 * this fragment with Main as the result receiver, and onStop unregisters it. Each service message
 * arrives in onReceiveResult, which moves the camera, updates the texts and markers, and picks the
 * overlay through visualizzaCentro. The camera stops following after a manual move, using the
 * nextCameraChangeIsManual and movimentoCameraInibito pair, until the return button is pressed.
 */
package com.zenlelor.autovelox_project.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenlelor.autovelox_project.CoreService;
import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.ProjectConsts;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.adv.MyAdvManager;
import com.zenlelor.autovelox_project.util.MyFragment;
import com.zenlelor.autovelox_project.util.MyServiceListener;
import com.zenlelor.autovelox_project.util.map.LatLngInterpolator;

import java.util.ArrayList;

public class Map extends MyFragment implements ConfermaPostazione.OnCloseConfermaPostazioneListener, MyServiceListener.Receiver, View.OnClickListener, GoogleMap.OnMarkerClickListener, GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener, GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, View.OnTouchListener {

	/**
	 * Keys of the result bundles from the service; onReceiveResult reads the position, direction,
	 * limit and station-type ones.
	 */
	public static final String BOUNDLE_LAT = "latitudine";
	public static final String BOUNDLE_LON = "longitudine";
	public static final String BOUNDLE_LIMITE = "limite";
	public static final String BOUNDLE_DIRECTION = "direzione";
	public static final String BOUNDLE_TIPO_POSTAZIONE = "tipo_postazione";
	public static final String BOUNDLE_POSIZIONE_ATTUALE = "posizione_attuale";

	/**
	 * Tag of the child SupportMapFragment, so that onCreateView finds the instance restored by the
	 * child fragment manager instead of adding a second map.
	 */
	private static final String MAP_FRAGMENT_TAG = "map";


	/**
	 * Shows or hides the banner. In portrait it also reserves a 50 dp bottom padding on
	 * mainCentreXAdv and toggles the filler view; in landscape only the banner changes. It reads
	 * view, so it only works after onCreateView. adView may be null, and the layout still changes.
	 */
	public void setAdsVisible(boolean isAdsVisible) {
		Main.logWrite(TAG, "MAP setAdsVisible: isAdsVisible?" + isAdsVisible);
		if(isAdsVisible){
			if(adView != null) adView.setVisibility(View.VISIBLE);
			Main.logWrite(TAG, "ATTENTO: RENDO VISIBILE IL GOSTO");
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				// Converts 50 dp to pixels for the current density, for example 50 × 2.0 = 100 px
				// on a density-2 screen.
				float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getResources().getDisplayMetrics());
				view.findViewById(R.id.mainCentreXAdv).setPadding(0, 0, 0, (int) px);
				view.findViewById(R.id.fillAdvSpace).setVisibility(View.VISIBLE);
			}
		}
		else{
			if(adView != null) adView.setVisibility(View.INVISIBLE);
			Main.logWrite(TAG, "ATTENTO: RENDO INVISIBILE IL GOSTO");
			if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				view.findViewById(R.id.mainCentreXAdv).setPadding(0, 0, 0, 0);
				view.findViewById(R.id.fillAdvSpace).setVisibility(View.GONE);	
			}
		}
		this.isAdsVisible = isAdsVisible;
	}
	private boolean isAdsVisible=true;
	/**
	 * View of the map fragment; null means setUpMap has not yet configured the current view.
	 */
	View mapView;

	Marker lastOpenned;
	public static String TAG = "Mappa";

	final boolean markerPosizionePersonalizzato = false;
	/**
	 * Last position from MSG_POSIZIONE_ATTUALE. It stays null until the first fix, so before that
	 * the return-to-location button does nothing.
	 */
	LatLng latlonattuale;

	/**
	 * Set by onCameraChange when a camera move is judged manual; while true, position updates no
	 * longer move the camera. Only the return button clears it.
	 */
	boolean movimentoCameraInibito=false;
	float bearingAttuale = 0f;
	/**
	 * Integer speed from MSG_SET_VELOCITA; calcolaZoomDinamico derives the follow zoom from it.
	 */
	int velocitaAttuale = 0;
	/**
	 * Tilt used by every follow and return animation.
	 */
	private final float TILT_DEFAULT= 65.5f;

	/**
	 * The "AutoveloxPref" preferences; setUpMap reads the default camera position from them.
	 */
	private SharedPreferences prefs;
	SupportMapFragment mapFragment;

	/**
	 * Container of the ConfermaPostazione child fragment; it is made visible only once that child
	 * has started.
	 */
	FrameLayout conferma;
	View view;
	private AdView adView;
	/**
	 * Kept so that CustomInfoWindowAdapter, created later in setUpMap, can inflate its window.
	 */
	LayoutInflater mLayoutInflater;

	Marker posizioneAttuale;
	/**
	 * Markers added by MSG_INSERT_POSTAZIONE. They are kept so that MSG_CANCELLA_TUTTE_POSTAZIONI
	 * removes exactly these; social markers have their own list and their own clear message.
	 */
	ArrayList<Marker> puntiSullaMappa;
	ArrayList<Marker> puntiSocialSullaMappa;

	/**
	 * Popup shown by PopupShower at the bottom of superLayout and dismissed by the buttonCloseNews
	 * click.
	 */
	PopupWindow pw;

	RelativeLayout segnalazioni;
	ImageView segnalazioneImmagineSinistra;
	ImageView segnalazioneLimiteImmagine;
	TextView distanzaSegnalazioneText;
	TextView distanzaSegnalazioneMetriText;
	TextView segnalazioneLimiteText;
	ImageView segnalazioneTutorZona;

	ImageView segnalazioneAutoveloxMobile;
	ImageView segnalazioneAutoveloxFisso;
	ImageView segnalazioneTutorInizio;
	ImageView segnalazioneTutorFine;
	ImageView segnalazioneSemaforo;

	RelativeLayout layoutNuovaSegnalazione;

	RelativeLayout ricordaAcquisti;
	TextView textViewVelocita;
	TextView textViewVelocitaMax;
	TextView textViewVelocitaMedia;
	RelativeLayout ricercaSegnale;
	LinearLayout ricezioneSegnale;
	RelativeLayout noGPS;
	TextView log;

	Button buttonSegnalazioneSocial;

	ImageView barra1,barra2,barra3,barra4;

	/**
	 * Warning animation; its listener hides warningLayout at the end, so each
	 * MSG_START_ANIMATION_WARNING shows the layout for one run only.
	 */
	private Animation animationWarning;

	private LatLngInterpolator mLatLngInterpolator;
	/**
	 * Created by the first global-layout pass of the map view. Its being non-null also stops
	 * setUpMap from adding that listener again, and onDestroyView does not clear it.
	 */
	LatLngBounds.Builder builder;
	private UiSettings mUiSettings;

	int ai = 0;

	int numeroBarraScansione = 0;

	/**
	 * While true, visualizzaCentro ignores every target except segnalazioniLayout, so status
	 * overlays cannot replace the confirmation prompt. An alert, closeConfermaPostazione and
	 * onStop clear it.
	 */
	private boolean isConfermaVisibile = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Main.logWrite(TAG, "CICLO ON CREATE");
		// The retained instance keeps latlonattuale, the camera flags and lastVisualizzatoCentro
		// across a configuration change, while onCreateView rebuilds the views and the marker
		// lists.
		this.setRetainInstance(true);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager itself adds the returned view to
		// container.
		this.view =  inflater.inflate(R.layout.map , container,false);
		prefs = getActivity().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);

		Main.logWrite(TAG, "CICLO ON CREATEVIEW");

		((Button)view.findViewById(R.id.buttonReset)).setOnClickListener(this);
		Button buttonImpostazioni = (Button) view.findViewById(R.id.buttonImpostazioni);
		buttonImpostazioni.setOnClickListener(this);
		Button buttonStandard = (Button) view.findViewById(R.id.buttonStandard);
		buttonStandard.setOnClickListener(this);
		((Button) view.findViewById(R.id.button_map_return_my_location)).setOnClickListener(this);

		FrameLayout layoutSegnalazioni = (FrameLayout) view.findViewById(R.id.layoutSegnalazioni);
		// Inflated without a parent. The segnalazioniLayout found in it is attached to
		// layoutSegnalazioni with top-aligned wrap-content params, and the alert widgets below are
		// looked up in this same inflated tree.
		View segnalazioniView = inflater.inflate(R.layout.segnalazioni_mappa, null);
		segnalazioni = (RelativeLayout) segnalazioniView.findViewById(R.id.segnalazioniLayout);
		segnalazioni.setVisibility(View.GONE);

		RelativeLayout.LayoutParams segParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		segParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
		layoutSegnalazioni.addView(segnalazioni, segParams);

		segnalazioneImmagineSinistra = (ImageView) segnalazioniView.findViewById(R.id.segnalazioniImmagineSinistra);
		segnalazioneLimiteImmagine = (ImageView) segnalazioniView.findViewById(R.id.segnalazioneLimiteImmagine);
		distanzaSegnalazioneText = (TextView) segnalazioniView.findViewById(R.id.segnalazioneDistanzaSegnalazione);
		distanzaSegnalazioneMetriText = (TextView) segnalazioniView.findViewById(R.id.segnalazioneDistanzaSegnalazioneMetri);
		segnalazioneLimiteText = (TextView) segnalazioniView.findViewById(R.id.segnalazioneLimiteText);
		segnalazioneTutorZona = (ImageView) segnalazioniView.findViewById(R.id.segnalazionetutorzona);
		buttonSegnalazioneSocial = (Button) segnalazioniView.findViewById(R.id.segnalazioneSocial);
		buttonSegnalazioneSocial.setOnClickListener(this);

		layoutNuovaSegnalazione = (RelativeLayout) view.findViewById(R.id.buttonnuovasegnalazione_layout);
		view.findViewById(R.id.buttonnuovasegnalazione).setOnClickListener(this);


		this.textViewVelocita = (TextView) view.findViewById(R.id.valueVistantanea);
		this.textViewVelocitaMedia = (TextView) view.findViewById(R.id.valueVmedia);
		this.textViewVelocitaMax = (TextView) view.findViewById(R.id.valueVmax);

		barra1 = ((ImageView)view.findViewById(R.id.layoutbarresegnale0));
		barra2 = ((ImageView)view.findViewById(R.id.layoutbarresegnale1));
		barra3 = ((ImageView)view.findViewById(R.id.layoutbarresegnale2));
		barra4 = ((ImageView)view.findViewById(R.id.layoutbarresegnale3));
		barra1.setVisibility(View.INVISIBLE);
		barra2.setVisibility(View.INVISIBLE);
		barra3.setVisibility(View.INVISIBLE);
		barra4.setVisibility(View.INVISIBLE);
		// The filler stays hidden until setAdsVisible or visualizzaCentro shows it together with
		// the banner.
		view.findViewById(R.id.fillAdvSpace).setVisibility(View.GONE);


		this.ricercaSegnale = (RelativeLayout) view.findViewById(R.id.ricercaSegnale);
		// Every central overlay starts hidden; visualizzaCentro makes one of them visible at a
		// time.
		ricercaSegnale.setVisibility(View.INVISIBLE);


		this.ricezioneSegnale = (LinearLayout) view.findViewById(R.id.ricezioneSegnale);
		ricezioneSegnale.setVisibility(View.INVISIBLE);

		this.noGPS  = (RelativeLayout) view.findViewById(R.id.noGps);
		noGPS.setVisibility(View.INVISIBLE);


		this.ricordaAcquisti  = (RelativeLayout) view.findViewById(R.id.ricordaAcquisti);
		((Button) view.findViewById(R.id.ricordaAcquistiButton)).setOnClickListener(this);
		ricordaAcquisti.setVisibility(View.INVISIBLE);

		this.conferma = (FrameLayout) view.findViewById(R.id.confermaPostazioneFrameLayout); 
		conferma.setVisibility(View.INVISIBLE);


		Button noGPSButton = (Button) view.findViewById(R.id.noGPSButton);
		noGPSButton.setOnClickListener(this);
		try {
			final String primaAperturaVersioneAttuale = "primaaperturav" + String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
			if(prefs.getBoolean(primaAperturaVersioneAttuale, true)){
			}
			prefs.edit().putBoolean(primaAperturaVersioneAttuale, false).commit();
		} catch (PackageManager.NameNotFoundException e1) {
		}


		this.animationWarning  = AnimationUtils.loadAnimation(getActivity(),R.anim.warning);
		animationWarning.setAnimationListener(new Animation.AnimationListener() {


			@Override
			public void onAnimationStart(Animation animation) {
			}


			@Override
			public void onAnimationRepeat(Animation animation) {
			}


			@Override
			public void onAnimationEnd(Animation animation) {
				// Clears the finished animation and hides the layout, so the warning is visible
				// only while it animates.
				view.findViewById(R.id.warningLayout).clearAnimation();
				view.findViewById(R.id.warningLayout).setVisibility(View.INVISIBLE);		
			}
		});
		mLatLngInterpolator = new LatLngInterpolator.LinearFixed();


		mLayoutInflater = inflater;

		// New lists for each view, so markers added through an earlier view are no longer tracked.
		puntiSullaMappa = new ArrayList<Marker>();
		puntiSocialSullaMappa = new ArrayList<Marker>();

		// After recreation the child fragment manager restores the map fragment under
		// MAP_FRAGMENT_TAG; reusing it avoids stacking a second map.
		mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentByTag(MAP_FRAGMENT_TAG);

		if(mapFragment == null){
			Main.logWrite(TAG, "CICLO onCreate: MAPFRAGMENT è NULLO LO CREO");
			mapFragment = SupportMapFragment.newInstance();
			Main.logWrite(TAG, "CICLO onCreate: MAPFRAGMENT era nullo, lìho creato?");

		}
		// Add, attach and show go into a single transaction. commit runs asynchronously, so getMap
		// can still be null right after it, which is why onStart polls.
		FragmentTransaction fragmentTransaction =   getChildFragmentManager().beginTransaction();
		if(!mapFragment.isAdded()){
			Main.logWrite(TAG, "CICLO MAPPA NON è ADDED");

			fragmentTransaction.add(R.id.mapLayout, mapFragment, MAP_FRAGMENT_TAG);

		}
		if(mapFragment.isDetached()){
			Main.logWrite(TAG, "CICLO MAPPA NON è ATTACHED");
			fragmentTransaction.attach(mapFragment);

		}
		if(mapFragment.isHidden()){
			Main.logWrite(TAG, "CICLO MAPPA NON è SHOWED");
			fragmentTransaction.show(mapFragment);
		}
		fragmentTransaction.commit();		        		    

		// May be null; every later use of adView checks for that.
		this.adView = Main.getAdvManager().initializeAdv(MyAdvManager.ADV_TAG_BANNER_GENERIC, (RelativeLayout) view.findViewById(R.id.boxAd), AdSize.SMART_BANNER);
		return view;


	}

	@Override
	public void onShow() {

		super.onShow();
		Main.logWrite(TAG, "CICLO ON SHOW");

		// Brings the banner and the new-report button in line with Main's purchase and social
		// flags before any message arrives.
		aggiornaSituazioneAcquisti();
		activeSocialAutovelox();

		Main.logWrite(TAG, "RECEIVER SETTO MAPRECEIVER A MAP");
		Main.setMapReceiver(this);
		Main.logWrite(TAG, "RECEIVER SETTO RECEIVER A MAP");
		Main.setReceiver(this);
		// visualizzaCentro skips a target equal to the last one, so resetting to 0, which no
		// overlay id uses, lets the overlays below take effect even when they were shown before
		// hiding.
		lastVisualizzatoCentro = 0;

		if(!CoreService.isGPSFix){
			Main.logWrite(TAG, "ISGPSFIX è" + CoreService.isGPSFix);

			visualizzaCentro(R.id.ricercaSegnale);	
		}
		// Checked after the fix test, so with no fix and GPS off the noGps overlay replaces
		// ricercaSegnale and stays shown.
		if (!CoreService.isGPSActive) {
			Main.logWrite(TAG, "ISGPSActive è" + CoreService.isGPSActive);		
			visualizzaCentro(R.id.noGps);
		}

	}



	@Override
	public void onHide() {


		Main.logWrite(TAG, "CICLO ON HIDE");
		super.onHide();

	}


	/**
	 * For positive speed the result is 18 minus speed/65 in integer division: 50 gives 18, 130
	 * gives 16 and 200 gives 15. Zero or negative speed gives 16.
	 */
	float calcolaZoomDinamico(){
		if(velocitaAttuale >0)
			return -1*(velocitaAttuale/65 -2) + 16;
		return 16.0f;
	}


	@Override
	public void onStart() {
		super.onStart();
		Main.logWrite(TAG, "CICLO ON START");
		Main.logWrite(TAG, "MAP onStart: SETTO IL MAP RECEIVER DA MAP ONSTART"); 


		// Undoes the hiding done in onStop.
		view.findViewById(R.id.mapLayout).setVisibility(View.VISIBLE);

		if(((Main) getActivity())!= null){
			((Main) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}

		// Makes every SurfaceView under the map layout transparent before the map is set up.
		traverse(view.findViewById(R.id.mapLayout),0);

		if(mapFragment.getMap() != null){
			Main.logWrite(TAG, "MAP onStart: chiamao SETUP MAP - MAPFRAGMENT NON NULLO");

			setUpMap();
		}
		else{
			Main.logWrite(TAG, "MAP onStart: chiamo SETUP MAP - MAPFRAGMENT NULLO");

			// Poll until the map is available, then set it up on the UI thread
			new Thread(new Runnable() {
				@Override
				public void run() {
					// At most 34 polls of 100 ms (i runs from 2 to 35), plus the extra 100 ms
					// sleep below, so about 3.5 s before giving up.
					int i = 1;
					while(mapFragment.getMap() == null && i < 35){
						i++;
						Main.logWrite(TAG, "THREADMAP: ANCORA UGUALE A NULLO ITERAZIONE" + i);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e1) {
							e1.printStackTrace();
						}				        
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}

					// setUpMap touches views and the map, so it must run on the UI thread; not once
					// the screen has left meanwhile (onShow polls again).
					FragmentActivity activity = getActivity();
					if(activity != null) activity.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							// Checked again because the loop may have ended on its count while the
							// map was still null.
							if(mapFragment.getMap() != null) setUpMap();

						}
					});

				}
			}
					).start();	 
		}

	}

	@Override
	public void onStop() {
		super.onStop();
		Main.logWrite(TAG, "CICLO ON STOP");
		Main.logWrite(TAG, "RECEIVER SETTO MAPRECEIVER A NULL");
		// Receivers are cleared while stopped, so service results are not delivered to a view that
		// is not visible. onShow registers them again. The receiver only if it is still this map:
		// going back to Home shows Home (which takes it) before the map is removed.
		Main.setMapReceiver(null);
		Main.logWrite(TAG, "RECEIVER SETTO RECEIVER A NULL");
		if(this.equals(Main.mReceiver))
			Main.setReceiver(null);

		// Cleared so that, on return, status overlays can again replace the confirmation area,
		// which is no longer shown.
		isConfermaVisibile = false;
		// Hidden while stopped; onStart makes it visible again.
		view.findViewById(R.id.mapLayout).setVisibility(View.INVISIBLE);
	}



	/**
	 * Configuration of the map, once for each view (onDestroyView clears them). The mUiSettings and
	 * mapView null checks make repeated calls from onShow do nothing after the first one.
	 */
	private void setUpMap() {

		Main.logWrite(TAG, "MAP setUpMap: ORA è NULLO MAPFRAGMENT get map?" + (mapFragment.getMap() == null));
		// Both lines call getMap() directly, so setUpMap requires a non-null map, which both
		// callers check first.
		Main.logWrite(TAG, "MAP setUpMap: ORA è NULLO MAPFRAGMENT get map get uisettings?" + (mapFragment.getMap().getUiSettings() == null));


		if(mUiSettings == null){
			mUiSettings = mapFragment.getMap().getUiSettings();
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setCompassEnabled(false);
			mUiSettings.setScrollGesturesEnabled(true);
			mUiSettings.setZoomGesturesEnabled(true);
			mUiSettings.setTiltGesturesEnabled(true);
			mUiSettings.setRotateGesturesEnabled(true);
		}


		if (mapView == null) {

			mapView = mapFragment.getView();


			// The listener waits for the first layout of the map view, creates builder and then
			// removes itself. removeGlobalOnLayoutListener is used below Jelly Bean because
			// removeOnGlobalLayoutListener only exists from API 16.
			if (mapView.getViewTreeObserver().isAlive() && builder == null) {
				Main.logWrite(TAG,"MAP setUpMap: AUTOZOOMING METTO IL LISTENER iniziale");
				mapView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
					@SuppressLint("NewApi")
					@Override
					public void onGlobalLayout() {
						Main.logWrite(TAG,"MAP setUpMap: onGlobalLayout INIZIALIZZO IL BUILDER!!!!!!");

						builder = new LatLngBounds.Builder();


						if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
							mapView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						} else {
							mapView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						}
					}
				});
			}

			// The adapter returns one shared view for every marker.
			mapFragment.getMap().setInfoWindowAdapter(new CustomInfoWindowAdapter());
			mapFragment.getMap().setOnMarkerClickListener(this);
			mapFragment.getMap().setOnInfoWindowClickListener(this);
			mapFragment.getMap().setOnMarkerDragListener(this);
			mapFragment.getMap().setOnCameraChangeListener(this);
			mapFragment.getMap().setOnMapClickListener(this);

			Point size = new Point();
			WindowManager w = getActivity().getWindowManager();


			int measuredwidth = 0; 
			int measuredheight = 0;
			// Display.getSize exists from API 13; older devices use the deprecated getWidth and
			// getHeight.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
			{
				w.getDefaultDisplay().getSize(size);
				measuredwidth = size.x;
				measuredheight = size.y;
			}
			else
			{
				Display d = w.getDefaultDisplay(); 
				measuredwidth = d.getWidth();
				measuredheight = d.getHeight();
			}

			int paddingLeft = 0;
			int paddingTop = 0;
			int paddingRight = 0;
			int paddingBottom = 0;

			// Integer division. A 1920 px tall portrait screen gets a top padding of 1920/10 = 192
			// px; a 1920 px wide landscape screen gets a right padding of 1920/4 = 480 px.
			if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT){
				paddingTop = measuredheight/10*1;
			}
			else{
				paddingRight = measuredwidth/4*1;
			}

			mapFragment.getMap().setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);

			mapFragment.getMap().setMyLocationEnabled(true);
			// The built-in button is off; button_map_return_my_location recentres instead, with
			// bearing, zoom and tilt.
			mUiSettings.setMyLocationButtonEnabled(false);	



			view.findViewById(R.id.mapLayout).setOnTouchListener(this);
			// This local shadows the field, so the field stays null until the first fix even after
			// the camera is placed at the saved default or fallback coordinates.
			LatLng latlonattuale = new LatLng(prefs.getFloat("default_latitude", 40.42045f), prefs.getFloat("default_longitude", -3.696594f));
			mapFragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latlonattuale, calcolaZoomDinamico()));
		}

	}
	// traverse sub viewgroups and set any instance of surfaceview under given view to have transparent background
	static void traverse(View v, int depth) {
		// depth is passed one higher at each level but is not read.
		if (v instanceof SurfaceView)
		{
			((SurfaceView) v).setBackgroundColor(Color.TRANSPARENT);
		}


		if (v instanceof ViewGroup)
		{
			ViewGroup vg = (ViewGroup) v;
			int len = vg.getChildCount();
			for (int i = 0; i < len; i++)
			{
				traverse(vg.getChildAt(i), depth+1);
			}
		}
	}



	/**
	 * Shows a short toast and returns false while the map is not ready.
	 */
	private boolean checkReady() {
		if (mapFragment.getMap() == null) {
			Toast.makeText(getActivity(), "MAP NOT READY", Toast.LENGTH_SHORT).show();
			return false;
		}
		return true;
	}

	public void clearMap() {
		if (!checkReady()) {
			return;
		}
		// Removes every marker from the map; the two marker lists are not emptied here.
		mapFragment.getMap().clear();
	}

	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Returning true consumes the click, so the map neither centres on the marker nor opens
		// its info window.
		boolean is_handled = true;

		return is_handled;
	}



	@Override
	public void onInfoWindowClick(Marker marker) {

		if(marker.equals(posizioneAttuale)){

		}

	}


	@SuppressLint("InflateParams")

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.buttonImpostazioni:
			((Main) getActivity()).opendDrawerLayout();
			break;
		case R.id.buttonnuovasegnalazione:
			((Main)getActivity()).goTo(5);
			((Main)getActivity()).freezeLocations();
			break;
		case R.id.buttonReset:
			((Main)getActivity()).onResetVel();
			// Clears the readouts at once rather than waiting for the next MSG_SET_VELOCITA.
			textViewVelocitaMedia.setText("0");
			textViewVelocitaMax.setText("0");
			break;
		case R.id.buttonStandard:
			((Main)getActivity()).goTo(1);
			break;
		case R.id.button_map_return_my_location:
			if(latlonattuale != null){
				// Clearing both flags resumes following. The change caused by this animation then
				// only re-arms nextCameraChangeIsManual and does not inhibit again.
				movimentoCameraInibito = false;
				nextCameraChangeIsManual = false;
				CameraPosition currentPlace = new CameraPosition.Builder()
				.target(new LatLng(latlonattuale.latitude,latlonattuale.longitude)   ) 
				.bearing(bearingAttuale) // Sets the orientation of the camera to the current heading
				.zoom(calcolaZoomDinamico()) // Sets the zoom
				.tilt(TILT_DEFAULT) // Sets the tilt of the camera
				.build(); // Creates a CameraPosition from the builder

				// 400 ms animation with no callback, so the flag is only updated through
				// onCameraChange.
				mapFragment.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 400, null);
			}
			break;
		case R.id.noGPSButton: 
			((Main) getActivity()).startAutoveloxService(false);
			// Opens the system location settings screen.
			startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));	 
			break;
		case R.id.ricordaAcquistiButton:

			((Main) getActivity()).goTo(8);

			break;
		case R.id.buttonCloseNews: 
			pw.dismiss();
			break;

		case R.id.segnalazioneSocial:
			Toast.makeText(getActivity(), R.string.toastsegnalazionesocial, Toast.LENGTH_LONG).show();
			break;
		default:
			break;
		}
	}


	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {
		// Every message, including speed and marker ones, is dropped while the map is null.
		if(mapFragment.getMap() != null){
			Main.logWrite(TAG, "MAP onReceiveResult: LA MAPPA NON è NULLA E ARRIVA UN MESSAGIO " + resultCode); 
			switch(resultCode){
			case CoreService.MSG_ERRORE_INIZIALIZZAZIONE:
				Main.logWrite(TAG, "MSG_ERRORE_INIZIALIZZAZIONE"); 

				((Main) getActivity()).exitForError();
				break;
			case CoreService.MSG_POSIZIONE_ATTUALE:
				Main.logWrite(TAG, "MAP onReceiveResult: ONLOCACHANGED ARRIVA POSIZIONE ATTUALE ALLA MAPPA"); 
				latlonattuale = new LatLng(resultData.getDouble(BOUNDLE_LAT), resultData.getDouble(BOUNDLE_LON));
				bearingAttuale = (float) resultData.getDouble(BOUNDLE_DIRECTION);
				// When following is off, the position and bearing are still stored so the return
				// button can use them.
				if(!movimentoCameraInibito){

					CameraPosition currentPlace = new CameraPosition.Builder()
					.target(new LatLng(latlonattuale.latitude,latlonattuale.longitude)   ) 
					.bearing(bearingAttuale) // Sets the orientation of the camera to the current heading
					.zoom(calcolaZoomDinamico()) // Sets the zoom
					.tilt(TILT_DEFAULT) // Sets the tilt of the camera
					.build(); // Creates a CameraPosition from the builder

					// onFinish marks the next camera change as programmatic. onCancel, which runs
					// when something such as a user gesture interrupts the animation, marks it as
					// manual, so that change stops following.
					mapFragment.getMap().animateCamera(CameraUpdateFactory.newCameraPosition(currentPlace), 400, new GoogleMap.CancelableCallback() {

						@Override
						public void onFinish() {
							nextCameraChangeIsManual = false;

						}

						@Override
						public void onCancel() {
							nextCameraChangeIsManual = true;

						}
					});
				}
				else{
					Main.logWrite(TAG, "ATTENZIONE: NON MUOVO PERCHè INIBITO"); 

				}
				Main.logWrite(TAG, "direzione è " + resultData.getDouble(BOUNDLE_DIRECTION)); 

				break;

			case CoreService.MSG_GPS_NON_ATTIVO:
				visualizzaCentro(R.id.noGps);
				break;
			case CoreService.MSG_RICERCA_SEGNALE:
				visualizzaCentro(R.id.ricercaSegnale);
				textViewVelocita.setText("---");

				break;
			case CoreService.MSG_START_ANIMATION_WARNING:
				view.findViewById(R.id.warningLayout).setVisibility(View.VISIBLE);
				view.findViewById(R.id.warningLayout).startAnimation(animationWarning);
				break;
			case CoreService.MSG_SET_VELOCITA:
				// The service's speed text must parse as an integer, or parseInt throws
				// NumberFormatException.
				velocitaAttuale = Integer.parseInt(resultData.getString("vel_istantanea"));

				textViewVelocita.setText(resultData.getString("vel_istantanea"));
				textViewVelocitaMax.setText(resultData.getString("vel_max"));
				textViewVelocitaMedia.setText(resultData.getString("vel_media"));
				break;
			case CoreService.MSG_SET_VELOCITA_TO_NULL:
				textViewVelocita.setText("---");
				break;
			case CoreService.MSG_SCANSIONE:
				Animation in = AnimationUtils.loadAnimation(getActivity(),R.anim.fadein);
				Animation out = AnimationUtils.loadAnimation(getActivity(),R.anim.fadeout);
				Main.logWrite(TAG, "ARRIVA MESSAGGIO SCANSIONE!!!!"); 
				visualizzaCentro(R.id.ricezioneSegnale);

				break;
			case CoreService.MSG_SEGNALAZIONE:
				visualizzaCentro(R.id.segnalazioniLayout);

				if(resultData.getBoolean("segnalazione_social_value")){
					buttonSegnalazioneSocial.setVisibility(View.VISIBLE);
				}
				else{
					buttonSegnalazioneSocial.setVisibility(View.INVISIBLE);
				}
				segnalazioneImmagineSinistra.setImageResource(resultData.getInt("segnalazione_immagine_sinistra"));
				// A negative limit means none: the image is hidden and the text emptied.
				if(resultData.getInt("segnalaione_limite") >= 0){
					segnalazioneLimiteImmagine.setVisibility(View.VISIBLE);
					segnalazioneLimiteText.setText(String.valueOf(resultData.getInt("segnalaione_limite")));
				}
				else{

					segnalazioneLimiteText.setText("");
					segnalazioneLimiteImmagine.setVisibility(View.INVISIBLE);
				}
				// A negative distance empties the number and hides the metres label.
				if(resultData.getInt("segnalaione_distanza") >= 0){

					distanzaSegnalazioneText.setText(String.valueOf(resultData.getInt("segnalaione_distanza")));
					distanzaSegnalazioneMetriText.setVisibility(View.VISIBLE);
				}
				else{
					distanzaSegnalazioneText.setText("");
					distanzaSegnalazioneMetriText.setVisibility(View.INVISIBLE);
				}
				if(resultData.getBoolean("segnalazione_zona_tutor")){
					segnalazioneTutorZona.setVisibility(View.VISIBLE);
				}
				else{
					segnalazioneTutorZona.setVisibility(View.INVISIBLE);
				}

				break;
			case CoreService.MSG_CHIEDI_CONFERMA_POSTAZIONE:
				// The prompt and the stored id and direction are used only when the social feature
				// is on; they are put in Main's general state under ConfermaPostazione's keys.
				if(Main.socialAutovelox){
					visualizzaCentro(R.id.confermaPostazioneLayout);
					Main.getGeneralState().putInt(ConfermaPostazione.CONFERMA_ID_PDI, resultData.getInt("id_pdi"));
					Main.getGeneralState().putInt(ConfermaPostazione.CONFERMA_VERSO, resultData.getInt("verso"));
				}

				break;
			case CoreService.MSG_INSERT_POSTAZIONE:
				// The title and the icon are looked up by station type in ProjectConsts, and the
				// snippet carries the limit as text.
				Marker postazione = mapFragment.getMap().addMarker(new MarkerOptions().position( new LatLng(resultData.getDouble(BOUNDLE_LAT),resultData.getDouble(BOUNDLE_LON)) )
						.title(getString( ProjectConsts.postazioniTipiStringhe.get(resultData.getInt(BOUNDLE_TIPO_POSTAZIONE)) ) )
						.snippet(String.valueOf(resultData.getInt(BOUNDLE_LIMITE)))
						.icon(BitmapDescriptorFactory.fromResource(ProjectConsts.postazioniTipiMarkers.get(resultData.getInt(BOUNDLE_TIPO_POSTAZIONE))) ));
				puntiSullaMappa.add(postazione);
				break;
			case CoreService.MSG_INSERT_POSTAZIONE_SOCIAL:
				Marker postazioneSocial = mapFragment.getMap().addMarker(new MarkerOptions().position( new LatLng(resultData.getDouble(BOUNDLE_LAT),resultData.getDouble(BOUNDLE_LON)) )
						.title(getString( ProjectConsts.postazioniTipiStringhe.get(resultData.getInt(BOUNDLE_TIPO_POSTAZIONE)) ))
						.snippet(String.valueOf(resultData.getInt(BOUNDLE_LIMITE)))
						.icon(BitmapDescriptorFactory.fromResource(ProjectConsts.postazioniTipiMarkers.get(resultData.getInt(BOUNDLE_TIPO_POSTAZIONE))) ));
				puntiSocialSullaMappa.add(postazioneSocial);
				break;
			case CoreService.MSG_CANCELLA_TUTTE_POSTAZIONI:
				// Each marker is removed from the map before the list is emptied, so a later clear
				// does not touch them again.
				for(Marker punto:puntiSullaMappa){
					punto.remove();
				}
				puntiSullaMappa.clear();
				break;
			case CoreService.MSG_CANCELLA_TUTTE_POSTAZIONI_SOCIAL:
				if(puntiSocialSullaMappa != null) {
					for(Marker punto:puntiSocialSullaMappa){
						punto.remove();
					}
					puntiSocialSullaMappa.clear();
				}
				break;
			default:
				break;

			}
		}else Main.logWrite(TAG, "MAP onReceiveResult: LA MAPPA è NULLA"); 
	}

	/**
	 * True means the next onCameraChange comes from the user and must stop camera following.
	 */
	private boolean nextCameraChangeIsManual;


	/**
	 * Id of the overlay currently shown, with 0 for none; visualizzaCentro compares against it to
	 * skip repeated targets.
	 */
	int lastVisualizzatoCentro = 0;
	/**
	 * Hides every overlay, then shows the target. For example ricercaSegnale followed by noGps
	 * shows only noGps, while a second ricercaSegnale call in a row does nothing. While the
	 * confirmation is visible, only segnalazioniLayout gets through.
	 */
	public void visualizzaCentro(int target){
		Main.logWrite(TAG, "VISUALIZZA CENTRO");
		if(target != lastVisualizzatoCentro){
			if(!isConfermaVisibile || target == R.id.segnalazioniLayout){

				lastVisualizzatoCentro = target;

				ricercaSegnale.setVisibility(View.INVISIBLE);
				ricezioneSegnale.setVisibility(View.GONE);
				noGPS.setVisibility(View.GONE);
				segnalazioni.setVisibility(View.GONE);
				conferma.setVisibility(View.GONE);

				// Unless no-ads is owned, the banner comes back for every overlay except alerts and
				// confirmation, which hide it again below.
				if(adView!=null && !Main.isPurchasedNoAds){
					adView.setVisibility(View.VISIBLE);
					view.findViewById(R.id.fillAdvSpace).setVisibility(View.VISIBLE);
				}

				switch (target) {
				case R.id.ricercaSegnale:
					ricercaSegnale.setVisibility(View.VISIBLE);
					break;
				case R.id.ricezioneSegnale:
					ricezioneSegnale.setVisibility(View.VISIBLE);
					break;
				case R.id.noGps:
					noGPS.setVisibility(View.VISIBLE);
					break;
				case R.id.segnalazioniLayout:
					if(adView!=null){
						adView.setVisibility(View.GONE);
						view.findViewById(R.id.fillAdvSpace).setVisibility(View.GONE);
					}
					// An alert replaces the confirmation, so the lock is released; the
					// confirmation fragment stays in place while its container is hidden.
					isConfermaVisibile = false;
					segnalazioni.setVisibility(View.VISIBLE);
					break;
				case R.id.confermaPostazioneLayout:
					isConfermaVisibile = true;


					FragmentTransaction ft =   getChildFragmentManager().beginTransaction();

					// Reuses a confirmation fragment already held under the tag and only adds,
					// attaches or shows it as needed.
					Fragment frag = getChildFragmentManager().findFragmentByTag("confermaPostazione");
					if(frag == null){
						frag = new ConfermaPostazione();

					}
					if(!frag.isAdded()){
						ft.add(R.id.confermaPostazioneFrameLayout, frag, "confermaPostazione");
					}
					if(frag.isDetached()){
						ft.attach(frag);
					}
					if(frag.isHidden()){
						ft.show(frag);
					}
					// commitAllowingStateLoss avoids the IllegalStateException that commit throws
					// if this runs after the activity has saved its state.
					ft.commitAllowingStateLoss();
					((MyFragment) frag).setOnFragmentStartedListener(new MyFragment.OnFragmentStartedListener() {

						@Override
						public void onFragmentStarted() {
							conferma.setVisibility(View.VISIBLE);
							if(adView!=null){
								adView.setVisibility(View.GONE);
								view.findViewById(R.id.fillAdvSpace).setVisibility(View.GONE);
							}
						}
					});
					break;
				default:
					break;
				}
			}
		}
	}


	@Override
	public void onDestroyView() {
		// The retained instance gets a new view and map after a rotation: setUpMap runs again.
		mapView = null;
		mUiSettings = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {

		Main.logWrite(TAG, "CICLO MAP onDestroy: ");
		super.onDestroy();

	}


	/**
	 * Because getInfoWindow returns a non-null view, the map uses it for the whole window and does
	 * not ask getInfoContents.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow;
		View finestra;

		CustomInfoWindowAdapter() {
			// Inflated once with no parent and reused for every marker.
			mWindow = mLayoutInflater.inflate(R.layout.map_custom_info_window, null);
		}

		private void render(Marker marker, View view) {

		}



		@Override
		public View getInfoWindow(Marker marker) { 


			render(marker, mWindow);
			return mWindow;  
		}

		@Override
		public View getInfoContents(Marker marker) {
			render(marker, mWindow);
			return mWindow;
		}

	}

	@Override
	public void onMarkerDrag(Marker arg0) {

	}

	@Override
	public void onMarkerDragEnd(Marker arg0) {

	}

	@Override
	public void onMarkerDragStart(Marker arg0) {

	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		Main.logWrite(TAG, "ATTENZIONE: ONCAMERA "); 

		// After a follow animation finishes, the flag is false, so the next change only sets it to
		// true. A later change, such as a drag, then finds it true and stops following.
		if(nextCameraChangeIsManual )movimentoCameraInibito = true;
		else{
			nextCameraChangeIsManual = true;
		}


	}

	@Override
	public void onMapClick(LatLng arg0) {
	}


	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}


	@Override
	public void closeConfermaPostazione() {
		FragmentTransaction ft =   getChildFragmentManager().beginTransaction();
		// Removes the fragment found by tag; afterwards the container is hidden and the lock
		// cleared so status overlays can show again. lastVisualizzatoCentro keeps the confirmation
		// id.
		ft.remove(getChildFragmentManager().findFragmentByTag("confermaPostazione"));
		ft.commitAllowingStateLoss();
		isConfermaVisibile = false;
		conferma.setVisibility(View.GONE);
	}


	public void aggiornaSituazioneAcquisti(){
		// Hides the banner once no-ads has been purchased and shows it otherwise.
		if(Main.isPurchasedNoAds){
			setAdsVisible(false);	
		}
		else{
			setAdsVisible(true);	
		}
	}
	public void activeSocialAutovelox(){
		// Shows the new-report button only while the social feature is on.
		if(Main.socialAutovelox){
			layoutNuovaSegnalazione.setVisibility(View.VISIBLE);	
		}
		else{
			layoutNuovaSegnalazione.setVisibility(View.GONE);
		}
	}
}
