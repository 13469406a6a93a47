// Stand-in for the Google Maps add-on's MapController: keeps the zoom and the centre it is given.
package com.google.android.maps;

public class MapController {
	private int zoom;
	private GeoPoint centre;

	public int setZoom(int level) {
		zoom = level;
		return zoom;
	}

	public void animateTo(GeoPoint point) {
		centre = point;
	}
}
