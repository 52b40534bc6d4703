/*
 * Settings screen: it inflates a layout of checkboxes and info buttons, mirrors most checkboxes
 * into boolean keys of the "AutoveloxPref" preferences, and opens one full-screen popup that shows
 * a title and explanation for whichever info button was pressed. Checkboxes for paid features save
 * only when the matching static purchase flag in Main is true; otherwise they are turned back off
 * and Main is asked to show a dialog. The inibitCheck flag, set at the end of onCreateView and
 * cleared in onStart, keeps onCheckedChanged from saving anything in between. onShow reloads ad
 * visibility and every checkbox from preferences and Main's static flags, and onStart/onStop
 * register the fragment with Main as a background listener so setBackground can resync the
 * background checkbox.
 */
package com.zenlelor.autovelox_project.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.appbrain.AppBrain;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.adv.MyAdvManager;
import com.zenlelor.autovelox_project.util.BackgroundListener;
import com.zenlelor.autovelox_project.util.MyFragment;

import java.util.HashMap;

/**
 * Acts as the click listener for every button, the change listener for every checkbox and the
 * background listener, dispatching each event on the view id.
 */
public class Impostazioni extends MyFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        BackgroundListener {

    /**
     * Banner handed back by Main's ad manager; it may be null, so each use below checks it first.
     */
    private AdView adView;
    public static final String BACKGROUND = "background";
    /**
     * Assigned near the end of onCreateView; onCheckedChanged and the refresh methods read it, so
     * none of them may run before the view has been created.
     */
    SharedPreferences prefs;

    public static final String SUONO = "suono";
    public static final String SEMAFORI_CONTROLLATI = "semafori_controllati";
    public static final String AUTOVELOX_FISSI = "autovelox_fissi";
    /**
     * Stored key strings do not always match the constant names (this one is stored under
     * "autovelox_fissi_in_tunnel_spagna", SORPASSOMETRI under "sorpassometro"), so callers must
     * read and write through the constants.
     */
    public static final String AUTOVELOX_FISSI_IN_TUNNEL = "autovelox_fissi_in_tunnel_spagna";
    public static final String AUTOVELOX_MOBILI = "autovelox_mobili";
    public static final String BOX_SEMIPERMANENTI = "box_semipermanenti";
    public static final String SORPASSOMETRI = "sorpassometro";
    public static final String ZONE_PERICOLOSE = "zona_pericolosa";
    public static final String VOCE = "voce";
    public static final String UDID = "UDID";

    // ------------- ID DEI TIPI DI POSTAZIONE
    public static final int LIMITE_ID = 100;
    /**
     * Location type ids; some share one checkbox: the fixed and tunnel ids, the three tutor ids,
     * and the CELERITAS and VERGILIUS ids are always written together in onCheckedChanged.
     */
    public static final int AUTOVELOX_FISSI_ID = 1;
    public static final int AUTOVELOX_FISSI_IN_TUNNEL_ID = 12;
    public static final int TUTOR_INIZIO_ID = 2;
    public static final int TUTOR_FINE_ID = 3;
    public static final int TUTOR_ZONA_ID = 4;
    public static final int SEMAFORI_CONTROLLATI_ID = 5;
    public static final int AUTOVELOX_MOBILI_ID = 6;
    public static final int BOX_SEMIPERMANENTI_ID = 7;
    public static final int ZONE_PERICOLOSE_ID = 8;
    public static final int SORPASSOMETRI_ID = 9;
    public static final int CODE_ID = 10;
    public static final int CELERITAS_ID = 19;
    public static final int VERGILIUS_ID = 20;
    /**
     * Filled by the static block below with twelve id-to-key pairs; LIMITE_ID and CODE_ID have no
     * entry, so get returns null for them.
     */
    public static final HashMap<Integer, String> IDPOSTAZIONI = new HashMap<Integer, String>();

