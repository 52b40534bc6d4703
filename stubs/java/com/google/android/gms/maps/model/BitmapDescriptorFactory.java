/* Stand-in for Google Maps' BitmapDescriptorFactory (not served by any registry): makes marker icons from drawable resources. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

	private BitmapDescriptorFactory() {
	}

	public static BitmapDescriptor fromResource(int resourceId) {
		return new BitmapDescriptor(resourceId);
	}
}
