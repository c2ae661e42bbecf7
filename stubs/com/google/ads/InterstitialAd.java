/*
 * Stand-in for the AdMob SDK's full-screen ad. No ad service is reachable, so no ad ever loads:
 * isReady() stays false and show() has nothing to show.
 */
package com.google.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public boolean isReady() {
		return false;
	}

	public void show() {
	}
}
