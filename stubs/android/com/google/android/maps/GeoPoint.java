// Stand-in for the Google Maps add-on's GeoPoint: a latitude and a longitude in microdegrees.
package com.google.android.maps;

public class GeoPoint {
	private final int latitudeE6, longitudeE6;

	public GeoPoint(int latitudeE6, int longitudeE6) {
		this.latitudeE6 = latitudeE6;
		this.longitudeE6 = longitudeE6;
	}
}
