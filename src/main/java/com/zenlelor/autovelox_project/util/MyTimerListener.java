/*
 * Receives MyTimer ticks; timerId tells which timer fired.
 */
package com.zenlelor.autovelox_project.util;

public interface MyTimerListener {
	public void onMyTimeSignal(int timerId);
}
