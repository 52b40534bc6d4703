package com.zenlelor.autovelox_project.util.map;

import com.google.android.gms.maps.model.LatLng;

/**
 * Interpolates a position between two others, for moving a marker.
 */
public interface LatLngInterpolator {

	public LatLng interpolate(float fraction, LatLng a, LatLng b);

	/**
	 * Straight line in degrees.
	 */
	public class LinearFixed implements LatLngInterpolator {
		@Override
		public LatLng interpolate(float fraction, LatLng a, LatLng b) {
			// Fraction 0 gives a and 1 gives b. Nothing wraps at the 180th meridian: longitudes
			// 179 and -179 at 0.5 give 0.
			return new LatLng((b.latitude - a.latitude) * fraction + a.latitude, (b.longitude - a.longitude) * fraction + a.longitude);
		}
	}
}
