/*
 * Runnable that, when run, shows Home's pw popup anchored to the bottom of its superLayout view.
 */
package com.zenlelor.autovelox_project.fragments;

import android.view.Gravity;

import com.zenlelor.autovelox_project.R;

class PopupDisplayTask implements Runnable{
	private final Home home;

	PopupDisplayTask(Home home){
		this.home = home;
	}
	@Override
	public void run(){
		home.pw.showAtLocation((android.view.View) home.view.findViewById(R.id.superLayout), Gravity.BOTTOM, 0,0);
	}

}
