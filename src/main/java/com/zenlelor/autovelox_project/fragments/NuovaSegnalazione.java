/*
 * Collects a report kind, two direction toggles and a speed limit, then passes them to
 * Main.nuovaPostazione and returns to the previous screen. A first panel of kind buttons gives way
 * to a second panel holding the toggles, the limit stepper and the send button. A background
 * thread fills a 1500-step progress bar at about one step every 10 ms, roughly 15 seconds, and
 * calls returnBack when it finishes, unless close or send has set progressBarStop first. The
 * instance is retained, so fields and the running timer survive recreation while onCreateView
 * rebuilds the views and init resets the form.
 */
package com.zenlelor.autovelox_project.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.util.MyFragment;

public class NuovaSegnalazione extends MyFragment implements View.OnClickListener{

	String TAG = "nuova segnalazione";
	/**
	 * -1 means no limit; otherwise the value is a multiple of 10 from 10 to 130.
	 */
	public int limite;
	/**
	 * -1 until a kind button is pressed, then one of Impostazioni's ID constants.
	 */
	public int tipo;
	public boolean SMproprio;
	public boolean SMopposto;
	/**
	 * Set on the first send so further taps cannot submit a second time.
	 */
	private boolean look;
	/**
	 * Tick count of the timer thread, from 0 to 1500; it matches the bar's max.
	 */
	private int progressBarStatus;
	private Thread timer;
	private boolean progressBarStop;
	ProgressBar progressBar;
	ImageButton buttonSegnalazioneSu;
	ImageButton buttonSegnalazioneGiu;
	private TextView segnalazioneLimiteVel;
	RelativeLayout tipiPostazioniLayout;
	LinearLayout inviaNuovaPostazioneLayout;
	View view;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      // Keeps this object, its fields and its thread across activity recreation; only the views
      // are rebuilt.
      setRetainInstance(true);
	
    }
	
	 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	                             Bundle savedInstanceState) {
	    	
		 view = inflater.inflate(R.layout.nuovapostazione,
	                               container, false);
			view.findViewById(R.id.segnalaautoveloxfisso).setOnClickListener(this);
			view.findViewById(R.id.segnalaautoveloxmobile).setOnClickListener(this);
			view.findViewById(R.id.segnalavarcotutor).setOnClickListener(this);
			view.findViewById(R.id.segnalasemaforocontrollato).setOnClickListener(this);
			view.findViewById(R.id.segnalapericolo).setOnClickListener(this);
			view.findViewById(R.id.segnalacoda).setOnClickListener(this);
			view.findViewById(R.id.closeNuovaPostazione).setOnClickListener(this);
			buttonSegnalazioneSu = ((ImageButton) view.findViewById(R.id.segnalazionebottonesensoproprio));
			buttonSegnalazioneSu.setOnClickListener(this);
			buttonSegnalazioneGiu = ((ImageButton) view.findViewById(R.id.segnalazionebottonesensoopposto));
			buttonSegnalazioneGiu.setOnClickListener(this);
			view.findViewById(R.id.segnalazionevelocitameno).setOnClickListener(this);
			view.findViewById(R.id.segnalazionevelocitapiu).setOnClickListener(this);
			view.findViewById(R.id.segnalazioneinvia).setOnClickListener(this);
			segnalazioneLimiteVel = ((TextView) view.findViewById(R.id.segnalazioneLimiteVel));
			tipiPostazioniLayout = (RelativeLayout) view.findViewById(R.id.tipiPostazioniLayout);
			inviaNuovaPostazioneLayout = (LinearLayout) view.findViewById(R.id.inviaNuovaPostazioneLayout);
			progressBar = (ProgressBar)view.findViewById(R.id.progressBarSegnalazione1);
		    progressBar.setProgress(0);
		    progressBar.setMax(1500);
			// Runs last because init writes to the views looked up above.
			init();
		    return view;
	 }
	 
	 public void init(){
		 
		 	tipo = -1;
		 	limite = -1;
			SMproprio = false;
			SMopposto = false;
			look = false;
			progressBarStop = false;
			segnalazioneLimiteVel.setText(R.string.nuova_postazione_no_limite_vel); 
			inviaNuovaPostazioneLayout.setVisibility(View.INVISIBLE);
			tipiPostazioniLayout.setVisibility(View.VISIBLE);
			// Resetting this to 0 also restarts the countdown of a timer that is still running, so
			// each new view gets the full 15 seconds.
			progressBarStatus = 0;
			progressBar.setProgress(progressBarStatus);
			buttonSegnalazioneGiu.setImageResource(R.drawable.confermabottonesigiu);
			buttonSegnalazioneSu.setImageResource(R.drawable.confermabottonesisu);
			
			// closes the screen automatically when the progress bar runs out; after a rotation the
			// timer already running goes on, with the new view's progress bar
			if (timer != null && timer.isAlive())
				return;
			timer = new Thread(new Runnable() {
				  public void run() {
				    // Takes 1500 × 10 ms, about 15 s, or longer if sleeps overrun, and ends early
				    // once progressBarStop is set.
				    while (progressBarStatus < 1500 && !progressBarStop) {
					    try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
				    	progressBarStatus = progressBarStatus+1;

				      // Update the progress bar
				      progressBar.setProgress(progressBarStatus);
				    }
				    // Goes back only when the count ran out by itself and the fragment still has
				    // an activity; close and send call returnBack themselves.
				    if (!progressBarStop && (Main)getActivity()!= null)
				    	((Main)getActivity()).returnBack();
				  }
				});
			timer.start(); // Start the operation
	 }

	@Override
	public void onClick(View v) {
		switch (v.getId() /*to get clicked view id**/) {
		case R.id.closeNuovaPostazione:
			// The flag is raised before returnBack so the timer thread does not call it a second
			// time.
			progressBarStop = true;
			((Main)getActivity()).returnBack();
			break;
		case R.id.segnalaautoveloxfisso:
			// Every kind button stores its ID and swaps the kind panel for the send panel in the
			// same way.
			tipo = Impostazioni.AUTOVELOX_FISSI_ID;
			inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
			tipiPostazioniLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.segnalaautoveloxmobile:
			tipo = Impostazioni.AUTOVELOX_MOBILI_ID;
			inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
			tipiPostazioniLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.segnalavarcotutor:
			tipo = Impostazioni.TUTOR_INIZIO_ID;
			inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
			tipiPostazioniLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.segnalasemaforocontrollato:
			tipo = Impostazioni.SEMAFORI_CONTROLLATI_ID;
			inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
			tipiPostazioniLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.segnalapericolo:
			tipo = Impostazioni.ZONE_PERICOLOSE_ID;
			inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
			tipiPostazioniLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.segnalacoda:
			tipo = Impostazioni.CODE_ID;
			inviaNuovaPostazioneLayout.setVisibility(View.VISIBLE);
			tipiPostazioniLayout.setVisibility(View.INVISIBLE);
			break;
		case R.id.segnalazionebottonesensoopposto:
			// Each tap flips the flag and swaps the button image between its plain and pressed
			// drawables.
			if (SMopposto){
				SMopposto = false;
				buttonSegnalazioneGiu.setImageResource(R.drawable.confermabottonesigiu);
			} else {
				SMopposto = true;
				buttonSegnalazioneGiu.setImageResource(R.drawable.confermabottonesigiupressed);
			}
			break;
		case R.id.segnalazionebottonesensoproprio:
			if (SMproprio){
				SMproprio = false;
				buttonSegnalazioneSu.setImageResource(R.drawable.confermabottonesisu);
			} else {
				SMproprio = true;
				buttonSegnalazioneSu.setImageResource(R.drawable.confermabottonesisupressed);
			}
			break;
		case R.id.segnalazionevelocitameno:
			// For example, from -1 this gives -11, below 10, so it becomes -1 again; from 10 it
			// gives 0 and also falls back to "no limit".
			limite = limite - 10;
			if (limite < 10){
				limite = -1;
				segnalazioneLimiteVel.setText(R.string.nuova_postazione_no_limite_vel);
			} else {
				segnalazioneLimiteVel.setText(String.valueOf(limite));
			}
			break;
		case R.id.segnalazionevelocitapiu:
			// -1 is first treated as 0, so the first tap shows 10; each tap adds 10 up to the cap,
			// e.g. 130 + 10 = 140, clamped to 130.
			if (limite == -1)
				limite = 0;
			limite = limite + 10;
			if (limite > 130)
				limite = 130;
			segnalazioneLimiteVel.setText(String.valueOf(limite));
			break;
		case R.id.segnalazioneinvia:
			if (!look){
				look = true;
				progressBarStop = true;
				int SM;
				// Encodes the toggles as own only = 1, opposite only = 0, neither = -1, both = 2.
				if (SMproprio && !SMopposto){
					SM = 1;
				} else if (!SMproprio && SMopposto){
					SM = 0;
				} else if (!SMproprio && !SMopposto){
					SM = -1;
				} else {
					SM = 2;
				}
			((Main) getActivity()).nuovaPostazione(tipo, limite, SM);
			((Main)getActivity()).returnBack();
			}
			break;
		}
		
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}


}