    // --------------- inizio liste nomi preferenze idpostazioni
    public static final String TUTOR_INIZIO = "tutor_inizio";
    public static final String TUTOR_FINE = "tutor_fine";
    public static final String TUTOR_ZONA = "tutor_zona";
    // -------------- fine --------------------------------------------
    public static final String RESET_VEL = "resetvel";
    public static final String SERVIZIO_ATTIVO_IN_BACKGROUND = "servizionattivo";

    public static final String EMAIL = "email";

    public static final String CODE = "coda";
    public static final String CELERITAS = "celeritas";
    public static final String VERGILIUS = "vergilius";

    public static final String ACCETTA_CONDIZIONI = "AccettaCondizioni";

    public static String TAG = "Impostazioni";
    View view;
    CheckBox ckSuono, ckSemaforiControllati, ckTutor, ckAutoveloxFissi, ckSocial, ckVoce, ckBackground, ckResetVel;
    CheckBox ckAutoveloxMobili, ckBoxSemipermanenti, ckSorpassometri, ckZonePericolose, ckVergiliusCeleritas;

    LinearLayout infoLayout;
    TextView infoText, infoTextTitle;
    /**
     * A single popup reused by all info buttons; only its title and body text change between uses.
     */
    PopupWindow pw;
    /**
     * While true, checkbox changes are logged but not saved or acted on, so programmatic
     * setChecked calls cannot overwrite preferences.
     */
    private boolean inibitCheck = false;

    static {
        IDPOSTAZIONI.put(Impostazioni.AUTOVELOX_FISSI_ID, Impostazioni.AUTOVELOX_FISSI);
        IDPOSTAZIONI.put(Impostazioni.AUTOVELOX_FISSI_IN_TUNNEL_ID, Impostazioni.AUTOVELOX_FISSI_IN_TUNNEL);
        IDPOSTAZIONI.put(Impostazioni.TUTOR_INIZIO_ID, Impostazioni.TUTOR_INIZIO);
        IDPOSTAZIONI.put(Impostazioni.TUTOR_FINE_ID, Impostazioni.TUTOR_FINE);
        IDPOSTAZIONI.put(Impostazioni.TUTOR_ZONA_ID, Impostazioni.TUTOR_ZONA);
        IDPOSTAZIONI.put(Impostazioni.SEMAFORI_CONTROLLATI_ID, Impostazioni.SEMAFORI_CONTROLLATI);
        IDPOSTAZIONI.put(Impostazioni.AUTOVELOX_MOBILI_ID, Impostazioni.AUTOVELOX_MOBILI);
        IDPOSTAZIONI.put(Impostazioni.BOX_SEMIPERMANENTI_ID, Impostazioni.BOX_SEMIPERMANENTI);
        IDPOSTAZIONI.put(Impostazioni.ZONE_PERICOLOSE_ID, Impostazioni.ZONE_PERICOLOSE);
        IDPOSTAZIONI.put(Impostazioni.SORPASSOMETRI_ID, Impostazioni.SORPASSOMETRI);
        IDPOSTAZIONI.put(Impostazioni.CELERITAS_ID, Impostazioni.CELERITAS);
        IDPOSTAZIONI.put(Impostazioni.VERGILIUS_ID, Impostazioni.VERGILIUS);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance survives configuration changes, so fields such as adView outlive the view
        // and onCreateView can run again on the same object.
        this.setRetainInstance(true);
        Main.logWrite(TAG, "CICLO ON CREATE");
    }

    @Override
    public View onCreateView(LayoutInflater inflaterImpostazioni, ViewGroup container,
                             Bundle savedInstanceStateImpostazioni) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        view = inflaterImpostazioni.inflate(R.layout.impostazioni, container, false);
        Main.logWrite(TAG, "IMPOSTAZIONI onCreateView ");

