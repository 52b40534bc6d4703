/*
 * Registration screen that sends the typed e-mail to a server and saves the result in the
 * "AutoveloxPref" preferences. onCreateView fills the form from the stored "email", "UDID" and
 * "AccettaCondizioni" values, and onClick checks the input before starting an AsyncHttpRequest.
 * onHttpResponse reads the reply, updates the same preferences and returns to the previous screen
 * through Main. The progressDialog field links these steps: it is set when a request starts, shown
 * again whenever a view is rebuilt while it is non-null, and cleared once the reply arrives.
 */
package com.zenlelor.autovelox_project.fragments;

import android.app.ProgressDialog;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.gcm.GcmAdapter;
import com.zenlelor.autovelox_project.util.AsyncHttpRequest;
import com.zenlelor.autovelox_project.util.AsyncHttpRequestListener;
import com.zenlelor.autovelox_project.util.MyFragment;
import com.zenlelor.autovelox_project.util.Utils;

import java.util.HashMap;

public class Registrazione extends MyFragment implements View.OnClickListener, AsyncHttpRequestListener {

	/**
	 * Request type passed to AsyncHttpRequest; onHttpResponse handles only replies carrying this
	 * value.
	 */
	public static final int REQUEST_TYPE_COMMAND_REGISTRAZIONE 	= 2000;

	String TAG = "registrazione";
	View view;
	EditText editMail;
	CheckBox accettaCondizioni;
	TextView giaRegistrato;
	TextView mailNonValida;
	TextView erroreServer;
	SharedPreferences prefs;
	PopupWindow pw;
	TextView infoText;
	TextView infoTextTitle;
	LinearLayout infoLayout;
	ProgressDialog progressDialog;
	/**
	 * Address that was actually sent, kept so the reply handler saves that value even if the field
	 * is edited while the request runs.
	 */
	String mail="";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mail and the request in flight across configuration
		// changes; its progress dialog is shown again on the new activity.
		setRetainInstance(true);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		view = inflater.inflate(R.layout.registrazione, container, false);
		prefs = getActivity().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
		accettaCondizioni = (CheckBox)view.findViewById(R.id.accettaCondizioni);
		view.findViewById(R.id.leggiCondizioni).setOnClickListener(this);
		accettaCondizioni.setChecked(prefs.getBoolean("AccettaCondizioni", false));

		giaRegistrato = (TextView)view.findViewById(R.id.textGiaRegistrato);
		// The "already registered" note is visible only when a UDID from an earlier registration
		// is stored.
		if (prefs.getString("UDID", "").length()==0) giaRegistrato.setVisibility(View.INVISIBLE) ;
		else giaRegistrato.setVisibility(View.VISIBLE) ;

