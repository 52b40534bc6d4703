/*
 * Stand-in for the Presage SDK (not served by any registry; the ad service is not rebuilt): it has no
 * ads, so every adToServe request is answered at once with onAdNotFound, and there is no EULA to show.
 */
package io.presage;

import android.content.Context;

import io.presage.utils.IADHandler;

public final class Presage {

	private static final Presage INSTANCE = new Presage();

	private Context context;

	private Presage() {
	}

	public static Presage getInstance() {
		return INSTANCE;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public void start() {
		if (context == null) {
			throw new IllegalStateException("Presage: setContext must be called before start");
		}
	}

	public void launchWithEula() {
		// the ad service's consent screen: nothing to show, since no ad is ever served here
	}

	public void adToServe(String type, IADHandler handler) {
		handler.onAdNotFound();
	}
}
