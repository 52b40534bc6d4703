/*
 * Provides periodic ticks. start schedules a java.util.Timer task whose thread only posts an empty
 * message to a Handler. The Handler then calls every registered listener with this timer's id, so
 * callbacks run on the thread that created the MyTimer rather than on the Timer thread.
 */
package com.zenlelor.autovelox_project.util;

import android.os.Handler;
import android.os.Message;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MyTimer {

	private int timerId;
	
	private Timer clockTimer;
	private final Handler timerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			timerSignal();
		}
	};

	private List<MyTimerListener> clockListener = new ArrayList<MyTimerListener>();

	private boolean isStarted=false;

	public MyTimer(int timerId) {
		this.timerId = timerId;
	}

	private void timerSignal() {
		for (MyTimerListener listener : this.clockListener) {
			listener.onMyTimeSignal(timerId);
		}
	}

	public void stop() {
		clockTimer.cancel();
		isStarted=false;
	}
	public boolean isStarted() {
		return isStarted;
	}
	/**
	 * after is the delay in milliseconds before the first tick, and period is the delay between
	 * later ticks.
	 */
	public void start(int after, int period) {
		isStarted=true;
		clockTimer = new Timer();
		clockTimer.schedule(new Task(), after,
				period);
	}

	private class Task extends TimerTask {

		@Override
		public void run() {
			MyTimer.this.timerHandler.sendEmptyMessage(0);
		}

	}

	public void addListener(MyTimerListener listener) {
		clockListener.add(listener);
	}
	
}
