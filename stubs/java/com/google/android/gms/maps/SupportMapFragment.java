/*
 * Stand-in for Google Maps' SupportMapFragment (not served by any registry): a support-library
 * fragment whose view is a plain grey FrameLayout; getMap() gives its GoogleMap once that view exists
 * and null before (or after the view is gone). The same GoogleMap lasts as long as the fragment.
 */
package com.google.android.gms.maps;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private final GoogleMap map = new GoogleMap();
	private volatile boolean hasView;

	public static SupportMapFragment newInstance() {
		return new SupportMapFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		FrameLayout view = new FrameLayout(inflater.getContext());
		view.setBackgroundColor(Color.rgb(0xE5, 0xE3, 0xDF));
		hasView = true;
		return view;
	}

	@Override
	public void onDestroyView() {
		hasView = false;
		super.onDestroyView();
	}

	public final GoogleMap getMap() {
		return hasView ? map : null;
	}
}
