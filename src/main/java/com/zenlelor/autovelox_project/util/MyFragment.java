/*
 * Fragment base that turns resume and pause into onShow and onHide, but only while the fragment is
 * not marked hidden. It also fires a start listener once.
 */
package com.zenlelor.autovelox_project.util;

import android.support.v4.app.Fragment;

public class MyFragment extends Fragment {

	/**
	 * Set by the owning activity when it hides this fragment, so that onShow and onHide are
	 * skipped.
	 */
	public boolean isHidden=false;
	
	
	public interface OnFragmentStartedListener {
		void onFragmentStarted();
	}
	
	OnFragmentStartedListener myOnFragmentStartedListener;
	
	public void setOnFragmentStartedListener(OnFragmentStartedListener listener) {
		myOnFragmentStartedListener=listener;
	}
	
	public void onShow() {	}
	public void onHide() { }
	
	@Override
	public final void onResume() {
		super.onResume();
		if (!isHidden)
			onShow();
		if (myOnFragmentStartedListener!=null) {
			myOnFragmentStartedListener.onFragmentStarted();
			// Cleared so that the listener fires only on the first resume after it is set.
			myOnFragmentStartedListener=null;
		}
		
	}
	
	@Override
	public final void onPause() {
		if (!isHidden)
			onHide();
		super.onPause();
	}
}
