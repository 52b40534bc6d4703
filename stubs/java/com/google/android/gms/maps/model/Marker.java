/*
 * Stand-in for Google Maps' Marker (not served by any registry): keeps the marker's state in memory;
 * remove() takes it off the map it was added to. toString() shows the whole state for printing.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {

	private final List<Marker> map;
	private LatLng position;
	private final String title;
	private final String snippet;
	private BitmapDescriptor icon;
	private boolean visible = true;
	private boolean draggable;

	/** Made by GoogleMap.addMarker; map is the list of the markers on that map. */
	public Marker(MarkerOptions options, List<Marker> map) {
		if (options.position == null) {
			throw new IllegalArgumentException("a marker needs a position");
		}
		this.map = map;
		this.position = options.position;
		this.title = options.title;
		this.snippet = options.snippet;
		this.icon = options.icon;
	}

	public LatLng getPosition() {
		return position;
	}

	/** Also how a test plays the user dragging the marker. */
	public void setPosition(LatLng position) {
		this.position = position;
	}

	public String getTitle() {
		return title;
	}

	public void setIcon(BitmapDescriptor icon) {
		this.icon = icon;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public void setDraggable(boolean draggable) {
		this.draggable = draggable;
	}

	/** Nothing to do: the stand-in map never draws an info window. */
	public void hideInfoWindow() {
	}

	public void remove() {
		map.remove(this);
	}

	@Override
	public String toString() {
		return "Marker{" + position + ", title=" + title + ", snippet=" + snippet + ", icon=" + icon
				+ ", visible=" + visible + ", draggable=" + draggable + "}";
	}
}
