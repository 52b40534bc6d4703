/* Stand-in for Google Maps' BitmapDescriptor (not served by any registry): names the drawable resource a marker shows. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	final int resourceId;

	BitmapDescriptor(int resourceId) {
		this.resourceId = resourceId;
	}

	@Override
	public String toString() {
		return "resource 0x" + Integer.toHexString(resourceId);
	}
}
