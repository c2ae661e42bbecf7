/*
 * Stand-in for Google Analytics' Tracker: send() logs the hit's fields with android.util.Log
 * under the tag GoogleAnalytics instead of sending them.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String trackingId;
	private boolean advertisingIdCollection;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void enableAdvertisingIdCollection(boolean enabled) {
		advertisingIdCollection = enabled;
	}

	public void send(Map<String, String> params) {
		Log.i(GoogleAnalytics.TAG, trackingId + " (advertising id " + advertisingIdCollection + ") " + params);
	}
}
