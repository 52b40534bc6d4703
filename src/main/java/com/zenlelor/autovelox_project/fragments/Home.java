/*
 * Runs the main driving screen: it shows the live, maximum and average speed, plus one center
 * panel at a time. That panel is signal search, the scan bars, a no-GPS notice, an upcoming-alert
 * panel or a location-confirmation child fragment. Each time the fragment is shown, onShow
 * registers it as Main's receiver, and from then on every CoreService message enters through
 * onReceiveResult. That method updates text directly or calls visualizzaCentro, the one place that
 * swaps center panels and the banner. onStop unregisters the fragment only if it is still the
 * receiver. Button presses go through onClick to Main's navigation and service calls.
 */
package com.zenlelor.autovelox_project.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.zenlelor.autovelox_project.CoreService;
import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.adv.MyAdvManager;
import com.zenlelor.autovelox_project.util.MyFragment;
import com.zenlelor.autovelox_project.util.MyServiceListener;

public class Home extends MyFragment implements ConfermaPostazione.OnCloseConfermaPostazioneListener,MyServiceListener.Receiver,android.view.View.OnClickListener{

	public static String TAG="Principale";
	private Animation animationWarning;	
	 RelativeLayout ricercaSegnale;
	 RelativeLayout noGPS;
	 LinearLayout ricezioneSegnale;
	 RelativeLayout layoutNuovaSegnalazione;
	 TextView textViewVelocita;
     TextView textViewVelocitaMax;
     TextView textViewVelocitaMedia;
     Button buttonSegnalazioneSocial;
     TextView segnalazioneLimiteText;
     TextView log;
     TextView distanzaSegnalazioneText;
     TextView distanzaSegnalazioneMetriText;
     ImageView segnalazioneLimiteImmagine;
     ImageView barra1;
     ImageView barra2;
     ImageView barra3;
     ImageView barra4;
     /**
      * Position in the scan-bar cycle, 0 to 3; each MSG_SCANSIONE reads it to pick the bar to
      * reveal and then advances it, and onShow resets it to 0.
      */
     int numeroBarraScansione=0;
     FrameLayout conferma;
     RelativeLayout segnalazioni;
	 ImageView segnalazioneImmagineSinistra;
	 ImageView segnalazioneTutorZona;
	 ImageView segnalazioneSemaforo;
	 ImageView segnalazioneTutorInizio ;
	 ImageView segnalazioneTutorFine;
	 ImageView segnalazioneAutoveloxFisso;
	 ImageView segnalazioneAutoveloxMobile;
	 SharedPreferences prefs;
	 View view;
	 /**
	  * Popup placed at the bottom of superLayout by PopupDisplayTask and closed by the
	  * buttonCloseNews case in onClick.
	  */
	 PopupWindow pw;
	 RelativeLayout ricordaAcquisti;

	/**
	 * While true, visualizzaCentro ignores every request except the alert panel; it is cleared by
	 * onStop, closeConfermaPostazione and by showing the alert panel.
	 */
	private boolean isConfermaVisibile=false;//indica se la schermata di conferma postazione 'e visibile
	/**
	 * Banner from MyAdvManager; every use in this class checks it for null first.
	 */
	private AdView adView;
	/**
	 * Tag under which the confirmation child fragment is added, looked up again for reuse and
	 * removed on close.
	 */
	public static final String FRAGMENT_TAG_CONFERMA_POSTAZIONE="confermaPostazione";
	/**
	 * Flag in Main's general state; once set, the purchase reminder block in onCreateView is
	 * skipped.
	 */
	public static final String KEY_RICORDA_ACQUISTI_SHOWED="ricorda_acquisti_showed";