		((Button)view.findViewById(R.id.registrainseguito)).setOnClickListener(this);
		((Button)view.findViewById(R.id.registraora)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonInfoRegistrazione)).setOnClickListener(this);
		editMail = (EditText)view.findViewById(R.id.editMail);
		editMail.setText(prefs.getString("email", ""));
		mailNonValida = (TextView)view.findViewById(R.id.textMailNonValida);
		mailNonValida.setVisibility(View.INVISIBLE);
		erroreServer = (TextView)view.findViewById(R.id.textErroreServerRegistrazione);		
		erroreServer.setVisibility(View.INVISIBLE);
		
		// The info popup is inflated without a parent and is shown full screen over this
		// fragment's view when the info button is pressed.
		View infoview = inflater.inflate(R.layout.infoview, null);
		infoLayout = (LinearLayout)infoview.findViewById(R.id.layoutInfo);
		((Button)infoview.findViewById(R.id.buttonCloseInfo)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonImpostazioniFromReg)).setOnClickListener(this);
		infoText = (TextView)infoview.findViewById(R.id.infoText);
		infoTextTitle = (TextView)infoview.findViewById(R.id.infoTextTitle);
		pw = new PopupWindow(infoLayout,ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, true);  
		pw.setAnimationStyle(R.style.AnimationPopupInfo);
		pw.setBackgroundDrawable(new BitmapDrawable(getResources()));
		pw.setOutsideTouchable(true);  
		// Non-null only while a registration request started in onClick has not been answered yet.
		if (progressDialog != null)
			progressDialog = ProgressDialog.show(
					getActivity(), 
					getString(R.string.registrazione_progress_dialog_in_progress),
					getString(R.string.registrazione_progress_dialog_loading));

		return view;
	}

	@Override
	public void onClick(View v) {
		// Any click first closes the info popup, so it never stays open behind a dialog, the
		// browser or another screen.
		if (pw.isShowing()) pw.dismiss();
		switch (v.getId())	{
		case R.id.registraora:
			// Messages from an earlier attempt are hidden so that only the result of this attempt
			// is shown.
			erroreServer.setVisibility(View.INVISIBLE);
			giaRegistrato.setVisibility(View.INVISIBLE);
			mailNonValida.setVisibility(View.INVISIBLE);

			// Nothing happens here unless Main.isOnline(true) returns true.
			if (Main.isOnline(true)){
				if (editMail.getText().toString().equals("")) {
					mailNonValida.setVisibility(View.VISIBLE)	;
					break;
				}
				if (accettaCondizioni.isChecked()==false)
				{
					Toast.makeText(getActivity(), R.string.registrazione_devi_accettare_condizioni, Toast.LENGTH_LONG).show();
					break;
				}
				// With the same address, a stored UDID and conditions already accepted, the server
				// is skipped and the social feature is turned on at once. The "---" default means
				// a missing stored address never matches a normal entry.
				if (editMail.getText().toString().equals(prefs.getString("email", "---"))&&
						prefs.getString("UDID", "").length()>0&&prefs.getBoolean("AccettaCondizioni", false)) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.commit();
					Main.logWrite(TAG, "SHOWDIALOG:  UPDATE PREFERENCES DATA DA REGISTRAZIONE REGISTRA ORA");
					((Main)getActivity()).activeSocialAutovelox(true);     				
					((Main)getActivity()).returnBack();
					break;
				}
				// The dialog stays up until onHttpResponse dismisses it.
				progressDialog = ProgressDialog.show(
						getActivity(), 
						getString(R.string.registrazione_progress_dialog_in_progress),
						getString(R.string.registrazione_progress_dialog_loading));
				HashMap<String,String> data = new HashMap<String,String>();	

				data.put("command", "user-registration");
				data.put("device_command", "1");
				data.put("AC", "1");
				data.put("OS", "2");
				mail=editMail.getText().toString();
				data.put("lang", getResources().getConfiguration().locale.getCountry());
				data.put("mail", mail);
				data.put("idApp", "11");
				// A device that is already registered sends its UDID; otherwise the Android ID
				// from Utils is sent.
				if (prefs.getString("UDID", "").length()>0)
				data.put("UDID", prefs.getString("UDID", ""));
				else 
					data.put("androidID", Utils.getAndroidId());
				Main.logWrite(TAG, "invio al server"+data.toString());
				AsyncHttpRequest  asyncHttpRequest = new AsyncHttpRequest(REQUEST_TYPE_COMMAND_REGISTRAZIONE, data, this);
				asyncHttpRequest.execute("https://speedcam.example/device");

			}
			break;
		case R.id.registrainseguito : ((Main)getActivity()).returnBack();
		break;
		case R.id.buttonInfoRegistrazione:		
			pw.showAtLocation(view, Gravity.BOTTOM, 0, 0);
			infoTextTitle.setText(R.string.impostazioni_social_autovelox);
			infoText.setText(R.string.impostazioni_social_autovelox_info)	;
			break;
		case R.id.buttonCloseInfo: pw.dismiss();
		break;
		case R.id.buttonImpostazioniFromReg: ((Main)getActivity()).returnBack();
		break;
		case R.id.leggiCondizioni: 	Uri uri = Uri.parse(getString(R.string.link_condizioni));
		Intent go = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(go);
		break;

		}

	}
	@Override
	public void onDestroyView() {
		// The dialog belongs to the activity whose view goes; onCreateView shows it again.
		if (progressDialog != null)
			progressDialog.dismiss();
		super.onDestroyView();
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	@Override
	public void onHttpRequestPreExecute(int requestType) {

	}



	@Override
	public void onHttpResponseSeparateThread(Object responseBody,
			int requestType) {

	}
	@Override
	public void onHttpResponse(Object responseBody, int requestType) {
		// responseBody is used with no null check, and it is compared to strings through equals,
		// so only a String body can match "2" or "3".
		Main.logWrite(TAG, "risposta registrazione:"+responseBody.toString());
		switch (requestType){
		case REQUEST_TYPE_COMMAND_REGISTRAZIONE: 
			
			giaRegistrato.setVisibility(View.INVISIBLE);
			mailNonValida.setVisibility(View.INVISIBLE);
			erroreServer.setVisibility(View.INVISIBLE);
			progressDialog.dismiss();
			progressDialog = null;
			SharedPreferences.Editor editor = prefs.edit();

			// The reply decides the outcome. A body that starts with "1" and is longer than 3
			// characters, or the exact body "2", means success. "3" means the address is invalid.
			// Anything else, including an empty body, shows the server error.
			if ((responseBody.toString().length()>0&&responseBody.toString().substring(0, 1).equals("1")&&responseBody.toString().length()>3)||
					(responseBody.toString().length()>0&&responseBody.equals("2")))// registrato
			{
				editor.putString("email", mail);
				if  (responseBody.toString().substring(0, 1).equals("1"))
				{
					// The UDID is everything after the first two characters, so a 6-character
					// reply beginning with "1" stores the last 4 characters.
					editor.putString("UDID", responseBody.toString().substring(2));
					editor.putBoolean("AccettaCondizioni", true);
				}
				else if  (responseBody.equals("2"))
				{
					Main.logWrite(TAG, "registra, essendo due salvo accetta condizioni");
					editor.putBoolean("AccettaCondizioni", true);
				}
				editor.commit();
				Main.logWrite(TAG, "SHOWDIALOG:  UPDATE PREFERENCES DATA DA ONRESPONCE REGISTRAZIONE: ac?"+prefs.getBoolean("AccettaCondizioni", false));
				// The flag is cleared before pushRegistration(true, null) is called for this
				// account.
				prefs.edit().putBoolean("GCM_reg_to_myserver", false).commit();
				GcmAdapter.getIstance(getActivity()).pushRegistration(true, null);
				((Main)getActivity()).activeSocialAutovelox(true);
				((Main)getActivity()).returnBack();
				break;
			}
			if (responseBody.toString().length()>0&&responseBody.equals("3")) { // mail non valida
				mailNonValida.setVisibility(View.VISIBLE);
				break;
			}
			erroreServer.setVisibility(View.VISIBLE);
			break;
		}						
	}

}
