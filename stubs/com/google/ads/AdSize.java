/*
 * Stand-in for the AdMob SDK's AdSize (com.google.ads), which no package registry reachable here
 * serves. SMART_BANNER's height follows the screen: 32 dp on screens at most 400 dp high, 50 dp
 * up to 720 dp, 90 dp above.
 */
package com.google.ads;

import android.content.Context;
import android.util.DisplayMetrics;

public class AdSize {

	public static final AdSize SMART_BANNER = new AdSize();

	public int getHeightInPixels(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		float screenDp = dm.heightPixels / dm.density;
		int heightDp = screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
		return Math.round(heightDp * dm.density);
	}
}
