/*
 * Stand-in for the AdMob SDK's banner view. No ad service is reachable, so it only holds the
 * banner's place in its layout; resume() and pause() have no ad to refresh or hold.
 */
package com.google.ads;

import android.content.Context;
import android.view.View;

public class AdView extends View {

	public AdView(Context context, AdSize size) {
		super(context);
		setMinimumHeight(size.getHeightInPixels(context));
	}

	public void resume() {
	}

	public void pause() {
	}
}
