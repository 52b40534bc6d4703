/*
 * Stand-in for Google Maps' CameraUpdateFactory (not served by any registry): the camera moves the
 * app asks for. newLatLngBounds aims at the bounds' centre, north up and flat, and keeps the zoom,
 * as the stand-in map has no rendered size to fit the bounds into.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	public static CameraUpdate newCameraPosition(CameraPosition position) {
		return new CameraUpdate(position.target, position.zoom, position.tilt, position.bearing);
	}

	public static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
		return new CameraUpdate(target, zoom, Float.NaN, Float.NaN);
	}

	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// Keeps zoom, ignores padding; the real one fits the bounds.
		return new CameraUpdate(bounds.getCenter(), Float.NaN, 0f, 0f);
	}
}
