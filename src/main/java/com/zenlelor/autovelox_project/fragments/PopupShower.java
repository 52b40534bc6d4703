/*
 * Runnable that shows the Map fragment's pw popup at the bottom of its superLayout view; run it on
 * the UI thread.
 */
package com.zenlelor.autovelox_project.fragments;

import android.view.Gravity;

import com.zenlelor.autovelox_project.R;

class PopupShower implements Runnable{
    final Map map;

    PopupShower (Map map) {
	   this.map = map;
    }

    @Override
    public void run() {
	   map.pw.showAtLocation((android.view.View) map.view.findViewById(R.id.superLayout), Gravity.BOTTOM, 0, 0);
    }
}
