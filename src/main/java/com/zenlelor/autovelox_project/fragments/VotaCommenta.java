/*
 * Screen that invites the user to rate the app and records the choice in the
 * "commentoinseritoononinteressato" preference. "Rate now" (only when online) and "not interested"
 * store true, while "later" stores false. Each of these three buttons, and the back button,
 * returns through Main.returnBack. The instance is retained, so isFragmentViewCreated survives
 * configuration changes and reports whether a view has ever been built.
 */
package com.zenlelor.autovelox_project.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.util.MyFragment;

public class VotaCommenta extends MyFragment implements View.OnClickListener {

	View view;
	/**
	 * Set only after every listener is attached. Nothing resets it, so it stays true once any view
	 * has been created.
	 */
	private boolean isFragmentViewCreated = false;

	String TAG = "votacommenta";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.votacommenta, container, false);

		Main.logWrite(TAG, "VOTACOMMENTA onCreateView ");
		((Button)view.findViewById(R.id.buttonIndietroFromVotaCommenta)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonvotacommentaora)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonvotacommentainseguito)).setOnClickListener(this);
		((Button)view.findViewById(R.id.buttonnonmiinteressa)).setOnClickListener(this);

		isFragmentViewCreated = true;

		return view;
	}

	public boolean isFragmentViewCreated() {
		return isFragmentViewCreated;
	}



	@Override
	public void onClick(View v) {

		// The editor collects at most one change, and every click commits it at the end. The back
		// button and an offline "rate now" commit no change.
		SharedPreferences prefs = getActivity().getSharedPreferences("AutoveloxPref", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		switch	(v.getId())
		{
		case R.id.buttonIndietroFromVotaCommenta:
			((Main)getActivity()).returnBack();
			break;
		case R.id.buttonvotacommentaora: //if online
			// When offline nothing is stored and the screen stays open.
			if (Main.isOnline(true))
			{
				editor.putBoolean("commentoinseritoononinteressato", true);
				// The market URI targets this app's own package. If no activity can handle it, a
				// toast is shown, but the flag is still saved and the screen still closes.
				Uri uri = Uri.parse("market://details?id=" + getActivity().getPackageName());
				Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
				try {						 
					startActivity(goToMarket);
				} catch (ActivityNotFoundException e)
				{
					Toast.makeText(getActivity(), "Couldn't launch the market", Toast.LENGTH_LONG).show();
				}				
				((Main)getActivity()).returnBack();
			}
			break;
		case R.id.buttonvotacommentainseguito:
			editor.putBoolean("commentoinseritoononinteressato", false);
			((Main)getActivity()).returnBack();
			break;
		case R.id.buttonnonmiinteressa:
			editor.putBoolean("commentoinseritoononinteressato", true);
			( (Main)getActivity() ).returnBack();
			break;
		}

		editor.commit();

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
