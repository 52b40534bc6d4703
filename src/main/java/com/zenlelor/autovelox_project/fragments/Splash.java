/*
 * Fragment that only inflates the splash layout and logs each time its view is created.
 */
package com.zenlelor.autovelox_project.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlelor.autovelox_project.Main;
import com.zenlelor.autovelox_project.R;
import com.zenlelor.autovelox_project.util.MyFragment;

public class Splash extends MyFragment{
	
	public static String TAG = "SPLASH";

	View view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This is logged on every view creation, including after configuration changes.
		Main.logWrite(TAG, "CICLO ONCREATEView" );
		view = inflater.inflate(R.layout.splash, container, false);
		return view;
	}
}