	public Home() {
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Main.logWrite(TAG,"CICLO ON CREATE");



	}
	/**
	 * Crea la schermata principale, collega i listener dei bottoni
	 * e prepara i pannelli centrali
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		view = inflater.inflate(R.layout.principale, container,false);
		Main.logWrite(TAG,"onCreateView");

		// Private preferences read here for the first-open flag, the social and privacy flags and
		// the open counter.
		prefs=getActivity().getSharedPreferences("AutoveloxPref",Context.MODE_PRIVATE);
		Button buttonReset=(Button) view.findViewById(R.id.buttonReset);
		buttonReset.setOnClickListener(this);

		Button buttonImpostazioni=(Button) view.findViewById(R.id.buttonImpostazioni);
		buttonImpostazioni.setOnClickListener(this);
		Button buttonMap=(Button) view.findViewById(R.id.buttonMap);
		buttonMap.setOnClickListener(this);

		FrameLayout layoutSegnalazioni=(FrameLayout) view.findViewById(R.id.layoutSegnalazioni);
		// Inflated with no parent; the alert views are then looked up in this inflated tree, and
		// only the segnalazioni panel is placed into layoutSegnalazioni, pinned to the top.
		View segnalazioniView=inflater.inflate(R.layout.segnalazioni, null);
		segnalazioni=(RelativeLayout) segnalazioniView.findViewById(R.id.segnalazioniLayout);
		segnalazioni.setVisibility(View.INVISIBLE);
		RelativeLayout.LayoutParams segParams=new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		segParams.addRule(RelativeLayout.ALIGN_PARENT_TOP,RelativeLayout.TRUE);
		layoutSegnalazioni.addView(segnalazioni, segParams);

		segnalazioneImmagineSinistra=(ImageView) segnalazioniView.findViewById(R.id.segnalazioniImmagineSinistra);
		segnalazioneLimiteImmagine=(ImageView) segnalazioniView.findViewById(R.id.segnalazioneLimiteImmagine);
		distanzaSegnalazioneText=(TextView)  segnalazioniView.findViewById(R.id.segnalazioneDistanzaSegnalazione);
		distanzaSegnalazioneMetriText=(TextView) segnalazioniView.findViewById(R.id.segnalazioneDistanzaSegnalazioneMetri);
		segnalazioneLimiteText=(TextView) segnalazioniView.findViewById(R.id.segnalazioneLimiteText);
		segnalazioneTutorZona=(ImageView) segnalazioniView.findViewById(R.id.segnalazionetutorzona);
		buttonSegnalazioneSocial=(Button) segnalazioniView.findViewById(R.id.segnalazioneSocial);
		buttonSegnalazioneSocial.setOnClickListener(this);

		layoutNuovaSegnalazione=(RelativeLayout) view.findViewById(R.id.buttonnuovasegnalazione_layout);
		Button buttonSegnalazione=(Button) view.findViewById(R.id.buttonnuovasegnalazione);
		buttonSegnalazione.setOnClickListener(this);

		textViewVelocita=(TextView) view.findViewById(R.id.valueVistantanea);
		textViewVelocitaMedia=(TextView) view.findViewById(R.id.valueVmedia);
		textViewVelocitaMax=(TextView) view.findViewById(R.id.valueVmax);
		barra1=(ImageView) view.findViewById(R.id.layoutbarresegnale0);
		barra2=(ImageView) view.findViewById(R.id.layoutbarresegnale1);
		barra3=(ImageView) view.findViewById(R.id.layoutbarresegnale2);
		barra4=(ImageView) view.findViewById(R.id.layoutbarresegnale3);
		// Only the first signal bar starts visible; the other three are revealed one per scan
		// message in onReceiveResult.
		barra1.setVisibility(View.VISIBLE);
		barra2.setVisibility(View.INVISIBLE);
		barra3.setVisibility(View.INVISIBLE);
		barra4.setVisibility(View.INVISIBLE);



		// All center panels start invisible so that visualizzaCentro is the only thing that
		// reveals one.
		ricercaSegnale=(RelativeLayout) view.findViewById(R.id.ricercaSegnale);
		ricercaSegnale.setVisibility(View.INVISIBLE);
		ricezioneSegnale=(LinearLayout) view.findViewById(R.id.ricezioneSegnale);
		ricezioneSegnale.setVisibility(View.INVISIBLE);
		noGPS=(RelativeLayout) view.findViewById(R.id.noGps);
		noGPS.setVisibility(View.INVISIBLE);
		ricordaAcquisti=(RelativeLayout) view.findViewById(R.id.ricordaAcquisti);
		Button ricordaAcquistiButton=(Button) view.findViewById(R.id.ricordaAcquistiButton);
		ricordaAcquistiButton.setOnClickListener(this);
		ricordaAcquisti.setVisibility(View.INVISIBLE);
		conferma=(FrameLayout) view.findViewById(R.id.confermaPostazioneFrameLayout);
		conferma.setVisibility(View.INVISIBLE);



		Button noGPSButton=(Button) view.findViewById(R.id.noGPSButton);
		noGPSButton.setOnClickListener(this);

		//segno come avvenuta la prima apertura della versione attuale
		try {
			// The key embeds the version code, so a version code of 42 gives "primaaperturav42";
			// storing false marks this version as opened. If the package lookup fails, nothing is
			// written.
			String primaAperturaVersioneAttuale="primaaperturav"+String.valueOf(getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode);
			if(prefs.getBoolean(primaAperturaVersioneAttuale,true)){
			}
			prefs.edit().putBoolean(primaAperturaVersioneAttuale, false).commit();
		} catch (PackageManager.NameNotFoundException e1) {

		}

		// On end, the listener clears the animation and hides warningLayout again, so each
		// MSG_START_ANIMATION_WARNING shows the warning for a single run of the animation.
		animationWarning = AnimationUtils.loadAnimation(getActivity(), R.anim.warning);
		animationWarning.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				view.findViewById(R.id.warningLayout).clearAnimation();
				view.findViewById(R.id.warningLayout).setVisibility(View.INVISIBLE);	
			}
			@Override
			public void onAnimationRepeat(Animation animation) {

			}
			@Override
			public void onAnimationStart(Animation animation) {				
			}
		});



		//SETTI LO SPLASH DELLA PRINCIPALE
		adView=Main.getAdvManager().initializeAdv(MyAdvManager.ADV_TAG_BANNER_GENERIC,(RelativeLayout) view.findViewById(R.id.boxAd),AdSize.SMART_BANNER);

		// When socialv3 is set but the conditions have not been accepted, Main is told to turn
		// social mode off.
		if((prefs.getBoolean("socialv3", false))){
			if (!prefs.getBoolean("AccettaCondizioni",false)){
				//SE E SOCIAL AUTOVELOX E NON HO ANCORA ACCETTTATO LA PRIVACY RIPRISTINO LA CHIUSURA DELL0APP SOCIAL
				((Main) getActivity()).activeSocialAutovelox(false);
			}
		}
		/**
		 * E' LA VOLTA CHE MOSTRO IL RICORDA ACQUISTI
		 */
		if (!Main.isPlusPackPurchased && !Main.isPremiumPackPurchased) {
			if(!Main.getGeneralState().getBoolean(KEY_RICORDA_ACQUISTI_SHOWED, false)){
				// The reminder needs a positive, even open counter: a count of 4 shows it, while 0
				// or 3 do not. It also requires that neither pack has been bought and that the
				// flag is not yet set.
				if(prefs.getInt("numero_aperture_da_v6", 0)>0){
					if(prefs.getInt("numero_aperture_da_v6", 0)%2==0){
						Animation in = AnimationUtils.loadAnimation(getActivity(),R.anim.fadein);	
						Animation out = AnimationUtils.loadAnimation(getActivity(),R.anim.fadeoutlong);	
						ricordaAcquisti.setVisibility(View.VISIBLE);
						ricordaAcquisti.setAnimation(in);
						ricordaAcquisti.setVisibility(View.INVISIBLE);
						ricordaAcquisti.setAnimation(out);	



						// Set right after the reminder is shown, so the checks above fail on every
						// later view creation while the flag stays set.
						Main.getGeneralState().putBoolean(KEY_RICORDA_ACQUISTI_SHOWED, true);
					}
				}

			}
		}

