package com.zenlelor.autovelox_project.util;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * The ResultReceiver handed to CoreService: it forwards every result to the receiver set on it
 * (the screen shown), and drops it while none is set.
 */
public class MyServiceListener extends ResultReceiver {

	private Receiver mReceiver;

	public MyServiceListener(Handler handler) {
		// Results are delivered on this handler's thread.
		super(handler);
	}

	public interface Receiver {
		public void onReceiveResult(int resultCode, Bundle resultData);
	}

	public void setReceiver(Receiver receiver) {
		mReceiver = receiver;
	}

	@Override
	protected void onReceiveResult(int resultCode, Bundle resultData) {
		// A result that arrives while no receiver is set is lost, not queued.
		if (mReceiver != null) {
			mReceiver.onReceiveResult(resultCode, resultData);
		}
	}
}
