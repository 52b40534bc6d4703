/*
 * Shows speed-camera stations on a Google map and lets the user edit, add or delete them.
 * onCreateView builds the spinners and buttons and attaches a child SupportMapFragment. onStart
 * waits for that map and calls setUpMap. visualizzaMarkers fills the map from two local databases
 * and keeps a Marker-to-Postazione table in resultMarkers. The static state field, set by
 * visualizzaCentro and reset in onCreateView, chooses the visible panel and decides what the ok,
 * cancel and info-window clicks do. The spinners and the photo picker write straight into the
 * Postazione behind markerInModifica, and saveOrDelete passes that object to editPDI and goes back
 * to the full list.
 */
package com.zenlelor.autovelox_project.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentTransaction;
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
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
import com.zenlelor.autovelox_project.Postazione;
import com.zenlelor.autovelox_project.ProjectConsts;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.adv.MyAdvManager;
import com.zenlelor.autovelox_project.db.CryptoDbAdapter;
import com.zenlelor.autovelox_project.db.DbAdapterModificaPostazioni;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestListener;
import com.zenlelor.autovelox_project.util.ImageFilePath;
import com.zenlelor.autovelox_project.util.MyFragment;
import com.zenlelor.autovelox_project.util.map.LatLngInterpolator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own listener for buttons, the info window, markers, the camera, map clicks and
 * touches. onClick and onInfoWindowClick hold the logic. The drag and map-click callbacks are
 * empty, onCameraChange only logs, and onTouch returns false so touches are not consumed.
 */
