package com.zenlelor.autovelox_project;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The host's location manager: Robolectric refuses GpsStatus listeners above API 30, while the
 * phone this app targets (SDK 22) keeps them. Satellite status is delivered by the host
 * (satelliteStatus), as the GPS chip would.
 */
@Implements(LocationManager.class)
public class HostLocationManager extends ShadowLocationManager {

	/**
	 * This is a plain list, so the same listener added twice is called twice, and each remove
	 * drops one entry.
	 */
	private final List<GpsStatus.Listener> gpsListeners = new ArrayList<GpsStatus.Listener>();

	@Implementation
	protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.add(listener);
		return true;
	}

	@Implementation
	protected void removeGpsStatusListener(GpsStatus.Listener listener) {
		gpsListeners.remove(listener);
	}

	public void satelliteStatus() {
		// Iterates over a copy so that a listener removing itself during the callback cannot break
		// the loop.
		for (GpsStatus.Listener l : new ArrayList<GpsStatus.Listener>(gpsListeners))
			l.onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
	}
}
