/*
 * Shows the purchase screen for the plus and premium packs and the Facebook trial, with buttons
 * and messages shown or hidden from static purchase state kept in Main. It registers itself with
 * Main as an AcquistiListener between onStart and onStop, so that while it is started Main can
 * call its three refresh methods, and onShow also calls all three. The refresh methods use views
 * found in onCreateView, so they depend on that method having run first. One popup built in
 * onCreateView is reused by the three detail buttons, with only its title and text changed.
 */
package com.zenlelor.autovelox_project.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.db.DbAdapter;
import com.zenlelor.autovelox_project.util.AcquistiListener;
import com.zenlelor.autovelox_project.util.MyFragment;

public class Billing extends MyFragment implements View.OnClickListener, AcquistiListener{
	Button buttonPurchasePlus,buttonPurchasePremium,buttonPurchaseFacebook;
	TextView textGiorniRimastiFacebook,textBillingNoUltimaVersion,textBillingGooglePlayNonAggiornato;
	PopupWindow pw;
	LinearLayout infoLayout,layoutSubscriptions;
	TextView infoText,infoTextTitle;
	
	public static boolean prova=true;
	boolean attivo=false;
	SharedPreferences prefs;
	View view;	

	
	public final static String TAG = "BillingFragment";


	
	
 	@Override		
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A retained instance keeps its fields, such as prefs, when the activity is recreated.
		this.setRetainInstance(true);
		Main.logWrite(TAG,"ONCREATE");
		// verificaUltimaVersioneAppXAcquisti reads "ultima_versione_app" from these preferences.
		prefs = getActivity().getSharedPreferences("AutoveloxPref",
				Context.MODE_PRIVATE);	
	}
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		attivo=true;
		Main.logWrite(TAG,"ONCREATEVIEW");
		view = inflater.inflate(R.layout.billing, container, false);
		
		buttonPurchasePlus = (Button) view.findViewById(R.id.button_purchase_plus);
		buttonPurchasePlus.setOnClickListener(this);
		buttonPurchasePremium = (Button) view.findViewById(R.id.button_purchase_premium);
		buttonPurchasePremium.setOnClickListener(this);

		buttonPurchaseFacebook = (Button) view.findViewById(R.id.button_purchase_facebook);
		buttonPurchaseFacebook.setOnClickListener(this);
		
		textGiorniRimastiFacebook=(TextView) view.findViewById(R.id.text_giorni_facebook);
		textGiorniRimastiFacebook.setText("");
		textGiorniRimastiFacebook.setVisibility(View.GONE);

		textBillingNoUltimaVersion=(TextView) view.findViewById(R.id.textBillingNoUltimaVersion);
		textBillingNoUltimaVersion.setVisibility(View.GONE);

		textBillingGooglePlayNonAggiornato=(TextView) view.findViewById(R.id.textBillingGooglePlayNonAggiornato);
		textBillingGooglePlayNonAggiornato.setVisibility(View.GONE);

		((Button) view.findViewById(R.id.buttonImpostazioni)).setOnClickListener(this);
		((Button) view.findViewById(R.id.button_purchase_restore)).setOnClickListener(this);
		((Button) view.findViewById(R.id.button_billing_dettagli_plus)).setOnClickListener(this);
		((Button) view.findViewById(R.id.button_billing_dettagli_premium)).setOnClickListener(this);
		((Button) view.findViewById(R.id.button_billing_dettagli_facebook)).setOnClickListener(this);
		layoutSubscriptions=(LinearLayout) view.findViewById(R.id.layout_subscriptions);

		
		// The popup is inflated once with focusable set to true. A background is set along with
		// outside touch so that a tap outside the popup closes it.
		View infoView = inflater.inflate(R.layout.infoview, null);
		infoLayout=(LinearLayout) infoView.findViewById(R.id.layoutInfo);
		Button infoClose=((Button) infoView.findViewById(R.id.buttonCloseInfo));
		infoClose.setOnClickListener(this);
        infoText=(TextView) infoView.findViewById(R.id.infoText);
        infoTextTitle=(TextView) infoView.findViewById(R.id.infoTextTitle);
        pw= new PopupWindow(infoLayout,  ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);
        pw.setAnimationStyle(R.style.AnimationPopupInfo);
        pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
        pw.setOutsideTouchable(true);

		return view;
	}

	
	@Override
	public void onShow() {
		super.onShow();
		Main.logWrite(TAG,"ON RESUME");
		// The version check runs last, so when it fires it hides layoutSubscriptions even if
		// aggiornaSupportoAcquisti has just shown it.
		aggiornaSituazioneAcquisti();
		aggiornaSupportoAcquisti();
		verificaUltimaVersioneAppXAcquisti();
	}

	
	@Override
	public void verificaUltimaVersioneAppXAcquisti() {
		try {
			// For example, a stored value of 42 and an installed versionCode of 40 show the notice
			// and hide the subscriptions. With the default of 0 the check never fires, and a
			// NameNotFoundException only prints a stack trace.
			if( prefs.getInt("ultima_versione_app", 0) > getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionCode){
				textBillingNoUltimaVersion.setVisibility(View.VISIBLE);
				layoutSubscriptions.setVisibility(View.GONE);
				textBillingGooglePlayNonAggiornato.setVisibility(View.GONE);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
	

	
	@Override
	public void aggiornaSituazioneAcquisti(){
		Main.logWrite(TAG,"aggiornaSituazioneAcquisti attivo è "+attivo);
		
		// A pack's buy button is hidden once Main reports that pack as purchased.
		if(!Main.isPlusPackPurchased)
			buttonPurchasePlus.setVisibility(View.VISIBLE);
		else
			buttonPurchasePlus.setVisibility(View.GONE);
		
		if(!Main.isPremiumPackPurchased)
			buttonPurchasePremium.setVisibility(View.VISIBLE);
		else
			buttonPurchasePremium.setVisibility(View.GONE);
		
		// A value of 0 or more is the number of trial seconds left. A value equal to
		// PRODOTTO_NON_ACQUISTATO means the trial has not been taken, and any other value shows
		// the trial as ended.
		if (Main.secondiProvaRestantiFacebook>=0) {
			Main.logWrite(TAG,"aggiornaSituazioneAcquisti cambio stato facebook");
			// Rounds seconds to the nearest whole day, for example 129600 / 86400 = 1.5, which
			// rounds to 2 days.
			long giorniProvaRestantiFacebook=Math.round(Main.secondiProvaRestantiFacebook/(60*60*24f));
			buttonPurchaseFacebook.setVisibility(View.GONE);
			textGiorniRimastiFacebook.setVisibility(View.VISIBLE);
	        textGiorniRimastiFacebook.setText(String.valueOf(giorniProvaRestantiFacebook) + " "+ getString(R.string.billing_giorni_prova_facebook_rimasti));

		} else if(Main.secondiProvaRestantiFacebook==DbAdapter.PRODOTTO_NON_ACQUISTATO){
			textGiorniRimastiFacebook.setVisibility(View.GONE);
			buttonPurchaseFacebook.setVisibility(View.VISIBLE);			
		}
		else{
			textGiorniRimastiFacebook.setVisibility(View.VISIBLE);
			textGiorniRimastiFacebook.setText(getString(R.string.billing_giorni_prova_facebook_terminati));			
			buttonPurchaseFacebook.setVisibility(View.GONE);

		}
	}	
	
	
	
	

	@Override
	public void onStart() {
		super.onStart();
		Main.logWrite(TAG,"ONSTART");
		// Paired with removeAcquistiResponder in onStop, so Main only calls back into this
		// fragment while it is started.
		Main.addAcquistiResponder(this);
	}
    
	@Override
	public void onStop() {
		super.onStop();
		Main.logWrite(TAG,"ONSTOP UNREGISTER OBSERVEr");
		Main.removeAcquistiResponder(this);
	}
	
 	@Override		
	public void onDestroy() {
		super.onDestroy();
		Main.logWrite(TAG,"ON DESTROY");
	}
   
 	
	@Override
	public void onClick(View v) {
		Main.logWrite(TAG,"chiamo click");
		// Every network action first calls Main.isOnline(true). When launchPurchaseItemFlow
		// returns false, dialog 2 is shown instead.
		switch (v.getId()){
			case R.id.buttonImpostazioni:					((Main)getActivity()).returnBack(); 	break;
			// The detail buttons open the shared popup and then fill its title and text for the
			// chosen pack.
			case R.id.button_billing_dettagli_plus:			pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);infoTextTitle.setText(getString(R.string.billing_plus_version));infoText.setText(getString(R.string.billing_dettagli_pack_plus)); 	break;
			case R.id.button_purchase_plus:					if (Main.isOnline(true)) if (!((Main)getActivity()).launchPurchaseItemFlow("radar_plus_pack")){Main.logWrite(TAG,"billing non supportato");Main.showFragmentDialog(2);} 	break;
			case R.id.button_billing_dettagli_premium:		pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);infoTextTitle.setText(getString(R.string.billing_premium_version));infoText.setText(getString(R.string.billing_dettagli_pack_premium)); 	break;
			case R.id.button_purchase_premium:				if (Main.isOnline(true)) if (!((Main)getActivity()).launchPurchaseItemFlow("radar_premium_pack")){Main.logWrite(TAG,"billing non supportato");Main.showFragmentDialog(2);} 	break;
			case R.id.button_billing_dettagli_facebook:		pw.showAtLocation(infoLayout, Gravity.BOTTOM, 0, 0);infoTextTitle.setText(getString(R.string.billing_prova_con_facebook));infoText.setText(getString(R.string.billing_dettagli_prova_facebook)); 	break;
			case R.id.button_purchase_facebook: 
				if (Main.isOnline(true)) {
					((Main)getActivity()).checkfacebookLoginAndRun(new Runnable() {
						@Override
						public void run() {
							Main.logWrite(TAG,"FACEBOOKTEST chiamao post facebook");
							Main.getMyFacebookAdapter().postAcquistoFacebook();
						}
					});

				}
				break;
			case R.id.button_purchase_restore:				if (Main.isOnline(true)) ((Main)getActivity()).restorePurchases(); 	break;				

			case R.id.button_subscriptions_edit: if (Main.isOnline(true)) { Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getActivity().getPackageName()));
				startActivity(i); } 	break;				
			
			case R.id.buttonCloseInfo:			pw.dismiss();	 	break;

		}

	}





	@Override
	public void aggiornaSupportoAcquisti() {
        // Shows either the subscription layout or the "Google Play not updated" text, never both.
        if (!Main.isBillingSupported){
        	layoutSubscriptions.setVisibility(View.GONE);
            textBillingGooglePlayNonAggiornato.setVisibility(View.VISIBLE);
        }else{
        	layoutSubscriptions.setVisibility(View.VISIBLE);
            textBillingGooglePlayNonAggiornato.setVisibility(View.GONE);
        }
	}
	
}