public class ModificaPostazioni extends MyFragment implements View.OnClickListener,
		GoogleMap.OnInfoWindowClickListener, GoogleMap.OnMarkerDragListener,
		GoogleMap.OnCameraChangeListener, GoogleMap.OnMapClickListener, View.OnTouchListener {

	/**
	 * Static, so it is shared by every instance and survives a new view; it always holds one of
	 * the four STATE_ values below. CustomInfoWindowAdapter.render and onInfoWindowClick read it.
	 */
	public static int state = 1;
	/**
	 * STATE_SHOW_ALL lists the stations, STATE_SHOW_DETAILS shows the form for markerInModifica,
	 * STATE_UPDATE_POSITION makes that marker draggable behind an ok/cancel bar, and
	 * STATE_UPDATE_DIRECTION turns the camera to the station's direction behind the same bar.
	 */
	public final static int STATE_SHOW_ALL = 1;
	public final static int STATE_SHOW_DETAILS = 2;
	public final static int STATE_UPDATE_POSITION = 3;
	public final static int STATE_UPDATE_DIRECTION = 4;
	private SharedPreferences prefs;
	// mappa
	public static String TAG = "ModificaPostazioni";
	/**
	 * Child map fragment. It is looked up by MAP_FRAGMENT_TAG before being created, so a retained
	 * instance reuses the one already in the child fragment manager.
	 */
	SupportMapFragment mapFragment;
	/**
	 * view is the inflated root from onCreateView. mapView is null until setUpMap runs and is
	 * cleared again in onDestroyView.
	 */
	View mapView, view;
	/**
	 * Maps each marker on the map to the Postazione it shows. visualizzaMarkers replaces the whole
	 * table. Edits change the value objects in place, so a lookup through markerInModifica always
	 * sees the latest edited fields.
	 */
	HashMap<Marker, Postazione> resultMarkers;
	/**
	 * Last position read from CoreService, used to centre the camera in setUpMap and for the
	 * return-to-location button.
	 */
	LatLng latlonattuale;
	private UiSettings mUiSettings;
	ArrayList<Marker> puntiSullaMappa;
	ArrayList<Marker> puntiSocialSullaMappa;
	/**
	 * The marker under edit and the key used for every resultMarkers lookup while editing. It is
	 * set by onInfoWindowClick, by the new-station button and by cancelling a position edit.
	 */
	Marker markerInModifica;
	/**
	 * The first is a copy taken when the details open, which annulla puts back; it is null for a
	 * new station, so annulla then only removes the marker. The second is a copy taken when a
	 * position edit starts, which the cancel-edit button restores.
	 */
	Postazione postazioneInModificaOriginale, postazioneInModificaPosizioneOriginale;
	// layout generico
	LinearLayout confermaLayout;
	/**
	 * Touching versoLayout rotates versoImage toward the touch point; see the listener in
	 * onCreateView.
	 */
	RelativeLayout versoLayout;
	ImageView versoImage;
	/**
	 * Details form for one station, visible only in STATE_SHOW_DETAILS.
	 */
	ScrollView modificaPostazioniLayout;
	TextView modificaDirezioneText, modificaPosizioneText;
	ImageView modificaDirezioneImage;
	/**
	 * Index 0 writes SM 1 and index 1 writes SM 2 on the station under edit.
	 */
	Spinner modificaDirezioneSpinner;
	private LatLngInterpolator mLatLngInterpolator;
	// layout del popup window
	PopupWindow pw;
	TextView log;
	/**
	 * Kept so that CustomInfoWindowAdapter, built later in setUpMap, can inflate its window.
	 */
	LayoutInflater mLayoutInflater;
	// animazioni
	private Animation animationWarning;
	/**
	 * Banner from the app's ad manager. It can be null, so setAdsVisible checks it before use.
	 */
	private AdView adView;
	private boolean isAdsVisible = true;
	/**
	 * Request code for the photo chooser; onActivityResult handles only this code.
	 */
	public static final int REQUEST_CODE_SELECT_PICTURE = 201;
	/**
	 * Index 0 means no limit and is stored as 0. Every other entry is parsed as the limit, e.g.
	 * position 5 gives "50" and then 50.
	 */
	String[] limitiVelocita = { "Nessuno/Non so", "10", "20", "30", "40", "50",
			"60", "70", "80", "90", "100", "110", "120", "130" };
	/**
	 * Index into mode, in the order built in onCreateView. 0 loads both sources, 1 loads only the
	 * CryptoDbAdapter rows, and 2 loads only the rows from loadPostazioniMieAll.
	 */
	int modeSelected = 0;
	String[] mode;
	/**
	 * Positions of the markers loaded by the last visualizzaMarkers call; autoZooming frames the
	 * camera around them.
	 */
	ArrayList<LatLng> punti;
	/**
	 * Holds the new-station button. It is visible only in modes 0 and 2, both here and in
	 * visualizzaCentro.
	 */
	RelativeLayout nuovaPostazioneLayout;
	Marker lastOpenned = null;
	/**
	 * MediaStore row created just before the camera is offered. onActivityResult reads the photo's
	 * path from it when the result carries no URI.
	 */
	Uri imageUri;
	int ai = 0;
	int numeroBarraScansione = 0;
	int lastVisualizzatoCentro = 0;

	/**
	 * Metodo che visualizza o nasconde la pubblicità e lo spazio riservato in
	 * basso.
	 */
	public void setAdsVisible(boolean value) {
		Main.logWrite(TAG, "MAP setAdsVisible: isAdsVisible?" + value);

		// In portrait the layout also reserves room under the banner: 50dp of bottom padding on
		// mainCentreXAdv plus the fillAdvSpace filler. In landscape only the banner itself is
		// toggled.
		if (value) {
			if (this.adView != null)
				this.adView.setVisibility(View.VISIBLE);
			Main.logWrite(TAG, "ATTENTO: RENDO VISIBILE IL GOSTO");
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // sotto
																										// le
																										// adv
				float d = TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 50, getResources()
								.getDisplayMetrics());
				view.findViewById(R.id.mainCentreXAdv).setPadding(0, 0, 0,
						(int) d);
				view.findViewById(R.id.fillAdvSpace).setVisibility(View.VISIBLE);
			}
		} else {
			if (this.adView != null) {
				// INVISIBLE keeps the banner's layout space, while the portrait filler below is
				// set to GONE and frees its space.
				this.adView.setVisibility(View.INVISIBLE);
			}
			Main.logWrite(TAG, "ATTENTO: RENDO INVISIBILE IL GOSTO");
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) { // sotto
																										// le
																										// adv
				view.findViewById(R.id.mainCentreXAdv).setPadding(0, 0, 0, 0);
				view.findViewById(R.id.fillAdvSpace).setVisibility(View.GONE);
			}
		}
		this.isAdsVisible = value;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.logWrite(TAG, "CICLO ON CREATE");
		// With the instance retained, fields such as resultMarkers, modeSelected and the edit
		// snapshots outlive the view. onDestroyView resets only the fields tied to the old map.
		setRetainInstance(true); // per il cambio di orientamento
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// inizializzo variabili
		view = inflater.inflate(R.layout.modifica_postazioni, container, false);
		prefs = getActivity().getSharedPreferences("AutoveloxPref",
				Context.MODE_PRIVATE);
		Main.logWrite(TAG, "CICLO ON CREATEVIEW");
		// The order of these three strings fixes what each value of modeSelected means.
		mode = new String[] { getString(R.string.modifica_post_mode_all),
				getString(R.string.modifica_post_mode_ultime),
				getString(R.string.modifica_post_mode_mie) };

		// The type spinner lists the labels from postazioniTipiInserimentoStringhe, in that map's
		// iteration order.
		Spinner spinnerTipi = (Spinner) view.findViewById(R.id.postazione_tipo);
		List<String> listTipi = new ArrayList<String>();
		for (int res : ProjectConsts.postazioniTipiInserimentoStringhe.values()) {
			listTipi.add(getString(res));
		}
		ArrayAdapter<String> tipiAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, listTipi);
		tipiAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTipi.setAdapter(tipiAdapter);

		spinnerTipi.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The selected position becomes a type id: it is the key at that index in the key
				// set of postazioniTipiStringhe. visualizzaCentro does the reverse lookup over the
				// same key set when it preselects this spinner.
				resultMarkers.get(markerInModifica).tipo = new ArrayList<Integer>(
						ProjectConsts.postazioniTipiStringhe.keySet()).get(position);
				// The marker's icon changes at once to match the new type, before anything is
				// saved.
				markerInModifica.setIcon(BitmapDescriptorFactory.fromResource(
						ProjectConsts.postazioniTipiMarkers
								.get(resultMarkers.get(markerInModifica).tipo))); // nuova
																					// icona

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		Spinner spinnerLimiti = (Spinner) view
				.findViewById(R.id.postazione_limite);
		ArrayAdapter<String> limitiAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item,
				limitiVelocita);
		limitiAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerLimiti.setAdapter(limitiAdapter);

		spinnerLimiti.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 0 ("Nessuno/Non so") stores 0. Any other position is parsed, e.g.
				// position 3 gives "30" and then 30.
				if (position > 0)
					resultMarkers.get(markerInModifica).limite = Integer
							.parseInt(limitiVelocita[position]);
				else
					resultMarkers.get(markerInModifica).limite = 0;

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		Spinner spinnerMode = (Spinner) view
				.findViewById(R.id.modifica_postazioni_mode);
		ArrayAdapter<String> modeAdapter = new ArrayAdapter<String>(
				getActivity(), android.R.layout.simple_spinner_item, mode);
		modeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerMode.setAdapter(modeAdapter);

		spinnerMode
				.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Each change of mode shows or hides the new-station button and reloads
						// every marker from the databases.
						modeSelected = position;
						if (modeSelected == 0 || modeSelected == 2)
							nuovaPostazioneLayout.setVisibility(View.VISIBLE);
						else
							nuovaPostazioneLayout.setVisibility(View.GONE);
						visualizzaMarkers();
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		// Labels for the one-way/both-ways spinner; the listener below turns index 0 into SM 1 and
		// index 1 into SM 2.
		String[] direzioniUnaDue = {
				getString(R.string.modifica_post_direzione_unica_text),
				getString(R.string.modifica_post_direzione_entrambe_text) };
		modificaDirezioneSpinner = (Spinner) view
				.findViewById(R.id.modificaDirezioneUnaDue);
		ArrayAdapter<String> direzioniAdapter = new ArrayAdapter<String>(
				getActivity(), R.layout.spinner_item, direzioniUnaDue);
		direzioniAdapter.setDropDownViewResource(R.layout.spinner_item);
		modificaDirezioneSpinner.setAdapter(direzioniAdapter);

		modificaDirezioneSpinner
				.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {

					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// Selection events can arrive before any markers are loaded, while
						// resultMarkers is still null; they are ignored then.
						if (resultMarkers != null) {
							if (position == 0) {
								resultMarkers.get(markerInModifica).SM = 1;
								modificaDirezioneImage
										.setImageResource(R.drawable.c_arrow);
							} else {
								resultMarkers.get(markerInModifica).SM = 2;
								modificaDirezioneImage
										.setImageResource(R.drawable.c_arrow2);
							}
						}
					}

					public void onNothingSelected(AdapterView<?> parent) {

					}
				});
		nuovaPostazioneLayout = (RelativeLayout) view
				.findViewById(R.id.buttonnuovasegnalazione_layout);

		// All these buttons go to onClick, which switches on the view id.
		confermaLayout = (LinearLayout) view.findViewById(R.id.layout_conferma);
		view.findViewById(R.id.button_ok).setOnClickListener(this);
		view.findViewById(R.id.button_delete).setOnClickListener(this);
		view.findViewById(R.id.button_foto).setOnClickListener(this);
		view.findViewById(R.id.button_annulla_modifica).setOnClickListener(
				this);
		modificaPostazioniLayout = (ScrollView) view
				.findViewById(R.id.modificaPostazioneLayout);

		modificaDirezioneText = (TextView) view
				.findViewById(R.id.modificaDirezioneText);
		modificaPosizioneText = (TextView) view
				.findViewById(R.id.modificaPosizioneText);
		modificaDirezioneImage = (ImageView) view
				.findViewById(R.id.modificaDirezioneImmagine);

		versoLayout = (RelativeLayout) view.findViewById(R.id.versoLayout);
		versoImage = (ImageView) view.findViewById(R.id.versoImage);
		versoLayout.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touch point relative to the layout's own top-left corner.
				double x = event.getX();
				double y = event.getY();
				double centroy = (double) v.getHeight() / 2d;
				double centrox = (double) v.getWidth() / 2d;
				// The y difference is taken as centre minus touch because screen y grows downward.
				// The result is the angle counter-clockwise from the right, in -180..180 degrees.
				// For example, a touch straight above the centre gives dx 0 and a positive dy, so
				// 90°.
				double angle = Math.atan2(centroy - (y), (x) - centrox);
				angle = Math.toDegrees(angle);

				Main.logWrite(TAG,
						"IL VALORE DI altezza è " + (double) v.getHeight()
								+ " il valore di larghezza è " + (double) v.getWidth());
				Main.logWrite(
						TAG,
						"IL VALORE DI X è " + ((x) - centrox)
								+ " il valore di y è " + y + " OSSIA "
								+ (centroy - (y)) + " angolo di conseguenza è "
								+ angle);

				Matrix matrix = new Matrix();
				versoImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				// Rotation pivots on the centre of the layout, so the image turns in place.
				matrix.postRotate((float) angle, (float) v.getWidth() / 2f,
						(float) v.getHeight() / 2f);
				versoImage.setImageMatrix(matrix);
				// Returning false leaves the touch unconsumed.
				return false;
			}
		});

		((Button) view.findViewById(R.id.buttonReturn))
				.setOnClickListener(this);
		((Button) view.findViewById(R.id.button_map_return_my_location))
				.setOnClickListener(this);
		((Button) view.findViewById(R.id.button_annulla))
				.setOnClickListener(this);
		((Button) view.findViewById(R.id.button_save)).setOnClickListener(this);
		((Button) view.findViewById(R.id.button_modifica_direzione))
				.setOnClickListener(this);
		((Button) view.findViewById(R.id.button_modifica_posizione))
				.setOnClickListener(this);
		((Button) view.findViewById(R.id.buttonnuovasegnalazione))
				.setOnClickListener(this);

		mLatLngInterpolator = new LatLngInterpolator.LinearFixed();

		// mappa
		mLayoutInflater = inflater;
		puntiSullaMappa = new ArrayList<Marker>();
		// After the view is recreated, the child fragment manager may still hold the map fragment
		// under this tag; it is created only when not found.
		mapFragment = (SupportMapFragment) getChildFragmentManager()
				.findFragmentByTag(MAP_FRAGMENT_TAG);

		if (mapFragment == null) {
			Main.logWrite(TAG, "CICLO onCreate: MAPFRAGMENT è NULLO LO CREO");
			mapFragment = SupportMapFragment.newInstance();
			Main.logWrite(TAG,
					"CICLO onCreate: MAPFRAGMENT era nullo, lìho creato?");
		}

		// Attiviamo la mappa e aggiungiamo il relativo fragment al nostro
		// layout.
		FragmentTransaction fragmentTransaction = getChildFragmentManager()
				.beginTransaction();
		// One transaction adds, re-attaches or shows the map fragment, whichever is needed, so it
		// ends up present and visible.
		if (!mapFragment.isAdded()) {
			Main.logWrite(TAG, "CICLO MAPPA NON è ADDED");
			fragmentTransaction.add(R.id.mapLayout, mapFragment, MAP_FRAGMENT_TAG);
		}
		if (mapFragment.isDetached()) {
			Main.logWrite(TAG, "CICLO MAPPA NON è ATTACHED");
			fragmentTransaction.attach(mapFragment);
		}
		if (mapFragment.isHidden()) {
			Main.logWrite(TAG, "CICLO MAPPA NON è SHOWED");
			fragmentTransaction.show(mapFragment);
		}
		// commit only schedules the transaction, so the map can still be unavailable when onStart
		// runs; onStart handles that by polling.
		fragmentTransaction.commit();

		// Adv
		adView = Main.getAdvManager()
				.initializeAdv(
						MyAdvManager.ADV_TAG_BANNER_GENERIC,
						(RelativeLayout) view.findViewById(R.id.boxAd),
						AdSize.SMART_BANNER);

		// A new view always starts in the list state, even if the retained instance was in the
		// middle of an edit.
		state = STATE_SHOW_ALL;
		// Ritorno la view
		return view;
	}

	/**
	 * Eseguito quando il fragment viene mostrato.
	 */
	@Override
	public void onShow() {
		super.onShow();
		Main.logWrite(TAG, "CICLO ON SHOW");
		// Applies the purchase status: the banner is hidden when the no-ads purchase is set.
		aggiornaSituazioneAcquisti();
		lastVisualizzatoCentro = 0;
		if (!CoreService.isGPSFix)
			;
		if (!CoreService.isGPSActive)
			;
		// Re-applies the panel for whatever state the static field holds.
		visualizzaCentro(state);
		// Markers are reloaded only in the list state. During an edit a reload would call clearMap
		// and replace markerInModifica's entry in resultMarkers.
		if (state == STATE_SHOW_ALL) {
			visualizzaMarkers();
		}
	}

	private void visualizzaMarkers() {
		// Until setUpMap has run there is no map to load into; the map's poll loads them then.
		if (mapView == null)
			return;
		// Wipes every marker, including a new station not yet saved, before the table is rebuilt
		// from the databases.
		clearMap();
		Main.logWrite(TAG, "VISUALIZZA MARKERS");
		resultMarkers = new HashMap<Marker, Postazione>();
		punti = new ArrayList<LatLng>();
		CryptoDbAdapter dbC;
		Cursor postazioniIncontrate;
		DbAdapterModificaPostazioni dbM = DbAdapterModificaPostazioni
				.getInstance(getActivity());
		// The DbAdapterModificaPostazioni instance is opened here if needed. Both loading branches
		// and the encrypted-id lookup use it.
		if (!dbM.isOpen()) {
			dbM.open();
		}
		// Modes 0 and 1: the string from loadStringPostazioniIncontrate is handed to
		// CryptoDbAdapter.loadPostazioniIncontrate, which returns the rows to show.
		if (modeSelected == 0 || modeSelected == 1) {
			dbC = CryptoDbAdapter.getInstance(getActivity(), false);
			if (!dbC.isOpen())
				dbC.open();
			String datiIdEncrypted = dbM.loadStringPostazioniIncontrate();
			postazioniIncontrate = dbC.loadPostazioniIncontrate(datiIdEncrypted);
			Main.logWrite(TAG, "MODIFICA_POST STRINGA carico ultime numero: "
					+ postazioniIncontrate.getCount());
			postazioniIncontrate.moveToFirst();
			while (postazioniIncontrate.isAfterLast() == false) {
				// These rows have upper-case column names and get fixed values: SM 1, idTemp 0 and
				// an empty picture.
				Postazione postazione = new Postazione(
						postazioniIncontrate.getInt(postazioniIncontrate
								.getColumnIndex("_id")),
						postazioniIncontrate.getDouble(postazioniIncontrate
								.getColumnIndex("LATITUDE")),
						postazioniIncontrate.getDouble(postazioniIncontrate
								.getColumnIndex("LONGITUDE")),
						postazioniIncontrate.getInt(postazioniIncontrate
								.getColumnIndex("LIMITE")),
						postazioniIncontrate.getInt(postazioniIncontrate
								.getColumnIndex("TIPO")),
						postazioniIncontrate.getInt(postazioniIncontrate
								.getColumnIndex("VERSO")), 1, postazioniIncontrate
								.getString(postazioniIncontrate
										.getColumnIndex("DESCRIZIONE")), 0, "");
				// Marker title is the type label, the snippet is the limit as text, and the icon
				// is chosen by type.
				Marker m = mapFragment.getMap().addMarker(
						new MarkerOptions()
								.position(
										new LatLng(postazione.latitudine,
												postazione.longitudine))
								.title(getString(ProjectConsts.postazioniTipiStringhe
										.get(postazione.tipo)))
								.snippet(String.valueOf(postazione.limite))
								.icon(BitmapDescriptorFactory.fromResource(ProjectConsts.postazioniTipiMarkers
										.get(postazione.tipo))));
				resultMarkers.put(m, postazione);
				punti.add(m.getPosition());
				postazioniIncontrate.moveToNext();
			}
			postazioniIncontrate.close();
		}
		// Modes 0 and 2 read loadPostazioniMieAll, whose columns are in mixed case and include _id
		// and Picture.
		if (modeSelected == 0 || modeSelected == 2) {
			Cursor postazioniMie = dbM.loadPostazioniMieAll();
			postazioniMie.moveToFirst();
			while (postazioniMie.isAfterLast() == false) {
				Main.logWrite(TAG,
						"mmmm postazioni mie è" + postazioniMie.toString());
				int prova = postazioniMie.getInt(postazioniMie
						.getColumnIndex("ID_PDI"));
				Main.logWrite(TAG, "la postazione è  " + prova);
				int verso = postazioniMie.getInt(postazioniMie
						.getColumnIndex("Verso"));
				int SM = postazioniMie.getInt(postazioniMie
						.getColumnIndex("SensoMarcia"));
				// SM 0 becomes the opposite direction with SM 1. For example, Verso 270 with SM 0
				// loads as verso 90, SM 1, so no station from this source keeps SM 0 after
				// loading.
				if (SM == 0) {
					verso = (verso + 180) % 360;
					SM = 1;
				}
				// Here _id goes into idTemp and ID_PDI into id; the delete button and saveOrDelete
				// rely on both.
				Postazione postazione = new Postazione(
						postazioniMie.getInt(postazioniMie
								.getColumnIndex("ID_PDI")),
						postazioniMie.getDouble(postazioniMie
								.getColumnIndex("Lat")),
						postazioniMie.getDouble(postazioniMie
								.getColumnIndex("Lng")),
						postazioniMie.getInt(postazioniMie
								.getColumnIndex("Limite")),
						postazioniMie.getInt(postazioniMie
								.getColumnIndex("Type")),
						verso,
						SM,
						postazioniMie.getString(postazioniMie
								.getColumnIndex("Descrizione")),
						postazioniMie.getInt(postazioniMie
								.getColumnIndex("_id")),
						postazioniMie.getString(postazioniMie
								.getColumnIndex("Picture")));
				Marker m = mapFragment.getMap().addMarker(
						new MarkerOptions()
								.position(
										new LatLng(postazione.latitudine,
												postazione.longitudine))
								.title(getString(ProjectConsts.postazioniTipiStringhe
										.get(postazione.tipo)))
								.snippet(String.valueOf(postazione.limite))
								.icon(BitmapDescriptorFactory.fromResource(ProjectConsts.postazioniTipiMarkers
										.get(postazione.tipo))));
				resultMarkers.put(m, postazione);
				punti.add(m.getPosition());
				postazioniMie.moveToNext();
			}
			postazioniMie.close();
		}
		autoZooming();
	}

	/**
	 * Null until the first autozoom has run. onDestroyView and onDestroy clear it, so the next
	 * view waits for layout again.
	 */
	LatLngBounds.Builder builder;

	private void autoZooming() {
		// ==== ZOOMING AUTOMATICO!=======
		// Inquadro la mappa in modo da includere tutte le postazioni caricate
		if (mapView.getViewTreeObserver().isAlive() && builder == null) {
			mapView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {
						@SuppressLint("NewApi")
						// We check which build version we are using.
						@Override
						public void onGlobalLayout() {
							Main.logWrite(TAG,
									"onGlobalLayout PARTE L'AUTOZOOMINg");
							// punti is read when the layout pass fires, so it frames the latest
							// loaded set even if visualizzaMarkers ran again meanwhile.
							builder = new LatLngBounds.Builder();
							for (LatLng latLng : punti) {
								Main.logWrite(TAG, "inserimento marker"
										+ punti.indexOf(latLng));
								builder.include(latLng);
							}
							// The listener removes itself after its first run. Below Jelly Bean
							// only the older method name exists.
							if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
								mapView.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
							} else {
								mapView.getViewTreeObserver()
										.removeOnGlobalLayoutListener(this);
							}
							// An empty builder cannot build bounds, so with no stations the camera
							// stays where setUpMap put it. builder is still set, though, so later
							// calls skip the layout wait.
							if (punti != null && !punti.isEmpty()) {
								mapFragment.getMap().moveCamera(
										CameraUpdateFactory.newLatLngBounds(
												builder.build(), 0));
							}
						}
					});
		} else {
			Main.logWrite(TAG, "AUTOZOOMING VADO AVANTI SENZA PROBLEMI");
			builder = new LatLngBounds.Builder();
			Main.logWrite(TAG, "inserimento MIO marker");
			for (LatLng latLng : punti) {
				Main.logWrite(TAG, "inserimento marker" + punti.indexOf(latLng));
				builder.include(latLng);
			}
			// Same guard as in the layout branch: with no points, building the bounds would throw.
			if (punti != null && !punti.isEmpty()) {
				mapFragment.getMap().moveCamera(
						CameraUpdateFactory.newLatLngBounds(builder.build(), 0));
			}
		}
	}

	/**
	 * Di solito Metodo che viene eseguito nelle fasi finali del ciclo di vita,
	 * o quando nel menu della navigation viene selezionato un'altro fragment
	 * (quindi questo viene nascosto)
	 */
	@Override
	public void onHide() {
		Main.logWrite(TAG, "CICLO ON HIDE");
		super.onHide();
	}

	/**
	 * Rende visibile la mappa e la prepara, attendendo che sia disponibile se
	 * non lo è ancora.
	 */
	@Override
	public void onStart() {
		super.onStart();
		Main.logWrite(TAG, "CICLO ON START");

		Main.logWrite(TAG, "MAP onStart: SETTO IL MAP RECEIVER DA MAP ONSTART");
		 // onStop makes this layout INVISIBLE, so it is shown again on every start.
		 view.findViewById(R.id.mapLayout).setVisibility(View.VISIBLE);
		 // Every SurfaceView inside the map layout gets a transparent background.
		 traverse(view.findViewById(R.id.mapLayout), 0);

		// Map ready now: set it up at once. Otherwise wait for it on a background thread.
		if (mapFragment.getMap() != null) {

			Main.logWrite(TAG,
					"MAP onStart: chiamao SETUP MAP - MAPFRAGMENT NON NULLO");
			setUpMap();
		} else {
			Main.logWrite(TAG,
					"MAP onStart: chiamo SETUP MAP - MAPFRAGMENT NULLO");
			// Polls for the map in the background up to 34 times, 100 ms apart, plus one more 100
			// ms wait. setUpMap, then the markers, run on the UI thread only if the map became
			// available.
			new Thread(new Runnable() {
				@Override
				public void run() {
					int i = 1;
					while (mapFragment.getMap() == null && i < 35) {
						i++;
						Main.logWrite(TAG,
								"THREADMAP: ANCORA UGUALE A NULLO ITERAZIONE"
										+ i);
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// Set up map, unless the screen has left meanwhile (onStart polls again)
					Activity activity = getActivity();
					if (activity != null)
						activity.runOnUiThread(new Runnable() {
							public void run() {
								// Checked again on the UI thread, because the loop also ends after
								// 34 tries with no map.
								if (mapFragment.getMap() != null) {
									setUpMap();
									// Loads the markers here because a visualizzaMarkers call made
									// while mapView was still null loaded nothing.
									if (state == STATE_SHOW_ALL)
										visualizzaMarkers();
								}
							}
						});
				}
			}).start();
		}

	}

	/**
	 * Tag under which the map fragment is stored in the child fragment manager.
	 */
	private final static String MAP_FRAGMENT_TAG = "modifica_postazioni_map";

	/**
	 * Eseguito quando il fragment non è più visibile: nasconde la mappa.
	 */
	@Override
	public void onStop() {
		super.onStop();
		// Hides the map layout; onStart shows it again.
		view.findViewById(R.id.mapLayout).setVisibility(View.INVISIBLE);

	}

	private void setUpMap() {

		Main.logWrite(
				TAG,
				"MAP setUpMap: ORA è NULLO MAPFRAGMENT get map?"
						+ (mapFragment.getMap() == null));
		Main.logWrite(
				TAG,
				"MAP setUpMap: ORA è NULLO MAPFRAGMENT get map get uisettings?"
						+ (mapFragment.getMap().getUiSettings() == null));
		// The UI settings object and the listeners are set up once for each view (onDestroyView
		// clears them). mapView being non-null marks that setup has been done, and autoZooming
		// relies on mapView.
		if (mUiSettings == null) {
			// Zoom buttons and compass are off, while scroll, zoom, tilt and rotate gestures stay
			// on.
			mUiSettings = mapFragment.getMap().getUiSettings(); // ci evitiamo
																// sta get
																// infame
			mUiSettings.setZoomControlsEnabled(false);
			mUiSettings.setCompassEnabled(false);
			mUiSettings.setScrollGesturesEnabled(true);
			mUiSettings.setZoomGesturesEnabled(true);
			mUiSettings.setTiltGesturesEnabled(true);
			mUiSettings.setRotateGesturesEnabled(true);
		}
		if (mapView == null) {
			mapView = mapFragment.getView();
			// The info-window adapter inflates its view on construction, so mLayoutInflater must
			// already be set, which onCreateView does.
			mapFragment.getMap().setInfoWindowAdapter(
					new CustomInfoWindowAdapter());
			mapFragment.getMap().setOnInfoWindowClickListener(this);
			mapFragment.getMap().setOnMarkerDragListener(this);
			mapFragment.getMap().setOnCameraChangeListener(this);
			mapFragment.getMap().setOnMapClickListener(this);

			Point size = new Point();
			WindowManager w = getActivity().getWindowManager();

			if (android.os.Build.VERSION.SDK_INT >= 13) { // deprecated, ma
															// utilizzabile
				w.getDefaultDisplay().getSize(size);
				int measuredWidth = size.x;
				int measuredHeight = size.y;
			} else {
				Display d = w.getDefaultDisplay();
				int measuredWidth = d.getWidth();
				int measuredHeight = d.getHeight();
			}

			// mostra la posizione dell'utente sulla mappa
			mapFragment.getMap().setMyLocationEnabled(true);
			mUiSettings.setMyLocationButtonEnabled(false);

			view.findViewById(R.id.mapLayout).setOnTouchListener(this);

			// centro la mappa sulla posizione attuale
			latlonattuale = new LatLng(CoreService.latitudine,
					CoreService.longitudine);
			
			mapFragment.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(latlonattuale, calcolaZoomDinamico()));
			
		}
	}

	/**
	 * Returns false and shows a short toast when the map fragment has no map yet.
	 */
	private boolean checkReady() {
		if (this.mapFragment.getMap() == null) {
			Toast.makeText(getActivity(), "MAP NOT READY", Toast.LENGTH_SHORT)
					.show();
			return false;
		}
		return true;
	}

	/**
	 * No-op when the map is not ready, so an old table and old markers can then stay in place.
	 */
	public void clearMap() {
		if (!checkReady()) {
			return;
		}
		mapFragment.getMap().clear();
	}

	@Override
	public void onInfoWindowClick(Marker marker) {
		// Info-window taps start an edit only from the list, which is why render shows the edit
		// hint only in that state.
		if (state == STATE_SHOW_ALL) {
			markerInModifica = marker;
			// A separate Postazione built from each field, so later in-place edits to the live
			// object leave this copy unchanged for annulla.
			postazioneInModificaOriginale = new Postazione(
					resultMarkers.get(markerInModifica).id,
					resultMarkers.get(markerInModifica).latitudine,
					resultMarkers.get(markerInModifica).longitudine,
					resultMarkers.get(markerInModifica).limite,
					resultMarkers.get(markerInModifica).tipo,
					resultMarkers.get(markerInModifica).verso,
					resultMarkers.get(markerInModifica).SM,
					resultMarkers.get(markerInModifica).descrizione, resultMarkers.get(markerInModifica).idTemp,
					resultMarkers.get(markerInModifica).picture);
			visualizzaCentro(STATE_SHOW_DETAILS);
			// apriamo il centro sul dettaglio.
		}
	}

	/**
	 * Valore dello zoom della mappa (attualmente fisso).
	 */
	float calcolaZoomDinamico() {
		// Used by setUpMap and by the return-to-location button.
		return 16;
	}

	private void visualizzaCentro(int stato) {
		// state is set before any view changes, and render and onClick read it from here on.
		state = stato;
		// visualizzo il centro corretto, all azione
		// default;
		this.nuovaPostazioneLayout.setVisibility(View.GONE);
		confermaLayout.setVisibility(View.GONE);
		this.modificaPostazioniLayout.setVisibility(View.GONE);
		this.modificaDirezioneText.setVisibility(View.GONE);
		this.modificaPosizioneText.setVisibility(View.GONE);
		this.modificaDirezioneImage.setVisibility(View.GONE);
		modificaDirezioneSpinner.setVisibility(View.GONE);
		this.view.findViewById(R.id.modifica_postazioni_mode_layout)
				.setVisibility(View.GONE);
		switch (state) {
		case STATE_SHOW_ALL:
			this.view.findViewById(R.id.modifica_postazioni_mode_layout)
					.setVisibility(View.VISIBLE);
			if (modeSelected == 0 || modeSelected == 2)
				nuovaPostazioneLayout.setVisibility(View.VISIBLE);
			else
				nuovaPostazioneLayout.setVisibility(View.GONE);

			// Null before the first load; in the list state every loaded marker is shown again.
			if (this.resultMarkers != null)
				for (Marker m : this.resultMarkers.keySet()) {
					m.setVisible(true);
				}
			break;
		case STATE_SHOW_DETAILS:
			// The marker can be dragged only in STATE_UPDATE_POSITION; every other way into the
			// details turns dragging off.
			markerInModifica.setDraggable(false);
			mUiSettings.setScrollGesturesEnabled(true);
			mUiSettings.setZoomGesturesEnabled(true);
			mUiSettings.setZoomControlsEnabled(false);
			markerInModifica.hideInfoWindow();
			// Only the station being edited stays on the map while the form is open.
			for (Marker m : this.resultMarkers.keySet()) {
				m.setVisible(false);
			}
			markerInModifica.setVisible(true);
			modificaPostazioniLayout.setVisibility(View.VISIBLE);

			// A station with idTemp 0 and id ≤ 0, such as one just made with the new-station
			// button, cannot be deleted. After saveOrDelete stores a value from editPDI in idTemp,
			// the button can appear.
			if(resultMarkers.get(markerInModifica).idTemp==0 && resultMarkers.get(markerInModifica).id <=0)
				view.findViewById(R.id.button_delete).setVisibility(View.GONE);
			else
				view.findViewById(R.id.button_delete).setVisibility(View.VISIBLE);
			
			
			// carico gli spinner giusti
			Main.logWrite(TAG, "parte l'update dello spinner");
			// Index 0 in limitiVelocita means "none". A limit that is not one of the listed
			// values, e.g. 15, is shown as "none" too.
			int index1 = 0;
			// Example: limit 50 matches at "50", so index1 is 5. A limit of 0 skips the search and
			// keeps "none".
			if (resultMarkers.get(markerInModifica).limite > 0) {
				index1 = 0;
				for (String s : limitiVelocita) {
					if (s.equals(String.valueOf(resultMarkers
							.get(markerInModifica).limite)))
						break;
					index1++;
				}
				if (index1 == limitiVelocita.length)
					index1 = 0;
			}
			Main.logWrite(TAG,
					"PICTURE: " + resultMarkers.get(markerInModifica).picture);
			// The photo button says "change" when a picture path is set and "insert" when it is
			// null or empty.
			if (resultMarkers.get(markerInModifica).picture != null
					&& !resultMarkers.get(markerInModifica).picture.equals("")) {
				((Button)view.findViewById(R.id.button_foto)).setText(R.string.modifica_post_button_foto_modifica);
			}else{
				((Button)view.findViewById(R.id.button_foto)).setText(R.string.modifica_post_button_foto_inserisci);
			}
			Main.logWrite(TAG, "index del limite è" + index1);
			((android.widget.Spinner) view.findViewById(R.id.postazione_limite))
					.setSelection(index1);
			// Counts the keys of postazioniTipiStringhe until it reaches the station's type,
			// matching the index-to-type mapping in the type spinner's listener.
			int posizioneSpinnerTipi = 0;
			for (int s : ProjectConsts.postazioniTipiStringhe.keySet()) {
				if (s == resultMarkers.get(markerInModifica).tipo)
					break;
				posizioneSpinnerTipi++;
			}
			Main.logWrite(TAG, "index del tipo è" + posizioneSpinnerTipi);
			((android.widget.Spinner) view.findViewById(R.id.postazione_tipo))
					.setSelection(posizioneSpinnerTipi);

			break;

		// The snapshot taken here is what the cancel-edit button restores; ok keeps the dragged
		// position instead.
		case STATE_UPDATE_POSITION:
			modificaPosizioneText.setVisibility(View.VISIBLE);
			confermaLayout.setVisibility(View.VISIBLE);
			markerInModifica.setDraggable(true);
			postazioneInModificaPosizioneOriginale = new Postazione(
					resultMarkers.get(markerInModifica).id,
					resultMarkers.get(markerInModifica).latitudine,
					resultMarkers.get(markerInModifica).longitudine,
					resultMarkers.get(markerInModifica).limite,
					resultMarkers.get(markerInModifica).tipo,
					resultMarkers.get(markerInModifica).verso,
					resultMarkers.get(markerInModifica).SM,
					resultMarkers.get(markerInModifica).descrizione, resultMarkers.get(markerInModifica).idTemp,
					resultMarkers.get(markerInModifica).picture);
			break;

		case STATE_UPDATE_DIRECTION:
			modificaDirezioneText.setVisibility(View.VISIBLE);
			confermaLayout.setVisibility(View.VISIBLE);
			modificaDirezioneImage.setVisibility(View.VISIBLE);
			modificaDirezioneSpinner.setVisibility(View.VISIBLE);
			// SM -1 is shown as one-way with verso -1. SM 2 selects "both ways", and any other
			// value selects one-way.
			int SM = resultMarkers.get(markerInModifica).SM;
			int verso = resultMarkers.get(markerInModifica).verso;
			if (SM == -1) {
				verso = -1;
				modificaDirezioneSpinner.setSelection(0);
			} else if (SM == 2) {
				modificaDirezioneSpinner.setSelection(1);
			} else {
				modificaDirezioneSpinner.setSelection(0);
			}
			// Turns the stored direction into a camera bearing. Verso 0 gives bearing 90 and verso
			// 90 gives 0. The ok button applies the same formula to the bearing, so an unrotated
			// camera keeps the value, e.g. 0 → 90 → 0.
			int versoMappa = (360 - verso + 90) % 360;
			CameraPosition currentPlace = new CameraPosition.Builder()
					.target(markerInModifica.getPosition()).bearing(versoMappa)
					.tilt(0).zoom(15).build();
			mapFragment.getMap().moveCamera(
					CameraUpdateFactory.newCameraPosition(currentPlace));

			break;
		}
	}

	@Override
	public void onClick(final View v) {
		switch (v.getId()) {

		case R.id.buttonReturn:
			((Main) getActivity()).returnBack();
			break;
		// Animates over 400 ms to the latest CoreService position, facing north at the standard
		// zoom.
		case R.id.button_map_return_my_location:
			latlonattuale = new LatLng(CoreService.latitudine,
					CoreService.longitudine);
			CameraPosition currentPlace = new CameraPosition.Builder()
					.target(new LatLng(latlonattuale.latitude,
							latlonattuale.longitude)).bearing(0)
					.zoom(calcolaZoomDinamico()).build();
			// call the camera
			mapFragment
					.getMap()
					.animateCamera(
							CameraUpdateFactory.newCameraPosition(currentPlace),
							400, null);			
			break;
		case R.id.buttonnuovasegnalazione:
			// creo new marker

			postazioneInModificaOriginale = null;
			// A new station at the camera centre: id 0, limit 0, type 1, verso -1, SM 1, idTemp 0
			// and no picture. It relies on visualizzaMarkers having created resultMarkers.
			Postazione nuovaPostazione = new Postazione(
					0,
					mapFragment.getMap().getCameraPosition().target.latitude,
					mapFragment.getMap().getCameraPosition().target.longitude,
					0, 1, -1, 1, "postazione social", 0, "");
			Marker mNuova = mapFragment.getMap().addMarker(
					new MarkerOptions()
							.position(
									new LatLng(nuovaPostazione.latitudine,
											nuovaPostazione.longitudine))
							.title(getString(ProjectConsts.postazioniTipiStringhe
									.get(nuovaPostazione.tipo)))
							.snippet(String.valueOf(nuovaPostazione.limite))
							.icon(BitmapDescriptorFactory.fromResource(ProjectConsts.postazioniTipiMarkers
									.get(nuovaPostazione.tipo))));
			resultMarkers.put(mNuova, nuovaPostazione);
			markerInModifica = mNuova;
			// With postazioneInModificaOriginale null, cancelling from the details removes this
			// marker and restores nothing.
			visualizzaCentro(STATE_SHOW_DETAILS);
			// devo dare il controllo a questa postazione per venire gestita dal
			// DETAILS
			break;
		case R.id.button_modifica_posizione:
			visualizzaCentro(STATE_UPDATE_POSITION);
			break;
		case R.id.button_modifica_direzione:
			visualizzaCentro(STATE_UPDATE_DIRECTION);
			break;
		case R.id.button_annulla:
			// annulla modifica e ripristina la postazione originale
			annulla();
			break;
		case R.id.button_save:
			saveOrDelete(v.getId());
			break;
		case R.id.button_foto:
			
			   // Opens a chooser for gallery images, with camera capture added as an extra choice.
			   Intent pickIntent = new Intent();
		        pickIntent.setType("image/*");
		        pickIntent.setAction(Intent.ACTION_GET_CONTENT);

		        // The camera is told to write into a new MediaStore row, imageUri, made before
		        // launch. onActivityResult reads that row when the result has no URI.
		        Intent takePhotoIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		        String fileName = "new-photo-name.jpg";
		        //create parameters for Intent with filename
		        ContentValues values = new ContentValues();
		        values.put(MediaStore.Images.Media.TITLE, fileName);
		        values.put(MediaStore.Images.Media.DESCRIPTION,"Image capture by camera");
		        //imageUri is the current fragment attribute, saved for later usage
		        imageUri = getActivity().getContentResolver().insert
		            (MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		        //create new Intent
		        takePhotoIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		        takePhotoIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);

		        Intent chooserIntent = Intent.createChooser(pickIntent, getString(R.string.modifica_post_seleziona_foto));
		        chooserIntent.putExtra
		                (
		                        Intent.EXTRA_INITIAL_INTENTS,
		                        new Intent[]{takePhotoIntent}
		                );

					    
		        // The result arrives in onActivityResult with request code 201.
		        startActivityForResult(chooserIntent, REQUEST_CODE_SELECT_PICTURE);
			
			
			
			break;
		case R.id.button_delete:
			if(v.getId()==R.id.button_delete){
				// Dialog 21 asks for confirmation; only the positive button deletes. v is final so
				// the inner listener can pass its id on.
				Main.showFragmentDialog(21, null,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							switch (which) {
							case DialogInterface.BUTTON_POSITIVE:// conferma
								saveOrDelete(v.getId());
								break;
							default:
								break;
							}
						}
					});
			}
			break;
		case R.id.button_annulla_modifica:
			Main.logWrite(TAG, "sto annullando la modifica.. ");
			switch (state) {
			// The dragged marker has already moved, so it is removed and replaced by a new marker
			// built from the snapshot, which also becomes markerInModifica.
			case STATE_UPDATE_POSITION:
				markerInModifica.remove();
				resultMarkers.remove(markerInModifica);
				Marker mPosizione = mapFragment
						.getMap()
						.addMarker(
								new MarkerOptions()
										.position(
												new LatLng(
														postazioneInModificaPosizioneOriginale.latitudine,
														postazioneInModificaPosizioneOriginale.longitudine))
										.title(getString(ProjectConsts.postazioniTipiStringhe
												.get(postazioneInModificaPosizioneOriginale.tipo)))
										.snippet(
												String.valueOf(postazioneInModificaPosizioneOriginale.limite))
										.icon(BitmapDescriptorFactory
												.fromResource(ProjectConsts.postazioniTipiMarkers
														.get(postazioneInModificaPosizioneOriginale.tipo))));
				resultMarkers.put(mPosizione,
						postazioneInModificaPosizioneOriginale);
				markerInModifica = mPosizione;
				visualizzaCentro(STATE_SHOW_DETAILS);

				break;
			// verso is written only by the ok button, so going back leaves it unchanged. An SM
			// change made through the one/both spinner has already been written and stays.
			case STATE_UPDATE_DIRECTION:
				visualizzaCentro(STATE_SHOW_DETAILS);

				break;
			}
			break;
		case R.id.button_ok:
			switch (state) {
			// Copies the dragged marker's position into the station.
			case STATE_UPDATE_POSITION:
				visualizzaCentro(STATE_SHOW_DETAILS);
				resultMarkers.get(markerInModifica).latitudine = markerInModifica
						.getPosition().latitude;
				resultMarkers.get(markerInModifica).longitudine = markerInModifica
						.getPosition().longitude;
				break;
			case STATE_UPDATE_DIRECTION:
				visualizzaCentro(STATE_SHOW_DETAILS);
				// The camera bearing becomes the station's direction. The cast truncates, e.g.
				// bearing 45.7 gives (360 - 45 + 90) % 360 = 45.
				int verso = (360 - (int) mapFragment.getMap()
						.getCameraPosition().bearing + 90) % 360;
				Main.logWrite(TAG, "Il beraring vale: " + verso);
				resultMarkers.get(markerInModifica).verso = verso;
				break;
			}

			break;
		case R.id.buttonCloseNews:
			pw.dismiss();
			break;
		}

	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	    switch (requestCode) {

	        case REQUEST_CODE_SELECT_PICTURE:
	            if (resultCode == Activity.RESULT_OK) {
	            	try{
	            	// With no result data (or an intent without a URI), the photo came from the camera
	            	// into imageUri. Otherwise data holds the URI of the chosen image. Any failure
	            	// while resolving the path shows the same message as a cancel.
	            	if (data == null || data.getData() == null) {
	            		Main.logWrite(TAG,"PROBLEMA RITORNO " + imageUri.toString());
	                    Uri uri = imageUri; //file pointer for new full size photo
	                    // Reads the file path stored in the DATA column of the row created before
	                    // the camera was launched.
	                    Cursor cursor = getActivity().getContentResolver().query(uri, new String[] {MediaStore.Images.ImageColumns.DATA}, null, null, null);
	                    cursor.moveToFirst();
	                    String imageFilePath = cursor.getString(0);
	                    cursor.close();
	                    Main.logWrite(TAG,"PROBLEMA RITORNO FOTO" + imageFilePath);
	                    // The path is only stored on the station; it is sent to the server when
	                    // saveOrDelete runs.
	                    resultMarkers.get(markerInModifica).picture = imageFilePath;
	                } else {
	                	Main.logWrite(TAG,"PROBLEMA RITORNO FOTO data" + data.toString());
	    				Main.logWrite(TAG,"PROBLEMA RITORNO FOTO data.getdatastring" + data.getDataString());
	    				Main.logWrite(TAG,"PROBLEMA RITORNO FOTO data.getdata" + data.getData().toString());
	    				Uri selectedImageUri = data.getData();
	    		        //MEDIA GALLERY
	    		        String selectedImagePath = ImageFilePath.getPath(getActivity().getApplicationContext(), selectedImageUri);
	    		        Main.logWrite("PROBLEMA RITORNO FILE PATH",""+selectedImagePath);
	    		        resultMarkers.get(markerInModifica).picture = selectedImagePath;
	                }
	            	}catch(Exception e){
	            		Toast.makeText(getActivity(), "Picture was not taken", Toast.LENGTH_SHORT).show();
	                }
	            } else if (resultCode == Activity.RESULT_CANCELED) {
	            	Toast.makeText(getActivity(), "Picture was not taken", Toast.LENGTH_SHORT).show();
	            }
	            break;

	    }

	}


	/**
	 * Removes the edited marker and its table entry, then re-adds the snapshot from
	 * onInfoWindowClick, if any, at its original position.
	 */
	public void annulla() {
		markerInModifica.remove();
		resultMarkers.remove(markerInModifica);
		// Creo un marker nella posizione precedente

		if (postazioneInModificaOriginale != null) {
			Marker m = mapFragment.getMap().addMarker(
					new MarkerOptions()
							.position(
									new LatLng(
											postazioneInModificaOriginale.latitudine,
											postazioneInModificaOriginale.longitudine))
							.title(getString(ProjectConsts.postazioniTipiStringhe
									.get(postazioneInModificaOriginale.tipo)))
							.snippet(
									String.valueOf(postazioneInModificaOriginale.limite))
							.icon(BitmapDescriptorFactory
									.fromResource(ProjectConsts.postazioniTipiMarkers
											.get(postazioneInModificaOriginale.tipo))));
			resultMarkers.put(m, postazioneInModificaOriginale);
		}
		// Returns to the list and shows the markers hidden by the details view.
		visualizzaCentro(STATE_SHOW_ALL);
	}

	private void saveOrDelete(final int buttonId) {
		Main.logWrite(TAG, "title " + markerInModifica.getTitle());
		Main.logWrite(TAG, "idtemp " + resultMarkers.get(markerInModifica).idTemp);
		Main.logWrite(TAG, "eliminazione?" + (buttonId == R.id.button_delete) + " idda db=" + resultMarkers.get(markerInModifica).idTemp );
		// Keeps a reference to this station so the server callback updates it even if
		// markerInModifica changes before the response arrives.
		final Postazione postazioneSalvata = resultMarkers.get(markerInModifica);
		// The first value editPDI returns is stored in idTemp, and the delete button's visibility
		// depends on it. The delete flag is true only for the delete button.
		resultMarkers.get(markerInModifica).idTemp = Main.getMyHttpAdapter().editPDI(
				true, 
				resultMarkers.get(markerInModifica).idTemp,
				resultMarkers.get(markerInModifica).id,
				resultMarkers.get(markerInModifica).latitudine, 
				resultMarkers.get(markerInModifica).longitudine, 
				resultMarkers.get(markerInModifica).limite,
				resultMarkers.get(markerInModifica).tipo, 
				resultMarkers.get(markerInModifica).verso,
				resultMarkers.get(markerInModifica).SM, 
				resultMarkers.get(markerInModifica).descrizione, 
				resultMarkers.get(markerInModifica).picture, 
				"", 
				"", 
				"", 
				"", 
				"", 
				(buttonId == R.id.button_delete), new AsyncHttpRequestListener() {
					@Override
					public void onHttpResponseSeparateThread(Object response,
							int tag) {

					}

					// salvo l'id della postazione restituito dal server
					@Override
					public void onHttpResponse(Object idPdi, int idDB) {
						try {
							Main.logWrite(TAG, "dopo invio al server: idpdi="
									+ idPdi.toString() + " idDB=" + idDB);
							// The id goes to the station saved, even if the user has picked another
							// marker, or the markers were reloaded, before the response arrives.
							if (buttonId != R.id.button_delete
									&& (int) idPdi != 0) {
								postazioneSalvata.id = (int) idPdi;
							}

						} catch (Exception e) {
						}

					}
					
					@Override
					public void onHttpRequestPreExecute(int idDB) {
						
					}
				});
		// Goes back to the list at once, without waiting for the server response.
		visualizzaCentro(STATE_SHOW_ALL);
		if (buttonId == R.id.button_delete)
		{ 
			// A deleted station leaves the map and the table locally as soon as the request is
			// made.
			resultMarkers.remove(markerInModifica);
			markerInModifica.remove();
		}

	}

	@Override
	public void onDestroyView() {
		// The retained instance gets a new view and map after a rotation: setUpMap and the
		// autozoom run again for them.
		mapView = null;
		mUiSettings = null;
		builder = null;
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		Main.logWrite(TAG, "CICLO MAP onDestroy: ");
		// azzero il builder così l'autozoom riparte alla prossima creazione
		builder = null;
		super.onDestroy();

	}

	@Override
	public void onMapClick(LatLng arg0) {
	}

	@Override
	public void onCameraChange(CameraPosition arg0) {
		Main.logWrite(TAG, "ATTENZIONE: ONCAMERA ");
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

	/**
	 * A single view is inflated once and filled again for each marker. getInfoWindow returns it,
	 * so it replaces the whole default window frame.
	 */
	class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

		private final View mWindow = mLayoutInflater.inflate(
				R.layout.map_custom_info_window, null);
		View finestra;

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

		private void render(Marker marker, View view) {

			// Mostro tipo e limite della postazione; il limite solo se impostato
			if (resultMarkers.get(marker) == null) {
				Main.logWrite(
						TAG,
						"resultMarkers non ha il marker: result marker lenght="
								+ resultMarkers.size() + marker.getTitle());
			} else {
				Main.logWrite(TAG,
						" è marker diverso da null? " + (marker != null));
				Main.logWrite(
						TAG,
						" è postazione diversa da null? "
								+ (resultMarkers.get(marker) != null));
				Main.logWrite(TAG,
						" è limite diverso da null? "
								+ resultMarkers.get(marker).limite);
				int limite = resultMarkers.get(marker).limite;

				((TextView) view
						.findViewById(R.id.map_item_tipo_postazione))
						.setText(getString(R.string.modifica_post_map_info_tipo_postazione, getString(ProjectConsts.postazioniTipiStringhe.get(resultMarkers.get(marker).tipo))));

				// Shows the limit line only when a limit is set, e.g. 50 is formatted and followed
				// by the speed unit; otherwise the line is removed.
				if (limite > 0) {
					((TextView) view
							.findViewById(R.id.map_item_limite_postazione))
							.setVisibility(View.VISIBLE);
					((TextView) view
							.findViewById(R.id.map_item_limite_postazione))
							.setText(getString(R.string.modifica_post_map_info_limite_postazione, resultMarkers.get(marker).limite)
									+ getString(R.string.principale_vel_unita));
				} else {
					((TextView) view
							.findViewById(R.id.map_item_limite_postazione))
							.setVisibility(View.GONE);
				}
				// The edit hint is shown only in the list state, the only state in which
				// onInfoWindowClick opens an edit.
				if (state != STATE_SHOW_ALL)
					((TextView) view.findViewById(R.id.map_item_modifica))
							.setVisibility(View.GONE);
				else
					((TextView) view.findViewById(R.id.map_item_modifica))
							.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public boolean onTouch(View arg0, MotionEvent arg1) {
		// Returns false for the map layout's touches, so they go on to the map.
		return false;
	}

	/**
	 * Called from onShow, so a purchase made elsewhere takes effect the next time the screen is
	 * shown.
	 */
	public void aggiornaSituazioneAcquisti() {
		if (Main.isPurchasedNoAds) {
			setAdsVisible(false);
		} else {
			setAdsVisible(true);
		}

	}

	/**
	 * Only logs.
	 */
	public void getPicture() {
		Main.logWrite(TAG, "getPicture");

	}

	/**
	 * Walks the view tree depth-first from v and gives every SurfaceView found a transparent
	 * background.
	 */
	static void traverse(View v, int depth)
	{
	    if(v instanceof SurfaceView){
	        ((SurfaceView)v).setBackgroundColor(Color.TRANSPARENT); 
	    }

	    if(v instanceof  ViewGroup)
	    {
	        ViewGroup vg = (ViewGroup)v;
	        int len = vg.getChildCount();

	        for(int i = 0; i < len; i++)
	            traverse(vg.getChildAt(i), depth+1);
	    }   
	}
}