		return view;
	}

	/**
	 * Effettua: sblocca il menu laterale
	 */
	@Override
	public void onStart() {
		super.onStart();

		Main.logWrite(TAG,"CICLO ON START");
		// Guarded because the fragment can start without an attached activity; when one is
		// attached, the side drawer is unlocked.
		if(((Main) getActivity())!=null){
			((Main) getActivity()).mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		}
	}

	/**
	 * Effettua: smette di ricevere i messaggi del servizio se il receiver e questo fragment<br>
	 * Chiamato quando parte nuovo fragment da sopra a questo<br>
	 * Chiamato quando premo back
	 */
	@Override
	public void onStop() {
		super.onStop();
		Main.logWrite(TAG,"CICLO ON STOP");
		Main.logWrite(TAG,"RECEIVER ONSTOP SETTO RECEIVER A NULL");
		// Clears the receiver only when it is still this fragment, so a fragment that registered
		// after this one keeps getting messages.
		if(this.equals(Main.mReceiver))
			Main.setReceiver(null);
		// Dropped so that a confirmation left open does not keep blocking visualizzaCentro the
		// next time the screen is shown.
		isConfermaVisibile=false;
	}

	/**
	 * Effettua:<br>
	 * - Registra questo fragment come receiver dei messaggi del servizio<br>
	 * - Resetta le barre di ricezione del segnale<br>
	 * - Visualizza la ricerca segnale o l'assenza del GPS
	 */


	@Override
	public void onShow() {
		super.onShow();
		Main.logWrite(TAG,"RECEIVER SETTO RECEIVER A HOME");
		// From here on, service messages reach onReceiveResult until onStop clears the receiver.
		Main.setReceiver(this);
		aggiornaSituazioneAcquisti();
		activeSocialAutovelox();
		Main.logWrite(TAG,"CICLO ON SHOW");
		numeroBarraScansione=0; //Resetto il numero delle barre
		barra4.setVisibility(View.INVISIBLE);
		barra3.setVisibility(View.INVISIBLE);
		barra2.setVisibility(View.INVISIBLE);
		barra2.clearAnimation();
		barra3.clearAnimation();
		barra4.clearAnimation();
		// Reset to 0 so that the next visualizzaCentro call is not skipped as a repeat of the
		// panel shown before the fragment was hidden.
		lastVisualizzatoCentro=0;

		if(!CoreService.isGPSFix){
			Main.logWrite(TAG,"ISGPSFIX è"+CoreService.isGPSFix);
			visualizzaCentro(R.id.ricercaSegnale);
		}
		// Checked after the fix test, so when the GPS is both off and without a fix, the no-GPS
		// panel wins because it is the last one requested.
		if(!CoreService.isGPSActive){
			Main.logWrite(TAG,"ISGPSActive è"+CoreService.isGPSActive);
			visualizzaCentro(R.id.noGps);
		}
	}
	@Override
	public void onHide() {
		Main.logWrite(TAG,"CICLO ON HIDE");
		super.onHide();
	}

	/**
	 * Riceve i messaggi del servizio: stato del GPS, velocita,<br>
	 * segnalazioni imminenti, limite superato e conferma postazione
	 */
	@Override
	public void onReceiveResult(int resultCode, Bundle resultData) {

		// Messages can arrive while the fragment has no activity; handling them then would fail on
		// getActivity casts and resources.
		if(getActivity()==null) return;

		switch (resultCode) {
		case CoreService.MSG_GPS_NON_ATTIVO:
			visualizzaCentro(R.id.noGps);
			break;
		case CoreService.MSG_RICERCA_SEGNALE:{
			visualizzaCentro(R.id.ricercaSegnale);
			// A dash placeholder replaces a speed that is no longer valid;
			// MSG_SET_VELOCITA_TO_NULL does the same.
			textViewVelocita.setText("---");
			break;
		}
		case CoreService.MSG_SCANSIONE:{
			Animation inAnimation = AnimationUtils.loadAnimation(getActivity(),R.anim.fadein);	
			AnimationUtils.loadAnimation(getActivity(),R.anim.fadeout);
			visualizzaCentro(R.id.ricezioneSegnale);

			// Four scan messages make one sweep. With the counter at 0, bars 2 to 4 are hidden; at
			// 1, 2 and 3, bars 2, 3 and 4 are faded in. After bar 4, the counter wraps back to 0.
			switch (numeroBarraScansione) {
			case 0:
				barra4.setVisibility(View.INVISIBLE);
				barra3.setVisibility(View.INVISIBLE);
				barra2.setVisibility(View.INVISIBLE);		
				numeroBarraScansione++;
				break;
			case 1:				
				barra2.setVisibility(View.VISIBLE);
				barra2.setAnimation(inAnimation);

				numeroBarraScansione++;
				break;
			case 2:				
				barra3.setVisibility(View.VISIBLE);
				barra3.setAnimation(inAnimation);

				numeroBarraScansione++;
				break;
			case 3:

				barra4.setVisibility(View.VISIBLE);
				barra4.setAnimation(inAnimation);

				numeroBarraScansione=0;
				break;
			default:
				break;
			}
			break;
		}
		case CoreService.MSG_SEGNALAZIONE:{//autoveloxScan ha trovato una segnalazioni imminente!
			visualizzaCentro(R.id.segnalazioniLayout);
			if(resultData.getBoolean("segnalazione_social_value")){
				buttonSegnalazioneSocial.setVisibility(View.VISIBLE);
			}else{
				buttonSegnalazioneSocial.setVisibility(View.INVISIBLE);
			}
			segnalazioneImmagineSinistra.setImageResource(resultData.getInt("segnalazione_immagine_sinistra"));
			// A negative limit means the alert has none: the limit text is emptied and its image
			// hidden, so a value of -1 shows nothing, while 50 shows "50".
			if(resultData.getInt("segnalaione_limite")>=0){
				segnalazioneLimiteImmagine.setVisibility(View.VISIBLE);	
				segnalazioneLimiteText.setText(String.valueOf(resultData.getInt("segnalaione_limite")));
			}else{
				segnalazioneLimiteText.setText("");
				segnalazioneLimiteImmagine.setVisibility(View.INVISIBLE);
			}
			// A negative distance likewise empties the text and hides the meters label.
			if(resultData.getInt("segnalaione_distanza")>=0){

				distanzaSegnalazioneText.setText(String.valueOf(resultData.getInt("segnalaione_distanza")));
				distanzaSegnalazioneMetriText.setVisibility(View.VISIBLE);
			}else{
				distanzaSegnalazioneText.setText("");
				distanzaSegnalazioneMetriText.setVisibility(View.INVISIBLE);
			}
			if(resultData.getBoolean("segnalazione_zona_tutor")){
				segnalazioneTutorZona.setVisibility(View.VISIBLE);
			}else{
				segnalazioneTutorZona.setVisibility(View.INVISIBLE);
			}

			break;
		}
		case CoreService.MSG_SET_VELOCITA:{
			textViewVelocita.setText(resultData.getString("vel_istantanea"));
			textViewVelocitaMax.setText(resultData.getString("vel_max"));
			textViewVelocitaMedia.setText(resultData.getString("vel_media"));
			break;
		}
		case CoreService.MSG_SET_VELOCITA_TO_NULL:{
			textViewVelocita.setText("---");
			break;
		}
		case CoreService.MSG_CHIEDI_CONFERMA_POSTAZIONE:{
			// Handled only in social mode; the point id and direction are stored under
			// ConfermaPostazione's keys before the child fragment is shown.
			if(Main.socialAutovelox){
				visualizzaCentro(R.id.confermaPostazioneLayout);
				Main.getGeneralState().putInt(ConfermaPostazione.CONFERMA_ID_PDI, resultData.getInt("id_pdi"));
				Main.getGeneralState().putInt(ConfermaPostazione.CONFERMA_VERSO, resultData.getInt("verso"));
			}
			break;
		}
		case CoreService.MSG_ERRORE_INIZIALIZZAZIONE:{//solo all inizio posso avere questo errore
			Main.logWrite(TAG,"MSG_ERRORE_INIZIALIZZAZIONE");

			((Main) getActivity()).exitForError();
			break;
		}

		case CoreService.MSG_START_ANIMATION_WARNING:{
			// Made visible before the animation starts; the listener set in onCreateView hides it
			// again when the animation ends.
			view.findViewById(R.id.warningLayout).setVisibility(View.VISIBLE);
			view.findViewById(R.id.warningLayout).startAnimation(animationWarning);
			break;
		}
		default:
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.buttonImpostazioni:
			((Main) getActivity()).opendDrawerLayout();
			break;
		case R.id.buttonMap:
			// Without the map purchase, only dialog 5 is shown; otherwise Main.isOnline(true) is
			// called before moving to screen 3.
			if (!Main.isPurchasedMappa) {
				Main.showFragmentDialog(5);
			} else {
				Main.isOnline(true);
				((Main) getActivity()).goTo(3);
			}
			break;
		case R.id.buttonReset:
			((Main) getActivity()).onResetVel();
			// The local max and average fields are set to "0" at once rather than waiting for the
			// next speed message.
			textViewVelocitaMedia.setText("0");
			textViewVelocitaMax.setText("0");
			break;
		case R.id.buttonnuovasegnalazione:
			// In social mode, screen 5 opens and Main freezes locations; otherwise a toast is
			// shown and screen 4 opens with a listener that does nothing.
			if(Main.socialAutovelox){
				((Main) getActivity()).goTo(5);
				((Main) getActivity()).freezeLocations();
			}else{
				Toast.makeText(getActivity(), R.string.toastnecessitasocial, Toast.LENGTH_LONG).show();
				((Main) getActivity()).goTo(4).setOnFragmentStartedListener(new MyFragment.OnFragmentStartedListener() {
					@Override
					public void onFragmentStarted() {
					}
				});
			}
			break;
		case R.id.noGPSButton:
			((Main) getActivity()).startAutoveloxService(false);
			// The service leaves background mode before the system location settings open. Back in
			// the app, Main has it check the GPS again and onShow shows "no GPS" if it is still off.
			startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));  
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
	/**
	 * Id of the panel last shown by visualizzaCentro; 0 matches no panel, so the next call always
	 * goes through.
	 */
	int lastVisualizzatoCentro = 0;
	/**
	 * Visualizzo il pannello centrale
	 * con l'id indicato e nasconde tutti gli altri
	 * @param id
	 */
	public void visualizzaCentro(int id){
		// Repeated requests are no-ops, so the steady flow of scan messages does not hide and
		// re-show the same panel each time.
		if(id==lastVisualizzatoCentro) return;
		// While the confirmation is up, a request such as the search panel returns here without
		// updating lastVisualizzatoCentro; only the alert panel can replace it.
		if(isConfermaVisibile && id != R.id.segnalazioniLayout) return;
		lastVisualizzatoCentro=id;
		// Every panel is hidden first so that, at most, the one chosen below is visible.
		ricercaSegnale.setVisibility(View.INVISIBLE);
		ricezioneSegnale.setVisibility(View.INVISIBLE);
		noGPS.setVisibility(View.INVISIBLE);
		segnalazioni.setVisibility(View.INVISIBLE);
		conferma.setVisibility(View.INVISIBLE);
		// Unless no-ads is owned, the banner is shown by default. The confirmation and alert panels
		// hide it with GONE to make room.
		if (adView != null && !Main.isPurchasedNoAds)
			adView.setVisibility(View.VISIBLE);
		switch (id) {
		case R.id.confermaPostazioneLayout:
			conferma.setVisibility(View.VISIBLE);	
			isConfermaVisibile = true;
			if (adView != null)
				adView.setVisibility(View.GONE);
			Main.logWrite(TAG, "ATTENZIONE: VISUALIZZO CONFERMA POSTAZIONE");
			// The child fragment is reused if one is already tagged, or else created; it is added,
			// reattached or shown as its state needs. commitAllowingStateLoss avoids an exception
			// when a message arrives after state is saved, at the cost of losing the change on
			// restore.
			FragmentTransaction ft = getChildFragmentManager().beginTransaction();
			Fragment frag = getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONFERMA_POSTAZIONE);
			if(frag==null){
				frag = new ConfermaPostazione();					
			}
			if(!frag.isAdded()) ft.add(R.id.confermaPostazioneFrameLayout, frag, FRAGMENT_TAG_CONFERMA_POSTAZIONE);
			//               if the fragment is detached we reattach
			if(frag.isDetached()) ft.attach(frag);
			if(frag.isHidden()) ft.show(frag);
			ft.commitAllowingStateLoss ();                	
			break;
		case R.id.ricezioneSegnale:
			ricezioneSegnale.setVisibility(View.VISIBLE);
			break;
		case R.id.ricercaSegnale:
			Main.logWrite(TAG,"ISGP VISUALIZZO RICERCA SEGNALE");
			ricercaSegnale.setVisibility(View.VISIBLE);
			break;
		case R.id.noGps:
			noGPS.setVisibility(View.VISIBLE);
			break;
		case R.id.segnalazioniLayout:
			// Showing the alert panel ends the confirmation state, which is why the guard above
			// lets it through.
			isConfermaVisibile = false;
			if (adView != null)
				adView.setVisibility(View.GONE);
			segnalazioni.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}


	@Override
	public void onDestroy() {
		// Destroys the banner so that it stops its loading when the fragment goes away.
		if(adView!=null){
			adView.destroy();
		}
		Main.logWrite(TAG,"CICLO ON destroy");
		super.onDestroy();
	}

	/**
	 * Always returns false.
	 */
	public boolean closeSplashAdOnBack(){
		return false;
	}
	public void aggiornaSituazioneAcquisti(){
		Main.logWrite(TAG,"chiamo aggiorna situazione acquisti in Home");
		//se e nullo, allora vuol dire che splash e per sempre disabilitato;
		if(adView!=null){
			//se non ho acquistato no ads visualizzo lo slash
			if(!Main.isPurchasedNoAds){
				Main.logWrite(TAG,"situazione acquisti : sembra che non ho acquistato no ads, quindi visualizzo lo splash");
				adView.setVisibility(View.VISIBLE);
			}
			//se ho acquistato no ads nascondo lo splash
			else{
				Main.logWrite(TAG,"situazione acquisti : sembra che ho acquistato no ads, quindi non visualizzo lo splash");
				if(adView!=null)
					adView.setVisibility(View.INVISIBLE);
			}
		}
	}

	/**
	 * GONE removes the new-report button's space entirely when social mode is off.
	 */
	public void activeSocialAutovelox(){
		if(Main.socialAutovelox){
			layoutNuovaSegnalazione.setVisibility(View.VISIBLE);
		}else{
			layoutNuovaSegnalazione.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void closeConfermaPostazione() {
		// Removes the tagged confirmation fragment and clears the flag, so visualizzaCentro
		// accepts every panel again.
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		ft.remove(getChildFragmentManager().findFragmentByTag(FRAGMENT_TAG_CONFERMA_POSTAZIONE));
		ft.commitAllowingStateLoss ();
		isConfermaVisibile=false;
	}

}
