// Stand-in for the Google Maps add-on's MapActivity, which the device provides; only what this app calls.
package com.google.android.maps;

import android.app.Activity;

public abstract class MapActivity extends Activity {
	protected abstract boolean isRouteDisplayed();
}