        // ---------- IMPOSTO GLI ONCLICKLISTENER
        Button bt = (Button) view.findViewById(R.id.buttonReturn);
        // Each button below shares this fragment as listener; onClick tells them apart by view id,
        // so a new button needs both a registration here and a case there.
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoAutoveloxFissi);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoTutor);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoResetVel);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoCeleritasVergilius);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoSemaforiControllati);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoSuono);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoSocial);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoBoxSemipermanenti);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoAutoveloxMobili);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoZonePericolose);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoSorpassometri);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonInfoVoce);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonBackgroundInfo);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonFacebook);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonPaginaAcquisti);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonVotaCommenta);
        bt.setOnClickListener(this);
        bt = (Button) view.findViewById(R.id.buttonAltreApp);
        bt.setOnClickListener(this);
        // ----------------- FINE ONCLICKLISTENER

        // -------imposto su check le singole impostazioni
        ckAutoveloxFissi = (CheckBox) view.findViewById(R.id.checkAutoveloxFissi);
        ckTutor = (CheckBox) view.findViewById(R.id.checkTutor);
        ckSemaforiControllati = (CheckBox) view.findViewById(R.id.checkSemaforiControllati);
        ckSuono = (CheckBox) view.findViewById(R.id.checkSuono);
        ckSocial = (CheckBox) view.findViewById(R.id.checkSocial);
        ckVoce = (CheckBox) view.findViewById(R.id.checkVoce);
        ckBackground = (CheckBox) view.findViewById(R.id.checkBackground);
        ckBoxSemipermanenti = (CheckBox) view.findViewById(R.id.checkBoxSemipermanenti);
        ckAutoveloxMobili = (CheckBox) view.findViewById(R.id.checkAutoveloxMobili);
        ckZonePericolose = (CheckBox) view.findViewById(R.id.checkZonePericolose);
        ckSorpassometri = (CheckBox) view.findViewById(R.id.checkSorpassometri);
        ckVergiliusCeleritas = (CheckBox) view.findViewById(R.id.checkCeleritasVergilius);
        ckResetVel = (CheckBox) view.findViewById(R.id.checkResetVel);
        // Listeners are attached before prefs is assigned, which is harmless only because no
        // checkbox state is set until the refresh methods run later.
        ckResetVel.setOnCheckedChangeListener(this);
        ckAutoveloxFissi.setOnCheckedChangeListener(this);
        ckTutor.setOnCheckedChangeListener(this);
        ckVergiliusCeleritas.setOnCheckedChangeListener(this);
        ckSemaforiControllati.setOnCheckedChangeListener(this);
        ckSuono.setOnCheckedChangeListener(this);
        ckVoce.setOnCheckedChangeListener(this);
        ckBackground.setOnCheckedChangeListener(this);
        ckBoxSemipermanenti.setOnCheckedChangeListener(this);
        ckAutoveloxMobili.setOnCheckedChangeListener(this);
        ckZonePericolose.setOnCheckedChangeListener(this);
        ckSorpassometri.setOnCheckedChangeListener(this);
        ckSocial.setOnCheckedChangeListener(this);

        // Inflated with no parent; its layoutInfo view becomes the popup content and the close
        // button inside it is routed to onClick.
        View infoView = inflaterImpostazioni.inflate(R.layout.infoview, null);
        infoLayout = (LinearLayout) infoView.findViewById(R.id.layoutInfo);

        Button closeInfo = (Button) infoView.findViewById(R.id.buttonCloseInfo);
        closeInfo.setOnClickListener(this);

        infoText = (TextView) infoView.findViewById(R.id.infoText);
        infoTextTitle = (TextView) infoView.findViewById(R.id.infoTextTitle);

        // Full width and height, and focusable, so the popup takes key events such as back while
        // shown.
        pw = new PopupWindow(infoLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        pw.setAnimationStyle(R.style.AnimationPopupInfo);
        // An empty drawable is set together with setOutsideTouchable so outside touches and the
        // back key can dismiss the popup on platform versions that need a background for that.
        pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
        pw.setOutsideTouchable(true);

        // Private preferences file holding every key defined above; the refresh methods read it
        // with default true for each key.
        prefs = getActivity().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
        Main.logWrite(TAG, "SHOWDIALOG:  FINE ONCREATEVIEWIMPOSTAZIONI");
        // i check non salvano nulla finché il fragment non è avviato
        inibitCheck = true;
        // May return null, which aggiornaSituazioneAcquisti and onDestroy both check for. The
        // banner of the view this one replaces (the instance is retained) is released first.
        if (adView != null)
            adView.destroy();
        adView = Main.getAdvManager().initializeAdv(MyAdvManager.ADV_TAG_BANNER_GENERIC,
                (RelativeLayout) view.findViewById(R.id.boxAd), AdSize.SMART_BANNER);
        return view;
    }

    @Override
    public void onShow() {
        // Order matters only loosely: purchase state first, then the full checkbox refresh; the
        // social and background calls after it set the same values
        // aggiornaVisualizzazioneImpostazioni just set.
        super.onShow();
        Main.logWrite(TAG, "CICLO ON SHOW");
        aggiornaSituazioneAcquisti();
        aggiornaVisualizzazioneImpostazioni();
        activeSocialAutovelox();
        setBackground();
    }

    @Override
    public void onStart() {
        super.onStart();
        Main.logWrite(TAG, "CICLO ON START");
        // From here on, any setChecked that actually changes a box runs the full onCheckedChanged
        // logic, including saving and purchase checks.
        inibitCheck = false;
        // AGGIUNGO FRAGMENT COME IMPOSTAZIONI O COMUNE COME LISTENER DEL BACKGROUND
        Main.addBackgroundResponder(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unregistering here pairs with the registration in onStart, so setBackground is only
        // reached while the fragment is started.
        Main.logWrite(TAG, "CICLO ON STOP");
        // ELIMINO IL FRAGMENT COME LISTENER DEL BACKGROUND
        Main.removeBackgroundResponder(this);

    }

    @Override
    public void onDestroy() {
        // Releases the banner before the fragment is torn down; adView can be null if the ad
        // manager returned none.
        if (adView != null) {
            adView.destroy();
        }
        Main.logWrite(TAG, "ON DESTROY");
        super.onDestroy();
        // Dismissing here keeps the popup window from outliving the fragment that owns it.
        if (pw != null) {
            pw.dismiss();
        }
    }

    @Override
    public void onHide() {
        Main.logWrite(TAG, "CICLO ON HIDE");
        super.onHide();
    }

    @Override
    public void onClick(View v) {
        // Any open info popup is closed on every click, so pressing another button either leaves
        // it closed or reopens it with new text.
        if (pw.isShowing()) {
            pw.dismiss();
        }
        int idBt = v.getId();
        Intent i;
        switch (idBt) {
            case R.id.buttonAltreApp:
                if (Main.isOnline(true)) {
                    // The interstitial is requested only when Main.isOnline(true) returns true;
                    // otherwise the click does nothing.
                    AppBrain.getAds().showInterstitial(getActivity());
                }
                break;
            case R.id.buttonReturn:
                ((Main) getActivity()).returnBack();
                break;
            case R.id.buttonInfoSorpassometri:
                // The popup is shown first and its texts set afterwards; since the TextViews
                // belong to the shown content, the new text appears in place.
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_sorpassometri);
                infoText.setText(R.string.impostazioni_sorpassometri_info);
                break;
            case R.id.buttonInfoZonePericolose:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_zone_pericolose);
                infoText.setText(R.string.impostazioni_zone_pericolose_info);
                break;
            case R.id.buttonInfoAutoveloxFissi:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_autovelox_fissi);
                infoText.setText(R.string.impostazioni_autovelox_fissi_info);
                break;
            case R.id.buttonInfoTutor:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_tutor);
                infoText.setText(R.string.impostazioni_tutor_info);
                break;
            case R.id.buttonInfoCeleritasVergilius:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_celeritas_vergilius);
                infoText.setText(R.string.impostazioni_celeritas_vergilius_info);
                break;
            case R.id.buttonInfoSemaforiControllati:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_semafori);
                infoText.setText(R.string.impostazioni_semafori_info);
                break;
            case R.id.buttonInfoSuono:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_suono);
                infoText.setText(R.string.impostazioni_suono_info);
                break;
            case R.id.buttonInfoResetVel:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_reset_velocita_tutor);
                infoText.setText(R.string.impostazioni_reset_velocita_tutor_info);
                break;
            case R.id.buttonInfoSocial:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_social_autovelox);
                infoText.setText(R.string.impostazioni_social_autovelox_info);
                break;
            case R.id.buttonInfoAutoveloxMobili:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_autovelox_mobili);
                infoText.setText(R.string.impostazioni_autovelox_mobili_info);
                break;
            case R.id.buttonInfoBoxSemipermanenti:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_box_semipermanenti);
                infoText.setText(R.string.impostazioni_box_semipermanenti_info);
                break;
            case R.id.buttonInfoVoce:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_voce);
                infoText.setText(R.string.impostazioni_voce_info);
                break;
            case R.id.buttonBackgroundInfo:
                pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);
                infoTextTitle.setText(R.string.impostazioni_background);
                infoText.setText(R.string.impostazioni_background_info);
                break;
            case R.id.buttonFacebook:

                try {
                    // getPackageInfo throws NameNotFoundException when that package is not
                    // installed; the catch below takes any Exception and builds the web-page
                    // intent instead.
                    getActivity().getPackageManager().getPackageInfo("com.facebook.katana", 0); // CONTROLLO SE C'È
                    // FACEBOOK
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/100000000000000"));// SCHEDA
                    // PAGINA
                } catch (Exception e) { // faccio una seconda prova
                    i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.facebook.com/pages/ExamplePage/100000000000000"));
                }
                // Launches whichever of the two intents was built; i is always assigned by the try
                // or the catch before this line.
                startActivity(i);
                break;
            case R.id.buttonVotaCommenta:
                ((Main) getActivity()).goTo(7);
                break;
            case R.id.buttonPaginaAcquisti:
                ((Main) getActivity()).goTo(8);
                break;
            case R.id.buttonCloseInfo:
                pw.dismiss();
                break;
            default:
                break;
        }
    }


    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Changes during the inibitCheck window are dropped entirely, so the stored value stays as
        // it was.
        if (inibitCheck) {
            Main.logWrite(TAG, "SHOWDIALOG: non setto è dismiss!!!");
        } else {
            // One editor serves the whole switch; each commit writes synchronously, and a later
            // commit in the same case also stores the keys put before it.
            SharedPreferences.Editor editor = prefs.edit();
            switch (buttonView.getId()) {
                case R.id.checkAutoveloxFissi:
                    // Fixed and tunnel keys always receive the same value from this checkbox.
                    editor.putBoolean(AUTOVELOX_FISSI, isChecked).commit();
                    editor.putBoolean(AUTOVELOX_FISSI_IN_TUNNEL, isChecked).commit();
                    break;
                case R.id.checkTutor:
                    // All three tutor keys are set together, but the refresh reads back only
                    // TUTOR_INIZIO.
                    editor.putBoolean(TUTOR_INIZIO, isChecked).commit();
                    editor.putBoolean(TUTOR_FINE, isChecked).commit();
                    editor.putBoolean(TUTOR_ZONA, isChecked).commit();
                    break;
                case R.id.checkCeleritasVergilius:
                    // Both keys are set together; the refresh shows the box checked if either key
                    // is true.
                    editor.putBoolean(CELERITAS, isChecked).commit();
                    editor.putBoolean(VERGILIUS, isChecked).commit();
                    break;
                case R.id.checkSemaforiControllati: // questi sono tutti i check che posso subito applicare
                    editor.putBoolean(SEMAFORI_CONTROLLATI, isChecked).commit();
                    break;
                case R.id.checkSuono:
                    editor.putBoolean(SUONO, isChecked).commit();
                    break;
                case R.id.checkResetVel:
                    editor.putBoolean(RESET_VEL, isChecked).commit();
                    break;
                // questi sotto devono essere controllati se hanno fatto l'acquisto o meno
                case R.id.checkSocial:
                    Main.logWrite(TAG, "PROBLEMA CHECK SOCIAL, QUANTE VOLTE è CHIAMATO?");
                    // Social state lives in Main.socialAutovelox, not in preferences: if it is
                    // false the box is forced off and goTo(4) is called; if it is true, checking
                    // the box changes nothing and unchecking it is passed on to Main.
                    if (!Main.socialAutovelox) { // se non ho fatto l'acquisto, oppure l'ho fatto e ho cancellato i
                        // dati di registrazione
                        ckSocial.setChecked(false);
                        ((Main) getActivity()).goTo(4);
                    } else { // quando ho già fatto tutto guardo se l'ho attivato o meno per fare
                        if (!isChecked){ // se sto disattivando il social autovelox
                            Main.logWrite(TAG,"sto disattivando il social");
                            // isChecked is already false here, so this setChecked changes nothing
                            // and fires no second callback.
                            ckSocial.setChecked(false);
                            ((Main) getActivity()).activeSocialAutovelox(false);
                        }
                    }
                    break;
                case R.id.checkAutoveloxMobili:
                    // Paid pattern: with the purchase the choice is saved. Without it, a user tap
                    // gives isChecked true, setChecked(false) changes the box back and re-enters
                    // this method with false, which takes this same branch; the inner
                    // setChecked(false) changes nothing, so the re-entry stops there.
                    if (Main.isPurchasedAutoveloxMobili) {
                        editor.putBoolean(AUTOVELOX_MOBILI, isChecked).commit();
                    } else {
                        Main.logWrite(TAG, "SHOWDIALOG: chiamo check MOBILI");
                        ckAutoveloxMobili.setChecked(false);
                        Main.showFragmentDialog(5);
                    }
                    break;
                case R.id.checkBoxSemipermanenti:
                    if (Main.isPurchasedBoxSemipermanenti) {
                        editor.putBoolean(BOX_SEMIPERMANENTI, isChecked).commit();
                    } else {
                        Main.logWrite(TAG, "SHOWDIALOG: chiamo check BOX");
                        ckBoxSemipermanenti.setChecked(false);
                        Main.showFragmentDialog(5);
                    }
                    break;
                case R.id.checkSorpassometri:
                    if (Main.isPurchasedSorpassometri) {
                        editor.putBoolean(SORPASSOMETRI, isChecked).commit();
                    } else {
                        Main.logWrite(TAG, "SHOWDIALOG: chiamo check SORPA");
                        ckSorpassometri.setChecked(false);
                        Main.showFragmentDialog(5);
                    }
                    break;
                case R.id.checkZonePericolose:
                    if (Main.isPurchasedZonePericolose) {
                        editor.putBoolean(ZONE_PERICOLOSE, isChecked).commit();
                    } else {
                        Main.logWrite(TAG, "SHOWDIALOG: chiamo check ZONE PERI");
                        ckZonePericolose.setChecked(false);
                        Main.showFragmentDialog(5);
                    }
                    break;
                case R.id.checkVoce:
                    Main.logWrite(TAG, "CHECK VOCE");
                    if (Main.isPurchasedVoce) {
                        editor.putBoolean(VOCE, isChecked).commit();
                    } else {
                        Main.logWrite(TAG, "SHOWDIALOG: chiamo check VOCE");
                        ckVoce.setChecked(false);
                        Main.showFragmentDialog(5);
                    }
                    break;
                case R.id.checkBackground:
                    Main.logWrite(TAG, "PROBLE BACK oncheckedchanged valore" + isChecked);
                    Main.logWrite(TAG, "PROBLEMA BACKGROUND, QUANTE VOLTE è CHIAMATO?");
                    // No preference is written for this box; isChecked goes to
                    // startAutoveloxService, and the box is later resynced from
                    // Main.isServiceInBackground by setBackground or the full refresh.
                    if (Main.isPurchasedBackground) {
                        ((Main) getActivity()).startAutoveloxService(isChecked);
                    } else {
                        ckBackground.setChecked(false);
                        // This branch calls showFragmentDialog(6), while the other paid boxes call
                        // it with 5.
                        Main.showFragmentDialog(6);
                    }
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * Shows the banner unless Main.isPurchasedNoAds is true; INVISIBLE hides it but keeps its
     * space in the layout, unlike GONE.
     */
    public void aggiornaSituazioneAcquisti() {
        if (adView != null) {
            if (!Main.isPurchasedNoAds) {
                adView.setVisibility(RelativeLayout.VISIBLE);
            } else {
                adView.setVisibility(RelativeLayout.INVISIBLE);
            }
        }
    }

    // AGGIORNA LO STATO DEI CHECK DALLE PREFERENZE E DAGLI ACQUISTI
    public void aggiornaVisualizzazioneImpostazioni() {
        // Every key defaults to true, so on first run all free boxes appear checked. Each
        // setChecked that changes a box fires onCheckedChanged, which saves or acts only when
        // inibitCheck is false.
        Main.logWrite(TAG, "SHOWDIALOG:  UPDATE PREFERENCES DATA è STATO CHIAMATO");
        ckSuono.setChecked(prefs.getBoolean(SUONO, true));
        // ELEMENTI SOTTO CON GIA' ACQUISTATI BASTA CONTROLLARE NEL SISTEMA
        ckSemaforiControllati.setChecked(prefs.getBoolean(SEMAFORI_CONTROLLATI, true));
        ckTutor.setChecked(prefs.getBoolean(TUTOR_INIZIO, true));
        ckAutoveloxFissi.setChecked(prefs.getBoolean(AUTOVELOX_FISSI, true));
        // Example: CELERITAS stored false and VERGILIUS never stored reads as false || true, so
        // the box shows checked.
        ckVergiliusCeleritas.setChecked(prefs.getBoolean(CELERITAS, true) || prefs.getBoolean(VERGILIUS, true));
        ckResetVel.setChecked(prefs.getBoolean(RESET_VEL, true));
        // QUESTI DA CHIAMABRE PER I CHECK FATTI IL BOOLEANO SBLOCCA OPPURE NO SBLOCCA I CHECK RELATIVI
        ckBoxSemipermanenti.setChecked(prefs.getBoolean(BOX_SEMIPERMANENTI, true) && Main.isPurchasedBoxSemipermanenti);
        ckAutoveloxMobili.setChecked(prefs.getBoolean(AUTOVELOX_MOBILI, true) && Main.isPurchasedAutoveloxMobili);
        ckZonePericolose.setChecked(prefs.getBoolean(ZONE_PERICOLOSE, true) && Main.isPurchasedZonePericolose);
        ckSorpassometri.setChecked(prefs.getBoolean(SORPASSOMETRI, true) && Main.isPurchasedSorpassometri);
        ckVoce.setChecked(prefs.getBoolean(VOCE, true) && Main.isPurchasedVoce);

        // GLI ELEMENTI SOCIAL
        ckSocial.setChecked(Main.socialAutovelox);
        // Background and social boxes reflect Main's static runtime state rather than stored
        // preferences.
        ckBackground.setChecked(Main.isServiceInBackground);
    }

    /**
     * Resyncs only the social checkbox from Main.socialAutovelox; onShow calls it right after the
     * full refresh.
     */
    public void activeSocialAutovelox() {
        ckSocial.setChecked(Main.socialAutovelox);
    }


    @Override
    public void setBackground() {
        ckBackground.setChecked(Main.isServiceInBackground);

    }

}
