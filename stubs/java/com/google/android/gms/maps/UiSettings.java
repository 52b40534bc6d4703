/* Stand-in for Google Maps' UiSettings (not served by any registry): keeps the map's control and gesture switches. */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean zoomControlsEnabled = true;
	private boolean compassEnabled = true;
	private boolean myLocationButtonEnabled = true;
	private boolean scrollGesturesEnabled = true;
	private boolean zoomGesturesEnabled = true;
	private boolean tiltGesturesEnabled = true;
	private boolean rotateGesturesEnabled = true;

	UiSettings() {
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setScrollGesturesEnabled(boolean enabled) {
		scrollGesturesEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	@Override
	public String toString() {
		return "UiSettings{zoomControls=" + zoomControlsEnabled + ", compass=" + compassEnabled
				+ ", myLocationButton=" + myLocationButtonEnabled + ", scroll=" + scrollGesturesEnabled
				+ ", zoom=" + zoomGesturesEnabled + ", tilt=" + tiltGesturesEnabled + ", rotate=" + rotateGesturesEnabled + "}";
	}
}
